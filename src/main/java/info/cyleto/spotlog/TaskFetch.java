/*
 * Downloads or updates each data set marked in DataSet.fetch, sending one HTTP request per set and
 * passing each XML reply to mDB.Parse. doInBackground builds an identity query string from the app
 * table and walks the marked rows. It calls FetchDef for each row, then clears the mark, and
 * stamps the download time only when FetchDef returned true. After the loop it runs
 * DoBackgroundUpgrades and sends a marker string through the progress channel.
 */
package info.cyleto.spotlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public  class TaskFetch extends TaskasyncFetch  {
	
	String sIDQueryString="";
	Context context;
	
	@Override
	protected Long doInBackground(SpotLogActivity... Parent) {
		pMain = Parent[0];   // the pMain that started this Task

		mDB = pMain.mDB;
		context = pMain.getApplicationContext();

		// The appid, device and ver values from the app table become query parameters; the only
		// characters encoded are spaces, by the replace below.
		sIDQueryString = "appid=" + mDB.GetString("app","val","item='appid'");
		sIDQueryString = sIDQueryString + "&device=" + mDB.GetString("app","val","item='device'");
		sIDQueryString = sIDQueryString + "&ver=" + mDB.GetString("app","val","item='ver'");
		
		sIDQueryString = sIDQueryString.replace(" ", "%20");
		
		Cursor c2 = mDB.Query("SELECT * FROM Dataset WHERE fetch>0");
		if (c2!=null && c2.moveToFirst()){
			do {
		        int id = c2.getInt(c2.getColumnIndex("_id") );
		        String sCompCode = c2.getString(c2.getColumnIndex("CompCode") );
		        String sCountry = c2.getString(c2.getColumnIndex("Country") );
		        String sShow = sCountry + "/" + sCompCode;
		        
		        int fetch = c2.getInt(c2.getColumnIndex("fetch") );
		        String sDownload = c2.getString(c2.getColumnIndex("download") );
		        boolean bLoaded;
		        // A fetch value of 1 asks only for changes since the stored download time; any
		        // other positive value asks for the whole set.
		        if (fetch==1) {
		        	//update
		        	int spaceIndex = sDownload.indexOf(" ");
		        	// Keeps the text before the first space, so a stored date-and-time value is
		        	// sent as its date part; with no space, or a space at index 0, the value is
		        	// sent unchanged.
		        	if (spaceIndex>0) sDownload = sDownload.substring(0,spaceIndex).trim();
		        	
		        	publishProgress("Starting update: " + sShow);
		        	bLoaded = FetchDef("http://www.trainsite.example/other/locolist/export.aspx?show=" + sShow + "&update=" + sDownload + "&"  + sIDQueryString );
		        	publishProgress("Finished update: " + sShow);	 			
		        }else  {
		        	//download
		        	
		        	publishProgress("Starting download: " + sShow);
		        	bLoaded = FetchDef("http://www.trainsite.example/other/locolist/export.aspx?show=" + sShow + "&"  + sIDQueryString );
		        	publishProgress("Finished download: " + sShow);	 			
		        }
		        
		        //mark data set downloaded and deselect; a failed fetch keeps its last download time, so the next update asks for the same changes
		        if (bLoaded) mDB.Execute("UPDATE DataSet SET fetch=0, download=datetime('now','localtime') WHERE _id=" + id);
		        else mDB.Execute("UPDATE DataSet SET fetch=0 WHERE _id=" + id);
		        
			}while (c2.moveToNext());
			
		} else {
			//do nothing for a while
		 	try {
		 		// When no row is marked, the task waits five seconds before the upgrade step and
		 		// the final marker.
		 		Thread.sleep(5000);
		 	} catch (InterruptedException e) {
		 		e.printStackTrace();
		 	}
		}
		
		c2.close();
		
		mDB.DoBackgroundUpgrades(); 
		
		
		publishProgress("#00000#" );	
		return 0L;
	} 

	/**
	 * Fetches sURL, parses the reply as XML and passes the document to mDB.Parse. Returns false
	 * when no document can be built and true once Parse has been called. A read failure is
	 * reported but leaves page empty, and parsing an empty string then throws, so that case also
	 * returns false.
	 */
	public boolean FetchDef(String sURL) {
		
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(pMain);
		// The notification level preference is stored as a string and defaults to 1; it is placed
		// on mDB before Parse is called.
		int iPrefLevel = Integer.parseInt(sharedPref.getString("pref_NotificationLevel", "1"));
		mDB.iPrefLevel=iPrefLevel;
		
		
		String page="";
		
		BufferedReader in = null;
		try {
			URL url = new URL(sURL);
			URLConnection uc = url.openConnection();
			uc.setDoInput(true);
			in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
			StringBuffer sb = new StringBuffer("");
			String l;
			String nl = System.getProperty("line.separator");
			while ((l=in.readLine())!=null) {
				// readLine strips line endings, so the platform line separator is added back after
				// each line.
				sb.append(l + nl);
			}
			in.close();

			page = sb.toString();
		}
		catch(Exception e) {
			publishError(e.toString());
		} finally {
			if(in!=null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					publishError(e.toString());
				}
			}
		}

		
		String sXML = page;
		Document doc = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// refuse DOCTYPE declarations where the parser supports it
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(sXML)); 
			doc = db.parse(is); // parse the final XML string

		} catch (ParserConfigurationException e) {
			publishError(e.toString());

			System.out.println("XML parse error: " + e.getMessage());
			return false;

		} catch (SAXException e) {
			publishError(e.toString());

			System.out.println("Wrong XML file structure: " + e.getMessage());
			return false;

		} catch (IOException e) {
			publishError(e.toString());

			System.out.println("I/O exception: " + e.getMessage());
			return false;

		} catch (OutOfMemoryError e) {
			// A reply too large for memory is caught as well, so one oversized data set reports an
			// error and returns false instead of ending the task.
			publishError(e.toString());

			System.out.println("I/O exception: " + e.getMessage());
			return false;

		} catch (Exception e) {
			publishError(e.toString());

			System.out.println("I/O exception: " + e.getMessage());
			return false;
		}

		mDB.Parse(doc,this, false);
		return true;

	}   

	@Override
	protected void onProgressUpdate(String... values) {
		String sUpdate = values[0];
		pMain.ShowProgressUpdate( sUpdate);
	}
	
	
	
}
