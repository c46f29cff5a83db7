/*
 * Exercises MainLazyMenu, the paged grid of backgrounds, against StubServer. It checks which ids
 * each category loads and in what order, and covers paging on a drag, paging stopping at an empty
 * page, category and subcategory switches, favorites, thumbnail size, photo sources and taps.
 * Tests build the activity, then settle waits until no getXml thread remains and the main looper
 * is idle before albumsListTags or the list are read. StubServer.hits counts how many pages were
 * requested.
 */
package com.brisatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvotra.components.utils.Favorites;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

public class BrowsingTest extends AppTestBase {

	/** The catalogue's backgrounds, newest first and most downloaded first. */
	static final List<String> NEW = Arrays.asList("130 129 126 125 124 121 116 112 111 120 108 107 110 119 128 104 118 122 115 109 105 123 114 117".split(" "));
	/**
	 * The first test compares NEW's first 12 ids after loading and all 24 after one drag. POP is
	 * compared whole, so the popular list must load exactly these 12.
	 */
	static final List<String> POP = Arrays.asList("128 118 103 108 113 120 102 127 110 115 107 114".split(" "));

	static MainLazyMenu grid(Intent i) {
		// setup runs create, start and resume, which starts the first page load that settle then
		// waits out.
		MainLazyMenu m = Robolectric.buildActivity(MainLazyMenu.class, i).setup().get();
		settle();
		return m;
	}

	static Intent cat(int c) {
		// The chosenCat extra selects which list MainLazyMenu shows; callers pass MainChoose's
		// constants.
		return new Intent().putExtra("chosenCat", c);
	}

	/** Until no page load is running or posted: the threads are asked first, so what the last one posted is queued. */
	static void settle() {
		// The name getXml must match the name the app gives its page-loading threads; otherwise
		// this check sees no loads and settle returns as soon as the looper is idle.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("getXml"))
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** A finger drags the grid up. */
	static void drag(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
		// Ten moves 35 px apart, 10 ms apart, take the finger from y 400 to y 50. That 350 px drag
		// is enough to scroll the grid toward its end.
		for (int k = 1; k <= 10; k++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, 50, 400 - 35 * k, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, 50, 0));
		// The scroll starts the next page's load, so the caller sees the grid only after it is in.
		settle();
	}

	static Spinner actionBarList(Activity a) {
		// The navigation list belongs to the framework's action bar, so its id is looked up in the
		// android package, not in R.
		return a.getWindow().getDecorView().findViewById(a.getResources().getIdentifier("action_bar_spinner", "id", "android"));
	}

	static void waitThumb(MainLazyMenu m, int px) {
		// Polls the first cell's image until its drawable has the given width, e.g. 200 px for the
		// normal-size md_ preview and 100 px for small.
		waitFor(() -> ((ImageView) m.list.getChildAt(0).findViewById(R.id.image)).getDrawable().getIntrinsicWidth() == px);
	}

	/** Requests for pages 1-5 of a query. */
	static int asked(String q) {
		int n = 0;
		for (int p = 1; p <= 5; p++)
			n += StubServer.hits("/json/banner/" + p + q);
		return n;
	}

	/** Newest backgrounds on page 1 with md_ thumbnails, page 2 on scrolling, the list switches to most popular. */
	@Test
	public void newAdditionsPageOnScrollAndListSwitchesCategory() {
		MainLazyMenu m = grid(cat(MainChoose.NEW_ADDITIONS));
		// Only the first 12 are compared, since the grid may already hold more than one page.
		assertEquals(NEW.subList(0, 12), m.albumsListTags.subList(0, 12));
		assertEquals("Watercolour", ((TextView) m.list.getChildAt(0).findViewById(R.id.effName)).getText().toString());
		waitThumb(m, 200); // md_ preview
		drag(m.list);
		// After one drag the grid must hold both pages in the catalogue's newest-first order.
		assertEquals(NEW, m.albumsListTags.subList(0, 24));

		// Selecting in the action-bar list replaces the grid's contents, so the whole list must
		// then equal POP.
		actionBarList(m).setSelection(MainChoose.POPULAR);
		settle();
		assertEquals(POP, m.albumsListTags);
	}

	/** An empty page ends paging: a short category asks past its end once, and scrolling asks no more. */
	@Test
	public void pagingStopsAtEmptyPage() {
		// Server counts persist across tests, so only the difference from this starting count is
		// checked.
		int before = asked("?cat=7");
		MainLazyMenu m = grid(cat(MainChoose.CHOOSE_CAT).putExtra("chosenSubcatQuery", "?cat=7"));
		assertEquals(Arrays.asList("125"), m.albumsListTags);
		int after = asked("?cat=7");
		// At least page 1, which holds "125", and page 2, which is empty, were requested.
		assertTrue(after - before >= 2);
		drag(m.list);
		// An unchanged count proves the drag asked for no further page once paging had stopped.
		assertEquals(after, asked("?cat=7"));
		assertEquals(1, m.list.getCount());
	}

	/** ChooseCat lists the categories; a pick opens its grid; the subcategory item switches through its dialog. */
	@Test
	public void categoryPickAndSubcategoryDialog() {
		ChooseCat cc = Robolectric.buildActivity(ChooseCat.class).setup().get();
		// ChooseCat puts its ListView as the first child of the content frame; 8 rows are its
		// categories.
		ListView lv = (ListView) ((ViewGroup) cc.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(8, lv.getCount());
		// Row 1's click starts MainLazyMenu; the intent it started is used to build the grid.
		shadowOf(lv).performItemClick(1);
		MainLazyMenu m = grid(shadowOf(cc).getNextStartedActivity());
		assertEquals(Arrays.asList("103", "108", "120", "127", "114"), m.albumsListTags);

		Menu menu = menu(m);
		m.onOptionsItemSelected(menu.findItem(R.id.select_subcat));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The subcategory dialog marks the current subcategory, here index 1 from the category
		// just picked.
		assertEquals(1, d.getListView().getCheckedItemPosition());
		// Picking row 5 reloads the grid with that subcategory and renames the menu item after it.
		shadowOf(d).clickOnItem(5);
		settle();
		assertEquals(Arrays.asList("118", "106", "112", "124"), m.albumsListTags);
		assertEquals("Abstract", menu.findItem(R.id.select_subcat).getTitle().toString());
	}

	/** A subcategory picked while a page of the last one loads: that page is dropped, the new one starts at its page 1. */
	@Test
	public void pageOfEarlierSubcategoryIsDropped() {
		int before = StubServer.hits("/json/banner/1?cat=1");
		// The server now keeps page 1 of cat=1 unanswered, so the switch below happens while that
		// page loads.
		hold("/json/banner/1?cat=1");
		MainLazyMenu m;
		try {
			m = Robolectric.buildActivity(MainLazyMenu.class, cat(MainChoose.CHOOSE_CAT).putExtra("chosenSubcatQuery", "?cat=1")).setup().get();
			// The hit count rising shows the request is in flight before the subcategory changes.
			waitFor(() -> StubServer.hits("/json/banner/1?cat=1") > before);
			m.onOptionsItemSelected(menu(m).findItem(R.id.select_subcat));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		} finally {
			// Released in finally, so a failure here cannot leave later requests waiting.
			hold(null);
		}
		settle();
		// Only the newly picked subcategory's ids are present; cat=1's late page was not appended.
		assertEquals(Arrays.asList("113", "102", "107", "119", "126"), m.albumsListTags);
	}

	/** Picking Categories in the action-bar list asks for a subcategory, starting at the first. */
	@Test
	public void listPickOfCategoriesAsksSubcategory() {
		MainLazyMenu m = grid(cat(MainChoose.NEW_ADDITIONS));
		// Position CHOOSE_CAT of the action-bar list opens the subcategory dialog rather than a
		// list of its own.
		actionBarList(m).setSelection(MainChoose.CHOOSE_CAT);
		settle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(0, d.getListView().getCheckedItemPosition());
		// With row 0 checked, the grid already holds that first subcategory's four ids.
		assertEquals(Arrays.asList("115", "101", "109", "121"), m.albumsListTags);
	}

	/** Saved favorites in the grid, reloaded on resume; clearing asks first. */
	@Test
	public void favoritesReloadOnResumeAndClear() {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("favoritesJSON", "{\"data\":[{\"effid\":108,\"title\":\"Roses\"},{\"effid\":103,\"title\":\"Red Hearts\"}]}").commit();
		ActivityController<MainLazyMenu> c = Robolectric.buildActivity(MainLazyMenu.class, cat(MainChoose.FAVORITES)).setup();
		MainLazyMenu m = c.get();
		settle();
		assertEquals(Arrays.asList("108", "103"), m.albumsListTags);
		c.pause();
		// Adding while paused fetches the entry from the server in the background, hence the wait
		// for a length of 3.
		Favorites.addFavorite("130", app, "http://api.bannerapp.example/json/get_sb/");
		waitFor(() -> Favorites.lenghtFavorites(app) == 3);
		// Resume reloads the favorites, so the entry added while paused appears last.
		c.resume();
		settle();
		assertEquals(Arrays.asList("108", "103", "130"), m.albumsListTags);

		Menu menu = menu(m);
		assertTrue(menu.findItem(R.id.clear_favs).isVisible());
		m.onOptionsItemSelected(menu.findItem(R.id.clear_favs));
		// The negative button leaves all three entries.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, Favorites.lenghtFavorites(app));
		m.onOptionsItemSelected(menu.findItem(R.id.clear_favs));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Favorites.isEmptyFavs(app));
		assertEquals(m.getString(R.string.favorites_cleared), ShadowToast.getTextOfLatestToast());
		// After clearing, the screen finishes and starts itself again on FAVORITES.
		assertTrue(m.isFinishing());
		assertEquals(MainChoose.FAVORITES, shadowOf(m).getNextStartedActivity().getIntExtra("chosenCat", -1));
	}

	/** The size item cycles normal, large, small, normal; kept in preferences; the grid reloads with the matching previews. */
	@Test
	public void thumbnailSizeCyclesKeptAndReloads() {
		MainLazyMenu m = grid(cat(MainChoose.POPULAR));
		Menu menu = menu(m);
		// Each press moves one step: normal to large, large to small, small to normal. px holds
		// the preview width expected at each step: 200 for large and normal, 100 for small.
		int[] sizes = {MainLazyMenu.THUMBSIZE_LARGE, MainLazyMenu.THUMBSIZE_SMALL, MainLazyMenu.THUMBSIZE_NORMAL};
		int[] px = {200, 100, 200};
		for (int k = 0; k < 3; k++) {
			m.onOptionsItemSelected(menu.findItem(R.id.change_size));
			settle();
			assertEquals(sizes[k], PreferenceManager.getDefaultSharedPreferences(m).getInt("thumbSize", -1));
			// Columns are (size + 1) × 65 dp wide, so each step of the size constant adds 65 dp.
			assertEquals(Utils.dpToPixels(m, (sizes[k] + 1) * 65), m.list.getColumnWidth());
			assertEquals(POP, m.albumsListTags);
			waitThumb(m, px[k]);
		}
		m.onOptionsItemSelected(menu.findItem(R.id.change_size));
		// One more press stores large. A newly built grid reads it back, which proves the size is
		// kept in preferences.
		assertEquals(MainLazyMenu.THUMBSIZE_LARGE, grid(cat(MainChoose.POPULAR)).thumbSize);
	}

	/** Choose photo shows the three sources; each result opens PickText with chosenPhoto and type photo. */
	@Test
	public void pickPhotoFromGalleryCameraFacebook() throws Exception {
		// Declares a camera so that the camera button is offered.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		MainLazyMenu m = grid(cat(MainChoose.PICK_PHOTO));
		// PICK_PHOTO hides the grid and shows the three source buttons instead.
		assertEquals(View.GONE, m.list.getVisibility());
		for (int id : new int[] {R.id.gallery, R.id.camera, R.id.facebook})
			assertTrue(m.findViewById(id).isShown());

		// A one-byte file gives the gallery result a readable path.
		File f = new File(m.getCacheDir(), "photo.jpg");
		Files.write(f.toPath(), new byte[] {1});
		// Gallery returns a file URI, camera returns no intent because it writes to a path of the
		// app's choosing, and Facebook returns the path in chosenPhoto.
		Intent[] results = {new Intent().setData(Uri.fromFile(f)), null, new Intent().putExtra("chosenPhoto", "/fb/1.jpg")};
		int[] buttons = {R.id.gallery, R.id.camera, R.id.facebook};
		for (int k = 0; k < 3; k++) {
			m.findViewById(buttons[k]).performClick();
			IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
			shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, results[k]);
			Intent p = shadowOf(m).getNextStartedActivity();
			assertEquals(PickText.class.getName(), p.getComponent().getClassName());
			assertEquals("photo", p.getStringExtra("type"));
			assertNotNull(p.getStringExtra("chosenPhoto"));
			// The camera's path is chosen by the screen, so for it only its presence is checked.
			if (k != 1)
				assertEquals(k == 0 ? f.getPath() : "/fb/1.jpg", p.getStringExtra("chosenPhoto"));
		}
	}

	/** The camera's photo still comes back to a screen made anew while the camera was in front. */
	@Test
	public void cameraPhotoAfterRecreation() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		ActivityController<MainLazyMenu> c = Robolectric.buildActivity(MainLazyMenu.class, cat(MainChoose.PICK_PHOTO)).setup();
		c.get().findViewById(R.id.camera).performClick();
		IntentForResult r = shadowOf(c.get()).getNextStartedActivityForResult();
		// The photo request is sent from the first instance. recreate then builds a new one, which
		// receives the result, so the test passes only if the new instance still knows where the
		// camera wrote.
		MainLazyMenu m = c.recreate().get();
		shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, null);
		Intent p = shadowOf(m).getNextStartedActivity();
		assertNotNull(p.getStringExtra("chosenPhoto"));
	}

	/** A cancelled pick opens nothing; a gallery photo that cannot be read is refused with a toast. */
	@Test
	public void photoPickCancelledOrUnreadable() {
		MainLazyMenu m = grid(cat(MainChoose.PICK_PHOTO));
		m.findViewById(R.id.gallery).performClick();
		IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
		// Clears the gallery launch so the nulls below reflect only what the results start.
		shadowOf(m).clearNextStartedActivities();
		shadowOf(m).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(m).getNextStartedActivity());
		// A content URI that cannot be opened; the screen shows select_error and finishes without
		// opening PickText.
		shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
		assertNull(shadowOf(m).getNextStartedActivity());
		assertEquals(m.getString(R.string.select_error), ShadowToast.getTextOfLatestToast());
		assertTrue(m.isFinishing());
	}

	/** Tapping a background opens PickText on it. */
	@Test
	public void tapBackgroundOpensPickText() {
		MainLazyMenu m = grid(cat(MainChoose.POPULAR));
		shadowOf(m.list).performItemClick(2);
		Intent p = shadowOf(m).getNextStartedActivity();
		assertEquals(PickText.class.getName(), p.getComponent().getClassName());
		// Row 2 of the popular list is POP's third id, "103".
		assertEquals("103", p.getStringExtra("chosenBackground"));
		assertEquals("bg", p.getStringExtra("type"));
	}
}
