/*
 * Checks what the app sets up when it starts, on a fresh install and over an older database. The
 * checks cover the tabs, the version values stored in the app table, the dataset prompt and the
 * one-time upgrade. restartApp starts the app again on the same database, which shows the effect
 * of state written on the previous start.
 */
package info.cyleto.spotlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

	@Test
	public void firstStartShowsTabsStoresVersionAndAsksForDatasets() {
		SpotLogActivity activity = startApp();
		ActionBar actionBar = activity.getActionBar();
		// A fresh start shows three tabs; the DB tab is absent until unlocked.
		assertEquals(3, actionBar.getTabCount());
		assertEquals("NotePad", actionBar.getTabAt(0).getText());
		assertEquals("Log", actionBar.getTabAt(2).getText());
		assertTrue(ShadowToast.showedToast("SpotLog: 1.0"));
		assertEquals("1.0", activity.mDB.GetAppValue("ver"));
		// dbver 25 is the schema version after set-up; the upgrade test expects the same value.
		assertEquals("25", activity.mDB.GetAppValue("dbver"));
		// With no dataset loaded, start-up shows a dialog asking to download datasets.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.stringDownloadDatasets),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

		// The note "Show DB" with Hold unlocks the DB tab for the next start; no record is added.
		View vNotePad = activity.getSupportFragmentManager().getFragments().get(0).getView();
		((TextView) vNotePad.findViewById(R.id.editText4)).setText("Show DB");
		vNotePad.findViewById(R.id.ButtonAddTemp).performClick();
		idle(0);
		assertEquals("Unlocked DB tab.  Restart app to show", ShadowToast.getTextOfLatestToast());
		// The unlock note is handled as a command, so the Record table stays empty.
		assertEquals(0, activity.mDB.GetInt("SELECT COUNT(*) FROM Record"));
		// After the restart the unlock takes effect: a fourth tab, titled DB.
		actionBar = restartApp().getActionBar();
		assertEquals(4, actionBar.getTabCount());
		assertEquals("DB", actionBar.getTabAt(3).getText());
	}

	@Test
	public void olderDatabaseIsUpgradedOnceAndNoPromptWhenADatasetIsLoaded() {
		// A database from before the Link table: a loco holds its one class in Loco.Class.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("SpotLog.db"), null);
		// The old schema is written by hand: dbver 20, a Loco row holding class 5 in Loco.Class,
		// and one DataSet row.
		old.execSQL("CREATE TABLE app (_id integer primary key autoincrement, item TEXT, val TEXT)");
		old.execSQL("INSERT INTO app (item,val) VALUES ('dbver','20')");
		old.execSQL("CREATE TABLE Loco (_id integer primary key autoincrement, webID INT, Number TEXT, Class INT)");
		old.execSQL("INSERT INTO Loco (webID,Number,Class) VALUES (1001,'37401',5)");
		old.execSQL("CREATE TABLE DataSet (_id integer primary key autoincrement, CompCode TEXT, download TEXT)");
		old.execSQL("INSERT INTO DataSet (CompCode,download) VALUES ('BR','2026-01-01 10:00:00')");
		// The database's version number is set to 1 so the app opens it as an older database.
		old.setVersion(1);
		old.close();

		SpotLogActivity activity = startApp();
		assertTrue(ShadowToast.showedToast("Upgrading Database Complete"));
		// The upgrade moves the loco's class 5 into a Link row and records "links" as 1.
		assertEquals(1, activity.mDB.GetInt("SELECT COUNT(*) FROM Link WHERE Loco=1001 AND Class=5"));
		assertEquals("25", activity.mDB.GetAppValue("dbver"));
		assertEquals("1", activity.mDB.GetAppValue("links"));
		// The DataSet row counts as a loaded dataset, so no download prompt appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(activity.mDB.GetAppValue("appid").length() > 0);

		// Toasts are cleared so the second start's toasts are checked on their own.
		ShadowToast.reset();
		activity = restartApp();
		assertTrue(ShadowToast.showedToast("SpotLog: 1.0"));
		assertFalse(ShadowToast.showedToast("Upgrading Database"));
		// Still one Link row: the second start ran no upgrade.
		assertEquals(1, activity.mDB.GetInt("SELECT COUNT(*) FROM Link"));
	}
}
