/*
 * Builds SpotLogActivity through its full start-up lifecycle and lets queued main-thread work run.
 * It then gathers the tab titles, the latest toast, the NotePad's visible texts and any showing
 * dialog into one printout. Finally it takes the activity through pause, stop and destroy.
 */
package info.cyleto.spotlog;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches SpotLogActivity under Robolectric (the app's host here) as a user starts the
 * app, with the server stand-in running, and prints what the first screen shows. Not part of the test run; README says how to call it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The local server starts first, so any network calls made during start-up already go
		// through the proxy settings it sets.
		StubServer.start();
		dalvik.system.CloseGuard.setEnabled(false);
		ActivityController<SpotLogActivity> controller = Robolectric.buildActivity(SpotLogActivity.class).setup();
		SpotLogActivity activity = controller.get();
		// Runs work posted during start-up, so the toast and the start dialog exist before they
		// are read.
		ShadowLooper.idleMainLooper();
		ActionBar actionBar = activity.getActionBar();
		StringBuilder sOut = new StringBuilder("=== SpotLog first screen ===\nTabs:");
		for (int i = 0; i < actionBar.getTabCount(); i++) sOut.append(" [").append(actionBar.getTabAt(i).getText()).append("]");
		sOut.append("\nToast: ").append(ShadowToast.getTextOfLatestToast()).append("\nNotePad:\n");
		View vNotePad = activity.getSupportFragmentManager().getFragments().get(0).getView();
		PrintTexts(vNotePad, sOut);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog gives null when no dialog was made, and a dismissed one is skipped,
		// so only a dialog still open is printed.
		if (dialog != null && dialog.isShowing()) {
			sOut.append("Dialog: ").append(((TextView) dialog.findViewById(android.R.id.message)).getText());
			sOut.append(" [").append(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()).append("] [");
			sOut.append(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText()).append("]\n");
		}
		System.out.println(sOut);
		controller.pause().stop().destroy();
	}

	static void PrintTexts(View v, StringBuilder sOut) {
		// Hidden views are skipped together with all their children. A TextView without text
		// prints its hint in parentheses, and one with neither prints nothing. Children are
		// visited depth-first in layout order.
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String sText = tv.getText().length() > 0 ? tv.getText().toString() : (tv.getHint() != null ? "(" + tv.getHint() + ")" : "");
			if (sText.length() > 0) sOut.append("  ").append(v.getClass().getSimpleName()).append(": ").append(sText).append("\n");
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) PrintTexts(vg.getChildAt(i), sOut);
		}
	}
}
