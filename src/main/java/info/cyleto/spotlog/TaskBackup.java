/*
 * Runs either a local backup or a two-way server sync on a background thread, chosen by the
 * activity's bDoSync flag. doInBackground reads preferences, stamps start and end times into app
 * values, and then calls DoSync or Backup. DoSync checks registration with the server's info page
 * and stamps unsynced rows with an app-specific SyncID. It then calls Backup to build and post an
 * XML export of locos, records, reference book and locations, and DoFetch to download and parse
 * the server's changes since LastSync. The fields set in doInBackground and DoSync (mode flags,
 * differential date, server key, sent and fetched flags) steer Backup and decide whether LastSync
 * moves on, while onProgressUpdate filters messages during auto sync.
 */
package info.cyleto.spotlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One instance carries all state for a single run: the fields below are filled in doInBackground
 * and DoSync and read by Backup and DoFetch, so those methods expect doInBackground to have set
 * pMain, mDB, context and the preference values first.
 */
public class TaskBackup extends TaskasyncFetch {

    /**
     * Activity passed as params[0]; it supplies the database, the starting sync flag, preferences,
     * and the target of ShowProgressUpdate.
     */
    SpotLogActivity pMain;
    public SpotLogDB mDB;
    /**
     * When true, Backup writes SyncID attributes, applies the differential filters, posts to the
     * server with diff=True and reports row counts; DoSync sets it true again before calling
     * Backup.
     */
    boolean bDoSync = false;
    /**
     * When true, the count and elapsed-time messages are not published, DoDBChecksAndUpgrades is
     * skipped, and onProgressUpdate forwards only the completion marker.
     */
    boolean bIsAutoSync = false;
    /**
     * Parsed LastSync time; null makes Backup export every row, otherwise the loco, record and
     * book queries keep only rows whose mod is at or after it, written as yyyy-MM-dd HH:mm:ss.
     */
    Date dtDifferential=null;
    /**
     * When true, a plain backup also fills and exports SyncIDs and posts the export to the server.
     */
    boolean bBackupToServer=false;
    /**
     * Read from the syncserverkey preference with default "1"; any key shorter than four
     * characters, including that default, makes DoSync stop and write pref_AutoSync as false.
     */
    String sServerKey="";
    /**
     * Set only on success: bSent when the backup POST returns HTTP 200, bFetched when the fetched
     * XML has been parsed into the database; DoSync moves LastSync forward and purges deleted
     * records only when both are true.
     */
    boolean bSent=false;
    boolean bFetched=false;

    /**
     * Application context taken from the activity, used for string resources and for reading the
     * BackupFolder preference in Backup.
     */
    Context context;

    /**
     * Async task for sync
     * params[0] - Main Activity reference
     */
    @Override
    protected Long doInBackground(SpotLogActivity... params) {
        long runtime = 0;
        pMain = params[0];
        mDB = pMain.mDB;

        // The branch below is fixed by this copied value; DoSync may set the field again later
        // without changing which path was taken.
        bDoSync = pMain.bDoSync;


        context = pMain.getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(pMain);
        bBackupToServer = sharedPref.getBoolean("pref_BackupToServer",false);
        sServerKey = sharedPref.getString("syncserverkey", "1");

        Date dtNow = new Date();
        // The start and end stamps use a day-first layout, unlike the yyyy-MM-dd layout of
        // LastSync; nothing in this class parses them back.
        SimpleDateFormat sdfLog = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        if (bDoSync) {
            mDB.AddOrUpdateAppValue("SyncStart", sdfLog.format(dtNow));

            // let PublishProgress do the UI stuff to avoid repeating
            publishProgress(context.getString(R.string.starting_sync));
            // DoSync catches and publishes most of its failures itself, so SyncEnd is normally
            // written even when the sync stopped early.
            DoSync();
            publishProgress(context.getString(R.string.finished_sync));

            dtNow = new Date();
            mDB.AddOrUpdateAppValue("SyncEnd", sdfLog.format(dtNow));
        } else {
            mDB.AddOrUpdateAppValue("BackupStart", sdfLog.format(dtNow));

            // let PublishProgress do the UI stuff to avoid repeating
            publishProgress(context.getString(R.string.starting_backup));
            Backup();
            publishProgress(context.getString(R.string.finished_backup));

            Date dtNow1 = new Date();

            mDB.AddOrUpdateAppValue("BackupEnd", sdfLog.format(dtNow1));
        }

        return runtime;
    }

    /**
     * Runs the full sync in a fixed order: registration check, SyncID stamping, send through
     * Backup, receive through DoFetch, then bookkeeping. It returns early, with the database
     * unchanged, when the key is too short or the info reply cannot be parsed.
     */
    public void DoSync() {
        String page = "";

        // Server id for this app, taken from the matching log element; it stays 0 when none
        // matches, so new rows then get a "0:" prefix.
        int appval = 0;

        String sAppID = mDB.GetString("app","val","item='appid'");

        Log.d("SpotLog","Start Sync");

        // Example: the default key "1" has length 1, so this branch runs, a message is shown and
        // pref_AutoSync is written as false, with no network request made.
        if (sServerKey.length()<4) {

            publishProgress("No server sync key");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(pMain);
            SharedPreferences.Editor e = sharedPref.edit();
            e.putBoolean("pref_AutoSync",false);
            e.commit();
        } else {
            // call info page to get XML of who is registered
            // <xml><registered>true false</registered></xml>
            BufferedReader in = null;

            String sURL = "https://www.logsync.example/other/spotlog/sync/info.aspx?key=" + sServerKey + "&appid=" + sAppID;
            try
            {
                // Reads the whole reply into page line by line; on failure the error is published
                // and page stays empty, which then fails to parse below and ends DoSync.
                URLConnection uc = new URL(sURL).openConnection();
                uc.setDoInput(true);
                in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                StringBuffer sb = new StringBuffer("");
                String NL = System.getProperty("line.separator");
                String line;
                while ((line = in.readLine()) != null)
                    sb.append(line + NL);
                in.close();
                page = sb.toString();
            }
            catch (Exception exp)
            {
                publishError(exp.toString());
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                        publishError(ex.toString());
                    }
                }
            }
            String sXML = page;

            Document doc = null;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Rejects any DOCTYPE declaration in the reply; a parser that lacks this feature
                // throws here and is then used with its default settings.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // parser does not support the feature
            }
            try {
                DocumentBuilder db = factory.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(sXML));
                // Each parse failure is published and returns from DoSync before anything in the
                // database has changed.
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
            } catch (OutOfMemoryError e ) {
                publishError(e.toString());
                System.out.println("I/O exception: " + e.getMessage());
                return;
            } catch (Exception e) {
                publishError(e.toString());
                System.out.println("I/O exception: " + e.getMessage());
                return;
            }

            try {
                // flag for registered - <registered>true</registered>
                NodeList nodeList = doc.getElementsByTagName("registered");
                // item(0) is null when the reply has no registered element; the resulting
                // exception is caught at the end and published, with the data still unchanged.
                String sReg = nodeList.item(0).getTextContent();
                // Any text other than true, in any letter case, such as false or an empty element,
                // counts as unregistered and turns auto sync off.
                if (sReg.compareToIgnoreCase("true") != 0) {
                    publishError("Not registered for server sync");
                    SharedPreferences sharedPref1 = PreferenceManager.getDefaultSharedPreferences(pMain);
                    SharedPreferences.Editor e = sharedPref1.edit();
                    e.putBoolean("pref_AutoSync",false);
                    e.commit();
                } else {
                    // <log appid="" timestamp="" fullbackup=""></log>


                    long tStart = System.currentTimeMillis();

                    NodeList nodeList1 = doc.getElementsByTagName("log");
                    // Scans every log element; when several carry this app's id, the id of the
                    // last one wins. A missing or non-numeric id attribute throws and ends the
                    // sync through the outer catch.
                    for (int i = 0; i < nodeList1.getLength(); i++) {
                        Node childNode = nodeList1.item(i);
                        String sapp = mDB.GetAttr(childNode, "appid");
                        String fullbackup = mDB.GetAttr(childNode, "fullbackup");
                        String timestamp = mDB.GetAttr(childNode, "timestamp");
                        if (sapp.compareToIgnoreCase(sAppID) == 0) {
                            appval = Integer.parseInt(mDB.GetAttr(childNode,"id"));
                        }
                    }

                    //update _id values for new set
                    mDB.Execute("UPDATE record SET SyncID='"+appval+":'||_id WHERE SyncID IS NULL");
                    mDB.Execute("UPDATE loco SET SyncID='"+appval+":'||_id WHERE SyncID IS NULL");

                    // LastSync is stored further down with Locale.UK in the same yyyy-MM-dd
                    // HH:mm:ss layout it is parsed with here.
                    String sLastSync = mDB.GetAppValue("LastSync");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);

                    // An empty LastSync makes both the send and the fetch full; an unparsable one
                    // leaves dtDifferential null, so Backup sends everything while DoFetch still
                    // passes the raw string as diff.
                    if (sLastSync.length() > 0) {
                        try {
                            dtDifferential = sdf.parse(sLastSync);
                        } catch (Exception ee) {
                            // if it won't parse we'll do a full backup
                            dtDifferential = null;
                        }
                    } else {
                        dtDifferential = null;
                    }

                    // Forces Backup into sync mode even when DoSync is called outside a sync run,
                    // so it exports SyncIDs, filters by dtDifferential and posts with diff=True.
                    bDoSync = true;

                    // Send runs before fetch, so local changes are posted before the server's
                    // changes are parsed into the database.
                    Backup();

                    DoFetch(sLastSync);

                    if (!bIsAutoSync) {
                        // Database checks and upgrades run after the fetch, and only for syncs
                        // that are not automatic.
                        mDB.DoDBChecksAndUpgrades();
                    }

                    Date dtNow = new Date();

                    // only a sync that sent and fetched its changes moves LastSync on and drops deleted records
                    if (bSent && bFetched) {
                        mDB.AddOrUpdateAppValue("LastSync", sdf.format(dtNow));

                        // remove deleted records after sync
                        mDB.Execute("DELETE FROM record WHERE del=1");
                    }

                    Log.d("TaskBackup","#00100#");
                    // Published even during auto sync, since onProgressUpdate always forwards this
                    // marker.
                    publishProgress("#00100#");

                    long tDelta = System.currentTimeMillis() - tStart;
                    double elapsedSeconds = tDelta / 1000.0;
                    // Truncates to two decimals: 12345 ms gives 12.345 s, times 100 is 1234.5, the
                    // cast makes 1234, and dividing back gives 12.34.
                    elapsedSeconds = (int) (100 * elapsedSeconds) / 100.0;

                    if (!bIsAutoSync) {
                        publishProgress("Sync complete in " + elapsedSeconds + " seconds");
                    }
                }
            } catch (Exception eer) {
                publishError(eer.toString());
            }
        }

    }

    /**
     * Downloads the server's changes, all of them or only those since sLastSync, and hands the
     * parsed document to mDB.Parse together with this task; bFetched becomes true only after Parse
     * returns.
     */
    public void DoFetch(String sLastSync) {
        BufferedReader in = null;
        String page="";

        try {
            Log.d("SpotLog","Do Fetch");

            String sURL = "https://www.logsync.example/other/spotlog/sync/fetch.aspx?key=" + sServerKey;
            if (sLastSync.length()>0) {
                // Only spaces and colons are escaped, which covers the yyyy-MM-dd HH:mm:ss layout:
                // a value of that form is sent as yyyy-MM-dd%20HH%3Amm%3Ass.
                sURL = sURL + "&diff="+sLastSync.replace(" ", "%20").replace(":", "%3A");
            }
            // The key is masked before the URL is logged.
            Log.d("TaskBackup",sURL.replace("key=" + sServerKey, "key=***"));
        try
        {
            // A failed download is published and leaves page empty, so the parse below fails and
            // returns before Parse is called, and bFetched stays false.
            URLConnection uc = new URL(sURL).openConnection();
            uc.setDoInput(true);
            in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            StringBuffer sb = new StringBuffer("");
            String NL = System.getProperty("line.separator");
            String line;
            while ((line = in.readLine()) != null)
                sb.append(line + NL);
            in.close();
            page = sb.toString();
        }
        catch (Exception exp)
        {
            publishError(exp.toString());
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    publishError(ex.toString());
                }
            }
        }

            Log.d("TaskBackup","Got response");
        String sXML = page;

            Document doc = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser does not support the feature
        }
        try {
            DocumentBuilder db = factory.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(sXML));
            doc = db.parse(is);
        } catch (ParserConfigurationException e) {
            publishError(e.toString());
            return;
        } catch (SAXException e) {
            publishError(e.toString());
            return;
        } catch (IOException e) {
            publishError(e.toString());
            return;
        } catch (OutOfMemoryError e ) {
            publishError(e.toString());
            return;
        } catch (Exception e) {
            publishError(e.toString());
            return;
        }

        Log.d("TaskBackup","DB Parse Begin");
        // An exception thrown from Parse skips the flag below and lands in the outer catch, so a
        // partial import leaves bFetched false and DoSync keeps LastSync where it was.
        mDB.Parse(doc, this, true);
        bFetched = true;
        Log.d("TaskBackup", "DB Parse Complete");

    } catch (Exception e) {
        publishError(e.toString());
    }

    }

    /**
     * Builds one XML export in memory with locos, records, reference book and locations sections.
     * It posts the export when backing up to the server or syncing, then writes it to two files in
     * the backup folder.
     */
    public void Backup(){
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log.d("TaskBackup", "Start Backup");
        int icount = mDB.GetInt("SELECT COUNT(*) FROM Record");

        StringBuilder sXML = new StringBuilder();

        // Outside the DoSync path this gives unsynced rows their plain _id as SyncID, so every
        // exported loco and record carries one.
        if (bBackupToServer || bDoSync) {
            // also used for sync
            mDB.Execute("UPDATE record SET SyncID=_id WHERE SyncID IS NULL");
            mDB.Execute("UPDATE loco SET SyncID=_id WHERE SyncID IS NULL");
        }

        String sAppID = mDB.GetString("app","val","item='appid'");

        try {
            String sVer = mDB.GetString("app","val","item='ver'");

            // The header carries the app's stored version; in sync mode with a known last sync, a
            // differential element with the lastsync time follows it.
            sXML.append("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n");
            sXML.append("<spotlog version='" + sVer + "'>\n");

            if (bDoSync && (dtDifferential != null)) {
                sXML.append("<differential lastsync=\"");
                sXML.append(sdf2.format(dtDifferential));
                sXML.append("\" />\n");
            }

            sXML.append("\t<locos>\n");

            // Only locos with Seen set and not equal to 1 are exported; the differential query
            // also keeps only rows whose mod is at or after the last sync.
            String sSQL = "SELECT * FROM Loco WHERE Seen IS NOT NULL AND Seen!=1";

            if (bDoSync && (dtDifferential != null)) {
                sSQL = "SELECT * FROM Loco WHERE Seen IS NOT NULL AND Seen!=1 AND mod>='"+sdf2.format(dtDifferential)+"'";
            }

            Log.d("TaskBackup", sSQL);
            Cursor c = mDB.Query(sSQL);
            int iCount = 0;

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

            if (bDoSync) {
                // In sync mode the count shown is the number of rows the query returned, before
                // any filtering in the loop.
                icount = c.getCount();

                if (!bIsAutoSync) {
                    publishProgress("Sync Loco's seen ("+icount+")");
                }
            } else {
                publishProgress("Backup Loco's seen");
            }

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        int loco_id = c.getInt(c.getColumnIndex("_id"));
                        String sLine = "\t\t<loco ";

                        // Only Number passes through mDB.sEncode; syncid, webid, seen and mod are
                        // written as read from the cursor.
                        if (bBackupToServer || bDoSync) {
                            sLine +=  " syncid=\"" + GetValue(c,"SyncID") + "\" ";
                        }

                        sLine +=  "number=\"" + mDB.sEncode(GetValue(c,"Number")) + "\" ";
                        sLine +=  " webid=\"" + GetValue(c,"webID") + "\" ";
                        sLine +=  " seen=\"" + GetValue(c,"Seen") + "\" ";
                        sLine +=  " mod=\"" + GetValue(c,"mod") + "\" ";
                        sLine +=  "/>\n";
                        sXML.append(sLine);
                    } while (c.moveToNext());
                }
            }

            /** c will always equal the Cursor from above.
             * This will check to see if the cursor is null
             * and close it if not null
             * **/
            if (c != null) {
                c.close();
            }

            sXML.append("\t</locos>\n");


            sXML.append("\t<records>\n");

            // The left join on webid adds the loco's webID, written as locoid; a record with no
            // matching loco gets an empty locoid. Rows are written in Date order.
            sSQL = "SELECT Record.*,Loco.webID FROM Record  LEFT JOIN Loco ON Loco.webid=Record.Loco ORDER BY Record.Date";
            if (bDoSync && (dtDifferential != null)) {
                sSQL = "SELECT Record.*,Loco.webID FROM Record  LEFT JOIN Loco ON Loco.webid=Record.Loco WHERE Record.mod>='"+sdf2.format(dtDifferential)+"' ORDER BY Record.Date";
            }

            Log.d("TaskBackup", sSQL);
            c = mDB.Query(sSQL);

            if (bDoSync) {
                icount = c.getCount();
                if (!bIsAutoSync) {
                    publishProgress("Sync Records: ("+icount+")");
                }
            } else {
                publishProgress("Backup Records");
            }

            iCount = 0;
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String sRecording = c.getString(c.getColumnIndex("Recording"));

                        if (sRecording == null) {
                            sRecording = "";
                        }

                        if (sRecording.trim().length() > 0) {
                            // recordings are not exported
                        } else {

                            // Optional attributes are added only when non-empty, and the flags
                            // photo, haul, hold and del only when the column reads exactly 1, so a
                            // missing attribute means empty or unset.
                            String sLine = "\t\t<record ";
                            if (bBackupToServer || bDoSync) {
                                sLine +=  "syncid=\"" + GetValue(c,"SyncID") + "\" ";
                            }
                            sLine +=  "number=\"" + mDB.sEncode(GetValue(c,"Number")) + "\" ";
                            sLine +=  "locoid=\"" + GetValue(c,"webID") + "\" ";
                            sLine +=  "date=\"" + GetValue(c,"Date") + "\" ";
                            sLine +=  "mod=\"" + GetValue(c,"mod") + "\" ";
                            //Location and note field may need to be encoded.
                            String sField = GetValue(c,"Location");

                            if (sField.length() > 0) {
                                sField = mDB.sEncode(sField);
                                sLine +=  " location=\"" + sField + "\" ";
                            }
                            // lon is written only alongside a non-empty lat, so a record with lon
                            // but no lat gets neither attribute.
                            if (GetValue(c,"lat").length() > 0) {
                                sField = GetValue(c,"lat");
                                sLine +=  " lat=\"" + sField + "\" ";
                                sField = GetValue(c,"lon");
                                sLine +=  " lon=\"" +  sField + "\" ";
                            }
                            sField = GetValue(c,"Note");
                            if (sField.length() > 0) {
                                sField = mDB.sEncode(sField);
                                sLine +=  " note=\"" + sField + "\" ";
                            }
                            sField = GetValue(c,"Photo");
                            if (sField.equalsIgnoreCase("1")) {
                                sLine +=  " photo=\"1\" ";
                            }
                            sField = GetValue(c,"Haul");
                            if (sField.equalsIgnoreCase("1")) {
                                sLine +=  " haul=\"1\" ";
                            }
                            sField = GetValue(c,"Hold");
                            if (sField.equalsIgnoreCase("1")) {
                                sLine +=  " hold=\"1\" ";
                            }
                            sField = GetValue(c,"del");
                            if (sField.equalsIgnoreCase("1")) {
                                sLine +=  " del=\"1\" ";
                            }
                            sLine += " />\n";
                            sXML.append(sLine);
                            iCount++;
                        }

                    } while (c.moveToNext());
                }

            }

            if (c != null)
                c.close();

            sXML.append("\t</records>\n");

            // reference book

            sXML.append("\t<Book>\n");

            // Reference book rows are locos with negative webid, joined through Link to class and
            // company, with deleted links excluded. They are ordered by Comp, SubComp and
            // ClassCode so that rows of one company and class arrive together for the grouping
            // below.
            sSQL = "SELECT * FROM loco  LEFT JOIN Link ON Link.Loco=Loco.webid  LEFT JOIN class on link.class=class._id LEFT JOIN comp ON class.comp=comp.compcode WHERE loco.webid<0 AND Link.del IS NULL  ORDER BY Comp,SubComp,ClassCode ";
            if (bDoSync && (dtDifferential != null)) {
                sSQL = "SELECT * FROM loco  LEFT JOIN Link ON Link.Loco=Loco.webid  LEFT JOIN class on link.class=class._id LEFT JOIN comp ON class.comp=comp.compcode WHERE loco.webid<0 AND Link.del IS NULL  AND loco.mod>='"+sdf2.format(dtDifferential)+"'  ORDER BY Comp,SubComp,ClassCode ";
            }
            Log.d("TaskBackup", sSQL);
            c = mDB.Query(sSQL);
            iCount = 0;
            // sLastComp and sLastClass name the open Company and Class elements; an empty string
            // means none is open.
            String sComp,sLastComp="";
            String sClass,sSubComp,sLastClass="";
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        sComp = GetValue(c,"Comp");
                        sClass = GetValue(c,"ClassCode");
                        sSubComp = GetValue(c,"SubComp");
                        if (sComp.length() == 0) {
                            // If we don't have company information we should not export it

                        } else {
                            // A new company closes the open Class and Company and resets
                            // sLastClass, so the first class under the new company always opens a
                            // fresh Class element, even if its code equals the previous one.
                            if (sLastComp.compareTo(sComp)!=0) {
                                if (sLastClass.length()>0) {
                                    sXML.append("\t\t</Class>\n");
                                }
                                sLastClass="";

                                if (sLastComp.length()>0) {
                                    sXML.append("\t\t</Company>\n");
                                }

                                sLastComp = sComp;
                                // <Company Code="A" >
                                String sLine = "\t\t<Company ";
                                sLine +=  "Code=\"" + mDB.sEncode(sComp) + "\" ";
                                sLine +=  ">\n";
                                sXML.append(sLine);
                            }
                            // A class change within one company closes only the Class. Example:
                            // rows (A,X), (A,Y), (B,Y) give Company A with Class X and Class Y,
                            // then Company B with a new Class Y.
                            if (sLastClass.compareTo(sClass)!=0) {
                                if (sLastClass.length()>0) {
                                    sXML.append("\t\t</Class>\n");
                                }
                                sLastClass = sClass;
                                // <Class Code="LMS 5MT 2-6-0" SubComp="">
                                String sLine = "\t\t<Class ";
                                sLine +=  "Code=\"" + mDB.sEncode(sClass) + "\" ";
                                if (sSubComp.length()>0) {
                                    sLine +=  " SubComp=\"" + mDB.sEncode(sSubComp) + "\" ";
                                }
                                sLine +=  ">\n";
                                sXML.append(sLine);
                            }

                            String sLine = "\t\t\t<Loco ";
                            sLine +=  "id=\"" + GetValue(c,"webID") + "\" ";
                            sLine +=  "Number=\"" + mDB.sEncode(GetValue(c,"Number")) + "\" ";
                            sLine +=  "Updated=\"" + GetValue(c,"updated") + "\" ";

                            String sAltNum= GetValue(c,"AltNumber");
                            // Pipe-separated alternative numbers become a comma list: "|A|B|"
                            // turns into ", A, B, ", trims to ", A, B,", and then loses its
                            // leading and trailing commas to give "A, B".
                            sAltNum = sAltNum.replace("|",", ").trim();
                            if (sAltNum.startsWith(",")) {
                                sAltNum = sAltNum.substring(1).trim();
                            }
                            if (sAltNum.endsWith(",")) {
                                sAltNum = sAltNum.substring(0, sAltNum.length()-1).trim();
                            }

                            if (GetValue(c,"Name").trim().length()>0) {
                                sLine +=  "Name=\"" + mDB.sEncode(GetValue(c,"Name")) + "\" ";
                            }
                            // The test uses the raw column, but the value written is the cleaned
                            // list built above.
                            if (GetValue(c,"AltNumber").trim().length()>0) {
                                sLine +=  "AltNumber=\"" + mDB.sEncode(sAltNum) + "\" ";
                            }
                            if (GetValue(c,"Note").trim().length()>0) {
                                sLine +=  "Note=\"" + mDB.sEncode(GetValue(c,"Note")) + "\" ";
                            }
                            // company and class done above
                            if (GetValue(c,"Form").trim().length()>0) {
                                sLine +=  "Form=\"" + mDB.sEncode(GetValue(c,"Form")) + "\" ";
                            }
                            if (GetValue(c,"Livery").trim().length()>0) {
                                sLine +=  "Livery=\"" + mDB.sEncode(GetValue(c,"Livery")) + "\" ";
                            }
                            if (GetValue(c,"Owner").trim().length()>0) {
                                sLine +=  "Owner=\"" + mDB.sEncode(GetValue(c,"Owner")) + "\" ";
                            }
                            if (GetValue(c,"Pool").trim().length()>0) {
                                sLine +=  "Pool=\"" + mDB.sEncode(GetValue(c,"Pool")) + "\" ";
                            }
                            if (GetValue(c,"Status").trim().length()>0) {
                                sLine +=  "Status=\"" + mDB.sEncode(GetValue(c,"Status")) + "\" ";
                            }
                            if (GetValue(c,"Depot").trim().length()>0) {
                                sLine +=  "Depot=\"" + mDB.sEncode(GetValue(c,"Depot")) + "\" ";
                            }
                            if (GetValue(c,"Base").trim().length()>0) {
                                sLine +=  "Base=\"" + mDB.sEncode(GetValue(c,"Base")) + "\" ";
                            }
                            if (GetValue(c,"Location").trim().length()>0) {
                                sLine +=  "Location=\"" + mDB.sEncode(GetValue(c,"Location")) + "\" ";
                            }
                            if (GetValue(c,"del").trim().length()>0) {
                                sLine +=  "Del=\"" + GetValue(c,"del") + "\" ";
                            }
                            if (GetValue(c,"mod").trim().length()>0) {
                                sLine +=  "Mod=\"" + GetValue(c,"mod") + "\" ";
                            }
                            sLine +=  " />\n";

                            sXML.append(sLine);
                            iCount++;
                        }
                    } while (c.moveToNext());
                }
            }

            if (c != null)
                c.close();

            // Closes whatever Class and Company are still open after the last row; an empty book
            // leaves both names empty, so no closing tags are written.
            if (sLastClass.length()>0) {
                sXML.append("\t\t</Class>\n");
            }

            if (sLastComp.length()>0) {
                sXML.append("\t\t</Company>\n");
            }

            sXML.append("\t</Book>\n");

            // locations


            sXML.append("\t<locations>\n");
            // Locations are always exported in full, with no differential filter and no SyncID.
            sSQL = "SELECT * FROM Locations";
            c = mDB.Query(sSQL);
            iCount = 0;


            if (bDoSync) {
                if (!bIsAutoSync) {
                    publishProgress("Sync Locations");
                }
            } else {
                publishProgress("Backup Locations");
            }

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        int location_id = c.getInt(c.getColumnIndex("_id"));
                        String sLine = "\t\t<location ";
                        sLine +=  " lat=\"" + GetValue(c,"Lat") + "\" ";
                        sLine +=  " lon=\"" + GetValue(c,"Lon") + "\" ";
                        sLine +=  " name=\"" + mDB.sEncode(GetValue(c,"Name")) + "\" ";
                        sLine +=  " mod=\"" + GetValue(c,"mod") + "\" ";
                        sLine += "/>\n";
                        sXML.append(sLine);
                    } while (c.moveToNext());
                }
            }

            if (c != null)
                c.close();

            sXML.append("\t</locations>\n");


            sXML.append("</spotlog>");

            String sXM = sXML.toString();
            // The export is posted only in server-backup or sync mode; the file copies below are
            // written in every mode.
            if (bBackupToServer || bDoSync) {

               String sURL = "https://www.logsync.example/other/spotlog/sync/backup.aspx";
                URL url=null;
                url = new URL(sURL);
                Log.d("TaskBackup",sURL);

                // POST METHOD
                try{
                    HttpURLConnection httpClient = (HttpURLConnection) url.openConnection();
                    httpClient.setDoOutput(true);
                    httpClient.setRequestMethod("POST");
                    StringBuilder result=new StringBuilder();
                    result.append(URLEncoder.encode("appid", "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(sAppID, "UTF-8"));
                    result.append("&");
                    result.append(URLEncoder.encode("key", "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(sServerKey, "UTF-8"));
                    result.append("&");
                    result.append(URLEncoder.encode("xml", "UTF-8"));
                    result.append("=");
                    // Angle brackets are swapped for %3C and %3E before form encoding, so their
                    // percent signs are encoded again and each bracket is sent as %253C or %253E.
                    result.append(URLEncoder.encode(sXM.replace("<","%3C").replace(">","%3E"), "UTF-8"));
                    // diff=True goes with every sync post, including a full one where no
                    // differential element was written.
                    if (bDoSync) {
                        result.append("&");
                        result.append(URLEncoder.encode("diff", "UTF-8"));
                        result.append("=");
                        result.append(URLEncoder.encode("True", "UTF-8"));
                    }

                    OutputStream os = httpClient.getOutputStream();
                    BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(result.toString());
                    writer.flush();
                    writer.close();
                    os.close();

                    int response=httpClient.getResponseCode();

                    String sMessage = httpClient.getResponseMessage();
                    httpClient.disconnect();
                    // Any status other than 200 leaves bSent false, which keeps DoSync from moving
                    // LastSync on.
                    bSent = (response == HttpURLConnection.HTTP_OK);
                    if (!bSent) {
                        publishError("Server backup failed: " + response + " " + sMessage);
                    }
                    Log.d("SpotLog",sMessage);
                } catch(Exception e){
                    publishError(e.toString());
                }

            }

            // save in XML file
            try {
                String fDocs = "";
                // The default folder is the parent of the public Pictures directory, used when the
                // BackupFolder preference is unset.
                fDocs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParent();

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                String sFolder = sharedPref.getString("BackupFolder",fDocs)  ;

                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
                String strdate = sdf1.format(cal.getTime());

                // The file name is the date as yyyyMMdd.xml, so a second backup on the same day
                // replaces that day's file.
                String mFileName = strdate + ".xml";
                publishProgress(sFolder);
                File file = new File(sFolder,mFileName);

                try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
                    out.write(sXM);
                }

                // Second file - overwrite
                file = new File(sFolder,"backup.xml");
                // backup.xml is rewritten on each run that reaches this point, so it holds only
                // the latest export.
                try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
                    out.write(sXM);
                }
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                publishProgress(e.toString());
            } catch (IOException e) {
                publishProgress(e.toString());
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Failures while querying or building the export land here and skip both the post and
            // the file writes; they are shown as progress messages, not through publishError.
            publishProgress(e.toString());
        }
        Log.d("TaskBackup", "End Sync");
    }

    /**
     * Returns the trimmed text of column sTerm, or "" when the cursor is null, the column is
     * missing or its value is null. For a null value, trim throws, the exception is swallowed with
     * sVal still null, and the check below turns it into "".
     */
    String GetValue(Cursor c,String sTerm){
        String sVal="";
        try {
            if (c == null)
                return "";

            int n = c.getColumnIndex(sTerm);

            if (n<0)
                return "";

            sVal = c.getString(n);
            sVal = sVal.trim();
        } catch (Exception e) {


        }
        if (sVal == null) {
            sVal = "";
        }
        return sVal;
    }

    /**
     * Shows progress on the UI thread; during auto sync only the
     * completion marker is passed on.
     */
    @Override

    protected void onProgressUpdate(String... values) {



        String sUpdate = values[0];

        if (!bIsAutoSync || (sUpdate.compareTo("#00100#")==0)) {
            pMain.ShowProgressUpdate(sUpdate);
        }
    }

    void SaveInDropBox(String sXML) {

    }


}
