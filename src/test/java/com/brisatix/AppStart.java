/*
 * Drives the launch path once and prints the result. Splash is built and the main looper runs for
 * ten seconds. The intent Splash started then builds MainChoose. Once a dialog has appeared, the
 * screen name, the settings label, every list entry and the dialog's title and message are
 * printed.
 */
package com.brisatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start (README): runs Splash, lets it open MainChoose and prints what the screen shows. */
public class AppStart extends AppTestBase {

	@Test
	public void start() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Advancing the clock by ten seconds runs whatever Splash posted with a delay, so its
		// start of the next activity has happened before the intent is read.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainChoose main = Robolectric.buildActivity(MainChoose.class, next).setup().get();
		// MainChoose shows its dialog only after background work posts back, so the looper is
		// pumped until one exists.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		System.out.println("Screen: " + main.getClass().getSimpleName() + ", menu: " + main.getString(R.string.settings));
		ListView lv = main.findViewById(R.id.ListView01);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row for each position.
			TextView t = lv.getAdapter().getView(i, null, lv).findViewById(R.id.text);
			// isEnabled is read from the whole ListView, so every entry gets the same marker.
			System.out.println("  entry: " + t.getText() + (lv.isEnabled() ? "" : " (disabled)"));
		}
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Dialog: " + shadowOf(d).getTitle() + " - " + shadowOf(d).getMessage());
	}
}
