/*
 * Shows the sighting log newest first, with a coloured date header on the first row of each day.
 * Icons mark photo, haul and first-sighting flags, and landscape rows also show class and
 * completion. onResume calls Refresh, which rebuilds the list only while the fragment is visible.
 * A long press opens a menu for delete, edit, move to notepad or jump to the loco record. Delete
 * and move also clear the loco's Seen, Photo and Haul flags once no undeleted record for it keeps
 * them. The single cursor and adapter fields are swapped on each rebuild and requeried after menu
 * actions.
 */
package info.cyleto.spotlog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class FragLog extends ListFragment {

    SpotLogActivity Main;
    SpotLogDB mDB = null;
    ListView lv = null;
    Cursor cursor ;
    SimpleCursorAdapter mAdapter;
    /**
     * One-shot list position: bindView applies it the first time it is above zero, then resets it
     * to 0 so later binds do not jump.
     */
    int ScrollPosition = 0;
    /**
     * An SQLite strftime pattern for the date header text, replaced from the pref_DateFormat
     * preference.
     */
    String sDateFormat = "%Y-%m-%d";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.log, container, false);
       
        Main = (SpotLogActivity)getActivity();
        mDB =  Main.mDB;
        
        SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(Main);
        sDateFormat = myPref.getString("pref_DateFormat", "%Y-%m-%d");
        
        return rootView;
    }
     
	public void onCreate(Bundle save) {
		 try {
			super.onCreate(save);
			// Retaining the instance keeps the cursor, adapter and saved scroll position across
			// rotation.
			setRetainInstance(true);
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Log70: " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	public void onResume() {
		try {
			super.onResume();
			Refresh();
			// lv is set only by a successful Refresh, so the context menu is registered only once
			// the list has been shown.
			if (lv!=null) {registerForContextMenu(lv);}
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Log 83: " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	public void onPause() {
		 try {
			super.onPause();
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Log98: " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}
    
    public void Refresh() {
    	boolean bVis = this.isVisible();
    	this.isAdded();
    	this.isHidden();
    	if (bVis) { //Only refresh if the fragment is visible.
    		try {
 				lv= getListView();
 				if (lv!=null){
 					Log.d("FragLog","Refresh.ShowLog");
 					SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(Main);
 			        // The preference is re-read on every refresh, so a changed date format shows
 			        // without recreating the fragment.
 			        sDateFormat = myPref.getString("pref_DateFormat", "%Y-%m-%d"); 
 					ShowLog();
 				}
 			} catch (Exception e) {
 				Toast.makeText(getActivity(), "Log 127: " + e.toString(), Toast.LENGTH_LONG).show();
 			}
    		
    	}
    }

    
    public void ShowLog() {
    	
    	// An empty preference would give an empty header, so it falls back to year-month-day.
    	if (sDateFormat.length() <1 ) {sDateFormat="%Y-%m-%d";} 
    	
    	//Show Log of sightings
    	
    	try {
    		String sSQL ;            						  
    		// Single quotes are doubled so the user's format stays one SQL string literal, e.g.
    		// %d'%m becomes %d''%m. RID keeps record's own id for the header test, and Time is
    		// hours and minutes only.
    		sSQL= "SELECT record._id AS RID,*, strftime('" + sDateFormat.replace("'", "''")  + "', date) as dDate,strftime('%H:%M',Date) AS Time ";
    		sSQL+= " FROM record ";
    		    		
    		sSQL+= " LEFT JOIN ( ";
    		
    		//GET just the day's top record in the log's order for each day.
    		sSQL+= " SELECT (SELECT _id FROM record AS rec2 WHERE DATE(date)=Dt1 AND Loco IS NOT NULL AND Loco <> 0 AND Del IS NULL ORDER BY date DESC, _id DESC LIMIT 1) AS id1, Dt1 ";
    		// For two records on the same day at 09:00 and 17:30, id1 is the 17:30 record's id.
    		// Equal times fall back to the higher _id, the same tie-break as the outer ORDER BY.
    		sSQL+= " FROM ( ";
    		sSQL+= " SELECT DATE(date) AS Dt1 ";
    		sSQL+= " FROM record ";
    		sSQL+= " WHERE Loco IS NOT NULL AND Del IS NULL";
    		sSQL+= " ) ";
    		sSQL+= " GROUP BY Dt1"; 
    		sSQL+= " )"; //end join
    		
    		// Joining on the day alone gives every record of that day the same id1.
    		sSQL+= " ON DATE(date)=Dt1";
    		
    		//Join DB to get loco number.
    		sSQL+=" LEFT JOIN (SELECT _id AS lid,webID,Number AS Lnum FROM Loco) ON webID=Record.Loco ";
    					
    		// These filters match the id1 subquery, so the record chosen as a day's header row is
    		// also present in the list.
    		sSQL+= " WHERE Record.Loco IS NOT NULL AND Record.Loco <> 0 AND Del IS NULL";
    		// This order must stay the same as the subquery's, or the header would be drawn on a
    		// row that is not the first of its day.
    		sSQL+= " ORDER BY date DESC, _id DESC";
    		String[] columns = new String[] {"dDate","Time","Number","Location","Note"}; //"dDate" and "Time" are fields in the cursor not from the database.
			// The old cursor is kept until the new adapter is attached, so the list never points
			// at a closed cursor.
			Cursor cOld = cursor;
			cursor = mDB.Query(sSQL);
			// The five columns fill their views in order; bindView then adjusts visibility,
			// colours, icons and the number text per row.
			mAdapter = new SimpleCursorAdapter(getActivity(),R.layout.rowlog,cursor,columns,new int[] {R.id.DATEHEADER,R.id.CELLTIME,R.id.CELLNUM,R.id.CELLLOC,R.id.CELLNOTE}) {
				@SuppressWarnings("deprecation")
				public void bindView(View view, Context context, Cursor cursor) {	
					super.bindView(view, context, cursor);
					String sNum;
					try {
						// Set by onActivityResult; the first row bound after the rebuild scrolls
						// the list back to where it was before editing.
						if (ScrollPosition>0) {
							int i = ScrollPosition;
							ScrollPosition=0;
							lv.setSelection(i);
						}
						
						TextView tv = null;

						int id = cursor.getInt(cursor.getColumnIndex("RID"));
						int gid = cursor.getInt(cursor.getColumnIndex("id1"));
						
						// Rows are recycled, so the non-header branch must hide the header and
						// reset its colours, or a reused view would keep a blue header.
						if (id==gid) {
							tv = (TextView) view.findViewById(R.id.DATEHEADER);
							tv.setTextColor(Color.WHITE);
							tv.setBackgroundColor(Color.BLUE);
							tv.setVisibility(View.VISIBLE);
						} else {
							tv = (TextView) view.findViewById(R.id.DATEHEADER);
							tv.setVisibility(View.GONE);
							tv.setTextColor(Color.BLACK);
							tv.setBackgroundColor(Color.WHITE);
						}
						
						TextView tvTime = null;
						String sTime = cursor.getString(cursor.getColumnIndex("Time"));
						tvTime = (TextView) view.findViewById(R.id.CELLTIME);
						// super.bindView has already set the time text, so only the blank case
						// needs handling here; a null or exact 00:00 time becomes spaces.
						if (sTime==null || sTime.compareToIgnoreCase("00:00")==0) {
							//Hide time if zero.
							tvTime.setText("   ");
						}

						//Display note if present
						String sNote = cursor.getString(cursor.getColumnIndex("Note"));
						// A null or whitespace-only note counts as empty and hides the note view.
						if (sNote==null) {sNote="";}
						sNote=sNote.trim();
						tv = (TextView) view.findViewById(R.id.CELLNOTE);
						if (sNote.length()<1) {
							tv.setVisibility(View.GONE);
						} else {
							tv.setVisibility(View.VISIBLE);
						}
						
						tv = (TextView) view.findViewById(R.id.CELLNUM);
						
						// Number is the number as written in the record; Lnum comes from the
						// matched Loco row.
						sNum = cursor.getString(cursor.getColumnIndex("Number")); //number seen
						String sLocoNum = cursor.getString(cursor.getColumnIndex("Lnum")); //number for loco
						
						if (sNum== null) {tv.setText(sLocoNum +" (" +sNum +")" );}
						
						// When the numbers differ, e.g. recorded 37 401 against loco 37401, the
						// cell shows "37401 (37 401)"; equal or unmatched numbers keep the
						// adapter's text.
						if (sLocoNum==null || (sNum!=null && sNum.compareToIgnoreCase(sLocoNum)==0)) {
							tv.setTextColor(Color.BLACK); //loco number same as record number
						} else {
							tv.setText(sLocoNum +" (" +sNum +")" ); //loco number different from record number
						}
						
						int iPh = cursor.getInt(cursor.getColumnIndex("Photo"));
						int iHaul = cursor.getInt(cursor.getColumnIndex("Haul"));
						ImageView imageView = (ImageView) view.findViewById(R.id.PhotoIcon);
						// Both flags give the haul-camera icon, then photo alone, then haul alone.
						// Clearing the image matters because the view may be reused from a flagged
						// row.
						if (iPh>0 && iHaul>0) {
							//Have a photo also haul cam
							Resources res = context.getResources();
							Bitmap bitmap  = BitmapFactory.decodeResource(res, R.drawable.haulcam);
							imageView.setImageBitmap(bitmap);
						} else if (iPh>0) {
							//Have a photo
							Resources res = context.getResources();
							Bitmap bitmap  = BitmapFactory.decodeResource(res, R.drawable.camera);
							imageView.setImageBitmap(bitmap);
						} else if (iHaul>0) {
							//Have a haul cam image
							Resources res = context.getResources();
							Bitmap bitmap  = BitmapFactory.decodeResource(res, R.drawable.haul);
							imageView.setImageBitmap(bitmap);
						} else {
							//No image
							imageView.setImageBitmap(null);
						}
						
						// Landscape only: this runs one extra query per bound row and shows the
						// first linked class as Comp/ClassCode.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							//Set the class code and completion
							
							int Loco = cursor.getInt(cursor.getColumnIndex("Loco"));
							String sSQL = "SELECT Class.* FROM Link LEFT JOIN Class ON Class._id=Link.Class WHERE Link.Loco=" + Loco ;
							tv = (TextView) view.findViewById(R.id.CELLCLASS);
							Cursor c = mDB.Query(sSQL);
							if (c.moveToFirst()) {
								String sClass = c.getString(c.getColumnIndex("ClassCode"));
								String sComp = c.getString(c.getColumnIndex("Comp"));
								int braceIndex = sClass.indexOf("{");
								
								// A class code is cut at its first brace only when text precedes
								// it, e.g. A1{x} shows A1, while {x} stays whole.
								if (braceIndex > 0) {
									sClass = sClass.substring(0, braceIndex);
								}
								
								tv.setText(sComp +"/" + sClass );
								
							} else {
								tv.setText("");
							}
							// Each per-row cursor is closed right after use, since bindView runs
							// for every row scrolled into view.
							c.close();
						}
						
						
						
						//First seen icon
						int iFst = cursor.getInt(cursor.getColumnIndex("First"));
						
						imageView = (ImageView) view.findViewById(R.id.FirstIcon);
						// Any value above zero in First draws the star; zero or no value clears
						// the icon for recycled views.
						if (iFst>0) {
							//First sighting
							Resources res = context.getResources();
							Bitmap bitmap  = BitmapFactory.decodeResource(res, R.drawable.star);
							imageView.setImageBitmap(bitmap);
						} else {
							//No image
							imageView.setImageBitmap(null);
						}

						

					} catch(Exception e) {
						// A failure stops this row's remaining steps only; other rows still bind.
						Toast.makeText(getActivity(), "Log 311: " + e.toString(), Toast.LENGTH_LONG).show();
					}
				}
			};
			lv.setAdapter(mAdapter);
			// The list's previous cursor is closed once the new one is shown.
			if (cOld != null) cOld.close();
    	} catch(Exception e) {
    		Toast.makeText(getActivity(), "Log 320: " + e.toString(), Toast.LENGTH_LONG).show();
    	}
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
    	try {
    		// info1.id is the adapter's row id from the cursor's _id column, which is record._id
    		// because the Loco join renames its own _id to lid.
    		AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) menuInfo;
        	int iId = (int)info1.id;
        	String sMenuTitle = "Edit Log";
        		
        	// The title falls back from "Edit Log" to the recorded number, then to Comp:
        	// ClassCode: number when a linked class is found.
        	Cursor c = mDB.Query("SELECT * FROM record WHERE _id=" + iId);
        	if (c.moveToFirst()) {
        		String sNum = c.getString(c.getColumnIndex("Number"));
        		String sLoco = c.getString(c.getColumnIndex("Loco"));
        		sMenuTitle = sNum;
        		c.close();
        		c = mDB.Query("SELECT class.* FROM class LEFT JOIN Link ON Link.class=Class._id WHERE link.loco=" + sLoco);
        		if (c.moveToFirst()){
        			String sComp = c.getString(c.getColumnIndex("Comp"));
                    String sClass = c.getString(c.getColumnIndex("ClassCode"));
                    sMenuTitle = sComp+": " +sClass + ": " + sNum;
        		}
        	}
        	c.close();
        
        	menu.setHeaderTitle(sMenuTitle);
        	// Group 5 and ids 50 to 53 must match the checks in onContextItemSelected.
        	menu.add(5, 50, 0, getString(R.string.stringDelete));
        	menu.add(5, 51, 0, getString(R.string.stringEdit));
        	menu.add(5, 52, 0, getString(R.string.stringMoveToNotePad));
        	menu.add(5, 53, 0, getString(R.string.stringGotoLocoRecord));
    	} catch (Exception e) {
    		Toast.makeText(getActivity(), "Log 364: " + e.toString(), Toast.LENGTH_LONG).show();
    	}
	}
    
    public boolean onContextItemSelected(MenuItem item) {
		String sMenu;
		Cursor c;
		try {
			AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int iId = (int)info1.id; //ID of item selected in database.
			sMenu = Integer.toString(iId);
			int menuItemIndex = item.getItemId();  //unique id

			if (item.getGroupId()==5) {

				// Get the loco web id
				c = mDB.Query("SELECT * FROM record WHERE _id=" + Integer.toString(iId));
				c.moveToFirst();
				int iLocoWebId = c.getInt(c.getColumnIndex("Loco"));
				c.close();

				if (menuItemIndex == 50) {
					//Delete
					Toast.makeText(getActivity(), getString(R.string.stringDelete)+": " + sMenu, Toast.LENGTH_SHORT).show();
					// A soft delete: the row stays in the table with del=1 and a fresh mod time,
					// and drops out of the log's Del IS NULL filter.
					mDB.Execute("UPDATE Record SET del=1,mod=datetime('now','localtime') WHERE _id=" + iId);
					// Called only after the record is marked deleted.
					mDB.UpdateFirstFlagFromLocoWebID(iLocoWebId);

					//If no other sightings of this loco exist, remove the "Seen" flag.
					c = mDB.Query("SELECT * FROM record WHERE loco="+iLocoWebId + " AND del IS NULL");
					if (!c.moveToFirst()) { //if no results
						// Only a Seen value of 1 is cleared, and only when no undeleted record of
						// this loco remains.
						mDB.Execute("UPDATE Loco SET Seen=NULL,mod=datetime('now','localtime') WHERE webid=" + iLocoWebId + " AND Seen=1");
					}
					c.close();

					//If no other photos / hauls exist, remove the matching flags.

					c = mDB.Query("SELECT * FROM record WHERE Photo=1 AND Loco="+iLocoWebId + " AND del IS NULL");
					if (!c.moveToFirst()) { //if no results
						mDB.Execute("UPDATE Loco SET Photo=NULL,mod=datetime('now','localtime') WHERE webid=" + iLocoWebId + " AND Photo IS NOT NULL");
					}
					c.close();

					c = mDB.Query("SELECT * FROM record WHERE Haul=1 AND Loco="+iLocoWebId + " AND del IS NULL");
					if (!c.moveToFirst()) { //if no results
						mDB.Execute("UPDATE Loco SET Haul=NULL,mod=datetime('now','localtime') WHERE webid=" + iLocoWebId + " AND Haul IS NOT NULL");
					}
					c.close();

					// The list's own query is re-run so the removed row disappears without
					// rebuilding the adapter.
					cursor.requery();
					mAdapter.notifyDataSetChanged();
					mDB.UpdateClassSeenFromLocoWebID(iLocoWebId);
					return true;
				}

				if (menuItemIndex== 51) {
					//Edit
					Intent i;
					i = new Intent(getActivity(), ActivityEditLog.class );
					try {
						// The record id goes to the editor as Record; request code 0 brings the
						// result back to onActivityResult.
						i.putExtra("Record", iId );
					} catch(Exception e) {
					}
					startActivityForResult(i,0); //Edit Log Data
					return true;
				}

				if (menuItemIndex== 52) {
					//MoveToNotePad
					//Change loco to null and set Hold = 1
					mDB.Execute("UPDATE Record SET Loco=NULL, Hold=1,mod=datetime('now','localtime') WHERE _id=" + iId);
					mDB.UpdateFirstFlagFromLocoWebID(iLocoWebId);

					//If no other sightings of this loco exist, remove the "Seen" flag.
					c = mDB.Query("SELECT * FROM record WHERE loco="+iLocoWebId + " AND del IS NULL");
					if (!c.moveToFirst()) { //if no results
						mDB.Execute("UPDATE Loco SET Seen=NULL,mod=datetime('now','localtime') WHERE webid=" + iLocoWebId + " AND Seen=1");
					}
					c.close();

					//If no other photos / hauls exist, remove the matching flags.
					c = mDB.Query("SELECT * FROM record WHERE Photo=1 AND Loco="+iLocoWebId + " AND del IS NULL");
					if (!c.moveToFirst()) { //if no results
						mDB.Execute("UPDATE Loco SET Photo=NULL,mod=datetime('now','localtime') WHERE webid=" + iLocoWebId + " AND Photo IS NOT NULL");
					}
					c.close();

					c = mDB.Query("SELECT * FROM record WHERE Haul=1 AND Loco="+iLocoWebId + " AND del IS NULL");
					if (!c.moveToFirst()) { //if no results
						mDB.Execute("UPDATE Loco SET Haul=NULL,mod=datetime('now','localtime') WHERE webid=" + iLocoWebId + " AND Haul IS NOT NULL");
					}
					c.close();

					// As after delete, the requery drops the moved row from the list.
					cursor.requery();
					mAdapter.notifyDataSetChanged();
					mDB.UpdateClassSeenFromLocoWebID(iLocoWebId);
					return true;
				}

				if (menuItemIndex== 53) {
					//GotoLoco Record
					Main.ShowLocoRecordbyWebID(iLocoWebId);
				}

			}

		
 		} catch (Exception e) {
 			Toast.makeText(getActivity(), "Log 474: " + e.toString(), Toast.LENGTH_LONG).show();
 			return false;
 		}
	    // Returning false for items outside group 5 leaves them to other menu handlers.
	    return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// onActivityResult runs before onResume, so Refresh in onResume rebuilds the list and the
		// new adapter's first bindView scrolls back to ScrollPosition.
		if (resultCode==Activity.RESULT_OK ){
			try{
				data.getIntExtra("Record", 0);
				// The first visible row is saved so the list returns to the same spot after the
				// edit.
				this.ScrollPosition=lv.getFirstVisiblePosition();
				mAdapter.notifyDataSetChanged();
				lv.setSelection(ScrollPosition);
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Log 502: " + e.toString(), Toast.LENGTH_LONG).show();
			}
		} 
	}

}
