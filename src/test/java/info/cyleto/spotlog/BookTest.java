/*
 * Drives the app's book tab through Robolectric. The tests cover browsing companies, classes and
 * locos, context-menu edits, the loco editor, class info and photo, and how seen states show. Each
 * test first calls seed, which loads BOOK and RECORDS into the shared database before the activity
 * starts. openBook then selects the tab and returns the FragBook. The row, cell, icon and count
 * helpers build rows straight from the list adapter, while click, contextMenu and contextItem act
 * as a user would and idle the main looper after each step. Most tests end with
 * assertNoErrorToast, so an exception reported as a toast fails the test.
 */
package info.cyleto.spotlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.cyleto.spotlog.adapter.Globals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Book browsing, book editing, and the seen meanings the book shows. */
public class BookTest extends AppTest {

	/**
	 * Two UK classes under one company: class 37 with three locos and class 47 with two. The FR
	 * company has one class with a single loco, and there is one Depot code. Loco 1001 has Depot
	 * IS, which the code resolves, and Owner ZZ, which no code resolves. Loco 1002 has Status X,
	 * the value the hide-scrapped setting drops from the loco list.
	 */
	static final String BOOK = "<Definition>"
			+ "<Company Code=\"BR\" Name=\"British Rail\" Country=\"UK\">"
			+ "<Class Code=\"37\" SubComp=\"Class 37/4\"><Info Name=\"Built\" Value=\"1965\"/>"
			+ "<Loco id=\"1001\" Number=\"37401\" Name=\"Mary Queen\" Livery=\"BL\" Depot=\"IS\" Owner=\"ZZ\"/>"
			+ "<Loco id=\"1002\" Number=\"37402\" Status=\"X\"/><Loco id=\"1003\" Number=\"37403\"/></Class>"
			+ "<Class Code=\"47\" SubComp=\"Class 47\"><Loco id=\"1101\" Number=\"47401\"/><Loco id=\"1102\" Number=\"47402\"/></Class>"
			+ "</Company><Company Code=\"SNCF\" Name=\"SNCF\" Country=\"FR\"><Class Code=\"BB\"><Loco id=\"2001\" Number=\"15001\"/></Class></Company>"
			+ "<Code Cat=\"Depot\" Code=\"IS\" Description=\"Inverness\"/></Definition>";
	/**
	 * One record of loco 1001 with the photo flag, so 37401 is the only seen loco at the start:
	 * class 37 shows 1/3, and its first loco row carries both the tick and the photo icon.
	 */
	static final String RECORDS = "<spotlog><records><record number=\"37401\" locoid=\"1001\" date=\"2026-12-01 10:00:00\""
			+ " location=\"Inverness\" photo=\"1\"/></records></spotlog>";

	/** Loads a document with the app's loader, as a dataset download or import does, before the app starts. */
	static void seed(String sXml) throws Exception {
		// Globals is a process-wide singleton, and the database is created here only when none is
		// open yet, so a second seed call adds to the same database.
		Globals g = Globals.getInstance();
		if (g.mDB == null) g.mDB = new SpotLogDB(RuntimeEnvironment.getApplication());
		load(g.mDB, sXml);
	}

	/** The app started on the book tab, with BOOK and one photo record of 37401 loaded. */
	static FragBook openBook() throws Exception {
		seed(BOOK);
		seed(RECORDS);
		// Tab 1 is the book, and the fragment is taken by position 1 in the fragment manager, so
		// the cast relies on the book being the second fragment added.
		SpotLogActivity activity = startApp();
		activity.getActionBar().getTabAt(1).select();
		idle(0);
		return (FragBook) activity.getSupportFragmentManager().getFragments().get(1);
	}

	/**
	 * Clicks by adapter position, then drains the main looper so the fragment has moved to its
	 * next level (companies, classes, locos, one loco) before the next assertion reads it.
	 */
	static void click(FragBook book, int iPos) {
		shadowOf(book.getListView()).performItemClick(iPos);
		idle(0);
	}

	/**
	 * Asks the adapter for a fresh view with nothing to reuse, so it works for rows that are off
	 * screen or not yet laid out.
	 */
	static View row(FragBook book, int iPos) {
		ListView lv = book.getListView();
		return lv.getAdapter().getView(iPos, null, lv);
	}

	static String cell(FragBook book, int iPos, int id) {
		return ((TextView) row(book, iPos).findViewById(id)).getText().toString();
	}

	static String text(FragBook book, int id) {
		return ((TextView) book.getView().findViewById(id)).getText().toString();
	}

	/** The bitmap an icon of the row shows (null: none; setImageBitmap(null) still leaves a drawable). */
	static Bitmap icon(View view, int id) {
		return ((android.graphics.drawable.BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
	}

	static int count(FragBook book) {
		return book.getListView().getAdapter().getCount();
	}

	/** Long-presses the row as a user does and returns the context menu's dialog with its titles. */
	static List<String> contextMenu(FragBook book, int iPos) {
		// getChildAt takes an index among the visible children, so the adapter position is offset
		// by the first visible position.
		ListView lv = book.getListView();
		lv.getChildAt(iPos - lv.getFirstVisiblePosition()).performLongClick();
		idle(0);
		// Robolectric shows the context menu as an alert dialog, and toString on its list items
		// gives the menu titles.
		ListView lvMenu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		List<String> Titles = new ArrayList<>();
		for (int i = 0; i < lvMenu.getAdapter().getCount(); i++) Titles.add(lvMenu.getAdapter().getItem(i).toString());
		return Titles;
	}

	static void contextItem(FragBook book, int iPos, String sTitle) {
		// The title doubles as the failure message when the menu lacks it; the click then goes to
		// the dialog that contextMenu just opened.
		int i = contextMenu(book, iPos).indexOf(sTitle);
		assertTrue(sTitle, i >= 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(i);
		idle(0);
	}

	static void assertNoErrorToast() {
		// Scans every toast the application has shown during the test, not only the latest, and
		// fails on the first whose message contains Exception.
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			String s = ((TextView) t.getView().findViewById(android.R.id.message)).getText().toString();
			assertFalse(s, s.contains("Exception"));
		}
	}

	static int dbInt(String sSQL) {
		return Globals.getInstance().mDB.GetInt(sSQL);
	}

	@Test
	public void browsesCompaniesClassesLocosAndBack() throws Exception {
		// In the company list, row 0 is the FR company and row 1 the UK one. The test walks down
		// to a loco and back up, trying the prev and next buttons at class and loco level.
		FragBook book = openBook();
		SpotLogActivity activity = (SpotLogActivity) book.getActivity();
		assertEquals("British Rail", cell(book, 1, R.id.CELLNAME));
		click(book, 1);
		assertEquals(2, count(book));
		assertEquals("Class 37/4", cell(book, 0, R.id.CELLCOUNTRY));
		// 1 seen of 3 locos, since only 37401 has a record.
		assertEquals("1/3", cell(book, 0, R.id.CELLSEEN));
		assertEquals("37401", cell(book, 0, R.id.CELLNUM0));
		assertNotNull(icon(row(book, 0), R.id.ClassImage));
		click(book, 0);
		// Next on the loco list of class 37 moves to class 47 and Prev comes back, so the buttons
		// step through the company's classes in list order.
		book.getView().findViewById(R.id.buttonBookNext).performClick();
		assertEquals("47", text(book, R.id.textClassCode));
		book.getView().findViewById(R.id.buttonBookPrev).performClick();
		assertEquals("BR/Class 37/4", text(book, R.id.textClassComp));
		assertEquals(3, count(book));
		assertNotNull(icon(row(book, 0), R.id.TickIcon));
		assertNotNull(icon(row(book, 0), R.id.PhotoIcon));
		// 37402 has no record, so its tick icon has no bitmap.
		assertNull(icon(row(book, 1), R.id.TickIcon));
		click(book, 0);
		assertEquals("Number: 37401", text(book, R.id.textLocoNumber));
		// In the loco view the list holds the loco's records; row 0 is the one record, with its
		// location taken from RECORDS.
		assertEquals("Inverness", cell(book, 0, R.id.CELLLOCATION));
		book.getView().findViewById(R.id.buttonBookNext).performClick();
		assertEquals("Number: 37402", text(book, R.id.textLocoNumber));
		// 37402 has no records, so the list is empty.
		assertEquals(0, count(book));
		book.getView().findViewById(R.id.buttonBookPrev).performClick();
		assertEquals("Number: 37401", text(book, R.id.textLocoNumber));
		// Each back climbs one level: loco to loco list (3 rows), then class list (2 rows), then
		// the company list.
		activity.onBackPressed();
		assertEquals(3, count(book));
		activity.onBackPressed();
		assertEquals(2, count(book));
		activity.onBackPressed();
		assertEquals("SNCF", cell(book, 0, R.id.CELLNAME));
		assertNoErrorToast();
	}

	@Test
	public void aLocoStaysShownWhenTheScreenTurns() throws Exception {
		seed(BOOK);
		seed(RECORDS);
		// Built directly rather than through startApp, so the controller can recreate the activity
		// the way a screen turn does.
		org.robolectric.android.controller.ActivityController<SpotLogActivity> controller = Robolectric.buildActivity(SpotLogActivity.class).setup();
		idle(1);
		controller.get().getActionBar().getTabAt(1).select();
		idle(0);
		FragBook book = (FragBook) controller.get().getSupportFragmentManager().getFragments().get(1);
		// Opens the UK company, then class 37, then loco 37401.
		click(book, 1);
		click(book, 0);
		click(book, 0);
		controller.recreate();
		idle(0);
		// Reads through the fragment reference taken before recreate.
		assertEquals("Number: 37401", text(book, R.id.textLocoNumber));
		assertEquals("Inverness", cell(book, 0, R.id.CELLLOCATION));
		// the lone loco of a class, shown with its class
		controller.get().onBackPressed();
		controller.get().onBackPressed();
		controller.get().onBackPressed();
		click(book, 0);
		click(book, 0);
		controller.recreate();
		idle(0);
		assertEquals("Number: 15001", text(book, R.id.textLocoNumber));
		assertEquals(View.VISIBLE, book.getView().findViewById(R.id.ClassPanel).getVisibility());
		assertNoErrorToast();
	}

	@Test
	public void codeToastsHideScrappedLoneLocoAndUnseenMode() throws Exception {
		FragBook book = openBook();
		SpotLogActivity activity = (SpotLogActivity) book.getActivity();
		click(book, 1);
		click(book, 0);
		click(book, 0);
		// Depot IS resolves through the Code table to its description, shown as a yellow toast.
		book.getView().findViewById(R.id.textLocoDepot).performClick();
		assertEquals("Inverness", ShadowToast.getTextOfLatestToast());
		TextView tvToast = (TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
		assertEquals(Color.YELLOW, tvToast.getCurrentTextColor());
		int iToasts = ShadowToast.shownToastCount();
		// Owner ZZ has no Code entry, so clicking it adds no toast.
		book.getView().findViewById(R.id.textLocoOwner).performClick();
		assertEquals(iToasts, ShadowToast.shownToastCount());
		// commit writes at once, so the next screen change already sees the setting.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_hidescrapped", true).commit();
		activity.onBackPressed();
		// Back on class 37's loco list, 37402 (Status X) is now hidden, leaving 2 of 3.
		assertEquals(2, count(book));
		activity.onBackPressed();
		activity.onBackPressed();
		// a class of one loco opens that loco, and back skips the class list
		click(book, 0);
		click(book, 0);
		assertEquals("Number: 15001", text(book, R.id.textLocoNumber));
		// The class has only one loco, so Next has nowhere to go and stays on 15001.
		book.getView().findViewById(R.id.buttonBookNext).performClick();
		assertEquals("Number: 15001", text(book, R.id.textLocoNumber));
		assertEquals(View.VISIBLE, book.getView().findViewById(R.id.ClassPanel).getVisibility());
		activity.onBackPressed();
		assertEquals("SNCF", text(book, R.id.textCompName));
		activity.onBackPressed();
		Globals.getInstance().mDB.Execute("UPDATE Loco SET Seen=-1 WHERE webID=1003");	// marked unseen: still listed
		// At company level, unseen mode lists the unseen locos of every class in one list: 37402,
		// 37403, 47401 and 47402. A subcomp banner appears only where the subcomp changes.
		menu(activity, R.id.BookModeUnseen);
		click(book, 1);
		assertEquals(4, count(book));
		assertEquals("Class 37/4", cell(book, 0, R.id.CELLSUBCOMP));
		assertEquals(View.GONE, row(book, 1).findViewById(R.id.CELLSUBCOMP).getVisibility());
		assertEquals("37402", cell(book, 0, R.id.CELLNUMBER));
		assertEquals("Class 47", cell(book, 2, R.id.CELLSUBCOMP));
		// Opening a row goes to that loco's class, still in unseen mode, where one loco row is
		// left.
		click(book, 0);
		assertEquals("37", text(book, R.id.textClassCode));
		assertEquals(1, count(book));
		// Switching to All on the same class lists 37401 and 37403, with 37402 still hidden by the
		// setting.
		menu(activity, R.id.BookModeAll);
		assertEquals(2, count(book));
		assertNoErrorToast();
	}

	@Test
	public void bannersSitOnTheFirstCompanyOfACountryAndTheFirstClassOfASubComp() throws Exception {
		// Adds a second UK company with two classes sharing one subcomp. openBook then loads BOOK,
		// so BOOK's UK company is row 1 and this one is row 2.
		seed("<Definition><Company Code=\"GBRF\" Name=\"GB Railfreight\" Country=\"UK\" Sorting=\"2\"><Class Code=\"66\" SubComp=\"Class 66\">"
				+ "<Loco id=\"3001\" Number=\"66001\"/></Class><Class Code=\"66/9\" SubComp=\"Class 66\"><Loco id=\"3002\" Number=\"66951\"/></Class></Company></Definition>");
		FragBook book = openBook();
		assertEquals("GB Railfreight", cell(book, 2, R.id.CELLNAME));
		// The country banner shows only on the first UK company; the second UK row hides it.
		assertEquals(View.VISIBLE, row(book, 1).findViewById(R.id.CELLCOUNTRY).getVisibility());
		assertEquals(View.GONE, row(book, 2).findViewById(R.id.CELLCOUNTRY).getVisibility());
		click(book, 2);
		// Both classes share the subcomp Class 66, so only the first class row carries the banner.
		assertEquals(View.VISIBLE, row(book, 0).findViewById(R.id.CELLCOUNTRY).getVisibility());
		assertEquals(View.GONE, row(book, 1).findViewById(R.id.CELLCOUNTRY).getVisibility());
		assertEquals("66/9", cell(book, 1, R.id.CELLCLASS));
		assertNoErrorToast();
	}

	@Test
	public void companyMenuMatchesHidesAndDeletesSets() throws Exception {
		FragBook book = openBook();
		// A DataSet row with a download time for the UK company, so the test can see the company
		// delete clear it.
		Globals.getInstance().mDB.Execute("INSERT INTO DataSet (Country,CompCode,download) VALUES ('UK','BR','2026-12-01 10:00:00')");
		// Do not match toggles the flag: the first pick sets DoNotMatch to 1 and greys the name,
		// and the second sets it back to 0.
		contextItem(book, 1, "Do not match");
		assertEquals(1, dbInt("SELECT DoNotMatch FROM comp WHERE CompCode='BR'"));
		assertEquals(Color.GRAY, ((TextView) row(book, 1).findViewById(R.id.CELLNAME)).getCurrentTextColor());
		contextItem(book, 1, "Do not match");
		assertEquals(0, dbInt("SELECT DoNotMatch FROM comp WHERE CompCode='BR'"));
		// The country-wide item on the FR row sets the flag for that country's company and leaves
		// the UK one at 0.
		contextItem(book, 0, "Do not match all FR sets");
		assertEquals(1, dbInt("SELECT DoNotMatch FROM comp WHERE CompCode='SNCF'"));
		assertEquals(0, dbInt("SELECT DoNotMatch FROM comp WHERE CompCode='BR'"));
		contextItem(book, 1, "Hide UK sets");
		// Hiding a country hides the company name but keeps the country banner, so the row can
		// still offer Show.
		assertEquals(View.GONE, row(book, 1).findViewById(R.id.CELLNAME).getVisibility());
		assertEquals(View.VISIBLE, row(book, 1).findViewById(R.id.CELLCOUNTRY).getVisibility());
		contextItem(book, 1, "Show UK sets");
		assertEquals(View.VISIBLE, row(book, 1).findViewById(R.id.CELLNAME).getVisibility());
		contextItem(book, 1, "Delete company");
		// Delete asks for confirmation first, and the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// One company is left. Its classes are gone, no DataSet row keeps a download time, and the
		// record of 37401 survives and is not marked deleted.
		assertEquals(1, count(book));
		assertEquals(0, dbInt("SELECT COUNT(*) FROM Class WHERE Comp='BR'"));
		assertEquals(0, dbInt("SELECT COUNT(*) FROM DataSet WHERE download IS NOT NULL"));
		assertEquals(1, dbInt("SELECT COUNT(*) FROM Record WHERE del IS NULL AND Number='37401'"));
		assertNoErrorToast();
	}

	@Test
	public void classAndLocoMenusAndLocoEditor() throws Exception {
		FragBook book = openBook();
		SpotLogActivity activity = (SpotLogActivity) book.getActivity();
		click(book, 1);
		// Row 1 is class 47, and deleting it removes its Class row.
		contextItem(book, 1, "Delete class");
		assertEquals(1, count(book));
		assertEquals(0, dbInt("SELECT COUNT(*) FROM Class WHERE ClassCode='47'"));
		click(book, 0);
		// Deleting 37403 sets del=1 on its Link row and drops it from the list, leaving 2 rows.
		contextItem(book, 2, "Delete loco");
		assertEquals(2, count(book));
		assertEquals(1, dbInt("SELECT del FROM Link WHERE Loco=1003"));
		// Edit Loco on 37402 starts the editor for a result; the test builds the editor from that
		// intent itself.
		contextItem(book, 1, "Edit Loco");
		IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		ActivityEditLoco editor = Robolectric.buildActivity(ActivityEditLoco.class, edit.intent).setup().get();
		assertEquals("37402", ((TextView) editor.findViewById(R.id.editTextNum)).getText().toString());
		((TextView) editor.findViewById(R.id.editTextName)).setText("Renamed");
		((TextView) editor.findViewById(R.id.editTextAltNum)).setText("37302, 37999");
		// Prev saves the edits before moving to 37401: Next then shows Renamed again, and
		// AltNumber is already stored.
		editor.findViewById(R.id.buttonPrev).performClick();
		assertEquals("37401", ((TextView) editor.findViewById(R.id.editTextNum)).getText().toString());
		assertEquals("Mary Queen", ((TextView) editor.findViewById(R.id.editTextName)).getText().toString());
		editor.findViewById(R.id.buttonNext).performClick();
		assertEquals("Renamed", ((TextView) editor.findViewById(R.id.editTextName)).getText().toString());
		// The typed list 37302, 37999 is stored with each number between pipes, leading and
		// trailing pipe included.
		assertEquals("|37302|37999|", Globals.getInstance().mDB.GetString("Loco", "AltNumber", "webID=1002"));
		editor.findViewById(R.id.buttonDelete).performClick();
		assertTrue(editor.isFinishing());
		// Robolectric does not pass the editor's result back by itself, so it is delivered to the
		// main activity here.
		shadowOf(activity).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle(0);
		assertEquals(1, dbInt("SELECT del FROM Link WHERE Loco=1002"));
		// With 37402 and 37403 deleted, class 37 counts 1 seen of 1 loco.
		assertEquals("1/1", cell(book, 0, R.id.CELLSEEN));
		assertNoErrorToast();
	}

	@Test
	public void classInfoStepsAndClassPhotoIsCopiedAndShrunk() throws Exception {
		FragBook book = openBook();
		SpotLogActivity activity = (SpotLogActivity) book.getActivity();
		click(book, 1);
		click(book, 0);
		// Info opens ActivityClassInfo for class 37, which lists its one Info entry.
		book.getView().findViewById(R.id.buttonBookInfo).performClick();
		ActivityClassInfo info = Robolectric.buildActivity(ActivityClassInfo.class,
				shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("37", ((TextView) info.findViewById(R.id.textClassCode)).getText().toString());
		assertEquals(1, ((ListView) info.findViewById(R.id.listClassInfo)).getAdapter().getCount());
		info.findViewById(R.id.buttonBookNext).performClick();
		assertEquals("47", ((TextView) info.findViewById(R.id.textClassCode)).getText().toString());
		// Class 47 is the company's last class, so a second Next stays on it.
		info.findViewById(R.id.buttonBookNext).performClick();
		assertEquals("47", ((TextView) info.findViewById(R.id.textClassCode)).getText().toString());
		info.findViewById(R.id.buttonBookPrev).performClick();
		assertEquals("37", ((TextView) info.findViewById(R.id.textClassCode)).getText().toString());
		// A 640 by 480 JPEG placed in the app's external files dir for the file chooser to list.
		File fPhoto = new File(activity.getExternalFilesDir(null), "big.jpg");
		try (FileOutputStream out = new FileOutputStream(fPhoto)) {
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		book.getView().findViewById(R.id.buttonBookPhoto).performClick();
		IntentForResult choose = shadowOf(activity).getNextStartedActivityForResult();
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, choose.intent).setup().get();
		// Picks the file by its index in the dialog's name list, then hands the chooser's result
		// to the main activity.
		shadowOf(dialog.getListView()).performItemClick(dialog.lNames.indexOf("big.jpg"));
		shadowOf(activity).receiveResult(choose.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		idle(0);
		File fCopy = new File(activity.getExternalFilesDir(null), "pic/BR/37.jpg");
		// The copy lands under pic/company/class.jpg and is 320 wide, half the 640 source.
		assertEquals(320, BitmapFactory.decodeFile(fCopy.getPath()).getWidth());
		// The stored path starts with a slash and is relative to the external files dir.
		assertEquals("/pic/BR/37.jpg", Globals.getInstance().mDB.GetString("Class", "Photo", "ClassCode='37'"));
		assertEquals(320, icon(book.getView(), R.id.imageClassPicHolder).getWidth());
		activity.onBackPressed();
		// The class row in the list shows the same shrunk image.
		assertEquals(320, icon(row(book, 0), R.id.ClassImage).getWidth());
		assertNoErrorToast();
	}

	@Test
	public void seenMeaningsFromRecordsAndMarks() throws Exception {
		FragBook book = openBook();
		click(book, 1);
		click(book, 0);
		// Seen values traced below: NULL for never seen, 1 from a record, 2 when marked seen, -1
		// when marked unseen. Here Class.Seen follows how many of its locos are seen (1, 2, 1, 2).
		String sSeen = "SELECT Seen FROM Loco WHERE webID=1003";
		String sClassSeen = "SELECT Seen FROM Class WHERE ClassCode='37'";
		// a record gives 1, which still offers "Mark seen"; never seen is NULL
		assertEquals(1, dbInt("SELECT Seen FROM Loco WHERE webID=1001"));
		assertTrue(contextMenu(book, 0).contains("Mark seen"));
		// The menu is closed without a pick, so the loco is left as it was.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(1, dbInt("SELECT COUNT(*) FROM Loco WHERE webID=1003 AND Seen IS NULL"));
		assertEquals(1, dbInt(sClassSeen));
		contextItem(book, 2, "Mark seen");
		assertEquals(2, dbInt(sSeen));
		assertEquals(2, dbInt(sClassSeen));
		assertNotNull(icon(row(book, 2), R.id.TickIcon));
		// Mark unseen gives -1 rather than NULL, and the class count drops back to 1.
		contextItem(book, 2, "Mark unseen");
		assertEquals(-1, dbInt(sSeen));
		assertEquals(1, dbInt(sClassSeen));
		assertNull(icon(row(book, 2), R.id.TickIcon));
		// Add Record sets Seen to 1, as a record does, and flags the new record as the loco's
		// first.
		contextItem(book, 2, "Add Record");
		assertEquals(1, dbInt(sSeen));
		assertEquals(2, dbInt(sClassSeen));
		assertEquals(1, dbInt("SELECT First FROM Record WHERE Loco=1003"));
		assertNotNull(icon(row(book, 2), R.id.TickIcon));
		assertTrue(contextMenu(book, 2).contains("Mark seen"));
		assertNoErrorToast();
	}
}
