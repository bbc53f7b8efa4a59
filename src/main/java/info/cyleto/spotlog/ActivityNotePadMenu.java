/*
 * Opens one Record row by the id in the intent's Record extra and fills the edit fields, check
 * boxes and date label from it. The update button writes all of them back in one UPDATE. Unless
 * the row is in recording mode, ShowList also lists classes whose locos match the record's number,
 * and tapping one puts a company and class reference into the company field. The date is changed
 * through EditTime and only reaches the database with the next update, while delete marks the row
 * instead of removing it.
 */
package info.cyleto.spotlog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import info.cyleto.spotlog.adapter.Globals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityNotePadMenu extends Activity 
{
	SpotLogDB mDB = null;
	EditText etNum = null;
	EditText etLoc = null;
	EditText etComp = null;
	EditText etNote = null;
	CheckBox cbPhoto = null;
	CheckBox cbHaul = null;	
	CheckBox cbHold = null;
	String sDate = "";
	/**
	 * Id of the Record row being edited; every UPDATE uses it, and it is returned to the caller as
	 * the Record extra.
	 */
	int iRecordId = 0;
	int iLocoId = 0;
	/**
	 * Set from the row's Recording column; when true, the class list is not built and
	 * SetRecordingMode relabels the screen.
	 */
	boolean bRecording = false;
	String sNumber = "";
	ListView lv;
	SimpleCursorAdapter mAdapter;
	/**
	 * Cursor behind the class list; it stays open while the adapter reads rows from it and is
	 * closed in onDestroy.
	 */
	Cursor c ;
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
	    try 
	    {
			setContentView(R.layout.notepadmenu);
			
			Globals g = Globals.getInstance();
			if(g.mDB==null)
				g.mDB=new SpotLogDB(this);
			mDB=g.mDB;
			
			iRecordId = getIntent().getIntExtra("Record", 0);

			// This local cursor hides the field of the same name and is closed as soon as the row
			// is read, so the field only ever holds ShowList's cursor.
			Cursor c = mDB.Query("SELECT * FROM record WHERE _id=" + iRecordId);
			if(c.moveToFirst())
			{
				String sLoc = c.getString(c.getColumnIndex("Location"));
				sNumber = c.getString(c.getColumnIndex("Number"));
				String sNote = c.getString(c.getColumnIndex("Note"));
				sDate  = c.getString(c.getColumnIndex("Date"));
				int iPhoto = c.getInt(c.getColumnIndex("Photo"));
				int iHaul = c.getInt(c.getColumnIndex("Haul"));
				int iHold = c.getInt(c.getColumnIndex("Hold"));
				iLocoId = c.getInt(c.getColumnIndex("Loco"));
				// Any value above zero in Recording counts as recording mode.
				bRecording = (c.getInt(c.getColumnIndex("Recording"))>0);
				if(bRecording)
				{
					SetRecordingMode();
				}
				// Both modes show the record, so an update keeps what the user leaves as it is.
				{

					String sComp = c.getString(c.getColumnIndex("Co"));

					etNum = (EditText) findViewById(R.id.editTextNum);
					etNum.setText(sNumber);

					etNote = (EditText) findViewById(R.id.editTextNote);
					etNote.setText(sNote);

					etLoc = (EditText) findViewById(R.id.editTextLoc);
					etLoc.setText(sLoc);

					etComp = (EditText) findViewById(R.id.editTextComp);
					etComp.setText(sComp);

					cbPhoto = (CheckBox) findViewById(R.id.checkBoxPhoto);
					cbPhoto.setChecked(iPhoto > 0);

					cbHaul = (CheckBox) findViewById(R.id.checkBoxHaul);
					cbHaul.setChecked(iHaul > 0);

					cbHold = (CheckBox) findViewById(R.id.checkBoxHold);
					cbHold.setChecked(iHold > 0);

					TextView tvDate = (TextView) findViewById(R.id.textDateTime);
					tvDate.setText(sDate);

				}
			}
			c.close();
			Button bu = (Button)findViewById(R.id.buttonUpdate);	
			bu.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					DoUpdate();
				}
			});
		
			bu = (Button)findViewById(R.id.buttonDelete);	
			bu.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					DoDelete();
				}
			});

			bu = (Button)findViewById(R.id.buttonEditDate);	
			bu.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					DoEditTime();
				}
			});
			
			lv = (ListView) findViewById(R.id.list1);
			
			// The class list is built only in normal mode, and it needs sNumber, which was read
			// from the row above.
			if(bRecording == false)
			{
				ShowList();
			}
			// Gives the update button the starting focus rather than one of the edit fields.
			bu = (Button)findViewById(R.id.buttonUpdate);
		    bu.setFocusable(true);
		    bu.setFocusableInTouchMode(true);
		    bu.requestFocus(); 
		}
		catch (Exception ee) 
		{
        	// Any failure while loading, such as a missing column, is shown as a long toast with
        	// the exception text.
        	Toast.makeText(this, ee.toString(), Toast.LENGTH_LONG).show();
		}		
	}

	/**
	 * Only relabels the list heading and the update button; DoUpdate runs the same way in both
	 * modes.
	 */
	public void SetRecordingMode()
	{
	    TextView tv = (TextView) findViewById(R.id.listHeading);
	    tv.setText( "Numbers:");
		
		Button buUpdate = (Button)findViewById(R.id.buttonUpdate);
		buUpdate.setText("Add Number");
	}
	
	/**
	 * Finds classes linked to locos whose number matches the record's number, either plain or with
	 * the check suffix from GetXSum, and lists them with a picture.
	 */
	public void ShowList()
	{
		try  
		{
			boolean bShortFormUIC = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_shortformUIC",false);

			String sX = mDB.GetXSum(sNumber);
			String sNum3 = sNumber + "-" + sX;
			String sSQL = "SELECT class._id,classcode,comp,class.Photo,class.SubComp FROM Loco LEFT JOIN Link ON Loco.webid=Link.Loco LEFT JOIN class ON Link.Class=Class._id ";
			sSQL += " LEFT JOIN Comp ON Class.Comp=Comp.CompCode";
			// A number matches when it equals Number or appears as a whole entry in the
			// pipe-separated altNumber or Form lists; for example, 12345 matches an altNumber of
			// |67890|12345| but not |123456|.
			sSQL += " WHERE (Number = ?1 OR altNumber LIKE '%|' || ?1 || '|%' OR Form LIKE '%|' || ?1 || '|%' ";
			sSQL += " OR Number = ?2 OR altNumber LIKE '%|' || ?2 || '|%' OR Form LIKE '%|' || ?2 || '|%'  ) ";
			// Classes of companies flagged DoNotMatch are left out, as are deleted loco and link
			// rows.
			sSQL += " AND (Comp.DoNotMatch = 0 OR Comp.DoNotMatch IS NULL) ";
			sSQL += " AND Loco.del IS NULL AND link.del IS NULL";
			String[] sArgs = {sNumber, sNum3};
			
			if(bShortFormUIC)
				if(sNumber.length() > 3)
				{

					// With the short UIC preference, a space goes after the third character, so
					// 1234567 also tries 123 4567, and 123 4567 followed by a hyphen and its
					// GetXSum value.
					String sNum2 = sNumber.substring(0, 3) + " " + sNumber.substring(3);
					sX = mDB.GetXSum(sNum2);
					sNum3 = sNum2 + "-" + sX;
					sSQL = "SELECT class._id,class.ClassCode,comp,class.Photo,class.SubComp FROM Loco LEFT JOIN Link ON Loco.webid=Link.Loco LEFT JOIN class ON Link.Class=Class._id";
					sSQL += " LEFT JOIN Comp ON Class.Comp=Comp.CompCode";
					sSQL += " WHERE  (Number = ?1 OR altNumber LIKE '%|' || ?1 || '|%' OR Form LIKE '%|' || ?1 || '|%' ";
					sSQL += " OR Number = ?2 OR altNumber LIKE '%|' || ?2 || '|%' OR Form LIKE '%|' || ?2 || '|%' ";
					// sNum3 always contains the hyphen, so this branch always runs, and it carries
					// the closing parenthesis of the OR group.
					if(sNum3.length()>0)
					{
						sSQL += " OR Number = ?3 OR altNumber LIKE '%|' || ?3 || '|%' OR Form LIKE '%|' || ?3 || '|%'  ) ";
					}
					sSQL += " AND (Comp.DoNotMatch = 0 OR Comp.DoNotMatch IS NULL) AND Loco.del IS NULL AND link.del IS NULL";
					sArgs = new String[] {sNumber, sNum2, sNum3};
				}

			// The cursor is kept in the field and not closed here, because the adapter reads from
			// it as long as the list is shown.
			c = mDB.db.rawQuery(sSQL, sArgs);
			String[] columns = new String[] {"ClassCode","Comp","SubComp" };
			mAdapter = new SimpleCursorAdapter(this,R.layout.rowambigclass, c, columns,new int[] { R.id.ClassCode,R.id.ClassComp, R.id.ClassSubComp}) 
			{

				@Override
			    public void bindView(View view, Context context, Cursor cursor) 
			    {
		        	// Rows are reused, so every path below either sets an image or clears it;
		        	// otherwise a reused row could keep the previous class's picture.
		        	ImageView imageView = (ImageView) view.findViewById(R.id.ClassImage);
		        	try
		        	{
						int id = cursor.getInt(cursor.getColumnIndex("class._id"));
		        		String sPhoto = cursor.getString(cursor.getColumnIndex("Photo"));
		        		// A class Photo is a path that is tried under the app's external files
		        		// folder first and then under its internal files folder; if neither file
		        		// exists, the image is cleared.
		        		if(sPhoto!=null)
		        		{
		        			String sFilePath=getExternalFilesDir(null)+sPhoto;
		        			File imgFile = new  File(sFilePath);
		        			if(imgFile.exists()){
		        			        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());		        			        
		        			        imageView.setImageBitmap(myBitmap);
		        			}
		        			else
		        			{
		        				sFilePath=getFilesDir()+sPhoto;
			        			imgFile = new  File(sFilePath);
			        			if(imgFile.exists()){
			        			        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());		        			        
			        			        imageView.setImageBitmap(myBitmap);
			        			}
			        			else
			        			{
			        				imageView.setImageBitmap(null);
			        			}
		        			}
		        		}
		        		else
		        		{
			        		// Without a photo, GetClassSymbol gives a drawable resource id, and
			        		// zero or less means there is no symbol.
			        		int iBitmapID = mDB.GetClassSymbol(id);
							if(iBitmapID > 0)
							{
								Resources res = getResources();
							      
								Bitmap bitmap = BitmapFactory.decodeResource(res, iBitmapID);
							      imageView.setImageBitmap(bitmap);
							}						
							else
							{
								imageView.setImageBitmap(null);
							}		        				
		        		}
						
		        	}
		        	catch (Exception  e) 
		        	{
		        		imageView.setImageBitmap(null);
		        		cursor.getString(cursor.getColumnIndex("Photo"));
		        	}
			        // The image is set first, then the default binding fills the ClassCode, Comp
			        // and SubComp text views.
			        super.bindView(view, context, cursor);
			    }

		    }; 
		    SimpleCursorAdapter.ViewBinder binder = new SimpleCursorAdapter.ViewBinder() 
		    {
		        // Returning false for every column leaves each view to the adapter's default text
		        // binding.
		        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		            return false;
		        }
		    };
		    mAdapter.setViewBinder(binder);
			lv.setAdapter(mAdapter);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
				{
					Cursor cur  = (Cursor) mAdapter.getItem(position);
					int iClassId = cur.getInt(cur.getColumnIndex("_id"));
					String sCompCode = cur.getString(cur.getColumnIndex("Comp"));
					// The chosen class is stored as the company code, a hash and the class id, for
					// example ABC#42, and is saved with the next update.
					etComp.setText(sCompCode + "#" + iClassId);
				}
			});
		}
		catch (Exception  e) 
		{
        	Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
		
	}	
	
	/**
	 * Looks up every field again by id and doubles single quotes, so it's becomes it''s inside the
	 * SQL literals. Then it writes the whole row with a fresh mod time and returns the id as the
	 * result.
	 */
	public void DoUpdate()
	{
		String sMessage = "Update";
    	Toast.makeText(this, sMessage, Toast.LENGTH_SHORT).show();

		try
		{
			etNum = (EditText) findViewById(R.id.editTextNum);
			etNote = (EditText) findViewById(R.id.editTextNote);
			etLoc = (EditText) findViewById(R.id.editTextLoc);
			etComp = (EditText) findViewById(R.id.editTextComp);
			cbPhoto = (CheckBox) findViewById(R.id.checkBoxPhoto);
			cbHaul = (CheckBox) findViewById(R.id.checkBoxHaul);
			cbHold = (CheckBox) findViewById(R.id.checkBoxHold);

			String sNum = etNum.getText().toString();
			String sLoc = etLoc.getText().toString();
			String sNote = etNote.getText().toString();
			String sComp = etComp.getText().toString();

			int iPhoto = 0;
			if(cbPhoto.isChecked())
				iPhoto=1;
			int iHaul = 0;
			if(cbHaul.isChecked())
				iHaul=1;
			int iHold = 0;
			if(cbHold.isChecked())
				iHold=1;
			
			sLoc = sLoc.replace("'", "''");
			sNote = sNote.replace("'", "''");
			sNum = sNum.replace("'", "''");
			sComp = sComp.replace("'", "''");
			// Date takes sDate as it is now, which onActivityResult may have changed since the row
			// was loaded.
			mDB.Execute("UPDATE Record SET Location='" + sLoc + "',Photo=" +iPhoto+ ",Haul=" + iHaul+",Hold=" + iHold + ",Number='" + sNum + "', Note='" + sNote + "' , Date='" + sDate + "', Co='" + sComp + "',mod=datetime('now','localtime')  WHERE _id=" + iRecordId);
			
			Intent resultIntent = new Intent();
			
			try
			{
				resultIntent.putExtra("Record", iRecordId);		
			}
			catch (Exception ee)
			{}

			setResult(Activity.RESULT_OK,resultIntent);

			finish();		
		}
		catch (Exception  e) 
		{
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sends the record's date to EditTime as the day of month and as milliseconds since the epoch;
	 * if sDate does not parse, EditTime starts without those extras.
	 */
	public void DoEditTime()
	{
		try  
		{
		
			Intent i = new Intent(this,EditTime.class);

			try
			{ 
				Date dtRecord = new Date();
				SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				dtRecord = curFormater.parse(sDate);
				i.putExtra("Date", dtRecord.getDate());
				i.putExtra("Time", dtRecord.getTime());
			}
			catch (Exception ee)
			{}		
		
			// Request code 101 is not checked on return; onActivityResult acts on any OK result.
			startActivityForResult(i,101);	
		}
		catch (Exception  e) 
		{
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}		
	}
	
	@Override
	protected void onDestroy()
	{
		if(c != null)
			c.close();
		super.onDestroy();
	}
	
	/**
	 * Marks the row deleted and stamps mod instead of removing the row, then closes without
	 * setting a result.
	 */
	public void DoDelete()
	{
    	mDB.Execute("UPDATE Record SET del=1, mod=datetime('now','localtime') WHERE _id=" + iRecordId);
    	finish();		
	}
	
	/**
	 * Rebuilds a Date from the returned Time and Date extras, formats it in the same pattern as
	 * the stored Date column and shows it; the database is not touched until DoUpdate.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    if (resultCode == Activity.RESULT_OK) 
	    {
	    	try
	    	{
	    		long lTime = data.getLongExtra("Time", 0);
	    		int lDate = (int) data.getLongExtra("Date", 0);
	    		Date dtRecord = new Date();
	       		dtRecord.setDate(lDate);
	       		dtRecord.setTime(lTime);
	       		SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	       		sDate = curFormater .format(dtRecord);
	       		TextView tvDate = (TextView) findViewById(R.id.textDateTime);
	        	tvDate.setText(sDate); 		
	    	}
	    	catch (Exception  e) 
	    	{
	    		Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
	    	}     
	    }
	}	
	
}
