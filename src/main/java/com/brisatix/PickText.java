/*
 * Screen where the user writes the formatted message text, with six toggle buttons that apply
 * styles in the rich-text editor. In onCreate, the media type, photo path, background and
 * background name come from the launching extras. When another app shares an image, only a photo
 * path is taken from it. A shared OptionsBox instance keeps the text across screens: it is
 * restored from there on entry, and written back on back press or when continuing. Continuing
 * validates the length, then shows a dialog that starts either the picture screen or the video
 * screen with the same extras. The chooser dialog is built in onCreateOptionsMenu, so go() and
 * onActivityResult rely on the menu having been created first.
 */
package com.brisatix;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obvotra.components.internet.InternetUtils;
import com.obvotra.components.richtext.MyEditText;
import com.obvotra.components.utils.Utils;

public class PickText extends ActionBarActivity {

	/**
	 * Request codes are passed to startActivityForResult; onActivityResult does not branch on
	 * them.
	 */
	private static final int OPTIONS_REQUEST = 0;
	private static final int GO_REQUEST = 2;
	/**
	 * Upper bound on the counted length of the parsed message; go() rejects anything longer.
	 */
	public static final int MAX_CHARS = 250;

	private Button btnOptions;
	private Button btnGo;
	
	private String type;
	private String chosenBackground;
	private String chosenPhoto;
	private String bgName;

	private OptionsBox optionsBox;

	private static final int PADDING_LEFT = 10;
	/**
	 * Chosen from the screen width in setButtonSize and read in onCreate to pick small or large
	 * formatting icons.
	 */
	private boolean SMALL_SIZE = false;

	MyEditText edit;

	AlertDialog dialog;

	Toast t = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.picktext, menu);
		// The single chooser dialog is created once here and reused by every go() call;
		// onActivityResult dismisses it.
		dialog = new AlertDialog.Builder(PickText.this).create();    
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_options:
			start_options();
			break;
		case R.id.menu_go:
			go();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;	    	
	}

	private void start_options(){
		Intent i = new Intent(this, Options.class);
		// All incoming extras are copied first, so the three explicit puts below override any
		// same-named keys with this screen's current values.
		i.putExtras(getIntent());
		i.putExtra("type", type);
		i.putExtra("chosenPhoto", chosenPhoto);
		i.putExtra("chosenBackground", chosenBackground);
		startActivityForResult(i, OPTIONS_REQUEST);
	}

	private void go(){
		// The parsed text is stored in the shared box before validation, so even rejected text is
		// kept there.
		optionsBox.text = edit.parserText();

		// The counted length is the parsed length minus edit.length_plus; for example, 300 - 20 =
		// 280 exceeds 250, so the toast ends with "280.".
		if (optionsBox.text.equals("")) {	    	
			Toast.makeText(PickText.this, R.string.no_message_warning, Toast.LENGTH_LONG).show();

		} else if (optionsBox.text.length()-edit.length_plus > MAX_CHARS) {
			Toast.makeText(PickText.this, getString(R.string.char_limit_warning)+". "+getString(R.string.you_have)+" "+(optionsBox.text.length()-edit.length_plus)+".", Toast.LENGTH_LONG).show();

		} else {
			LayoutInflater factory = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			// The two listeners below differ only in the target activity; both forward the
			// original extras plus type, background, photo and bgName.
			final View textEntryView = factory.inflate(R.layout.pictureorvideo,(ViewGroup) findViewById(R.id.dialog_choise));

			textEntryView.findViewById(R.id.video_dialog).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(getBaseContext(), DoneVideo.class);
					myIntent.putExtras(getIntent());
					myIntent.putExtra("type", type);
					myIntent.putExtra("chosenBackground", chosenBackground);
					myIntent.putExtra("chosenPhoto", chosenPhoto);
					myIntent.putExtra("bgName", bgName);
					startActivityForResult(myIntent, GO_REQUEST);
				}
			});

			textEntryView.findViewById(R.id.picture_dialog).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(getBaseContext(), Done.class);
					myIntent.putExtras(getIntent());
					myIntent.putExtra("type", type);
					myIntent.putExtra("chosenBackground", chosenBackground);
					myIntent.putExtra("chosenPhoto", chosenPhoto);
					myIntent.putExtra("bgName", bgName);
					startActivityForResult(myIntent, GO_REQUEST);
				}
			});

			// Title is cleared so the dialog shows only the picture/video choice view.
			dialog.setTitle(null);
			//Set the new dialog to the new view.
			dialog.setView(textEntryView);
			//The last step show the alert.
			dialog.show();

		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setLayout();
		
		// Reset before setButtonSize, which may set it to true; the icon choices below depend on
		// that order.
		SMALL_SIZE = false;
		setButtonSize();

		ToggleButton button = (ToggleButton) findViewById(R.id.button1);
		ImageSpan imageSpan1;
		if (SMALL_SIZE)
			imageSpan1 = new ImageSpan(this, R.drawable.bold);
		else
			imageSpan1 = new ImageSpan(this, R.drawable.bold2x);
		// The one-character "X" is fully covered by an ImageSpan, so the button shows only the
		// icon; the same span is used for on, off and current text, so toggling never changes the
		// label.
		SpannableString ss = new SpannableString("X");
		ss.setSpan(imageSpan1, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		button.setText(ss);
		button.setTextOn(ss);
		button.setTextOff(ss);

		ToggleButton button2 = (ToggleButton) findViewById(R.id.button2);
		ImageSpan imageSpan2;
		if (SMALL_SIZE)
			imageSpan2 = new ImageSpan(this, R.drawable.italic);
		else
			imageSpan2 = new ImageSpan(this, R.drawable.italic2x);
		SpannableString ss2 = new SpannableString("X");
		ss2.setSpan(imageSpan2, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		button2.setText(ss2);
		button2.setTextOn(ss2);
		button2.setTextOff(ss2);

		ToggleButton button3 = (ToggleButton) findViewById(R.id.button3);
		ImageSpan imageSpan3;
		if (SMALL_SIZE)
			imageSpan3 = new ImageSpan(this, R.drawable.underline);
		else
			imageSpan3 = new ImageSpan(this, R.drawable.underline2x);
		SpannableString ss3 = new SpannableString("X");
		ss3.setSpan(imageSpan3, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		button3.setText(ss3);
		button3.setTextOn(ss3);
		button3.setTextOff(ss3);

		ToggleButton button4 = (ToggleButton) findViewById(R.id.button4);
		ImageSpan imageSpan4;
		if (SMALL_SIZE)
			imageSpan4 = new ImageSpan(this, R.drawable.underline_double);
		else
			imageSpan4 = new ImageSpan(this, R.drawable.underline_double2x);
		SpannableString ss4 = new SpannableString("X");
		ss4.setSpan(imageSpan4, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		button4.setText(ss4);
		button4.setTextOn(ss4);
		button4.setTextOff(ss4);

		ToggleButton button5 = (ToggleButton) findViewById(R.id.button5);
		ImageSpan imageSpan5;
		if (SMALL_SIZE)
			imageSpan5 = new ImageSpan(this, R.drawable.underline_error);
		else
			imageSpan5 = new ImageSpan(this, R.drawable.underline_error2x);
		SpannableString ss5 = new SpannableString("X");
		ss5.setSpan(imageSpan5, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		button5.setText(ss5);
		button5.setTextOn(ss5);
		button5.setTextOff(ss5);

		ToggleButton button6 = (ToggleButton) findViewById(R.id.button6);
		ImageSpan imageSpan6;
		if (SMALL_SIZE)
			imageSpan6 = new ImageSpan(this, R.drawable.strikethrough);
		else
			imageSpan6 = new ImageSpan(this, R.drawable.strikethrough2x);
		SpannableString ss6 = new SpannableString("X");
		ss6.setSpan(imageSpan6, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		button6.setText(ss6);
		button6.setTextOn(ss6);
		button6.setTextOff(ss6);

		// Each toggle is handed to the editor so the editor can drive the style for its
		// formatting.
		edit = (MyEditText) findViewById(R.id.edit_addtext);
		edit.setBoldToggleButton(button);
		edit.setItalicsToggleButton(button2);
		edit.setUnderlineToggleButton(button3);
		edit.setUnderlineDoubleToggleButton(button4);
		edit.setUnderlineErrorToggleButton(button5);
		edit.setStrikethroughToggleButton(button6);

		// The formatting bar starts hidden; the editor receives it and controls when it appears.
		LinearLayout ll = (LinearLayout) findViewById(R.id.buttonBar);
		ll.setVisibility(View.GONE);
		edit.setButtonBar(ll);


		// Asks the window to keep the soft keyboard shown while typing.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		Intent intent = getIntent();
		String action = intent.getAction();
		// This local type is the MIME type and shadows the field, which is why the field is
		// written as this.type.
		String type = intent.getType();

		optionsBox = OptionsBox.getInstance(this);

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				Utils.log_i("FROMOUTSIDE", "imageUri "+imageUri);
				if (imageUri != null) {
					chosenPhoto = Utils.getPath(this, imageUri);
					this.type = "photo";
					Utils.log_i("FROMOUTSIDE", "chosenPhoto "+chosenPhoto);
				}
			}
		} else {
			// Normal entry: the editor gets the text kept in OptionsBox, and the four values come
			// from the extras.
			Bundle b = intent.getExtras();
			((EditText) findViewById(R.id.edit_addtext)).setText(optionsBox.text);

			this.type = b.getString("type");
			chosenBackground = b.getString("chosenBackground");
			chosenPhoto = b.getString("chosenPhoto");
			bgName = b.getString("bgName");
		}

		// The layout's option and go buttons are hidden; those actions are reached from the menu
		// instead.
		showButtons();

		if(!InternetUtils.isInternetOn(this))
			InternetUtils.showNoInternetDialog(this);
	}

	private void setButtonSize() {
		//SMALL MODELS
		int width = Utils.getWidthOverrided(getWindowManager().getDefaultDisplay());
		// Widths of 480 or less count as small; all six buttons then share one params object with
		// a left margin of PADDING_LEFT dp.
		if (width<=480) {
			SMALL_SIZE = true;

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(Utils.dpToPixels(this, PADDING_LEFT), 0, 0, 0);
			findViewById(R.id.button1).setLayoutParams(params);
			findViewById(R.id.button2).setLayoutParams(params);
			findViewById(R.id.button3).setLayoutParams(params);
			findViewById(R.id.button4).setLayoutParams(params);
			findViewById(R.id.button5).setLayoutParams(params);
			findViewById(R.id.button6).setLayoutParams(params);
		}

	}

	@Override
	public void onBackPressed(){
		// Saves the raw editor text, not parserText(), so reopening the screen shows exactly what
		// was typed.
		optionsBox.text = ((EditText) findViewById(R.id.edit_addtext)).getText().toString();
		super.onBackPressed();
	}

	private void setLayout() {
		setContentView(R.layout.picktext);

		Utils.setTitleSupport(this, getString(R.string.add_text), R.id.picktext_header);
	}

	private void showButtons() {
		btnOptions = (Button) findViewById(R.id.option_button);
		btnGo = (Button) findViewById(R.id.go);
		btnOptions.setVisibility(View.GONE);
		btnGo.setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any returning activity, options or output, closes the chooser dialog regardless of
		// result.
		dialog.dismiss();
	}


}
