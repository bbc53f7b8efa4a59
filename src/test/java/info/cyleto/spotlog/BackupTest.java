/*
 * Checks backup, import and database maintenance through the activity's menu, waiting for the
 * toasts that the background tasks show when they finish. Backup writes today's dated file and
 * backup.xml into LogTest's folder. Import goes through FileDialog, and the dialog's result is
 * handed back to the activity as Android would. freshInstall deletes the database file so the next
 * start behaves like a new install. The dataset BOOK and the add and start helpers come from
 * LogTest.
 */
package info.cyleto.spotlog;

import static info.cyleto.spotlog.LogTest.BOOK;
import static info.cyleto.spotlog.LogTest.add;
import static info.cyleto.spotlog.LogTest.folder;
import static info.cyleto.spotlog.LogTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import info.cyleto.spotlog.adapter.Globals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BackupTest extends AppTest {

	/**
	 * Accented letters plus &, <, >, double and single quotes, so a round trip only passes if the
	 * backup escapes each one and decodes it again.
	 */
	static final String NOTE = "K\u00f6ln & <S\u00fcd> \"1\" 'x'";

	static boolean toasted(String sText) {
		// Searches every toast shown so far, not only the latest, since a task can toast more than
		// once.
		for (android.widget.Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			if (((TextView) t.getView().findViewById(android.R.id.message)).getText().toString().contains(sText)) return true;
		}
		return false;
	}

	static void backup(SpotLogActivity a) {
		menu(a, R.id.Backup_Rec);
		waitFor(() -> toasted("Backup finished"), 20);
	}

	/** Menu Import, then in the FileDialog up the folders until sName is listed, and pick it. */
	static void importFile(SpotLogActivity a, String sName) {
		// Clears the toast history; otherwise an earlier "Import finished" would end the wait
		// below at once.
		ShadowToast.reset();
		menu(a, R.id.Import);
		// Peeked, not taken, so nextActivity can still start the dialog and receiveResult can
		// match this request.
		Intent iDialog = shadowOf(a).peekNextStartedActivity();
		FileDialog fd = nextActivity(a, FileDialog.class);
		while (!fd.lNames.contains(sName)) shadowOf(fd.getListView()).performItemClick(0);
		shadowOf(fd.getListView()).performItemClick(fd.lNames.indexOf(sName));
		shadowOf(a).receiveResult(iDialog, shadowOf(fd).getResultCode(), shadowOf(fd).getResultIntent());
		waitFor(() -> toasted("Import finished"), 20);
	}

	/** The app's database closed and deleted, then the app started as on a fresh install. */
	static SpotLogActivity freshInstall() {
		Globals.getInstance().mDB.close();
		Globals.getInstance().mDB = null;
		// Fails if the database file did not exist to be deleted.
		assertTrue(RuntimeEnvironment.getApplication().deleteDatabase("SpotLog.db"));
		return start();
	}

	@Test
	public void backupFromTheMenuWritesTodaysFileAndBackupXml() throws Exception {
		SpotLogActivity a = start();
		load(a.mDB, BOOK);
		add(a, "37401", "Inverness", "", R.id.ButtonDigitAddP);
		backup(a);
		// Today's file is named yyyyMMdd.xml and must match backup.xml byte for byte.
		String sToday = new String(Files.readAllBytes(new File(folder(), new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".xml").toPath()), "UTF-8");
		assertEquals(sToday, new String(Files.readAllBytes(new File(folder(), "backup.xml").toPath()), "UTF-8"));
		assertTrue(sToday.contains("number=\"37401\" locoid=\"1001\""));
		assertTrue(sToday.contains("location=\"Inverness\""));
		// Not sent to the server: no sync ids are given out.
		assertFalse(sToday.contains("syncid"));
	}

	@Test
	public void importRestoresABackupIntoAFreshInstall() throws Exception {
		SpotLogActivity a = start();
		// 99001 is an own book entry, as ActivityAddBook adds it.
		load(a.mDB, BOOK.replace("</Class>", "<Loco id=\"-1\" Number=\"99001\" mod=\"datetime('now','localtime')\"/></Class>"));
		add(a, "37401", NOTE, NOTE, R.id.ButtonDigitAddP);
		add(a, "99001", "", "", R.id.ButtonDigitAdd);
		add(a, "86101", "", "", R.id.ButtonAddTemp);
		a.mDB.Execute("UPDATE Loco SET Seen=2, mod=datetime('now','localtime') WHERE webID=1003");
		a.mDB.Execute("UPDATE Loco SET Seen=-1, mod=datetime('now','localtime') WHERE webID=1002");
		a.mDB.SetLocationName(57.48, -4.22, NOTE, 100);
		backup(a);

		// A fresh install: no database; the dataset is downloaded again, then the backup imported.
		SpotLogActivity b = freshInstall();
		load(b.mDB, BOOK);
		importFile(b, "backup.xml");
		SpotLogDB db = b.mDB;
		assertEquals(NOTE, db.GetString("Record", "Note", "Loco=1001 AND Photo=1 AND First=1"));
		assertEquals(NOTE, db.GetString("Record", "Location", "Loco=1001"));
		assertEquals(NOTE, db.sGetLocation(57.48, -4.22, 100));
		assertEquals("99001", db.GetString("Loco JOIN Link ON Link.Loco=Loco.webID", "Number", "webID<0 AND Link.Class=(SELECT _id FROM Class)"));
		assertEquals(1, db.GetInt("SELECT COUNT(*) FROM Record WHERE Loco<0"));
		assertEquals(1, db.GetInt("SELECT Hold FROM Record WHERE Number='86101' AND Loco IS NULL"));
		// Ordered by webID: own loco -1 gives 1, 1001 gives 1, 1002 gives -1 and 1003 gives 2.
		assertEquals("1,1,-1,2", db.GetString("(SELECT Seen FROM Loco WHERE Seen IS NOT NULL ORDER BY webID)", "GROUP_CONCAT(Seen)", "1"));
		assertEquals(1, db.GetInt("SELECT Photo FROM Loco WHERE webID=1001"));
		// Three dataset locos plus the own one make 4; three of the four Seen values above are
		// positive, and Seen is 3.
		assertEquals(4, db.GetInt("SELECT Total FROM Class"));
		assertEquals(3, db.GetInt("SELECT Seen FROM Class"));
		assertEquals(2, LogTest.showLog(b).getCount());

		// The same file again adds nothing; a file that is no backup is refused with the parser's error.
		importFile(b, "backup.xml");
		Files.write(new File(b.getExternalFilesDir(null), "notes.txt").toPath(), "not a backup".getBytes());
		importFile(b, "notes.txt");
		// The refused file's toast carries the parser's exception name.
		assertTrue(toasted("SAXParseException"));
		assertEquals(3, db.GetInt("SELECT COUNT(*) FROM Record"));
		assertEquals(1, db.GetInt("SELECT COUNT(*) FROM Locations"));

		// Another fresh install imports the backup before the dataset is downloaded: the marks stay.
		SpotLogActivity c = freshInstall();
		// Here the import runs before the dataset loads, and the later load keeps the marks on
		// 1002 and 1003.
		importFile(c, "backup.xml");
		load(c.mDB, BOOK);
		assertEquals("-1,2", c.mDB.GetString("(SELECT Seen FROM Loco WHERE webID IN (1002,1003) ORDER BY webID)", "GROUP_CONCAT(Seen)", "1"));
		assertEquals("New", c.mDB.GetString("Loco", "diff", "webID=1003"));
	}

	@Test
	public void importKeepsAccentsAndAmpersandsOfNumbersAndOfPlainTextFiles() throws Exception {
		SpotLogActivity a = start();
		SyncTest.addRecord(a, "K\u00f6ln & 1", "");
		backup(a);
		// A backup saved elsewhere, its accents plain UTF-8 text.
		Files.write(new File(folder(), "plain.xml").toPath(), "<spotlog><records><record number=\"2\" date=\"2026-12-01 10:00:00\" note=\"K\u00f6ln S\u00fcd\"/></records></spotlog>".getBytes("UTF-8"));
		SpotLogActivity b = freshInstall();
		importFile(b, "backup.xml");
		importFile(b, "plain.xml");
		assertEquals("K\u00f6ln & 1", b.mDB.GetString("Record", "Number", "Number LIKE 'K%'"));
		assertEquals("K\u00f6ln S\u00fcd", b.mDB.GetString("Record", "Note", "Number='2'"));
	}

	@Test
	public void maintenanceRepairsFirstFlagsTicksAndClassCounts() throws Exception {
		SpotLogActivity a = start();
		load(a.mDB, BOOK);
		add(a, "37401", "", "", R.id.ButtonDigitAddP);
		add(a, "37402", "", "", R.id.ButtonAddHaul);
		a.mDB.Execute("UPDATE Loco SET Seen=2, mod=datetime('now','localtime') WHERE webID=1003");
		// Clears or falsifies the derived data that maintenance must rebuild from the records.
		a.mDB.Execute("UPDATE Record SET First=NULL");
		a.mDB.Execute("UPDATE Loco SET Seen=NULL, Photo=NULL, Haul=1 WHERE webID=1001");
		a.mDB.Execute("UPDATE Class SET Total=0, Seen=0");
		menu(a, R.id.DBMaintenance);
		waitFor(() -> toasted("End DB Maintenance"), 20);
		assertEquals(2, a.mDB.GetInt("SELECT COUNT(*) FROM Record WHERE First=1"));
		// 1001 and 1002 get 1 back from their records, and 1003 keeps its manual 2.
		assertEquals("1,1,2", a.mDB.GetString("(SELECT Seen FROM Loco ORDER BY webID)", "GROUP_CONCAT(Seen)", "1"));
		// The photo record for 37401 restores Photo and clears the Haul that was set by hand.
		assertEquals(1, a.mDB.GetInt("SELECT COUNT(*) FROM Loco WHERE Photo=1 AND Haul IS NULL AND webID=1001"));
		assertEquals(3, a.mDB.GetInt("SELECT Total FROM Class"));
		assertEquals(3, a.mDB.GetInt("SELECT Seen FROM Class"));
	}
}
