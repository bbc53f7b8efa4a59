/*
 * Robolectric tests of the NotePad tab and the screens it opens, with keys pressed through
 * ProcessTest.key on the FragNotePad from ProcessTest.notePad. Records land in the Record table,
 * and tests wait for iTaskProcess to reach 0 before checking them with sql or GetInt. Child
 * screens such as EditTime and ActivityNotePadMenu are built from the intent the activity started,
 * and their result goes back by receiveResult. Geocoding is served by ShadowPlaceGeocoder through
 * the class's @Config, while positions, media players and Wi-Fi are driven through Robolectric
 * shadows.
 */
package info.cyleto.spotlog;

import static info.cyleto.spotlog.ProcessTest.key;
import static info.cyleto.spotlog.ProcessTest.notePad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** NotePad entry, the pending record screen, audio notes and locations. */
@Config(shadows = NotePadTest.ShadowPlaceGeocoder.class)
public class NotePadTest extends AppTest {

	/** The geocoding service: answers every lookup with the addresses the test gives. */
	@Implements(Geocoder.class)
	public static class ShadowPlaceGeocoder {
		/**
		 * Static and mutable, so it answers for every Geocoder; the location test assigns a fresh
		 * list before starting the app and later swaps element 0 to change the answer.
		 */
		static List<Address> lAddresses = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocation(double dLat, double dLon, int iMax) {
			// Ignores the coordinates and the iMax limit and returns the list object itself.
			return lAddresses;
		}
	}

	/**
	 * Returns the first column of the first row as text, or null when the query has no rows, and
	 * closes the cursor either way; many queries join columns with || so several values compare as
	 * one string.
	 */
	static String sql(SpotLogActivity activity, String sSQL) {
		Cursor c = activity.mDB.Query(sSQL);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	/** Picks 2026-03-04 09:15 in the EditTime screen that from started, and hands its result back. */
	static void pickTime(Activity from) {
		// Peeked so the same request can be answered after the picker is built.
		Intent request = shadowOf(from).peekNextStartedActivity();
		EditTime edit = nextActivity(from, EditTime.class);
		((DatePicker) edit.findViewById(R.id.datePicker1)).updateDate(2026, 2, 4);
		((TimePicker) edit.findViewById(R.id.timePicker1)).setCurrentHour(9);
		((TimePicker) edit.findViewById(R.id.timePicker1)).setCurrentMinute(15);
		// The DatePicker month counts from 0, so 2 is March.
		edit.findViewById(R.id.buttonUpdate).performClick();
		// RESULT_OK is sent whatever code EditTime set; idle(0) then lets the reply be handled.
		shadowOf(from).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		idle(0);
	}

	@Test
	public void keypadAddsRecordsWithNowOrPickedDateAndNoteCommands() {
		SpotLogActivity activity = startApp();
		FragNotePad fNote = notePad(activity);
		// Location, company and the company box are set first; the 46 1 record is checked for them
		// below.
		fNote.etLoc.setText("Crewe");
		fNote.etCo.setText("BR");
		fNote.cbCo.setChecked(true);
		for (int iKey : new int[] {R.id.ButtonDigit4, R.id.ButtonDigit5, R.id.ButtonDigitBack, R.id.ButtonDigit6, R.id.ButtonSpace, R.id.ButtonDigit1})
			key(fNote, iKey);
		assertEquals("46 1", fNote.etNum.getText().toString());
		// Add stores the number and empties the field.
		key(fNote, R.id.ButtonDigitAdd);
		assertEquals("", fNote.etNum.getText().toString());
		key(fNote, R.id.ButtonDigit7);
		// ButtonDigitAddP, ButtonAddHaul and ButtonAddTemp set Photo, Haul and Hold in turn, as
		// the three queries below check.
		key(fNote, R.id.ButtonDigitAddP);
		key(fNote, R.id.ButtonDigit8);
		key(fNote, R.id.ButtonAddHaul);
		key(fNote, R.id.ButtonDigit9);
		key(fNote, R.id.ButtonAddTemp);
		waitFor(() -> activity.iTaskProcess == 0, 10);
		// The third value is 1 when the record is dated today, so a plain add takes the current
		// date.
		assertEquals("Crewe|BR|1", sql(activity, "SELECT Location||'|'||Co||'|'||(Date(Date)=Date('now','localtime')) FROM Record WHERE Number='46 1'"));
		assertEquals("1 0 0", sql(activity, "SELECT Photo||' '||Haul||' '||Hold FROM Record WHERE Number='7'"));
		assertEquals("0 1 0", sql(activity, "SELECT Photo||' '||Haul||' '||Hold FROM Record WHERE Number='8'"));
		assertEquals("0 0 1", sql(activity, "SELECT Photo||' '||Haul||' '||Hold FROM Record WHERE Number='9'"));
		// All four records show in the NotePad list and its count line.
		assertEquals(4, fNote.lv.getAdapter().getCount());
		assertEquals("4 records", ((TextView) fNote.rootView.findViewById(R.id.textViewStat1)).getText().toString());

		// With Now off, Add stores Date '-1' and starts EditTime; the picked time then replaces
		// it.
		fNote.cbNow.setChecked(false);
		key(fNote, R.id.ButtonDigit5);
		key(fNote, R.id.ButtonDigitAdd);
		assertEquals("-1", sql(activity, "SELECT Date FROM Record WHERE Number='5'"));
		pickTime(activity);
		assertEquals("2026-03-04 09:15:00", sql(activity, "SELECT Date FROM Record WHERE Number='5'"));

		// A note of the form DraftSets=... sent with ButtonAddTemp is stored as the draftsets app
		// value, the note field is cleared and no record is added, so the count stays 5.
		fNote.etNote.setText("DraftSets=UK/XX");
		key(fNote, R.id.ButtonAddTemp);
		assertEquals("DraftSets=UK/XX", activity.mDB.GetAppValue("draftsets"));
		assertEquals("", fNote.etNote.getText().toString());
		assertEquals(5, activity.mDB.GetInt("SELECT COUNT(*) FROM Record"));
	}

	@Test
	public void pendingRecordScreenChoosesClassDateHoldsAndDeletes() throws Exception {
		SpotLogActivity activity = startApp();
		ProcessTest.loadBook(activity);
		FragNotePad fNote = notePad(activity);
		fNote.etNum.setText("86101");
		key(fNote, R.id.ButtonDigitAdd);
		fNote.etNum.setText("99999");
		key(fNote, R.id.ButtonDigitAdd);
		waitFor(() -> activity.iTaskProcess == 0, 10);
		// 86101 is flagged Ambig=1 once processed against the book from ProcessTest.loadBook.
		int iAmbig = activity.mDB.GetInt("SELECT _id FROM Record WHERE Number='86101' AND Ambig=1");

		// The list order is not assumed; the row whose id is the ambiguous record is clicked.
		for (int n = 0; n < 2; n++)
			if (fNote.lv.getItemIdAtPosition(n) == iAmbig) shadowOf(fNote.lv).performItemClick(n);
		Intent request = shadowOf(activity).peekNextStartedActivity();
		ActivityNotePadMenu screen = nextActivity(activity, ActivityNotePadMenu.class);
		assertEquals(iAmbig, screen.iRecordId);
		ListView lvClasses = (ListView) screen.findViewById(R.id.list1);
		assertEquals(3, lvClasses.getAdapter().getCount());	// BR 86, BR 87, DB 218
		// The class is picked by the _id in cursor column 0, matched against the Class row for 87.
		int iClass87 = activity.mDB.GetInt("SELECT _id FROM Class WHERE ClassCode='87'");
		for (int n = 0; n < 3; n++)
			if (((Cursor) lvClasses.getAdapter().getItem(n)).getInt(0) == iClass87) shadowOf(lvClasses).performItemClick(n);
		// Choosing a class writes its company and class id into the company field as BR#id.
		assertEquals("BR#" + iClass87, ((EditText) screen.findViewById(R.id.editTextComp)).getText().toString());
		screen.findViewById(R.id.buttonEditDate).performClick();
		pickTime(screen);
		assertEquals("2026-03-04 09:15:00", ((TextView) screen.findViewById(R.id.textDateTime)).getText().toString());
		// Photo is ticked; Update then finishes the screen, and its result is returned and
		// processed.
		screen.findViewById(R.id.checkBoxPhoto).performClick();
		screen.findViewById(R.id.buttonUpdate).performClick();
		assertTrue(screen.isFinishing());
		shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		waitFor(() -> activity.iTaskProcess == 0, 10);
		// The record now links to loco 1005 with the picked date and the photo flag, and only the
		// 99999 record stays in the list.
		assertEquals("1005 2026-03-04 09:15:00 1", sql(activity, "SELECT Loco||' '||Date||' '||Photo FROM Record WHERE _id=" + iAmbig));
		assertEquals(1, fNote.lv.getAdapter().getCount());

		shadowOf(fNote.lv).performItemClick(0);
		screen = nextActivity(activity, ActivityNotePadMenu.class);
		// No result is returned here, yet Hold is already 1 after Update.
		screen.findViewById(R.id.checkBoxHold).performClick();
		screen.findViewById(R.id.buttonUpdate).performClick();
		assertEquals(1, activity.mDB.GetInt("SELECT Hold FROM Record WHERE Number='99999'"));
		shadowOf(fNote.lv).performItemClick(0);
		screen = nextActivity(activity, ActivityNotePadMenu.class);
		// Delete marks the record del=1 and finishes the screen.
		screen.findViewById(R.id.buttonDelete).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(1, activity.mDB.GetInt("SELECT del FROM Record WHERE Number='99999'"));

		// The screen's Save did not set the date the picker opens at.
		fNote.cbNow.setChecked(false);
		fNote.etNum.setText("55");
		key(fNote, R.id.ButtonDigitAdd);
		// The Time extra of the EditTime request must be a millisecond timestamp; a 0 or a value
		// in seconds fails this bound.
		assertTrue(shadowOf(activity).getNextStartedActivity().getLongExtra("Time", 0) > 1000000000000L);
	}

	@Test
	public void audioNoteRecordsPlaysAndLendsItsDateAndPlaceToANumber() throws Exception {
		List<MediaPlayer> lPlayers = new ArrayList<>();
		// Every MediaPlayer created is collected in order, so lPlayers.get(1) is the one made
		// after the first.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lPlayers.add(player));
		SpotLogActivity activity = startApp();
		FragNotePad fNote = notePad(activity);
		fNote.etLoc.setText("Crewe");
		// The first press starts recording and relabels the key Stop; the second stops it and
		// leaves a Record row with the file path and location Crewe.
		key(fNote, R.id.ButtonRecord);
		assertEquals(activity.getString(R.string.stringStop), ((TextView) fNote.rootView.findViewById(R.id.ButtonRecord)).getText().toString());
		key(fNote, R.id.ButtonRecord);
		waitFor(() -> activity.iTaskProcess == 0, 10);
		String sFile = sql(activity, "SELECT Recording FROM Record");
		assertEquals("Crewe", sql(activity, "SELECT Location FROM Record"));
		activity.mDB.Execute("UPDATE Record SET Date='2026-01-01 10:00:00'");	// made earlier
		assertTrue(new File(sFile).createNewFile());	// what the device's recorder writes
		// A 60000 ms duration lets the shadow player prepare and play the empty file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sFile), new ShadowMediaPlayer.MediaInfo(60000, 0));

		// The row view is built straight from the adapter, with no convert view, and its buttons
		// drive playback.
		View row = fNote.lv.getAdapter().getView(0, null, fNote.lv);
		assertEquals("Recording", ((TextView) row.findViewById(R.id.CELLNUM)).getText().toString());
		// Location is cleared, so the Crewe expected later must come from the recording.
		fNote.etLoc.setText("");
		row.findViewById(R.id.RecordPlay).performClick();
		assertTrue(lPlayers.get(0).isPlaying());
		row.findViewById(R.id.RecordPause).performClick();
		assertFalse(lPlayers.get(0).isPlaying());
		// Pause toggles: a second press resumes.
		row.findViewById(R.id.RecordPause).performClick();
		assertTrue(lPlayers.get(0).isPlaying());
		// Rewind ends the first player and starts a new one, lPlayers index 1.
		row.findViewById(R.id.RecordRewind).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(lPlayers.get(0)).getState());
		assertTrue(lPlayers.get(1).isPlaying());

		// While a recording plays, an added number takes the recording's date and location.
		fNote.etNum.setText("37401");
		key(fNote, R.id.ButtonDigitAdd);
		assertEquals("2026-01-01 10:00:00 Crewe", sql(activity, "SELECT Date||' '||Location FROM Record WHERE Number='37401'"));
		assertNull(shadowOf(activity).peekNextStartedActivity());	// no EditTime while listening
		row.findViewById(R.id.RecordStop).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(lPlayers.get(1)).getState());

		int iRec = activity.mDB.GetInt("SELECT _id FROM Record WHERE Recording IS NOT NULL");
		// Deleting removes the audio file and marks the row del=1; the id is bound as a query
		// argument.
		recordingMenu(activity, row, iRec, 0);	// Delete
		assertFalse(new File(sFile).exists());
		assertEquals(1, DatabaseUtils.longForQuery(activity.mDB.db, "SELECT del FROM Record WHERE _id=?", new String[] { "" + iRec }));

		// A second recording played from the long-press menu lends its own date and place.
		fNote.etLoc.setText("Derby");
		key(fNote, R.id.ButtonRecord);
		key(fNote, R.id.ButtonRecord);
		waitFor(() -> activity.iTaskProcess == 0, 10);
		// Only the live recording is redated, not the deleted one.
		activity.mDB.Execute("UPDATE Record SET Date='2026-02-02 10:00:00' WHERE Recording IS NOT NULL AND del IS NULL");
		String sFile2 = sql(activity, "SELECT Recording FROM Record WHERE del IS NULL AND Recording IS NOT NULL");
		assertTrue(new File(sFile2).createNewFile());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sFile2), new ShadowMediaPlayer.MediaInfo(60000, 0));
		fNote.etLoc.setText("");
		recordingMenu(activity, row, activity.mDB.GetInt("SELECT _id FROM Record WHERE del IS NULL AND Recording IS NOT NULL"), 2);	// Play
		// The number added during this playback takes 2026-02-02 and Derby.
		fNote.etNum.setText("37402");
		key(fNote, R.id.ButtonDigitAdd);
		assertEquals("2026-02-02 10:00:00 Derby", sql(activity, "SELECT Date||' '||Location FROM Record WHERE Number='37402'"));

		// Once the countdown after a playback has run out, a number takes Now's date again.
		ShadowLooper.idleMainLooper(70, TimeUnit.SECONDS);
		fNote.cbNow.setChecked(true);
		// With Now on, a second playback followed by another 70 s leaves 37403 dated today.
		recordingMenu(activity, row, activity.mDB.GetInt("SELECT _id FROM Record WHERE del IS NULL AND Recording IS NOT NULL"), 2);	// Play
		ShadowLooper.idleMainLooper(70, TimeUnit.SECONDS);
		fNote.etNum.setText("37403");
		key(fNote, R.id.ButtonDigitAdd);
		waitFor(() -> activity.iTaskProcess == 0, 10);
		assertEquals("1", sql(activity, "SELECT Date(Date)=Date('now','localtime') FROM Record WHERE Number='37403'"));
	}

	/**
	 * Builds ActivityNotePadMenu directly, with the Record extra set to the _id chosen by sWhere,
	 * without going through the NotePad list.
	 */
	static ActivityNotePadMenu recordScreen(SpotLogActivity activity, String sWhere) {
		Intent intent = new Intent().putExtra("Record", activity.mDB.GetInt("SELECT _id FROM Record WHERE " + sWhere));
		return Robolectric.buildActivity(ActivityNotePadMenu.class, intent).setup().get();
	}

	@Test
	public void pendingRecordScreenShortFormKeepsFiltersAndRecordingModeKeepsFields() throws Exception {
		// pref_shortformUIC is committed before startApp so the app reads it from its first start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_shortformUIC", true).commit();
		SpotLogActivity activity = startApp();
		ProcessTest.loadBook(activity);
		// DB is set DoNotMatch and loco 1005 marked deleted; the class list then leaves both out.
		activity.mDB.Execute("UPDATE Comp SET DoNotMatch=1 WHERE CompCode='DB'");
		activity.mDB.Execute("UPDATE Loco SET del=1 WHERE webID=1005");	// BR 87's
		activity.mDB.Insert("Record", "Number,Date,Hold", "'86101',datetime('now','localtime'),1");
		ActivityNotePadMenu screen = recordScreen(activity, "Number='86101'");
		assertEquals(1, ((ListView) screen.findViewById(R.id.list1)).getAdapter().getCount());	// BR 86 alone

		// The screen takes a row whose Recording reads as a positive number (getInt) as a recording:
		// a bare file name opens its recording mode.
		activity.mDB.Insert("Record", "Recording,Date,Location,Co,Note", "'20260101-100000.3gp','2026-01-01 10:00:00','Crewe','BR','bay'");
		screen = recordScreen(activity, "Recording IS NOT NULL");
		assertEquals("Add Number", ((TextView) screen.findViewById(R.id.buttonUpdate)).getText().toString());
		((EditText) screen.findViewById(R.id.editTextNum)).setText("37401");
		screen.findViewById(R.id.buttonUpdate).performClick();
		// Add Number writes 37401 onto the recording's own row, keeping its location, company,
		// note and date.
		assertEquals("37401 Crewe BR bay 2026-01-01 10:00:00", sql(activity, "SELECT Number||' '||Location||' '||Co||' '||Note||' '||Date FROM Record WHERE Recording IS NOT NULL"));
	}

	/** The recording row's long-press menu item (0 Delete, 2 Play) for record iRec. */
	static void recordingMenu(SpotLogActivity activity, View row, int iRec, int iItem) {
		// The record is passed as the item id; the position is fixed at 0.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, 0, iRec);
		// FEATURE_CONTEXT_MENU routes the call to the activity's context-item handling; the
		// anonymous RoboMenuItem supplies the menu info a real long press would.
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(iItem) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	static Address address(String sLocality, String sSubLocality, String sArea, String sSubArea) {
		// Fields go in the order locality, sub-locality, admin area, sub-admin area.
		Address a = new Address(Locale.UK);
		a.setLocality(sLocality);
		a.setSubLocality(sSubLocality);
		a.setAdminArea(sArea);
		a.setSubAdminArea(sSubArea);
		return a;
	}

	static void fix(SpotLogActivity activity, double dLat, double dLon) {
		// A network-provider position stamped with the current time; the shadow LocationManager
		// passes it to registered listeners and idle(0) lets them run.
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(dLat);
		loc.setLongitude(dLon);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		idle(0);
	}

	@Test
	public void autoLocFillsLocationFromNamedPlaceGeocoderOrCoordinatesAndResolvesGPS() {
		// Location permissions are granted and pref_autoLoc committed before startApp; the
		// geocoder answers Crewe.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_autoLoc", true).commit();
		ShadowPlaceGeocoder.lAddresses = new ArrayList<>();
		ShadowPlaceGeocoder.lAddresses.add(address("Crewe", "Crewe", "England", "Cheshire"));
		SpotLogActivity activity = startApp();
		FragNotePad fNote = notePad(activity);
		menu(activity, R.id.AutoLoc);
		// The AutoLoc menu item toggles bAutoLoc; this first press turns it on.
		assertTrue(fNote.bAutoLoc);
		fix(activity, 53.089, -2.433);
		// Locality Crewe, admin area England and sub-admin area Cheshire give
		// Crewe[England](Cheshire); the sub-locality, equal to the locality, adds nothing.
		assertEquals("Crewe[England](Cheshire)", fNote.etLoc.getText().toString());

		fNote.etLoc.setText("Crewe Station");
		// AutoLocName opens ActivityNameLocation prefilled with the field text, which Update saves
		// as the name for this place.
		menu(activity, R.id.AutoLocName);
		ActivityNameLocation name = nextActivity(activity, ActivityNameLocation.class);
		assertEquals("Crewe Station", ((EditText) name.findViewById(R.id.textName)).getText().toString());
		name.findViewById(R.id.buttonUpdate).performClick();
		assertTrue(name.isFinishing());
		fix(activity, 53.090, -2.434);	// about 130 m away
		// A position about 130 m from the named one fills the saved name, not the geocoder answer.
		assertEquals("Crewe Station", fNote.etLoc.getText().toString());

		menu(activity, R.id.AutoLoc);
		assertFalse(fNote.bAutoLoc);
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_autoLoc", false).commit();
		menu(activity, R.id.AutoLoc);
		fix(activity, 51.5, -0.1);
		// With pref_autoLoc off and AutoLoc switched on again, the position is written as raw
		// coordinates, longitude first.
		assertEquals("Lon: -0.1\nLat: 51.5", fNote.etLoc.getText().toString());

		fNote.etNum.setText("99999");
		key(fNote, R.id.ButtonDigitAdd);	// stored as {GPS}, looked up on Wi-Fi
		waitFor(() -> activity.iTaskProcess == 0, 10);
		assertEquals("{GPS}", sql(activity, "SELECT Location FROM Record"));
		// Once the geocoder answer changes and Wi-Fi reads connected, ProcessTest.process resolves
		// {GPS}: sub-locality Soho differs from London and goes in front, and 51.5 and -0.1 are
		// kept in Lat and Lon.
		ShadowPlaceGeocoder.lAddresses.set(0, address("London", "Soho", "England", "Greater London"));
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ProcessTest.process(activity);
		assertEquals("Soho,London[England][Greater London] 51.5 -0.1", sql(activity, "SELECT Location||' '||Lat||' '||Lon FROM Record"));
	}
}
