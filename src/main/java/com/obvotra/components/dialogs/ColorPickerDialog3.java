/*
 * A dialog with red, green and blue seek bars over a preview swatch. The bars start at the
 * channels of initialColor, and any move recolours the preview from getColor. OK passes that
 * colour to the listener and dismisses. The colour is built from the three bars alone, so the
 * alpha of initialColor is not kept and the result is always opaque.
 */
package com.obvotra.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.obvotra.components.R;
import com.obvotra.components.utils.Utils;

/**
 * Red, green and blue bars over a preview swatch; OK hands the opaque colour to the listener.
 */
public class ColorPickerDialog3 extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener listener;
	private final int initialColor;
	/**
	 * Red, green and blue in that order, each 0 to 255.
	 */
	private final SeekBar[] bars = new SeekBar[3];
	private View preview;

	public ColorPickerDialog3(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
	}

	private int getColor() {
		// Color.rgb sets alpha to 255; bars at 255, 128 and 0 give an opaque orange.
		return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.pick_color);
		Context c = getContext();
		LinearLayout layout = new LinearLayout(c);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = Utils.dpToPixels(c, 16);
		layout.setPadding(pad, pad, pad, pad);

		preview = new View(c);
		layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPixels(c, 48));

		// Read from initialColor one channel at a time; its alpha is ignored here.
		int[] start = {Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
		for (int i = 0; i < 3; i++) {
			bars[i] = new SeekBar(c);
			bars[i].setMax(255);
			// Set before the listener is added, so no change callback runs while later bars are
			// still null.
			bars[i].setProgress(start[i]);
			bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					preview.setBackgroundColor(getColor());
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			layout.addView(bars[i]);
		}
		// Needed once after the loop, because the start values were set with no listener to paint
		// the preview.
		preview.setBackgroundColor(getColor());

		Button ok = new Button(c);
		ok.setText(R.string.ok_normal);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.colorChanged(getColor());
				dismiss();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}
}
