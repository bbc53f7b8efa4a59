/*
 * Edits one loco row chosen by the webID passed as the "ID" extra. ShowEntry copies the row's
 * fields into the edit boxes, and UpdateData writes them back with fresh updated and mod times,
 * turning the alternate numbers between a bar-delimited stored form and a comma list on screen.
 * The previous and next buttons save first, then move iWebID to the neighbouring loco of the same
 * class ordered by Number and reload the screen. The update and delete buttons end the screen with
 * a result carrying the current webID and Delete/Update flags; deleting writes nothing here and
 * leaves the flag to the caller.
 */
package info.cyleto.spotlog;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import info.cyleto.spotlog.adapter.Globals;

public class ActivityEditLoco extends Activity 
{
	
	
	SpotLogDB mDB=null;
	
	/**
	 * Current loco: it starts as the "ID" extra (0 when absent) and is changed by prev/next, so a
	 * returned result names the last loco shown.
	 */
	int iWebID=0; /* loco webid */

	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        try
        {
        	setContentView(R.layout.editloco);
     	  
        	/////////////////////////////////////////////////////////////////////////////////
        	// Get SpotLog Database (see SpotLogDB.java)
        	Globals g = Globals.getInstance();

        	if(g.mDB==null) g.mDB = new SpotLogDB(this);
        	mDB=g.mDB;
       
	
        	Button button = (Button) findViewById(R.id.buttonUpdate);
        
       /* on click update record and return */
        button.setOnClickListener(new OnClickListener() 
       {
            public void onClick(View v) 
            {
            	DoUpdate();
        	}
       } // onclick
       ); // setonclklisetgner
    
       /* delete button */
       Button button1 = (Button) findViewById(R.id.buttonDelete);
      
       button1.setOnClickListener(new OnClickListener() 
       {
            public void onClick(View v) 
            {
            	DoDelete();
            }
      
       
       
       } // onclick
       ); // setonclklisetgner
        
     /* prev/next buttons */   
       
       
       /* next button */
       Button button2 = (Button) findViewById(R.id.buttonNext);
      
       button2.setOnClickListener(new OnClickListener() 
       {
            public void onClick(View v) 
            {
            	DoUpdateNext();
            }
      
       
       
       } // onclick
       ); // setonclklisetgner        
       

       /* prev button */
       Button button3 = (Button) findViewById(R.id.buttonPrev);
      
       button3.setOnClickListener(new OnClickListener() 
       {
            public void onClick(View v) 
            {
            	DoUpdatePrev();
            }
      
       
       
       } // onclick
       ); // setonclklisetgner        
     
       
       // get webid passed in that is used to identify loco
       Intent  oIntent = getIntent();
      
       iWebID=oIntent.getIntExtra("ID", 0);
       
       ShowEntry();
       
        }
       
       
       catch(Exception e)
       {
    	 Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();  
       }
        
}


	/////////////////////////////////////////////////////////////
	// Show loco data on screen from database 
	/////////////////////////////////////////////////////////////
	public void ShowEntry()
	{
		try
		
		{
  		
		  // When no row matches, the cursor is closed and the edit boxes keep whatever they held
		  // before.
		  String sSQL="SELECT * FROM loco WHERE webID="+iWebID;


	      Cursor c=mDB.Query(sSQL);
         
         if(c.moveToFirst())
         {
         String sNum=c.getString(c.getColumnIndex("Number"));
         String sAltNum=c.getString(c.getColumnIndex("AltNumber"));
         String sName=c.getString(c.getColumnIndex("Name"));
         String sNote=c.getString(c.getColumnIndex("Note"));
         String sForm=c.getString(c.getColumnIndex("Form"));
         String sStatus=c.getString(c.getColumnIndex("Status"));

         // Stored alternate numbers are bar-delimited with bars at both ends. For example
         // "|123|456|" becomes ", 123, 456, " after replacement, "123, 456," after trimming and
         // dropping the leading comma, and "123, 456" after dropping the trailing one.
         sAltNum=sAltNum.replace("|", ", ").trim(); /* clean up alt numbers */
         
         if(sAltNum.startsWith(","))
         {
        	 sAltNum=sAltNum.substring(1);
        	 sAltNum=sAltNum.trim();
         }
         
         if(sAltNum.endsWith(","))
         {
        	 sAltNum=sAltNum.substring(0, sAltNum.length()-1);
        	 sAltNum=sAltNum.trim();
         }        
         
         
         
         // Closed once every value has been read, before the views are filled.
         c.close(); // free cursor
         
         EditText editText = (EditText) findViewById(R.id.editTextNum);
       
         editText.setText(sNum);
       
         editText = (EditText) findViewById(R.id.editTextName);

         editText.setText(sName);
         
         editText = (EditText) findViewById(R.id.editTextAltNum);

         editText.setText(sAltNum);   
         
         editText = (EditText) findViewById(R.id.editTextNote);

         editText.setText(sNote);      
         
         editText = (EditText) findViewById(R.id.editTextForm);

         editText.setText(sForm);  
         
         editText = (EditText) findViewById(R.id.editTextStatus);

         editText.setText(sStatus);  
          
      
		}
		else c.close();
		}
		
		catch(Exception e)
		{
			  Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/////////////////////////////////////////////////////////////////////
	// Update data in database
	/////////////////////////////////////////////////////////////////////
	
	public void UpdateData()
{
	// Reads all six edit boxes and writes them into the current loco row in one UPDATE, setting
	// both updated and mod to local time. Apostrophes are doubled so each value stays inside its
	// SQL literal. A failure is only shown as a toast, so prev/next and update carry on after it.
	try
	{
		String sSQL="";
		
	    EditText editText = (EditText) findViewById(R.id.editTextNum);
	       
        String sNum=editText.getText().toString();
        sNum=sNum.replace("'", "''");
      
        editText = (EditText) findViewById(R.id.editTextName);

        String sName=editText.getText().toString();
        sName=sName.replace("'", "''");
        
        editText = (EditText) findViewById(R.id.editTextAltNum);

        String sAltNum=editText.getText().toString();  
        sAltNum=sAltNum.replace("'", "''");
        
        editText = (EditText) findViewById(R.id.editTextNote);

        String sNote=editText.getText().toString();  
        sNote=sNote.replace("'", "''");
        
        editText = (EditText) findViewById(R.id.editTextForm);

        String sForm=editText.getText().toString();  
        sForm=sForm.replace("'", "''");
        
        editText = (EditText) findViewById(R.id.editTextStatus);

        String sStatus=editText.getText().toString();  
        sStatus=sStatus.replace("'", "''");
        
        
        
        // Reverses ShowEntry's formatting: "123, 456" becomes "123|456" and then "|123|456|"; a
        // bare comma is replaced too, so "123,456" gives the same result. An empty box is stored
        // as "||".
        sAltNum=sAltNum.replace(", ", "|");
        sAltNum=sAltNum.replace(",", "|");
        sAltNum="|"+sAltNum+"|"; /* put bars at start and end */
     
		sSQL="UPDATE loco SET ";
		
		sSQL+="Number='"+sNum+"',";
		sSQL+="AltNumber='"+sAltNum + "',";
		sSQL+="Name='"+sName + "',";
		sSQL+="Note='"+sNote +"',";
		sSQL+="Form='"+sForm +"',";
		sSQL+="Status='"+sStatus +"',";
		
		// set update and modification times
		sSQL+="updated=datetime('now','localtime'),";
		sSQL+="mod=datetime('now','localtime')";
		sSQL+=" WHERE webID="+iWebID;
		mDB.Execute(sSQL);
		
		Log.d("SpotLog", sSQL);
		
	}
	
	catch(Exception e)
	{
		  Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
	}
}

	/////////////////////////////////////////////////////////////////////
	// Find previous loco (in same class)
	/////////////////////////////////////////////////////////////////////
	public void DoUpdatePrev()
	{
	
		
		// Saves the current entry before moving, so edits are kept when stepping to another loco.
		UpdateData(); /* update current record */
		
		// find previous loco in same class
		String sNum="";
		Cursor c=mDB.Query("SELECT Number FROM loco WHERE webID="+iWebID);
		
        if(c.moveToFirst())
        {
         sNum=c.getString(c.getColumnIndex("Number"));
        }
        c.close();
		
		// Joins the current loco's link rows to every link of the same class and to their locos,
		// keeping those whose Number is below the current one; descending order with limit 1 picks
		// the closest. A result of -1 is treated as no previous loco, and the screen stays on the
		// current entry.
		String sSQL="SELECT Loco.webid FROM link LEFT JOIN link AS link2 ON Link2.class=link.class ";
		sSQL+=" LEFT JOIN Loco ON Link2.Loco=loco.webid WHERE link.loco="+iWebID;
        sSQL+=" AND number<'"+(sNum==null ? null : sNum.replace("'", "''"))+"' ";
    
        sSQL+=" ORDER BY Number DESC Limit 1";
 
        int i=mDB.GetInt(sSQL);
		
		if(i!=-1)
		{
			iWebID=i;
			ShowEntry();
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////
	// Find next loco (in same class)
	/////////////////////////////////////////////////////////////////////
	public void DoUpdateNext()
	{
	
		
		// Saves the current entry before moving, as DoUpdatePrev does.
		UpdateData(); /* update current record */
		
		// find next loco in same class
		String sNum="";
		Cursor c=mDB.Query("SELECT Number FROM loco WHERE webID="+iWebID);
		
        if(c.moveToFirst())
        {
         sNum=c.getString(c.getColumnIndex("Number"));
        }
        c.close();
		
		// Mirror of DoUpdatePrev: Number greater than the current one in ascending order picks the
		// closest following loco of the class, and -1 again leaves the screen unchanged.
		String sSQL="SELECT Loco.webid FROM link LEFT JOIN link AS link2 ON Link2.class=link.class ";
		sSQL+=" LEFT JOIN Loco ON Link2.Loco=loco.webid WHERE link.loco="+iWebID;
        sSQL+=" AND number>'"+(sNum==null ? null : sNum.replace("'", "''"))+"' ";
    
        sSQL+=" ORDER BY Number Limit 1";
        
        int i=mDB.GetInt(sSQL);
		
		if(i!=-1)
		{
			iWebID=i;
			ShowEntry();
		}
	}
	
	/////////////////////////////////////////
	// update entry
	/////////////////////////////////////////
	public void DoUpdate()
	{
		
		// Saves, then returns RESULT_OK with Record set to the current webID, Delete 0 and Update
		// 1, and closes the screen.
		UpdateData(); /* update current record */
		
		Intent resultIntent = new Intent();
        try
        {
         resultIntent.putExtra("Record", iWebID); /* create return data */
         resultIntent.putExtra("Delete", 0);
         resultIntent.putExtra("Update", 1); /* set user update flag */

        
        }
        catch (Exception e)
        {

        }
        
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
        
	}	
	
	
	/////////////////////////////////////////
	// delete entry
	/////////////////////////////////////////
	public void DoDelete()
	{
		// Neither saves the edits nor touches the database; it only returns RESULT_OK with Record
		// and Delete 1, leaving the deletion to the activity that receives the result.
		Intent resultIntent = new Intent();
        try
        {
         resultIntent.putExtra("Record", iWebID); /* create return data */
         resultIntent.putExtra("Delete", 1); /* and tell it needs to be deleted */
         resultIntent.putExtra("Update", 0);
        
        }
        catch (Exception e)
        {

        }
        
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
        
	}
}
