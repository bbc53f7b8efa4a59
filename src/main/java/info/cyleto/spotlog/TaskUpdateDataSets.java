package info.cyleto.spotlog;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Fetches dataset updates off the UI thread and reports the result to the datasets activity.
 */
public class TaskUpdateDataSets extends AsyncTask<ActivityDatasets, String, Long>
{
	public  SpotLogDB mDB;
	Context   context;
	ActivityDatasets pMain;
	
	@Override
	protected Long doInBackground(ActivityDatasets... Parent)
	{
		pMain = Parent[0];
		mDB = pMain.mDB;		
		context = pMain.getApplicationContext();

		try
		{
			mDB.FetchUpdates();
			// After a successful fetch an empty message is published. On failure the exception
			// text is published instead.
			publishProgress("");
		} catch (ParserConfigurationException e1) {
			publishError(e1.toString());
		} catch (URISyntaxException e2) {
			publishError(e2.toString());
		} catch (IOException e3) {
			publishError(e3.toString());
		} catch (SAXException e4) {
			publishError(e4.toString());
		} 


		return (long) 0;
	}
	
    /** The system calls this in the UI thread and delivers
      * the values passed to publishProgress() */
    @Override
    protected void onProgressUpdate(String... values)
    {
    	String sUpdate = values[0];
    	pMain.ShowProgressUpdate(sUpdate);
    }

	void publishError(String sError)
    {
		publishProgress(sError);  // Display error and wait to be seen. 
	    try {
	        // This sleep runs on the background thread. It holds the task back for one second so
	        // the message stays visible.
	        Thread.sleep(1000);         // Hopefully a bit of time to see it.
	    } catch (InterruptedException e) {
	        e.printStackTrace();
	    }
    }
}
