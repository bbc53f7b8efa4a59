package info.cyleto.spotlog;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class TaskUploadFile extends TaskasyncFetch
{
	Context   context;
	
	/**
	 * Both file and sURL must be set before execute(). A null file throws at the progress message,
	 * which is outside the try.
	 */
	File      file;
	String    sURL;

	@Override
	protected Long doInBackground(SpotLogActivity... Parent)
	{
		pMain = Parent[0];
		mDB = pMain.mDB;
		context = pMain.getApplicationContext();
		
		// The size is truncated to whole kB, so 1536 bytes shows as "1kB".
		publishProgress("Uploading: " + file.getName() 
							+ " " + (file.length()/1024) + "kB");

		try
		{
		    String charset = "UTF-8";
		    String boundary = "--" + Long.toHexString(System.currentTimeMillis()) + "--";

		    URLConnection connection = new URL(sURL).openConnection();
		    connection.setDoOutput(true);

		    String ContentType = "application/octet-stream";
		    connection.setRequestProperty("Content-Type", ContentType);

		    // Send the raw file bytes as the request body.
		    try (OutputStream out = connection.getOutputStream();
		         PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, charset), true);
		         FileInputStream input = new FileInputStream(file))
		    {
	            // Copies the file in 1024-byte chunks. read returns -1 at end of file.
	            byte[] buffer = new byte[1024];
	            for (int noOfBytes = 0; (noOfBytes = input.read(buffer)) != -1; ) {
	                out.write(buffer, 0, noOfBytes);
	            }
	            out.flush();
		    }

		    // The cast requires an http or https URL. Any other scheme throws, and the catch below
		    // publishes the error. getResponseCode waits for the server's reply.
		    int status = ((HttpURLConnection) connection).getResponseCode();
		    ((HttpURLConnection) connection).disconnect();
		    publishProgress("File upload complete: " + status);

		} catch (Exception e) {
            publishError(e.toString());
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

	// Publish to main activity that "shows message and sleeps".
	@Override
	public void publishError(String sError)
    {
		publishProgress(sError);  // Display error and wait to be seen. 
	    try {
	        Thread.sleep(1000);         // Hopefully a bit of time to see it.
	    } catch (InterruptedException e) {
	        e.printStackTrace();
	    }
    }


}
