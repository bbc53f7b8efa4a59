/*
 * Lists every DataSet row with a status text computed in SQL, lets the user mark rows for fetching
 * through a context menu, and starts a TaskUpdateDataSets run on creation. The query cursor and
 * its adapter are shared by the timed refresh, the menu handler and ShowProgressUpdate, each of
 * which requeries the cursor and notifies the adapter so the list redraws. The database is the one
 * held by the Globals singleton, created here only if none exists yet. The cursor must exist
 * before the 5000 ms tick is posted, and onDestroy stops the tick before closing it.
 */
package info.cyleto.spotlog;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.cyleto.spotlog.adapter.Globals;

public class ActivityDatasets extends ListActivity 
{
	/**
	 * Owned by this activity: every refresh path requeries it in place, and only onDestroy closes
	 * it.
	 */
	Cursor cursor;
	SimpleCursorAdapter mAdapter;
	
	SpotLogDB mDB=null;
	ListView  lv=null;
	

	/* below is used to update list every several seconds */
	private Handler tickHandler = new Handler();
	/**
	 * Reposts itself after each run, so once started it repeats every 5000 ms until onDestroy
	 * removes it.
	 */
	private Runnable tickRunnable = new Runnable()
	{
	    // Refreshes first and then schedules the next run on the same handler thread, so ticks
	    // cannot overlap and a slow refresh pushes later ticks back.
	    public void run()
	    {
	    	RefreshList();	
	        tickHandler.postDelayed(this, 5000);
	    }
	};

	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.datasets);
        
        getCallingActivity();

        /////////////////////////////////////////////////////////////////////////////////
        // Get SpotLog Database (see SpotLogDB.java)
        Globals g = Globals.getInstance();

        // One SpotLogDB is shared by all screens through Globals; a new one is made only when none
        // exists yet.
        if(g.mDB==null) g.mDB = new SpotLogDB(this);
		mDB=g.mDB;

        
    	lv=getListView();
    	
		// The status is chosen in this order: a fetch flag of 1 or 2 wins, then a missing
		// download, then whether updated is greater than download. A row with fetch 0, a download
		// value set and a greater updated value gets the update_available text; setting its fetch
		// to 1 turns that into get_update. The texts are localized strings written into the query
		// as SQL literals.
		String sSQL="SELECT _id,Country,CompCode,CompName,download ,updated, ";
    	
		sSQL+= " CASE WHEN fetch=1 THEN '"+getString(R.string.get_update)+"' ELSE ";
		sSQL+=" (CASE WHEN fetch=2 THEN '"+getString(R.string.get_all)+"' ELSE ";
    	sSQL+=" (CASE WHEN download IS NULL THEN '"+getString(R.string.not_loaded)+"' ELSE ";
    	sSQL+=" (CASE WHEN updated>download THEN '"+getString(R.string.update_available)+"' ELSE '"+getString(R.string.uptodate)+"' END )";
    	sSQL+=" END) ";
    	sSQL+=" END) ";
    	sSQL+=" END AS status";
    	
    	sSQL+=" FROM DataSet ORDER BY Country";

    	
        // Paired by position with the view ids given to the adapter below, so both arrays must
        // keep the same order or values land in the wrong cells.
        String[] columns = new String[]
        {
           "Country","CompCode","updated","status","CompName"
        };
  
      cursor = mDB.Query(sSQL);
      
      mAdapter = new SimpleCursorAdapter(this,
  			R.layout.rowdataset, cursor, 
  			 columns,new int[] { 
  			 R.id.CELLCOUNTRY,R.id.CELLCOMP,R.id.CELLUPDATED,R.id.CELLSTATUS,R.id.CELLCOMPFULLNAME}) {
    	  // Colours the status cell on every bind, with black as the fallback, because reused row
    	  // views would otherwise keep an earlier row's colour. The text is compared with the same
    	  // localized strings the query used: green for an available update, blue for either
    	  // pending fetch, grey when not loaded. super.bindView then fills in the texts.
    	  @Override
    	  public void bindView(View view, Context context, Cursor cursor) {
    		  // colour the status cell according to the dataset state
    		  String sCode=cursor.getString(cursor.getColumnIndex("status"));
    		  if(sCode.compareTo(getString(R.string.update_available))==0)
    		  {
    		  TextView tvStatus=(TextView) view.findViewById(R.id.CELLSTATUS);
    		  
    		  tvStatus.setTextColor(Color.GREEN);
    		  }
    		  else
    		  if(sCode.compareTo(getString(R.string.get_update))==0)
    		  {
    		  TextView tvStatus=(TextView) view.findViewById(R.id.CELLSTATUS);
    		  
    		  tvStatus.setTextColor(Color.BLUE);
    		  }
    		  else
    		  if(sCode.compareTo(getString(R.string.get_all))==0)
    		  {
    		  TextView tvStatus=(TextView) view.findViewById(R.id.CELLSTATUS);
    		  
    		  tvStatus.setTextColor(Color.BLUE);
    		  }    		  
              else
              if(sCode.compareTo(getString(R.string.not_loaded))==0)
    		  {
    		  TextView tvStatus=(TextView) view.findViewById(R.id.CELLSTATUS);
    		  
    		  tvStatus.setTextColor(Color.GRAY);
    		  }
    		  else
    		  {
    		  TextView tvStatus=(TextView) view.findViewById(R.id.CELLSTATUS);
    		  tvStatus.setTextColor(Color.BLACK);
    		  }
    		  
    		  super.bindView(view, context, cursor);
    		  }
       };
      
      
      lv.setAdapter(mAdapter);
    
      registerForContextMenu(lv); //set up context menu for items

    
  	final ConnectivityManager connManager =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
  	connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
  		        
  	DoUpdate();

  	tickHandler.postDelayed(tickRunnable, 5000);
  	
    }

    
    @Override
    protected void onDestroy()
    {
    	// The tick is removed before the cursor is closed, so a pending run cannot requery a
    	// closed cursor.
    	tickHandler.removeCallbacks(tickRunnable);
    	cursor.close();
    	super.onDestroy();
    }

    /**
     * Requeries the shared cursor so fetch and download changes made elsewhere show up, then shows
     * the progress text held in the Globals singleton. Errors become a long toast, and the tick
     * still reposts afterwards.
     */
    public void RefreshList()
    {
    	try
    	{
    		
    	cursor.requery(); /* refresh cursor */
		mAdapter.notifyDataSetChanged(); /* refresh display */
		
		TextView tvProgress=(TextView)findViewById(R.id.textViewDatasetProgress);
		Globals g = Globals.getInstance();
		tvProgress.setText(g.sParseProgress);
		}
    	
    	catch(Exception e)
    	{
    	  Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
    	}
    }
       
    /**
     * Looks up the long-pressed row by the item id, which the cursor adapter takes from _id, and
     * titles the menu with its country and company code. A row whose download is null or empty
     * gets item 2 (full download); a downloaded row also gets item 1 (updates only); item 3 is
     * offered in both cases. onContextItemSelected branches on these ids.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	
    	 AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) menuInfo;
     	int iId=(int) info1.id;
     	String sSQL="SELECT * FROM DataSet WHERE _id="+Integer.toString(iId);
       	Cursor c=mDB.Query(sSQL);
    	c.moveToFirst();
    	
    	String sComp=c.getString(c.getColumnIndex("CompCode"));
    	String sCountry=c.getString(c.getColumnIndex("Country"));
    	
    	String sDownload=c.getString(c.getColumnIndex("download"));
    	
    	String sMenuTitle="";
    	
    	sMenuTitle=sCountry+" "+sComp; /* menu item title */
    	
    	menu.setHeaderTitle(sMenuTitle); /* set title for menu context */

    	if(sDownload==null||sDownload.length()<=0)
    	{
    	 menu.add(0, 2, 2, R.string.download); /* full download */
    	 menu.add(0, 3, 3, "Fetch or update all "+sCountry+" datasets");
    	}
    	else
    	{
    	 menu.add(0, 1, 1, R.string.fetch_updates); /* just update new records */
    	 menu.add(0, 2, 2, R.string.fetch_complete_dataset); /* full download */
    	 menu.add(0, 3, 3, "Fetch or update all "+sCountry+" datasets");
    	}
    	
    	if(c!=null)c.close();
   
    }  
	

    /**
     * Stores the fetch flag that the status query turns into text: item 1 stores 1 and item 2
     * stores 2 for the chosen row. Item 3 covers every row of that country, giving 2 to rows never
     * downloaded and 1 to the rest, so a country with three datasets, two of them loaded, ends
     * with two rows at 1 and one at 2. The list is then requeried so the new status shows at once,
     * and true is returned even after an error toast.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {

     	 AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	
        try
        {	
        	int iId=(int) info1.id;
    	      	
        	Integer.toString(iId);
    	 
    	  int menuItemIndex = item.getItemId();
    	  
    	  //////////////////////////
    	  // fetch updates ONLY
    	  //////////////////////////
    	  
    	  if(menuItemIndex==1)
    		{
    		  String sSQL="SELECT * FROM DataSet WHERE _id="+Integer.toString(iId);
        	Cursor c=mDB.Query(sSQL);
        	c.moveToFirst();
        	
        	String sComp=c.getString(c.getColumnIndex("CompCode"));
        	String sCountry=c.getString(c.getColumnIndex("Country"));
        	Toast.makeText(this, "Fetch: "+sCountry+" "+sComp, Toast.LENGTH_SHORT).show();
        	c.close();
        	
    		  sSQL="UPDATE DataSet SET fetch=1 WHERE _id="+Integer.toString(iId);
        	 mDB.Execute(sSQL);
        	
    		} // update ONLY
    		
    	  ///////////////////////
    	  // fetch all (full dataset)
    	  ///////////////////////
    	  
    	  if(menuItemIndex==2)
    		{
    		  String sSQL="SELECT * FROM DataSet WHERE _id="+Integer.toString(iId);
          	Cursor c=mDB.Query(sSQL);
          	c.moveToFirst();
          	
          	String sComp=c.getString(c.getColumnIndex("CompCode"));
          	String sCountry=c.getString(c.getColumnIndex("Country"));
          	
          	Toast.makeText(this, "Fetch: "+sCountry+" "+sComp, Toast.LENGTH_SHORT).show();
        	
          	c.close();
          	
       	   sSQL="UPDATE DataSet SET fetch=2 WHERE _id="+Integer.toString(iId);
           mDB.Execute(sSQL);
          	
    		} // full download
    	 
        if(menuItemIndex==3)
    		{
    		  String sSQL="SELECT * FROM DataSet WHERE _id="+Integer.toString(iId); /* get entry for select country codes */
          	Cursor c=mDB.Query(sSQL);
          	c.moveToFirst();
          	
          	
          	
          	String sCountry=c.getString(c.getColumnIndex("Country"));
          	
          	Toast.makeText(this, "Fetch all: "+sCountry, Toast.LENGTH_SHORT).show();
        	
          	c.close();
          	
          	// Doubling the apostrophe keeps it inside the SQL string literal, so Côte d'Ivoire is
          	// sent as Côte d''Ivoire.
          	String sCountrySql=sCountry.replace("'", "''"); /* escape apostrophes */
          	
       	   sSQL="UPDATE DataSet SET fetch=2 WHERE Country='"+sCountrySql+"' AND download IS NULL";
           mDB.Execute(sSQL);

           sSQL="UPDATE DataSet SET fetch=1 WHERE Country='"+sCountrySql+"' AND download IS NOT NULL";
           mDB.Execute(sSQL);
       	   
          
    		} //iid=3
    	  
        cursor.requery(); /* refresh cursor */
		mAdapter.notifyDataSetChanged(); /* refresh display */
               
        }
        
        catch(Exception e)
        {
         Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
        
        return true;
    }
    
   
    
   

	/**
	 * Passes this activity to a new TaskUpdateDataSets; onCreate calls this once.
	 */
	public void DoUpdate()
	{
		TaskUpdateDataSets tasks=new TaskUpdateDataSets();
		
		tasks.execute(this);	
		
	}
	
	
	/**
	 * Toasts the message only when it is not blank after trimming, but requeries and redraws the
	 * list in every case, so an empty string just refreshes the list.
	 */
	public void ShowProgressUpdate(String sUpdate)
	{
	  	
		String s=sUpdate.trim();
		if(s.length()>0) Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
		cursor.requery(); /* refresh cursor */
		mAdapter.notifyDataSetChanged(); /* refresh display */

	}	
}
