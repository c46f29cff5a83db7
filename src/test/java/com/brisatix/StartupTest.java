/*
 * Tests what happens at start: the licence check, the offline, rating and what's-new prompts, push
 * registration and the handling of a push message. State passes through SharedPreferences.
 * gcmPrefs, named after the package, holds registration_id, the confirmation flags and appVersion;
 * apprater holds the launch count and first-launch date; the default file holds
 * notifications_enabled. Each test writes these before building MainChoose or a helper, then waits
 * for the background work to write its results back.
 */
package com.brisatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.obvotra.components.dialogs.AppRater;
import com.obvotra.components.dialogs.NewsDialogs;
import com.obvotra.components.license.License;
import com.obvotra.components.notifications.Notifications;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

public class StartupTest extends AppTestBase {

	static SharedPreferences gcmPrefs() {
		// The same package-named file the app keeps its registration state in.
		return app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE);
	}

	/** Off, a start with no stored id leaves no registration running past the test. */
	static void notifications(boolean on) {
		// commit writes at once, so the next activity already sees the value.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("notifications_enabled", on).commit();
	}

	static AlertDialog dialogSaying(String text) {
		// Searches every dialog shown so far, not only the latest, since one start can show
		// several; returns the first whose message contains the text, or null.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text))
				return (AlertDialog) d;
		return null;
	}

	/** The licence stand-in refuses; the user is told; only the licence callback enables the list. */
	@Test
	public void licenceRefusedKeepsEntriesDisabled() {
		notifications(false);
		MainChoose main = Robolectric.buildActivity(MainChoose.class).setup().get();
		ListView lv = main.findViewById(R.id.ListView01);
		assertNotNull(dialogSaying(main.getString(R.string.license_refused)));
		assertFalse(lv.isEnabled());
		// allow on the License singleton runs the licence callback, and only then does the list
		// enable.
		License.getInstance().allow(0);
		waitFor(lv::isEnabled);
	}

	/** Offline, past the rating thresholds and after an update, the start shows the three prompts. */
	@Test
	public void startUpPrompts() {
		notifications(false);
		// A null active network makes the app see itself as offline.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Six launches and four days are past both rating thresholds; promptRules shows that five
		// launches or two days do not prompt.
		rater(6, 4);
		// An appVersion of 0 counts as an update, so the news shows and appVersion is set to 1.
		gcmPrefs().edit().putInt("appVersion", 0).commit();
		MainChoose main = Robolectric.buildActivity(MainChoose.class).setup().get();
		assertNotNull(dialogSaying(main.getString(R.string.no_internet_message)));
		assertNotNull(dialogSaying(main.getString(R.string.news_message)));
		assertEquals(1, gcmPrefs().getInt("appVersion", 0));
		// The rating dialog is found by its text, and its positive button opens the store.
		dialogSaying("rate it").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle runs the tasks the click posted, so the store intent is queued.
		idle();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getData().toString().endsWith("com.brisatix"));

		// Offline, PickText also shows the no-internet dialog as its latest one.
		Intent pick = new Intent(main, PickText.class).putExtra("type", "bg").putExtra("chosenBackground", "101");
		Robolectric.buildActivity(PickText.class, pick).setup();
		assertEquals(main.getString(R.string.no_internet_message), String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
	}

	static int launch(Activity a) {
		new AppRater().app_launched(a, "Banner Maker", "com.brisatix");
		// The count covers every dialog shown in the test so far, so it grows across calls.
		return ShadowDialog.getShownDialogs().size();
	}

	static void rater(long launches, int daysAgo) {
		// The first launch is placed daysAgo days before now; the long literal keeps the product
		// from overflowing int, e.g. 4 days is 345,600,000 ms.
		app().getSharedPreferences("apprater", 0).edit().putLong("launch_count", launches)
				.putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * 86400000L).commit();
	}

	/** AppRater asks only past both thresholds; later restarts the count, never stops it. What's new: after an update, once. */
	@Test
	public void promptRules() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		rater(5, 4);
		// Five launches are too few.
		assertEquals(0, launch(a));
		rater(6, 2);
		// Two days are too recent.
		assertEquals(0, launch(a));
		rater(6, 4);
		// Past both thresholds the prompt shows, making a total of 1.
		assertEquals(1, launch(a));
		// Later restarts the count: the next launch shows nothing and leaves the count at 1.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, launch(a));
		assertEquals(1, app().getSharedPreferences("apprater", 0).getLong("launch_count", 0));
		rater(6, 4);
		// Past the thresholds again it asks again, making a total of 2.
		assertEquals(2, launch(a));
		// No stops it for good, so the next launch still leaves 2.
		press(AlertDialog.BUTTON_NEGATIVE);
		rater(6, 4);
		assertEquals(2, launch(a));

		new NewsDialogs().showNews(a);
		// With no update pending, showNews shows nothing.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		gcmPrefs().edit().putInt("appVersion", 0).commit();
		new NewsDialogs().showNews(a);
		new NewsDialogs().showNews(a);
		// After an update the first call shows the news and the second does not, making a total of
		// 3.
		assertEquals(3, ShadowDialog.getShownDialogs().size());
	}

	/** At start the device registers, the server has it, the confirmation is kept; switched off, it is deleted there. */
	@Test
	public void pushRegistrationAtStart() {
		Robolectric.buildActivity(MainChoose.class).setup();
		waitFor(() -> "yes".equals(gcmPrefs().getString("IS_REGISTERED_CONFIRMATED", "")));
		String regId = gcmPrefs().getString("registration_id", "");
		assertTrue(regId.startsWith("APA91"));
		// The server is asked once about this id.
		assertEquals(1, StubServer.hits("/devices/is_registered/" + regId));

		notifications(false);
		// A second start with notifications off deletes the device at the server and clears the
		// stored id to an empty string.
		Robolectric.buildActivity(MainChoose.class).setup();
		waitFor(() -> "yes".equals(gcmPrefs().getString("IS_UNREGISTERED_CONFIRMATED", "")));
		assertEquals("", gcmPrefs().getString("registration_id", null));
		assertEquals(1, StubServer.hits("/devices/delete_mobile/1?reg_id=" + regId));
	}

	/** A stored id not yet confirmed is sent again to the server, not registered anew. */
	@Test
	public void unconfirmedIdIsResent() {
		// The nanoTime suffix makes the id unique, so the hit count belongs to this test alone.
		String regId = "APA91resend" + System.nanoTime();
		// appVersion 1 matches the app, so the stored id is kept, and no marks it as unconfirmed.
		gcmPrefs().edit().putString("registration_id", regId).putInt("appVersion", 1).putString("IS_REGISTERED_CONFIRMATED", "no").commit();
		MainChoose main = Robolectric.buildActivity(MainChoose.class).setup().get();
		waitFor(() -> "yes".equals(gcmPrefs().getString("IS_REGISTERED_CONFIRMATED", "")));
		assertEquals(regId, gcmPrefs().getString("registration_id", ""));
		assertEquals(1, StubServer.hits("/devices/is_registered/" + regId));

		// switched on in Settings: the id stored now is the one sent and kept
		String stored = regId + "b";
		gcmPrefs().edit().putString("registration_id", stored).putString("IS_REGISTERED_CONFIRMATED", "no").commit();
		// forceRegistrationSend sends whatever id is stored at the time of the call.
		Notifications.forceRegistrationSend(main);
		waitFor(() -> "yes".equals(gcmPrefs().getString("IS_REGISTERED_CONFIRMATED", "")));
		assertEquals(stored, gcmPrefs().getString("registration_id", ""));
	}

	/** A push broadcast reaches the service, which posts the message, opening MainChoose; none while off. */
	@Test
	public void pushMessagePostsNotification() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.brisatix").putExtra("message", "New banners!");
		app().sendBroadcast(push);
		// idle lets the receiver run and start the service.
		idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SuperBannerIntentService.class.getName(), started.getComponent().getClassName());
		// The shadow only records the start, so the service is built and its intent handled
		// directly.
		Robolectric.buildIntentService(SuperBannerIntentService.class, started).create().handleIntent();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The message is posted under notification id 1.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("New banners!", String.valueOf(shadowOf(n).getContentText()));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainChoose.class.getName(), open.getComponent().getClassName());
		// from Android 12 a PendingIntent without FLAG_IMMUTABLE or FLAG_MUTABLE is refused
		assertTrue(shadowOf(n.contentIntent).isImmutable());

		// Clearing first means a size of 0 below proves nothing new was posted.
		nm.cancelAll();
		notifications(false);
		Robolectric.buildIntentService(SuperBannerIntentService.class, started).create().handleIntent();
		assertEquals(0, shadowOf(nm).size());
	}
}
