/*
 * Checks in the background for data sets with newer server data and for newly listed data sets,
 * and reports each one as a progress string to the starting activity's ShowProgressUpdate.
 * doInBackground records the highest DataSet _id, calls FetchUpdates, then runs three queries in
 * turn: changed sets, sets added since that _id, and unhandled messages. Exceptions from the fetch
 * are reported as text through the same progress channel.
 */
package info.cyleto.spotlog;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public  class TaskCheckDataSets extends AsyncTask<SpotLogActivity, String, Long> {
    /**
     * Background process of checking for updated and new data sets
     */

	public SpotLogDB mDB;
	SpotLogActivity pMain;
	Context context;

	@Override
	protected Long doInBackground(SpotLogActivity... Parent) {
		pMain = Parent[0];   // the Activity that started this Task

		mDB = pMain.mDB;
		context = pMain.getApplicationContext();

		try {
			String sSQL;
			// Read before FetchUpdates, so rows that it inserts can be told apart later as those
			// with a higher _id.
			int iMaxID = mDB.GetInt("SELECT _id FROM DataSet ORDER BY _id DESC");
			mDB.FetchUpdates();

			sSQL = "SELECT _id,Country,CompCode,download ,updated, ";
			// Rows never downloaded get the not_loaded text as their status and rows downloaded
			// after their last update get '-', so the WHERE keeps only rows whose updated value is
			// later than download.
			sSQL = sSQL + " CASE WHEN download IS NULL THEN '" + context.getString(R.string.not_loaded) + "' ELSE ";
			sSQL = sSQL + " (CASE WHEN updated>download THEN 'U' ELSE '-' END )";
			sSQL = sSQL + " END AS status";
			sSQL = sSQL + " FROM DataSet WHERE status='U' ORDER BY Country";
			Cursor c = mDB.Query(sSQL);
			if (c != null && c.moveToFirst()) {
				do {
					int id = c.getInt(c.getColumnIndex("_id"));
					String sCountry = c.getString(c.getColumnIndex("Country"));
					String sComp = c.getString(c.getColumnIndex("CompCode"));

					publishProgress(context.getString(R.string.data_update_available_for_) + sCountry + ": " + sComp);
				} while (c.moveToNext());
			}
			if (c != null) c.close();

			// Uses the maximum _id taken before FetchUpdates, so only rows added by that call are
			// listed here.
			sSQL = "SELECT Country,CompCode,CompName FROM DataSet WHERE _id>" + iMaxID;
			c = mDB.Query(sSQL);
			if (c != null && c.moveToFirst()) {
				do {
					String sCountry = c.getString(c.getColumnIndex("Country"));
					String sComp = c.getString(c.getColumnIndex("CompCode"));
					String sCompName = c.getString(c.getColumnIndex("CompName"));

					// new data sets are only notified, not loaded
					publishProgress(context.getString(R.string.new_data_set) + sCountry + ": " + sComp + " (" + sCompName + ")");
				} while (c.moveToNext());
			}
			if (c != null) c.close();

			sSQL = "SELECT * FROM Message WHERE done IS NULL";
			c = mDB.Query(sSQL);
			// Only whether any Message row still has done NULL matters, so one marker is sent
			// however many rows match.
			if (c!=null && c.moveToFirst()){
				publishProgress("###MESSAGE###" );
			}
			if (c!=null) c.close();
			
		} catch (ParserConfigurationException e) {
			publishError(e.toString());
		} catch (URISyntaxException e) {
			publishError(e.toString());
		} catch (IOException e) {
			publishError(e.toString());
		} catch (SAXException e) {
			publishError(e.toString());
		}
 
		return 0L;
	} 

 	@Override
	protected void onProgressUpdate(String... values) {
		String sUpdate = values[0];
		pMain.ShowProgressUpdate( sUpdate);
	}

	/**
	 * Runs on the background thread, so the one-second sleep delays only this task after the error
	 * text is queued.
	 */
	void publishError(String sError) {
		publishProgress(sError);

		// short pause after reporting an error
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}


	}

	

 
}
