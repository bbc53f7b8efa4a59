package info.cyleto.spotlog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import dalvik.system.CloseGuard;

import info.cyleto.spotlog.adapter.Globals;

import java.io.StringReader;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.xml.sax.InputSource;

/**
 * What the tests share: the app started as a user starts it, waiting for its tasks, and a
 * fresh Globals (the app's process-wide singleton) for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The app leaves cursors to the collector, as it always has: no leak report for each. */
	@Before
	public void quietLeakReports() {
		CloseGuard.setEnabled(false);
	}

	@After
	public void endProcess() {
		Globals g = Globals.getInstance();
		if (g.mDB != null) g.mDB.close();
		g.mDB = null;
		g.sParseProgress = "";
	}

	/** Loads a document with the app's own loader, as a dataset download or an import does. */
	static void load(SpotLogDB mDB, String sXml) {
		try {
			mDB.Parse(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(sXml))), null, false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Launches SpotLogActivity and lets its start-up tasks finish. */
	static SpotLogActivity startApp() {
		ActivityController<SpotLogActivity> controller = Robolectric.buildActivity(SpotLogActivity.class).setup();
		idle(1);
		return controller.get();
	}

	/** A new process on the same files: the activity and the shared database go, the files stay. */
	static SpotLogActivity restartApp() {
		Globals g = Globals.getInstance();
		g.mDB.close();
		g.mDB = null;
		return startApp();
	}

	/** Starts the activity that the given one asked for last, with that intent. */
	static <T extends Activity> T nextActivity(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle(0);
		return activity;
	}

	/** Runs the main looper while background tasks work, until the condition holds (or fails after the seconds). */
	static void waitFor(BooleanSupplier condition, int iSeconds) {
		long lEnd = System.currentTimeMillis() + iSeconds * 1000L;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > lEnd) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets background tasks run for about the given seconds (at least one pass of the main looper). */
	static void idle(int iSeconds) {
		long lEnd = System.currentTimeMillis() + iSeconds * 1000L;
		do {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < lEnd);
		ShadowLooper.idleMainLooper();
	}

	static void menu(SpotLogActivity activity, int iItemId) {
		shadowOf(activity).clickMenuItem(iItemId);
		ShadowLooper.idleMainLooper();
	}
}
