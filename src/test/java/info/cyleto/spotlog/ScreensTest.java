/*
 * UI checks of the main screens. Each test starts the app, drives a menu item, tab, button or
 * preference, and reads back view visibility, text sizes, list rows, dialogs, toasts or the
 * started intent. List rows are read through cell, which binds a row afresh from the adapter. Menu
 * items that open another screen are followed with nextActivity before its list is read.
 */
package info.cyleto.spotlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.time.LocalDate;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

	/** The text of the view iId in row iRow of the list, as the list's adapter binds it. */
	static TextView cell(ListView lv, int iRow, int iId) {
		// Passing null as convertView makes the adapter build a new row, so the view holds only
		// row iRow's data. An id missing from the row layout makes findViewById return null and
		// the caller's getText throw.
		return (TextView) lv.getAdapter().getView(iRow, null, lv).findViewById(iId);
	}

	@Test
	public void bigButtonsOnAndOffFromTheMenu() {
		SpotLogActivity activity = startApp();
		FragNotePad fNote = (FragNotePad) activity.getSupportFragmentManager().getFragments().get(0);
		View v = fNote.getView();
		// The same menu item toggles the mode: this first call turns big buttons on, the second
		// call further down turns them off.
		menu(activity, R.id.BigButtons);
		assertTrue(fNote.bBigButtons);
		assertEquals(View.VISIBLE, v.findViewById(R.id.linearLayoutBigButtons).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.linearLayoutNote).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.ButtonAddTemp).getVisibility());
		// The number field's text size is 48 in big-button mode and 20 otherwise, as getTextSize
		// reports it.
		assertEquals(48f, ((TextView) v.findViewById(R.id.editText1)).getTextSize(), 0.1f);
		// A throwaway menu is filled and prepared through the activity's own callbacks, so the
		// item's checked state can be read without opening the real options menu.
		Menu m = new PopupMenu(activity, v).getMenu();
		activity.onCreateOptionsMenu(m);
		activity.onPrepareOptionsMenu(m);
		assertTrue(m.findItem(R.id.BigButtons).isChecked());

		menu(activity, R.id.BigButtons);
		assertFalse(fNote.bBigButtons);
		assertEquals(View.GONE, v.findViewById(R.id.linearLayoutBigButtons).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.linearLayoutNote).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.ButtonAddTemp).getVisibility());
		assertEquals(20f, ((TextView) v.findViewById(R.id.editText1)).getTextSize(), 0.1f);
	}

	@Test
	public void dbTabRunsTheSqlTyped() {
		// The DB tab is added only if pref_DBTab is set before the app starts; it then becomes the
		// fourth tab, at index 3.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_DBTab", true).commit();
		SpotLogActivity activity = startApp();
		assertEquals(4, activity.getActionBar().getTabCount());
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(3));
		// Lets the tab selection's fragment work run, so FragDB is attached before it is looked
		// up.
		idle(0);
		FragDB fDB = null;
		// FragDB is found by its type, not by index.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof FragDB) fDB = (FragDB) f;
		TextView tvSQL = (TextView) fDB.getView().findViewById(R.id.editText1);
		View vRun = fDB.getView().findViewById(R.id.button1);
		ListView lv = fDB.getListView();

		// Non-SELECT SQL runs against the app's database; the count checks that the row was really
		// written.
		tvSQL.setText("INSERT INTO Codes (Cat,Code,Description) VALUES ('Depot','IS','Inverness')");
		vRun.performClick();
		assertEquals(1, activity.mDB.GetInt("SELECT COUNT(*) FROM Codes WHERE Code='IS'"));

		tvSQL.setText("select * from Codes");
		vRun.performClick();
		assertEquals(1, lv.getAdapter().getCount());
		// Field2 shows the Cat column and Field4 the Description column of the returned row.
		assertEquals("Depot", cell(lv, 0, R.id.Field2).getText().toString());
		assertEquals("Inverness", cell(lv, 0, R.id.Field4).getText().toString());

		// Other SQL runs, and the grid shows the earlier SELECT again.
		tvSQL.setText("UPDATE Codes SET Description='Inverness TMD'");
		vRun.performClick();
		// The cell shows the updated description because the grid ran the last SELECT again after
		// the UPDATE.
		assertEquals("Inverness TMD", cell(lv, 0, R.id.Field4).getText().toString());

		tvSQL.setText("SELECT * FROM Codes WHERE Code='XX'");
		vRun.performClick();
		// A SELECT with no rows leaves a toast.
		assertEquals("No results", ShadowToast.getTextOfLatestToast());

		// In portrait the grid shows the first five columns.
		tvSQL.setText("SELECT 1 AS _id,2 AS b,3 AS c,4 AS d,5 AS e,6 AS f,7 AS g");
		vRun.performClick();
		// With seven columns, Field5 holds the fifth value and Field6 stays empty, since portrait
		// shows five.
		assertEquals("5", cell(lv, 0, R.id.Field5).getText().toString());
		assertEquals("", cell(lv, 0, R.id.Field6).getText().toString());
	}

	@Test
	public void codesScreenListsTheLoadedCodesByCategory() {
		SpotLogActivity activity = startApp();
		// The codes are loaded in neither category nor code order, so the list must sort them
		// itself.
		load(activity.mDB, "<Definition><Code Cat='Depot' Code='IS' Description='Inverness'/>"
				+ "<Code Cat='Livery' Code='GY' Description='Grey'/><Code Cat='Depot' Code='AB' Description='Aberdeen'/></Definition>");
		menu(activity, R.id.Codes);
		ListView lv = nextActivity(activity, ActivityCodes.class).getListView();
		assertEquals(3, lv.getAdapter().getCount());
		// Expected order: the Livery category before Depot, and within Depot, AB before IS.
		String[][] Rows = {{"Livery", "GY", "Grey"}, {"Depot", "AB", "Aberdeen"}, {"Depot", "IS", "Inverness"}};
		for (int n = 0; n < 3; n++) {
			assertEquals(Rows[n][1], cell(lv, n, R.id.CODE).getText().toString());
			assertEquals(Rows[n][2], cell(lv, n, R.id.CODEDESC).getText().toString());
			assertEquals(Rows[n][0], cell(lv, n, R.id.CATHEADER).getText().toString());
		}
		// The category header shows on the first row of each category only.
		assertEquals(View.VISIBLE, cell(lv, 0, R.id.CATHEADER).getVisibility());
		assertEquals(View.VISIBLE, cell(lv, 1, R.id.CATHEADER).getVisibility());
		// Row 2 shares Depot with row 1, so its header is hidden.
		assertEquals(View.GONE, cell(lv, 2, R.id.CATHEADER).getVisibility());
	}

	@Test
	public void updatesScreenListsLocosOfTheLastWeekNewestFirst() {
		SpotLogActivity activity = startApp();
		LocalDate dToday = LocalDate.now();
		// The locos were updated 2, 30 and 1 days ago. Only the last week is listed, which drops
		// 37402, and newest first puts 37403 before 37401.
		load(activity.mDB, "<Definition><Company Code='BR' Name='British Rail' Country='UK'><Class Code='37'>"
				+ "<Loco id='1001' Number='37401' Updated='" + dToday.minusDays(2) + "'/>"
				+ "<Loco id='1002' Number='37402' Updated='" + dToday.minusDays(30) + "'/>"
				+ "<Loco id='1003' Number='37403' Updated='" + dToday.minusDays(1) + "'/>"
				+ "</Class></Company></Definition>");
		menu(activity, R.id.Updates);
		ListView lv = nextActivity(activity, ActivityUpdates.class).getListView();
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("37403", cell(lv, 0, R.id.UPDATENUMBER).getText().toString());
		assertEquals("37401", cell(lv, 1, R.id.UPDATENUMBER).getText().toString());
		// The date cell drops the year: substring(5) removes "yyyy-" from the ISO date.
		assertEquals(dToday.minusDays(2).toString().substring(5), cell(lv, 1, R.id.UPDATEDATE).getText().toString());
		assertEquals("BR", cell(lv, 1, R.id.UPDATECOMP).getText().toString());
		assertEquals("New", cell(lv, 1, R.id.UPDATEDESC).getText().toString());
	}

	@Test
	public void settingsChooseTheBackupFolder() {
		SpotLogActivity activity = startApp();
		// fDocs is the parent of the public Pictures folder, where the folder picker is expected
		// to open first. Backups is made inside it so the picker has a folder to enter.
		File fDocs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile();
		File fBackups = new File(fDocs, "Backups");
		fBackups.mkdirs();
		menu(activity, R.id.Settings);
		ActivityUserSettings settings = nextActivity(activity, ActivityUserSettings.class);
		ListView lv = settings.getListView();
		int iPos = 0;
		while (!"BackupFolder".equals(((android.preference.Preference) lv.getAdapter().getItem(iPos)).getKey())) iPos++;

		// Clicking the preference's list row opens the folder picker dialog, titled with its
		// current folder.
		shadowOf(lv).performItemClick(iPos);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(fDocs.getPath(), shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(1);	// "..", then the folders
		idle(0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(fBackups.getPath(), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		// The positive button stores the shown folder's path under BackupFolder and confirms it
		// with a toast.
		assertEquals(fBackups.getPath(), PreferenceManager.getDefaultSharedPreferences(settings).getString("BackupFolder", ""));
		assertEquals("Chosen directory: " + fBackups.getPath(), ShadowToast.getTextOfLatestToast());

		// The next click opens at the chosen folder.
		shadowOf(lv).performItemClick(iPos);
		assertEquals(fBackups.getPath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void helpOpensTheManualInABrowser() {
		SpotLogActivity activity = startApp();
		menu(activity, R.id.Help);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Help starts an ACTION_VIEW intent for the manual's web page; the test reads the next
		// started intent rather than a browser.
		assertEquals("http://www.logbook.example/other/spotlog/manual/QuickStart.aspx", intent.getDataString());
	}
}
