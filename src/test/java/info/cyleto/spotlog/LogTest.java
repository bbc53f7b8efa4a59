/*
 * Robolectric tests of the log tab and the report screen, driven through the real widgets of
 * SpotLogActivity and the activities it starts. Each test loads the BOOK locos before adding
 * sightings, so typed numbers resolve to locos. add waits for iTaskProcess to fall to 0, so the
 * Record rows the log reads have been processed. The log helpers share the static controller set
 * by start, and editLog uses it to pause and resume the activity. Results of ActivityEditLog and
 * EditTime are handed back by hand with receiveResult, against the intent peeked before the child
 * was built; report tests read the HTML loaded into the report WebView and the file saved beside
 * it.
 */
package info.cyleto.spotlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LogTest extends AppTest {

	/** One class of three locos; 37402 also answers to 37268. */
	static final String BOOK = "<Definition><Company Code=\"BR\" Name=\"British Rail\" Country=\"UK\"><Class Code=\"37\">"
			+ "<Loco id=\"1001\" Number=\"37401\"/><Loco id=\"1002\" Number=\"37402\" AltNumber=\"37268\"/>"
			+ "<Loco id=\"1003\" Number=\"37403\"/></Class></Company></Definition>";

	/**
	 * Static, so it is shared by every test in the class and replaced by each start call. editLog
	 * pauses and resumes whatever activity it holds, so tests that edit must begin with start, not
	 * startApp.
	 */
	static ActivityController<SpotLogActivity> controller;

	/** As startApp, keeping the controller so that the activity can be paused and resumed. */
	static SpotLogActivity start() {
		// setup takes the activity through create, start and resume before idle(1) and the first
		// view lookup.
		controller = Robolectric.buildActivity(SpotLogActivity.class).setup();
		idle(1);
		return controller.get();
	}

	/** Types the number on the NotePad keypad, with location and note, presses the button and waits for TaskProcess. */
	static void add(SpotLogActivity a, String sNum, String sLoc, String sNote, int iButton) {
		// The fragment at index 0 is taken to be the NotePad; this holds only while fragments are
		// listed in tab order.
		View v = a.getSupportFragmentManager().getFragments().get(0).getView();
		((EditText) v.findViewById(R.id.editText2)).setText(sLoc);
		((EditText) v.findViewById(R.id.editText4)).setText(sNote);
		for (char ch : sNum.toCharArray()) {
			// Each character picks a key by resource name, so '3' clicks ButtonDigit3; sNum may
			// hold only characters that have such a button id.
			v.findViewById(a.getResources().getIdentifier("ButtonDigit" + ch, "id", a.getPackageName())).performClick();
		}
		// iButton is the add key pressed after the digits, such as ButtonDigitAdd, ButtonDigitAddP
		// or ButtonAddHaul, and so sets the kind of record.
		v.findViewById(iButton).performClick();
		// Waits, up to the limit of 20, for iTaskProcess to read 0, so later log and database
		// checks see the processed record.
		waitFor(() -> a.iTaskProcess == 0, 20);
	}

	static ListView showLog(SpotLogActivity a) {
		// Navigation item 2 is the log tab; idle(0) lets the selection take effect before the
		// fragment is read.
		a.getActionBar().setSelectedNavigationItem(2);
		idle(0);
		// Index 2 assumes the fragments were added in tab order; the DB-tab test below looks
		// FragLog up by type instead.
		FragLog fLog = (FragLog) a.getSupportFragmentManager().getFragments().get(2);
		return fLog.getListView();
	}

	/** Long-presses the log row and picks the context menu item (0 delete, 1 edit, 2 move to NotePad, 3 go to loco). */
	static void logMenu(ListView lv, int iRow, int iItem) {
		// assertTrue fails the test if no long-click handler took the press; the dialog clicked is
		// the latest AlertDialog, which the long press is expected to have opened.
		assertTrue(lv.getChildAt(iRow).performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(iItem);
		idle(0);
	}

	/** Log menu Edit on the row; in ActivityEditLog the EditTime picker set to that day at 09:30, the note, Save; back in the app. */
	static void editLog(SpotLogActivity a, ListView lv, int iRow, int iYear, int iMonth, int iDay, String sNote) {
		logMenu(lv, iRow, 1);
		// Peeked, not taken, so the same request can be passed to receiveResult once the editor
		// has set its result.
		Intent iEdit = shadowOf(a).peekNextStartedActivity();
		ActivityEditLog edit = nextActivity(a, ActivityEditLog.class);
		edit.findViewById(R.id.buttonEditTime).performClick();
		pickDate(edit, iYear, iMonth, iDay);
		((EditText) edit.findViewById(R.id.editTextNote)).setText(sNote);
		edit.findViewById(R.id.buttonUpdate).performClick();
		// Hands the editor's result code and data to the log's activity as the reply to iEdit.
		shadowOf(a).receiveResult(iEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Pauses and resumes the activity held by controller, so start must have set it to this
		// same activity.
		controller.pause().resume();
	}

	/** In the EditTime picker that the activity just opened: the day at 09:30, Update; the result goes back. */
	static void pickDate(Activity from, int iYear, int iMonth, int iDay) {
		// As in editLog, the request is kept so the EditTime reply can be matched to it in from.
		Intent iTime = shadowOf(from).peekNextStartedActivity();
		EditTime time = nextActivity(from, EditTime.class);
		((DatePicker) time.findViewById(R.id.datePicker1)).updateDate(iYear, iMonth, iDay);
		((TimePicker) time.findViewById(R.id.timePicker1)).setCurrentHour(9);
		((TimePicker) time.findViewById(R.id.timePicker1)).setCurrentMinute(30);
		// DatePicker months count from 0, so (2025, 5, 1) ends up as 2025-06-01 09:30:00 in the
		// first test and (2020, 0, 2) as 02/01/2020 in the report test.
		time.findViewById(R.id.buttonUpdate).performClick();
		shadowOf(from).receiveResult(iTime, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
	}

	static File folder() {
		// The parent of the public Pictures directory; the first report test, which sets no
		// BackupFolder, expects the saved report here.
		return android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile();
	}

	static boolean header(ListView lv, int iRow) {
		// True when the row's DATEHEADER view is visible, which the tests read as the row opening
		// a new day.
		return lv.getChildAt(iRow).findViewById(R.id.DATEHEADER).getVisibility() == View.VISIBLE;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static boolean icon(View row, int id, int iDrawable) {
		// iDrawable 0 stands for no icon and matches an image with no drawable or no bitmap;
		// otherwise the pixels are compared with the decoded resource by sameAs, so a different
		// icon fails.
		BitmapDrawable d = (BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable();
		if (d == null || d.getBitmap() == null) return iDrawable == 0;
		return iDrawable != 0 && d.getBitmap().sameAs(BitmapFactory.decodeResource(row.getResources(), iDrawable));
	}

	/**
	 * 37268 is the AltNumber of 37402, so the haul typed as 37268 is listed as 37402 (37268) with
	 * the haul icon and the star; as the later sighting it is row 0, above the Inverness photo
	 * row.
	 */
	@Test
	public void logListsSightingsAndItsMenuEditsMovesDeletesAndGoesToTheLoco() throws Exception {
		SpotLogActivity a = start();
		load(a.mDB, BOOK);
		add(a, "37401", "Inverness", "", R.id.ButtonDigitAddP);
		add(a, "37268", "Perth", "", R.id.ButtonAddHaul);
		ListView lv = showLog(a);
		assertEquals(2, lv.getCount());
		View row = lv.getChildAt(0);
		assertEquals("37402 (37268)", text(row, R.id.CELLNUM));
		assertTrue(icon(row, R.id.PhotoIcon, R.drawable.haul) && icon(row, R.id.FirstIcon, R.drawable.star));
		assertTrue(icon(lv.getChildAt(1), R.id.PhotoIcon, R.drawable.camera));
		// Both are of today: one day header for the two.
		assertTrue(header(lv, 0) != header(lv, 1));

		// Edit 37401: EditTime moves it to an earlier day, which gets its own header.
		editLog(a, lv, 1, 2025, 5, 1, "edited");
		// Month 5 is June, and the picker set 09:30, so the Record row now reads 2025-06-01
		// 09:30:00.
		assertEquals("2025-06-01 09:30:00", a.mDB.GetString("Record", "Date", "Number='37401'"));
		// The ListView is looked up again after the pause and resume rather than reused.
		lv = showLog(a);
		row = lv.getChildAt(1);
		assertEquals("2025-06-01", text(row, R.id.DATEHEADER));
		// With the two sightings now on different days, each row opens its own day, so both
		// headers show.
		assertTrue(header(lv, 0) && header(lv, 1));
		assertEquals("09:30", text(row, R.id.CELLTIME));
		assertEquals("edited", text(row, R.id.CELLNOTE));

		// Go to the loco: the Book tab shows 37402.
		logMenu(lv, 0, 3);
		// Item 3 switched navigation to index 1, the Book tab, whose loco view names 37402, the
		// loco behind row 0.
		assertEquals(1, a.getActionBar().getSelectedNavigationIndex());
		View vBook = a.getSupportFragmentManager().getFragments().get(1).getView();
		assertTrue(((TextView) vBook.findViewById(R.id.textLocoNumber)).getText().toString().contains("37402"));

		// Move 37401 to the NotePad, delete 37402: the log empties, the book loses both ticks.
		lv = showLog(a);
		// Row 1 is 37401: moving it sets Hold=1 and clears its Loco link, and it leaves the log.
		logMenu(lv, 1, 2);
		assertEquals(1, lv.getCount());
		assertEquals(1, a.mDB.GetInt("SELECT Hold FROM Record WHERE Number='37401' AND Loco IS NULL"));
		// Deleting row 0 marks its record del=1; the row stays in the table.
		logMenu(lv, 0, 0);
		assertEquals(0, lv.getCount());
		assertEquals(1, a.mDB.GetInt("SELECT del FROM Record WHERE Number='37268'"));
		// With no live sightings left, no loco keeps Seen, Photo or Haul and the class Seen count
		// is 0.
		assertEquals(0, a.mDB.GetInt("SELECT COUNT(*) FROM Loco WHERE Seen IS NOT NULL OR Photo IS NOT NULL OR Haul IS NOT NULL"));
		assertEquals(0, a.mDB.GetInt("SELECT Seen FROM Class"));
	}

	/**
	 * With dedup committed as "0" both adds of 37401 stay as separate log rows; the earlier photo
	 * sighting, row 1, holds the star.
	 */
	@Test
	public void editAndDeleteKeepTheStarAndTicksInLineWithTheOtherSightings() throws Exception {
		SpotLogActivity a = start();
		load(a.mDB, BOOK);
		android.preference.PreferenceManager.getDefaultSharedPreferences(a).edit().putString("dedup", "0").commit();
		add(a, "37401", "", "", R.id.ButtonDigitAddP);
		add(a, "37401", "", "", R.id.ButtonDigitAdd);
		ListView lv = showLog(a);
		assertTrue(icon(lv.getChildAt(0), R.id.FirstIcon, 0) && icon(lv.getChildAt(1), R.id.FirstIcon, R.drawable.star));

		// The first sighting moved a year on: the star goes to the other one.
		editLog(a, lv, 1, new Date().getYear() + 1901, 0, 1, "");
		lv = showLog(a);
		assertTrue(icon(lv.getChildAt(0), R.id.PhotoIcon, R.drawable.camera) && icon(lv.getChildAt(0), R.id.FirstIcon, 0));
		assertTrue(icon(lv.getChildAt(1), R.id.FirstIcon, R.drawable.star));

		// The photo deleted in the edit screen: the loco keeps its tick from the other sighting, but not the photo mark.
		logMenu(lv, 0, 1);
		ActivityEditLog edit = nextActivity(a, ActivityEditLog.class);
		edit.findViewById(R.id.buttonDelete).performClick();
		// Delete in the editor finishes it at once, with no result handed back here.
		assertTrue(edit.isFinishing());
		assertEquals(1, a.mDB.GetInt("SELECT COUNT(*) FROM Loco WHERE webID=1001 AND Seen=1 AND Photo IS NULL"));
		assertEquals(1, a.mDB.GetInt("SELECT Seen FROM Class"));

		// The log menu's Delete and Move to NotePad of a first sighting: the star goes to the later one.
		String sStar = "SELECT COUNT(*) FROM Record WHERE Loco=1002 AND del IS NULL AND First=1";
		add(a, "37402", "", "", R.id.ButtonDigitAdd);
		add(a, "37402", "", "", R.id.ButtonDigitAdd);
		// Item 0 deletes and, below, item 2 moves the record at row 2; either way exactly one live
		// 37402 record must keep First=1.
		logMenu(showLog(a), 2, 0);
		assertEquals(1, a.mDB.GetInt(sStar));
		add(a, "37402", "", "", R.id.ButtonDigitAdd);
		logMenu(showLog(a), 2, 2);
		assertEquals(1, a.mDB.GetInt(sStar));
	}

	/**
	 * An editor opened for Record id 99, with no activity or book set up in this test, finishes
	 * during setup.
	 */
	@Test
	public void editOfARecordThatIsGoneClosesTheEditor() throws Exception {
		ActivityEditLog edit = Robolectric.buildActivity(ActivityEditLog.class,
				new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ActivityEditLog.class).putExtra("Record", 99)).setup().get();
		assertTrue(edit.isFinishing());
	}

	@Test
	public void dayHeadersSitOnEachDaysTopRowAlsoWhenTheDbTabWasOpenedFirst() throws Exception {
		// pref_DBTab is committed before start so the activity is created with the DB tab;
		// selecting item 3 opens that tab before the log.
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("pref_DBTab", true).commit();
		SpotLogActivity a = start();
		load(a.mDB, BOOK);
		a.getActionBar().setSelectedNavigationItem(3);
		idle(0);
		// Each string closes the Number literal and opens the Date one, so "37401','2025-08-20
		// 09:30" becomes VALUES ('37401','2025-08-20 09:30:00').
		for (String sRecord : new String[] {"37401','2025-08-20 09:30", "37402','2025-08-20 09:30", "37403','2025-08-21 08:00",
				"37401','2025-08-21 09:00", "37402','2025-08-21 10:00"})
			a.mDB.Execute("INSERT INTO Record (Number,Date) VALUES ('" + sRecord + ":00')");
		// The Process menu item handles the raw rows; the wait then lets it finish.
		menu(a, R.id.Process);
		waitFor(() -> a.iTaskProcess == 0, 20);
		a.getActionBar().setSelectedNavigationItem(2);
		idle(0);
		ListView lv = null;
		// FragLog is found by type, not by index 2 as in showLog, since the DB tab was opened
		// first.
		for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof FragLog) lv = ((FragLog) f).getListView();
		assertEquals(5, lv.getCount());
		// The three 2025-08-21 rows (10:00, 09:00, 08:00) fill rows 0 to 2 and the two 2025-08-20
		// rows rows 3 and 4, so only rows 0 and 3 show a header.
		for (int i = 0; i < 5; i++) assertEquals("row " + i, i == 0 || i == 3, header(lv, i));
		assertEquals("2025-08-20", text(lv.getChildAt(3), R.id.DATEHEADER));
	}

	/**
	 * iMode selects the spinner entry (the tests use 0, 1 and 2); a null sFrom or sTo leaves that
	 * label as it was; the result is the data the create button last loaded into webviewReport.
	 */
	static String report(Activity a, int iMode, boolean bDates, String sFrom, String sTo, String sLoc, String sComp, String sCustom) {
		((Spinner) a.findViewById(R.id.spinner)).setSelection(iMode);
		((android.widget.CheckBox) a.findViewById(R.id.checkBoxFilterDate)).setChecked(bDates);
		if (sFrom != null) ((TextView) a.findViewById(R.id.textViewDateRangeStart)).setText(sFrom);
		if (sTo != null) ((TextView) a.findViewById(R.id.textViewDateRangeEnd)).setText(sTo);
		((TextView) a.findViewById(R.id.editTextLocation)).setText(sLoc);
		((TextView) a.findViewById(R.id.editTextComp)).setText(sComp);
		((TextView) a.findViewById(R.id.editTextCustom)).setText(sCustom);
		a.findViewById(R.id.buttonCreateReport).performClick();
		return shadowOf((WebView) a.findViewById(R.id.webviewReport)).getLastLoadData().data;
	}

	@Test
	public void reportFromTheMenuIsShownAndSavedInTheBackupFolder() throws Exception {
		SpotLogActivity a = start();
		load(a.mDB, BOOK);
		add(a, "37401", "Inverness", "", R.id.ButtonDigitAddP);
		add(a, "37268", "Perth", "", R.id.ButtonDigitAdd);
		menu(a, R.id.Create_Report);
		ActivityReport r = nextActivity(a, ActivityReport.class);
		// Tapping the start date opens EditTime; pickDate fills 2020-01-02, which the label shows
		// as dd/MM/yyyy.
		r.findViewById(R.id.textViewDateRangeStart).performClick();
		pickDate(r, 2020, 0, 2);
		assertEquals("02/01/2020", ((TextView) r.findViewById(R.id.textViewDateRangeStart)).getText().toString());
		String sHtml = report(r, 1, true, null, null, "", "", "");
		// The report echoes the date filter HTML-escaped, so >= appears as &gt;=, and it counts
		// both sightings.
		assertTrue(sHtml.contains("Date&gt;='2020-01-02'") && sHtml.contains("2 records"));
		// Mode 1 heads sections by location, Inverness ahead of Perth.
		assertTrue(sHtml.indexOf("<h2>Inverness</h2>") < sHtml.indexOf("<h2>Perth</h2>"));
		// The file is named Report, today's yyyyMMdd and .htm in folder(); its UTF-8 text must
		// equal the HTML shown.
		File fReport = new File(folder(), "Report " + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".htm");
		assertEquals(sHtml, new String(Files.readAllBytes(fReport.toPath()), "UTF-8"));
		assertEquals("Report saved as " + fReport.getName(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportFiltersAndGroupings() throws Exception {
		SpotLogActivity a = start();
		// A second company, DB with the one loco 218001, is placed after BR's closing tag so the
		// company filter has something to leave out.
		load(a.mDB, BOOK.replace("</Company>", "</Company><Company Code=\"DB\" Name=\"Deutsche Bahn\"><Class Code=\"218\">"
				+ "<Loco id=\"2001\" Number=\"218001\"/></Class></Company>"));
		add(a, "37401", "Inverness", "", R.id.ButtonDigitAddP);
		add(a, "37268", "Perth", "", R.id.ButtonDigitAdd);
		add(a, "218001", "Köln", "", R.id.ButtonDigitAdd);
		// BackupFolder points at a fresh temporary directory, so the file count at the end covers
		// only these reports.
		File fFolder = Files.createTempDirectory("reports").toFile();
		android.preference.PreferenceManager.getDefaultSharedPreferences(a).edit().putString("BackupFolder", fFolder.getPath()).commit();
		// Same dd/MM/yyyy form the date labels show.
		String sToday = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		Class<ActivityReport> cls = ActivityReport.class;
		// Each report runs on a fresh ActivityReport; a 2020 range finds none of today's sightings
		// and a today-to-today range all 3.
		assertTrue(report(Robolectric.buildActivity(cls).setup().get(), 0, true, "01/01/2020", "31/12/2020", "", "", "").contains("0 records"));
		assertTrue(report(Robolectric.buildActivity(cls).setup().get(), 0, true, sToday, sToday, "", "", "").contains("3 records"));
		String sHtml = report(Robolectric.buildActivity(cls).setup().get(), 0, false, null, null, "Perth", "", "");
		assertTrue(sHtml.contains("1 records") && sHtml.contains("37268"));
		// Company "br" in lower case still matches BR: 2 records under the BR British Rail heading
		// and no 218001.
		sHtml = report(Robolectric.buildActivity(cls).setup().get(), 2, false, null, null, "", "br", "");
		assertTrue(sHtml.contains("2 records") && sHtml.contains("<h2>BR British Rail</h2>") && !sHtml.contains("218001"));
		// sCustom is passed as an SQL condition; Record.Photo=1 keeps only the 37401 added with
		// ButtonDigitAddP.
		sHtml = report(Robolectric.buildActivity(cls).setup().get(), 2, false, null, null, "", "", "Record.Photo=1");
		assertTrue(sHtml.contains("1 records") && sHtml.contains("37401"));
		sHtml = report(Robolectric.buildActivity(cls).setup().get(), 2, false, null, null, "", "", "");
		// Mode 2 heads sections by company, BR before DB.
		assertTrue(sHtml.indexOf("<h2>BR British Rail</h2>") < sHtml.indexOf("<h2>DB Deutsche Bahn</h2>"));
		// Köln comes through as it was typed, in a table cell.
		assertTrue(sHtml.contains("<td>Köln</td>"));
		// Six reports made on one day leave a single file in the backup folder.
		assertEquals(1, fFolder.list().length);
	}
}
