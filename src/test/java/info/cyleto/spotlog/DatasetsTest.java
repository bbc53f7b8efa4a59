/*
 * Exercises the Datasets screen and the start-up check against the server started once for the
 * class, whose set files lie under pData. It covers listing the catalogue, the context menu, full
 * and incremental downloads, status text and colour, a failed download and the screen's periodic
 * refresh. The work runs on AsyncTask's serial executor and on a 5 s main-looper refresh, so tests
 * wait with drainSerial, waitFor and tick. Tests that change server files restore them in finally,
 * because those files are shared by every test.
 */
package info.cyleto.spotlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.cyleto.spotlog.adapter.Globals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Dataset catalogue, download and start-up check, against the server stand-in. */
public class DatasetsTest extends AppTest {

	/**
	 * Root of the server's files; set files sit under sets/ with names like UK_GBRF.xml.
	 */
	static Path pData;

	@BeforeClass
	public static void stub() throws Exception {
		// Started once for the class, and every test reads its catalogue and sets.
		pData = StubServer.start();
	}

	@Test
	public void catalogueShowsSetsAndContextMenuMarksThem() {
		SpotLogActivity main = startApp();
		ActivityDatasets sets = openDatasets(main);
		ListView lv = sets.getListView();
		assertEquals(0, row(lv, "HNRC"));	// a draft set is listed only when named
		// The updated time comes from the server's catalogue.
		assertEquals("2026-11-20 14:30:00", sets.mDB.GetString("DataSet", "updated", "CompCode='DBC'"));
		assertStatus(lv, "DBC", null, "Not loaded", Color.GRAY);
		// Download marks the set for a full fetch (Get all, blue) and toasts its country and code.
		pick(lv, "DBC", "Download");
		assertTrue(ShadowToast.showedToast("Fetch: UK DBC"));
		assertStatus(lv, "DBC", null, "Get all", Color.BLUE);
		// The country item marks every DE set for a full fetch, which sets fetch=2 on both.
		pick(lv, "DB", "Fetch or update all DE datasets");
		assertEquals(2, sets.mDB.GetInt("SELECT COUNT(*) FROM DataSet WHERE Country='DE' AND fetch=2"));
		closeDatasets(main, sets);
	}

	@Test
	public void downloadLoadsTheSetAndAnUpdateBringsOnlyTheChange() throws Exception {
		Path pSet = pData.resolve("sets/UK_GBRF.xml");
		// The set's original text, written back in finally because the update step below rewrites
		// the file.
		String sSet = Files.readString(pSet);
		try {
			SpotLogActivity main = startApp();
			SpotLogDB db = main.mDB;
			ActivityDatasets sets = openDatasets(main);
			pick(sets.getListView(), "GBRF", "Download");
			// fetch returns to 0 once the download and load finish.
			waitFor(() -> db.GetInt("SELECT COUNT(*) FROM DataSet WHERE CompCode='GBRF' AND fetch=0") == 1, 30);
			assertEquals("Loaded 5 locos", Globals.getInstance().sParseProgress);
			assertEquals(5, db.GetInt("SELECT COUNT(*) FROM Loco JOIN Link ON Link.Loco=Loco.webID JOIN Class ON Class._id=Link.Class WHERE Class.Comp='GBRF'"));
			assertEquals("GB Railfreight", db.GetString("Comp", "CompName", "CompCode='GBRF'"));
			assertEquals("2014-2016", db.GetString("ClassInfo", "Value", "Name='Rebuilt'"));
			assertEquals("|73204|73124|", db.GetString("Loco", "AltNumber", "Number='73962'"));
			assertEquals("Peterborough", db.getCodeDefintion("Depot", "PB"));
			// Runs the screen's 5 s refresh so the status reflects the load.
			tick();
			assertStatus(sets.getListView(), "GBRF", null, "Up to date", Color.BLACK);
			closeDatasets(main, sets);

			DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			// One second after the stored download time, so the changed loco counts as newer than
			// the last download.
			String sLater = LocalDateTime.parse(db.GetString("DataSet", "download", "CompCode='GBRF'"), fmt).plusSeconds(1).format(fmt);
			// Only one loco's name and Updated value change.
			Files.writeString(pSet, sSet.replace("Name=\"Alison\" Status=\"A\" Livery=\"GBR\" Pool=\"GBNR\" Depot=\"PB\" Owner=\"GBRF\" Updated=\"2026-09-15 12:00:00\"",
					"Name=\"Alison II\" Status=\"A\" Livery=\"GBR\" Pool=\"GBNR\" Depot=\"PB\" Owner=\"GBRF\" Updated=\"" + sLater + "\""));
			sets = openDatasets(main);
			assertStatus(sets.getListView(), "GBRF", null, "Update available", Color.GREEN);
			pick(sets.getListView(), "GBRF", "Fetch updates");
			assertStatus(sets.getListView(), "GBRF", null, "Get update", Color.BLUE);
			// Only the changed loco is parsed again.
			waitFor(() -> "Loaded 1 locos".equals(Globals.getInstance().sParseProgress)
					&& db.GetInt("SELECT fetch FROM DataSet WHERE CompCode='GBRF'") == 0, 30);
			// diff records what changed: the name for 73961, and New for 66718.
			assertEquals("Name Alison II", db.GetString("Loco", "diff", "Number='73961'"));
			assertEquals("New", db.GetString("Loco", "diff", "Number='66718'"));
			closeDatasets(main, sets);
		} finally {
			Files.writeString(pSet, sSet);
		}
	}

	@Test
	public void startUpCheckOnWifiToastsNewAndUpdatedSetsAndShowsTheMessageOnce() {
		prefs().edit().putBoolean("pref_autocheck", true).commit();
		SpotLogActivity main = startApp();
		// Lets the start-up task finish before DataSet is read.
		drainSerial();
		assertEquals(0, main.mDB.GetInt("SELECT COUNT(*) FROM DataSet"));	// no Wi-Fi, no check

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's connectivity shadow now reports a connected Wi-Fi network, so the next
		// start runs the check.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		SpotLogActivity main2 = restartApp();
		// The check ends by starting the message screen, so that start shows the check has
		// finished.
		waitFor(() -> shadowOf(main2).peekNextStartedActivity() != null, 30);
		assertTrue(ShadowToast.showedToast("New data set: UK: DBC (DB Cargo UK)"));
		assertTrue(ShadowToast.showedToast("New data set: DE: RPOOL (Railpool)"));
		ActivityMessage message = nextActivity(main2, ActivityMessage.class);
		assertTrue(shadowOf((android.webkit.WebView) message.findViewById(R.id.webviewMessage)).getLastLoadDataWithBaseURL().data.contains("Welcome to SpotLog"));

		// Gives the set a download time earlier than the catalogue's updated time, so the next
		// check reports an update rather than a new set.
		main2.mDB.Execute("UPDATE DataSet SET download='2026-11-01 00:00:00' WHERE CompCode='DBC'");
		FragNotePad note = (FragNotePad) main2.getSupportFragmentManager().getFragments().get(0);
		// Naming the draft set in the note pad makes the next check offer it.
		note.etNote.setText("DraftSets=UK/HNRC");
		note.getView().findViewById(R.id.ButtonAddTemp).performClick();
		// Cleared so the asserts below see only the third start's toasts.
		ShadowToast.reset();
		SpotLogActivity main3 = restartApp();
		waitFor(() -> ShadowToast.showedToast("New data set: UK: HNRC (Harry Needle Railroad Company)"), 30);
		assertTrue(ShadowToast.showedToast("Data update available for UK: DBC"));
		assertFalse(ShadowToast.showedToast("New data set: UK: DBC (DB Cargo UK)"));
		drainSerial();
		idle(0);
		assertNull(shadowOf(main3).peekNextStartedActivity());	// the message was shown once
	}

	@Test
	public void statusOrderIsFetchUpdatesThenFullThenNotLoadedThenUpdateAvailable() {
		// Starts the screen on its own, without the main activity, and waits until the catalogue
		// lists the set.
		ActivityDatasets sets = Robolectric.buildActivity(ActivityDatasets.class).setup().get();
		ListView lv = sets.getListView();
		waitFor(() -> row(lv, "DBC") > 0, 30);
		// Each case gives fetch, download, expected status and colour. fetch 1 means Get update
		// and fetch 2 means Get all, whatever the download time. With fetch 0, no download reads
		// Not loaded, a download older than the catalogue's updated time reads Update available,
		// and a newer one reads Up to date.
		Object[][] cases = {
			{ "1", null, "Get update", Color.BLUE },
			{ "2", "2026-01-01 00:00:00", "Get all", Color.BLUE },
			{ "0", null, "Not loaded", Color.GRAY },
			{ "0", "2026-01-01 00:00:00", "Update available", Color.GREEN },
			{ "0", "2027-01-01 00:00:00", "Up to date", Color.BLACK },
			{ "2", null, "Get all", Color.BLUE } };
		View v = null;
		for (Object[] c : cases) {
			// Raw execSQL with bind arguments, so a Java null binds as SQL NULL.
			sets.mDB.db.execSQL("UPDATE DataSet SET fetch=?, download=? WHERE CompCode='DBC'", new Object[] { c[0], c[1] });
			tick();
			// Text and colour must therefore be set on every bind; the last case checks the change
			// from black back to blue.
			v = assertStatus(lv, "DBC", v, (String) c[2], (Integer) c[3]);	// the row view is reused
		}
	}

	@Test
	public void aFailedDownloadKeepsTheSetNotLoaded() throws Exception {
		Path pSet = pData.resolve("sets/UK_DBC.xml"), pAside = pData.resolve("UK_DBC.aside");
		SpotLogActivity main = startApp();
		ActivityDatasets sets = openDatasets(main);
		// Put back in finally so later tests still find the file.
		Files.move(pSet, pAside);	// the server no longer has the set
		try {
			pick(sets.getListView(), "DBC", "Download");
			// fetch returns to 0 even when the download fails, and with no download time the row
			// reads Not loaded.
			waitFor(() -> sets.mDB.GetInt("SELECT fetch FROM DataSet WHERE CompCode='DBC'") == 0, 30);
		} finally {
			Files.move(pAside, pSet);
		}
		tick();
		assertStatus(sets.getListView(), "DBC", null, "Not loaded", Color.GRAY);
		closeDatasets(main, sets);
	}

	@Test
	public void leavingTheDatasetsScreenEndsItsRefresh() {
		ActivityController<ActivityDatasets> controller = Robolectric.buildActivity(ActivityDatasets.class).setup();
		drainSerial();
		TextView tv = controller.get().findViewById(R.id.textViewDatasetProgress);
		// After destroy, a new progress value and a refresh tick must not reach the old screen's
		// text view.
		controller.pause().stop().destroy();
		Globals.getInstance().sParseProgress = "Loaded 5 locos";
		tick();
		assertEquals("", tv.getText().toString());
	}

	// ---- helpers shared with SyncTest ----

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** How many toasts showed exactly this text. */
	static int toasts(String sText) {
		int n = 0;
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// Compares the whole message text, and repeats of the same toast each count.
			if (sText.equals(((TextView) t.getView().findViewById(android.R.id.message)).getText().toString())) n++;
		}
		return n;
	}

	/** Waits until the tasks queued on AsyncTask's serial executor so far have run. */
	static void drainSerial() {
		// The serial executor runs tasks one at a time in submission order, so when this marker
		// runs, every task queued before it has finished.
		AtomicBoolean bDone = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> bDone.set(true));
		waitFor(bDone::get, 30);
	}

	/** The 5 s refresh of the Datasets screen. */
	static void tick() {
		// Runs the main-looper work due in the next 5 s, which includes one refresh of the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/** Menu Datasets; returns the screen once it lists the server's catalogue. */
	static ActivityDatasets openDatasets(SpotLogActivity main) {
		menu(main, R.id.Datasets);
		ActivityDatasets sets = nextActivity(main, ActivityDatasets.class);
		drainSerial();	// TaskUpdateDataSets has loaded the catalogue
		// A GBRF row is taken as the sign that the list is filled.
		waitFor(() -> row(sets.getListView(), "GBRF") > 0, 30);
		return sets;
	}

	/** Back from the Datasets screen: the main activity's fetch loop runs once more and stops. */
	static void closeDatasets(SpotLogActivity main, ActivityDatasets sets) {
		sets.finish();
		// Robolectric does not deliver the result by itself, so a cancelled result is passed to
		// let the main activity see the screen close.
		shadowOf(main).receiveResult(sets.getIntent(), Activity.RESULT_CANCELED, null);
		// iDataSetState 0 means the main activity's fetch loop has stopped; the final drain lets
		// its last queued task finish.
		waitFor(() -> main.iDataSetState == 0, 30);
		drainSerial();
	}

	/** 1-based list position of the set, 0 when not listed. */
	static int row(ListView lv, String sComp) {
		// The adapter's items are Cursors over DataSet rows, matched by their CompCode column.
		for (int i = 0; i < lv.getCount(); i++) {
			Cursor c = (Cursor) lv.getItemAtPosition(i);
			if (sComp.equals(c.getString(c.getColumnIndex("CompCode")))) return i + 1;
		}
		return 0;
	}

	static View assertStatus(ListView lv, String sComp, View vReuse, String sStatus, int iColour) {
		// vReuse may be null, in which case the adapter builds a new view.
		View v = lv.getAdapter().getView(row(lv, sComp) - 1, vReuse, lv);
		TextView tv = v.findViewById(R.id.CELLSTATUS);
		assertEquals(sStatus, tv.getText().toString());
		assertEquals(iColour, tv.getCurrentTextColor());
		return v;
	}

	/** Long-presses the set's row and picks the context menu item with that title. */
	static void pick(ListView lv, String sComp, String sTitle) {
		// A fixed 480 by 2000 measure and layout makes the list create child views, which
		// getChildAt and showContextMenuForChild need.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 2000);
		int iPos = row(lv, sComp) - 1;
		// The child index is the position minus the first visible position, and the call must
		// report that a menu was shown.
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(iPos - lv.getFirstVisiblePosition())));
		ShadowLooper.idleMainLooper();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The menu shows as a dialog whose adapter items are MenuItems, matched here by title.
		Adapter a = shadowOf(d).getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (((MenuItem) a.getItem(i)).getTitle().toString().equals(sTitle)) {
				shadowOf(d).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Reached only when no item has that title.
		throw new AssertionError("no menu item " + sTitle);
	}
}
