/*
 * Runs database maintenance off the UI thread. DoBackgroundUpgrades always runs, while the
 * DoFirstAndPhoto pass and the start and end messages run only when the activity's bDoAllChecks is
 * set.
 */
package info.cyleto.spotlog;

import android.content.Context;
import android.os.AsyncTask;

public  class TaskDoDBChecks extends AsyncTask<SpotLogActivity, String, Long> {
    /**
     * Background process of running database maintenance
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
			if (pMain.bDoAllChecks) publishProgress("Start DB Maintenance");
			mDB.DoBackgroundUpgrades();
		
			if(pMain.bDoAllChecks) mDB.DoFirstAndPhoto();
		
			if (pMain.bDoAllChecks) publishProgress("End DB Maintenance");

		} catch (Exception e){
            publishProgress(e.toString());
		}
 
		return 0L;
	} 

 	@Override
	protected void onProgressUpdate(String... values) {
		String sUpdate = values[0];
		pMain.ShowProgressUpdate( sUpdate);
	}
 	
	@Override
    protected void onPostExecute(Long result) {
		pMain.Refresh();
		pMain.OnDBProcessFinished();

	}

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
