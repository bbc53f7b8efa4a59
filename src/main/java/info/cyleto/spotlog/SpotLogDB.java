package info.cyleto.spotlog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import info.cyleto.spotlog.adapter.Globals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The app's database, SpotLog.db: the reference book downloaded as datasets, the user's records
 * (sightings) and the app's own settings.
 */
public class SpotLogDB extends Database
{
	/*
	 * Schema (tables and columns as the code reads them; every date is local time text
	 * "yyyy-MM-dd HH:mm:ss", as datetime('now','localtime') gives; "|a|b|" lists are matched with
	 * LIKE '%|x|%'):
	 * app        item, val. Items: ver (versionName), dbver and links (DoDBUpGrade done), appid
	 *            (random UUID made once), device (Build.MODEL), dbtab ('1' after the "Show DB"
	 *            note), draftsets (the whole note "DraftSets=..."), LastSync, SyncStart, SyncEnd,
	 *            BackupStart, BackupEnd.
	 * DataSet    Country, CompCode, CompName, updated (server's Updated), download (when last
	 *            loaded, NULL = not loaded), fetch (0/NULL nothing, 1 get updates since download,
	 *            2 full download). No column "status": TaskCheckDataSets uses that name as an alias.
	 * Comp       CompCode (the key others use), CompName, Country, Note, Sorting (ORDER BY list for
	 *            its classes, "num" = Num0), DoNotMatch (1 = TaskProcess skips it), hide (1 = hidden).
	 * Class      ClassCode (must stay column 1: FragBook binds it by position), Comp (= Comp.CompCode,
	 *            text), SubComp (banner text, may hold {..} parts), Note, Desc, Photo (path under the
	 *            files dir, NULL = symbol), Total (live locos linked), Seen (those with Loco.Seen>0),
	 *            Num0 / Num1 (lowest / highest loco number, text).
	 * ClassInfo  Class (= Class._id), Name, Value.
	 * Loco       webID (the loco's id everywhere: Record.Loco and Link.Loco hold it; own book entries
	 *            have webID < 0), Number, AltNumber and Form ("|a|b|"), Name, Status ('X' or '(X)' =
	 *            scrapped), Livery, Pool, Depot, Owner (codes, see Codes), Base, Location, Note,
	 *            updated (server's Updated, or when edited), mod (when the user last changed it),
	 *            del (1 = deleted from the dataset), Seen (1 from a live record, 2 marked seen,
	 *            -1 marked unseen, NULL never seen), Photo / Haul (1 when a live record has it, else
	 *            NULL), SyncID ("appval:_id" given at sync), diff (what the last load changed, shown
	 *            by ActivityUpdates).
	 * Link       Loco (= Loco.webID), Class (= Class._id), PNumber (number shown in that class
	 *            instead of Loco.Number, usually NULL), del (1 = loco removed from that class).
	 *            A loco may be linked to several classes.
	 * Record     Number (as typed), Loco (= Loco.webID; NULL or 0 = not matched yet, listed on the
	 *            NotePad), Date (sighting time; '-1' while the EditTime picker is open), Location,
	 *            Co (company code typed, or "Co#classid"), Note, Photo, Haul, Hold (1 = not processed),
	 *            lat, lon (lower case: TaskProcess and TaskBackup read them so), Recording (audio file
	 *            name; such rows have no Number), BadXSum, Ambig,
	 *            First (1 = the loco's first sighting), del (1 = deleted; most queries use
	 *            del IS NULL), mod (last change, for differential backup), SyncID.
	 * Locations  Lat, Lon, Name, mod: named places for AutoLoc.
	 * Codes      Cat (Livery, Depot, Owner, Pool, Status), Code, Description.
	 * Message    MsgID (server's id), Message (HTML), done (1 = shown).
	 */

	/**
	 * DBHelper runs this one statement when the file is created (execSQL runs a single statement);
	 * DoDBChecksAndUpgrades then adds every other table and column.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS app (_id integer primary key autoincrement, item TEXT, val TEXT)";

	/**
	 * TaskFetch sets it from pref_NotificationLevel before each Parse: at 2 and above Parse
	 * reports more of its progress.
	 */
	public int iPrefLevel = 1;

	public SpotLogDB(Context context)
	{
		super(context, "SpotLog.db", 1, DATABASE_CREATE);
	}

	/**
	 * Gives every table the columns the app reads and writes, and the app items appid and device.
	 * Runs on every open, so an older file gets the new columns. Columns are added in the order
	 * listed: FragBook reads the Class list's column 1 as ClassCode.
	 */
	@Override
	public void DoDBChecksAndUpgrades()
	{
		String[][] Tables = {
			{"app", "item", "", "val", ""},
			{"DataSet", "Country", "", "CompCode", "", "CompName", "", "updated", "", "download", "", "fetch", "int"},
			{"Comp", "CompCode", "", "CompName", "", "Country", "", "Note", "", "Sorting", "", "DoNotMatch", "int", "hide", "int"},
			{"Class", "ClassCode", "", "Comp", "", "SubComp", "", "Note", "", "Desc", "", "Photo", "",
				"Total", "int", "Seen", "int", "Num0", "", "Num1", ""},
			{"ClassInfo", "Class", "int", "Name", "", "Value", ""},
			{"Loco", "webID", "int", "Number", "", "AltNumber", "", "Name", "", "Status", "", "Livery", "",
				"Pool", "", "Depot", "", "Base", "", "Location", "", "Owner", "", "Form", "", "Note", "",
				"updated", "", "mod", "", "del", "int", "Seen", "int", "Photo", "int", "Haul", "int",
				"SyncID", "", "diff", ""},
			{"Link", "Loco", "int", "Class", "int", "PNumber", "", "del", "int"},
			{"Record", "Number", "", "Loco", "int", "Date", "", "Location", "", "Co", "", "Note", "",
				"Photo", "int", "Haul", "int", "Hold", "int", "lat", "int", "lon", "int", "Recording", "",
				"BadXSum", "int", "Ambig", "int", "First", "int", "del", "int", "mod", "", "SyncID", ""},
			{"Locations", "Lat", "int", "Lon", "int", "Name", "", "mod", ""},
			{"Codes", "Cat", "", "Code", "", "Description", ""},
			{"Message", "MsgID", "", "Message", "", "done", "int"}
		};
		for (String[] Table : Tables)
		{
			for (int n = 1; n < Table.length; n += 2) CheckCreateColumn(Table[0], Table[n], Table[n + 1], "");
		}
		if (GetAppValue("appid").length() == 0) AddOrUpdateAppValue("appid", UUID.randomUUID().toString());
		AddOrUpdateAppValue("device", Build.MODEL);
	}

	/**
	 * The val of the first app row with that item, or "" when there is none.
	 */
	public String GetAppValue(String sItem)
	{
		String sVal = "";
		Cursor c = db.rawQuery("SELECT val FROM app WHERE item=? ORDER BY _id", new String[] {sItem});
		if (c.moveToFirst() && !c.isNull(0)) sVal = c.getString(0);
		c.close();
		return sVal;
	}

	/**
	 * Sets the app item to sVal, adding the row when it is missing.
	 */
	public void AddOrUpdateAppValue(String sItem, String sVal)
	{
		ContentValues cv = new ContentValues();
		cv.put("val", sVal);
		if (db.update("app", cv, "item=?", new String[] {sItem}) == 0)
		{
			cv.put("item", sItem);
			db.insert("app", null, cv);
		}
	}

	/**
	 * One-off move of an old database to the Link table layout. Leaves app items dbver and links
	 * set, so SpotLogActivity does not call it again.
	 */
	public void DoDBUpGrade()
	{
		boolean bOldLinks = false;
		try
		{
			// Before the Link table a loco held its one class in Loco.Class.
			db.rawQuery("SELECT Class FROM Loco LIMIT 1", null).close();
			bOldLinks = true;
		}
		catch (Exception e)
		{
		}
		if (bOldLinks) db.execSQL("INSERT INTO Link (Loco,Class) SELECT webID,Class FROM Loco WHERE Class IS NOT NULL"
				+ " AND NOT EXISTS (SELECT _id FROM Link WHERE Link.Loco=Loco.webID AND Link.Class=Loco.Class)");
		AddOrUpdateAppValue("dbver", "25");
		AddOrUpdateAppValue("links", "1");
	}

	/**
	 * The Description of the code sCode in category sCat (Livery, Depot, Owner, Pool, Status), or
	 * "" when there is none.
	 */
	public String getCodeDefintion(String sCat, String sCode)
	{
		String sDef = "";
		Cursor c = db.rawQuery("SELECT Description FROM Codes WHERE Cat=? COLLATE NOCASE AND Code=? COLLATE NOCASE",
				new String[] {sCat, sCode.trim()});
		if (c.moveToFirst() && !c.isNull(0)) sDef = c.getString(0).trim();
		c.close();
		return sDef;
	}

	/**
	 * sText without its {...} parts, e.g. "Class 37{a}" gives "Class 37".
	 */
	public String sRemoveBraces(String sText)
	{
		if (sText == null) return "";
		// An unclosed "{" drops the rest of the text.
		return sText.replaceAll("\\{[^}]*\\}?", "").trim();
	}

	/**
	 * The UIC check digit of the digits in sNumber, as one character, e.g. "123 456" gives "6".
	 */
	public String GetXSum(String sNumber)
	{
		int iSum = 0;
		int iWeight = 2;
		for (int n = sNumber.length() - 1; n >= 0; n--)
		{
			char ch = sNumber.charAt(n);
			if (ch < '0' || ch > '9') continue;
			int iProduct = (ch - '0') * iWeight;
			iSum += iProduct / 10 + iProduct % 10;
			iWeight = 3 - iWeight;
		}
		return "" + (10 - iSum % 10) % 10;
	}

	/**
	 * sText ready to go into an XML attribute: & < > " ' and every character outside printable
	 * ASCII become &#N;.
	 */
	public String sEncode(String sText)
	{
		if (sText == null) return "";
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < sText.length(); n += Character.charCount(sText.codePointAt(n)))
		{
			int ch = sText.codePointAt(n);
			if (ch < 0x20 || ch > 0x7e || "&<>\"'".indexOf(ch) >= 0) sb.append("&#").append(ch).append(';');
			else sb.append((char) ch);
		}
		return sb.toString();
	}

	// "GetAttr" returns an empty string, instead of a thrown exception.
	public String GetAttr(Node xNode, String sAttr)
	{
		// Returns the trimmed value, or "" when the node, its attributes or the named attribute is
		// null.
		String sVal = "";
		try
		{
			if(xNode!=null && xNode.getAttributes() != null )
				if (xNode.getAttributes().getNamedItem(sAttr) != null )
					sVal = xNode.getAttributes().getNamedItem(sAttr).getTextContent();		
		} catch (Exception e)
		{
			
		}
		return sVal.trim();		
	}

	/**
	 * Loads any document the app reads (dataset export, catalogue, backup file, sync fetch,
	 * ActivityAddBook's Definition), element by element in document order:
	 * Company -> Comp, Class -> Class, Info -> ClassInfo, Loco -> Loco and its Link to the class
	 * around it, Code -> Codes, DataSet -> DataSet, Message -> Message, record -> Record,
	 * location -> Locations; the seen marks of loco elements go on last, so they reach own book
	 * entries that come later in a backup. What the user set on a loco (Seen, Photo, Haul) stays.
	 * With bSync a record is found by its syncid, del="1" deletes it, and an older change does not
	 * overwrite a newer one here; the locos it touched get their Seen, Photo, Haul, First and class
	 * counts again. Without bSync a record with the same number and date is updated, not added
	 * again. The classes loaded get their counts.
	 */
	public void Parse(Document doc, TaskasyncFetch task, boolean bSync)
	{
		if (doc == null) return;
		Globals g = Globals.getInstance();
		String sNow = GetNow();
		Set<Integer> lClasses = new LinkedHashSet<Integer>();
		Set<Integer> lLocos = new LinkedHashSet<Integer>();
		List<Element> lMarks = new ArrayList<Element>();
		Node xClass = null;
		int iClass = -1;
		String sClass = "";
		int iLocos = 0;
		int iRecords = 0;
		String sError = "";
		NodeList xAll = doc.getElementsByTagName("*");
		db.beginTransaction();
		try
		{
			for (int n = 0; n < xAll.getLength(); n++)
			{
				Element x = (Element) xAll.item(n);
				String sNode = x.getNodeName();
				try
				{
					if (sNode.equals("Company"))
					{
						ParseCompany(x);
						if (task != null && iPrefLevel >= 2) task.PublishProgress("Loading " + GetAttr(x, "Code"));
					}
					else if (sNode.equals("Class"))
					{
						xClass = x;
						iClass = ParseClass(x);
						sClass = GetAttr(x, "Code");
						lClasses.add(iClass);
					}
					else if (sNode.equals("Info") && x.getParentNode() == xClass) ParseInfo(x, iClass);
					else if (sNode.equals("Loco"))
					{
						ParseLoco(x, x.getParentNode() == xClass ? iClass : -1, sNow);
						iLocos++;
						g.sParseProgress = "Loading " + sClass + " (" + iLocos + " locos)";
					}
					else if (sNode.equals("Code")) ParseCode(x);
					else if (sNode.equals("DataSet")) ParseDataSet(x);
					else if (sNode.equals("Message")) ParseMessage(x);
					else if (sNode.equals("loco")) lMarks.add(x);
					else if (sNode.equals("record"))
					{
						lLocos.add(ParseRecord(x, bSync));
						iRecords++;
					}
					else if (sNode.equals("location")) ParseLocation(x, bSync);
				}
				catch (Exception e)
				{
					if (sError.length() == 0) sError = sNode + " " + GetAttr(x, "id") + GetAttr(x, "number") + ": " + e.toString();
				}
				// Commit now and then, so other readers are not held up for a whole dataset.
				if (n % 500 == 499)
				{
					db.setTransactionSuccessful();
					db.endTransaction();
					db.beginTransaction();
				}
			}
			for (Element x : lMarks) lLocos.add(ParseMark(x, bSync));
			for (int iClassID : lClasses) UpdateClassCounts("_id=?", new String[] {"" + iClassID});
			lLocos.remove(0);
			if (bSync)
			{
				for (int iLocoWebID : lLocos)
				{
					UpdateLocoSeenFromLocoWebID(iLocoWebID);
					UpdatePhotoHaulFromLocoWebID(iLocoWebID);
					UpdateFirstFlagFromLocoWebID(iLocoWebID);
					UpdateClassSeenFromLocoWebID(iLocoWebID);
				}
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		if (iLocos > 0) g.sParseProgress = "Loaded " + iLocos + " locos";
		if (task != null)
		{
			if (sError.length() > 0) task.publishError(sError);
			if (iPrefLevel >= 1 && iLocos + iRecords > 0) task.PublishProgress("Loaded " + iLocos + " locos, " + iRecords + " records");
		}
	}

	/**
	 * Asks the server for its list of datasets and messages and loads it with Parse.
	 */
	public void FetchUpdates() throws ParserConfigurationException, URISyntaxException, IOException, SAXException
	{
		String sURL = "http://www.trainsite.example/other/locolist/datasets.aspx?appid=" + URLEncoder.encode(GetAppValue("appid"), "UTF-8")
				+ "&device=" + URLEncoder.encode(GetAppValue("device"), "UTF-8")
				+ "&ver=" + URLEncoder.encode(GetAppValue("ver"), "UTF-8")
				+ "&draftsets=" + URLEncoder.encode(GetAppValue("draftsets"), "UTF-8");
		URLConnection uc = new URI(sURL).toURL().openConnection();
		uc.setDoInput(true);
		StringBuilder sb = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));
		try
		{
			String sLine;
			while ((sLine = in.readLine()) != null) sb.append(sLine).append('\n');
		}
		finally
		{
			in.close();
		}
		Parse(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(sb.toString()))), null, false);
	}

	private String GetNow()
	{
		Cursor c = db.rawQuery("SELECT datetime('now','localtime')", null);
		c.moveToFirst();
		String sNow = c.getString(0);
		c.close();
		return sNow;
	}

	/**
	 * The _id of the first row of sTable matching sWhere, or -1.
	 */
	private int FindID(String sTable, String sWhere, String... Args)
	{
		int id = -1;
		Cursor c = db.rawQuery("SELECT _id FROM " + sTable + " WHERE " + sWhere, Args);
		if (c.moveToFirst()) id = c.getInt(0);
		c.close();
		return id;
	}

	/**
	 * Puts the attribute's value into cv under sCol when the element has that attribute.
	 */
	private void PutAttr(ContentValues cv, String sCol, Element x, String sAttr)
	{
		if (x.hasAttribute(sAttr)) cv.put(sCol, GetAttr(x, sAttr));
	}

	/**
	 * Adds the row when sWhere finds none, else updates the row found; returns its _id.
	 */
	private int AddOrUpdate(String sTable, ContentValues cv, String sWhere, String... Args)
	{
		int id = FindID(sTable, sWhere, Args);
		if (id < 0) id = (int) db.insert(sTable, null, cv);
		else db.update(sTable, cv, "_id=?", new String[] {"" + id});
		return id;
	}

	/**
	 * A list such as "a, b" or "|a|b|" as "|a|b|"; "" when it is empty.
	 */
	private String sBars(String sList)
	{
		String sBars = "";
		for (String s : sList.split("[,|]")) if (s.trim().length() > 0) sBars += "|" + s.trim();
		return sBars.length() > 0 ? sBars + "|" : "";
	}

	/**
	 * Company: only the attributes given change an existing row (a backup's Book gives only Code).
	 */
	private void ParseCompany(Element x)
	{
		String sCode = GetAttr(x, "Code");
		ContentValues cv = new ContentValues();
		cv.put("CompCode", sCode);
		// ActivityAddBook names a company by its code: that keeps the name already held.
		if (!GetAttr(x, "Name").equals(sCode)) PutAttr(cv, "CompName", x, "Name");
		PutAttr(cv, "Country", x, "Country");
		PutAttr(cv, "Note", x, "Note");
		PutAttr(cv, "Sorting", x, "Sorting");
		if (FindID("Comp", "CompCode=?", sCode) < 0)
		{
			// The book lists companies by country and cannot show a NULL one.
			if (!cv.containsKey("CompName")) cv.put("CompName", sCode);
			if (!cv.containsKey("Country"))
			{
				Cursor c = db.rawQuery("SELECT Country FROM DataSet WHERE CompCode=? AND Country IS NOT NULL", new String[] {sCode});
				cv.put("Country", c.moveToFirst() ? c.getString(0) : "");
				c.close();
			}
		}
		AddOrUpdate("Comp", cv, "CompCode=?", sCode);
	}

	/**
	 * Class of the Company around it, found by Comp, ClassCode and SubComp ("" when none).
	 */
	private int ParseClass(Element x)
	{
		String sComp = GetAttr(x.getParentNode(), "Code");
		String sCode = GetAttr(x, "Code");
		String sSubComp = GetAttr(x, "SubComp");
		ContentValues cv = new ContentValues();
		cv.put("Comp", sComp);
		cv.put("ClassCode", sCode);
		cv.put("SubComp", sSubComp);
		PutAttr(cv, "Note", x, "Note");
		PutAttr(cv, "`Desc`", x, "Desc");
		return AddOrUpdate("Class", cv, "Comp=? AND ClassCode=? AND IFNULL(SubComp,'')=?", sComp, sCode, sSubComp);
	}

	private void ParseInfo(Element x, int iClass)
	{
		String sName = GetAttr(x, "Name");
		ContentValues cv = new ContentValues();
		cv.put("Class", iClass);
		cv.put("Name", sName);
		cv.put("Value", GetAttr(x, "Value"));
		AddOrUpdate("ClassInfo", cv, "Class=? AND Name=?", "" + iClass, sName);
	}

	private static final String[] LocoFields = {"Number", "AltNumber", "Name", "Status", "Livery", "Pool", "Depot", "Base",
			"Location", "Owner", "Form", "Note", "del"};

	/**
	 * Loco by webID (id): the book fields as given (missing ones empty), Updated, Mod and Del; diff
	 * says what changed. Seen, Photo and Haul are left alone. ActivityAddBook's locos come with
	 * mod = datetime('now',...) and are stamped sNow.
	 */
	private void ParseLoco(Element x, int iClass, String sNow)
	{
		String sMod = GetAttr(x, x.hasAttribute("Mod") ? "Mod" : "mod");
		int iWebID = Integer.parseInt(GetAttr(x, "id"));
		if (sMod.startsWith("datetime(")) sMod = sNow;
		ContentValues cv = new ContentValues();
		for (String sField : LocoFields)
		{
			String sVal = GetAttr(x, sField.equals("del") ? "Del" : sField);
			if (sField.equals("AltNumber") || sField.equals("Form")) sVal = sBars(sVal);
			if (sField.equals("del")) sVal = sVal.length() > 0 && !sVal.equals("0") ? "1" : "";
			// Only del is NULL when missing: the book's "status !='X'" and the loco editor read the others as text.
			if (sVal.length() > 0 || !sField.equals("del")) cv.put(sField, sVal);
			else cv.putNull(sField);
		}
		if (GetAttr(x, "Updated").length() > 0) cv.put("updated", GetAttr(x, "Updated"));
		if (sMod.length() > 0) cv.put("mod", sMod);
		Cursor c = db.rawQuery("SELECT * FROM Loco WHERE webID=?", new String[] {"" + iWebID});
		if (c.moveToFirst())
		{
			String sDiff = "";
			for (String sField : LocoFields)
			{
				String sOld = c.getString(c.getColumnIndex(sField));
				String sNew = cv.getAsString(sField);
				if (sOld == null ? sNew != null : !sOld.equals(sNew)) sDiff += ", " + sField + " " + (sNew == null ? "-" : sNew);
			}
			if (sDiff.length() > 0) cv.put("diff", c.isNull(c.getColumnIndex("Number")) ? "New" : sDiff.substring(2));
			db.update("Loco", cv, "_id=?", new String[] {c.getString(c.getColumnIndex("_id"))});
		}
		else
		{
			cv.put("webID", iWebID);
			cv.put("diff", "New");
			db.insert("Loco", null, cv);
		}
		c.close();
		if (iClass > 0 && FindID("Link", "Loco=? AND Class=?", "" + iWebID, "" + iClass) < 0)
		{
			cv = new ContentValues();
			cv.put("Loco", iWebID);
			cv.put("Class", iClass);
			db.insert("Link", null, cv);
		}
	}

	private void ParseCode(Element x)
	{
		String sCat = GetAttr(x, "Cat");
		String sCode = GetAttr(x, "Code");
		ContentValues cv = new ContentValues();
		cv.put("Cat", sCat);
		cv.put("Code", sCode);
		cv.put("Description", GetAttr(x, "Description"));
		AddOrUpdate("Codes", cv, "Cat=? AND Code=?", sCat, sCode);
	}

	/**
	 * Catalogue entry by Country and CompCode; fetch and download stay as they are.
	 */
	private void ParseDataSet(Element x)
	{
		String sCountry = GetAttr(x, "Country");
		String sCode = GetAttr(x, "CompCode");
		ContentValues cv = new ContentValues();
		cv.put("Country", sCountry);
		cv.put("CompCode", sCode);
		PutAttr(cv, "CompName", x, "CompName");
		PutAttr(cv, "updated", x, "Updated");
		AddOrUpdate("DataSet", cv, "Country=? AND CompCode=?", sCountry, sCode);
	}

	/**
	 * A message is added once (by its id), unread; a shown one stays shown.
	 */
	private void ParseMessage(Element x)
	{
		String sID = GetAttr(x, "id");
		String sMessage = x.getTextContent().trim();
		if (FindID("Message", sID.length() > 0 ? "MsgID=?" : "Message=?", sID.length() > 0 ? sID : sMessage) >= 0) return;
		ContentValues cv = new ContentValues();
		cv.put("MsgID", sID);
		cv.put("Message", sMessage);
		db.insert("Message", null, cv);
	}

	/**
	 * A backup's or sync's record; returns its loco's webID (0 when none).
	 */
	private int ParseRecord(Element x, boolean bSync)
	{
		String sSyncID = GetAttr(x, "syncid");
		String sNumber = GetAttr(x, "number");
		String sDate = GetAttr(x, "date");
		String sMod = GetAttr(x, "mod");
		String sLoco = GetAttr(x, "locoid");
		int iLoco = sLoco.length() > 0 ? Integer.parseInt(sLoco) : 0;
		int id = bSync && sSyncID.length() > 0 ? FindID("Record", "SyncID=?", sSyncID) : FindID("Record", "Number=? AND Date=?", sNumber, sDate);
		if (GetAttr(x, "del").equals("1"))
		{
			if (bSync && id >= 0) db.delete("Record", "_id=?", new String[] {"" + id});
			return iLoco;
		}
		// A change made here after the incoming one stays.
		if (bSync && id >= 0 && sMod.length() > 0 && FindID("Record", "_id=? AND mod>?", "" + id, sMod) >= 0) return 0;
		ContentValues cv = new ContentValues();
		cv.put("Number", sNumber);
		if (iLoco != 0) cv.put("Loco", iLoco);
		else cv.putNull("Loco");
		cv.put("Date", sDate);
		if (sMod.length() > 0) cv.put("mod", sMod);
		if (sSyncID.length() > 0) cv.put("SyncID", sSyncID);
		PutAttr(cv, "Location", x, "location");
		PutAttr(cv, "Note", x, "note");
		if (x.hasAttribute("lat")) cv.put("Lat", Double.parseDouble(GetAttr(x, "lat")));
		if (x.hasAttribute("lon")) cv.put("Lon", Double.parseDouble(GetAttr(x, "lon")));
		cv.put("Photo", GetAttr(x, "photo").equals("1") ? 1 : 0);
		cv.put("Haul", GetAttr(x, "haul").equals("1") ? 1 : 0);
		cv.put("Hold", GetAttr(x, "hold").equals("1") ? 1 : 0);
		if (id < 0) db.insert("Record", null, cv);
		else db.update("Record", cv, "_id=?", new String[] {"" + id});
		return iLoco;
	}

	/**
	 * A backup's or sync's seen mark (2 or -1) on the loco with that webid; returns the webid when
	 * the loco took it or a bare row was made for it, else 0.
	 */
	private int ParseMark(Element x, boolean bSync)
	{
		String sWebID = GetAttr(x, "webid");
		String sSeen = GetAttr(x, "seen");
		String sMod = GetAttr(x, "mod");
		if (sWebID.length() == 0) return 0;
		ContentValues cv = new ContentValues();
		if (sSeen.length() > 0) cv.put("Seen", Integer.parseInt(sSeen));
		else cv.putNull("Seen");
		if (sMod.length() > 0) cv.put("mod", sMod);
		String sWhere = "webID=?";
		String[] Args = {sWebID};
		if (bSync && sMod.length() > 0)
		{
			sWhere += " AND (mod IS NULL OR mod<=?)";
			Args = new String[] {sWebID, sMod};
		}
		if (db.update("Loco", cv, sWhere, Args) > 0) return Integer.parseInt(sWebID);
		if (FindID("Loco", "webID=?", sWebID) >= 0) return 0;
		// The mark of a loco whose set is not loaded yet waits in a bare row, which the set's
		// download fills in, keeping the mark as it keeps Seen.
		cv.put("webID", Integer.parseInt(sWebID));
		db.insert("Loco", null, cv);
		return Integer.parseInt(sWebID);
	}

	/**
	 * A named place, found by its coordinates.
	 */
	private void ParseLocation(Element x, boolean bSync)
	{
		String sLat = GetAttr(x, "lat");
		String sLon = GetAttr(x, "lon");
		String sMod = GetAttr(x, "mod");
		if (sLat.length() == 0 || sLon.length() == 0) return;
		int id = FindID("Locations", "Lat=? AND Lon=?", sLat, sLon);
		if (bSync && id >= 0 && sMod.length() > 0 && FindID("Locations", "_id=? AND mod>?", "" + id, sMod) >= 0) return;
		ContentValues cv = new ContentValues();
		cv.put("Lat", Double.parseDouble(sLat));
		cv.put("Lon", Double.parseDouble(sLon));
		cv.put("Name", GetAttr(x, "name"));
		if (sMod.length() > 0) cv.put("mod", sMod);
		if (id < 0) db.insert("Locations", null, cv);
		else db.update("Locations", cv, "_id=?", new String[] {"" + id});
	}

	// ---- book logic ----

	/**
	 * Gives the loco's earliest live record First=1 and clears First on its other records.
	 */
	public void UpdateFirstFlagFromLocoWebID(int iLocoWebID)
	{
		UpdateFirst(" AND Loco=?", new String[] {"" + iLocoWebID});
	}

	/**
	 * A live record makes the loco seen (1), also over an older mark; with none left, a Seen of 1
	 * goes back to NULL while the marks 2 and -1 stay.
	 */
	public void UpdateLocoSeenFromLocoWebID(int iLocoWebID)
	{
		UpdateLocoSeen(" AND webID=?", new Object[] {iLocoWebID}, true);
	}

	/**
	 * Loco.Photo and Loco.Haul become 1 when a live record of the loco has them, else NULL.
	 */
	public void UpdatePhotoHaulFromLocoWebID(int iLocoWebID)
	{
		UpdateLocoPhotoHaul(" AND webID=?", new Object[] {iLocoWebID});
	}

	/**
	 * Recounts Total, Seen, Num0 and Num1 of every class the loco is linked to.
	 */
	public void UpdateClassSeenFromLocoWebID(int iLocoWebID)
	{
		UpdateClassCounts("_id IN (SELECT Class FROM Link WHERE Loco=?)", new String[] {"" + iLocoWebID});
	}

	/**
	 * As UpdateClassSeenFromLocoWebID, for the loco with that Loco._id.
	 */
	public void UpdateClassCountsFromLoco_ID(int iLocoID)
	{
		UpdateClassCounts("_id IN (SELECT Class FROM Link WHERE Loco IN (SELECT webID FROM Loco WHERE _id=?))", new String[] {"" + iLocoID});
	}

	/**
	 * First for every loco's records, then what DoBackgroundUpgrades does.
	 */
	public void DoFirstAndPhoto()
	{
		UpdateFirst("", new String[0]);
		DoBackgroundUpgrades();
	}

	/**
	 * Seen, Photo and Haul of every loco from the live records (the marks 2 and -1 stay), then
	 * Total, Seen, Num0 and Num1 of every class. A loco loaded after its records (an import before
	 * the dataset, a set deleted and loaded again) gets its tick here.
	 */
	public void DoBackgroundUpgrades()
	{
		UpdateLocoSeen("", new Object[0], false);
		UpdateLocoPhotoHaul("", new Object[0]);
		UpdateClassCounts(null, null);
	}

	/**
	 * Removes a company with its classes from the book and lists its dataset as not loaded again.
	 * Records keep their Loco webID, so they link up again when the set is loaded again.
	 */
	public void DeleteSet(String sCompCode, String sCompID, Activity activity)
	{
		try
		{
			DropClasses("Comp=?", sCompCode);
			db.delete("Comp", "_id=? OR CompCode=?", new String[] {sCompID, sCompCode});
			ContentValues cv = new ContentValues();
			cv.putNull("download");
			cv.put("fetch", 0);
			db.update("DataSet", cv, "CompCode=?", new String[] {sCompCode});
			// The book's delete dialog does not requery its list itself.
			if (activity instanceof SpotLogActivity)
			{
				for (android.support.v4.app.Fragment f : ((SpotLogActivity) activity).getSupportFragmentManager().getFragments())
				{
					if (f instanceof FragBook && f.isResumed()) ((FragBook) f).Refresh();
				}
			}
		}
		catch (Exception e)
		{
			android.widget.Toast.makeText(activity, e.toString(), android.widget.Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Removes one class, its info and the locos linked to no other class from the book.
	 */
	public void DeleteClass(int iClassID, Activity activity)
	{
		try
		{
			DropClasses("_id=?", "" + iClassID);
		}
		catch (Exception e)
		{
			android.widget.Toast.makeText(activity, e.toString(), android.widget.Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Takes the loco out of the class (Link.del=1). An own book entry (webID < 0) in no other class
	 * gets Loco.del=1 and a new mod instead: the backup writes it with Del, so a sync passes the
	 * delete on. Its records stay.
	 */
	public void DeleteLoco(int iLocoWebID, int iClassID, Activity activity)
	{
		try
		{
			String[] Args = {"" + iLocoWebID, "" + iClassID};
			int iOther = 0;
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM Link WHERE Loco=? AND Class<>? AND del IS NULL", Args);
			if (c.moveToFirst()) iOther = c.getInt(0);
			c.close();
			if (iLocoWebID < 0 && iOther == 0)
			{
				db.execSQL("UPDATE Loco SET del=1, mod=datetime('now','localtime') WHERE webID=?", new Object[] {iLocoWebID});
			}
			else
			{
				ContentValues cv = new ContentValues();
				cv.put("del", 1);
				db.update("Link", cv, "Loco=? AND Class=?", Args);
			}
			UpdateClassCounts("_id=?", new String[] {"" + iClassID});
		}
		catch (Exception e)
		{
			android.widget.Toast.makeText(activity, e.toString(), android.widget.Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The flag of the country of the class's company, or 0 when there is none.
	 */
	public int GetClassSymbol(int iClassID)
	{
		String sCountry = "";
		Cursor c = db.rawQuery("SELECT Comp.Country FROM Class JOIN Comp ON Comp.CompCode=Class.Comp WHERE Class._id=?", new String[] {"" + iClassID});
		if (c.moveToFirst() && !c.isNull(0)) sCountry = c.getString(0).trim();
		c.close();
		return GetCountryFlag(sCountry);
	}

	/**
	 * The flag drawable of a country code (the book's country rows show it too), or 0 when the
	 * country has none of its own.
	 */
	public int GetCountryFlag(String sCountry)
	{
		int iBitmapID = 0;
		if (sCountry.compareToIgnoreCase("UK")==0) iBitmapID = R.drawable.uk;
		if (sCountry.compareToIgnoreCase("DE")==0) iBitmapID = R.drawable.de;
		if (sCountry.compareToIgnoreCase("FR")==0) iBitmapID = R.drawable.fr;
		if (sCountry.compareToIgnoreCase("CH")==0) iBitmapID = R.drawable.ch;
		if (sCountry.compareToIgnoreCase("IE")==0) iBitmapID = R.drawable.ie;
		if (sCountry.compareToIgnoreCase("INT")==0) iBitmapID = R.drawable.eu;
		if (sCountry.compareToIgnoreCase("AT")==0) iBitmapID = R.drawable.at;
		if (sCountry.compareToIgnoreCase("NL")==0) iBitmapID = R.drawable.nl;
		if (sCountry.compareToIgnoreCase("LU")==0) iBitmapID = R.drawable.lu;
		if (sCountry.compareToIgnoreCase("be")==0) iBitmapID = R.drawable.be;
		return iBitmapID;
	}

	/**
	 * The name of the nearest named place within dMetres, or "".
	 */
	public String sGetLocation(double dLat, double dLon, double dMetres)
	{
		String sName = "";
		long lID = NearestLocation(dLat, dLon, dMetres);
		Cursor c = db.rawQuery("SELECT Name FROM Locations WHERE _id=?", new String[] {"" + lID});
		if (c.moveToFirst()) sName = c.getString(0);
		c.close();
		return sName;
	}

	/**
	 * Renames the nearest named place within dMetres, else adds one here. A blank name changes
	 * nothing.
	 */
	public void SetLocationName(double dLat, double dLon, String sName, double dMetres)
	{
		sName = sName == null ? "" : sName.trim();
		if (sName.length() > 0)
		{
			long lID = NearestLocation(dLat, dLon, dMetres);
			if (lID >= 0) db.execSQL("UPDATE Locations SET Name=?, mod=datetime('now','localtime') WHERE _id=?", new Object[] {sName, lID});
			else db.execSQL("INSERT INTO Locations (Lat, Lon, Name, mod) VALUES (?, ?, ?, datetime('now','localtime'))", new Object[] {dLat, dLon, sName});
		}
	}

	public String CreateDateReport(String sWhere)
	{
		return CreateReport("SpotLog report by date", sWhere, "Record.Date, Record._id", 0);
	}

	public String CreateLocationReport(String sWhere)
	{
		return CreateReport("SpotLog report by location", sWhere, "Record.Location, Record.Date, Record._id", 1);
	}

	public String CreateCompanyReport(String sWhere)
	{
		return CreateReport("SpotLog report by company", sWhere,
				"Comp IS NULL, Comp, SubComp, ClassCode, ClassID, CAST(REPLACE(COALESCE(LocoNumber, Record.Number),' ','') AS INTEGER), Record.Date, Record._id", 2);
	}

	/**
	 * sAnd (" AND Loco=?" or "") picks the records. Rows come loco by loco, earliest first: the
	 * first of each gets First=1, the others and every record not live lose it.
	 */
	private void UpdateFirst(String sAnd, String[] Args)
	{
		String sLive = "Loco IS NOT NULL AND Loco<>0 AND (del IS NULL OR del=0)";
		db.beginTransaction();
		try
		{
			Cursor c = db.rawQuery("SELECT _id, Loco, First FROM Record WHERE " + sLive + sAnd + " ORDER BY Loco, Date, _id", Args);
			boolean bAny = false;
			long lLastLoco = 0;
			while (c.moveToNext())
			{
				boolean bFirst = !bAny || c.getLong(1) != lLastLoco;
				if (bFirst && (c.isNull(2) || c.getInt(2) != 1)) db.execSQL("UPDATE Record SET First=1 WHERE _id=?", new Object[] {c.getLong(0)});
				if (!bFirst && !c.isNull(2)) db.execSQL("UPDATE Record SET First=NULL WHERE _id=?", new Object[] {c.getLong(0)});
				bAny = true;
				lLastLoco = c.getLong(1);
			}
			c.close();
			db.execSQL("UPDATE Record SET First=NULL WHERE First IS NOT NULL AND NOT (" + sLive + ")" + sAnd, Args);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * sAnd (" AND webID=?" or "") picks the locos. With bRecordWins a live record also turns the
	 * marks 2 and -1 into 1, as TaskProcess does for a new record.
	 */
	private void UpdateLocoSeen(String sAnd, Object[] Args, boolean bRecordWins)
	{
		String sLive = "SELECT Loco FROM Record WHERE Loco IS NOT NULL AND (del IS NULL OR del=0)";
		String sUnseen = bRecordWins ? "(Seen IS NULL OR Seen<>1)" : "(Seen IS NULL OR Seen=0)";
		db.execSQL("UPDATE Loco SET Seen=1, mod=datetime('now','localtime') WHERE " + sUnseen + " AND webID IN (" + sLive + ")" + sAnd, Args);
		db.execSQL("UPDATE Loco SET Seen=NULL, mod=datetime('now','localtime') WHERE Seen=1 AND webID NOT IN (" + sLive + ")" + sAnd, Args);
	}

	private void UpdateLocoPhotoHaul(String sAnd, Object[] Args)
	{
		for (String sCol : new String[] {"Photo", "Haul"})
		{
			String sLive = "SELECT Loco FROM Record WHERE Loco IS NOT NULL AND (del IS NULL OR del=0) AND " + sCol + ">0";
			db.execSQL("UPDATE Loco SET " + sCol + "=1, mod=datetime('now','localtime') WHERE (" + sCol + " IS NULL OR " + sCol + "<>1) AND webID IN (" + sLive + ")" + sAnd, Args);
			db.execSQL("UPDATE Loco SET " + sCol + "=NULL, mod=datetime('now','localtime') WHERE " + sCol + " IS NOT NULL AND webID NOT IN (" + sLive + ")" + sAnd, Args);
		}
	}

	/**
	 * For the classes sClassWhere picks (null: all): Total = live links to live locos (the rows the
	 * book lists), Seen = those with Loco.Seen>0 (the ticks), Num0 / Num1 = the first and last
	 * number in the book's order.
	 */
	private void UpdateClassCounts(String sClassWhere, String[] Args)
	{
		String sSQL = "SELECT Link.Class, Loco.Seen, CASE WHEN Link.PNumber IS NULL THEN Loco.Number ELSE Link.PNumber END AS PNum"
				+ " FROM Link JOIN Loco ON Loco.webID=Link.Loco WHERE Link.del IS NULL AND Loco.del IS NULL";
		if (sClassWhere != null) sSQL += " AND Link.Class IN (SELECT _id FROM Class WHERE " + sClassWhere + ")";
		sSQL += " ORDER BY Link.Class, CAST(REPLACE(PNum,' ','') AS INTEGER), PNum";
		db.beginTransaction();
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("Total", 0);
			cv.put("Seen", 0);
			cv.putNull("Num0");
			cv.putNull("Num1");
			db.update("Class", cv, sClassWhere, Args);
			Cursor c = db.rawQuery(sSQL, Args);
			long lClass = 0;
			int iTotal = 0;
			int iSeen = 0;
			while (c.moveToNext())
			{
				if (iTotal > 0 && c.getLong(0) != lClass)
				{
					db.update("Class", cv, "_id=?", new String[] {"" + lClass});
					iTotal = 0;
					iSeen = 0;
				}
				if (iTotal == 0)
				{
					lClass = c.getLong(0);
					cv.put("Num0", c.getString(2));
				}
				iTotal++;
				if (c.getInt(1) > 0) iSeen++;
				cv.put("Total", iTotal);
				cv.put("Seen", iSeen);
				cv.put("Num1", c.getString(2));
			}
			if (iTotal > 0) db.update("Class", cv, "_id=?", new String[] {"" + lClass});
			c.close();
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Deletes the classes sClassWhere picks (one ? bound to sArg) with their info and links. A loco
	 * linked to no other class goes too, but one with records stays, marked del, so the log and
	 * backups keep its number.
	 */
	private void DropClasses(String sClassWhere, String sArg)
	{
		String sClasses = "SELECT _id FROM Class WHERE " + sClassWhere;
		String sOnly = "webID IN (SELECT Loco FROM Link WHERE Class IN (" + sClasses + "))"
				+ " AND webID NOT IN (SELECT Loco FROM Link WHERE Loco IS NOT NULL AND Class NOT IN (" + sClasses + "))";
		String sLogged = "SELECT Loco FROM Record WHERE Loco IS NOT NULL";
		String[] Args = {sArg, sArg};
		ContentValues cv = new ContentValues();
		cv.put("del", 1);
		db.beginTransaction();
		try
		{
			db.update("Loco", cv, sOnly + " AND webID IN (" + sLogged + ")", Args);
			db.delete("Loco", sOnly + " AND webID NOT IN (" + sLogged + ")", Args);
			db.delete("Link", "Class IN (" + sClasses + ")", new String[] {sArg});
			db.delete("ClassInfo", "Class IN (" + sClasses + ")", new String[] {sArg});
			db.delete("Class", sClassWhere, new String[] {sArg});
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * The _id of the nearest named place within dMetres, or -1.
	 */
	private long NearestLocation(double dLat, double dLon, double dMetres)
	{
		long lID = -1;
		double dBest = dMetres;
		float[] Dist = new float[1];
		Cursor c = db.rawQuery("SELECT _id, Lat, Lon FROM Locations WHERE Name IS NOT NULL AND Name<>''", null);
		while (c.moveToNext())
		{
			android.location.Location.distanceBetween(dLat, dLon, c.getDouble(1), c.getDouble(2), Dist);
			if (Dist[0] <= dBest)
			{
				dBest = Dist[0];
				lID = c.getLong(0);
			}
		}
		c.close();
		return lID;
	}

	/**
	 * The live linked records matching sWhere (ActivityReport's text: Date, Record.Location, Comp,
	 * custom SQL; "" = all) as an HTML page. iMode 0 groups by day, 1 by location, 2 by company
	 * and class. The text avoids # and %, which WebView.loadData reads as URL syntax.
	 */
	private String CreateReport(String sTitle, String sWhere, String sOrder, int iMode)
	{
		StringBuilder sbBody = new StringBuilder();
		int iCount = 0;
		int iFirst = 0;
		String sSQL = "SELECT Record.Number, Record.Date, Record.Location, Record.Note, Record.Photo, Record.Haul, Record.First,"
				+ " LocoNumber, ClassID, Comp, ClassCode, SubComp, CompName FROM Record"
				+ " LEFT JOIN (SELECT webID, Number AS LocoNumber FROM Loco) AS Loco ON Loco.webID=Record.Loco"
				+ " LEFT JOIN (SELECT Loco AS LinkLoco, MIN(Class) AS LinkClass FROM Link GROUP BY Loco) AS Link ON Link.LinkLoco=Record.Loco"
				+ " LEFT JOIN (SELECT _id AS ClassID, Comp, ClassCode, SubComp FROM Class) AS Class ON Class.ClassID=Link.LinkClass"
				+ " LEFT JOIN (SELECT CompCode, CompName, Country FROM Comp) AS Comp ON Comp.CompCode=Class.Comp"
				+ " WHERE Record.Loco IS NOT NULL AND Record.Loco<>0 AND (Record.del IS NULL OR Record.del=0)";
		if (sWhere.trim().length() > 0) sSQL += " AND (" + sWhere + ")";
		sSQL += " ORDER BY " + sOrder;
		String[] Heads = {"<tr><th>Time</th><th>Number</th><th>Class</th><th>Location</th><th>Note</th><th></th></tr>\n",
				"<tr><th>Date</th><th>Number</th><th>Class</th><th>Note</th><th></th></tr>\n",
				"<tr><th>Number</th><th>Date</th><th>Location</th><th>Note</th><th></th></tr>\n"};
		try
		{
			Cursor c = db.rawQuery(sSQL, null);
			String sGroup = null;
			String sSubGroup = null;
			while (c.moveToNext())
			{
				String sDate = sNotNull(c.getString(1));
				String sLocation = sNotNull(c.getString(2));
				String sComp = sNotNull(c.getString(9));
				String sClass = sRemoveBraces(sNotNull(c.getString(10)));
				String sKey = iMode == 0 ? (sDate.length() > 10 ? sDate.substring(0, 10) : sDate) : (iMode == 1 ? sLocation : sComp);
				String sSubKey = iMode == 2 ? sNotNull(c.getString(8)) : "";
				if (!sKey.equals(sGroup) || !sSubKey.equals(sSubGroup))
				{
					if (sGroup != null) sbBody.append("</table>\n");
					if (!sKey.equals(sGroup))
					{
						String sHead = sKey.length() > 0 ? sKey : "-";
						if (iMode == 2) sHead += " " + sNotNull(c.getString(12));
						sbBody.append("<h2>").append(sHtml(sHead)).append("</h2>\n");
					}
					if (iMode == 2)
					{
						String sHead = (sRemoveBraces(sNotNull(c.getString(11))) + " " + sClass).trim();
						sbBody.append("<h3>").append(sHtml(sHead.length() > 0 ? sHead : "-")).append("</h3>\n");
					}
					sbBody.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\">\n").append(Heads[iMode]);
					sGroup = sKey;
					sSubGroup = sSubKey;
				}
				String sNumber = sNotNull(c.getString(0));
				String sLocoNumber = c.isNull(7) ? sNumber : c.getString(7);
				if (sNumber.length() > 0 && !sNumber.equalsIgnoreCase(sLocoNumber)) sLocoNumber += " (" + sNumber + ")";
				boolean bFirst = c.getInt(6) > 0;
				String sMarks = (bFirst ? "first " : "") + (c.getInt(4) > 0 ? "photo " : "") + (c.getInt(5) > 0 ? "haul" : "");
				String sNum = bFirst ? "<b>" + sHtml(sLocoNumber) + "</b>" : sHtml(sLocoNumber);
				String sWhen = sDate.length() > 16 ? sDate.substring(0, 16) : sDate;
				String sClassName = sComp.length() > 0 ? sComp + "/" + sClass : "";
				sbBody.append("<tr>");
				if (iMode == 0) sbBody.append("<td>").append(sHtml(sWhen.length() > 11 ? sWhen.substring(11) : "")).append("</td><td>").append(sNum)
						.append("</td><td>").append(sHtml(sClassName)).append("</td><td>").append(sHtml(sLocation)).append("</td>");
				if (iMode == 1) sbBody.append("<td>").append(sHtml(sWhen)).append("</td><td>").append(sNum)
						.append("</td><td>").append(sHtml(sClassName)).append("</td>");
				if (iMode == 2) sbBody.append("<td>").append(sNum).append("</td><td>").append(sHtml(sWhen))
						.append("</td><td>").append(sHtml(sLocation)).append("</td>");
				sbBody.append("<td>").append(sHtml(sNotNull(c.getString(3)))).append("</td><td>").append(sMarks.trim()).append("</td></tr>\n");
				iCount++;
				if (bFirst) iFirst++;
			}
			c.close();
			if (sGroup != null) sbBody.append("</table>\n");
		}
		catch (Exception e)
		{
			sbBody.append("<p>").append(sHtml(e.toString())).append("</p>\n");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><meta charset=\"utf-8\"><title>").append(sTitle).append("</title></head><body>\n");
		sb.append("<h1>").append(sTitle).append("</h1>\n");
		if (sWhere.trim().length() > 0) sb.append("<p>Filter: ").append(sHtml(sWhere.trim())).append("</p>\n");
		sb.append("<p>").append(iCount).append(" records, ").append(iFirst).append(" first sightings (in bold)</p>\n");
		sb.append(sbBody).append("</body></html>\n");
		return sb.toString();
	}

	private String sNotNull(String s)
	{
		return s == null ? "" : s;
	}

	/**
	 * s as HTML text. Only named references: WebView.loadData reads # and % as URL syntax.
	 */
	private String sHtml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("#", "&num;").replace("%", "&percnt;");
	}
}
