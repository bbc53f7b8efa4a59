package info.cyleto.spotlog;

import android.os.AsyncTask;

// Base task taking the main activity as its single parameter.
public class TaskasyncFetch extends AsyncTask<SpotLogActivity, String, Long>
{
	/**
	 * Subclasses set these in doInBackground from Parent[0].
	 */
	public SpotLogActivity pMain;
	public SpotLogDB mDB;

	@Override
	protected Long doInBackground(SpotLogActivity...Parent)
	{
		// This base version does nothing. Subclasses override it.
		return null;
	}

	// Public wrapper so other classes can post progress messages.
	public void PublishProgress(String sMessage)
	{
        publishProgress(sMessage);
	}

	
	public void publishError(String sError)
    {
		// The sleep blocks the calling thread, so call this only from the background thread.
		publishProgress(sError);  // Display error and wait to be seen. 
	    try {
	        Thread.sleep(1000);         // Hopefully a bit of time to see it.
	    } catch (InterruptedException e) {
	        e.printStackTrace();
	    }
    }

}
