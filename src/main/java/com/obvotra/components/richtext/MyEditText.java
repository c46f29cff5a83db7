/*
 * Keeps formatting as spans on the editable text, one span kind per toggle index 0 to 5, which
 * matches TAGS and the bit positions of maskAt. Toggle clicks and typing both go through style,
 * which merges or splits spans of one kind. Moving the selection sets the toggles back from the
 * spans via maskAt. parserText walks the characters once and turns each change in the style bits
 * into closing and opening tags.
 */
package com.obvotra.components.richtext;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

/**
 * EditText with six style toggles (bold, italics, underline, double underline, error underline,
 * strikethrough). A toggle styles the selection and the text typed next; parserText writes each
 * styled run between the tags of TAGS.
 */
public class MyEditText extends EditText {

	/**
	 * Subclasses of UnderlineSpan so they draw as underlines yet can be told apart by kind.
	 */
	public static class DoubleUnderlineSpan extends UnderlineSpan {}
	public static class ErrorUnderlineSpan extends UnderlineSpan {}

	private static final String[] TAGS = {"b", "i", "u", "uu", "ue", "s"};

	/** Tag characters parserText added to the text. */
	public int length_plus = 0;

	/**
	 * Indexed like TAGS; an entry stays null until its setter is called, and null toggles count as
	 * off.
	 */
	private ToggleButton[] toggles = new ToggleButton[TAGS.length];
	private LinearLayout buttonBar;

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// onTextChanged records the inserted range and afterTextChanged styles it; deletions give
		// from == to and are skipped.
		addTextChangedListener(new TextWatcher() {
			int from, to;
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				from = start;
				to = start + count;
			}
			public void afterTextChanged(Editable s) {
				// Typed text takes the styles whose toggles are on.
				if (from < to)
					for (int k = 0; k < TAGS.length; k++)
						style(k, from, to, toggles[k] != null && toggles[k].isChecked());
			}
		});
	}

	public void setBoldToggleButton(ToggleButton b) { setToggle(0, b); }
	public void setItalicsToggleButton(ToggleButton b) { setToggle(1, b); }
	public void setUnderlineToggleButton(ToggleButton b) { setToggle(2, b); }
	public void setUnderlineDoubleToggleButton(ToggleButton b) { setToggle(3, b); }
	public void setUnderlineErrorToggleButton(ToggleButton b) { setToggle(4, b); }
	public void setStrikethroughToggleButton(ToggleButton b) { setToggle(5, b); }

	public void setButtonBar(LinearLayout ll) {
		buttonBar = ll;
		// Matches the current focus now; onFocusChanged keeps it matched later.
		ll.setVisibility(hasFocus() ? View.VISIBLE : View.GONE);
	}

	private void setToggle(final int k, final ToggleButton b) {
		toggles[k] = b;
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Selection ends may come in either order, so they are sorted; an empty selection
				// only flips the toggle, which then affects what is typed next.
				int s = Math.min(getSelectionStart(), getSelectionEnd()), e = Math.max(getSelectionStart(), getSelectionEnd());
				if (s >= 0 && s < e)
					style(k, s, e, b.isChecked());
			}
		});
	}

	/** Sets (on) or clears style k on [s,e), merging it with the runs it touches. */
	private void style(int k, int s, int e, boolean on) {
		Editable t = getText();
		int a = s, b = e;
		for (Object o : t.getSpans(0, t.length(), CharacterStyle.class)) {
			int os = t.getSpanStart(o), oe = t.getSpanEnd(o);
			// A span touches [s,e) when it starts no later than e and ends no earlier than s, so
			// adjacent runs are caught too.
			if (kind(t, o) != k || os > e || oe < s)
				continue;
			t.removeSpan(o);
			if (on) {
				// On: every touching run is removed and the union becomes one span; bold [2,5)
				// plus [5,8) becomes a single bold [2,8).
				a = Math.min(a, os);
				b = Math.max(b, oe);
			} else {
				// Off: only the parts outside [s,e) are put back; clearing [4,6) from bold [2,8)
				// leaves [2,4) and [6,8).
				if (os < s) t.setSpan(make(k), os, s, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (oe > e) t.setSpan(make(k), e, oe, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		if (on)
			t.setSpan(make(k), a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private static Object make(int k) {
		switch (k) {
		case 0: return new StyleSpan(Typeface.BOLD);
		case 1: return new StyleSpan(Typeface.ITALIC);
		case 2: return new UnderlineSpan();
		case 3: return new DoubleUnderlineSpan();
		case 4: return new ErrorUnderlineSpan();
		default: return new StrikethroughSpan();
		}
	}

	/** Which toggle a span belongs to, -1 for others (the keyboard's composing spans too). */
	private static int kind(Spanned t, Object o) {
		// Composing spans from the keyboard are skipped so style never removes them and maskAt
		// never counts them.
		if ((t.getSpanFlags(o) & Spanned.SPAN_COMPOSING) != 0) return -1;
		if (o instanceof StyleSpan) {
			int st = ((StyleSpan) o).getStyle();
			return st == Typeface.BOLD ? 0 : st == Typeface.ITALIC ? 1 : -1;
		}
		// The subclasses must be tested before UnderlineSpan, which would match them too.
		if (o instanceof DoubleUnderlineSpan) return 3;
		if (o instanceof ErrorUnderlineSpan) return 4;
		if (o instanceof UnderlineSpan) return 2;
		if (o instanceof StrikethroughSpan) return 5;
		return -1;
	}

	/** Bit k set when character i has style k. */
	private static int maskAt(Spanned t, int i) {
		int m = 0;
		for (Object o : t.getSpans(i, i + 1, CharacterStyle.class)) {
			int k = kind(t, o);
			if (k >= 0) m |= 1 << k;
		}
		return m;
	}

	/** The toggles show the styles of the selection, or of the character before the cursor. */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// This can run while the super constructor is still working, before toggles is assigned,
		// hence the null check.
		if (toggles == null || selStart < 0)
			return;
		Editable t = getText();
		int s = Math.min(selStart, selEnd), e = Math.max(selStart, selEnd), m = 0;
		if (s < e) {
			// Starts with all bits set and ANDs each character, so a toggle shows on only when
			// every selected character has that style.
			m = ~0;
			for (int i = s; i < e; i++) m &= maskAt(t, i);
		} else if (s > 0) {
			// At position 0 there is no character before the cursor, so all toggles go off.
			m = maskAt(t, s - 1);
		}
		for (int k = 0; k < TAGS.length; k++)
			if (toggles[k] != null) toggles[k].setChecked((m & 1 << k) != 0);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (buttonBar != null)
			buttonBar.setVisibility(focused ? View.VISIBLE : View.GONE);
	}

	/**
	 * The text with a tag pair around each styled run, e.g. "a<b>b<i>c</i></b>"; sets length_plus.
	 */
	public String parserText() {
		Editable t = getText();
		int n = t.length();
		StringBuilder out = new StringBuilder();
		java.util.ArrayList<Integer> open = new java.util.ArrayList<Integer>();
		// The extra pass at i == n uses mask 0 to close every tag still open.
		for (int i = 0; i <= n; i++) {
			int m = i < n ? maskAt(t, i) : 0;
			// Close down to the first open style that ends here, then open what is missing.
			int p = 0;
			while (p < open.size() && (m & 1 << open.get(p)) != 0) p++;
			for (int j = open.size() - 1; j >= p; j--)
				out.append("</").append(TAGS[open.remove(j)]).append('>');
			for (int k = 0; k < TAGS.length; k++)
				if ((m & 1 << k) != 0 && !open.contains(k)) {
					out.append('<').append(TAGS[k]).append('>');
					open.add(k);
				}
			if (i < n) out.append(t.charAt(i));
		}
		// For the example above, 17 output characters minus 3 text characters gives length_plus
		// 14.
		length_plus = out.length() - n;
		return out.toString();
	}
}
