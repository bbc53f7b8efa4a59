/*
 * Checks how processing links typed or inserted records to the loaded book and what it derives
 * from each link. Records come either from NotePad key presses or from direct Record inserts
 * through record. Processing runs after Add or from the Process menu item. Each test then reads
 * Record, Class, Loco and Link columns and the toasts shown. Processing runs as a task, so every
 * check waits first for activity.iTaskProcess to return to 0; asserting earlier would read rows
 * the task has not yet written.
 */
package info.cyleto.spotlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.widget.TextView;



import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** TaskProcess links NotePad records to the book, after each Add and from menu Process. */
public class ProcessTest extends AppTest {

	/**
	 * The book gives each matching route a case. 37401 carries the alternate numbers 37268 and
	 * 37412, and 37402 has the Form value D6974. 86101 sits in class 86, class 87 and a second
	 * company's class 218, so it is ambiguous without a company or class. Loco 1004's number ends
	 * in a check digit after the hyphen.
	 */
	static final String BOOK = "<Definition><Company Code=\"BR\" Name=\"British Rail\" Country=\"UK\">"
			+ "<Class Code=\"37\" SubComp=\"Class 37/4\"><Loco id=\"1001\" Number=\"37401\" AltNumber=\"37268, 37412\"/>"
			+ "<Loco id=\"1002\" Number=\"37402\" Form=\"|D6974|\"/></Class>"
			+ "<Class Code=\"86\"><Loco id=\"1003\" Number=\"86101\"/><Loco id=\"1004\" Number=\"123 456-6\"/></Class>"
			+ "<Class Code=\"87\"><Loco id=\"1005\" Number=\"86101\"/></Class></Company>"
			+ "<Company Code=\"DB\" Name=\"Deutsche Bahn\" Country=\"DE\"><Class Code=\"218\">"
			+ "<Loco id=\"2001\" Number=\"86101\"/></Class></Company></Definition>";

	/** Loads the book above through the app's own loader. */
	static void loadBook(SpotLogActivity activity) throws Exception {
		load(activity.mDB, BOOK);
	}

	static FragNotePad notePad(SpotLogActivity activity) {
		// Assumes the NotePad fragment is the first one the support manager holds; if another
		// fragment came first the cast would throw.
		return (FragNotePad) activity.getSupportFragmentManager().getFragments().get(0);
	}

	/** Runs menu Process and waits until the task has delivered its result. */
	static void process(SpotLogActivity activity) {
		menu(activity, R.id.Process);
		// The tests treat iTaskProcess reaching 0 as the end of the processing run, so callers may
		// read the database straight after this returns.
		waitFor(() -> activity.iTaskProcess == 0, 10);
	}

	static void key(FragNotePad fNote, int iButton) {
		// Clicks the button through its view, so the fragment's own click handler runs exactly as
		// a tap would.
		fNote.rootView.findViewById(iButton).performClick();
	}

	static int loco(SpotLogActivity activity, String sNumber) {
		// Reads the linked loco of the undeleted record with that number. An unlinked record's
		// NULL Loco reads as 0, which the tests expect for unmatched records. longForQuery throws
		// if no row matches.
		return (int) DatabaseUtils.longForQuery(activity.mDB.db, "SELECT Loco FROM Record WHERE Number=? AND del IS NULL", new String[] { sNumber });
	}

	@Test
	public void addAndMenuProcessLinkRecordsWithFirstSightingsAndCounts() throws Exception {
		SpotLogActivity activity = startApp();
		FragNotePad fNote = notePad(activity);
		// D6974 is entered before any book exists, so the run after Add can match nothing and the
		// record stays listed.
		fNote.etNum.setText("D6974");
		key(fNote, R.id.ButtonDigitAdd);
		waitFor(() -> activity.iTaskProcess == 0, 10);
		assertEquals(1, fNote.lv.getAdapter().getCount());	// no book yet: listed unmatched

		loadBook(activity);
		// After the book loads, Process matches the still unlinked D6974 to loco 1002 through its
		// Form value. Linked records leave the NotePad list, which is why it then holds 0 rows.
		process(activity);
		assertEquals(1002, loco(activity, "D6974"));	// by its Form
		assertTrue(ShadowToast.showedToast("First record of D6974"));
		assertEquals(0, fNote.lv.getAdapter().getCount());

		fNote.etLoc.setText("Crewe");
		// Builds 37268 digit by digit on the keypad instead of setting the field text, so the
		// digit buttons' handling is covered too.
		for (int iKey : new int[] {R.id.ButtonDigit3, R.id.ButtonDigit7, R.id.ButtonDigit2, R.id.ButtonDigit6, R.id.ButtonDigit8})
			key(fNote, iKey);
		key(fNote, R.id.ButtonDigitAdd);
		waitFor(() -> activity.iTaskProcess == 0, 10);
		assertEquals(1001, loco(activity, "37268"));	// by its alt number
		// Class 37 holds only 1001 and 1002, and both now have a sighting, so the class counts as
		// cleared; its Seen count is 2.
		assertTrue(ShadowToast.showedToast("Class cleared"));
		// First=1 marks the record as the first sighting of its loco.
		assertEquals(1, activity.mDB.GetInt("SELECT First FROM Record WHERE Number='37268'"));
		assertEquals(2, activity.mDB.GetInt("SELECT Seen FROM Class WHERE ClassCode='37'"));
		assertEquals(1, activity.mDB.GetInt("SELECT Seen FROM Loco WHERE webID=1001"));

		fNote.etLoc.setText("Derby");
		fNote.etNum.setText("37401");
		key(fNote, R.id.ButtonDigitAdd);
		waitFor(() -> activity.iTaskProcess == 0, 10);
		assertEquals(1001, loco(activity, "37401"));
		// A second sighting of 1001 reports the place of the previous one, Crewe. It leaves First
		// unset, so no First=1 row exists, which GetInt reports as -1 here.
		assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("37401 last seen at Crewe on "));
		assertEquals(-1, activity.mDB.GetInt("SELECT First FROM Record WHERE Number='37401' AND First=1"));
		// Three records in all; two are firsts (D6974 and 37268), the 37401 one is not.
		assertEquals("3 records", ((TextView) fNote.rootView.findViewById(R.id.textViewStat1)).getText().toString());
		assertEquals("2 first records", ((TextView) fNote.rootView.findViewById(R.id.textViewStat2)).getText().toString());
	}

	static void record(SpotLogActivity activity, String sNumber, String sCo, String sDate, String sLoc, int iPhoto) {
		// Writes a Record row straight into the table, so only the next processing run handles it.
		// Values are pasted between single quotes as they stand, so none may contain a quote. Co
		// takes a company code or "code#classId".
		activity.mDB.Insert("Record", "Number,Co,Date,Location,Photo", "'" + sNumber + "','" + sCo + "','" + sDate + "','" + sLoc + "'," + iPhoto);
	}

	@Test
	public void classClearedCountsLiveLinksAndTakesMarkedUnseenAsUnseen() throws Exception {
		SpotLogActivity activity = startApp();
		loadBook(activity);
		// Seen=-1 marks 1002 as unseen; this test shows such a loco does not count towards
		// clearing its class.
		activity.mDB.Execute("UPDATE Loco SET Seen=-1 WHERE webID=1002");
		record(activity, "37401", "", "2026-01-01 10:00:00", "A", 0);
		process(activity);
		// 37401 makes 1001 seen, but 1002 is marked unseen, so class 37 is still not cleared.
		assertFalse(ShadowToast.showedToast("Class cleared"));
		// Deleting 1004's link leaves 1003 as class 86's only live loco.
		activity.mDB.Execute("UPDATE Link SET del=1 WHERE Loco=1004");
		// Co "BR#<class id>" pins 86101 to class 86, so it resolves to 1003. That gives every live
		// loco of the class a sighting, and the class-cleared toast follows.
		record(activity, "86101", "BR#" + activity.mDB.GetInt("SELECT _id FROM Class WHERE ClassCode='86'"), "2026-01-02 10:00:00", "B", 0);
		process(activity);
		assertTrue(ShadowToast.showedToast("Class cleared"));
	}

	@Test
	public void checkDigitAndShortFormUIC() throws Exception {
		SpotLogActivity activity = startApp();
		loadBook(activity);
		// Three spellings of one number: without a check digit, with a wrong digit 7, and without
		// the space.
		record(activity, "123 456", "", "2026-01-01 10:00:00", "A", 0);
		record(activity, "123 456-7", "", "2026-01-02 10:00:00", "B", 0);
		record(activity, "123456", "", "2026-01-03 10:00:00", "C", 0);
		process(activity);
		// The record without a check digit matches 1004, whose stored number ends in -6.
		assertEquals(1004, loco(activity, "123 456"));	// check digit 6 added
		assertEquals(0, loco(activity, "123 456-7"));
		// A wrong check digit sets BadXSum=1 and leaves the record unlinked, rather than matching
		// by the leading digits.
		assertEquals(1, activity.mDB.GetInt("SELECT BadXSum FROM Record WHERE Number='123 456-7'"));
		assertTrue(ShadowToast.showedToast("Bad check digit"));
		assertEquals(0, loco(activity, "123456"));	// short form needs pref_shortformUIC

		// With pref_shortformUIC on, a new run links "123456" to 1004, while the bad-digit record
		// stays unlinked.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_shortformUIC", true).commit();
		process(activity);
		assertEquals(1004, loco(activity, "123456"));
		assertEquals(0, loco(activity, "123 456-7"));
	}

	@Test
	public void companyAndClassIdNarrowAnAmbiguousNumber() throws Exception {
		SpotLogActivity activity = startApp();
		loadBook(activity);
		// The class id is needed because a record's Co may carry "code#classId" to name one class.
		int iClass87 = activity.mDB.GetInt("SELECT _id FROM Class WHERE ClassCode='87'");
		record(activity, "86101", "", "2026-01-01 10:00:00", "A", 0);
		record(activity, "86101", "DB", "2026-01-02 10:00:00", "B", 0);
		record(activity, "86101", "BR", "2026-01-03 10:00:00", "C", 0);
		record(activity, "86101", "BR#" + iClass87, "2026-01-04 10:00:00", "D", 0);
		process(activity);
		// With no Co the number matches three locos, so the record is marked Ambig=1 and left
		// unlinked. Co "DB" narrows it to 2001, and "BR" still leaves 1003 and 1005, so it stays
		// ambiguous. "BR#" plus class 87's id picks 1005.
		assertEquals(1, activity.mDB.GetInt("SELECT Ambig FROM Record WHERE Location='A' AND (Loco IS NULL OR Loco=0)"));
		assertEquals(2001, activity.mDB.GetInt("SELECT Loco FROM Record WHERE Location='B'"));
		assertEquals(1, activity.mDB.GetInt("SELECT Ambig FROM Record WHERE Location='C' AND (Loco IS NULL OR Loco=0)"));
		assertEquals(1005, activity.mDB.GetInt("SELECT Loco FROM Record WHERE Location='D'"));
	}

	@Test
	public void duplicatesMergeWithinDedupMinutesAtTheSamePlace() throws Exception {
		SpotLogActivity activity = startApp();
		loadBook(activity);
		record(activity, "37401", "", "2026-01-01 10:00:00", "Crewe", 0);
		record(activity, "37401", "", "2026-01-01 10:07:00", "Crewe", 1);	// merged into the first
		record(activity, "37401", "", "2026-01-01 10:08:00", "Derby", 0);	// other place: kept
		record(activity, "37402", "", "2026-01-01 10:00:00", "Crewe", 0);
		record(activity, "37402", "", "2026-01-01 10:30:00", "Crewe", 0);	// 30 minutes: kept
		// Under the default dedup setting, 7 minutes apart at the same place merges, while 30
		// minutes apart or another place keeps both records.
		process(activity);
		assertEquals(2, activity.mDB.GetInt("SELECT COUNT(*) FROM Record WHERE Number='37401' AND Loco=1001 AND del IS NULL"));
		// The merge keeps the earlier record and takes over the later one's Photo=1. The later
		// record only gets del=1.
		assertEquals(1, activity.mDB.GetInt("SELECT Photo FROM Record WHERE Date='2026-01-01 10:00:00' AND Number='37401'"));
		assertEquals(1, activity.mDB.GetInt("SELECT del FROM Record WHERE Date='2026-01-01 10:07:00'"));
		// The toast text has two spaces before the number, and showedToast needs the exact text.
		assertTrue(ShadowToast.showedToast("Duplicate record of  37401"));
		assertEquals(2, activity.mDB.GetInt("SELECT COUNT(*) FROM Record WHERE Number='37402' AND Loco=1002 AND del IS NULL"));

		// dedup is stored as a string of minutes. At 40, the 10:45 record falls within reach of
		// the kept 10:30 one, 15 minutes earlier, so it is merged and marked del=1.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("dedup", "40").commit();
		record(activity, "37402", "", "2026-01-01 10:45:00", "Crewe", 0);
		process(activity);
		assertEquals(1, activity.mDB.GetInt("SELECT del FROM Record WHERE Date='2026-01-01 10:45:00'"));
	}
}
