/*
 * Keeps a log of numbers typed on an on-screen keypad, storing each as a row in the Record table
 * with optional location, company text, note, photo/hold/haul flags and a date, and lists the
 * undeleted rows newest first. Audio notes are recorded to 3gp files, stored as rows holding the
 * file path, and can be played back from the list. While a recording plays or for about five
 * seconds after it ends, fields loaded from that row, plus the shared sDate, iPlayingRow,
 * iLastPlayRow and tickCount state, make AddRecord reuse the recording's date and location. An
 * optional location listener keeps dLat/dLon and the location box current for AddRecord. Every
 * change to Record is followed by a cursor requery, an adapter refresh and DoStats, and most also
 * call Main.StartProcess.
 */
package info.cyleto.spotlog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FragNotePad extends Fragment
{
/**
 * Host activity, cast in onCreateView; its mDB is the database used by every query here.
 */
SpotLogActivity Main;
SpotLogDB mDB=null;
Cursor cursor;
SimpleCursorAdapter mAdapter;
/**
 * Search radius in metres passed to mDB.sGetLocation; it is reread from preferences before each
 * lookup.
 */
double dLocMetres=1000;
/**
 * True while the big-button layout is shown; BigButtons reads it to keep the first captured sizes,
 * and onResume reapplies the layout when set.
 */
boolean bBigButtons=false;
/**
 * True between a successful AutoLocOn and AutoLocOff; only then does AddRecord store Lat/Lon and
 * does onResume tint the location box.
 */
boolean bAutoLoc=false;
final int REQUEST_EXPORT = 1;
final int REQUEST_LOAD = 2;
final int REQUEST_EXPORT_DEF = 3;
final int REQUEST_IMPORT_DEF = 4;
final int REQUEST_UPGRADE = 5;
/**
 * onActivityResult matches this code to the EditTime result that replaces the -1 date placeholder.
 */
final int REQUEST_DATETIME = 6;
/**
 * Drives tickRunnable every 500 ms once a playback ends.
 */
private Handler tickHandler = new Handler();
/**
 * Date text of a recording row loaded for reuse; when non-empty AddRecord stores it as the row's
 * Date instead of now, and it is emptied after each add and when the countdown ends.
 */
String sDate="";

EditText etNum=null;
EditText etLoc=null;
EditText etCo=null;
EditText etNote=null;
CheckBox cbCo=null;
CheckBox cbLo=null;
CheckBox cbNow=null;
/**
 * Date sent to EditTime and rebuilt from its result before being written to placeholder rows.
 */
Date dtRecord=new Date();
ListView lv=null;
/**
 * True when the next press of the record button starts a recording, false when it stops one.
 */
boolean mStartRecording=true;
String sDateFormat="";
private Button mRecordButton = null;
private MediaRecorder mRecorder = null;
private Button mPlayButton = null;
private MediaPlayer   mPlayer = null;
boolean bShortFormUIC=false;
View rootView=null;
/**
 * _id of the row whose recording is loaded for playing, or -1 once playback has ended; ids are
 * taken as positive, so tests use > 0.
 */
int iPlayingRow=-1;
/**
 * Row whose playback last ended; AddRecord falls back to it while the countdown is still running.
 */
int iLastPlayRow=0;
/**
 * State of the Now checkbox before playback cleared it, put back when the countdown ends.
 */
boolean bWasNow=false;
/**
 * Half-second ticks left in the post-playback countdown; Playback_Ended sets 10 and ButtonClick
 * resets to 10 on each key press.
 */
int tickCount=0;
private Runnable tickRunnable = new Runnable()	// countdown after playback ends, then restores the Now checkbox and drops the recording's date
		{
	  // Each run counts down by one and reposts while the count stays above zero; from 10 the runs
	  // fall at 0.5 s to 5.0 s, and the tenth run restores Now. If Playback_play has set the count
	  // to 0, the next run reaches -1 and ends at once.
	  public void run()
	  { tickCount--;
	  	if (tickCount>0)
		  {tickHandler.postDelayed(this,500);}
	  	else
		  {cbNow.setChecked(bWasNow);sDate="";}
	  }
		};

/**
 * Inflates the layout, reads preferences, caches the editors and checkboxes, wires each keypad and
 * add button, then fills the list and the day's counts.
 */
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
	this.rootView = inflater.inflate(R.layout.notepad, container, false); // Inflate the layout for this fragment
	// The host must be a SpotLogActivity with mDB ready, since ShowList and DoStats below query it
	// right away.
	Main=(SpotLogActivity)getActivity();
	mDB=Main.mDB;
	
	try
	{
    // If reading preferences fails, a toast is shown and the field defaults stay; an empty
    // sDateFormat is replaced in ShowList.
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Main);
    bShortFormUIC=sharedPref.getBoolean("pref_shortformUIC", false);
    // sDateFormat is an SQLite strftime pattern that ShowList splices into its query for rows not
    // dated today.
    sDateFormat=sharedPref.getString("pref_DateFormat","%Y-%m-%d");
	}
	catch(Exception e)
	{  	Toast.makeText(getActivity(),"FNP.OCV:" +e.toString(),Toast.LENGTH_LONG).show();	}	
	etNum=(EditText)this.rootView.findViewById(R.id.editText1);
	etLoc=(EditText)this.rootView.findViewById(R.id.editText2);
	etCo=(EditText)this.rootView.findViewById(R.id.editText3);
	etNote=(EditText)this.rootView.findViewById(R.id.editText4);
	cbCo=(CheckBox)this.rootView.findViewById(R.id.checkBoxCo);
	cbLo=(CheckBox)this.rootView.findViewById(R.id.checkBoxLoc);
	cbNow=(CheckBox)this.rootView.findViewById(R.id.checkBoxNow);
	lv=(ListView) this.rootView.findViewById(R.id.list1);
	Button btn;
	// Each digit button appends its character through ButtonClick; 'B' acts as backspace.
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigit1);
	btn.setOnClickListener(new View.OnClickListener()
		{
		public void onClick(View v)
	  {ButtonClick('1');}
		});
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigit2);
	btn.setOnClickListener(new View.OnClickListener()
		{
		public void onClick(View v)
	  {ButtonClick('2');}
		});
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigit3);
	btn.setOnClickListener(new View.OnClickListener()
		{
		public void onClick(View v)
	  {ButtonClick('3');}
		});	
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigit4);		btn.setOnClickListener(new View.OnClickListener()		{
		public void onClick(View v)	  {ButtonClick('4');}		});
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigit5);		btn.setOnClickListener(new View.OnClickListener()		{
		public void onClick(View v)	  {ButtonClick('5');}		});
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigit6);		btn.setOnClickListener(new View.OnClickListener()		{
		public void onClick(View v)	  {ButtonClick('6');}		});
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigit7);		btn.setOnClickListener(new View.OnClickListener()		{
		public void onClick(View v)	  {ButtonClick('7');}		});
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigit8);		btn.setOnClickListener(new View.OnClickListener()		{
		public void onClick(View v)	  {ButtonClick('8');}		});
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigit9);		btn.setOnClickListener(new View.OnClickListener()		{
		public void onClick(View v)	  {ButtonClick('9');}		});
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigit0);		btn.setOnClickListener(new View.OnClickListener()		{
		public void onClick(View v)	  {ButtonClick('0');}		});
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigitBack);	btn.setOnClickListener(new View.OnClickListener()		{
		public void onClick(View v)	  {ButtonClick('B');}		});
	btn=(Button) this.rootView.findViewById(R.id.ButtonDash);	btn.setOnClickListener(new View.OnClickListener()		{
		public void onClick(View v)	  {ButtonClick('-');}		});
	// The b-suffixed 0, backspace and dash buttons are the big-layout counterparts of the ones
	// BigButtons hides, and they send the same characters.
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigit0b);		btn.setOnClickListener(new View.OnClickListener()		{
		public void onClick(View v)	  {ButtonClick('0');}		});
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigitBackb);	btn.setOnClickListener(new View.OnClickListener()		{
		public void onClick(View v)	  {ButtonClick('B');}		});
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigitdashb);	btn.setOnClickListener(new View.OnClickListener()		{
		public void onClick(View v)	  {ButtonClick('-');}		});	
	btn=(Button) this.rootView.findViewById(R.id.ButtonSpace);	btn.setOnClickListener(new View.OnClickListener()		{
		public void onClick(View v)	  {ButtonClick(' ');}		});
	btn=(Button) this.rootView.findViewById(R.id.ButtonClearLoc);
	btn.setOnClickListener(new View.OnClickListener()
		{
		public void onClick(View v)
	  {etLoc.setText("");}
		});
	btn=(Button) this.rootView.findViewById(R.id.ButtonClearNote);
	btn.setOnClickListener(new View.OnClickListener()
		{
		public void onClick(View v)
	  {etNote.setText("");}
		});	
	// The press passes the current flag to onRecord, switches the label to match the new state,
	// then inverts the flag for the next press.
	mRecordButton = (Button) this.rootView.findViewById(R.id.ButtonRecord);	mRecordButton.setOnClickListener(new View.OnClickListener()		  {	      public void onClick(View v) 	      {	      	onRecord(mStartRecording);	        if (mStartRecording)
	        {	          mRecordButton.setText(getString(R.string.stringStop));	        }	        else	        {	          mRecordButton.setText(getString(R.string.stringRecord));	        }	        mStartRecording = !mStartRecording;	      }	    });	  
	// When the view is rebuilt while the activity reports a recording in progress, the label and
	// flag are set so the next press stops it.
	if (Main.bIsRecording)
	{mRecordButton.setText(getString(R.string.stringStop));mStartRecording=false;}
	else
	{mRecordButton.setText(getString(R.string.stringRecord));}
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigitAdd);
	btn.setOnClickListener(new View.OnClickListener()
		{
		public void onClick(View v)
	  {AddRecord(false,false,false);}
			});
	// Same as Add but with the Photo flag set, which shows the camera icon in the list.
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigitAddP);
	btn.setOnClickListener(new View.OnClickListener()
		{
		public void onClick(View v)
	  {AddRecord(true,false,false);}
			});
		// Goes through AddRecordHold, which treats some note texts as commands and otherwise adds
		// the number with Hold set.
		btn=(Button) this.rootView.findViewById(R.id.ButtonAddTemp);
		btn.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
		  {AddRecordHold();}
				});
			// Adds with the Haul flag, whose icon takes precedence over the photo icon in the
			// list.
			btn=(Button) this.rootView.findViewById(R.id.ButtonAddHaul);
			btn.setOnClickListener(new View.OnClickListener()
				{
				public void onClick(View v)
			  {AddRecord(false,false,true);}
					});
	// The B variants are the big-layout copies of Add, Add with photo and Hold; the big layout has
	// no haul button.
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigitAddB);
	btn.setOnClickListener(new View.OnClickListener()
		{
		public void onClick(View v)
	  {AddRecord(false,false,false);}
			});
	btn=(Button) this.rootView.findViewById(R.id.ButtonDigitAddPB);
	btn.setOnClickListener(new View.OnClickListener()
		{
		public void onClick(View v)
	  {AddRecord(true,false,false);}
			});
		btn=(Button) this.rootView.findViewById(R.id.ButtonAddTempB);
		btn.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
		  {AddRecordHold();}
				});
	// Focus is given to the clear-location button so no text field starts out focused.
	btn = (Button) this.rootView.findViewById(R.id.ButtonClearLoc);  	btn.setFocusable(true);	btn.setFocusableInTouchMode(true);	  	btn.requestFocus();	ScanRecordings();

	
	ShowList();
	DoStats();
	return this.rootView;
}

/**
 * Rebuilds the list, reapplies the location tint and big layout from the flags, and registers the
 * list for the context menu that onPause unregisters.
 */
@Override
public void onResume()
{
super.onResume();
ShowList();
// The location box is fetched again from the root view before being tinted.
etLoc=(EditText)this.rootView.findViewById(R.id.editText2);   
if (bAutoLoc)
	etLoc.setBackgroundColor (Color.rgb(255, 255, 180));
	
if (bBigButtons)
	BigButtons();

registerForContextMenu(lv);
DoStats();
}

/**
 * Runs only while the fragment is visible; it rereads preferences and reruns the existing query.
 */
public void Refresh()
{boolean bVis=isVisible(),bAdded=isAdded(),bHid=isHidden();
if (bVis)
	{
	    try
	    {
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Main);
	    bShortFormUIC=sharedPref.getBoolean("pref_shortformUIC", false);
        sDateFormat=sharedPref.getString("pref_DateFormat","%Y-%m-%d");
	    }
	    catch(Exception e)
		  {	  	Toast.makeText(getActivity(), "FNP.RF: "+e.toString(), Toast.LENGTH_LONG).show();
		  }
	  	// requery reruns the SQL built in ShowList, so a changed date format appears only after
	  	// the next ShowList call.
	  	cursor.requery();
	  	mAdapter.notifyDataSetChanged();	 

	   	DoStats();

		}
}

/**
 * Builds a fresh query and adapter for the list, attaches it, then closes the previous cursor.
 */
public void ShowList()
{
try
{
Cursor c2=cursor; // the list's cursor until the new adapter replaces it
String[] columns = new String[] {"Time", "Co", "NumRec", "Location", "Note"};
int[] colmap = new int[] {R.id.CELLTIME, R.id.CELLCOMP,R.id.CELLNUM, R.id.CELLLOC, R.id.CELLNOTE};
// An empty format would leave strftime with nothing to print, so it falls back to year-month-day.
if (sDateFormat.length()<1)
	sDateFormat="%Y-%m-%d";
// Time shows only hours and minutes for rows dated today and the chosen format otherwise; for
// example a row from today at 14:05 shows 14:05. NumRec shows the word Recording for audio rows,
// and only rows with no Loco (or Loco 0) and no Del appear.
cursor = mDB.Query("SELECT CASE Date(Date) WHEN Date('Now','localtime') THEN strftime('%H:%M',Date) ELSE strftime('"+sDateFormat+"', date) END AS Time, "+
"  CASE WHEN Recording IS NOT NULL THEN 'Recording' ELSE Number END AS NumRec, * FROM Record WHERE (Loco IS NULL OR Loco=0) AND Del IS NULL ORDER BY Date DESC");

// bindView is overridden to set icons, playback controls and note visibility before the base class
// fills the mapped text cells.
mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.rownotepad,cursor,columns,colmap)
	  	{
	  	public void bindView(View view, Context context, Cursor cursor)
	  		{
	       // Captured as final so each row's listeners act on their own row even when views are
	       // recycled.
	       final int iRowId = cursor.getInt(cursor.getColumnIndex("_id"));
	       ImageView ivP=(ImageView)view.findViewById(R.id.PhotoIcon);
	       LinearLayout lLayout=(LinearLayout)view.findViewById(R.id.RecordTools);
	       String sRecord= cursor.getString(cursor.getColumnIndex("NumRec"));
	       // Only rows whose NumRec is Recording, compared ignoring case, get the playback
	       // toolbar.
	       if (sRecord.compareToIgnoreCase("Recording")!=0)
	       {	//hide playback buttons
	      	 if (lLayout!=null) lLayout.setVisibility(View.GONE);
						}
					else
					{	//show playback buttons
						// File path of the audio, handed to each playback handler.
						final String sRecording =(cursor.getString(cursor.getColumnIndex("Recording")));
					  if (lLayout!=null) lLayout.setVisibility(View.VISIBLE);
					  
							ImageView iv;
							iv=(ImageView) view.findViewById(R.id.RecordPlay);
							// New listeners are set on every bind, replacing those a recycled view
							// held for an earlier row.
							iv.setOnClickListener(new View.OnClickListener() 				    {							      public void onClick(View v) 							      {	     
							    	  Playback_play(iRowId,sRecording);
														      }							    });	  
							iv=(ImageView) view.findViewById(R.id.RecordStop);
							iv.setOnClickListener(new View.OnClickListener() 				    {							      public void onClick(View v) 							      {	     
							    	  Playback_stop(iRowId,sRecording);
														      }							    });	  
							iv=(ImageView) view.findViewById(R.id.RecordPause);
							iv.setOnClickListener(new View.OnClickListener() 				    {
								      public void onClick(View v) 								      {	     
								    	  Playback_pause(iRowId,sRecording);
															      }						    });	  
							iv=(ImageView) view.findViewById(R.id.RecordRewind);
							iv.setOnClickListener(new View.OnClickListener() 				    {								      public void onClick(View v) 								      {	     
								    	  Playback_rewind(iRowId,sRecording);
															      }							    });
									  
						}
					
					// Haul wins over Photo; a row with neither gets no icon, and the note cell is
					// hidden when the note is blank.
					if  (cursor.getInt(cursor.getColumnIndex("Haul"))==1)
	        {      Bitmap icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.haul);
						ivP.setImageBitmap(icon);				  
	        }
  				else
  				{if (cursor.getInt(cursor.getColumnIndex("Photo"))==1)
  				{      Bitmap icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.camera);				ivP.setImageBitmap(icon);				  }				else				{	ivP.setImageBitmap(null);}				}				    TextView tvNote=(TextView)view.findViewById(R.id.CELLNOTE);				String sNote=cursor.getString(cursor.getColumnIndex("Note"));				if  (sNote==null || sNote.trim().length()<1)				{tvNote.setVisibility(View.GONE);}				else				{tvNote.setVisibility(View.VISIBLE);}									super.bindView(view, context, cursor);	  		  }
	  	};
	  	
	  	// Colours every mapped cell; later checks override earlier ones, so a row with BadXSum and
	  	// Hold both 1 shows cyan, Ambig alone yellow, BadXSum alone red.
	  	SimpleCursorAdapter.ViewBinder binder = new SimpleCursorAdapter.ViewBinder() 
	  			{
	  	    public boolean setViewValue(View view, Cursor cursor, int columnIndex) 
	  	    	{try
		  	    {view.setBackgroundColor(Color.BLACK);
	  	    	((TextView)view).setTextColor(Color.WHITE);
		  	    // If one of these flag columns cannot be read the exception is ignored and the
		  	    // colours set so far stay.
		  	    int iXS=cursor.getInt(cursor.getColumnIndex("BadXSum"));
		  	    if (iXS==1)
		  	    {((TextView)view).setTextColor(Color.RED);}
		  	    int iAm=cursor.getInt(cursor.getColumnIndex("Ambig"));
		  	    if (iAm==1)
		  	    {((TextView)view).setTextColor(Color.YELLOW);}
		  	    int iHold=cursor.getInt(cursor.getColumnIndex("Hold"));
		  	    if (iHold==1)
		  	    {((TextView)view).setTextColor(Color.CYAN);}
		  	    }
		  	    catch(Exception e)	{}
	  	    // Returning false lets the adapter still put the column text into the cell.
	  	    return false;
	  	    }
	  	};
	  	
mAdapter.setViewBinder(binder);
// Assign adapter to ListView
lv.setAdapter(mAdapter); 
// The old cursor is closed only after the new adapter is attached, so the list never binds a
// closed cursor.
if (c2!=null) c2.close();
// The adapter returns its cursor moved to the tapped row, which DoClick reads.
lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	{
 @Override
 public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	 {
	 Cursor cur = (Cursor) mAdapter.getItem(position);	 
	 DoClick(cur);
	 }
	});
}
catch(Exception e){Toast.makeText(getActivity(),"FNP536: "+e.toString(),Toast.LENGTH_LONG).show();}
}

/**
 * Stops any current playback, loads the row's fields into the editors, sets the checkboxes so an
 * added number reuses its date and location, and starts the file.
 */
public void Playback_play(int iRowId,String sRecording)
{//Load item values, if playing, stop!
// mPlayer is released first, so two files never play at once.
if (iPlayingRow>0){stopPlaying();}
if (iPlayingRow<0 && tickCount<1) bWasNow=cbNow.isChecked();// remember state of Now, unless a playback or its countdown cleared it
try
{
		// Reads the row by id to fill number, location, company, note and sDate.
		Cursor cur=mDB.Query("SELECT * FROM Record WHERE _id="+iRowId);
		cur.moveToFirst();			    				    		
		etNum.setText(cur.getString(cur.getColumnIndex("Number")));
		etLoc.setText(cur.getString(cur.getColumnIndex("Location")));
		etCo.setText(cur.getString(cur.getColumnIndex("Co")));
		etNote.setText(cur.getString(cur.getColumnIndex("Note")));
		sDate=cur.getString(cur.getColumnIndex("Date"));
		cur.close();
		// Now off, location on and company off make AddRecord take the row's date and location but
		// not its company text.
		cbNow.setChecked(false);
		cbLo.setChecked(true);
		cbCo.setChecked(false);
		iPlayingRow=iRowId;		
		startPlaying(sRecording);
		// Any tick still pending will end the countdown on its next run, restore Now and drop sDate;
		// a number added while this plays still takes the date from the row.
		tickCount=0; // set cancelled
}
catch(Exception ee)
			{Toast.makeText(getActivity(), "FNP573: "+ee.toString(),Toast.LENGTH_LONG).show();}
}

public void Playback_stop(int iRowId,String sRecording)
{
	stopPlaying();
}

/**
 * Toggles pause and resume for the loaded row; nothing happens if no row is loaded or the player
 * is gone.
 */
public void Playback_pause(int iRowId,String sRecording)
{
try
{if (iPlayingRow>0 && mPlayer!=null)
		{if(mPlayer.isPlaying())
			{mPlayer.pause();}
		else
			{mPlayer.start();}
    }
}
catch(Exception ee)
  {Toast.makeText(getActivity(), "FNP595: "+ee.toString(),Toast.LENGTH_LONG).show();}
}

/**
 * Restarts from the beginning: the stop releases the player but leaves iPlayingRow set, so
 * Playback_play keeps the saved Now state and reloads the same row.
 */
public void Playback_rewind(int iRowId,String sRecording)
{//stop and start!
try{	
Playback_stop(iRowId,sRecording);
Playback_play(iRowId,sRecording);
}
catch(Exception ee)
	{Toast.makeText(getActivity(), "FNP607: "+ee.toString(),Toast.LENGTH_LONG).show();}
}
/**
 * Called from the completion listener: the row moves to iLastPlayRow, the player is released, and
 * a countdown of 10 ticks of 500 ms begins.
 */
private void Playback_Ended()
{try
  {iLastPlayRow=iPlayingRow;iPlayingRow=-1;if (mPlayer!=null)mPlayer.release();mPlayer = null;
  //reset count and start
  tickHandler.postDelayed(tickRunnable, 500);tickCount=10;}
catch(Exception ee)
			{Toast.makeText(getActivity(),"FNP632: "+ee.toString(),Toast.LENGTH_LONG).show();}
}

/**
 * Stores the typed number as a new row; the three flags set Photo, Hold and Haul, and date,
 * location and company come from the checkboxes or from a recording row.
 */
void AddRecord(boolean bPhoto,boolean bHold,boolean bHaul)
{
String sText,sLoc,sCo,sNote;
boolean bUseRecording=false;
// The playing row is used first, then the last ended one, and only while a player exists or the
// countdown runs; for example with row 42 just ended and tickCount 6, location, company, note and
// date are reloaded from row 42.
int iRow=iPlayingRow;
if (iRow<0) iRow=iLastPlayRow;
if (iRow>0 && (mPlayer!=null || tickCount>0))
{bUseRecording=true;
	// The reload overwrites the location, company and note boxes and sDate but leaves the typed
	// number alone.
	Cursor cur=mDB.Query("SELECT * FROM Record WHERE _id="+iRow);		cur.moveToFirst();		etLoc.setText(cur.getString(cur.getColumnIndex("Location")));		etCo.setText(cur.getString(cur.getColumnIndex("Co")));		etNote.setText(cur.getString(cur.getColumnIndex("Note")));		sDate=cur.getString(cur.getColumnIndex("Date"));		cur.close();		cbNow.setChecked(false);    cbLo.setChecked(true);    cbCo.setChecked(false);		    }
sText=etNum.getText().toString();sLoc=etLoc.getText().toString(); sCo=etCo.getText().toString();sNote=etNote.getText().toString();
// An unchecked box blanks its value, so that column is stored empty.
if (!cbCo.isChecked()){sCo="";} if (!cbLo.isChecked()){sLoc="";}
// Values are trimmed and single quotes doubled because they are spliced into SQL string literals;
// for example O'Neil becomes O''Neil.
sText=sText.trim().replace("'","''");sLoc=sLoc.trim().replace("'","''");sCo=sCo.trim().replace("'","''");sNote=sNote.trim().replace("'","''");
// An empty number stores nothing and leaves the form and sDate as they are.
if (sText.length()>=1) // must have something in number
{
	// The Date value is an SQL expression: the recording's quoted date, SQLite's local now, or -1
	// as a placeholder that onActivityResult replaces.
	if (sDate.length()>0)// from recording
	{sDate="'"+sDate+"'";}
	else if (cbNow.isChecked())
	{sDate="datetime('now','localtime')";}
	else
	{sDate="-1";} // user will enter this soon after
	
	    try
	    {
    if (cbLo.isChecked())
    { 
     	// With auto location on and place lookup off, the text becomes {GPS} as the existing
     	// comment says; either way Lat/Lon from the last fix are stored too.
     	if (bAutoLoc)
     	{if (!bLookupLoc)
    	    sLoc="{GPS}"; // if not looking up, add uniform string to improve matching later
    	mDB.Insert("Record","Number,Date,Location,Co,Photo,Hold,Haul,Note,Lat,Lon,mod",
   "'"+sText+"',"
   + sDate + ",'"+ sLoc+"','"
   + sCo + "',"+(bPhoto ? "1" : "0") + ","+(bHold ? "1" : "0")+","+(bHaul ? "1" : "0")+",'" + sNote
   +"',"+dLat+","+dLon+",datetime('now','localtime')");
     	}
     	else
     	{mDB.Insert("Record","Number,Date,Location,Co,Photo,Hold,Haul,Note,mod",
   "'"+sText+"',"
   + sDate + ",'"+ sLoc+"','"
   + sCo + "',"+(bPhoto ? "1" : "0") + ","+(bHold ? "1" : "0")+","+(bHaul ? "1" : "0")+",'" + sNote
   +"',datetime('now','localtime')");
     	}
    }    
    else
    {mDB.Insert("Record","Number,Date,Co,Photo,Hold,Haul,Note,mod",
    		"'"+sText+"'," + sDate + ","+ 	"'"+ sCo + "',"+(bPhoto ? "1" : "0") + ","+(bHold ? "1" : "0")+","+(bHaul ? "1" : "0")+",'" + sNote +	"',"+
    		"datetime('now','localtime')");
    }
    
	    }
	    catch(Exception ee)
	    {
	    	// A failed insert only shows a toast; the number is still cleared below.
	    	Toast.makeText(getActivity(),"FNP729: "+ee.toString(),Toast.LENGTH_LONG).show();
	   }
	    // The date dialog opens only when neither Now, a recording nor a running countdown
	    // supplied the date.
	    if (!cbNow.isChecked()&& !bUseRecording && tickCount<1)
	    {try
	    {
  		Intent i = new Intent(getActivity(), EditTime.class);
  		try
  		{   i.putExtra("Date", dtRecord.getDate());	 
  		    i.putExtra("Time", dtRecord.getTime());	 
  		}
  		catch(Exception e)
  		{}
	    startActivityForResult(i,REQUEST_DATETIME);
	    }
		    catch(Exception e)
		    {Toast.makeText(getActivity(),"FNP748: "+e.toString(),Toast.LENGTH_LONG).show();}
	    }
	    
	    // sDate is emptied so the next add uses Now or the dialog unless a recording row is
	    // reloaded again.
	    sText="";
    sDate="";
	  etNum.setText(sText);
	  cursor.requery();
	  mAdapter.notifyDataSetChanged();
	  // Processing is skipped for numbers tied to a recording and, as the next comment says, while
	  // the countdown runs.
	  if (!bUseRecording)
	  {try
	  {
	  	if (tickCount<1)//DELAY PROCESSING IF SEEMS LIKE RECORDER
	  	{
	  	Main.StartProcess();	  
	  	}
	  }
	  catch(Exception ee)
	  {Toast.makeText(getActivity(),"FNP767: "+ee.toString(),Toast.LENGTH_LONG).show();}
	  }
	  // Counts are refreshed only when a number was stored.
	  DoStats();
}
}

/**
 * Stores a finished audio file as a new row dated now, with location and company per the
 * checkboxes, Photo 0 and no Number.
 */
void AddRecording(String sFileName)
{String sLoc,sCo,sNote;
sLoc=etLoc.getText().toString(); sCo=etCo.getText().toString();sNote=etNote.getText().toString();

if (!cbCo.isChecked()){sCo="";} if (!cbLo.isChecked()){sLoc="";}
sLoc=sLoc.trim().replace("'","''");
sCo=sCo.trim().replace("'","''");
sNote=sNote.trim().replace("'","''");

// The path goes into the Recording column, which ShowList and the context menu test to treat the
// row as audio.
mDB.Insert("Record","Recording,Date,Location,Co,Photo,Note"
	,
	"'"+sFileName+"',"+
	"datetime('now','localtime'),'"+ sLoc+"','"	+ sCo + "',"+
	"0,'" + sNote +	"'");

  cursor.requery();
  mAdapter.notifyDataSetChanged();

// Processing starts right away, unlike a number added during a countdown.
Main.StartProcess();
DoStats();
}

/**
 * The note box doubles as a command line: three note texts run commands, and anything else adds
 * the number with Hold set.
 */
void AddRecordHold()
{
String sNote;
sNote=etNote.getText().toString();
sNote=sNote.trim().replace("'","''");
// Matching ignores case and runs on the trimmed, quote-doubled note.
if (sNote.equalsIgnoreCase("Show DB"))
	{mDB.Execute("INSERT INTO app (item,val) VALUES ('dbtab','1')");
		
	etNum.setText("");
	Toast.makeText(getActivity(), "Unlocked DB tab.  Restart app to show", Toast.LENGTH_SHORT).show();
	}
else if (sNote.equalsIgnoreCase("Upload DB"))
{	Main.ExportDB();
		etNum.setText("");
	}
else if (sNote.startsWith("DraftSets="))
{	mDB.Execute("DELETE FROM app WHERE item='draftsets'");
mDB.Execute("INSERT INTO app (item,val) VALUES ('draftsets','"+sNote+"')");
etNum.setText("");
etNote.setText("");
Toast.makeText(getActivity(), "Stored DraftSets", Toast.LENGTH_SHORT).show();
}
else
{AddRecord(false,true,false);DoStats();}
}

/**
 * Size of the number field before the big layout; SmallButtons reuses its height for the digit
 * buttons too, and the sizes stay 0 until BigButtons first runs.
 */
int iInitialButtonHeight=0;
int iInitialTextWidth=0;
float fInitialTextSize=0;
/**
 * Switches to large keys: note, location and company controls and the small add and 0/back/dash
 * buttons are hidden, and the big rows shown.
 */
void BigButtons()
{
Display display = Main.getWindowManager().getDefaultDisplay();
Point size = new Point();
display.getSize(size);
int width = size.x;
int y = size.y;
// Original sizes are captured only when switching from small, so a second BigButtons call does not
// overwrite them. SmallButtons restores them.
if (!bBigButtons)
{
	iInitialButtonHeight=((EditText)this.rootView.findViewById(R.id.editText1)).getHeight();
	fInitialTextSize=((EditText)this.rootView.findViewById(R.id.editText1)).getTextSize();
	iInitialTextWidth=((EditText)this.rootView.findViewById(R.id.editText1)).getWidth();

}
((LinearLayout) this.rootView.findViewById(R.id.linearLayoutNote)).setVisibility(View.GONE);
((LinearLayout) this.rootView.findViewById(R.id.linearLayoutLoc)).setVisibility(View.GONE);
((LinearLayout) this.rootView.findViewById(R.id.linearLayoutBigButtons)).setVisibility(View.VISIBLE);
((LinearLayout) this.rootView.findViewById(R.id.linearLayoutBigAddButtons)).setVisibility(View.VISIBLE);

this.rootView.findViewById(R.id.editText3).setVisibility(View.GONE);
this.rootView.findViewById(R.id.textViewRly).setVisibility(View.GONE);
this.rootView.findViewById(R.id.checkBoxCo).setVisibility(View.GONE);
this.rootView.findViewById(R.id.ButtonAddTemp).setVisibility(View.GONE);
this.rootView.findViewById(R.id.ButtonDigitAdd).setVisibility(View.GONE);
this.rootView.findViewById(R.id.ButtonDigitAddP).setVisibility(View.GONE);
this.rootView.findViewById(R.id.ButtonAddHaul).setVisibility(View.GONE);
this.rootView.findViewById(R.id.ButtonDigit0).setVisibility(View.GONE);
this.rootView.findViewById(R.id.ButtonDigitBack).setVisibility(View.GONE);
this.rootView.findViewById(R.id.ButtonDash).setVisibility(View.GONE);
// Sizes change only in portrait; for a 1080 px wide screen the number field becomes 980 px wide,
// 80 px high, with 48 sp text, and digits get 28 sp text.
if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
{
	((EditText)this.rootView.findViewById(R.id.editText1)).setWidth(width-100);	
	((EditText)this.rootView.findViewById(R.id.editText1)).setHeight(80);
	((EditText)this.rootView.findViewById(R.id.editText1)).setTextSize(48);	
    ((Button)this.rootView.findViewById(R.id.ButtonDigit4)).setHeight(60);		
    ((Button)this.rootView.findViewById(R.id.ButtonDigit5)).setHeight(60);		
    ((Button)this.rootView.findViewById(R.id.ButtonDigit6)).setHeight(60);		
    ((Button)this.rootView.findViewById(R.id.ButtonDigit7)).setHeight(60);		
    ((Button)this.rootView.findViewById(R.id.ButtonDigit8)).setHeight(60);		
    ((Button)this.rootView.findViewById(R.id.ButtonDigit9)).setHeight(60);				
    ((Button)this.rootView.findViewById(R.id.ButtonDigit0b)).setHeight(60);	
    ((Button)this.rootView.findViewById(R.id.ButtonDigitdashb)).setHeight(60);	
    ((Button)this.rootView.findViewById(R.id.ButtonDigitBackb)).setHeight(60);	    
    
    ((Button)this.rootView.findViewById(R.id.ButtonDigit1)).setTextSize(28);		
    ((Button)this.rootView.findViewById(R.id.ButtonDigit2)).setTextSize(28);		
    ((Button)this.rootView.findViewById(R.id.ButtonDigit3)).setTextSize(28);		
    ((Button)this.rootView.findViewById(R.id.ButtonDigit4)).setTextSize(28);		
    ((Button)this.rootView.findViewById(R.id.ButtonDigit5)).setTextSize(28);		
    ((Button)this.rootView.findViewById(R.id.ButtonDigit6)).setTextSize(28);		
    ((Button)this.rootView.findViewById(R.id.ButtonDigit7)).setTextSize(28);		
    ((Button)this.rootView.findViewById(R.id.ButtonDigit8)).setTextSize(28);		
    ((Button)this.rootView.findViewById(R.id.ButtonDigit9)).setTextSize(28);				
    
}
// Set last so the size capture above happens only on the switch from the small layout.
bBigButtons=true;
}

/**
 * Reverses BigButtons: the hidden controls return and the big rows go away.
 */
void SmallButtons()
{
((LinearLayout) this.rootView.findViewById(R.id.linearLayoutNote)).setVisibility(View.VISIBLE);
((LinearLayout) this.rootView.findViewById(R.id.linearLayoutLoc)).setVisibility(View.VISIBLE);
((LinearLayout) this.rootView.findViewById(R.id.linearLayoutBigButtons)).setVisibility(View.GONE);
((LinearLayout) this.rootView.findViewById(R.id.linearLayoutBigAddButtons)).setVisibility(View.GONE);

this.rootView.findViewById(R.id.editText3).setVisibility(View.VISIBLE);
this.rootView.findViewById(R.id.textViewRly).setVisibility(View.VISIBLE);
this.rootView.findViewById(R.id.checkBoxCo).setVisibility(View.VISIBLE);
this.rootView.findViewById(R.id.ButtonDigit0).setVisibility(View.VISIBLE);
this.rootView.findViewById(R.id.ButtonDigitBack).setVisibility(View.VISIBLE);
this.rootView.findViewById(R.id.ButtonDash).setVisibility(View.VISIBLE);
this.rootView.findViewById(R.id.ButtonAddTemp).setVisibility(View.VISIBLE);
this.rootView.findViewById(R.id.ButtonDigitAdd).setVisibility(View.VISIBLE);
this.rootView.findViewById(R.id.ButtonDigitAddP).setVisibility(View.VISIBLE);
this.rootView.findViewById(R.id.ButtonAddHaul).setVisibility(View.VISIBLE);

((EditText)this.rootView.findViewById(R.id.editText1)).setWidth(iInitialTextWidth);	
((EditText)this.rootView.findViewById(R.id.editText1)).setHeight(iInitialButtonHeight);
((EditText)this.rootView.findViewById(R.id.editText1)).setTextSize(20);	
((Button)this.rootView.findViewById(R.id.ButtonDigit1)).setTextSize(20);		
((Button)this.rootView.findViewById(R.id.ButtonDigit2)).setTextSize(20);		
((Button)this.rootView.findViewById(R.id.ButtonDigit3)).setTextSize(20);		
((Button)this.rootView.findViewById(R.id.ButtonDigit4)).setTextSize(20);		
((Button)this.rootView.findViewById(R.id.ButtonDigit5)).setTextSize(20);		
((Button)this.rootView.findViewById(R.id.ButtonDigit6)).setTextSize(20);		
((Button)this.rootView.findViewById(R.id.ButtonDigit7)).setTextSize(20);		
((Button)this.rootView.findViewById(R.id.ButtonDigit8)).setTextSize(20);		
((Button)this.rootView.findViewById(R.id.ButtonDigit9)).setTextSize(20);				

((Button)this.rootView.findViewById(R.id.ButtonDigit1)).setHeight(iInitialButtonHeight);		
((Button)this.rootView.findViewById(R.id.ButtonDigit2)).setHeight(iInitialButtonHeight);		
((Button)this.rootView.findViewById(R.id.ButtonDigit3)).setHeight(iInitialButtonHeight);		
((Button)this.rootView.findViewById(R.id.ButtonDigit4)).setHeight(iInitialButtonHeight);		
((Button)this.rootView.findViewById(R.id.ButtonDigit5)).setHeight(iInitialButtonHeight);		
((Button)this.rootView.findViewById(R.id.ButtonDigit6)).setHeight(iInitialButtonHeight);		
((Button)this.rootView.findViewById(R.id.ButtonDigit7)).setHeight(iInitialButtonHeight);		
((Button)this.rootView.findViewById(R.id.ButtonDigit8)).setHeight(iInitialButtonHeight);		
((Button)this.rootView.findViewById(R.id.ButtonDigit9)).setHeight(iInitialButtonHeight);				
((Button)this.rootView.findViewById(R.id.ButtonDigit0b)).setHeight(iInitialButtonHeight);	
((Button)this.rootView.findViewById(R.id.ButtonDigitdashb)).setHeight(iInitialButtonHeight);	
((Button)this.rootView.findViewById(R.id.ButtonDigitBackb)).setHeight(iInitialButtonHeight);

// Text returns to a fixed 20 sp and heights to the captured field height, which is 0 if BigButtons
// never ran.
bBigButtons=false;
}

/**
 * Appends the key to the number box or, for 'B', removes its last character.
 */
void ButtonClick(char c)
{String sText=etNum.getText().toString();
// A key press during the countdown restarts it at 10, so a number typed slowly is still tied to
// the recording.
if (tickCount>0)	tickCount=10; // reset clear timer to wait longer
switch  (c) 
	{  
  case 'B':
  	// A one-character or empty number becomes empty after backspace.
  	if (sText.length()>1)
  		{sText=sText.substring(0,sText.length()-1);}
  	else
  		{sText="";}
  	break; 
default:
	sText+=c;
	break;
  }
etNum.setText(sText);
// Keeps the text cursor at the end so the number reads as typed.
etNum.setSelection(etNum.getText().length());
}

public void DoClick(Cursor cur)
{
// Recording rows do nothing on a tap; their actions come from the row toolbar or the context menu.
int iRowId = cur.getInt(cur.getColumnIndex("_id"));
// A plain record opens ActivityNotePadMenu, as a long press does; recordings keep their own menu.
if (cur.isNull(cur.getColumnIndex("Recording")))
{Intent i = new Intent(getActivity(), ActivityNotePadMenu.class);
i.putExtra("Record", iRowId);
startActivityForResult(i,0);
}
}

/**
 * Plain rows open the record menu activity instead of adding items; recording rows get Delete (id
 * 0) and Play (id 2).
 */
@Override  
public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
{if (v.getId()==R.id.list1) 
  {AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) menuInfo;   
   int iId = (int) info1.id;
   //is it a recording?
   boolean bRecording=false;
   String sMenu;
   // Rec is 1 when the row has a recording path.
   Cursor c = mDB.Query("SELECT *, CASE WHEN Recording IS NOT NULL THEN 1 ELSE 0 END AS Rec FROM Record WHERE _id="+Integer.toString(iId));
   c.moveToFirst();
   if (c.getInt(c.getColumnIndex("Rec"))==1)
      {bRecording=true; }
   if (!bRecording)
   {   
		Intent i = new Intent(getActivity(), ActivityNotePadMenu.class);		
		try
		{i.putExtra("Record", iId);	 
		}
		catch(Exception e)
		{}
		startActivityForResult(i,0);
   }
   else
   {int n=c.getColumnIndex("Number");
   sMenu=c.getString(n);
   n=c.getColumnIndex("Location");
   sMenu=c.getString(n);
   n=c.getColumnIndex("Co");
   sMenu=c.getString(n);
   menu.add(0, 0, 0, getString(R.string.stringDelete));	
   menu.add(0, 2, 0, getString(R.string.stringPlay));	
   }
c.close();
  }    
}

/**
 * Menu ids are matched by the counter i in order: 0 Delete, 1 Edit, 2 Play, 3 UnHold; ids of 100
 * and above pick a class, so 107 means class 7.
 */
@Override  
public boolean onContextItemSelected(MenuItem item) 
{int i=0;
try
{
AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();   
int iId = (int) info1.id;
String sMenu = Integer.toString(iId);
int menuItemIndex = item.getItemId();  
int menuGroupID=item.getGroupId();
// Items of any group but 0 return false, leaving them to other handlers.
if (menuGroupID!=0)
{return false;}

// The audio file is deleted from storage, but the row is only marked del=1 with a fresh mod stamp,
// which ShowList's Del filter then hides.
if (menuItemIndex==i++)
	{Toast.makeText(getActivity(), getString(R.string.stringDelete)+": "+sMenu, Toast.LENGTH_SHORT).show();
	//check first if its a recording, if so, delete the file too
	Cursor cur = mDB.Query("SELECT * FROM Record WHERE _id=" + iId);
	cur.moveToFirst();
	String sRecording=cur.getString(cur.getColumnIndex("Recording"));
	if (sRecording!=null)
	{Toast.makeText(getActivity(),getString(R.string.stringDeleteRecording)+": "+sRecording,Toast.LENGTH_SHORT).show();
		File file = new File(sRecording);
		file.delete();
	}
	if (cur!=null)	{cur.close();}
	// The soft delete happens for every row type, audio or not.
	mDB.Execute("UPDATE Record SET del=1,mod=datetime('now','localtime') WHERE _id=" +iId);
	cursor.requery();
  mAdapter.notifyDataSetChanged();
	DoStats();
return true;
	}
else if (menuItemIndex==i++) // Edit
	{Toast.makeText(getActivity(), getString(R.string.stringEdit)+": "+sMenu, Toast.LENGTH_SHORT).show();
	Cursor cur = mDB.Query("SELECT * FROM Record WHERE _id=" + iId);
	cur.moveToFirst();
	etNum.setText(cur.getString(cur.getColumnIndex("Number")));
	etLoc.setText(cur.getString(cur.getColumnIndex("Location")));
	etCo.setText(cur.getString(cur.getColumnIndex("Co")));
	etNote.setText(cur.getString(cur.getColumnIndex("Note")));
	sDate=cur.getString(cur.getColumnIndex("Date"));
	cbNow.setChecked(false);
	cbLo.setChecked(true);
	cbCo.setChecked(false);
	
	// This is a real delete, not the del flag; the row exists again only if it is added back.
	mDB.Execute("DELETE FROM Record WHERE _id=" +iId); 
	if (cur!=null)	{cur.close();}
	cursor.requery();
  mAdapter.notifyDataSetChanged();
	DoStats();
return true;
	}
else if (menuItemIndex==i++) // Play
	{
	Cursor cur = mDB.Query("SELECT * FROM Record WHERE _id=" + iId);
	cur.moveToFirst();
	// As the row's play button: loads the row, keeps Now's state and makes it the playing row.
	String sRecording=cur.getString(cur.getColumnIndex("Recording"));
	  Playback_play(iId,sRecording);
	    
				if (cur!=null)	{cur.close();}
	DoStats();
return true;
	}
else if (menuItemIndex==i++) // UnHold
	{// release the hold on this record
		// Clears Hold, which stops the cyan colouring.
		mDB.Execute("UPDATE Record SET Hold=0 WHERE _id="+iId); 
		cursor.requery();
	  mAdapter.notifyDataSetChanged();
	  DoStats();
		  	return true;	}
else if (menuItemIndex>=100)
{// number is a class, use this for selected record
	// The class id is the item id minus 100.
	int iClassID=menuItemIndex-100;
	Cursor c = mDB.Query("SELECT * FROM Class WHERE _id="+Integer.toString(iClassID));
	c.moveToFirst();
	String sComp=c.getString(c.getColumnIndex("Comp"));
	c.close();
	// Co becomes the class's Comp text, a hash and the id, for example X#7 for class 7, and Ambig
	// is cleared so the yellow colouring goes.
	mDB.db.execSQL("UPDATE Record SET Ambig=0,Co=? WHERE _id="+iId, new Object[] {sComp+"#"+iClassID});
		cursor.requery();
  mAdapter.notifyDataSetChanged();
  // Processing runs for this one row.
  Main.StartProcess(iId);
  if (c!=null)	{c.close();}
DoStats();
return true;
} // end - class selection
}
catch(Exception e)
{Toast.makeText(getActivity(),"FNP.OCIS: "+e.toString(),Toast.LENGTH_LONG).show();}
return false;
}


    /**
     * Dispatches on the flag the record button holds.
     */
    private void onRecord(boolean start)
    {
        if (start)
        {
            startRecording();
        }
        else
        {
        	stopRecording();
        }
    }

    /**
     * Releases any previous player, prepares the file synchronously and starts it; the completion
     * listener triggers Playback_Ended.
     */
    private void startPlaying(String sFile)
    {if (mPlayer!=null)
    {mPlayer.release();}
    try
  {mPlayer = new MediaPlayer();
  if (mPlayer!=null)
  {	mPlayer.setDataSource(sFile);
  	// prepare blocks until the file is ready; a missing or unreadable file lands in a catch with a
  	// toast and no playback.
  	mPlayer.prepare();
  	mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {        public void onCompletion(MediaPlayer mp) {        				Playback_Ended();        }    });
  	mPlayer.start();
  	}
  }
  catch (IOException e)
		  {		    Toast.makeText(getActivity(),"FNP1339: "+e.toString(), Toast.LENGTH_LONG).show();	  }    catch(Exception e)
    {	Toast.makeText(getActivity(), "FNP1344: "+e.toString(), Toast.LENGTH_LONG).show();    }    }

    /**
     * Unlike a natural end, no countdown starts here, so Now stays cleared and sDate keeps the
     * row's date until an add or a later countdown clears it.
     */
    private void stopPlaying()
    {try{    if (mPlayer!=null)mPlayer.release();    mPlayer = null;	}catch(Exception ee)    {	Toast.makeText(getActivity(), "FNP1359: "+ee.toString(), Toast.LENGTH_LONG).show();    }    }

    private void ScanRecordings()
    {
    }
    /**
     * Path of the file being recorded, set in startRecording and read in stopRecording.
     */
    private static String mFileName = null;

    @Override
    public void onSaveInstanceState(Bundle state)
    {    	super.onSaveInstanceState(state);
        // Leaving while recording stops it, which also stores its row, and the button starts the next.
        if (bIsRecording)
        {stopRecording();mStartRecording=true;mRecordButton.setText(getString(R.string.stringRecord));}
    }

    /**
     * This fragment's own recording flag, distinct from Main.bIsRecording.
     */
    boolean bIsRecording=false;
    /**
     * Records microphone audio into a rec folder under the app's external files directory.
     */
    private void startRecording()
    {mFileName = getActivity().getExternalFilesDir(null).getAbsolutePath();
    mFileName +="/rec";
    File folder = new File(getActivity().getExternalFilesDir(null)+"/rec");
    if(!folder.exists())
    	{ folder.mkdir();}
    Calendar c = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                String strdate = sdf.format(c.getTime());
                // The name is the start time as yyyyMMdd-HHmmss, so a start at 09:05:03 ends in
                // -090503.3gp; two starts in the same second would share a name.
                mFileName += "/"+strdate+".3gp";
                
        mRecorder = new MediaRecorder();
        mRecorder.reset();
        // MediaRecorder needs source, output format, output file and encoder set in this order
        // before prepare and start.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);        mRecorder.setOutputFile(mFileName);        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);        try
        { mRecorder.prepare();
		  mRecorder.start();
		  bIsRecording=true;
		}
		  catch (IllegalStateException e)
		 {		    Toast.makeText(getActivity(),"FNP1430: "+e.toString(), Toast.LENGTH_LONG).show();		mRecorder.release();mRecorder=null;}
		 catch (IOException e)
		{Toast.makeText(getActivity(),"FNP1432:"+ e.toString(), Toast.LENGTH_LONG).show();mRecorder.release();mRecorder=null;}
    }

    /**
     * Stops and releases the recorder, then stores the file as a row; the finally block resets the
     * recorder and flag even when stop throws.
     */
    private void stopRecording() {
    	try
    	{ mRecorder.stop();
    	mRecorder.release();
    	mRecorder = null;
    	bIsRecording=false;
    	// The row is added only after stop returns, so a failed stop adds no row.
    	AddRecording(mFileName);
	  }
     catch(IllegalStateException e)
		{		    Toast.makeText(getActivity(),"FNP1452: "+e.toString(), Toast.LENGTH_LONG).show();		}
	    catch(Exception e)
		{		    Toast.makeText(getActivity(),"FNP1454: "+e.toString(), Toast.LENGTH_LONG).show();		}
	    finally
		{if (mRecorder!=null) mRecorder.release();mRecorder = null;bIsRecording=false;}    }
    
/**
 * Pairs with registerForContextMenu in onResume.
 */
@Override
public void onPause() 
{	    unregisterForContextMenu(lv);
	    // Remove registered context menu from ListView

	super.onPause();
}

/**
 * Only OK results are handled; after any of them the list is refreshed with its scroll position
 * kept and processing starts.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) 
{if (resultCode==Activity.RESULT_OK)
{
try
{
// Only the EditTime result stamps the chosen date on all rows still holding the -1 placeholder.
if (requestCode==REQUEST_DATETIME)
{
long lTime,lDate;
lTime = data.getLongExtra("Time",0);
lDate= data.getLongExtra("Date",0);
// setTime replaces the whole instant, so the final value comes from the Time extra alone.
dtRecord.setDate((int)lDate);
dtRecord.setTime(lTime);
// This pattern matches SQLite's datetime text, so these rows compare and sort alongside ones
// stored with datetime().
SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
// Every row still holding -1 gets the same date, for example two numbers added without Now before
// the dialog returns.
mDB.Execute("UPDATE Record SET Date='"+curFormater.format(dtRecord)+"' WHERE Date=-1");
}
  cursor.requery();
  // The first visible row is noted before the refresh and selected after it.
  int ScrollPosition = lv.getFirstVisiblePosition(); //preserve position
	mAdapter.notifyDataSetChanged();
    lv.setSelection(ScrollPosition); //restore position
Main.StartProcess();
}
catch(Exception e)
{Toast.makeText(getActivity(),"FNP1497: "+e.toString(),Toast.LENGTH_LONG).show();}
}	
// With auto location on, the box is refilled from the stored place names around the last fix,
// whatever the result was.
if (bAutoLoc)
{	
	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Main);
	dLocMetres=Double.parseDouble(sharedPref.getString("pref_locrange", "1000.0"));
	String sLoc;
	// An empty result leaves the box unchanged.
	sLoc=mDB.sGetLocation(dLat,dLon,dLocMetres);
	if (sLoc.length()>0) 
		{//show lookup if I have it
		etLoc.setText(sLoc);
		}
}
DoStats();	
}

/**
 * Shows today's counts of stored numbers, rows marked first, and distinct loco values, ignoring
 * deleted rows and recordings.
 */
public void DoStats()
{
	try
	{
  TextView tvStatPeriod=(TextView) this.rootView.findViewById(R.id.textViewStatPeriod);
  TextView tvStat1=(TextView) this.rootView.findViewById(R.id.textViewStat1);
  TextView tvStat2=(TextView) this.rootView.findViewById(R.id.textViewStat2);
  TextView tvStat3=(TextView) this.rootView.findViewById(R.id.textViewStat3);
  int i=-1;
  tvStatPeriod.setText("Today:");
		// Dates are compared as text, so a row at 14:05 today is not below today's date; a -1
		// placeholder is numeric and SQLite orders numbers before text, so it is not counted.
		i=mDB.GetInt("SELECT COUNT(*) FROM record WHERE date>=date('now','localtime') AND (del=0 OR del IS NULL) AND recording IS NULL");
		tvStat1.setText(i + " records");	
		i=mDB.GetInt("SELECT COUNT(*) FROM record WHERE date>=date('now','localtime') AND first=1  AND (del=0 OR del IS NULL) AND recording IS NULL");
		tvStat2.setText(i + " first records");	
		// The inner DISTINCT makes each loco count once however many rows share it.
		i=mDB.GetInt("SELECT COUNT(*) FROM (SELECT DISTINCT(loco) FROM record WHERE date>=date('now','localtime') AND loco IS NOT NULL AND (del=0 OR del IS NULL) AND recording IS NULL)");
		tvStat3.setText(i + " items");	

	}
	catch(Exception e)
	{Toast.makeText(getActivity(),"FNP1543: "+e.toString(),Toast.LENGTH_LONG).show();}
}

/**
 * Held so AutoLocOff can remove the same listener.
 */
LocationManager locationManager=null;
LocationListener locationListener=null;
/**
 * Chooses GPS over the network provider.
 */
boolean bAllowGPS=false;
boolean bLookupLoc=false;
/**
 * Starts location updates from GPS or the network, no more often than every 6000 ms or 250 m, and
 * tints the location box.
 */
public void AutoLocOn()
{
try
{locationManager = (LocationManager)
                        Main.getSystemService(Context.LOCATION_SERVICE);            locationListener = new MyLocationListener();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Main);
            bAllowGPS=sharedPref.getBoolean("pref_autoLocGPS",false);
            bLookupLoc=sharedPref.getBoolean("pref_autoLoc",false);
            dLocMetres=Double.parseDouble(sharedPref.getString("pref_locrange", "1000.0"));
            if(bAllowGPS) 
                {
            	locationManager.requestLocationUpdates(                                LocationManager.GPS_PROVIDER, 6000,                                250, locationListener);
                            }
                        else
                        {
                        locationManager.requestLocationUpdates(                                LocationManager.NETWORK_PROVIDER,6000,                                250, locationListener);                        }
        // Reached only if the request did not throw; a missing location permission ends in the
        // SecurityException toast with auto location still off.
        bAutoLoc=true;   
        etLoc.setBackgroundColor (Color.rgb(255, 255, 180)
        		);
}
catch(SecurityException ee)
{
	Toast.makeText(getActivity(),"FNP1577: "+ee.toString(), Toast.LENGTH_LONG).show();
}
catch(Exception ee)
{
	Toast.makeText(getActivity(),"FNP1581: "+ee.toString(), Toast.LENGTH_LONG).show();
}
}
/**
 * Stops updates and restores a white background; dLat and dLon keep the last fix.
 */
public void AutoLocOff()
{
  	if (locationManager != null)
    {          locationManager.removeUpdates(locationListener);
            	locationListener = null;}
  	bAutoLoc=false;
  	etLoc.setBackgroundColor (Color.rgb(255, 255, 255));
}

/**
 * Last fix, 0 and 0 until one arrives; AddRecord stores them and location lookups use them.
 */
double dLat=0,dLon=0;

/**
 * Opens the naming screen with the current fix, the location text and a match range.
 */
public void NameGPSLocation()
{
	Intent i = new Intent(getActivity(), ActivityNameLocation.class);		
	try
	{i.putExtra("Lat", dLat);	 
		i.putExtra("Lon", dLon);		  
		i.putExtra("Name", etLoc.getText().toString());		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Main);		
			
		// The custom range, 250 m by default, overwrites dLocMetres until the next lookup rereads
		// pref_locrange.
		dLocMetres=Double.parseDouble(sharedPref.getString("pref_loccustomrange", "250.0"));
		i.putExtra("MatchRange", dLocMetres);
	}
	catch(Exception e)
	{}
	startActivityForResult(i,0);	
}

/**
 * Each fix updates dLat/dLon, then fills the location box from a stored place name, the geocoder,
 * or raw coordinates, in that order.
 */
private class MyLocationListener implements LocationListener
{
@Override
public void onLocationChanged(Location loc)
{
    try
    {
			
			dLat=loc.getLatitude();			
			dLon=loc.getLongitude();
			String sLoc="";
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Main);
			dLocMetres=Double.parseDouble(sharedPref.getString("pref_locrange", "1000.0"));
			// A stored place name within the range takes priority over the geocoder.
			sLoc=mDB.sGetLocation(dLat,dLon,dLocMetres);
			if (sLoc.length()>0) 
				{//show lookup if I have it
				etLoc.setText(sLoc);}
			else if (bLookupLoc)
				{
			        String cityName=null;
			        Geocoder gcd = new Geocoder(Main, Locale.getDefault());
			        try
			        {
			            List<Address> addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			            // Only the first address is used; for example locality Town, sublocality
			            // North, admin area State and sub-admin area County give
			            // North,Town[State](County).
			            if (addresses.size() > 0)
			            {
			            	String sLoc1=addresses.get(0).getLocality();
			            	String sSubLoc=addresses.get(0).getSubLocality();
			            	String sArea=addresses.get(0).getAdminArea(); //state
			            	String sSubArea=addresses.get(0).getSubAdminArea();//region
			            	if (sLoc1==null)
			            	{		            	sLoc1=(sSubLoc==null ? "" : sSubLoc);}
			            	else if (sSubLoc!=null && !sSubLoc.equals(sLoc1))
			            	{sLoc1=sSubLoc+","+sLoc1;}
			            	
			            	// The admin area is added in square brackets and the sub-admin area in
			            	// parentheses.
			            	if (sArea!=null)
			            	{sLoc1+="["+sArea+"]";}
			            	if (sSubArea!=null)
			            	{sLoc1+="("+sSubArea+")";}
			            	
			            	
			                if (sLoc1!=null)
			                {cityName=sLoc1;}
			            }
			        }
			        catch(IOException e)
			        {
			            e.printStackTrace();
			        }
			        // With no address found, or an IOException, the box is set to null, which a
			        // TextView shows as empty.
			        etLoc.setText(cityName);
				}
			else
				{String longitude = "Lon: " + loc.getLongitude();            
				String latitude = "Lat: " + loc.getLatitude();
				
				// Without a stored name or lookup, the box shows longitude and latitude on two
				// lines.
				etLoc.setText(longitude + "\n" + latitude);}
		}
			
    catch(Exception ee)
   	{
      Toast.makeText(getActivity(), "FNP1667: "+ee.toString(),Toast.LENGTH_LONG).show();
    }
}

/**
 * Provider changes need no action; updates resume on their own when the provider returns.
 */
@Override
public void onProviderDisabled(String provider)
{
}

@Override
public void onProviderEnabled(String provider)
{
}

@Override
public void onStatusChanged(String provider, int status, Bundle extras)
{}
}
}
