/*
 * Backup, sync, auto sync with long polling, and uploads, run against the local server that
 * StubServer starts and that the app reaches through the JVM proxy properties. Each test registers
 * its own fresh key, so records held on the server for one test never show up in another. Records
 * are added on the NotePad and menu items start the tasks. The tests wait on toast counts from
 * toasts, since every task reports through toasts. switchInstall plays two installs on one host by
 * moving database files aside and back. post sends another install's records straight to
 * backup.aspx.
 */
package info.cyleto.spotlog;

import static info.cyleto.spotlog.DatasetsTest.prefs;
import static info.cyleto.spotlog.DatasetsTest.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import info.cyleto.spotlog.adapter.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Backup to the server, sync, auto sync and long poll, and uploads, against the stand-in. */
public class SyncTest extends AppTest {

	/**
	 * Base address of the sync pages; the helpers append page names such as fetch.aspx and
	 * backup.aspx.
	 */
	static final String SYNC = "https://www.logsync.example/other/spotlog/sync/";
	static Path pData;

	@BeforeClass
	public static void stub() throws Exception {
		// The server runs before any test, and its data folder is kept for newKey.
		pData = StubServer.start();
	}

	@Test
	public void backupPostsRecordsAndOwnBookToTheServer() throws Exception {
		String sKey = newKey();
		// The preferences are written before the app starts, so they are already set on its first
		// start.
		prefs().edit().putBoolean("pref_BackupToServer", true).putString("syncserverkey", sKey).commit();
		SpotLogActivity main = startApp();
		// The company code, a loco name and the note all contain '&', so the checks below see that
		// the backup escapes them as &amp;.
		load(main.mDB, "<Definition><Company Code=\"H&amp;P\" Name=\"Heritage &amp; Preserved\"><Class Code=\"08\">"
				+ "<Loco id=\"-1\" Number=\"08888\" Name=\"Smith &amp; Sons\" mod=\"datetime('now','localtime')\"/>"
				+ "</Class></Company></Definition>");
		addRecord(main, "66001", "Tom & Jerry");
		menu(main, R.id.Backup_Rec);
		waitFor(() -> toasts("Backup finished") == 1, 30);
		// Fetching under another app id reads back what the server now holds for the key.
		String sGot = http(SYNC + "fetch.aspx?key=" + sKey + "&appid=probe");
		assertTrue(sGot, sGot.contains("number=\"66001\"") && sGot.contains("note=\"Tom &amp; Jerry\""));
		assertTrue(sGot, sGot.contains("Code=\"H&amp;P\"") && sGot.contains("Name=\"Smith &amp; Sons\""));
	}

	@Test
	public void syncBringsARecordMadeOnOneInstallToTheOther() throws Exception {
		String sKey = newKey();
		prefs().edit().putBoolean("pref_BackupToServer", true).putString("syncserverkey", sKey).commit();
		SpotLogActivity a = startApp();
		addRecord(a, "66001", "");
		sync(a, R.id.Sync);
		// Install A's database is put aside; B starts with none and pulls 66001 from the server.
		SpotLogActivity b = switchInstall("A", "B");
		sync(b, R.id.Sync);
		assertEquals(1, b.mDB.GetInt("SELECT COUNT(*) FROM Record WHERE Number='66001'"));
		addRecord(b, "60010", "");
		sync(b, R.id.Sync);
		// Back on A, the sync brings B's 60010 and leaves 66001 as a single row, not doubled.
		a = switchInstall("B", "A");
		sync(a, R.id.Sync);
		assertEquals(1, a.mDB.GetInt("SELECT COUNT(*) FROM Record WHERE Number='60010'"));
		assertEquals(1, a.mDB.GetInt("SELECT COUNT(*) FROM Record WHERE Number='66001'"));
	}

	@Test
	public void syncWithoutKeyOrWithUnregisteredKeySwitchesAutoSyncOff() {
		prefs().edit().putBoolean("pref_AutoSync", true).commit();
		SpotLogActivity main = startApp();
		sync(main, R.id.Sync);
		assertEquals(1, toasts("No server sync key"));
		// A sync with no key shows a toast and turns pref_AutoSync off; an unregistered key below
		// does the same.
		assertFalse(prefs().getBoolean("pref_AutoSync", true));
		prefs().edit().putBoolean("pref_AutoSync", true).putString("syncserverkey", "NOT-REGISTERED").commit();
		sync(main, R.id.Sync);
		assertEquals(1, toasts("Not registered for server sync"));
		assertFalse(prefs().getBoolean("pref_AutoSync", true));
	}

	@Test
	public void autoSyncFollowsProcessingAndLongPollBringsOtherInstallsRecords() throws Exception {
		String sKey = newKey();
		prefs().edit().putBoolean("pref_AutoSync", true).putBoolean("pref_BackupToServer", true).putString("syncserverkey", sKey).commit();
		SpotLogActivity main = startApp();
		addRecord(main, "66001", "");
		// Add starts processing, and with AutoSync on an async sync follows. pTaskPoll being set
		// afterwards shows a long poll is under way.
		waitFor(() -> toasts("Async Sync Finished") == 1, 30);
		assertEquals(1, toasts("Start Async Sync"));
		assertTrue(main.pTaskPoll != null);
		post(sKey, "other-install", "<spotlog><records><record syncid=\"9:1\" number=\"60010\" date=\"2026-12-17 06:00:00\" mod=\"2026-12-17 06:00:00\"/></records></spotlog>");
		// A record posted under another app id reaches this install through the long poll, with no
		// menu sync.
		waitFor(() -> main.mDB.GetInt("SELECT COUNT(*) FROM Record WHERE Number='60010'") == 1, 30);
		assertTrue(toasts("Long Poll Finished") >= 1);
		// auto sync off: the sync or poll under way ends and starts no other
		int n = toasts("Async Sync Finished") + toasts("Long Poll Finished");
		prefs().edit().putBoolean("pref_AutoSync", false).commit();
		waitFor(() -> toasts("Async Sync Finished") + toasts("Long Poll Finished") > n, 30);
		// Once the run under way finishes with AutoSync off, no new poll is started and pTaskPoll
		// is cleared.
		assertNull(main.pTaskPoll);
	}

	@Test
	public void syncSendsAndFetchesOnlyWhatChangedSinceTheLastSync() throws Exception {
		String sKey = newKey();
		prefs().edit().putBoolean("pref_BackupToServer", true).putString("syncserverkey", sKey).commit();
		SpotLogActivity main = startApp();
		addRecord(main, "66001", "");
		sync(main, R.id.Sync);
		// The first sync sends the one new record.
		assertEquals(1, toasts("Sync Records: (1)"));
		post(sKey, "other-install", "<spotlog><records><record syncid=\"9:1\" number=\"60010\" date=\"2026-12-17 06:00:00\" mod=\"2026-12-17 06:00:00\"/></records></spotlog>");
		sync(main, R.id.Sync);
		// The next sync sends nothing new and loads the one record posted meanwhile; a third sync
		// loads nothing, so the load count stays 1.
		assertEquals(1, toasts("Sync Records: (0)"));
		assertEquals(1, toasts("Loaded 0 locos, 1 records"));
		sync(main, R.id.Sync);
		assertEquals(2, toasts("Sync Records: (0)"));
		assertEquals(1, toasts("Loaded 0 locos, 1 records"));
		sync(main, R.id.ReSyncAll);
		// ReSyncAll sends both records, the local one and the one fetched earlier.
		assertEquals(1, toasts("Sync Records: (2)"));	// ReSyncAll sends everything
	}

	@Test
	public void syncSendsWithServerBackupOffAndSendsAgainWhatTheServerRefused() throws Exception {
		String sKey = newKey();
		// pref_BackupToServer is left off, yet sync still posts the records.
		prefs().edit().putString("syncserverkey", sKey).commit();
		SpotLogActivity main = startApp();
		addRecord(main, "66001", "");
		// A server that knows the key but answers the backup with an error.
		ServerSocket refusing = refusing();
		String sPort = System.getProperty("https.proxyPort");
		// Only this sync goes through the refusing server. The finally block restores the real
		// port and closes the server even if the sync throws.
		System.setProperty("https.proxyPort", "" + refusing.getLocalPort());
		try {
			sync(main, R.id.Sync);
		} finally {
			System.setProperty("https.proxyPort", sPort);
			refusing.close();
		}
		assertEquals(1, toasts("Server backup failed: 500 Internal Server Error"));
		sync(main, R.id.Sync);
		// The record refused with 500 is sent again on the next sync, so the server now holds it.
		assertTrue(http(SYNC + "fetch.aspx?key=" + sKey + "&appid=probe").contains("number=\"66001\""));
	}

	@Test
	public void supportUploadAndUploadDbNoteSendTheDatabase() throws Exception {
		SpotLogActivity main = startApp();
		// The support upload arrives as SpotLog.db and the note upload as spotlog.db. Both are
		// deleted first, so the checks see only this run's files.
		File fSupport = new File(StubServer.uploads(), "SpotLog.db"), fNote = new File(StubServer.uploads(), "spotlog.db");
		fSupport.delete();
		fNote.delete();
		menu(main, R.id.SupportUpload);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> toasts("File upload complete: 200") == 1, 30);
		// A SQLite database file starts with "SQLite format 3"; ISO-8859-1 maps each byte to one
		// char, so binary content cannot break the prefix check.
		assertTrue(new String(Files.readAllBytes(fSupport.toPath()), StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));
		FragNotePad note = (FragNotePad) main.getSupportFragmentManager().getFragments().get(0);
		note.etNote.setText("Upload DB");
		note.getView().findViewById(R.id.ButtonAddTemp).performClick();
		waitFor(() -> toasts("File upload complete: 200") == 2, 30);
		assertTrue(new String(Files.readAllBytes(fNote.toPath()), StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));
		// The "Upload DB" note sends the database and adds no record.
		assertEquals(0, main.mDB.GetInt("SELECT COUNT(*) FROM Record"));
	}

	// ---- helpers ----

	/** A sync key the stand-in registers from now on, used by this test alone. */
	static String newKey() throws Exception {
		// "T" followed by the first 8 characters of a random UUID, so concurrent or repeated runs
		// get distinct keys.
		String sKey = "T" + UUID.randomUUID().toString().substring(0, 8);
		// The newlines around the key keep it on its own line even if keys.txt lacks a trailing
		// newline.
		Files.writeString(pData.resolve("keys.txt"), "\n" + sKey + "\n", StandardOpenOption.APPEND);
		return sKey;
	}

	/** Types the number (and note) on the NotePad and presses Add, which also starts processing. */
	static void addRecord(SpotLogActivity main, String sNumber, String sNote) {
		FragNotePad note = (FragNotePad) main.getSupportFragmentManager().getFragments().get(0);
		note.etNum.setText(sNumber);
		note.etNote.setText(sNote);
		note.getView().findViewById(R.id.ButtonDigitAdd).performClick();
		idle(1);	// a later sync stamps a later second than the record's mod
	}

	/** Menu Sync (or ReSync/ReSyncAll), waiting for the task to end. */
	static void sync(SpotLogActivity main, int iMenu) {
		// toasts counts across the whole test, so the wait looks for one more "Sync finished" than
		// before the menu call.
		int n = toasts("Sync finished");
		menu(main, iMenu);
		waitFor(() -> toasts("Sync finished") > n, 30);
	}

	/** Another install of the app on this host: its database is put aside under a name, the other's comes back. */
	static SpotLogActivity switchInstall(String sFrom, String sTo) throws Exception {
		// The shared database handle is closed and cleared, so the next start opens whichever file
		// is then in place.
		Globals.getInstance().mDB.close();
		Globals.getInstance().mDB = null;
		Context context = RuntimeEnvironment.getApplication();
		File fDB = context.getDatabasePath("SpotLog.db");
		// The main file moves together with its journal, WAL and shared-memory files, so no
		// install is left with another install's side files.
		for (String s : new String[] { "", "-journal", "-wal", "-shm" }) {
			File f = new File(fDB.getPath() + s);
			// The current install's files move aside under the suffix sFrom. The target's files
			// come back if it has any; on the first switch to B there are none, so B starts empty.
			if (f.exists()) assertTrue(f.renameTo(new File(fDB.getPath() + s + "." + sFrom)));
			File fBack = new File(fDB.getPath() + s + "." + sTo);
			if (fBack.exists()) assertTrue(fBack.renameTo(f));
		}
		return startApp();
	}

	static String http(String sURL) throws Exception {
		// URL.openStream goes through the proxy properties and the default HTTPS trust that
		// StubServer set up.
		try (InputStream in = new URL(sURL).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A server reached as the HTTPS proxy, with the stand-in's certificate, that knows every key but answers each backup with 500. */
	static ServerSocket refusing() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(StubServer.keys(), "spotlog".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// A server-side context using the same key, so clients that trust StubServer's certificate
		// accept this server too.
		ctx.init(kmf.getKeyManagers(), null, null);
		// Listens on a free loopback port, which the test sets as https.proxyPort.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Closing the server makes accept throw; the catch swallows that and the loop ends.
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					// The loop matches "\r\n\r\n" char by char to find the end of the CONNECT
					// headers. A stray '\r' restarts the match at 1, any other char at 0.
					int b, i = 0;
					while (i < 4 && (b = in.read()) >= 0) i = b == "\r\n\r\n".charAt(i) ? i + 1 : (b == '\r' ? 1 : 0);	// CONNECT and its headers
					// Answers the CONNECT as a proxy would; the client then starts TLS on the same
					// socket.
					s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(s, null, s.getPort(), false);
					// Server mode makes this end accept the client's TLS handshake.
					ssl.setUseClientMode(false);
					BufferedReader r = new BufferedReader(new InputStreamReader(ssl.getInputStream(), StandardCharsets.ISO_8859_1));
					String sRequest = r.readLine(), sHeader;
					int iLength = 0;
					while ((sHeader = r.readLine()) != null && !sHeader.isEmpty()) {
						if (sHeader.toLowerCase().startsWith("content-length:")) iLength = Integer.parseInt(sHeader.substring(15).trim());
					}
					// Reads past the request body, whose length comes from Content-Length (0 when
					// absent).
					r.skip(iLength);
					// info.aspx reports the key as registered, so the app goes on to the backup.
					// backup.aspx gets 500, and any other page gets 200 with an empty spotlog
					// body.
					String sBody = sRequest.contains("info.aspx") ? "<xml><registered>true</registered></xml>" : "<spotlog/>";
					ssl.getOutputStream().write(((sRequest.contains("backup.aspx") ? "HTTP/1.1 500 Internal Server Error" : "HTTP/1.1 200 OK")
							+ "\r\nConnection: close\r\nContent-Length: " + sBody.length() + "\r\n\r\n" + sBody).getBytes(StandardCharsets.US_ASCII));
					ssl.close();
				} catch (Exception e) {
					// the client went away, or the test closed the server
				}
			}
		}).start();
		return server;
	}

	/** What another install of the key posts, as backup.aspx receives it. */
	static void post(String sKey, String sAppID, String sXml) throws Exception {
		// Posts form fields the way another install's backup does, with diff=True and the XML
		// URL-encoded.
		HttpURLConnection c = (HttpURLConnection) new URL(SYNC + "backup.aspx").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("appid=" + sAppID + "&key=" + sKey + "&diff=True&xml=" + URLEncoder.encode(sXml, "UTF-8")).getBytes(StandardCharsets.US_ASCII));
		}
		// The post must be accepted, or the later wait for the record would only time out.
		assertEquals(HttpURLConnection.HTTP_OK, c.getResponseCode());
		idle(1);	// a later sync stamps a later second
	}
}
