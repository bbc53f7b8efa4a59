package info.cyleto.spotlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Restores spot data from an XML backup, either a file or a URL, into the activity's database.
 * Progress and errors are sent to the activity through publishProgress.
 */
public class TaskRestore extends TaskasyncFetch
{
	Context   context;

	String    sImportPath = "";
	int       iPrefLevel = 0;

	@Override
	protected Long doInBackground(SpotLogActivity... Parent)
	{
		pMain = Parent[0];
		mDB = pMain.mDB;
		context = pMain.getApplicationContext();
		
		SharedPreferences       prefs = PreferenceManager.getDefaultSharedPreferences(pMain);
		// The level is stored as a string preference and defaults to "1". At level 0 the start and
		// finish messages are not shown.
		iPrefLevel = Integer.parseInt(prefs.getString("pref_NotificationLevel", "1"));
		if (iPrefLevel >= 1) publishProgress(context.getString(R.string.starting_import));

		sImportPath = pMain.sImportPath;
		try
		{
			// Any exception thrown by Restore is shown here, and the finish message is then
			// skipped.
			Restore();
			if (iPrefLevel >= 1) publishProgress(context.getString(R.string.finished_import)); 
		} catch (Exception e) {
			publishError(e.toString());
		}

		return (long) 0;
	}
	
	// Restore from sImportPath, or else from backup/backup.xml
	public void Restore()
	{
		// Read a file into a Document
		File xFilex;
		// An empty import path falls back to backup/backup.xml in the app's external files
		// directory.
		if (sImportPath.length() > 0)
			xFilex = new File(sImportPath);
		else
		{
			File xDocDir = new File(context.getExternalFilesDir(null) + "/backup");
			xFilex = new File(xDocDir, "backup.xml");
		}
		
		String sXML;
		StringBuilder text = new StringBuilder();
		try
		{
			// If the file is missing or unreadable, the text stays empty or partial. Parsing then
			// fails, and the error is published.
			try (BufferedReader br = new BufferedReader(new FileReader(xFilex)))
			{
			String line;
		    while ((line = br.readLine()) != null) 
		    {
		        text.append(line);
		        text.append('\n');
			}
			}
		} catch (IOException e){  } // Get done quietly if failed!
		
		// Lines are rejoined with '\n', but the filter below also removes newlines, tabs, other
		// control characters and a byte order mark. Other text is kept: a raw "é" inside a value
		// stays (a backup writes it as &#233;).
		sXML = text.toString();
		
		// Hack off control characters and a byte order mark; printing characters stay.
	    sXML = sXML.replaceAll("[\\x00-\\x1f\\x7f\\ufeff]", "");

	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    // Do not resolve external entities, where the parser supports turning them off.
	    try {
	        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (ParserConfigurationException e) { }
	    Document doc;
	    try {
	        DocumentBuilder db = dbf.newDocumentBuilder();	        
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(sXML));
	        doc = db.parse(is); 
		       
	    } catch (ParserConfigurationException e) {
	    	publishError(e.toString());
	        System.out.println("XML parse error: " + e.getMessage());
	        return;
	    } catch (SAXException e) {
	    	publishError(e.toString());
	        System.out.println("Wrong XML file structure: " + e.getMessage());
	        return;
	    } catch (IOException e) {
	    	publishError(e.toString());
	        System.out.println("I/O exception: " + e.getMessage());
	        return;
	    }
	    
	    // Parse must fill the tables before the photo, first-time and count pass and the checks
	    // run on them.
	    mDB.Parse(doc, this, false);
	    
		// Now build photos, First time and Total count
		mDB.DoFirstAndPhoto();
		
		// Finally, run database checks and upgrades
		mDB.DoDBChecksAndUpgrades();
	}
	
	// Restore from Internet URL
	public void Restore(String sURL)
	{
	    // If the download fails, sXML stays empty. Parsing then fails too, so two errors are
	    // published.
	    String sXML = "";
	    String NL = "";
	    BufferedReader in = null;
	    try {
	        URL url = new URL(sURL);
	        URLConnection uc = url.openConnection();
	        uc.setDoInput(true);            
	        in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
	        String line = "";
	        StringBuffer sb = new StringBuffer("");
	        // Lines are rejoined with the platform line separator.
	        NL = System.getProperty("line.separator");
	        while ((line = in.readLine()) != null) {
		        sb.append(line + NL);
	        }
	        in.close();
	        sXML = sb.toString();

	    } catch (Exception e) {
	    	publishError(e.toString());
	    } finally {
	        if (in != null) {
	            try{
	                in.close();
	            }catch(IOException e){
	                e.printStackTrace();
	                publishError(e.toString());
	            }
	        }
	    }

	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    // Do not resolve external entities, where the parser supports turning them off.
	    try {
	        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (ParserConfigurationException e) { }
	    Document doc;
	    try {
	        DocumentBuilder db = dbf.newDocumentBuilder();	        
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(sXML));
	        doc = db.parse(is); 
		       
	    } catch (ParserConfigurationException e) {
	    	publishError(e.toString());
	        System.out.println("XML parse error: " + e.getMessage());
	        return;
	    } catch (SAXException e) {
	    	publishError(e.toString());
	        System.out.println("Wrong XML file structure: " + e.getMessage());
	        return;
	    } catch (IOException e) {
	    	publishError(e.toString());
	        System.out.println("I/O exeption: " + e.getMessage());
	        return;
	    }
	    
	    mDB.Parse(doc, this, false);
	    
		// Now build photos, First time and Total count
		mDB.DoFirstAndPhoto();
		
		// Finally, run database checks and upgrades
		mDB.DoDBChecksAndUpgrades();
	}	


	// "GetAttr" returns an empty string, instead of a thrown exception; SpotLogDB holds the one copy.
	public String GetAttr(Node xNode, String sAttr)
	{
		return mDB.GetAttr(xNode, sAttr);
	}

	
    /** The system calls this in the UI thread and delivers
      * the values passed to publishProgress() */
    @Override
    protected void onProgressUpdate(String... values)
    {
    	// Only the first value is shown. Every publishProgress call here passes a single string.
    	String sUpdate = values[0];
    	pMain.ShowProgressUpdate(sUpdate);  // Pass on to the activity.
    }

}
