/*
 * Tests the screens Options starts for a result: the font, preset, texture and audio lists and the
 * TextPositionBox box editor. Each test clicks a control of Options, checks the started class and
 * request code, builds that screen from the same intent, and feeds its result back through
 * receiveResult. Picks land in the shared OptionsBox, which openOptions resets before every test.
 * The lists fill from StubServer in the background, so list waits until the adapter holds enough
 * rows.
 */
package com.brisatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.StubServer;

/** The lists and the text box that Options starts, their picks returned to Options. */
public class OptionListsTest extends AppTestBase {

	/**
	 * A fresh Options per test, built on background 101 of type bg.
	 */
	Options options;
	OptionsBox box;
	/**
	 * The last intent Options started for a result; returnResult hands it back so Options can
	 * match the request.
	 */
	Intent started;

	@Before
	public void openOptions() {
		// The options are one shared instance: start from no preset, plain fill and the whole box.
		box = OptionsBox.getInstance(RuntimeEnvironment.getApplication());
		box.preset = null;
		box.fill_type = "fill";
		box.resetCustombox();
		Intent i = new Intent().putExtra("type", "bg").putExtra("chosenBackground", "101");
		// setClassName gives the intent its component explicitly before the activity is built.
		options = Robolectric.buildActivity(Options.class, i.setClassName("com.brisatix", Options.class.getName())).setup().get();
	}

	/** Clicks the option of Options and runs the screen it starts. */
	<T extends Activity> T open(int optionId, Class<T> c, int request) {
		options.findViewById(optionId).performClick();
		return run(c, request);
	}

	/** Checks what Options started for a result, and runs that screen. */
	<T extends Activity> T run(Class<T> c, int request) {
		// Runs what the click posted so the started activity is recorded.
		idle();
		ShadowActivity.IntentForResult r = shadowOf(options).getNextStartedActivityForResult();
		assertEquals(c.getName(), r.intent.getComponent().getClassName());
		assertEquals(request, r.requestCode);
		started = r.intent;
		// Built from the started intent so the screen gets the extras Options gave it.
		return Robolectric.buildActivity(c, started).setup().get();
	}

	static ListView list(OptionList l, int rows) {
		ListView lv = l.findViewById(R.id.ListView);
		// Waits for at least rows entries, e.g. 5 for the fonts, since pages arrive in the
		// background.
		waitFor(() -> lv.getAdapter().getCount() >= rows);
		return lv;
	}

	static String name(ListView lv, int pos) {
		// A null convertView inflates a new row, so reading a name also binds that position.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.text)).getText().toString();
	}

	/** Taps a row; the list finishes and its result goes back to Options. */
	void pick(Activity a, ListView lv, int pos) {
		// Position and id are both pos; the row view comes from the adapter so the click listener
		// gets a real row.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		returnResult(a);
	}

	void returnResult(Activity a) {
		assertTrue(a.isFinishing());
		// Passes the finished screen's code and intent to Options under the original request
		// intent.
		shadowOf(options).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	/** The fonts of the locale; Headline (not for en) is flagged, and its pick sets the font. */
	@Test
	public void fontListPickSetsFont() {
		OptionListFonts l = open(R.id.option_font, OptionListFonts.class, options.FONT_REQUEST);
		ListView lv = list(l, 5);
		assertEquals("Headline", name(lv, 3));
		View row = lv.getAdapter().getView(3, null, lv);
		// Row 3, Headline, lacks the locale's support and shows the warning; row 0 does not.
		assertEquals(View.VISIBLE, row.findViewById(R.id.warning).getVisibility());
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.warning).getVisibility());
		pick(l, lv, 3);
		assertEquals("18", box.font_id);
		// The pick also makes Options show its own font warning.
		assertEquals(View.VISIBLE, options.findViewById(R.id.warning_font).getVisibility());
	}

	/** The default preset, then the server's; a pick fills OptionsBox through fillOptionsWithPreset. */
	@Test
	public void presetListPickFillsOptions() {
		OptionListPresets l = open(R.id.option_preset, OptionListPresets.class, options.PRESET_REQUEST);
		ListView lv = list(l, 6);
		assertEquals("Golden", name(lv, 1));
		pick(l, lv, 1);
		// Golden, row 1, sets a stroke width of 2.
		assertEquals(2, box.stroke_width);
		l = open(R.id.option_preset, OptionListPresets.class, options.PRESET_REQUEST);
		lv = list(l, 6);
		assertEquals("Default", name(lv, 0));
		assertEquals("Ghost", name(lv, 4));
		pick(l, lv, 4);
		// Ghost, row 4, sets every listed field at once, including no stroke.
		assertEquals(0, box.stroke_width);
		assertEquals("34", box.preset_id);
		assertEquals("12", box.font_id);
		assertEquals(0xFFDDDDFF, box.color);
		assertEquals("large", box.shadow_size);
		assertEquals("right", box.alignment);
		assertEquals("40%", box.transparency);
		// from no stroke, a preset with one keeps its own width
		l = open(R.id.option_preset, OptionListPresets.class, options.PRESET_REQUEST);
		pick(l, list(l, 6), 3);
		// Row 3 applied after Ghost gives width 4, the preset's own value, not one carried over
		// from Ghost.
		assertEquals(4, box.stroke_width);
	}

	/** A server entry that lacks a field is left out of each list; the entries after it still come. */
	@Test
	public void entryLackingAFieldIsLeftOut() {
		// Each control request adds one server entry that lacks a field, e.g. a font with only
		// effid 107 and the title Display. Each list is then built directly, without Options.
		for (String r : new String[] {"font&effid=107&title=Display", "preset&id=38", "tex&effid=1713&date=2014-06-30&downloads=0", "audio&effid=407"})
			StubServer.ask("add?kind=" + r);
		try {
			assertEquals("Classic Sans", name(list(Robolectric.buildActivity(OptionListFonts.class).setup().get(), 4), 0));
			assertEquals("Golden", name(list(Robolectric.buildActivity(OptionListPresets.class).setup().get(), 5), 1));
			assertEquals("Sand", name(list(Robolectric.buildActivity(OptionListTextures.class).setup().get(), 11), 1));
			assertEquals("Happy Ukulele", name(list(Robolectric.buildActivity(OptionListAudio.class).setup().get(), 7), 1));
		} finally {
			// drop removes the added entries even when an assertion fails.
			StubServer.ask("drop");
		}
	}

	/** Choosing the texture fill opens the textures; a pick sets the texture. */
	@Test
	public void textureListPickSetsTexture() {
		options.findViewById(R.id.option_customize).performClick();
		((Spinner) options.findViewById(R.id.spinner_filltype)).setSelection(2);
		OptionListTextures l = run(OptionListTextures.class, options.TEXTURE_REQUEST);
		ListView lv = list(l, 12);
		assertEquals("No texture", name(lv, 0));
		assertEquals("Chrome", name(lv, 7));
		pick(l, lv, 7);
		// Chrome, row 7, sets texture 1706.
		assertEquals("1706", box.texture);
	}

	/** None and the audios; the play image plays the preview; a pick sets the audio. */
	@Test
	public void audioListPlaysPreviewAndPickSetsAudio() {
		String url = "http://cdn.media-host.example/cdn/images/pa_audio_previews/402.mp3";
		// Gives the preview URL a 1000 ms duration and no prepare delay, so the player can start
		// playing at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		// Captures the player the list creates, so its state and source can be checked.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		OptionListAudio l = open(R.id.option_audio, OptionListAudio.class, options.AUDIO_REQUEST);
		ListView lv = list(l, 7);
		assertEquals("None", name(lv, 0));
		// Row 0, None, has no preview to play, so its play image is hidden.
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.image).getVisibility());
		View row = lv.getAdapter().getView(2, null, lv);
		assertEquals("Piano Dreams", ((TextView) row.findViewById(R.id.text)).getText().toString());
		row.findViewById(R.id.image).performClick();
		idle();
		assertTrue(player[0].isPlaying());
		// The preview URL is built from the audio's id, 402.
		assertEquals(DataSource.toDataSource(url), shadowOf(player[0]).getDataSource());
		pick(l, lv, 2);
		assertEquals("402", box.audio_id);
		assertEquals("Piano Dreams", ((TextView) options.findViewById(R.id.audio_name)).getText().toString());
	}

	/** Starts TextPositionBox from the custom entry of Options; returns it once its preview is laid out. */
	TextPositionBox openBox() {
		((Spinner) options.findViewById(R.id.spinner_custombox)).setSelection(1);
		TextPositionBox b = run(TextPositionBox.class, options.POSITION_REQUEST);
		ImageView preview = b.findViewById(R.id.previewimage);
		// drag computes its coordinates from the preview's bounds, so the image must be set and
		// laid out first.
		waitFor(() -> preview.getDrawable() != null && preview.getWidth() > 0);
		return b;
	}

	/** Drags over the preview from (x0,y0) to (x1,y1), given as fractions of it. */
	static void drag(TextPositionBox b, float x0, float y0, float x1, float y1) {
		ImageView p = b.findViewById(R.id.previewimage);
		// Touches go to the second child of customframe, the layer over the preview.
		View v = ((FrameLayout) b.findViewById(R.id.customframe)).getChildAt(1);
		// A fraction maps to left + fraction × width, e.g. left 0, width 400 and 0.2 give x 80; y
		// works the same with top and height.
		float l = p.getLeft(), t = p.getTop(), w = p.getWidth(), h = p.getHeight();
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, l + x0 * w, t + y0 * h, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, l + x1 * w, t + y1 * h, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, l + x1 * w, t + y1 * h, 0));
	}

	/** A drag over the background's preview; accept returns the box as fractions and Options sets it. */
	@Test
	public void customBoxDragReturnsBoxToOptions() {
		TextPositionBox b = openBox();
		drag(b, 0.2f, 0.25f, 0.7f, 0.75f);
		b.findViewById(R.id.accept_custombox).performClick();
		returnResult(b);
		assertTrue(box.customBox);
		assertEquals(0.2f, box.box_x0, 0.01f);
		assertEquals(0.25f, box.box_y0, 0.01f);
		assertEquals(0.7f, box.box_x1, 0.01f);
		// The returned corners equal the drag's fractions within 0.01.
		assertEquals(0.75f, box.box_y1, 0.01f);
	}

	/** Showing the last row (as the list binds it) asks the next page; paging ends at the first empty page, nothing repeated. */
	@Test
	public void fontPagingStopsAtEmptyPage() {
		// Page 3 of the English fonts is the empty one; its count so far is the baseline.
		int empty = StubServer.hits("/json/fonts/3?lang=en");
		OptionListFonts l = open(R.id.option_font, OptionListFonts.class, options.FONT_REQUEST);
		ListView lv = list(l, 5);
		waitFor(() -> {
			// Binding the last row asks for the next page; this repeats until the empty page 3 has
			// been requested.
			name(lv, lv.getAdapter().getCount() - 1);
			return StubServer.hits("/json/fonts/3?lang=en") > empty;
		});
		for (int i = 0; i < 3; i++)
			name(lv, lv.getAdapter().getCount() - 1);
		long end = System.currentTimeMillis() + 500;
		// Half a second of real time for any stray request to arrive before the count is checked.
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(8, lv.getAdapter().getCount());
		assertEquals("Thai Sans", name(lv, 5));
		// 8 rows from pages 1 and 2, and page 3 requested exactly once.
		assertEquals(empty + 1, StubServer.hits("/json/fonts/3?lang=en"));
	}

	/** In Japanese the fonts are asked for "zh" and those lacking ja are flagged, those lacking en are not. */
	@Test
	@Config(qualifiers = "ja")
	public void fontsFlaggedForLocale() {
		int zh = StubServer.hits("/json/fonts/1?lang=zh");
		OptionListFonts l = open(R.id.option_font, OptionListFonts.class, options.FONT_REQUEST);
		ListView lv = list(l, 5);
		// With Japanese the list asks the server for lang=zh.
		assertTrue(StubServer.hits("/json/fonts/1?lang=zh") > zh);
		boolean[] flagged = new boolean[5];
		for (int i = 0; i < 5; i++)
			flagged[i] = lv.getAdapter().getView(i, null, lv).findViewById(R.id.warning).getVisibility() == View.VISIBLE;
		// Only rows 2 and 4 lack Japanese and are flagged.
		assertArrayEquals(new boolean[] {false, false, true, false, true}, flagged);
	}

	/** No box and a box under a tenth are refused with their toasts; a drag up-left gives the box in order. */
	@Test
	public void customBoxRefusesEmptyAndSmallBoxes() {
		TextPositionBox b = openBox();
		View accept = b.findViewById(R.id.accept_custombox);
		accept.performClick();
		// With no drag at all, accept shows warning_text_area.
		assertEquals(b.getString(R.string.warning_text_area), ShadowToast.getTextOfLatestToast());
		// A box 0.05 of the preview wide is below the tenth and gets the second warning.
		drag(b, 0.3f, 0.3f, 0.35f, 0.8f);
		accept.performClick();
		assertEquals(b.getString(R.string.warning_bigger_text_area), ShadowToast.getTextOfLatestToast());
		assertFalse(b.isFinishing());
		// Dragging from (0.9, 0.6) to (0.1, 0.2) must return x0 0.1 and y1 0.6, with the corners
		// put in order.
		drag(b, 0.9f, 0.6f, 0.1f, 0.2f);
		accept.performClick();
		Intent r = shadowOf(b).getResultIntent();
		assertEquals(0.1f, r.getFloatExtra("box_x0", 0), 0.01f);
		assertEquals(0.6f, r.getFloatExtra("box_y1", 0), 0.01f);
		assertTrue(b.isFinishing());
	}
}
