/*
 * Drives ActivityAddBook through its own widgets and checks the toasts it shows and the rows it
 * writes to the shared database. The tests open the book fragment, select a class with two list
 * clicks, and start the add activity from the menu or the book's edit button, so its fields come
 * prefilled. The helper add fills the number fields and the check-sum box, then clicks the add
 * button. A refused add writes no loco, a number range adds one loco per number, and edit mode
 * rewrites the selected class row in place.
 */
package info.cyleto.spotlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import info.cyleto.spotlog.adapter.Globals;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Adding own locos to the book (ActivityAddBook), and its edit mode for a class. */
public class AddBookTest extends AppTest {

	/**
	 * Also reads button captions, since a Button is a TextView.
	 */
	static String field(android.app.Activity add, int id) {
		return ((TextView) add.findViewById(id)).getText().toString();
	}

	/**
	 * An empty sLast adds one loco; both numbers give every number from sFirst to sLast; bXSum
	 * makes each number carry check digits.
	 */
	static void add(ActivityAddBook add, String sFirst, String sLast, boolean bXSum) {
		((TextView) add.findViewById(R.id.CELLFIRST)).setText(sFirst);
		((TextView) add.findViewById(R.id.CELLLAST)).setText(sLast);
		((CheckBox) add.findViewById(R.id.cbXSUM)).setChecked(bXSum);
		add.findViewById(R.id.buttonAddLoco).performClick();
		// One main-looper pass lets the click's work and its toast finish before the caller
		// asserts.
		idle(0);
	}

	@Test
	public void addsOneLocoAndARangeWithCheckDigitsToTheShownClass() throws Exception {
		FragBook book = BookTest.openBook();
		SpotLogActivity activity = (SpotLogActivity) book.getActivity();
		// Row 1 and then row 0 lead to the class that the asserts below expect: BR, Class 37/4,
		// code 37.
		BookTest.click(book, 1);
		BookTest.click(book, 0);
		menu(activity, R.id.AddToBook);
		ActivityAddBook add = nextActivity(activity, ActivityAddBook.class);
		assertEquals("BR", field(add, R.id.CELLSET));
		assertEquals("Class 37/4", field(add, R.id.CELLSUBCLASS));
		assertEquals("37", field(add, R.id.CELLCLASS));
		add(add, "37420", "", false);
		assertEquals("Add complete", ShadowToast.getTextOfLatestToast());
		assertEquals("", field(add, R.id.CELLFIRST));
		add(add, "37410", "37412", true);
		// A negative webID marks an own loco, which is how the test tells the added locos from the
		// dataset's.
		String sInClass = " FROM Loco JOIN Link ON Link.Loco=Loco.webID JOIN Class ON Class._id=Link.Class"
				+ " WHERE Comp='BR' AND ClassCode='37' AND SubComp='Class 37/4' AND webID<0";
		SpotLogDB mDB = Globals.getInstance().mDB;
		assertEquals(4, mDB.GetInt("SELECT COUNT(*)" + sInClass));
		// Equal to the plain count, so each added loco has its own webID and one link to this
		// class.
		assertEquals(4, mDB.GetInt("SELECT COUNT(DISTINCT webID)" + sInClass));
		// The range 37410 to 37412 gives three numbers, each stored with a check-digit suffix.
		assertEquals(3, mDB.GetInt("SELECT COUNT(*)" + sInClass + " AND Number IN ('37410-8','37411-6','37412-4')"));
		assertEquals(4, mDB.GetInt("SELECT COUNT(*)" + sInClass + " AND mod BETWEEN datetime('now','localtime','-5 minutes') AND datetime('now','localtime')"));
		// The class held 3 locos before, the same Total that the edit test sees, so 3 + 1 + 3 = 7.
		assertEquals(7, mDB.GetInt("SELECT Total FROM Class WHERE ClassCode='37'"));
		assertEquals("British Rail", mDB.GetString("Comp", "CompName", "CompCode='BR'"));
		add.finish();
		Instrumentation inst = InstrumentationRegistry.getInstrumentation();
		// Pausing and resuming the activity makes the book rebuild its list from the database.
		inst.callActivityOnPause(activity);
		inst.callActivityOnResume(activity);
		idle(0);
		assertEquals(7, BookTest.count(book));
		assertEquals("37412-4", BookTest.cell(book, 5, R.id.CELLNUMBER));
		BookTest.assertNoErrorToast();
	}

	@Test
	public void addRefusesMissingFieldsAndUnequalLengths() throws Exception {
		SpotLogActivity activity = startApp();
		menu(activity, R.id.AddToBook);
		ActivityAddBook add = nextActivity(activity, ActivityAddBook.class);
		// No class is selected, so the fields start empty and the checks come in order: data set,
		// class, first number, equal lengths.
		add(add, "1", "", false);
		assertEquals("Specify data set", ShadowToast.getTextOfLatestToast());
		((TextView) add.findViewById(R.id.CELLSET)).setText("OWN");
		add(add, "1", "", false);
		assertEquals("Specify class", ShadowToast.getTextOfLatestToast());
		((TextView) add.findViewById(R.id.CELLCLASS)).setText("A");
		add(add, "", "", false);
		assertEquals("Specify first number", ShadowToast.getTextOfLatestToast());
		// "9" has one digit and "10" has two, so the range is refused.
		add(add, "9", "10", false);
		assertEquals("Number lengths must be the same", ShadowToast.getTextOfLatestToast());
		// None of the refused attempts wrote a loco.
		assertEquals(0, Globals.getInstance().mDB.GetInt("SELECT COUNT(*) FROM Loco"));
		((TextView) add.findViewById(R.id.CELLSUBCLASS)).setText("S");
		add(add, "10", "12", false);
		assertEquals(3, Globals.getInstance().mDB.GetInt("SELECT COUNT(*) FROM Loco WHERE Number IN ('10','11','12')"));
		// The subclass typed before this add is stored on the new class row.
		assertEquals("S", Globals.getInstance().mDB.GetString("Class", "SubComp", "ClassCode='A'"));
		// the loco editor steps back from 11 to the first own entry, 10
		android.content.Intent iEdit = new android.content.Intent(activity, ActivityEditLoco.class)
				.putExtra("ID", Globals.getInstance().mDB.GetInt("SELECT webID FROM Loco WHERE Number='11'"));
		// The editor opens on loco 11 by its webID.
		ActivityEditLoco editor = org.robolectric.Robolectric.buildActivity(ActivityEditLoco.class, iEdit).setup().get();
		editor.findViewById(R.id.buttonPrev).performClick();
		assertEquals("10", field(editor, R.id.editTextNum));
	}

	@Test
	public void editModeRenamesTheShownClass() throws Exception {
		FragBook book = BookTest.openBook();
		SpotLogActivity activity = (SpotLogActivity) book.getActivity();
		BookTest.click(book, 1);
		BookTest.click(book, 0);
		book.getView().findViewById(R.id.buttonBookEdit).performClick();
		ActivityAddBook add = nextActivity(activity, ActivityAddBook.class);
		// In edit mode the number field is hidden and the button reads Update, so a click changes
		// the class and adds no loco.
		assertEquals(View.GONE, add.findViewById(R.id.CELLFIRST).getVisibility());
		assertEquals("Update", field(add, R.id.buttonAddLoco));
		((TextView) add.findViewById(R.id.CELLCLASS)).setText("37/4");
		((TextView) add.findViewById(R.id.CELLSUBCLASS)).setText("Class 37 refurbished");
		add.findViewById(R.id.buttonAddLoco).performClick();
		assertTrue(add.isFinishing());
		SpotLogDB mDB = Globals.getInstance().mDB;
		assertEquals(3, mDB.GetInt("SELECT Total FROM Class WHERE ClassCode='37/4' AND SubComp='Class 37 refurbished' AND Comp='BR'"));
		// The class is renamed in place: code 37 is gone, Total stays 3, and BR still has 2
		// classes, so no class row was added.
		assertEquals(0, mDB.GetInt("SELECT COUNT(*) FROM Class WHERE ClassCode='37'"));
		assertEquals(2, mDB.GetInt("SELECT COUNT(*) FROM Class WHERE Comp='BR'"));
	}
}
