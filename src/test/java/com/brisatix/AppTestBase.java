/*
 * Base for the app's Robolectric tests. It runs them under AppRunner and starts StubServer once,
 * before any test of a subclass. Its helpers pump the main looper, steer the server through
 * control requests, press dialog buttons and build an options menu without an action bar.
 * Background work in the app reaches the UI only by posting to the main looper, so tests call
 * waitFor or idle before they check the screen.
 */
package com.brisatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** Starts the replacement server and waits for the app's background work. */
@RunWith(AppRunner.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	static void waitFor(BooleanSupplier condition) {
		// Wall-clock deadline of 15 seconds; the condition is checked first, so one that already
		// holds returns without idling.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// idle runs only tasks that are due now. The 20 ms sleep gives background threads real
			// time to finish and post more.
			idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The server keeps its answers to requests that start with prefix waiting; null lets them go. */
	static void hold(String prefix) {
		// The prefix is URL-encoded so that a path with its own query survives as one parameter
		// value, e.g. "/json/banner/1?cat=1" is sent as "%2Fjson%2Fbanner%2F1%3Fcat%3D1".
		StubServer.ask(prefix == null ? "hold" : "hold?prefix=" + URLEncoder.encode(prefix, StandardCharsets.UTF_8));
	}

	/** Presses a button of the latest dialog. */
	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Runs what the click posted, such as dismissal and listener work, before the caller
		// checks state.
		idle();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The activity's options menu, created as the action bar would. */
	static Menu menu(Activity a) {
		// PopupMenu provides a real Menu to fill; the activity inflates its items into it as it
		// would into the action bar.
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(m);
		return m;
	}
}
