/*
 * Tests the com.obvotra.components library as the app uses it. It covers Favorites on a bare
 * Activity: adding through the get_sb endpoint, removing, clearing after confirmation, importing
 * two older stores, and adds made at the same moment. It also covers the Ads helpers that put
 * banners into a layout and take them out, and a PickPhotoDialogAbs subclass filled from gallery,
 * camera and Facebook results.
 */
package com.brisatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.obvotra.components.dialogs.PickPhotoDialogAbs;
import com.obvotra.components.facebook.Fb;
import com.obvotra.components.utils.Ads;
import com.obvotra.components.utils.Favorites;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

public class LibraryTest extends AppTestBase {

	/**
	 * Favorites appends the id to this base, e.g. "101" requests /json/get_sb/101, which
	 * StubServer.hits counts.
	 */
	static final String GET_SB = "http://api.bannerapp.example/json/get_sb/";

	/** Add fetches the entry from the server; remove; clear after the confirmation; import of both old stores. */
	@Test
	public void favorites() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Favorites.addFavorite("101", a, GET_SB);
		// addFavorite returns before the server answers, so the test waits for the entry to
		// appear.
		waitFor(() -> Favorites.isFavorite("101", a));
		assertEquals("Sunset Beach", Favorites.getFavsArray(a).getJSONObject(0).getString("title"));
		Favorites.addFavorite("102", a, GET_SB);
		waitFor(() -> Favorites.lenghtFavorites(a) == 2);
		Favorites.rmFavorite("101", a);
		assertFalse(Favorites.isFavorite("101", a));
		assertTrue(Favorites.isFavorite("102", a));

		Favorites.clearFavs_showDialogSure(a);
		// Clearing happens only once the confirmation's positive button is pressed.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Favorites.isEmptyFavs(a));
		assertEquals(a.getString(R.string.favorites_cleared), ShadowToast.getTextOfLatestToast());

		// Two older stores: a comma list "103,104" in the favorites preferences file and "105" in
		// the default preferences.
		a.getSharedPreferences("favorites", 0).edit().putString("favorites", "103,104").commit();
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("favorites", "105").commit();
		Activity b = Robolectric.buildActivity(Activity.class).setup().get();
		// Importing finishes the activity it was given, and its three ids arrive in the
		// background.
		Favorites.refreshFavorites(b, GET_SB);
		assertTrue(b.isFinishing());
		waitFor(() -> Favorites.lenghtFavorites(b) == 3);
		assertTrue(Favorites.isFavorite("103", b) && Favorites.isFavorite("104", b) && Favorites.isFavorite("105", b));

		// an entry the server lacks is not added; two adds at once both stay; loaded, one id each
		int before = StubServer.hits("/json/get_sb/999");
		Favorites.addFavorite("999", b, GET_SB);
		waitFor(() -> StubServer.hits("/json/get_sb/999") > before);
		Favorites.addFavorite("106", b, GET_SB);
		Favorites.addFavorite("107", b, GET_SB);
		waitFor(() -> Favorites.isFavorite("106", b) && Favorites.isFavorite("107", b));
		// Three imported plus 106 and 107. The id the server lacks was not added, and neither
		// concurrent add overwrote the other.
		assertEquals(5, Favorites.lenghtFavorites(b));
		// loadFavorites and fav_ids are private static members, reached by reflection to check the
		// in-memory id list after a reload.
		Method load = Favorites.class.getDeclaredMethod("loadFavorites", Context.class);
		load.setAccessible(true);
		load.invoke(null, b);
		Field ids = Favorites.class.getDeclaredField("fav_ids");
		ids.setAccessible(true);
		// Compared as sets, so the order of the ids does not matter.
		assertEquals(new HashSet<>(Arrays.asList(103, 104, 105, 106, 107)), new HashSet<>((List<?>) ids.get(null)));
	}

	/** Banners go into the layout and out; the interstitial shows once loaded; a failed Amazon banner gives a Google one. */
	@Test
	public void ads() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout box = new LinearLayout(a);
		box.setId(android.R.id.custom);
		// A LinearLayout with id android.R.id.custom is the container the Ads helpers are given.
		a.setContentView(box);
		AdView ad = Ads.showAd(a, "unit", android.R.id.custom);
		// showAd returns the banner it made and puts it first in the container.
		assertSame(ad, box.getChildAt(0));
		Ads.removeAd(a, android.R.id.custom, ad);
		assertEquals(0, box.getChildCount());
		Ads.showAdGoogle(a, android.R.id.custom, "unit", com.google.android.gms.ads.AdSize.SMART_BANNER);
		assertTrue(box.getChildAt(0) instanceof AdView);
		Ads.removeAd(a, android.R.id.custom, null);

		Ads.createGoogleInsterstitial(a, "inter", Ads.createDefaultListener());
		// The interstitial shows nothing until the main looper runs its load callback.
		assertNull(ShadowDialog.getLatestDialog());
		idle();
		// In this environment the loaded interstitial appears as a dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Ads.showAdAmazon(a, 0, android.R.id.custom, "unit");
		// The Amazon banner is placed first; its failure is delivered when the looper runs.
		assertTrue(box.getChildAt(0) instanceof com.amazon.device.ads.AdLayout);
		idle();
		assertEquals(1, box.getChildCount());
		// After the failure the container holds exactly one child, a Google AdView in the Amazon
		// banner's place.
		assertTrue(box.getChildAt(0) instanceof AdView);
	}

	/** The subclass a calling app hands in: no masks, no buttons of its own. */
	static class PickPhoto extends PickPhotoDialogAbs {
		String info;

		/**
		 * The effid, the title "Sunset Beach" and two empty strings go to the base dialog.
		 */
		PickPhoto(Activity a, String effid) { super(a, effid, "Sunset Beach", "", ""); }
		public String getThumbUrl(String effid) { return "http://cdn.moonlighting.io/cdn/images/photoscripter_previews/" + effid + ".jpg"; }
		public void setSpecificButtons() {}
		public void handleSpecificRequestCode(int requestCode, int resultCode, Intent intent) {}
		/**
		 * Records the path the dialog reports for its newest photo, for the tests to compare.
		 */
		public void setNewImageInfo(String photoUrl) { info = photoUrl; }
		public String loadMask() { return null; }
		public int getMaskIndex() { return -1; }
		public void clearMask() {}
	}

	static String jpeg(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		// A black w × h JPEG, e.g. 300 × 200 for the gallery case, so previewWidth can tell which
		// file reached the preview.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f.getPath();
	}

	static int previewWidth(PickPhoto d) {
		// Fails with a ClassCastException if the preview's drawable is not a bitmap.
		return ((BitmapDrawable) ((ImageView) d.findViewById(R.id.preview_photo)).getDrawable()).getBitmap().getWidth();
	}

	/** Gallery, camera and Facebook results fill the preview. */
	@Test
	public void pickPhotoDialog() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		PickPhoto d = new PickPhoto(a, "101");
		d.show();
		assertTrue(d.isShowing());
		d.findViewById(R.id.gallery).performClick();
		assertEquals(Intent.ACTION_PICK, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		String g = jpeg(new File(a.getCacheDir(), "g.jpg"), 300, 200);
		// Request codes 0, 1 and 2 are gallery, camera and Facebook; true means the dialog handled
		// the result.
		assertTrue(d.handleActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(g)))));
		assertEquals(g, d.info);
		assertEquals(300, previewWidth(d));

		d.findViewById(R.id.camera).performClick();
		Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
		// The camera intent names the file it expects. The test writes a 250 px wide JPEG there
		// itself and returns no intent.
		Uri out = cam.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		jpeg(new File(out.getPath()), 250, 100);
		assertTrue(d.handleActivityResult(1, Activity.RESULT_OK, null));
		assertEquals(250, previewWidth(d));

		d.findViewById(R.id.facebook).performClick();
		// Facebook is opened as the library's Fb activity and answers with a path in chosenPhoto.
		assertEquals(Fb.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		String f = jpeg(new File(a.getCacheDir(), "fb.jpg"), 120, 90);
		assertTrue(d.handleActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("chosenPhoto", f)));
		assertEquals(f, d.info);
		assertEquals(120, previewWidth(d));
	}
}
