/*
 * Asks the sync server whether this installation is registered and, if it is, opens a long-lived
 * request for changes since the last sync. doInBackground reads the backup and server-key
 * preferences, wraps DoPoll in start and end progress messages, and finally sends a marker string.
 * DoPoll fetches and parses an info document. Only when that document's registered element reads
 * true does DoPoll go on to DoPollFetch with the LastSync value from the app table. Failures are
 * reported through publishError and end the poll without throwing.
 */
package info.cyleto.spotlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public  class TaskLongPoll extends TaskasyncFetch  {
	
	public SpotLogDB mDB;
	SpotLogActivity pMain;
	Context context;
	
	boolean bDoSync = false;	
	
	boolean bIsAutoSync = false;
	Date dtDifferential = null;
	
	boolean			bBackupToServer = false;
	/**
	 * The default "1" is shorter than four characters, so without a saved key DoPoll stops at its
	 * length check.
	 */
	String			sServerKey="";
		
	@Override
	protected Long doInBackground(SpotLogActivity... Parent) {
		pMain = Parent[0];   // the pMain that started this Task

		mDB = pMain.mDB;
		bDoSync = pMain.bDoSync;
		context = pMain.getApplicationContext();
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(pMain); 
		bBackupToServer = sharedPref.getBoolean("pref_BackupToServer" , false);
		sServerKey = sharedPref.getString("syncserverkey", "1");
		
		Date now = new Date();
        SimpleDateFormat sdfAus = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
         
        
		
    	publishProgress("Starting Poll");	
    	DoPoll();
    	publishProgress("End Poll");	
		
		
		
	       
	       
		// Sent as a marker through the progress channel after the poll ends, alongside the plain
		// status texts.
		publishProgress("#00900#" );	
		
		
		Date now2 = new Date();
		
		return 0L;
	} 

	public void DoPoll() {
		
		String sAppID = mDB.GetString("app", "val", "item='appid'");
		
		
		 Log.d("SpotLog", "Start Sync");
		 // Keys under four characters, including the default, count as missing, and no request is
		 // made.
		 if (sServerKey.length()<4) {
			 publishProgress("No server sync key");
		 } else {
			 
			String page="";
	    	
	    	BufferedReader in = null;
			try {
				URL url = new URL("https://www.trainsite.example/other/spotlog/sync/info.aspx?key=" + sServerKey + "&appid=" + sAppID);
				URLConnection uc = url.openConnection();
				uc.setDoInput(true);
				in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
				StringBuffer sb = new StringBuffer("");
				String l;
				String nl = System.getProperty("line.separator");
				while ((l=in.readLine())!=null) {
					sb.append(l + nl);
				}
				in.close();

				page = sb.toString();
			}
			catch(Exception e) {
				// On a read failure page stays empty, and parsing the empty string below then
				// fails and returns.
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
		        return;

		    } catch (SAXException e) {
		    	publishError(e.toString());

		        System.out.println("Wrong XML file structure: " + e.getMessage());
		        return;

		    } catch (IOException e) {
		    	publishError(e.toString());

		        System.out.println("I/O exception: " + e.getMessage());
		        return;
		        
		    } catch (OutOfMemoryError e) {
		    	publishError(e.toString());

		        System.out.println("I/O exception: " + e.getMessage());
		        return;
		        
		    } catch (Exception e) {
		    	publishError(e.toString()); 
		    	
		        System.out.println("I/O exception: " + e.getMessage());
		        return;
		    }
		       
		    
			try {
			         
				// If the reply has no registered element, item(0) is null, and the resulting
				// exception is reported by the catch at the end of this method.
				NodeList nodeList = doc.getElementsByTagName("registered");
				Node n = nodeList.item(0);
				String sReg = n.getTextContent();
			
		        
				// Any text other than true, in any letter case, counts as not registered and skips
				// the fetch.
				if (sReg.compareToIgnoreCase("true")!=0){
		        	
					
					publishError("Not registered for server sync");
		        }else {
		        	long now=System.currentTimeMillis();
		        	
		        	NodeList nodeList1 = doc.getElementsByTagName("log");
		        	for (int i=0;i<nodeList1.getLength();i++){
		        		Node childNode = nodeList1.item(i);
		        		String sapp = mDB.GetAttr(childNode,"appid");   		        		
		        		String sfullbackup = mDB.GetAttr(childNode,"fullbackup");
		        		String stimestamp = mDB.GetAttr(childNode,"timestamp");
		        		
		        		// Entries for this app must carry an integer id attribute; a non-numeric
		        		// one throws, goes to the outer catch and skips DoPollFetch.
		        		if (sapp.compareToIgnoreCase(sAppID)==0){
		        			int id = Integer.parseInt(mDB.GetAttr(childNode,"id"));
		        		}
		        		
		        		
		        	}
		        			        	
		        	// LastSync is sent to the server as the point from which changes are wanted.
		        	String sLastSync = mDB.GetAppValue("LastSync");
		        	DoPollFetch(sLastSync);
		        }	
			}catch (Exception e){
				publishError(e.toString());
			}
		
		 }
	}
	
	/**
	 * Requests changes since sLastSync from the poll endpoint and logs the reply. A read failure
	 * is reported and ends the call early.
	 */
	protected void DoPollFetch(String sLastSync){
		try {

			BufferedReader in = null;

			String sURL="https://www.trainsite.example/other/spotlog/sync/fetchpoll.aspx?key=" + sServerKey ;
			// Only spaces and colons are encoded, so a time part such as 12:30:00 is sent as
			// 12%3A30%3A00.
			sURL += "&diff=" + sLastSync.replace(" ", "%20").replace(":", "%3A");
			String page;
			
			
			try {
				// the sync key is masked in the log
				Log.d("TaskLongPoll",sURL.replace(sServerKey, "****"));
				URL url = new URL(sURL);
				URLConnection uc = url.openConnection();
				// 90*60*1000 is 5,400,000 ms, or ninety minutes, used for both the read and the
				// connect timeout, so a server that holds the request open is waited on for up to
				// that long.
				uc.setReadTimeout(90*60*1000); // inMilliseconds	
				uc.setConnectTimeout(90*60*1000); // inMilliseconds
				uc.setDoInput(true);
				in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
				StringBuffer sb = new StringBuffer("");
				String l;
				String nl = System.getProperty("line.separator");
				while ((l=in.readLine())!=null) {
					sb.append(l + nl);
				}
				in.close();

				page = sb.toString();
				Log.d("TaskLongPoll",page);
				
				
			}
			catch(Exception e) {
				publishError(e.toString());
				return;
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
			
		} catch (Exception e){
			// Catches failures outside the read block, such as a null sLastSync in the replace
			// calls.
			publishError(e.toString());
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		String sUpdate = values[0];
		pMain.ShowProgressUpdate( sUpdate);
	}

}
