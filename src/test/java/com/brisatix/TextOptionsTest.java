/*
 * Drives the text-entry, options and render steps of the app under Robolectric: PickText takes
 * styled text and hands it on through a go dialog, Options writes each control's choice into the
 * shared OptionsBox, and Done or DoneVideo turn that box into the fields of a render request. The
 * helpers chain the steps. Each one reads the activity the last step started from the shadow's
 * queue and builds the next activity from that intent, or feeds it a result. The OptionsBox is
 * reset before each test, and the static sent list is filled by the render subclasses in place of
 * a network post.
 */
package com.brisatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;

import ch.boye.httpclientandroidlib.NameValuePair;

import com.obvotra.components.richtext.MyEditText;
import com.obvotra.components.utils.Favorites;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TextOptionsTest extends AppTestBase {

	/**
	 * Nulls OptionsBox's static optionsBox field before each test, because the tests write fields
	 * of the box that OptionsBox.getInstance hands out and must not see another test's values.
	 */
	@Before
	public void freshOptions() throws Exception {
		java.lang.reflect.Field f = OptionsBox.class.getDeclaredField("optionsBox");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** PickText as MainLazyMenu starts it for a background. */
	static PickText pickText(String effid) {
		// setup() runs create, start, post-create, resume and visible, so the activity comes back
		// on screen with its views and menu built.
		return Robolectric.buildActivity(PickText.class, new Intent(app(), PickText.class)
				.putExtra("chosenBackground", effid).putExtra("type", "bg")).setup().get();
	}

	/** Picks the menu item (the menu made as the action bar makes it). */
	static void menu(Activity a, int item) {
		a.onOptionsItemSelected(menu(a).findItem(item));
	}

	/** The started activity's name and the extras named. */
	static String started(Activity a, String... extras) {
		// getNextStartedActivity takes the intent off the queue, so two calls in a row see two
		// different starts, and with none queued i is null and this throws. A component in the
		// app's package gives a short name starting with a dot, and an absent extra adds "null":
		// PickText's go to Done with bg and 101 gives ".Done bg 101".
		Intent i = shadowOf(a).getNextStartedActivity();
		String r = i.getComponent().getShortClassName();
		for (String e : extras)
			r += " " + i.getStringExtra(e);
		return r;
	}

	static void type(MyEditText e, String s) {
		// Inserting at the selection end puts the text at the cursor, so a style toggled there
		// applies to what is typed next.
		e.getText().insert(e.getSelectionEnd(), s);
	}

	/** Menu go, then the dialog's picture or video button. */
	static void go(PickText p, int button) {
		menu(p, R.id.menu_go);
		// The button is looked up in the latest alert dialog, which is the one menu_go has just
		// opened; if go opened none, this finds an older dialog or fails on null.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
	}

	/** The toggles style what is typed; go hands the tagged text and the extras to Done or DoneVideo. */
	@Test
	public void typedTextGoesToDoneOrDoneVideo() {
		PickText p = pickText("101");
		MyEditText e = p.findViewById(R.id.edit_addtext);
		e.requestFocus();
		// The style bar is expected to show once the edit field has focus.
		assertEquals(View.VISIBLE, p.findViewById(R.id.buttonBar).getVisibility());
		type(e, "Hi ");
		// button1 switches bold on and button6 strike, as the expected tags show: "Hi " typed
		// before either stays plain, and "!" is both bold and struck.
		p.findViewById(R.id.button1).performClick();
		type(e, "big");
		p.findViewById(R.id.button6).performClick();
		type(e, "!");
		assertEquals("Hi <b>big<s>!</s></b>", e.parserText());
		assertEquals(14, e.length_plus);

		go(p, R.id.picture_dialog);
		// Both go paths pass the type and chosenBackground extras on unchanged, while the styled
		// text travels through OptionsBox rather than the intent.
		assertEquals(".Done bg 101", started(p, "type", "chosenBackground"));
		assertEquals("Hi <b>big<s>!</s></b>", OptionsBox.getInstance(p).text);
		go(p, R.id.video_dialog);
		assertEquals(".DoneVideo bg 101", started(p, "type", "chosenBackground"));
		// A cancelled result coming back must leave the go dialog closed.
		p.onActivityResult(2, Activity.RESULT_CANCELED, null);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** Empty text and more than 250 visible characters are refused; the tags do not count. */
	@Test
	public void goRefusesEmptyAndOverLimitTextNotCountingTags() {
		PickText p = pickText("101");
		MyEditText e = p.findViewById(R.id.edit_addtext);
		// With nothing typed, go only warns: no dialog is created, so the latest alert dialog is
		// still null.
		menu(p, R.id.menu_go);
		assertEquals(p.getString(R.string.no_message_warning), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		String s = "a".repeat(250);
		// button2 switches italic on, so the 250 characters are stored as <i>…</i>, 257 characters
		// in all. Go still accepts them because only the 250 visible ones count.
		p.findViewById(R.id.button2).performClick();
		type(e, s);
		menu(p, R.id.menu_go);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("<i>" + s + "</i>", OptionsBox.getInstance(p).text);

		d.dismiss();
		// The 251st visible character tips the count over, so go refuses with the limit warning,
		// whose text ends with the count, " 251.".
		type(e, "b");
		menu(p, R.id.menu_go);
		String t = ShadowToast.getTextOfLatestToast().toString();
		assertTrue(t.startsWith(p.getString(R.string.char_limit_warning)) && t.endsWith(" 251."));
		assertFalse(d.isShowing());
	}

	/** An image shared into the app opens PickText on that photo; its Options hide the favourite box. */
	@Test
	public void sharedImageOpensPickTextOnThatPhoto() throws Exception {
		File photo = new File(app().getCacheDir(), "shared.jpg");
		try (FileOutputStream o = new FileOutputStream(photo)) {
			// A real 40x30 JPEG is written so that the shared path points at a readable image.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		// Resolving the implicit ACTION_SEND checks that the manifest routes image/jpeg shares to
		// PickText; setClass then makes the same intent explicit for the build.
		assertEquals(PickText.class.getName(), app().getPackageManager().resolveActivity(send, 0).activityInfo.name);
		PickText p = Robolectric.buildActivity(PickText.class, send.setClass(app(), PickText.class)).setup().get();
		menu(p, R.id.menu_options);
		// Peeking leaves the Options intent queued, so started() can still consume and check it
		// while opt is used to build the Options activity.
		Intent opt = shadowOf(p).peekNextStartedActivity();
		assertEquals(".Options photo " + photo, started(p, "type", "chosenPhoto"));
		Options o = Robolectric.buildActivity(Options.class, opt).setup().get();
		assertEquals(View.GONE, o.findViewById(R.id.option_fav).getVisibility());

		type(p.findViewById(R.id.edit_addtext), "Hello");
		go(p, R.id.picture_dialog);
		// The Options start was consumed above, so the next started activity is the Done from go,
		// carrying the same photo path as chosenPhoto.
		assertEquals(".Done photo " + photo, started(p, "type", "chosenPhoto"));
	}

	/** Options as PickText starts it. */
	static Options options(String effid) {
		PickText p = pickText(effid);
		menu(p, R.id.menu_options);
		Options o = Robolectric.buildActivity(Options.class, shadowOf(p).getNextStartedActivity()).setup().get();
		idle();
		return o;
	}

	static void select(Activity a, int spinner, int pos) {
		a.<Spinner>findViewById(spinner).setSelection(pos);
		idle();
	}

	/** Clicks a colour row, sets the picker's red, green and blue bars and accepts. */
	static void pickColor(Activity a, int view, int... rgb) {
		a.findViewById(view).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The picker is read by position: children 1 to 3 of the content's first child are the
		// red, green and blue bars, and child 4 is the accept button, so a change of layout breaks
		// this. rgb needs three values, and fewer throws ArrayIndexOutOfBoundsException.
		ViewGroup l = (ViewGroup) d.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
		for (int i = 0; i < 3; i++)
			((SeekBar) l.getChildAt(i + 1)).setProgress(rgb[i]);
		l.getChildAt(4).performClick();
		assertFalse(d.isShowing());
	}

	/** Checks the list a click started, and answers it. */
	static void answer(Activity a, Class<?> list, Intent result) {
		// Peeking keeps the intent so started() can take it off the queue and compare its class.
		// receiveResult then delivers RESULT_OK with result, as if that list had finished.
		Intent i = shadowOf(a).peekNextStartedActivity();
		assertEquals("." + list.getSimpleName(), started(a));
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, result);
	}

	/** Presets or customize; each control of the text tab writes OptionsBox; the favourite box adds and removes. */
	@Test
	public void textTabControlsWriteOptionsBox() {
		Options o = options("104");
		OptionsBox box = OptionsBox.getInstance(o);
		// Customize switches the box to advanced mode, which showpreset undoes at the end of the
		// test.
		o.findViewById(R.id.option_customize).performClick();
		assertTrue(box.advanced);

		o.findViewById(R.id.option_font).performClick();
		answer(o, OptionListFonts.class, new Intent().putExtra("selected_id", "12"));
		select(o, R.id.spinner_filltype, 1);
		pickColor(o, R.id.thumb_color, 255, 0, 0);
		pickColor(o, R.id.thumb_color2, 0, 0, 255);
		// The colours are compared as ints joined into text, so 0xFFFF0000 prints as -65536 on
		// both sides; picking 255, 0, 0 gives full alpha.
		assertEquals("12 gradient " + 0xFFFF0000 + " " + 0xFF0000FF, box.font_id + " " + box.fill_type + " " + box.color + " " + box.color2);
		select(o, R.id.spinner_filltype, 2);
		// Fill type position 2, texture, itself starts the texture list, which answer checks
		// before returning t3.
		answer(o, OptionListTextures.class, new Intent().putExtra("selected_id", "t3"));
		assertEquals("texture t3", box.fill_type + " " + box.texture);

		select(o, R.id.spinner_shadow, 1);
		select(o, R.id.spinner_shadowsize, 2);
		pickColor(o, R.id.option_shadowcolor, 0, 128, 0);
		assertEquals("solid large " + 0xFF008000, box.shadow + " " + box.shadow_size + " " + box.shadow_color);

		o.findViewById(R.id.toggle_stroke).performClick();
		idle();
		// Turning the stroke on sets a width of 2 before any size is picked; size position 4 then
		// gives 5.
		assertEquals(2, box.stroke_width);
		select(o, R.id.spinner_strokesize, 4);
		pickColor(o, R.id.option_strokecolor, 1, 2, 3);
		assertEquals("5 " + 0xFF010203, box.stroke_width + " " + box.stroke_color);

		select(o, R.id.spinner_transparency, 2);
		select(o, R.id.spinner_alignment, 2);
		// One click leaves glossy false, so a fresh box starts with it true.
		o.findViewById(R.id.checkbox_glossy).performClick();
		assertEquals("30% right false", box.transparency + " " + box.alignment + " " + box.glossy);

		select(o, R.id.spinner_custombox, 1);
		answer(o, TextPositionBox.class, new Intent().putExtra("customBox", true).putExtra("box_y1", .9f));
		// Only the extras put in the answer come back: customBox and box_y1 take them, and
		// position 0 turns customBox off again.
		assertTrue(box.customBox && box.box_y1 == .9f);
		select(o, R.id.spinner_custombox, 0);
		assertFalse(box.customBox);

		o.findViewById(R.id.checkbox_fav).performClick();
		assertEquals(o.getString(R.string.added), ShadowToast.getTextOfLatestToast());
		// Adding is confirmed by toast at once but stored later, hence the wait before reading.
		// The JSON keeps effid as a number, 104 without quotes.
		waitFor(() -> Favorites.isFavorite("104", o));
		assertTrue(Favorites.getFavoritesJSON(o).contains("\"effid\":104"));
		o.findViewById(R.id.checkbox_fav).performClick();
		assertEquals(o.getString(R.string.removed), ShadowToast.getTextOfLatestToast());
		assertFalse(Favorites.isFavorite("104", o));

		o.findViewById(R.id.option_showpreset).performClick();
		assertFalse(box.advanced);
		assertEquals(View.VISIBLE, o.findViewById(R.id.option_preset_all).getVisibility());
	}

	/** The video tab sets HD, stop at centre, audio, speed, direction and format; the format is kept. */
	@Test
	public void videoTabControlsWriteOptionsBoxAndKeepFormat() {
		Options o = options("101");
		OptionsBox box = OptionsBox.getInstance(o);
		// The video controls sit on tab 1 of the tab host.
		o.<TabHost>findViewById(R.id.tabHost01).setCurrentTab(1);
		o.findViewById(R.id.checkbox_HD).performClick();
		o.findViewById(R.id.checkbox_stop).performClick();
		assertTrue(box.hd && box.stopcenter);

		o.findViewById(R.id.option_audio).performClick();
		answer(o, OptionListAudio.class, new Intent().putExtra("selected_id", "7").putExtra("selected_name", "Happy Birthday Song"));
		assertEquals("7 Happy Birthday Song", box.audio_id + " " + box.audio_name);

		select(o, R.id.spinner_speed, 2);
		select(o, R.id.spinner_direction, 3);
		select(o, R.id.spinner_format, 1);
		// Speed position 2 is slow, direction 3 is RightLeft and format 1 is 3GP.
		assertEquals("slow RightLeft 3GP", box.speed + " " + box.direction + " " + box.format);

		// A new Options built from the same intent writes the format chosen before back over the
		// box, so the MP4 set here is replaced by 3GP and the spinner is at position 1 again.
		box.format = "MP4";
		Options again = Robolectric.buildActivity(Options.class, o.getIntent()).setup().get();
		idle();
		assertEquals("3GP", box.format);
		assertEquals(1, again.<Spinner>findViewById(R.id.spinner_format).getSelectedItemPosition());
	}

	/**
	 * Written by the render subclasses' post and polled through waitFor, possibly from different
	 * threads, hence volatile.
	 */
	static volatile List<NameValuePair> sent;

	/** Done and DoneVideo as they are, but keeping the render request's fields instead of posting them. */
	public static class SentDone extends Done {
		@Override
		public void post(String url, List<NameValuePair> l) { sent = l; }
	}

	public static class SentDoneVideo extends DoneVideo {
		@Override
		public void post(String url, List<NameValuePair> l) { sent = l; }
	}

	/** The fields named (text[...] unless given) of the request the activity makes. */
	static String render(Class<? extends Activity> c, String... names) {
		// Resetting first makes the wait see only this build's request.
		sent = null;
		Robolectric.buildActivity(c, new Intent(app(), c).putExtra("type", "bg").putExtra("chosenBackground", "105")).setup();
		waitFor(() -> sent != null);
		Map<String, String> f = new HashMap<>();
		for (NameValuePair p : sent)
			f.put(p.getName(), p.getValue());
		String r = "";
		for (String n : names)
			r += " " + f.get((n.contains("[") ? n : "text[" + n) + "]");
		return r.substring(1);
	}

	/** The OptionsBox values reach the picture and video render requests in the server's form. */
	@Test
	public void optionsBoxValuesReachRenderRequestFields() {
		OptionsBox b = OptionsBox.getInstance(app());
		b.text = "<u>Hi</u>";
		b.fill_type = "gradient";
		b.color = 0xFFFF0000;
		b.color2 = 0xFF0000FF;
		b.transparency = "30%";
		b.shadow = "none";
		b.stroke_width = 3;
		b.stroke_color = 0xFF010203;
		b.glossy = false;
		b.customBox = true;
		b.box_x0 = .25f;
		// In the server's form, colours are six lower-case hex digits without alpha, 30% becomes
		// 30, glossy false becomes no and 0.25 stays 0.25. Shadow none leaves its field absent,
		// and effid comes from the intent's 105.
		assertEquals("105 <u>Hi</u> ff0000 0000ff 30 null 3 010203 no 0.25", render(SentDone.class, "effid", "text", "color",
				"color2", "transparency", "shadow", "strokewidth", "strokecolor", "glossy", "x0"));

		b.hd = true;
		b.audio_id = "7";
		b.direction = "LeftRight";
		b.format = "3GP";
		b.stroke_width = 0;
		// For video, hd true gives yes and format 3GP is lower-cased to 3gp. A stroke width of 0
		// leaves strokewidth out, and stopcenter, never set, is absent too.
		assertEquals("yes null 7 LeftRight 3gp <u>Hi</u> null", render(SentDoneVideo.class, "video[hd", "video[stopcenter",
				"video[audio_id", "video[direction", "video[format", "text", "strokewidth"));
	}
}
