/*
 * Checks the launch path: once the splash has had ten seconds of main-looper time it starts
 * MainChoose and finishes, and a MainChoose built from that intent shows its seven-entry list and
 * a settings item.
 */
package com.brisatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

public class StartTest extends AppTestBase {

	/** Splash leads to MainChoose, which lists seven entries and has Settings. */
	@Test
	public void splashOpensMainChooseWithEntriesAndSettings() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Advancing the main looper 10 seconds lets the splash's delay run out without a real
		// wait.
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainChoose.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainChoose main = Robolectric.buildActivity(MainChoose.class, next).setup().get();
		ListView lv = main.findViewById(R.id.ListView01);
		assertEquals(7, lv.getAdapter().getCount());
		// Row 0 is the new-additions entry.
		TextView first = lv.getAdapter().getView(0, null, lv).findViewById(R.id.text);
		assertEquals(main.getString(R.string.new_additions), first.getText().toString());
		// PopupMenu supplies a bare Menu for onCreateOptionsMenu to inflate into.
		Menu menu = new PopupMenu(main, lv).getMenu();
		main.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.settings));
	}
}
