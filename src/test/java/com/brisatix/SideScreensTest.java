/*
 * Tests the side screens against the stub server: the other-apps list, Settings, the users'
 * creations grid and its preview, and Fb with its album and friend choosers. Each next screen is
 * built from the intent the previous one started, taken from the shadow's queue, so control passes
 * from screen to screen as in the app. Choosers report back through receiveResult with the intent
 * they were started with. Push-registration state lives in the SharedPreferences file named after
 * the package, under registration_id and the two confirmation keys that MainChoose, Settings and
 * the registry all read and write.
 */
package com.brisatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obvotra.components.activities.DynamicOtherAppsActivity;
import com.obvotra.components.activities.Settings;
import com.obvotra.components.facebook.Fb;
import com.obvotra.components.facebook.FbChooseAlbum;
import com.obvotra.components.facebook.FbChooseFriend;
import com.obvotra.components.featured.UserCreationPreview;
import com.obvotra.components.featured.UsersCreations;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

public class SideScreensTest extends AppTestBase {

	/** Other apps without this app; a tap sends the stats request and opens the link. */
	@Test
	public void otherAppsListTapCountsAndOpensLink() {
		// The list is loaded from the server in the background, hence the wait.
		DynamicOtherAppsActivity a = Robolectric.buildActivity(DynamicOtherAppsActivity.class).setup().get();
		ListView lv = a.findViewById(R.id.ListView);
		waitFor(() -> lv.getAdapter().getCount() > 0);
		assertEquals(5, lv.getAdapter().getCount());
		// Row 0 is PhotoMontager, whose stats path and store link are checked below.
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("PhotoMontager", ((TextView) row.findViewById(R.id.appnameOtherApps)).getText().toString());
		// The from parameter names this app's package.
		String stats = "/json/other_apps_stats/PhotoMontager?from=brisatix";
		// Hits add up across tests, so later counts are compared with this one.
		int before = StubServer.hits(stats);
		lv.performItemClick(row, 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("market://details?id=com.photomontager", next.getDataString());
		// The stats request goes out in the background, possibly after the store intent, so it is
		// waited for instead of asserted at once.
		waitFor(() -> StubServer.hits(stats) > before);
	}

	/** From MainChoose's menu, after its start registered the device: the switch deletes the device
	 * at the server's registry (10 s lock) and registers it again; the other rows do their work. */
	@Test
	public void settingsSwitchAndRows() throws Exception {
		// Starting MainChoose registers the device and writes the id and the confirmation to the
		// package-named preferences.
		MainChoose m = Robolectric.buildActivity(MainChoose.class).setup().get();
		SharedPreferences gcm = m.getSharedPreferences(m.getPackageName(), 0);
		waitFor(() -> "yes".equals(gcm.getString("IS_REGISTERED_CONFIRMATED", "")));
		String reg = gcm.getString("registration_id", "");
		// PopupMenu supplies a bare Menu that onCreateOptionsMenu inflates into, with no action
		// bar needed.
		Menu menu = new PopupMenu(m, null).getMenu();
		m.onCreateOptionsMenu(menu);
		m.onOptionsItemSelected(menu.findItem(R.id.settings));
		Settings s = Robolectric.buildActivity(Settings.class, shadowOf(m).getNextStartedActivity()).setup().get();
		// The full-version row is hidden when opened from MainChoose's intent but shown in a later
		// test opened without extras, so the row follows the starting intent.
		assertEquals(View.GONE, s.findViewById(R.id.setting_fullversion).getVisibility());
		ToggleButton t = s.findViewById(R.id.toggle_notifications);
		t.performClick(); // off: deleted there
		// Disabled at once: the lock stops a second switch until the server has answered and 10
		// seconds have passed.
		assertFalse(t.isEnabled());
		assertEquals(s.getString(R.string.unregistering_notifications), ShadowToast.getTextOfLatestToast());
		waitFor(() -> "yes".equals(gcm.getString("IS_UNREGISTERED_CONFIRMATED", "")));
		// The delete request carries the registration id stored at start.
		assertEquals(1, StubServer.hits("/devices/delete_mobile/1?reg_id=" + reg));
		// Advancing the main looper by 10 seconds ends the lock.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(t.isEnabled());
		t.performClick(); // on: registered again and confirmed by the registry
		// Switching on again keeps the same id and has it confirmed again.
		waitFor(() -> reg.equals(gcm.getString("registration_id", "")) && "yes".equals(gcm.getString("IS_REGISTERED_CONFIRMATED", "")));

		s.findViewById(R.id.setting_sendfeedback).performClick();
		// Feedback is wrapped in a chooser, and the inner intent holds the mailto data.
		Intent mail = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:feedback@photoapps.example", mail.getDataString());
		s.findViewById(R.id.setting_rate).performClick();
		// Rate opens the store link ending in this package.
		assertTrue(shadowOf(s).getNextStartedActivity().getDataString().endsWith("com.brisatix"));
		s.findViewById(R.id.setting_likeus).performClick();
		assertEquals(s.getString(R.string.facebook_page), shadowOf(s).getNextStartedActivity().getDataString());
		// A file put in the cache shows that clear cache really empties it.
		File f = new File(s.getCacheDir(), "x");
		assertTrue(f.createNewFile());
		s.findViewById(R.id.setting_clearcache).performClick();
		assertFalse(f.exists());
		assertEquals(s.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
	}

	/** The paged grid, the size item, a tap opens the preview of that creation. */
	@Test
	public void usersCreationsGridSizeAndPreview() {
		UsersCreations u = Robolectric.buildActivity(UsersCreations.class).setup().get();
		GridView gv = u.findViewById(R.id.userscreations_gridview);
		Menu menu = new PopupMenu(u, gv).getMenu();
		u.onCreateOptionsMenu(menu);
		// Each press moves the stored thumbSize_UserCreations value one step; three presses give
		// 2, 0 and 1 in turn, and -1 would mean nothing was stored.
		for (int size : new int[] {2, 0, 1}) { // normal, large, small, normal
			u.onOptionsItemSelected(menu.findItem(R.id.userscreations_change_size));
			assertEquals(size, PreferenceManager.getDefaultSharedPreferences(u).getInt("thumbSize_UserCreations", -1));
		}
		// The first page holds at least eight creations.
		waitFor(() -> gv.getAdapter().getCount() >= 8);
		UsersCreations.UserCreationsAdapter ad = (UsersCreations.UserCreationsAdapter) gv.getAdapter();
		ad.getView(7, null, gv); // the last cell shown asks for page 2
		waitFor(() -> ad.getCount() > 8);
		// The title is kept before the click so the preview can be compared with it.
		String title = ad.getItem(0).title;
		gv.performItemClick(ad.getView(0, null, gv), 0, 0);
		Intent next = shadowOf(u).getNextStartedActivity();
		assertEquals(UserCreationPreview.class.getName(), next.getComponent().getClassName());
		UserCreationPreview p = Robolectric.buildActivity(UserCreationPreview.class, next).setup().get();
		assertEquals(title, ((TextView) p.findViewById(R.id.creation_title)).getText().toString());
		ImageView img = p.findViewById(R.id.creation_preview);
		// The preview image loads in the background; the stub image is 100 pixels wide.
		waitFor(() -> img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 100);
	}

	/** The size changed while page 2 loads: that page is dropped and the grid starts again at page 1. */
	@Test
	public void sizeChangeWhilePageLoadsStartsAtPageOne() {
		// Hits add up across tests, so this baseline marks the request this test makes.
		int before = StubServer.hits("/creations.json?page=2");
		// Holding page 2 keeps its load running while the size changes; the finally releases it
		// with null even if a step fails, so later tests are not blocked.
		hold("/creations.json?page=2");
		// Declared outside the try so they can be used after it.
		UsersCreations u;
		GridView gv;
		try {
			u = Robolectric.buildActivity(UsersCreations.class).setup().get();
			gv = u.findViewById(R.id.userscreations_gridview);
			waitFor(() -> gv.getAdapter().getCount() >= 8);
			gv.getAdapter().getView(7, null, gv);
			// Once the server has seen the request, the page-2 load is in flight.
			waitFor(() -> StubServer.hits("/creations.json?page=2") > before);
			Menu menu = new PopupMenu(u, gv).getMenu();
			u.onCreateOptionsMenu(menu);
			u.onOptionsItemSelected(menu.findItem(R.id.userscreations_change_size));
		} finally {
			hold(null);
		}
		// The adapter is read again after the size change.
		UsersCreations.UserCreationsAdapter ad = (UsersCreations.UserCreationsAdapter) gv.getAdapter();
		waitFor(() -> ad.getCount() >= 8);
		// 220 is the first item of page 1; an item from the dropped page 2 here would mean the
		// held response got through.
		assertEquals("220", ad.getItem(0).id);
	}

	/** Log in, albums, an album's photo; its downloaded path comes back with RESULT_OK. */
	@Test
	public void facebookAlbumPhotoComesBack() {
		Fb fb = Robolectric.buildActivity(Fb.class).setup().get();
		View albums = fb.findViewById(R.id.userButton);
		// Logged out, the album button is invisible.
		assertEquals(View.INVISIBLE, albums.getVisibility());
		// The login button toggles: it logs in here, and the last test clicks it again to log out.
		fb.findViewById(R.id.login).performClick();
		assertEquals(View.VISIBLE, albums.getVisibility());
		albums.performClick();
		// The album chooser is started for a result in the background.
		waitFor(() -> shadowOf(fb).peekNextStartedActivityForResult() != null);
		IntentForResult r = shadowOf(fb).getNextStartedActivityForResult();
		FbChooseAlbum ca = Robolectric.buildActivity(FbChooseAlbum.class, r.intent).setup().get();
		// FbChooseAlbum's content is a ListView first and a GridView after an album is picked, so
		// the first child of the content view is read each time.
		ListView lv = (ListView) ((ViewGroup) ca.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, lv.getAdapter().getCount());
		// A null view is enough; position 0 is the first album.
		lv.performItemClick(null, 0, 0);
		waitFor(() -> ((ViewGroup) ca.findViewById(android.R.id.content)).getChildAt(0) instanceof GridView);
		GridView g = (GridView) ((ViewGroup) ca.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, g.getAdapter().getCount());
		// Position 1 is the second photo.
		g.performItemClick(null, 1, 1);
		// The chooser downloads the photo and then finishes with its result.
		waitFor(ca::isFinishing);
		Intent data = shadowOf(ca).getResultIntent();
		// Handing the result back with the original intent lets Fb finish itself with RESULT_OK
		// and the photo's path under chosenPhoto.
		shadowOf(fb).receiveResult(r.intent, Activity.RESULT_OK, data);
		assertTrue(fb.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
		String path = shadowOf(fb).getResultIntent().getStringExtra("chosenPhoto");
		// The downloaded file is not empty.
		assertTrue(new File(path).length() > 0);
	}

	/** Settings' rules: a switch-off is kept across a reopening (still off, locked for 10 s); the rows follow the extras. */
	@Test
	public void settingsLockKeptOnReopenAndRowsFollowExtras() {
		// Opened with no extras, the full-version row shows.
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(View.VISIBLE, s.findViewById(R.id.setting_fullversion).getVisibility());
		s.findViewById(R.id.setting_fullversion).performClick();
		assertTrue(shadowOf(s).getNextStartedActivity().getDataString().endsWith("com.brisatixfull"));
		// The switch-off is kept in preferences, so a second instance sees it.
		s.findViewById(R.id.toggle_notifications).performClick(); // off
		// hasFbPage false hides the like-us row.
		Settings again = Robolectric.buildActivity(Settings.class, new Intent().putExtra("hasFbPage", false)).setup().get();
		ToggleButton t = again.findViewById(R.id.toggle_notifications);
		// The reopened screen shows the switch off and still locked.
		assertFalse(t.isChecked());
		assertFalse(t.isEnabled());
		assertEquals(View.GONE, again.findViewById(R.id.setting_likeus).getVisibility());
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(t.isEnabled());
	}

	/** Fb's rules: buttons only while logged in; friends open their chooser; a chooser left without a pick keeps Fb open. */
	@Test
	public void facebookFriendsCancelAndLogout() {
		Fb fb = Robolectric.buildActivity(Fb.class).setup().get();
		View login = fb.findViewById(R.id.login), friends = fb.findViewById(R.id.requestButton);
		assertEquals(View.INVISIBLE, friends.getVisibility());
		login.performClick();
		friends.performClick();
		waitFor(() -> shadowOf(fb).peekNextStartedActivityForResult() != null);
		IntentForResult r = shadowOf(fb).getNextStartedActivityForResult();
		FbChooseFriend cf = Robolectric.buildActivity(FbChooseFriend.class, r.intent).setup().get();
		// The stub's friend list has four entries.
		assertEquals(4, ((GridView) ((ViewGroup) cf.findViewById(android.R.id.content)).getChildAt(0)).getAdapter().getCount());
		// A cancelled result with no data leaves Fb open.
		shadowOf(fb).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		assertFalse(fb.isFinishing());
		login.performClick(); // log out
		assertEquals(View.INVISIBLE, friends.getVisibility());
	}

}
