/*
 * Links unlinked sightings in the Record table to entries in the Loco catalogue, as a background
 * task. doInBackground first turns GPS-only locations into place names when Wi-Fi is connected. It
 * then walks the candidate records and builds spelling variants of each number. It queries Loco
 * joined through Link, Class and Comp: a single hit goes to ProcessEntry, which links,
 * deduplicates and marks the loco seen, and several hits flag the record as ambiguous. Every
 * message passes through publishProgress to onProgressUpdate as a toast, and onPostExecute
 * refreshes the activity. ProcessEntry reads fields that doInBackground sets first, so it must
 * only run from inside that pass.
 */
package info.cyleto.spotlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Takes the calling activity as its only parameter, reports progress as String messages and
 * returns a Long result, which doInBackground sets to 0 on every path.
 */
public class TaskProcess extends AsyncTask<SpotLogActivity, String, Long> {
    /**
     * Application context taken from the activity in doInBackground and used to load string
     * resources for messages.
     */
    Context context;
    SpotLogActivity pMain;
    /**
     * Database helper borrowed from the activity; every query and update in the task goes through
     * it.
     */
    SpotLogDB mDB = null;

    /**
     * When true, the lookups also try the spaced (sNum2) and check-suffixed (sNum3) variants of a
     * number.
     */
    Boolean bShortFormUIC= false;
    /**
     * Notification level: 2 or more adds start, per-record and end messages, and above 0
     * ProcessEntry also reports where a loco was last seen.
     */
    int iPrefLevel = 1;
    /**
     * True when at least one FR company is open to matching; only then is the leading-digit
     * fallback tried for numbers that found nothing.
     */
    Boolean bMatchSNCF=false;

    @Override
    protected Long doInBackground(SpotLogActivity... Parent) {
        pMain = Parent[0];
        mDB = pMain.mDB;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(pMain);

        bShortFormUIC=sharedPref.getBoolean("pref_shortformUIC", false);

        // The level is stored as a string preference and parsed here, with "1" as the default.
        iPrefLevel =Integer.parseInt(sharedPref.getString("pref_NotificationLevel", "1") );
        Boolean bPref_AutoSync=sharedPref.getBoolean("pref_AutoSync", false);
        context= pMain.getApplicationContext();
        if (iPrefLevel>=2) {
            publishProgress("Starting Process Task");
        }
        // Place names are filled in before matching, so the duplicate check in ProcessEntry
        // compares resolved locations rather than placeholders.
        ResolveGPSLocations();
        Cursor c = null;
        Cursor c2 = null;
        try{
            // Counts FR companies whose DoNotMatch is 0 or NULL to decide whether the SNCF
            // fallback is enabled.
            int iCount=mDB.GetInt("SELECT COUNT(*) FROM comp WHERE CompCode='FR' AND (DoNotMatch = 0 OR DoNotMatch IS NULL)");
            bMatchSNCF=iCount>0;
            // A positive iProcessId limits the pass to that one record, and only if it is still
            // unlinked; otherwise every unlinked record that is not deleted, not on hold and has a
            // positive date is taken.
            if (pMain.iProcessId>0) {
                c=mDB.Query("SELECT * FROM Record WHERE (Loco IS NULL OR Loco=0) AND _id="+pMain.iProcessId);
            }
            else {
                c =  mDB.Query("SELECT * FROM Record WHERE (Loco IS NULL OR Loco=0) AND (del IS NULL OR del=0) AND (Hold is null OR Hold=0) AND date>0 ");
            }
            if (c!=null && c.moveToFirst()) {
                do {
                    int id = c.getInt(c.getColumnIndex("_id"));
                    String sNumber = c.getString(c.getColumnIndex("Number"));
                    String sCo = c.getString(c.getColumnIndex("Co"));
                    String sLocation = c.getString(c.getColumnIndex("Location"));
                    String sDate = c.getString(c.getColumnIndex("Date"));
                    String sNote = c.getString(c.getColumnIndex("Note"));
                    int iPhoto = c.getInt(c.getColumnIndex("Photo"));
                    int iHaul = c.getInt(c.getColumnIndex("Haul"));
                    String sRecording = c.getString(c.getColumnIndex("Recording"));

                    // Single quotes are doubled because these values are spliced into SQL string
                    // literals.
                    if (sCo != null) sCo = sCo.trim().replace("'", "''");
                    if (sLocation != null) sLocation.trim().replace("'", "''");
                    if (sDate != null) sDate.trim();
                    if (sNote != null)sNote.trim().replace("'", "''");
                    if (sNumber != null) sNumber = sNumber.trim().replace("'", "''");
                    // Records that carry a recording are left unlinked by this pass.
                    if (sRecording!=null && sRecording.trim().length()>0) continue; // Skip recordings

                    if (iPrefLevel>=2) {
                        publishProgress("Processing: "+sNumber);
                    }

                    // A dash in the fourth position becomes a space, e.g. "185-123" becomes "185
                    // 123".
                    if (sNumber.length()>5 && sNumber.charAt(3)=='-') {
                        sNumber = sNumber.substring(0,3) + " " + sNumber.substring(4);
                    }

                    // sNum0 keeps the number after the dash fix but before any check suffix, for
                    // the exact-match retry and for messages.
                    String sNum0 = sNumber;
                    String sNum2 = "";
                    String sNum3 = "";

                    if (sNumber.length()>5) {
                        // Applies only when the number has no dash and no space at index 3 or 4.
                        // For "123456" sNum2 is "123 456"; for a longer number the last three
                        // characters are split off, e.g. "9187001" gives "9187 001". sNum3 is
                        // sNum2 plus "-" and the check value from GetXSum.
                        if (!sNumber.contains("-") && sNumber.charAt(3)!=' ' && sNumber.charAt(4)!=' ') {
                            sNum2=sNumber.substring(0,3)+" "+sNumber.substring(3);
                            if (sNumber.length()>6) sNum2=sNumber.substring(0,sNumber.length()-3)+" "+ sNumber.substring(sNumber.length()-3);
                            String sX = mDB.GetXSum(sNum2);
                            sNum3 = sNum2+"-"+sX;
                        }
                        else {
                            // This branch handles numbers that already contain a space or dash. If
                            // the second-last character is '-', the last character is the check
                            // character as entered and is compared with the first character of
                            // GetXSum on the part before it.
                            String sNum = sNumber;
                            int iLen = sNum.length();
                            char ch = sNum.charAt(iLen - 2);
                            if (ch == '-') {
                                sNum = sNumber.substring(0, iLen - 2);
                                ch = sNumber.charAt(iLen - 1);
                            }
                            else ch = 0;
                            // Check xsum
                            String sX = mDB.GetXSum(sNum);
                            if (ch > 0 && ch != sX.charAt(0)) {
                                // A toast is shown only the first time a record is found bad;
                                // BadXSum=1 is stored, but matching still goes on.
                                if (c.getInt(c.getColumnIndex("BadXSum"))!=1)
                                    publishProgress(context.getString(R.string.bad_checksum));
                                mDB.Execute("UPDATE Record SET BadXSum=1 WHERE _id=" + id); // Just log bad xsums
                            }
                            // With no entered check character the computed one is appended, e.g.
                            // "185 123" becomes "185 123-" plus the GetXSum result.
                            if (ch == 0) {
                                sNumber = sNumber + "-" + sX;
                            }
                            sNumber = sNumber.trim();
                        }
                    }
                    String sSQL;
                    c2 = null;
                    // A company of the form "DB#42" is split into company "DB" and class id 42,
                    // and the query is restricted to that class. A non-numeric suffix throws, and
                    // the outer catch then ends the whole pass.
                    if (sCo != null && sCo.length() > 0) {
                        if (sCo.contains("#")) {
                            int iHash=sCo.indexOf("#");
                            long lClassID=Long.parseLong(sCo.substring(iHash+1).trim());
                            sCo=sCo.substring(0,iHash);
                            // Each query groups by Loco._id so a loco linked to several classes
                            // counts once, with MIN picking its lowest class id. AltNumber and
                            // Form hold pipe-delimited lists, so '%|n|%' matches one whole entry.
                            sSQL = "SELECT Loco._id,MIN(Link.Class) AS Class,webID FROM Loco LEFT JOIN Link on Link.Loco=Loco.webid LEFT JOIN Class ON Link.Class=Class._id LEFT JOIN Comp ON Class.Comp=Comp.CompCode ";
                            sSQL += " WHERE (Number LIKE '" + sNumber + "' OR AltNumber LIKE '%|" + sNumber + "|%' OR Form LIKE '%|" + sNumber + "|%' ";
                            if (bShortFormUIC) {
                                if (sNum2.length() > 0)
                                    sSQL+=" OR Number LIKE '"+sNum2+"' OR AltNumber LIKE '%|" + sNum2 + "|%' OR Form LIKE '%|" + sNum2 + "|%'  ";
                                if (sNum3.length() > 0)
                                    sSQL+=" OR Number LIKE '"+sNum3+"' OR AltNumber LIKE '%|" + sNum3 + "|%' OR Form LIKE '%|" + sNum3 + "|%'  ";
                            }
                            sSQL+= ")" ;
                            sSQL+= " AND Link.Class="+lClassID+" ";
                            sSQL+=" AND Class.Comp LIKE '"+sCo+"'";
                            sSQL+=" AND (Comp.DoNotMatch = 0 OR Comp.DoNotMatch IS NULL)";
                            sSQL+= " AND Loco.del IS NULL AND link.del IS NULL";
                            sSQL+= " GROUP BY Loco._id";
                        }
                        else {
                            sSQL = "SELECT Loco._id,MIN(Link.Class) AS Class,webID FROM Loco LEFT JOIN Link on Link.Loco=Loco.webid LEFT JOIN Class ON Link.Class=Class._id LEFT JOIN Comp ON Class.Comp=Comp.CompCode ";
                            sSQL += " WHERE (Number LIKE '" + sNumber + "' OR AltNumber LIKE '%|" + sNumber + "|%' OR Form LIKE '%|" + sNumber + "|%' ";
                            if (bShortFormUIC) {
                                if (sNum2.length() > 0)
                                    sSQL+=" OR Number LIKE '"+sNum2+"' OR AltNumber LIKE '%|" + sNum2 + "|%' OR Form LIKE '%|" + sNum2 + "|%'  ";
                                if (sNum3.length() > 0)
                                    sSQL+=" OR Number LIKE '"+sNum3+"' OR AltNumber LIKE '%|" + sNum3 + "|%' OR Form LIKE '%|" + sNum3 + "|%'  ";
                            }
                            sSQL+= ")" ;
                            // Without a hash the company alone restricts the match.
                            sSQL+=" AND Class.Comp LIKE '"+sCo+"'";
                            sSQL+=" AND (Comp.DoNotMatch = 0 OR Comp.DoNotMatch IS NULL)";
                            sSQL+= " AND Loco.del IS NULL AND link.del IS NULL";
                            sSQL+= " GROUP BY Loco._id";
                        }
                    }
                    else {
                        // With no company given, a match may come from any company that is open to
                        // matching.
                        sSQL = "SELECT Loco._id,MIN(Link.Class) AS Class,webID FROM Loco LEFT JOIN Link on Link.Loco=Loco.webid LEFT JOIN Class ON Link.Class=Class._id LEFT JOIN Comp ON Class.Comp=Comp.CompCode ";
                        sSQL+=  " WHERE (Number LIKE '" + sNumber + "' OR AltNumber LIKE '%|" + sNumber + "|%' OR Form LIKE '%|" + sNumber + "|%'  ";
                        if (bShortFormUIC) {
                            if (sNum2.length() > 0)
                                sSQL+= " OR Number LIKE '"+sNum2+"' OR AltNumber LIKE '%|" + sNum2 + "|%' OR Form LIKE '%|" + sNum2 + "|%'  ";
                            if (sNum3.length() > 0)
                                sSQL+=" OR Number LIKE '"+sNum3+"' OR AltNumber LIKE '%|" + sNum3 + "|%' OR Form LIKE '%|" + sNum3 + "|%'  ";
                        }
                        sSQL +=  ")" ;
                        sSQL+=" AND (Comp.DoNotMatch = 0 OR Comp.DoNotMatch IS NULL)";
                        sSQL+= " AND Loco.del IS NULL AND link.del IS NULL";
                        sSQL+= " GROUP BY Loco._id";
                    }
                    if (c2 != null) c2.close();
                    c2 = mDB.Query(sSQL);
                    // Exactly one row links the record; two or more mark it Ambig=1 and leave it
                    // unlinked; zero rows fall through to the retry.
                    if (c2 != null && c2.moveToFirst()) {
                        if (c2.getCount()==1) ProcessEntry(c2, c, sNumber);
                        if (c2.getCount()>1) mDB.Execute("UPDATE Record SET Ambig=1 WHERE _id="+id);
                    }
                    else { // Retry with the number as entered
                        if (sCo != null && sCo.length() > 0) {
                            sSQL = "SELECT Loco._id,MIN(Link.Class) AS Class,webID FROM Loco LEFT JOIN Link on Link.Loco=Loco.webid LEFT JOIN Class ON Link.Class=Class._id LEFT JOIN Comp ON Class.Comp=Comp.CompCode ";
                            sSQL+= " WHERE (Number='" + sNum0 + "' OR AltNumber LIKE '%|" + sNum0 + "|%' OR Form LIKE '%|" + sNum0+ "|%' ";
                            if (bShortFormUIC) {
                                sSQL+= " OR Number='"+sNum2+"' OR AltNumber LIKE '%|" + sNum2 + "|%' OR Form LIKE '%|" + sNum2 + "|%'  ";
                                sSQL+= " OR Number='"+sNum3+"' OR AltNumber LIKE '%|" + sNum3 + "|%' OR Form LIKE '%|" + sNum3 + "|%'  ";
                            }
                            sSQL+=  ")" ;
                            sSQL+=" AND Class.Comp LIKE '"+sCo+"'";
                            sSQL+=" AND (Comp.DoNotMatch = 0 OR Comp.DoNotMatch IS NULL)";
                            sSQL+= " AND Loco.del IS NULL AND link.del IS NULL";
                            sSQL+= " GROUP BY Loco._id";
                        }
                        else {
                            sSQL = "SELECT Loco._id,MIN(Link.Class) AS Class,webID FROM Loco LEFT JOIN Link on Link.Loco=Loco.webid LEFT JOIN Class ON Link.Class=Class._id LEFT JOIN Comp ON Class.Comp=Comp.CompCode ";
                            sSQL+=  " WHERE (Number='" + sNum0 + "' OR AltNumber LIKE '%|" + sNum0 + "|%'  OR Form LIKE '%|" + sNum0 + "|%'  ";
                            if (bShortFormUIC) {
                                sSQL+= " OR Number='"+sNum2+"' OR AltNumber LIKE '%|" + sNum2 + "|%'  OR Form LIKE '%|" + sNum2 + "|%'  ";
                                sSQL+= " OR Number='"+sNum3+"' OR AltNumber LIKE '%|" + sNum3 + "|%'  OR Form LIKE '%|" + sNum3 + "|%'  ";
                            }
                            sSQL +=  ")" ;
                            sSQL+=" AND (Comp.DoNotMatch = 0 OR Comp.DoNotMatch IS NULL)";
                            sSQL+= " AND Loco.del IS NULL AND link.del IS NULL";
                            sSQL+= " GROUP BY Loco._id";
                        }
                        if (c2 != null) c2.close();
                        c2 = mDB.Query(sSQL);
                        if (c2 != null && c2.moveToFirst()) {
                            if (c2.getCount()==1) ProcessEntry(c2, c, sNum0);
                            if (c2.getCount()>1) mDB.Execute("UPDATE Record SET Ambig=1 WHERE _id="+id);
                        }
                    }
                    // Runs only when the last query returned no rows, so an ambiguous result never
                    // reaches this fallback.
                    if (bMatchSNCF && sNumber.length()>4 && c2!=null && c2.getCount()==0) {  // No match so far?
                        // A leading 1, 2, 4, 5, 6 or 8 and then a following 0 are stripped, and
                        // the rest is matched exactly among FR locos; e.g. "107001" becomes
                        // "7001".
                        if (sNumber.startsWith("1") ||sNumber.startsWith("2") ||sNumber.startsWith("4") ||sNumber.startsWith("5") ||sNumber.startsWith("6") ||sNumber.startsWith("8") ) {
                            sNumber = sNumber.substring(1);
                            if (sNumber.startsWith("0")) sNumber = sNumber.substring(1);
                            sSQL = "SELECT Loco._id,MIN(Link.Class) AS Class,webID FROM Loco LEFT JOIN Link on Link.Loco=Loco.webid LEFT JOIN Class ON Link.Class=Class._id LEFT JOIN Comp ON Class.Comp=Comp.CompCode ";
                            sSQL += " WHERE Number='" + sNumber + "'";
                            sSQL+=" AND (Comp.DoNotMatch = 0 OR Comp.DoNotMatch IS NULL) AND Comp.CompCode='FR'";
                            sSQL+= " AND Loco.del IS NULL AND link.del IS NULL";
                            sSQL+= " GROUP BY Loco._id";
                            if (c2 != null) c2.close();
                            c2 = mDB.Query(sSQL);
                            if (c2 != null && c2.moveToFirst())
                                if (c2.getCount()==1) ProcessEntry(c2, c, sNum0);
                        }
                    }
                    if (c2 != null) c2.close();
                } while (c.moveToNext());
            }
            if (c!=null) c.close();
        }
        catch (Exception e) {
            publishProgress(e.toString());
            if (c2 != null) c2.close();
            if (c != null) c.close();
        }
        if (iPrefLevel >= 2) { publishProgress("End processing"); }
        return 0L;
    }

    /**
     * Does nothing unless Wi-Fi is connected. It picks records whose location is the placeholder
     * '{GPS}' or the text 'null' and reverse-geocodes their stored lat and lon into one address.
     */
    public void ResolveGPSLocations(){
        try {
            ConnectivityManager connManager = (ConnectivityManager) pMain.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi.isConnected()) {
                Geocoder gcd = new Geocoder(pMain, Locale.getDefault());
                Cursor c = mDB.Query("SELECT * FROM record WHERE location LIKE '{GPS}' OR location LIKE 'null'");
                if (c != null && c.moveToFirst()) {
                    do {
                        int iID = c.getInt(c.getColumnIndex("_id"));
                        double lat = c.getDouble(c.getColumnIndex("lat"));
                        double lon = c.getDouble(c.getColumnIndex("lon"));
                        try {
                            List<Address> addresses = gcd.getFromLocation(lat, lon, 1);
                            if (addresses.size() > 0) {
                                String sLoc = addresses.get(0).getLocality();
                                String sSubLoc = addresses.get(0).getSubLocality();
                                String sArea = addresses.get(0).getAdminArea();
                                String sSubArea = addresses.get(0).getSubAdminArea();
                                // The name is the locality, or the sublocality when there is no
                                // locality; when both exist and differ it is "sub,locality". The
                                // admin and sub-admin areas are then appended in brackets, giving
                                // e.g. "A,B[C][D]".
                                if (sLoc == null) {
                                    sLoc = (sSubLoc == null ? "" : sSubLoc);
                                } else if (sSubLoc != null && !sSubLoc.equals(sLoc))
                                    sLoc = sSubLoc + "," + sLoc;
                                if (sArea != null)
                                    sLoc += "[" + sArea + "]";
                                if (sSubArea != null)
                                    sLoc += "[" + sSubArea + "]";
                                if (sLoc != null) {

                                    String sSQL = "UPDATE record SET location='" + sLoc.replace("'", "''") + "' WHERE _id=" + iID;
                                    mDB.Execute(sSQL);
                                }

                            } else {
                                // With no address found the location becomes 'GPS', which no
                                // longer matches the selection, so the row is not sent to the
                                // geocoder again.
                                String sSQL = "UPDATE record SET location='GPS' WHERE _id=" + iID;
                                mDB.Execute(sSQL);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } while (c.moveToNext());
                }
                if (c!=null) c.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * c must sit on the sighting record and c2 on the single matching loco row. Every exception is
     * caught and published here, so callers never receive one.
     */
    protected void ProcessEntry(Cursor c2, Cursor c,String sNumber) throws ParseException {
        try {
            int id = c.getInt(c.getColumnIndex("_id"));
            String sCo = c.getString(c.getColumnIndex("Co"));
            String sLocation = c.getString(c.getColumnIndex("Location"));
            String sDate =c.getString(c.getColumnIndex("Date"));
            String sNote = c.getString(c.getColumnIndex("Note"));
            int iPhoto = c.getInt(c.getColumnIndex("Photo"));
            int iHaul = c.getInt(c.getColumnIndex("Haul"));
            if (sCo != null) sCo = sCo.trim().replace("'","''");
            if (sLocation != null) sLocation = sLocation.trim().replace("'","''");
            if (sDate != null) sDate = sDate.trim().replace("'","''");
            if (sNote != null) sNote = sNote.trim().replace("'","''");
            boolean bFirst=false;
            int iLocoID = c2.getInt(c2.getColumnIndex("Loco._id"));
            int iLocoWebID = c2.getInt(c2.getColumnIndex("webID"));
            int iClassID = c2.getInt(c2.getColumnIndex("Link.Class"));

            // A loco already marked Seen=1 counts as a repeat sighting; otherwise this record is
            // its first and is flagged for First=1.
            Cursor cursor = mDB.Query("SELECT Seen FROM Loco WHERE webid="+ iLocoWebID+" AND Seen=1");
            if (cursor != null && cursor.moveToFirst())
            {
                if (cursor != null) cursor.close();

                Cursor c3 = null;
                if (iPrefLevel>0)
                {
                    // Takes this loco's newest record, showing the time of day for today's date
                    // and the date otherwise; no message is shown when that text equals this
                    // record's date.
                    c3 = mDB.Query("SELECT Location,CASE Date(Date) WHEN Date('Now','localtime') THEN strftime('%H:%M',Date) ELSE Date(Date) END AS Time FROM Record WHERE Loco=" + iLocoWebID + " AND del IS NULL ORDER BY Date DESC");
                    if (c3.moveToFirst()) {
                        String sLoc = c3.getString(c3.getColumnIndex("Location"));
                        String sLastDate = c3.getString(c3.getColumnIndex("Time"));
                        if (sLastDate != null && sDate.compareTo(sLastDate)!=0) {

                            if (sLoc != null) {
                                publishProgress(sNumber + " last seen at " + sLoc + " on " + sLastDate);
                            }
                            else {
                                publishProgress(sNumber + " last seen on " + sLastDate);
                            }
                        }
                    }
                    if (c3 != null) c3.close();
                }

            }
            else {
                if (cursor != null) cursor.close();
                bFirst = true;
                publishProgress(context.getString(R.string.first_record_of_)+" "+sNumber);
            }

            boolean bMatchFound = false;
            sDate = sDate.trim();
            String sD2 = sDate;
            int iMatchID=-1;
            // Duplicate candidates are other undeleted records of the same loco at exactly the
            // same location string.
            String sSQL = "SELECT * FROM Record WHERE Loco=" + iLocoWebID + " AND _id<>"+id+" AND del IS NULL AND Location='" + sLocation + "'";

            Cursor cm = null;
            cm = mDB.Query(sSQL);
            if (cm != null && cm.moveToFirst()) {
                do {
                    String sD = cm.getString(cm.getColumnIndex("Date"));
                    sD = sD.trim();

                    try {
                        // Both dates are parsed as "yyyy-MM-dd HH:mm" and the absolute gap is
                        // taken in whole minutes. For 12:00 and 12:07 the gap is 7, which is under
                        // the default "dedup" window of 10, so the record counts as a duplicate.
                        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        Date dateObj = curFormater.parse(sD);
                        Date dateObj2 = curFormater.parse(sD2);
                        dateObj.toGMTString();
                        dateObj2.toGMTString();

                        long diffInMs = dateObj.getTime() - dateObj2.getTime();
                        if (diffInMs < 0) diffInMs = 0 - diffInMs;
                        int iMin = (int) (diffInMs / (60 * 1000));

                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(pMain);
                        String sDup = sharedPref.getString("dedup", "10");
                        int iDeDup = Integer.parseInt(sDup);

                        if (iMin < iDeDup) {
                            bMatchFound = true;
                            int iPhoto2 = cm.getInt(cm.getColumnIndex("Photo"));
                            if (iPhoto2 == 1) {
                                ;
                            }
                            // When several candidates fall inside the window, the last one in
                            // cursor order becomes the surviving record.
                            iMatchID = cm.getInt(cm.getColumnIndex("_id"));
                        }
                    } catch (Exception e) {
                        // A date that fails to parse only skips that candidate.
                        publishProgress(e.toString());
                    }
                } while (cm.moveToNext());
            }

            if (cm != null) cm.close();

            // Not a duplicate: the record gets the loco's webID as its link and a fresh mod
            // timestamp.
            if (!bMatchFound) {
                if (bFirst)
                    mDB.Execute("UPDATE record SET Loco=" + iLocoWebID + ",First=1,mod=datetime('now','localtime') WHERE _id=" + id);
                else
                    mDB.Execute("UPDATE record SET Loco=" + iLocoWebID + ",mod=datetime('now','localtime')  WHERE _id=" + id);
            }
            else { // Delete as a duplicate - Make sure any new data is transferred to surviving record
                // The company text is blanked when null or "null" so the message does not show it.
                if ("null".equals(sCo)) sCo="";
                if (sCo==null) sCo="";
                publishProgress(context.getString(R.string.duplicate_record_of_) +" "+ sCo + " " + sNumber);
                // The photo and haul flags and a non-empty location are copied to the surviving
                // record before this one is soft-deleted with Del=1.
                if (iPhoto>0) mDB.Execute("UPDATE Record SET Photo=1,mod=datetime('now','localtime') WHERE _id="+iMatchID);
                if (iHaul>0) mDB.Execute("UPDATE Record SET Haul=1,mod=datetime('now','localtime') WHERE _id="+iMatchID);
                if (sLocation.length()>0) mDB.Execute("UPDATE Record SET Location='"+sLocation+"',mod=datetime('now','localtime')  WHERE _id=" + iMatchID);
                mDB.Execute("UPDATE Record SET Del=1 ,mod=datetime('now','localtime')  WHERE _id=" + id);
            }
            // The loco is marked seen even when the record was a duplicate; its photo and haul
            // flags only ever get set here, never cleared.
            mDB.Execute("UPDATE LOCO SET Seen=1,mod=datetime('now','localtime')  WHERE webid=" + iLocoWebID);
            if (iPhoto > 0) mDB.Execute("UPDATE LOCO SET Photo=1,mod=datetime('now','localtime')  WHERE webid=" + iLocoWebID);
            if (iHaul > 0) mDB.Execute("UPDATE LOCO SET Haul=1,mod=datetime('now','localtime')  WHERE webid=" + iLocoWebID);
            mDB.UpdateClassSeenFromLocoWebID(iLocoWebID);

            // After a first sighting the class counts as cleared when no undeleted, linked loco in
            // it remains unseen.
            if (bFirst) {
                int iCount=mDB.GetInt("SELECT COUNT(*) FROM Link JOIN Loco ON Link.Loco=Loco.webid WHERE Link.Class="+iClassID+" AND Link.del IS NULL AND Loco.del IS NULL AND (Seen<1 OR Seen IS NULL)");
                if (iCount<1) {
                    publishProgress("Class cleared");
                }
            }

            mDB.UpdateFirstFlagFromLocoWebID(iLocoWebID);
        }
        catch (Exception e) {
            publishProgress(e.toString());
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        String sUpdate = values[0];
        Toast toast = Toast.makeText(pMain.getApplicationContext(),sUpdate, Toast.LENGTH_LONG);
        View toastView = toast.getView();

        //Gets the TextView from the Toast so it can be edited
        TextView text = (TextView) toastView.findViewById(android.R.id.message);
        text.setTextColor(Color.GREEN);
        toast.show();
    }

    @Override
    protected void onPostExecute(Long result) {
        pMain.Refresh();
        pMain.OnProcessFinished();
    }
}
