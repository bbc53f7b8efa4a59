/*
 * Main screen of the app: it hosts a tab-synced ViewPager of note, book, log and optional DB
 * fragments, opens the shared SpotLogDB held in Globals, and starts background tasks for
 * processing, syncing, long polling, dataset fetching and DB checks. The tasks report back through
 * ShowProgressUpdate, OnProcessFinished and Refresh. Certain progress strings chain the next task,
 * so auto-sync alternates between sync and long poll. Field flags such as bDoSync, bDoAllChecks,
 * bTaskFetch and iDataSetState carry state between the menu, the tasks and these callbacks. Menu
 * actions also cover DB file copy, upload and restore, and microphone recording.
 */
package info.cyleto.spotlog;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import info.cyleto.spotlog.adapter.Globals;
import info.cyleto.spotlog.adapter.TabsPagerAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SpotLogActivity extends FragmentActivity implements ActionBar.TabListener {
private ViewPager viewPager;
private TabsPagerAdapter mAdapter;
private ActionBar actionBar;
/**
 * Default labels that onCreate replaces with localized strings; array order fixes tab order, and
 * the DB tab is last so it can be left out by shortening the tab count.
 */
private String[] tabs = { "NotePad", "Book", "Log", "DB" };
public SpotLogDB mDB;

/**
 * When set, progress messages and sync or poll starts are also written as rows in the Record table
 * and the fragments are refreshed.
 */
public boolean bLogProcess = false;
public boolean bDoSync = false;
final int REQUEST_SAVE = 1;
final int REQUEST_LOAD = 2;
final int REQEUST_DATASET = 3;
public boolean bDoAllChecks = false;
public String sImportPath = "";
/**
 * Dataset dialog state: NOT means no fetch is pending, OPEN means the datasets screen is showing
 * and fetches repeat, CLOSED means that screen has returned and one last fetch is due.
 */
final int DATASET_NOT = 0;
final int DATASET_OPEN = 1;
final int DATASET_CLOSED = 3;
int iDataSetState = DATASET_NOT;
boolean bTaskFetch = false;
/**
 * Number of TaskProcess runs started and not yet reported through OnProcessFinished; StartProcess
 * uses it to pick an executor.
 */
int iTaskProcess = 0;
int iTaskSync = 0;
int iProcessId = 0;
boolean bIsRecording = false;
boolean bAutoSync = false;
TaskBackup pTaskSync = null;
TaskLongPoll pTaskPoll = null;

private MediaRecorder mRecorder = null;


@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	this.tabs[0] = this.getString(R.string.stringNotePad);
	this.tabs[1] = this.getString(R.string.stringBook);
	this.tabs[2] = this.getString(R.string.stringLog);
	this.tabs[3] = this.getString(R.string.stringDB);
		
	setContentView(R.layout.activity_main);
	Globals g = Globals.getInstance(); 
	// The database object lives in the Globals singleton, so it is created only on the first
	// onCreate and is reused when the activity is recreated.
	if(g.mDB == null)g.mDB = new SpotLogDB(this);

	mDB = g.mDB;
	
	int idbVer = mDB.GetInt("SELECT val FROM app WHERE item='dbver'");
	Boolean  bTest = mDB.GetInt("SELECT COUNT(*) FROM app WHERE item LIKE 'links'") > 0;
	// The upgrade runs only when there is no 'links' row in app and the stored dbver is below 25;
	// either condition alone skips it.
	if(!bTest && idbVer < 25){
		Toast.makeText(this,"Upgrading Database",Toast.LENGTH_LONG).show();
		mDB.DoDBUpGrade();
		Toast.makeText(this,"Upgrading Database Complete",Toast.LENGTH_LONG).show();
	}
	
int TabCount = 3;

SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
// The DB tab shows if either the preference or the app table value 'dbtab' equal to "1" enables
// it.
Boolean bDBTab = sharedPref.getBoolean("pref_DBTab", false) || "1".equals(mDB.GetAppValue("dbtab"));
if(bDBTab)TabCount = 4;

bAutoSync = sharedPref.getBoolean("pref_AutoSync", false);

	// Initilization
	viewPager = (ViewPager) findViewById(R.id.pager);
	actionBar = getActionBar();
	mAdapter = new TabsPagerAdapter(
			getSupportFragmentManager());
	
	mAdapter.SetTabCount(TabCount);
	actionBar.setDisplayShowHomeEnabled(false);
	actionBar.setDisplayShowTitleEnabled(false);
	
	viewPager.setAdapter(mAdapter);
	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

	// Adding Tabs
	for (String tab_name : tabs) {
		// Only the first TabCount names get tabs; with TabCount 3 the tabs are NotePad, Book and
		// Log, and the loop stops before DB.
		if(TabCount < 1)break;
		actionBar.addTab(actionBar.newTab().setText(tab_name)
				.setTabListener(this));
		TabCount--;
	}

	/**
	 * on swiping the viewpager make respective tab selected
	 * */
	viewPager
			.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					// on changing the page
					// make respected tab selected
					actionBar.setSelectedNavigationItem(position);
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
	
try{
	
	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	String sVersion = pInfo.versionName;
	String packageName = pInfo.packageName;
	int stringId = this.getApplicationInfo().labelRes;
	String sAppName = this.getString(stringId);
	Toast.makeText(this, sAppName + ": " + sVersion, Toast.LENGTH_LONG).show();

	// Values are passed already wrapped in single quotes, so the app table row 'ver' ends up
	// holding the installed version name as text.
	mDB.InsertorUpdate("app", new String[] {"item","val"}, new String[]{"'ver'","'" + sVersion + "'"} );

	
} catch (PackageManager.NameNotFoundException e) {
	e.printStackTrace();
}	
	
int iCount = mDB.GetInt("SELECT COUNT(*) FROM dataset WHERE download IS NOT NULL");
// The download prompt appears only when no dataset row has a download value, which is the state on
// a fresh install.
if(iCount < 1){
	// Display Data Set Fetch Yes/No
	SpotLogActivity activity = this;
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            //Yes button clicked
		   		 Intent intent = new Intent(activity, ActivityDatasets.class);
		   		 startActivityForResult(intent, REQEUST_DATASET);
		   		// Marking the state OPEN before HandleDataFetch is what lets HandleDataFetch start
		   		// a fetch; in state NOT it does nothing.
		   		iDataSetState = DATASET_OPEN;
				HandleDataFetch();
	        	
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	            break;
	        }
	    }
	};

	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(getString(R.string.stringDownloadDatasets)).setPositiveButton(getString(R.string.stringYes), dialogClickListener)
	    .setNegativeButton(getString(R.string.stringNo), dialogClickListener).show();
	


}

	try {
		Boolean bAutoCheck = sharedPref.getBoolean("pref_autocheck", false);
		// Checking for new datasets at startup needs both the autocheck preference and a connected
		// Wi-Fi network; any exception is only printed so startup continues.
		if(bAutoCheck){
	        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if (mWifi.isConnected()) {
	    		new TaskCheckDataSets().execute(this);
	    	}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	try {
		// The startup check run clears bDoAllChecks, while the DBMaintenance menu item sets it
		// before starting the same task.
		bDoAllChecks = false;
    	new TaskDoDBChecks().execute(this);
	} catch (Exception e) {
		e.printStackTrace();
	}	
	
if(false){
	if(pTaskSync == null){
		TaskBackup pTaskSync = new TaskBackup();
		pTaskSync.bIsAutoSync = true;
		bDoSync = true;
		pTaskSync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		if(bLogProcess){
			mDB.Insert("Record", "Number,Date,Hold", "'Ex Sync 285',datetime('now','localtime'),1");
			this.Refresh();
		}
	}
}	
}


    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Stop Audio Recording
    	if(bIsRecording)stopRecording();
    }
	

@Override
public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
}

@Override
public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	// on tab selected
	// show respected fragment view
	viewPager.setCurrentItem(tab.getPosition());
}

@Override
public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.main, menu);
	return true;
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	 super.onPrepareOptionsMenu(menu);

	   
	 // Relies on the fragment manager listing the notepad fragment at index 0 and the book
	 // fragment at index 1; the casts fail otherwise.
	 FragNotePad fNote = ((FragNotePad)getSupportFragmentManager().getFragments().get(0));
	 FragBook fBook = ((FragBook)getSupportFragmentManager().getFragments().get(1));
	 boolean bBookMode = fBook.GetBookMode();
	 
	 menu.findItem(R.id.BigButtons).setCheckable(true);
	 menu.findItem(R.id.BigButtons).setChecked(fNote.bBigButtons);

	 menu.findItem(R.id.AutoLoc).setCheckable(true);
	 menu.findItem(R.id.AutoLoc).setChecked(fNote.bAutoLoc);
	 

	 
	 menu.findItem(R.id.BookModeAll).setCheckable(true);
	 // The two book-mode items act as a pair: exactly one is checked, taken from the book
	 // fragment's current mode.
	 menu.findItem(R.id.BookModeAll).setChecked(!bBookMode);
	 menu.findItem(R.id.BookModeUnseen).setCheckable(true);
	 menu.findItem(R.id.BookModeUnseen).setChecked(bBookMode);

	 
	 boolean hasGPS = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	 // The GPS submenu is disabled on devices without GPS hardware but stays visible.
	 if(!hasGPS)menu.findItem(R.id.GPSFunctions).setEnabled(false);
	 
	 
     return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	FragNotePad fNote = ((FragNotePad)getSupportFragmentManager().getFragments().get(0));
	FragBook fBook = ((FragBook)getSupportFragmentManager().getFragments().get(1));


	
	// Handle item selection
	switch (item.getItemId()) {
	case R.id.Process:
		StartProcess();
		return true;
	case R.id.Datasets:
		 Intent intent1 = new Intent(getApplicationContext(), ActivityDatasets.class);
		 startActivityForResult(intent1, REQEUST_DATASET);
		 iDataSetState = DATASET_OPEN;
			HandleDataFetch();
		return true;

		
		
	case R.id.Settings:
		Intent intent = new Intent(getApplicationContext(), ActivityUserSettings.class);
		startActivityForResult(intent, 0);
		return false;
	case R.id.Create_Report:
		Intent intentr = new Intent(getApplicationContext(), ActivityReport.class);
		startActivity(intentr);
		return false;
	case R.id.Sync:
		bDoSync = true;
		pTaskSync = new TaskBackup();
		pTaskSync.bIsAutoSync = false;
		
		// From Honeycomb on, the thread pool executor lets this sync run alongside other tasks
		// instead of waiting behind them on the default serial executor.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			pTaskSync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}else{
			pTaskSync.execute(this);
		}
		
		if(bLogProcess){
			mDB.Insert("Record", "Number,Date,Hold", "'Ex Sync 480',datetime('now','localtime'),1");
			this.Refresh();
		}
		return true;
	case R.id.Codes:
		Intent intentc = new Intent(getApplicationContext(), ActivityCodes.class);
		startActivity(intentc);
		return true;
	case R.id.Help:
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.logbook.example/other/spotlog/manual/QuickStart.aspx"));
		startActivity(browserIntent);
		return false;
	
	case R.id.Import:
	     File sFilePath = getExternalFilesDir(null);
		Intent i = new Intent(getBaseContext(), FileDialog.class);
		i.putExtra("START_PATH", sFilePath);
		i.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
		startActivityForResult(i, REQUEST_LOAD);
		return true;

	case R.id.ReSync:
	case R.id.ReSyncAll:	
		// ReSync and ReSyncAll share this branch and only differ in how LastSync is prepared
		// before the normal sync.
		Date dtNow = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Date normalizes the day, so the timestamp moves back two days even across a month
		// boundary; for example, the 1st becomes the 2nd-to-last day of the previous month.
		dtNow.setDate(dtNow.getDate() - 2);
		if(item.getItemId() == R.id.ReSyncAll)
			mDB.Execute("DELETE FROM app WHERE item='LastSync'");
		else
			mDB.AddOrUpdateAppValue("LastSync", sdf.format(dtNow));
		// Then sync as for R.id.Sync
		bDoSync = true;
		pTaskSync = new TaskBackup();
		pTaskSync.bIsAutoSync = false;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			pTaskSync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}else{
			pTaskSync.execute(this);
		}
		
		if(bLogProcess){
			mDB.Insert("Record", "Number,Date,Hold", "'Ex Sync 480',datetime('now','localtime'),1");
			this.Refresh();
		}
		return true;
	case R.id.SupportUpload:
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Database Support Upload");
		// The upload starts only after the user confirms in this dialog; NO just closes it.
		builder.setMessage("This function uploads your entire database to the SpotLog server.  The function should only be used when requested by SpotLog support.\n\nIf you have been asked to upload your DB by SpotLog support, click 'Yes' to continue.  Otherwise click 'No'");
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();
		        	DoRescueDBUpload();
		        }
		    });
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();
		        }
		    });

		AlertDialog alert = builder.create();
		alert.show();
		return true;
	case R.id.DBMaintenance:
	   	try {
	   		bDoAllChecks = true;
	    	new TaskDoDBChecks().execute(this);
	   	} catch (Exception e) {
	   		e.printStackTrace();
	   	}	
	   return false;
	case R.id.AddToBook:
		String sComp = "";
		String sSubComp = "";
		String sClass = "";
		
		if(fBook != null){
			sComp = fBook.GetComp();
			sSubComp = fBook.GetSubComp();
			sClass = fBook.GetClass();
		}
		Intent intent2 = new Intent(getApplicationContext(), ActivityAddBook.class);
		intent2.putExtra("Comp", sComp);
		intent2.putExtra("SubComp", sSubComp);
		intent2.putExtra("Class", sClass);
		startActivity(intent2);
		return false;

	case R.id.AutoLoc:
		// Each of these toggles reads the fragment's current flag and calls the opposite method,
		// so the menu check state follows the fragment on the next onPrepareOptionsMenu.
		if(fNote.bAutoLoc){
			fNote.AutoLocOff();
		}else{
			fNote.AutoLocOn();
		}
		return false;
	case R.id.AutoLocName:
		fNote.NameGPSLocation();
		return false;
		
	case R.id.BigButtons:
		if(fNote.bBigButtons){
			fNote.SmallButtons();
		}else{
			fNote.BigButtons();
		}
		return false;	
	case R.id.BookModeAll:
		fBook.BookMode(false);
		return false;
	case R.id.BookModeUnseen:
		fBook.BookMode(true);
		return false;
	
	case R.id.Updates:
		Intent intentu = new Intent(getApplicationContext(), ActivityUpdates.class);
		startActivity(intentu);
		return true;
	case R.id.Backup_Rec:
		// This backup uses the same TaskBackup as Sync and differs only in leaving bDoSync false.
		bDoSync = false;
		pTaskSync = new TaskBackup();
		pTaskSync.bIsAutoSync = false;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			pTaskSync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
			if(bLogProcess){
				mDB.Insert("Record", "Number,Date,Hold", "'Ex Sync 446',datetime('now','localtime'),1");
				this.Refresh();
			}
		}else{
			pTaskSync.execute(this);
		}		
		
		return true;	
	}
	return false;
}

public void DoRescueDBUpload(){
	try {
		 Toast.makeText(this,"Uploading Database",Toast.LENGTH_LONG).show();

		 File sd = Environment.getExternalStorageDirectory();
	     File data = Environment.getDataDirectory();

		 // The paths are resolved under the system data directory, so they point at the app's
		 // private databases folder.
		 String currentDBPath = "//data//info.cyleto.spotlog//databases//SpotLog.db";
		 String backupDBPath = "//data//info.cyleto.spotlog//databases//SpotLog.320";

		 String sSerial = mDB.GetString("app","val", "item='appid'");
   	     String sUploadURL = "https://www.logbook.example/other/spotlog/admin/dbupload.aspx";
   	     
   	    // The appid stored in the app table becomes a query parameter, so the server can link the
   	    // upload to this install.
   	    sUploadURL = sUploadURL + "?appid=" + sSerial;


   	    sUploadURL = sUploadURL + "&file=SpotLog.db";
   	     

   	     
   	     TaskUploadFile mUpload = new TaskUploadFile();
   	     	mUpload.sURL = sUploadURL;
   	     	mUpload.file = new File(data, currentDBPath);
   	     	
   	     	mUpload.execute(this);
   	     	
   	     	
   	     	
   // A second upload sends the copy with the .320 suffix, the same file RestorePreUpgradeDB can
   // restore with sVer "320", but only if that file exists.
   File backupDB = new File(data, backupDBPath);
   if(backupDB.exists()){
   	 sUploadURL = "https://www.logbook.example/other/spotlog/admin/dbupload.aspx";
   	 sUploadURL = sUploadURL + "?appid=" + sSerial;
   	 sUploadURL = sUploadURL + "&file=SpotLog.320";
   	 
   	 TaskUploadFile mUpload1 = new TaskUploadFile();
	     mUpload1.sURL = sUploadURL;
	     mUpload1.file = backupDB;
	     
	     mUpload1.execute(this);
   }
		 
		 
	} catch (Exception e) {
		// Any failure while setting up the uploads is shown as a toast with an "Act 600" prefix
		// rather than thrown.
		Toast.makeText(this,"Act 600: " + e.toString(),Toast.LENGTH_LONG).show();
	}	
	
}

/**
 * Processes with no specific id; iProcessId 0 is the value TaskProcess sees for this case.
 */
public void StartProcess(){
	iProcessId = 0;
	TaskProcess pTask = new TaskProcess();
		
	// The first run (counter 0) goes to the thread pool on Honeycomb and later, and any run
	// started while others are pending uses execute(). Example: the first call runs on the pool
	// and sets the counter to 1, and a second call before OnProcessFinished queues with execute()
	// and sets it to 2.
	if(iTaskProcess > 0){
		pTask.execute(this);
	}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		 pTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this); 
	}else{
		 pTask.execute(this);
	}
	iTaskProcess++;
}

/**
 * Same as StartProcess() but sets iProcessId so the task can work on one record.
 */
public void StartProcess(int id){
	iProcessId = id;
	TaskProcess pTask = new TaskProcess();
		
	if(iTaskProcess > 0){
		pTask.execute(this);
	}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		 pTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this); 
	}else{
		 pTask.execute(this);
	}
	iTaskProcess++;
}

@Override
public void onBackPressed(){
	// Back is handled only on page 1, where it steps back inside the book fragment; super is not
	// called, so Back on other pages does nothing.
	int i = viewPager.getCurrentItem();
	switch(i){
	case 1:
		FragBook fBook = ((FragBook)getSupportFragmentManager().getFragments().get(1));
		if(fBook != null){
			fBook.DoBack();
		}else{
			Toast.makeText(this,"No Tag",Toast.LENGTH_SHORT).show();
		}
		break;
	}
}

public void ShowLocoRecordbyWebID(int iLoco){
	// Switches to the book page before looking up the fragment, so the record appears on the page
	// the user now sees.
	viewPager.setCurrentItem(1);
	FragBook fBook = ((FragBook)getSupportFragmentManager().getFragments().get(1));
	if(fBook != null){
		fBook.ShowLocoByWebID(iLoco);
	}
	
}

public void OnProcessFinished(){
	// Balances the increment in StartProcess; once it returns to 0, the next StartProcess uses the
	// thread pool again.
	iTaskProcess--;
	
	// With auto-sync on, each finished process starts a sync, which later chains into the long
	// poll through ShowProgressUpdate.
	if(bAutoSync){
		bDoSync = true;
		TaskBackup pTaskSync = new TaskBackup();
		pTaskSync.bIsAutoSync = true;
		bDoSync = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			Toast.makeText(this, "Start Async Sync", Toast.LENGTH_SHORT).show();
			pTaskSync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}else{
			pTaskSync.execute(this);
		}
		
		if(bLogProcess){
			mDB.Insert("Record", "Number,Date,Hold", "'Ex Sync 764',datetime('now','localtime'),1");
			this.Refresh();
		}
		
	}
	

}

public void OnDBProcessFinished(){
}

public void ShowProgressUpdate(String sUpdate){
	// Runs on each progress message from a task; a null message still refreshes the fragments at
	// the end.
	if(sUpdate != null){
		String s = sUpdate.trim();
		if(bLogProcess){
			mDB.Insert("Record", "Number,Date,Hold", "'" + s + "',datetime('now','localtime'),1");
			this.Refresh();
		}
		
		Log.d("SpotLogActivity",s);
	  	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	   	// The auto-sync preference is read again on each update, so turning it off stops the sync
	   	// and poll chain at its next step.
	   	bAutoSync = sharedPref.getBoolean("pref_AutoSync", false);
	   	
		// "#00000#" clears bTaskFetch and calls HandleDataFetch, which starts another fetch while
		// the datasets screen is open or one last fetch after it has closed.
		if(s.compareTo("#00000#") == 0){
			bTaskFetch = false;
			HandleDataFetch();
		}else if(s.compareTo("###MESSAGE###") == 0){
			Intent intent = new Intent(getApplicationContext(), ActivityMessage.class);
			startActivity(intent);
		}else if(s.compareTo("#00100#") == 0){
			Toast.makeText(this, "Async Sync Finished", Toast.LENGTH_SHORT).show();
			pTaskSync = null;
			
			if(pTaskPoll == null && bAutoSync){
				Log.d("SpotLogActivity", "Start LongPoll");
				pTaskPoll = new TaskLongPoll();
				pTaskPoll.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
				if(bLogProcess){
					mDB.Insert("Record", "Number,Date,Hold", "'Ex Poll 816',datetime('now','localtime'),1");
					this.Refresh();
				}
				
			}
			
		}else if(s.compareTo("#00900#") == 0){
			Toast.makeText(this, "Long Poll Finished", Toast.LENGTH_SHORT).show();
			pTaskPoll = null;
			
			if(pTaskSync == null && bAutoSync){
				bDoSync = true;
				TaskBackup pTaskSync = new TaskBackup();
				pTaskSync.bIsAutoSync = true;
				bDoSync = true;
				Log.d("SpotLogActivity", "Start Sync");
				pTaskSync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
				if(bLogProcess){
					mDB.Insert("Record", "Number,Date,Hold", "'Ex Sync 838',datetime('now','localtime'),1");
					this.Refresh();
				}
				
			}

		}else if(s.length() > 0){
			Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
		}

	}
	this.Refresh();
}

/**
 * Refreshes the notepad and every log fragment that exists; any exception, for example an empty
 * fragment list, is swallowed so callers never see a failure.
 */
public void Refresh(){
	Log.d("SpotLogActivity", "Refresh");
	
	try{
	
  	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
   	bAutoSync = sharedPref.getBoolean("pref_AutoSync", false);
	
  	FragNotePad fNote = ((FragNotePad)getSupportFragmentManager().getFragments().get(0));
	if(fNote != null)fNote.Refresh();
	
  	// The Log is third or fourth, as the user first opened the DB and Log tabs.
  	for (android.support.v4.app.Fragment fLog : getSupportFragmentManager().getFragments())
  		if (fLog instanceof FragLog) ((FragLog)fLog).Refresh();
  	
	}catch(Exception ex){
		
	}

}

/**
 * Nothing starts while bTaskFetch is set. Example: after the datasets screen returns,
 * onActivityResult sets CLOSED, and the next "#00000#" runs one more fetch and resets the state to
 * NOT, which ends the repeats.
 */
public void HandleDataFetch(){
	if(!bTaskFetch){
		switch(iDataSetState){
		case DATASET_OPEN:
			TaskFetch pTaskFetch = new TaskFetch(); 
		    // In the OPEN state the state is left unchanged, so each fetch completion triggers
		    // another fetch until the datasets screen returns.
		    pTaskFetch.execute(this);
			
			break;
		case DATASET_CLOSED:
			 TaskFetch pTaskFetch1 = new TaskFetch(); 
			 pTaskFetch1.execute(this);
			 iDataSetState = DATASET_NOT;
			break;
		}	
	}
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data);
	// Any return from the datasets screen marks it closed, whatever the result code.
	if(requestCode == REQEUST_DATASET)iDataSetState = DATASET_CLOSED;
    if (requestCode == REQUEST_LOAD && data != null) {
    	// The file dialog returns the chosen path in RESULT_PATH; TaskRestore reads it from
    	// sImportPath, so the field must be set before the task starts.
    	sImportPath = data.getStringExtra("RESULT_PATH");
    	new TaskRestore().execute(this);

    	} 
  }

/**
 * Overwrites SpotLog.db with the copy named by the version suffix, for example sVer "320" gives
 * SpotLog.320, only if external storage is writable and the copy exists.
 */
public void RestorePreUpgradeDB(String sVer){
	try {
		 File sd = Environment.getExternalStorageDirectory();
	     File data = Environment.getDataDirectory();
	      
	     if (sd.canWrite()) {
	         String currentDBPath =  "//data//info.cyleto.spotlog//databases//SpotLog.db";
	         String backupDBPath = "//data//info.cyleto.spotlog//databases//SpotLog." + sVer;
	         File backupDB = new File(data, backupDBPath);
	         File currentDB = new File(data, currentDBPath);
	          
	         if (backupDB.exists()) {
	             try (FileChannel src = new FileInputStream(backupDB).getChannel();
	                  FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
	             // Copies src.size() bytes from position 0; try-with-resources closes both
	             // channels even when the transfer throws.
	             dst.transferFrom(src, 0, src.size());
	             }
	         }
	     }		 
		 
	     
	     
	     
	} catch (Exception e) {
		Toast.makeText(this,"Act 600: " + e.toString(),Toast.LENGTH_LONG).show();
	}
}

/**
 * Replaces the live database with a fixed external file when that file exists; otherwise nothing
 * changes and no message is shown.
 */
public void LoadTestDB(){
	try {
		 File sd = Environment.getExternalStorageDirectory();
	     File data = Environment.getDataDirectory();


	         String currentDBPath =  "//data//info.cyleto.spotlog//databases//SpotLog.db";
	         String testDBPath = "//storage//1904-3109//download//HETSC 2016-11-12.db";
	         File testDB = new File(testDBPath);
	         File currentDB = new File(data, currentDBPath);
	          
	         if (testDB.exists()) {
	             try (FileChannel src = new FileInputStream(testDB).getChannel();
	                  FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
	             dst.transferFrom(src, 0, src.size());
	             }
	         }
	     
	} catch (Exception e) {
		Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();
	}
}

/**
 * Copies the database to spotlog.db at the root of external storage, then uploads that file with
 * the install's appid.
 */
public void ExportDB(){
	try {
		 File sd = Environment.getExternalStorageDirectory();
	     File data = Environment.getDataDirectory();
	      
	     if (sd.canWrite()) {
	         String DBPath =  "//data//info.cyleto.spotlog//databases//SpotLog.db";
	         File currentDB = new File(data, DBPath);
	         File backupDB = new File(sd, "//spotlog.db");
	          
	         if (currentDB.exists()) {
	             try (FileChannel src = new FileInputStream(currentDB).getChannel();
	                  FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
	             dst.transferFrom(src, 0, src.size());
	             }
	         }
	     }		 

	     	// The upload is set up whether or not the copy above ran, so it sends whatever
	     	// spotlog.db is already on external storage.
	     	String sUploadURL = "https://www.logbook.example/other/locolist/fileupload.aspx";
	     	String sSerial = mDB.GetString("app","val", "item='appid'");
	     	
	     	sUploadURL = sUploadURL + "?appid=" + sSerial;
	     	sUploadURL = sUploadURL + "&file=spotlog.db";
	     	
	     	TaskUploadFile mUpload = new TaskUploadFile();
	     	mUpload.sURL = sUploadURL;
	     	mUpload.file = new File(sd, "//spotlog.db");
	     	
	     	mUpload.execute(this);
	     
	} catch (Exception e) {
		Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();	
	}

	

}



/**
 * MediaRecorder needs this call order: audio source, then output format, then output file and
 * encoder, then prepare and start; a different order throws IllegalStateException.
 */
public void startRecording(String mFileName) {
    mRecorder = new MediaRecorder();
    mRecorder.reset();
    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    mRecorder.setOutputFile(mFileName);
    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

    try {
        mRecorder.prepare();
        mRecorder.start();
        
        // bIsRecording is set only after start succeeds, so a failed start leaves it false and
        // onSaveInstanceState will not try to stop.
        bIsRecording = true;
    } catch (IllegalStateException e) {
    	Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();
    	// On failure the recorder is released and dropped, leaving mRecorder null as before the
    	// call.
    	mRecorder.release();
    	mRecorder = null;
    } catch (IOException e) {
    	Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();
    	mRecorder.release();
    	mRecorder = null;
    }
}

/**
 * Stops and releases the recorder; the finally block releases it if stop threw and always clears
 * the recorder and the flag.
 */
public void stopRecording() {
 	try {
	    mRecorder.stop();
	    mRecorder.release();
	    mRecorder = null;
	    
	    bIsRecording = false;
 	} catch (IllegalStateException e) {
     	Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();
     } catch (Exception e) {
     	Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();
     } finally {
     	// After a successful stop mRecorder is already null, so the recorder is released only
     	// once.
     	if (mRecorder != null) mRecorder.release();
     	mRecorder = null;
     	bIsRecording = false;
     }

}


}
