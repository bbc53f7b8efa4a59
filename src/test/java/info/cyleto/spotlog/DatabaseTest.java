/*
 * Calls SpotLogDB methods directly on the database of a started app: table stats as text and as
 * HTML, the HTML report, export and import across a drop and recreate, and the DB tab's query
 * list. Each test loads BOOK through the shared loader first, so the row counts are known: 2 locos
 * and 1 code.
 */
package info.cyleto.spotlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** Database's own calls (no screen calls them), on the database the app opened at its start. */
public class DatabaseTest extends AppTest {

	/**
	 * One company, one class with an Info entry and two locos, and one Depot code.
	 */
	static final String BOOK = "<Definition><Company Code='BR' Name='British Rail' Country='UK' Note='Big Four'>"
			+ "<Class Code='37' SubComp='Class 37/4' Desc='Co-Co diesel'><Info Name='Built' Value='1965'/>"
			+ "<Loco id='1001' Number='37401' Name='Mary Queen of Scots' Status='X' Livery='GY' Updated='2026-11-30'/>"
			+ "<Loco id='1002' Number='37402' Name='Bont Y Bermo' Status='S' Livery='BL' Updated='2026-11-29'/>"
			+ "</Class></Company><Code Cat='Depot' Code='IS' Description='Inverness'/></Definition>";

	@Test
	public void statsAndReportDescribeTheTables() throws Exception {
		SpotLogDB mDB = startApp().mDB;
		load(mDB, BOOK);
		// Each table appears as its name, its row count in parentheses, then its columns in
		// brackets; android_metadata is left out.
		String sStats = mDB.getStats();
		assertTrue(sStats, sStats.contains("Loco: (2)\n[_id webID Number "));
		assertTrue(sStats, sStats.contains("Codes: (1)\n"));
		assertTrue(sStats, !sStats.contains("android_metadata"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(bytes);
		// Writes through the caller's writer, so flush is needed before the bytes are read back.
		mDB.WriteStatsHTML(osw);
		osw.flush();
		String sHtml = bytes.toString();
		assertTrue(sHtml, sHtml.startsWith("<table><tr><td>Table</td><td>rows</td></tr>"));
		assertTrue(sHtml, sHtml.contains("<tr><td>Loco</td><td>2</td></tr>"));
		assertTrue(sHtml, sHtml.endsWith("</table>"));

		File fReport = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.htm");
		mDB.Report(fReport.getPath());
		// Even with the data loaded, the report file holds only the heading.
		assertEquals("<HTML><HEAD></HEAD><BODY><h1>Database</h1>\n</BODY></HTML>", new String(Files.readAllBytes(fReport.toPath())));
	}

	@Test
	public void exportThenDropAndRecreateThenImportGivesTheBookBack() throws Exception {
		SpotLogActivity activity = startApp();
		SpotLogDB mDB = activity.mDB;
		// class 08 comes first with no Desc: the column's first value is NULL
		load(mDB, BOOK.replace("<Class Code='37'", "<Class Code='08'><Loco id='1003' Number='08001'/></Class><Class Code='37'"));
		// A table the app does not define, with a text column and an integer column, so export and
		// import are tried on an unknown table and its column types.
		mDB.Execute("CREATE TABLE Tally (_id integer primary key autoincrement, Co TEXT, Count INT)");
		mDB.Execute("INSERT INTO Tally (Co,Count) VALUES ('GB',3)");
		File fXml = new File(activity.getFilesDir(), "export.xml");
		mDB.Export(fXml.getPath());
		String sXml = new String(Files.readAllBytes(fXml.toPath()));
		// Three locos: 08001 plus the two of class 37.
		assertTrue(sXml, sXml.contains("<table name=\"Loco\" count=\"3\">"));
		assertTrue(sXml, sXml.trim().endsWith("</database>"));

		mDB.DropAndRecreate();
		assertEquals(0, mDB.GetInt("SELECT COUNT(*) FROM Loco"));
		assertEquals(0, mDB.GetInt("SELECT COUNT(*) FROM Class"));
		// Dropping the data keeps the app id.
		assertTrue(mDB.GetAppValue("appid").length() > 0);

		XmlPullParser xIn = Xml.newPullParser();
		xIn.setInput(new FileReader(fXml));
		// Import reads the exported file back through a pull parser.
		mDB.Import(xIn);
		assertEquals(3, mDB.GetInt("SELECT COUNT(*) FROM Loco"));
		assertEquals("Mary Queen of Scots", mDB.GetString("Loco", "Name", "webID=1001"));
		assertEquals(1002, mDB.GetInt("SELECT webID FROM Loco WHERE Number='37402'"));
		assertEquals("Co-Co diesel", mDB.GetString("Class", "`Desc`", "ClassCode='37'"));
		assertEquals("Inverness", mDB.getCodeDefintion("Depot", "IS"));
		// One Link row per loco.
		assertEquals(3, mDB.GetInt("SELECT COUNT(*) FROM Link"));
		// Co is text though Count is an integer column; Count comes back as integers.
		assertEquals("GB", mDB.GetString("Tally", "Co", "Count=3"));
		assertEquals("integer", mDB.GetString("Tally", "typeof(Count)", "Co='GB'"));
	}

	@Test
	public void dbTabListsASelectWithoutIdAndClosesTheResultItReplaces() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_DBTab", true).commit();
		SpotLogActivity activity = startApp();
		load(activity.mDB, BOOK);
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(3));
		idle(0);
		FragDB fDB = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof FragDB) fDB = (FragDB) f;
		TextView tvSQL = (TextView) fDB.getView().findViewById(R.id.editText1);
		tvSQL.setText("SELECT * FROM Loco");
		fDB.getView().findViewById(R.id.button1).performClick();
		// Kept so the test can check that the fragment closes it once the next query replaces it.
		Cursor cFirst = fDB.cursor;
		tvSQL.setText("SELECT Number,Name FROM Loco ORDER BY Number DESC");
		fDB.getView().findViewById(R.id.button1).performClick();
		assertTrue(cFirst.isClosed());
		ListView lv = fDB.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		// Ordered by Number descending, so row 1 is 37401; this query has no _id column.
		assertEquals("37401", ScreensTest.cell(lv, 1, R.id.Field1).getText().toString());
		assertEquals("Mary Queen of Scots", ScreensTest.cell(lv, 1, R.id.Field2).getText().toString());
	}
}
