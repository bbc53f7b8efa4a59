/*
 * Edits one Record row whose _id comes from the "Record" extra: onCreate loads location, number,
 * note, date, photo and haul flags and the loco id into the form, plus a company found through
 * Link and Class for display only. DoUpdate writes the form back and DoDelete marks the row
 * deleted; both then call SpotLogDB helpers with the loco id and return RESULT_OK carrying the
 * record id. The date is held as text in sDate; DoEditTime opens EditTime, onActivityResult
 * replaces sDate, and the new value reaches the database only when DoUpdate runs.
 */
package info.cyleto.spotlog;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import info.cyleto.spotlog.adapter.Globals;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityEditLog extends Activity {

	SpotLogDB mDB = null;

	EditText etNum = null;
	EditText etLoc = null;
	EditText etNote = null;
	EditText etComp = null;

	CheckBox cbPhoto = null;
	CheckBox cbHaul = null;

	/**
	 * Record date in "yyyy-MM-dd HH:mm:ss" form; DoEditTime parses it with that pattern and
	 * onActivityResult formats it back with the same one.
	 */
	String sDate = "";
	String sOrigNum = "";

	int iRecordId = 0;
	int iLocoId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.editlog);

			Button button = (Button) findViewById(R.id.buttonUpdate);

			/* on click update record and return */
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					DoUpdate();
				}
			});

			Button buttondelete = (Button) findViewById(R.id.buttonDelete);

			/* on click delete record */
			buttondelete.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					DoDelete();
				}
			});

			Button buttonEditTime = (Button) findViewById(R.id.buttonEditTime);

			/* on click edit date and time */
			buttonEditTime.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					DoEditTime();
				}
			});

			
			/////////////////////////////////////////////////////////////////////////////////
	        // Get SpotLog Database (see SpotLogDB.java)
	        Globals g = Globals.getInstance();

	        if(g.mDB==null) g.mDB = new SpotLogDB(this);
			mDB=g.mDB;
        		
			
			

			iRecordId = getIntent().getIntExtra("Record", 0);

			// get record data
			Cursor c = mDB.Query("SELECT * FROM record WHERE _id=" + iRecordId);
			// The form fields and checkboxes are bound only when the record is found; otherwise
			// the screen closes at once without a result.
			if (c.moveToFirst()) {

				String sLoc = c.getString(c.getColumnIndex("Location"));
				String sNum = c.getString(c.getColumnIndex("Number"));
				String sNote = c.getString(c.getColumnIndex("Note"));
				sDate = c.getString(c.getColumnIndex("Date"));

				int iPhoto = 0;
				int iHaul = 0;

				iPhoto = c.getInt(c.getColumnIndex("Photo"));
				iHaul = c.getInt(c.getColumnIndex("Haul"));

				iLocoId = c.getInt(c.getColumnIndex("Loco"));

				c.close(); // free cursor

				sOrigNum = sNum;

				// lookup company name for loco
				String sComp = "";
				// Takes the company of the first Link row for the loco; it is shown but DoUpdate
				// never writes it back.
				String sSQL = "SELECT COMP FROM Link LEFT JOIN Class ON Link.Class=Class._id WHERE Link.Loco="
						+ iLocoId;

				c = mDB.Query(sSQL);

				if (c.moveToFirst()) {
					sComp = c.getString(c.getColumnIndex("Comp"));
				}

				c.close(); // free memory

				// load data on screen
				etNum = (EditText) findViewById(R.id.editTextNum);
				etNum.setText(sNum);

				etNote = (EditText) findViewById(R.id.editTextNote);
				etNote.setText(sNote);

				etLoc = (EditText) findViewById(R.id.editTextLoc);
				etLoc.setText(sLoc);

				etComp = (EditText) findViewById(R.id.editTextComp);
				etComp.setText(sComp);

				cbPhoto = (CheckBox) findViewById(R.id.checkBoxPhoto);
				// Any stored value above 0 counts as set; DoUpdate writes back 1 or 0.
				cbPhoto.setChecked(iPhoto > 0);

				cbHaul = (CheckBox) findViewById(R.id.checkBoxHaul);
				cbHaul.setChecked(iHaul > 0);

				TextView tvDate = (TextView) findViewById(R.id.CELLTIME);
				tvDate.setText(sDate);
			} else {
				// No such record: there is nothing to edit.
				c.close();
				finish();
			}

		} catch (Exception e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			finish();
		}

	}

	public void DoUpdate() {
		// get data on screen
		String sNum = etNum.getText().toString();
		String sLoc = etLoc.getText().toString();
		String sNote = etNote.getText().toString();

		int iPhoto = 0;
		if (cbPhoto.isChecked())
			iPhoto = 1;

		int iHaul = 0;
		if (cbHaul.isChecked())
			iHaul = 1;

		sNum = sNum.replace("'", "''"); // take care of apostrophes
		sLoc = sLoc.replace("'", "''"); // take care of apostrophes
		sNote = sNote.replace("'", "''"); // take care of apostrophes

		// Number, location and note have their apostrophes doubled above so they stay inside the
		// literals; sDate is written as held, so a time changed through EditTime is saved here.
		mDB.Execute("UPDATE Record SET Location='" + sLoc + "',Photo=" + iPhoto
				+ ",Haul=" + iHaul + ",Number='" + sNum + "', Note='" + sNote
				+ "' , Date='" + sDate
				+ "',mod=datetime('now','localtime') WHERE _id=" + iRecordId);

		// The helpers run after the row is written, so they see its new values; each takes the
		// loco id loaded in onCreate.
		mDB.UpdateFirstFlagFromLocoWebID(iLocoId); // update first flag
		mDB.UpdateClassSeenFromLocoWebID(iLocoId);

		mDB.UpdatePhotoHaulFromLocoWebID(iLocoId); // and haul & photo flags

		// and return
		Intent resultIntent = new Intent();
		try {
			resultIntent.putExtra("Record", iRecordId);

		} catch (Exception e) {

		}

		setResult(Activity.RESULT_OK, resultIntent);
		finish();

	}

	public void DoDelete() {
		// Sets del=1 and a new mod time instead of removing the row, binding the id as a
		// parameter; unlike DoUpdate it also calls UpdateLocoSeenFromLocoWebID.
		mDB.db.execSQL("UPDATE Record SET del=1,mod=datetime('now','localtime') WHERE _id=?", new Object[] {iRecordId});
		mDB.UpdateFirstFlagFromLocoWebID(iLocoId);
		mDB.UpdateLocoSeenFromLocoWebID(iLocoId);
		mDB.UpdatePhotoHaulFromLocoWebID(iLocoId);
		mDB.UpdateClassSeenFromLocoWebID(iLocoId);

		Intent resultIntent = new Intent();
		resultIntent.putExtra("Record", iRecordId);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Passes the parsed record date to EditTime as day of month ("Date") and milliseconds since
	 * the epoch ("Time"); if sDate does not parse, the editor opens without those extras. Request
	 * code 101 marks the date edit.
	 */
	public void DoEditTime() {
		try {
			Intent i = new Intent(this, EditTime.class);

			// tell what date to show in editor
			try {
				Date dtRecord = new Date();

				SimpleDateFormat curFormater = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				dtRecord = curFormater.parse(sDate);

				i.putExtra("Date", dtRecord.getDate()); // show edit date with
														// this value
				i.putExtra("Time", dtRecord.getTime()); // show edit date with
														// this value
			} catch (Exception e) {

			}

			startActivityForResult(i, 101); // signifies editing date&time
		} catch (Exception e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Acts only on RESULT_OK and does not check the request code, so a cancelled edit keeps sDate.
	 * The new value comes from the "Time" extra, applied last by setTime as an absolute
	 * millisecond count, and is formatted into both sDate and the on-screen date.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK)

			try {
				long lTime = data.getLongExtra("Time", 0);
				long lDate = data.getLongExtra("Date", 0);

				Date dtRecord = new Date();

				dtRecord.setDate((int) lDate);
				dtRecord.setTime(lTime);

				SimpleDateFormat curFormater = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");

				sDate = curFormater.format(dtRecord);

				TextView tvDate = (TextView) findViewById(R.id.CELLTIME);
				tvDate.setText(sDate);

			} catch (Exception e) {
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
	}
}
