/*
 * Drives the result screens end to end against the stub server. fromPickText fills in PickText,
 * presses go and picks picture or video, and its started intent is fed to Done or DoneVideo.
 * select fires a menu item and returns whatever activity it started, and chosen unwraps a chooser.
 * StubServer.hits counts requests per path, so the tests can tell how many times a file was
 * fetched. photo writes a real JPEG into the cache for the photo and upload cases.
 */
package com.brisatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.obvotra.components.activities.DynamicOtherAppsActivity;
import com.obvotra.components.featured.SendToFeatured;
import com.obvotra.components.utils.Constants;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

public class ResultsTest extends AppTestBase {

	/** Types a text in PickText, goes, and picks picture or video in its dialog: the intent it sends. */
	static Intent fromPickText(String type, String bg, String photo, int choice) {
		// These are the extras PickText reads; with type bg the photo is null, and with type photo
		// the background is null.
		Intent i = new Intent().putExtra("type", type).putExtra("chosenBackground", bg).putExtra("chosenPhoto", photo);
		PickText p = Robolectric.buildActivity(PickText.class, i).setup().get();
		// The typed text is what gets rendered; the go item then opens the dialog whose picture or
		// video button is clicked by its view id.
		p.edit.setText("Hello");
		select(p, menu(p), R.id.menu_go);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(choice).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue, so a second call would
		// not see it again.
		return shadowOf(p).getNextStartedActivity();
	}

	static Intent select(Activity a, Menu m, int id) {
		// Calls the handler directly; m must hold the items for this activity, or findItem returns
		// null.
		a.onOptionsItemSelected(m.findItem(id));
		// Null when the item starts no activity, as wallpaper shows below.
		return shadowOf(a).getNextStartedActivity();
	}

	static Intent chosen(Intent chooser) {
		// Share and feedback wrap their real intent in a chooser, and the wrapped intent sits
		// under EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	static File photo() throws IOException {
		// The name is fixed, so every call overwrites the same cache file.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		// An all-black 320 by 180 image; the photo test checks that the rendered bitmap keeps
		// exactly this size.
		ImageIO.write(new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	static byte[] read(String url) throws IOException {
		// The URL must be absolute; try-with-resources closes the stream even when reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** PickText's picture choice renders the banner, which shows; then each menu item. */
	@Test
	public void pictureIsRenderedShownAndHandedOn() {
		// Background 101 with the picture button; Done renders in the background.
		Done d = Robolectric.buildActivity(Done.class, fromPickText("bg", "101", null, R.id.picture_dialog)).setup().get();
		Menu m = menu(d);
		// Share stays hidden until the render ends, so this check must come before the wait.
		assertFalse(m.findItem(R.id.share).isVisible());
		waitFor(() -> d.done);
		// Passing the URL as the message shows the actual value if the pattern fails.
		assertTrue(d.image_url, d.image_url.matches("http://go\\.banner-service\\.example/tmp/1_\\d+\\.jpg"));
		// assertSame proves the view shows the very bitmap held in bmp.
		assertSame(d.bmp, ((BitmapDrawable) d.getTouchImage().getDrawable()).getBitmap());
		assertTrue(m.findItem(R.id.share).isVisible());

		select(d, m, R.id.save);
		// The first save into an empty folder takes number 1.
		File saved = new File(d.path, "SuperBanner1.jpg");
		assertTrue(saved.exists());
		// Saving the same image a second time writes nothing and only toasts already_saved.
		select(d, m, R.id.save);
		assertEquals(d.getString(R.string.already_saved), ShadowToast.getTextOfLatestToast());
		// Share sends the URI of the file just saved instead of a new copy.
		assertEquals(Uri.fromFile(saved), chosen(select(d, m, R.id.share)).getParcelableExtra(Intent.EXTRA_STREAM));
		// Wallpaper starts no activity; its only visible effect is the toast.
		assertNull(select(d, m, R.id.wallpaper));
		assertEquals(d.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());

		// The saved file is reused as a photo: PickText is restarted with type photo and that
		// path, and the joined string checks class, type and path in one assertion.
		Intent reuse = select(d, m, R.id.saveanduse);
		assertEquals(PickText.class.getName() + " photo " + saved, reuse.getComponent().getClassName() + " "
				+ reuse.getStringExtra("type") + " " + reuse.getStringExtra("chosenPhoto"));
		// The OptionsBox singleton's text is cleared by this step.
		assertEquals("", OptionsBox.getInstance(d).text);
		assertEquals(Uri.parse(Constants.MarketSuperPhoto), select(d, m, R.id.add_effect).getData());
		Intent feat = select(d, m, R.id.share_to_featured);
		// effid carries the background id and selected_work the rendered image URL.
		assertEquals("101 " + d.image_url, feat.getStringExtra("effid") + " " + feat.getStringExtra("selected_work"));
		SendToFeatured s = Robolectric.buildActivity(SendToFeatured.class, feat).setup().get();
		WebView wv = s.findViewById(R.id.sendtofeatured_webview);
		// Without the upload extra the creation page opens straight on the image URL, and the
		// trailing & shows more parameters follow it.
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("http://assets.example/creations/new?url=" + d.image_url + "&"));
		assertEquals(Intent.ACTION_SENDTO, chosen(select(d, m, R.id.feedback)).getAction());
		assertEquals(DynamicOtherAppsActivity.class.getName(), select(d, m, R.id.otherApps).getComponent().getClassName());
	}

	/** PickText's video choice renders the video, which plays; save downloads it, share sends it. */
	@Test
	public void videoIsRenderedPlayedSavedAndShared() throws IOException {
		// Background 102 with the video button leads to DoneVideo.
		DoneVideo v = Robolectric.buildActivity(DoneVideo.class, fromPickText("bg", "102", null, R.id.video_dialog)).setup().get();
		Menu m = menu(v);
		waitFor(() -> v.done);
		assertTrue(v.video_url, v.video_url.matches("http://go\\.bannerservice\\.example/tmp/1_\\d+\\.mp4"));
		// The VideoView is handed the remote URL, so it plays before anything is saved.
		assertEquals(v.video_url, shadowOf((VideoView) v.findViewById(R.id.done_video)).getVideoURIString());
		assertTrue(m.findItem(R.id.share).isVisible());

		select(v, m, R.id.save);
		waitFor(() -> v.saved);
		File saved = new File(v.path, "SuperBanner1.mp4");
		// The path from /tmp/ on is the key the stub server counts hits by.
		String file = v.video_url.substring(v.video_url.indexOf("/tmp/"));
		assertEquals(1, StubServer.hits(file));
		// This read is itself a request: the save made 1 and this makes 2.
		assertArrayEquals(read(v.video_url), Files.readAllBytes(saved.toPath()));
		select(v, m, R.id.save);
		assertEquals(v.getString(R.string.already_saved), ShadowToast.getTextOfLatestToast());
		select(v, m, R.id.share);
		// Share runs in the background; peek leaves the intent queued for the next line to take.
		waitFor(() -> shadowOf(v).peekNextStartedActivity() != null);
		assertEquals(Uri.fromFile(saved), chosen(shadowOf(v).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));
		// Still 2, the save's download plus the test's own read, so share sent the saved file
		// without fetching it again.
		assertEquals(2, StubServer.hits(file));
	}

	/** The file is uploaded, the creation page opens on its URL; mailto opens mail, the redirect closes. */
	@Test
	public void featuredUploadsOpensPageAndClosesOnRedirect() throws IOException {
		File photo = photo();
		// With upload true the file is sent first, and the page then opens on the uploaded URL.
		SendToFeatured s = Robolectric.buildActivity(SendToFeatured.class, new Intent().putExtra("upload", true)
				.putExtra("selected_work", photo.getPath()).putExtra("effid", "101")).setup().get();
		WebView wv = s.findViewById(R.id.sendtofeatured_webview);
		waitFor(() -> shadowOf(wv).getLastLoadedUrl() != null);
		String page = shadowOf(wv).getLastLoadedUrl();
		// Group 1 captures the uploaded file's URL, and effid must be the last parameter.
		Matcher up = Pattern.compile("^http://assets\\.example/creations/new\\?url=(http://upload\\.example/tmp/0_\\d+_0\\.jpg)&.*&effid=101$").matcher(page);
		assertTrue(page, up.matches());
		// The server hands back exactly the bytes that were uploaded.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), read(up.group(1)));
		assertTrue(new String(read(page), "UTF-8").contains("<img src=\"" + up.group(1) + "\""));

		WebViewClient c = shadowOf(wv).getWebViewClient();
		// A true return means the app handles the link; mailto becomes a chooser whose mail intent
		// carries the address in EXTRA_EMAIL.
		assertTrue(c.shouldOverrideUrlLoading(wv, "mailto:team@assets.example"));
		Intent mail = chosen(shadowOf(s).getNextStartedActivity());
		assertArrayEquals(new String[] {"team@assets.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// A mail link leaves the screen open; only the success scheme below finishes it.
		assertFalse(s.isFinishing());
		assertTrue(c.shouldOverrideUrlLoading(wv, "moonlighting://success"));
		assertTrue(s.isFinishing());

		// a file that is gone: the upload fails, the wait and the screen end
		s = Robolectric.buildActivity(SendToFeatured.class, new Intent().putExtra("upload", true).putExtra("selected_work", photo.getPath() + ".gone")).setup().get();
		// Uploading a missing file fails, and that failure itself finishes the activity.
		waitFor(s::isFinishing);
		// The progress dialog is dismissed too, so nothing is left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A refused render shows retry and cancel; retry posts again, cancel closes. */
	@Test
	public void failedRenderOffersRetryAndCancel() {
		// Hits add up across tests, so the count is read first and compared as a difference.
		int posts = StubServer.hits("/main/create_superbanner");
		// The stub refuses background 999, so the render fails.
		Done d = Robolectric.buildActivity(Done.class, fromPickText("bg", "999", null, R.id.picture_dialog)).setup().get();
		waitFor(() -> d.getRetryButton().getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, d.getCancelButton().getVisibility());
		d.getRetryButton().performClick();
		// Retry hides itself at once while the new post runs.
		assertEquals(View.GONE, d.getRetryButton().getVisibility());
		waitFor(() -> d.getRetryButton().getVisibility() == View.VISIBLE);
		// Example: with n posts before, the first render plus one retry make n + 2.
		assertEquals(posts + 2, StubServer.hits("/main/create_superbanner"));
		assertFalse(d.done);
		d.getCancelButton().performClick();
		assertTrue(d.isFinishing());
	}

	/** A photo is posted as the file the banner is drawn on; save never overwrites an older file. */
	@Test
	public void photoIsPostedAndSaveTakesAFreeName() throws IOException {
		// Type photo, so the background is null and the photo path is posted.
		Done d = Robolectric.buildActivity(Done.class, fromPickText("photo", null, photo().getPath(), R.id.picture_dialog)).setup().get();
		waitFor(() -> d.done);
		assertEquals("320x180", d.bmp.getWidth() + "x" + d.bmp.getHeight());
		File older = new File(d.path, "SuperBanner1.jpg");
		// The older file is written directly, so the save finds number 1 taken.
		older.getParentFile().mkdirs();
		Files.write(older.toPath(), new byte[] {1});
		select(d, menu(d), R.id.save);
		// The older file still has its single byte, so it was not overwritten.
		assertEquals(1, older.length());
		// Save takes the next free number, 2.
		assertEquals(new File(d.path, "SuperBanner2.jpg").getPath(), d.getImagePath());
		assertTrue(new File(d.getImagePath()).length() > 1);
	}

	/** Sharing an unsaved video downloads it first, then sends it; it then counts as saved. */
	@Test
	public void videoShareDownloadsFirst() {
		DoneVideo v = Robolectric.buildActivity(DoneVideo.class, fromPickText("bg", "103", null, R.id.video_dialog)).setup().get();
		Menu m = menu(v);
		waitFor(() -> v.done);
		select(v, m, R.id.share);
		// The wait frame shows while the video downloads.
		assertEquals(View.VISIBLE, v.findViewById(R.id.wait_frame).getVisibility());
		waitFor(() -> shadowOf(v).peekNextStartedActivity() != null);
		assertEquals(View.GONE, v.findViewById(R.id.wait_frame).getVisibility());
		File saved = new File(v.path, "SuperBanner1.mp4");
		// The file is complete before the share intent starts.
		assertTrue(saved.length() > 0);
		assertEquals(Uri.fromFile(saved), chosen(shadowOf(v).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));
		select(v, m, R.id.save);
		// The download done for sharing counts as a save.
		assertEquals(v.getString(R.string.already_saved), ShadowToast.getTextOfLatestToast());
	}
}
