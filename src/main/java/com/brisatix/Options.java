/*
 * An activity with two tabs of text and video settings that edits the fields of the shared
 * OptionsBox instance directly. onCreate reads the type, background and photo from the launching
 * intent, then each setOption method binds one widget to an optionsBox field by pre-selecting the
 * stored value and attaching a listener that writes changes back. The load methods refresh
 * thumbnails and swatches from those fields. Audio, font, texture, text position and preset
 * choices open other activities, and onActivityResult stores what they return. restart() runs the
 * binding pass again so the widgets show values that a preset wrote into optionsBox. The
 * optionsBox.advanced flag switches between the preset view and the customization view.
 */
package com.brisatix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obvotra.components.dialogs.ColorPickerDialog3;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.utils.Favorites;
import com.obvotra.components.utils.PreviewOnClickListener;
import com.obvotra.components.utils.Utils;

import java.util.Locale;

/**
 * Options activity
 *
 */
public class Options extends ActionBarActivity {

	/**
	 * Request codes that onActivityResult uses to tell which picker returned. They must stay
	 * distinct from each other.
	 */
	final int AUDIO_REQUEST = 2;
	final int FONT_REQUEST = 3;
	final int TEXTURE_REQUEST = 4;
	final int POSITION_REQUEST = 5;
	final int PRESET_REQUEST = 6;

	/**
	 * Marks "nothing chosen". It is compared against the audio id and used as the preview URL when
	 * there is no font, texture or preset to fetch.
	 */
	private static final String NONE = "";
	
    /**
     * SP_SMALLSIZE is a text size in sp, the unit TextView.setTextSize(float) uses. PADDING_LEFT
     * is in dp and is converted with Utils.dpToPixels before it becomes a margin. Both are used
     * only on screens 480 wide or narrower.
     */
    private final int SP_SMALLSIZE = 18, PADDING_LEFT = 10;
    
	/**
	 * These three values come from the launching intent in getIntentOptions and are forwarded
	 * unchanged to TextPositionBox. chosenBackground is also the key for the favorite checkbox.
	 */
	private String chosenBackground;
	private String chosenPhoto;
	/**
	 * When this is "photo", the favorite row is hidden in both onCreate and restart.
	 */
	private String type;
	private TabHost tabHost;
	/**
	 * Singleton holding every choice made on this screen. Listeners write into it directly, so
	 * there is no separate result to return when the screen closes.
	 */
	private OptionsBox optionsBox;
	
	/**
	 * Display width from Utils.getWidthOverrided. Each spinner compares it against 480 to pick a
	 * compact item layout, and restart reads it again after a configuration change.
	 */
	private int dw;
	
	/**
	 * The order of steps matters: the intent values and optionsBox must be ready before any
	 * binding runs, and thumbnails are loaded only after the widgets exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Running out of memory while inflating is logged and then ignored. Setup continues
		// against whatever content view exists.
		try {
			setContentView(R.layout.tabhost);
		}
		catch (OutOfMemoryError e) {
        	Utils.log_e("ERROR", "Can't create thumbs!!!!!");
    	}
		//We setup the tabhost
		tabHost=(TabHost)findViewById(R.id.tabHost01);
		// A TabHost found by id, rather than one owned by a TabActivity, needs setup() before
		// addTab, or adding a tab fails.
		tabHost.setup();		

		//text options tab
		View tabview = createTabView(tabHost.getContext(), getString(R.string.text_options));
		// The indicator is the custom view from createTabView, and the tab body is a view already
		// inside the inflated layout, selected by id.
		TabHost.TabSpec setContent = tabHost.newTabSpec(getString(R.string.text_options)).setIndicator(tabview).setContent(R.id.Onglet1);
		tabHost.addTab(setContent);
		
		//video options tab
		tabview = createTabView(tabHost.getContext(), getString(R.string.video_options));
		setContent = tabHost.newTabSpec(getString(R.string.video_options)).setIndicator(tabview).setContent(R.id.Onglet2);
		tabHost.addTab(setContent);
		
		
		// Passing null removes the line the tab widget would otherwise draw between the two
		// indicators.
		tabHost.getTabWidget().setDividerDrawable(null);
		
		// All the setOption and load methods below read this field, so it has to be assigned
		// before the first of them runs.
		optionsBox = OptionsBox.getInstance(Options.this);

		Utils.setTitleSupport(this, getString(R.string.options), 0);

		
		View v = findViewById(R.id.separator_options);
		v.setVisibility(View.GONE);
		
		// The width taken here decides, in every spinner setup that follows, whether the compact
		// app layout or the platform list item is used.
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    	dw = Utils.getWidthOverrided(d);
    	

    	// Must run before setOptionFavorite and the "photo" check, which read chosenBackground and
    	// type.
    	getIntentOptions();
		
		disableFullOptions();			
	
		// Binding pass. Each call reads its optionsBox field into a widget and attaches a listener
		// that writes edits back into the same field.
		setOptionPreset();
	    setOptionFavorite();
		setOptionsHD();
		setOptionsStopCenter();
		setOptionsAudio();
		setOptionsSpeed();
		setOptionsDirection();
		setOptionFormat();
		setOptionAlignment();
		setOptionFont();
	    setOptionCustomize();
		setOptionShowPresets();
		setOptionFont();
		setOptionsFill();
		setOptionsShadow();
		setOptionsStroke();
		setOptionCustomBox();
		setOptionTransparency();
		setOptionGlossy();
		
		// Photos have no background to mark as a favorite, so the row is removed here.
		if (type.equals("photo")) hideOptionFavorite();
		
		// Thumbnails and swatches are drawn after binding because they only read optionsBox and
		// fill views that already exist.
		loadFontOption();
		loadAudioOption();
		loadTextureOption();
		loadColorOptions();
		
		// Outside advanced mode the preset view is shown, and loadPresetOption copies the current
		// preset object, if there is one, into optionsBox.
		if (!optionsBox.advanced) {
			setCustomizationOptionsVisible(false);
			setPresetsVisible(true);
			loadPresetOption();
			
		} else {
			setCustomizationOptionsVisible(true);
			setPresetsVisible(false);
		}
		
		// Runs last because it changes the size and margins of labels that the earlier steps have
		// already set up.
		setTextSize();
	}

	/**
	 * Format is the only option here kept in SharedPreferences. A stored value replaces
	 * optionsBox.format. For example, if "3GP" was saved on an earlier visit, the spinner opens on
	 * 3GP even if optionsBox held "MP4".
	 */
	private void setOptionFormat() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// On a first run optionsBox.format is stored and kept.
		String saved_format = prefs.getString("format_preference", NONE);
		if (saved_format.equals(NONE)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("format_preference", optionsBox.format);
			editor.commit();
			saved_format = optionsBox.format;
		}
		optionsBox.format = saved_format;
		
		final Spinner formatSpinner = (Spinner) findViewById(R.id.spinner_format);
		// Spinner positions index this array directly: position 0 is MP4 and position 1 is 3GP.
		// The listener maps a position back to a key through it.
		final String[] formats = {"MP4", "3GP"};

		// Narrow screens of 480 or less use the app's R.layout.spinner for the closed item, and
		// wider screens use the platform's simple_list_item_1. The same split appears in every
		// spinner setup below.
		if (dw <= 480) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, formats);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			formatSpinner.setAdapter(adapter);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, formats);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			formatSpinner.setAdapter(adapter);
		}

		// Only "3GP" moves the selection. Any other value leaves the spinner on position 0, MP4.
		if (optionsBox.format.equals("3GP")) {
			formatSpinner.setSelection(1);
		}

		// Each selection updates optionsBox and the stored preference together, so the value
		// survives until the next visit.
		formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				optionsBox.format = formats[pos];
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("format_preference", optionsBox.format);
				editor.commit();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
    	
	}

	/**
	 * Inflates the tab indicator with no parent, so the layout params of its root are not applied.
	 * It only sets the label text.
	 */
	private static View createTabView(Context context, String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }
	
	/**
	 * Binds the scroll direction. The key array, the localized label array and the icon array are
	 * parallel, so index i in one means the same choice in the others. For example, position 2 is
	 * "LeftRight" with R.drawable.right.
	 */
	private void setOptionsDirection() {
		Spinner directionSpinner = (Spinner) findViewById(R.id.spinner_direction);
		final String[] text_directions = {"BottomUp", "UpBottom", "LeftRight", "RightLeft"};
		String[] text_directions_strings = {getString(R.string.bottom_up), getString(R.string.up_bottom), getString(R.string.left_right), getString(R.string.right_left)};
		
		int[] arr_images = {R.drawable.up, R.drawable.down, R.drawable.right, R.drawable.left};
		// MyAdapter shows an icon next to each label, both in the closed spinner and in its
		// dropdown.
		MyAdapter adapter = new MyAdapter(this,R.layout.spinner_image,text_directions_strings,arr_images);
		directionSpinner.setAdapter(adapter);
		
		// "BottomUp", and any value not listed here, stays at position 0. Passing false selects
		// the item without animation.
		if (optionsBox.direction.equals("UpBottom")) {
        	directionSpinner.setSelection(1, false);
        } else if (optionsBox.direction.equals("LeftRight")) {
        	directionSpinner.setSelection(2, false);
        } else if (optionsBox.direction.equals("RightLeft")) {
        	directionSpinner.setSelection(3, false);
        }

			// Stores the internal key, not the localized label, so the stored value does not
			// depend on the device language.
			directionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				optionsBox.direction = text_directions[pos];
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	
	
	/**
	 * Same pattern as the direction spinner, with no icons. The keys are normal, fast and slow at
	 * positions 0 to 2, and normal is the fallback.
	 */
	private void setOptionsSpeed() {
		Spinner speedSpinner = (Spinner) findViewById(R.id.spinner_speed);
		final String[] text_speeds = {"normal", "fast", "slow"};
		String[] text_speeds_strings = {getString(R.string.normal), getString(R.string.fast), getString(R.string.slow)};

		if (dw <= 480) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, text_speeds_strings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			speedSpinner.setAdapter(adapter);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, text_speeds_strings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			speedSpinner.setAdapter(adapter);
		}

		if (optionsBox.speed.equals("fast")) {
        	speedSpinner.setSelection(1, false);
        } else if (optionsBox.speed.equals("slow")) {
        	speedSpinner.setSelection(2, false);
        }

		speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				optionsBox.speed = text_speeds[pos];
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Opens the audio list. The chosen name and id come back through AUDIO_REQUEST and are shown
	 * by loadAudioOption.
	 */
	private void setOptionsAudio() {
    	findViewById(R.id.option_audio).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	Intent intent = new Intent(Options.this, OptionListAudio.class);
	            	startActivityForResult(intent, AUDIO_REQUEST);
	            }
        });
	}
	
	/**
	 * The box is only ever checked from optionsBox, never unchecked, so a false value leaves the
	 * box in whatever state it already has. The listener is attached afterwards and mirrors each
	 * later change into stopcenter.
	 */
	private void setOptionsStopCenter() {
		
		CheckBox checkboxStop = (CheckBox) findViewById(R.id.checkbox_stop);
		if (optionsBox.stopcenter) checkboxStop.setChecked(true);
		
		checkboxStop.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if(isChecked){
		        	optionsBox.stopcenter = true;
		        } else {
		        	optionsBox.stopcenter = false;	        	
				}
		    }
		});
    	
	}

	
	/**
	 * Same pattern as the stop-center box, applied to the hd flag.
	 */
	private void setOptionsHD() {
		
		CheckBox checkboxHD = (CheckBox) findViewById(R.id.checkbox_HD);
		if (optionsBox.hd) checkboxHD.setChecked(true);
		
		checkboxHD.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if(isChecked){
		        	optionsBox.hd = true;
		        } else {
		        	optionsBox.hd = false;
		        }
		    }
		});
	}
	
	/**
	 * Underlines the label through its paint flags so it reads like a link. A click switches to
	 * the preset view, applies the current preset to optionsBox, leaves advanced mode, and then
	 * rebinds every widget so they show what the preset wrote.
	 */
	private void setOptionShowPresets() {
        TextView tv = (TextView) findViewById(R.id.text_showpreset);
    	tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        
        findViewById(R.id.option_showpreset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setCustomizationOptionsVisible(false);
     			setPresetsVisible(true);
            	loadPresetOption();
            	optionsBox.advanced = false;
				restart();
            }
    });
	}
	
    /**
     * Only visibility and the advanced flag change here. No rebind is needed because no optionsBox
     * value changes.
     */
    private void setOptionCustomize() {
        TextView tv = (TextView) findViewById(R.id.text_customize);
    	tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        
        findViewById(R.id.option_customize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				setCustomizationOptionsVisible(true);
     			setPresetsVisible(false);
     			optionsBox.advanced = true;
     		}
    	});
	}


    /**
     * Shows or hides every customization row together. Callers pair it with the opposite
     * setPresetsVisible value, so only one of the two views is shown at a time.
     */
    private void setCustomizationOptionsVisible(boolean visible) {
    	findViewById(R.id.option_font_all).setVisibility(visible?View.VISIBLE:View.GONE);
		findViewById(R.id.option_filltype_all).setVisibility(visible?View.VISIBLE:View.GONE);
		findViewById(R.id.option_shadow_all).setVisibility(visible?View.VISIBLE:View.GONE);
		findViewById(R.id.option_stroke_all).setVisibility(visible?View.VISIBLE:View.GONE);
		findViewById(R.id.option_transparency).setVisibility(visible?View.VISIBLE:View.GONE);
		findViewById(R.id.option_alignment).setVisibility(visible?View.VISIBLE:View.GONE);
		findViewById(R.id.option_glossy).setVisibility(visible?View.VISIBLE:View.GONE);
	}

    protected void setPresetsVisible(boolean visible) {
    	findViewById(R.id.option_preset_all).setVisibility(visible?View.VISIBLE:View.GONE);

	}

    
    /**
     * The platform calls this only for configuration changes the activity declares it handles.
     * Instead of being recreated, the activity re-reads the width and rebinds everything in
     * restart.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	restart();
    }
    
    /**
     * Only screens 480 wide or narrower are changed: every option label drops to SP_SMALLSIZE and
     * gets a left margin of PADDING_LEFT. Wider screens keep the sizes from the layout.
     */
    private void setTextSize() {
    	Display d = getWindowManager().getDefaultDisplay();
    	
    	// < 480
    	if (Utils.getWidthOverrided(d) <= 480) {

    		// Resizing and adding padding
    		((TextView) findViewById(R.id.text_favs)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_font)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_alignment)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_filltype)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_color)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_preset)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_texture)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_custombox)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_changecustombox)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_transparency)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_shadow)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_shadowcolor)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_shadowsize)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_stroke)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_strokecolor)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_strokesize)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_glossy)).setTextSize(SP_SMALLSIZE);

    		((TextView) findViewById(R.id.text_HD)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_direction)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_stopcenter)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_audio)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_speed)).setTextSize(SP_SMALLSIZE);
    		((TextView) findViewById(R.id.text_format)).setTextSize(SP_SMALLSIZE);
    		
    		// Each label receives this same params object. The FrameLayout type matches the parent
    		// these labels sit in.
    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    		params.setMargins(Utils.dpToPixels(Options.this, PADDING_LEFT), 0, 0, 0);  // 10 dp
    		params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
    		
    		// A separate RelativeLayout params object is used for text_HD, the one label whose
    		// parent is a RelativeLayout.
    		RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    		rl_params.setMargins(Utils.dpToPixels(Options.this, PADDING_LEFT), 0, 0, 0);  // 10 dp
    		params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
    		
    		((TextView) findViewById(R.id.text_favs)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_font)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_alignment)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_filltype)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_color)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_preset)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_texture)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_custombox)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_changecustombox)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_transparency)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_shadow)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_shadowcolor)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_shadowsize)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_stroke)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_strokecolor)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_strokesize)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_glossy)).setLayoutParams(params);

    		((TextView) findViewById(R.id.text_HD)).setLayoutParams(rl_params);
    		((TextView) findViewById(R.id.text_direction)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_stopcenter)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_audio)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_speed)).setLayoutParams(params);
    		((TextView) findViewById(R.id.text_format)).setLayoutParams(params);
    	}
	}

	/**
	 * Redraws the four swatches from the current color fields, for example after a preset has
	 * changed them.
	 */
	private void loadColorOptions() {
		loadColorOption((ImageView) findViewById(R.id.thumb_color), optionsBox.color);
		loadColorOption((ImageView) findViewById(R.id.thumb_color2), optionsBox.color2);
		loadColorOption((ImageView) findViewById(R.id.thumb_shadowcolor), optionsBox.shadow_color);
		loadColorOption((ImageView) findViewById(R.id.thumb_strokecolor), optionsBox.stroke_color);
	}

	/**
	 * Binds text alignment. The keys left, center and right match spinner positions 0 to 2, and
	 * left is the fallback.
	 */
	private void setOptionAlignment() {
		final Spinner alignSpinner = (Spinner) findViewById(R.id.spinner_alignment);
		final String[] text_alignments = {"left", "center", "right"};
		
		String[] text_alignments_strings = {getString(R.string.left), getString(R.string.center), getString(R.string.right)};
		if (dw <= 480) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, text_alignments_strings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			alignSpinner.setAdapter(adapter);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, text_alignments_strings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			alignSpinner.setAdapter(adapter);
		}


		// Compares against the array entries, so a stored "center" selects position 1.
		if (optionsBox.alignment.equals(text_alignments[1])) {
			alignSpinner.setSelection(1);
		} else if (optionsBox.alignment.equals(text_alignments[2])) {
			alignSpinner.setSelection(2);
		}

		alignSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				optionsBox.alignment = text_alignments[pos];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Removes the row entirely with GONE, so it takes up no space in the layout.
	 */
	private void hideOptionFavorite() {
	    findViewById(R.id.option_fav).setVisibility(View.GONE);
    }

    /**
     * Binds the fill type spinner, then the two color swatches and the texture row it shows or
     * hides.
     */
    private void setOptionsFill() {
		setOptionFillSpinner();
		setOptionColor();
		setOptionColor2();
		setOptionTexture();
	}

	/**
	 * Fill keys are fill, gradient and texture at positions 0 to 2. The matching rows are shown
	 * before the listener is attached, so the view agrees with optionsBox from the start.
	 */
	private void setOptionFillSpinner() {
	    final Spinner fillSpinner = (Spinner) findViewById(R.id.spinner_filltype);
	    final String[] text_fills = {"fill", "gradient", "texture"};
	    String[] text_fills_strings = {getString(R.string.fill), getString(R.string.gradient), getString(R.string.texture)};
	    
	    if (dw <= 480) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, text_fills_strings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fillSpinner.setAdapter(adapter);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, text_fills_strings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fillSpinner.setAdapter(adapter);
		}
	    
		if (optionsBox.fill_type.equals("gradient")) {
			fillSpinner.setSelection(1, false);	    
		} else if (optionsBox.fill_type.equals("texture")) {
			fillSpinner.setSelection(2, false);
		}
		
		updateFillOptions();

		fillSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			    // The key is stored first, because updateFillOptions reads it to decide which rows
			    // to show.
			    optionsBox.fill_type = text_fills[pos];
	            updateFillOptions();
	            
	            //preset not selected and we want to pick a texture directly
	            if (optionsBox.preset == null && optionsBox.fill_type.equals("texture")) launchTextureOptionActivity();
		    }

		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});
	}

	/**
	 * Shows the rows that fit fill_type. "fill" shows one wide swatch, "gradient" shows both
	 * swatches and repaints the second, and "texture" shows only the texture row. Any other value
	 * leaves the views unchanged.
	 */
	private void updateFillOptions() {
		if (optionsBox.fill_type.equals("fill")) {
			findViewById(R.id.option_color).setVisibility(View.VISIBLE);
			hideColor2();
			findViewById(R.id.option_texture).setVisibility(View.GONE);
		} else if (optionsBox.fill_type.equals("gradient")) {
			findViewById(R.id.option_color).setVisibility(View.VISIBLE);

			showColor2();
			
			findViewById(R.id.option_texture).setVisibility(View.GONE);
			
			// The second swatch may not have been drawn while it was hidden, so it is repainted
			// from color2 whenever gradient is chosen.
			loadColorOption((ImageView) findViewById(R.id.thumb_color2), optionsBox.color2);
		} else if (optionsBox.fill_type.equals("texture")) {
			findViewById(R.id.option_color).setVisibility(View.GONE);
			findViewById(R.id.option_texture).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shrinks the first swatch to 40x40 dp, aligned right with a 60 dp right margin, so the second
	 * swatch fits beside it.
	 */
	private void showColor2() {
	    // Show 2 thumbcolors
		findViewById(R.id.thumb_color2).setVisibility(View.VISIBLE);

		// Resize 1st colorthumb in order to be able to see both colors
	    ImageView thumbcolor1 = (ImageView) findViewById(R.id.thumb_color);
	    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Utils.dpToPixels(this, 40), Utils.dpToPixels(this, 40));
	    lp.gravity = Gravity.RIGHT;
	    lp.rightMargin = Utils.dpToPixels(this, 60);
	    thumbcolor1.setLayoutParams(lp);        
    }

	/**
	 * The second swatch is made INVISIBLE rather than GONE. The first swatch is widened to 100 dp
	 * with no margin so it covers the space both used.
	 */
	private void hideColor2() {
	    // Hide 2nd colorthumb
		findViewById(R.id.thumb_color2).setVisibility(View.INVISIBLE);
		
		// Widen 1st colorthumb to take the space of both colors
	    ImageView thumbcolor1 = (ImageView) findViewById(R.id.thumb_color);
	    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Utils.dpToPixels(this, 100), Utils.dpToPixels(this, 40));
	    lp.gravity = Gravity.RIGHT;
	    lp.rightMargin = 0;
	    thumbcolor1.setLayoutParams(lp);    
    }
	
	/**
	 * Passes the current texture id so the list can highlight it. The choice returns through
	 * TEXTURE_REQUEST and is drawn by loadTextureOption.
	 */
	private void launchTextureOptionActivity() {
	    Intent intent = new Intent(Options.this, OptionListTextures.class);
	    intent.putExtra("selected_id", optionsBox.texture);
	    startActivityForResult(intent, TEXTURE_REQUEST);
    }


    /**
     * The picker opens on the current color2. Its callback stores the new color and repaints the
     * second swatch at once.
     */
    private void setOptionColor2() {
	    findViewById(R.id.thumb_color2).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    new ColorPickerDialog3(v.getContext(), new ColorPickerDialog3.OnColorChangedListener() {
	                @Override
	                public void colorChanged(int color) {
	                    optionsBox.color2 = color;
	                    loadColorOption((ImageView) findViewById(R.id.thumb_color2), optionsBox.color2);
	                }
	            }, optionsBox.color2).show();
		    }
		});
    }
	
	/**
	 * Tapping the texture row opens the same list that choosing "texture" opens when no preset is
	 * set.
	 */
	private void setOptionTexture() {
	    findViewById(R.id.option_texture).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    launchTextureOptionActivity();
		    }
		});
	}

	/**
	 * Binds the shadow type spinner, then the size spinner and color row it controls.
	 */
	private void setOptionsShadow() {
		setOptionShadowSpinner();
		setOptionShadowSize();
		setOptionShadowColor();
	}

	/**
	 * Shadow keys are blur, solid and none. Reading ignores case and writing lowercases, so a
	 * stored "Solid" still selects position 1 and is saved back as "solid".
	 */
	private void setOptionShadowSpinner() {
        final Spinner shadowSpinner = (Spinner) findViewById(R.id.spinner_shadow);
        final String[] text_shadows = {"blur", "solid", "none"};
        String[] text_shadows_strings = {getString(R.string.blur), getString(R.string.solid), getString(R.string.none)};
        if (dw <= 480) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, text_shadows_strings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			shadowSpinner.setAdapter(adapter);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, text_shadows_strings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			shadowSpinner.setAdapter(adapter);
		}
        
        if (optionsBox.shadow.equalsIgnoreCase("solid")) {
        	shadowSpinner.setSelection(1);
        } else if (optionsBox.shadow.equalsIgnoreCase("none")) {
        	shadowSpinner.setSelection(2);
        }

        // Shows or hides the size and color rows for the stored type before any user change.
        updateShadowOptions();

        shadowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                optionsBox.shadow = text_shadows[pos].toLowerCase(Locale.US);
                updateShadowOptions();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

	/**
	 * Color and size rows, with their separators, are shown for blur and solid and hidden for
	 * none. Any other value leaves them as they are.
	 */
	protected void updateShadowOptions() {
	    if (optionsBox.shadow.equals("blur") || optionsBox.shadow.equals("solid")) {
	        findViewById(R.id.separator_shadow).setVisibility(View.VISIBLE);
            findViewById(R.id.option_shadowcolor).setVisibility(View.VISIBLE);
            findViewById(R.id.option_shadowsize).setVisibility(View.VISIBLE);
            findViewById(R.id.separator_shadowsize).setVisibility(View.VISIBLE);

        }  else if (optionsBox.shadow.equals("none")) {
        	findViewById(R.id.separator_shadow).setVisibility(View.GONE);
            findViewById(R.id.option_shadowcolor).setVisibility(View.GONE);
            findViewById(R.id.option_shadowsize).setVisibility(View.GONE);
            findViewById(R.id.separator_shadowsize).setVisibility(View.GONE);

        }
    }

    /**
     * Keys are small, normal and large, and small is the fallback at position 0. Matching ignores
     * case in the same way as the shadow type.
     */
    private void setOptionShadowSize() {
        final Spinner shadowSizeSpinner = (Spinner) findViewById(R.id.spinner_shadowsize);
        final String[] text_shadowsizes = {"small", "normal", "large"};
        String[] text_shadowsizes_strings = {getString(R.string.small), getString(R.string.normal), getString(R.string.large)};
        if (dw <= 480) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, text_shadowsizes_strings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			shadowSizeSpinner.setAdapter(adapter);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, text_shadowsizes_strings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			shadowSizeSpinner.setAdapter(adapter);
		}
        
        if (optionsBox.shadow_size.equalsIgnoreCase("normal")) {
        	shadowSizeSpinner.setSelection(1);
        } else if (optionsBox.shadow_size.equalsIgnoreCase("large")) {
        	shadowSizeSpinner.setSelection(2);
        }
        
        shadowSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                optionsBox.shadow_size = text_shadowsizes[pos].toLowerCase(Locale.US);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Same picker pattern as the fill color, writing shadow_color and repainting its swatch.
     */
    private void setOptionShadowColor() {
        findViewById(R.id.option_shadowcolor).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new ColorPickerDialog3(v.getContext(), new ColorPickerDialog3.OnColorChangedListener(){
                    @Override
                    public void colorChanged(int color) {
                        optionsBox.shadow_color = color;
                        loadColorOption((ImageView) findViewById(R.id.thumb_shadowcolor), optionsBox.shadow_color);
                    }
                }, optionsBox.shadow_color).show();
            }

        });
    }

	/**
	 * Binds the stroke toggle, then the size spinner and color row it controls.
	 */
	private void setOptionsStroke() {
		setOptionStrokeCheckbox();
		setOptionStrokeSize();
		setOptionStrokeColor();
	}


	/**
	 * There is no separate on/off field. The stroke counts as on when stroke_width is not zero, so
	 * a width of 3 turns the toggle on and shows the size and color rows.
	 */
	private void setOptionStrokeCheckbox() {
		ToggleButton toggleStroke = (ToggleButton) findViewById(R.id.toggle_stroke);
		// On a re-bind the last listener must not hear the state set from optionsBox.
		toggleStroke.setOnCheckedChangeListener(null);
		if (optionsBox.stroke_width != 0) {
			toggleStroke.setChecked(true);
			showStrokeOptions();
		} else {
			toggleStroke.setChecked(false);
			hideStrokeOptions();
		}

		toggleStroke.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the stroke on sets width 2 and selects position 1, so the spinner and
				// the field agree. Turning it off stores 0, which is what makes the toggle read as
				// off later.
				if (isChecked) {
					Spinner spinner_strokesize = (Spinner) findViewById(R.id.spinner_strokesize);

					// Select option 1 --> 2 (All strings begin with 0)
					spinner_strokesize.setSelection(1);
					showStrokeOptions();
					optionsBox.stroke_width = 2;
				} else {
					hideStrokeOptions();
					optionsBox.stroke_width = 0;
				}
			}
		});

	}


    private void showStrokeOptions() {
		findViewById(R.id.option_strokecolor).setVisibility(View.VISIBLE);
		findViewById(R.id.option_strokesize).setVisibility(View.VISIBLE);
		findViewById(R.id.separator_strokesize).setVisibility(View.VISIBLE);
		findViewById(R.id.separator_stroke).setVisibility(View.VISIBLE);
	}

	private void hideStrokeOptions() {
		findViewById(R.id.option_strokecolor).setVisibility(View.GONE);
		findViewById(R.id.option_strokesize).setVisibility(View.GONE);
		findViewById(R.id.separator_strokesize).setVisibility(View.GONE);
		findViewById(R.id.separator_stroke).setVisibility(View.GONE);
	}

	/**
	 * Positions 0 to 4 map to widths 1 to 5. The initial selection is width minus one, clamped at
	 * 0, so width 3 selects position 2 and width 0 (stroke off) selects "1".
	 */
	private void setOptionStrokeSize() {
		final Spinner strokeSizeSpinner = (Spinner) findViewById(R.id.spinner_strokesize);
		final int[] text_strokesizes = {1, 2, 3, 4, 5};
		String[] text_strokesizes_strings = {"1", "2", "3", "4", "5"};

		if (dw <= 480) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, text_strokesizes_strings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			strokeSizeSpinner.setAdapter(adapter);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, text_strokesizes_strings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			strokeSizeSpinner.setAdapter(adapter);
		}

		strokeSizeSpinner.setSelection(Math.max(optionsBox.stroke_width - 1, 0));

		strokeSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				optionsBox.stroke_width = text_strokesizes[pos];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

    /**
     * Same picker pattern, writing stroke_color and repainting its swatch.
     */
    private void setOptionStrokeColor() {
        findViewById(R.id.option_strokecolor).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new ColorPickerDialog3(v.getContext(), new ColorPickerDialog3.OnColorChangedListener(){
                    @Override
                    public void colorChanged(int color) {
                        optionsBox.stroke_color = color;
                        loadColorOption((ImageView) findViewById(R.id.thumb_strokecolor), optionsBox.stroke_color);
                    }
                }, optionsBox.stroke_color).show();
            }
        });
	}

	/**
	 * Binds the text area choice. "whole" is position 0 and "custom" is position 1. The change row
	 * and its separator are visible only while a custom box is set.
	 */
	private void setOptionCustomBox() {
		// spinner_custombox
		final Spinner customboxSpinner = (Spinner) findViewById(R.id.spinner_custombox);
		final String[] text_customboxes = {"whole", "custom"};
		String[] text_customboxes_strings = {getString(R.string.whole), getString(R.string.custom)};
		if (dw <= 480) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, text_customboxes_strings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			customboxSpinner.setAdapter(adapter);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, text_customboxes_strings);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			customboxSpinner.setAdapter(adapter);
		}

		if (optionsBox.customBox) {
			customboxSpinner.setSelection(1, false);
			findViewById(R.id.option_changecustombox).setVisibility(View.VISIBLE);
			findViewById(R.id.separator_custombox).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.option_changecustombox).setVisibility(View.GONE);
			findViewById(R.id.separator_custombox).setVisibility(View.GONE);
		}

		customboxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// "whole" clears customBox right away. "custom" only shows the rows and opens the
				// editor; customBox becomes true only when the editor returns it in
				// onActivityResult.
				if (text_customboxes[pos].equals("whole")) {
					optionsBox.customBox = false;
					findViewById(R.id.option_changecustombox).setVisibility(View.GONE);
					findViewById(R.id.separator_custombox).setVisibility(View.GONE);

				} else if (text_customboxes[pos].equals("custom")) {
					findViewById(R.id.option_changecustombox).setVisibility(View.VISIBLE);
					findViewById(R.id.separator_custombox).setVisibility(View.VISIBLE);
					launchCustomBoxActivity();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// click option_changecustombox
		findViewById(R.id.option_changecustombox).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchCustomBoxActivity();
			}
		});

	}

	/**
	 * Sends the editor what it needs to draw the preview, plus the current box corners as floats.
	 * The result comes back through POSITION_REQUEST.
	 */
	protected void launchCustomBoxActivity() {
		Intent intent = new Intent(Options.this, TextPositionBox.class);
		intent.putExtra("type", type);
		intent.putExtra("chosenBackground", chosenBackground);
		intent.putExtra("chosenPhoto", chosenPhoto);
		intent.putExtra("box_x0", optionsBox.box_x0);
		intent.putExtra("box_y0", optionsBox.box_y0);
		intent.putExtra("box_x1", optionsBox.box_x1);
		intent.putExtra("box_y1", optionsBox.box_y1);

		startActivityForResult(intent, POSITION_REQUEST);
	}

	/**
	 * Unlike the HD and stop-center boxes, both states are set here, so an unchecked value also
	 * clears a box left checked.
	 */
	private void setOptionGlossy() {
		CheckBox checkboxGlossy = (CheckBox) findViewById(R.id.checkbox_glossy);
		if (optionsBox.glossy) checkboxGlossy.setChecked(true);
		else checkboxGlossy.setChecked(false);

		checkboxGlossy.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				optionsBox.glossy = isChecked;
			}
		});
	}

	/**
	 * Requires the launching intent to carry extras. Each of the three strings is null when its
	 * key is missing.
	 */
	private void getIntentOptions() {
		//Get extras from Intent
		Bundle b = getIntent().getExtras();

		//Get the type, background and photo chosen in the calling activity
		type = b.getString("type");
		chosenBackground = b.getString("chosenBackground");
		chosenPhoto = b.getString("chosenPhoto");
	}

	/**
	 * Returns a font id chosen by locale code: "ko" or "kr" gives "106", "th" gives "104", "zh",
	 * "cn" or "ja" gives "105", and any other code gives "9".
	 */
	public String setDefaultFont() {
		String id = "9";
		String locale = Utils.getLocale(this);

		if (locale.equals("ko")||locale.equals("kr")) {
			id = "106";
		} else if (locale.equals("th")) {
			id = "104";
		} else if (locale.equals("zh") || locale.equals("cn") || locale.equals("ja")) {
			id = "105";
		}
		return id;
	}

    private void disableFullOptions() {
	}

	/**
	 * The box starts checked only when a background is set and Favorites already lists it. Each
	 * toggle adds or removes the background through Favorites and confirms with a short toast.
	 */
	private void setOptionFavorite() {
		CheckBox checkboxFav = (CheckBox) findViewById(R.id.checkbox_fav);
		if (chosenBackground != null && Favorites.isFavorite(chosenBackground, Options.this)) checkboxFav.setChecked(true);
		checkboxFav.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					Favorites.addFavorite(chosenBackground, Options.this, "http://api.bannerapp.example/json/get_sb/");
					Toast.makeText(Options.this, getString(R.string.added), Toast.LENGTH_SHORT).show();
				} else {
					Favorites.rmFavorite(chosenBackground, Options.this);
					Toast.makeText(Options.this, getString(R.string.removed), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Opens the preset list. Its result is handled in onActivityResult under PRESET_REQUEST, which
	 * also rebinds the whole screen.
	 */
	private void setOptionPreset() {
        findViewById(R.id.option_preset).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Options.this, OptionListPresets.class);
                startActivityForResult(intent, PRESET_REQUEST);
            }
        });

	}

	/**
	 * Passes the current font id so the list can mark it. The choice returns through FONT_REQUEST.
	 */
	private void setOptionFont() {
	    findViewById(R.id.option_font).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
		            Intent intent = new Intent(Options.this, OptionListFonts.class);
		            intent.putExtra("selected_id", optionsBox.font_id);
		            startActivityForResult(intent, FONT_REQUEST);
	            }
        });
	}

	/**
	 * The picker opens on the current main color. Its callback stores the new color and repaints
	 * the first swatch.
	 */
	private void setOptionColor() {
        findViewById(R.id.thumb_color).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new ColorPickerDialog3(v.getContext(), new ColorPickerDialog3.OnColorChangedListener(){
                    @Override
                    public void colorChanged(int newcolor) {
                        optionsBox.color = newcolor;
                        loadColorOption((ImageView) findViewById(R.id.thumb_color), optionsBox.color);
                    }
                }, optionsBox.color).show();
            }
        });
    }

	/**
	 * The displayed labels are also the stored values. For example, a stored "30%" matches index
	 * 2, and a value not in the list leaves position 0, "0%".
	 */
	private void setOptionTransparency() {
        final Spinner transparencySpinner = (Spinner) findViewById(R.id.spinner_transparency);
        final String[] text_alphas = {"0%", "10%", "30%", "50%", "90%"};
    	
        if (dw <= 480) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, text_alphas);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			transparencySpinner.setAdapter(adapter);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, text_alphas);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			transparencySpinner.setAdapter(adapter);
		}

        for (int i = 0; i < text_alphas.length; i++) {
            if (text_alphas[i].equals(optionsBox.transparency)) {
                transparencySpinner.setSelection(i);
            }
        }

        transparencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                optionsBox.transparency = text_alphas[pos];
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
		
	}

	/**
	 * Only closes the screen. The choices are already in the optionsBox singleton, so no result
	 * intent is built.
	 */
	private void accept_options() {
		Options.this.finish();
	}

	/**
	 * Returning true makes the inflated menu, with its accept action, appear in the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.options, menu);
		return true;
	}

	/**
	 * The accept action is handled here. Every other item, such as home, goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected;
		switch (item.getItemId()) {
			case R.id.accept_options:
				accept_options();
				selected = true;
				break;
			default:
				selected = super.onOptionsItemSelected(item);
				break;
		}
		return selected;
	}

	/**
	 * Results that are not RESULT_OK, such as a cancelled picker, are ignored, so the previous
	 * values stay. On success, data is expected to carry extras.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			switch (requestCode){
				// Stores both the display name and the id, then redraws the name and the preview
				// button.
				case AUDIO_REQUEST:
					optionsBox.audio_name = b.getString("selected_name");
					optionsBox.audio_id = b.getString("selected_id");
					if (optionsBox.audio_id.equals("")) optionsBox.audio_id = NONE;
					loadAudioOption();
					break;

				// The font list reports whether the font suits the current language. Both warning
				// views follow that flag, which counts as false when missing.
				case FONT_REQUEST:
					optionsBox.font_id = b.getString("selected_id");

					//is this font supported in this language?
					boolean warning = b.getBoolean("selected_warning", false);
					if (warning) {
						findViewById(R.id.warning_font).setVisibility(View.VISIBLE);
                        findViewById(R.id.warning_font_preset).setVisibility(View.VISIBLE);
                    } else {
						findViewById(R.id.warning_font).setVisibility(View.GONE);
                        findViewById(R.id.warning_font_preset).setVisibility(View.GONE);
                    }

					loadFontOption();
					break;

				case TEXTURE_REQUEST:
					optionsBox.texture = b.getString("selected_id");
					loadTextureOption();
					break;

				// A missing "customBox" counts as false. In that case the spinner goes back to
				// "whole" and the change row is hidden. Otherwise the four corners are copied from
				// the editor.
				case POSITION_REQUEST:
					optionsBox.customBox = b.getBoolean("customBox", false);
					if (optionsBox.customBox) {
						// returning from TextPositionBox
						optionsBox.box_x0 = b.getFloat("box_x0");
						optionsBox.box_y0 = b.getFloat("box_y0");
						optionsBox.box_x1 = b.getFloat("box_x1");
						optionsBox.box_y1 = b.getFloat("box_y1");
						loadCustomBoxOption();
					} else {
						// spinner to default position
						Spinner spinner_custombox = (Spinner) findViewById(R.id.spinner_custombox);
						// Selecting position 0 also triggers the spinner listener's "whole"
						// branch, which leaves customBox false and the same rows hidden.
						spinner_custombox.setSelection(0);
						// disappear option_changecustombox
						findViewById(R.id.option_changecustombox).setVisibility(View.GONE);
						findViewById(R.id.separator_custombox).setVisibility(View.GONE);
					}
					break;


                // Stores the chosen id and refreshes the preset thumbnail, then rebinds everything
                // so each widget shows the preset's values.
                case PRESET_REQUEST:
                    optionsBox.preset_id = b.getString("selected_id");
                    loadPresetOption();

	            	//reload options activity
	            	restart();
                    break;
			}
		}

	}

	/**
	 * Shows at most 14 characters of the audio name; a 20-character name shows only its first 14.
	 * The thumbnail becomes a play button bound to a preview of the chosen id, or is hidden with
	 * its click listener removed when there is no audio.
	 */
	private void loadAudioOption() {
		((TextView) findViewById(R.id.audio_name)).setText(optionsBox.audio_name.substring(0, Math.min(14, optionsBox.audio_name.length())));

		ImageView audio_thumb = (ImageView) findViewById(R.id.audio_thumb);
		
		//Small size
		if (dw <= 480) {
			// On narrow screens the thumbnail is capped at 65 by 65 pixels, keeping its aspect
			// ratio through adjustViewBounds.
			audio_thumb.setAdjustViewBounds(true);
			audio_thumb.setMaxHeight(65);
			audio_thumb.setMaxWidth(65);
		}

		// Shared bitmap helper, used here to decode the placeholder image when no audio is chosen.
		BitmapHelper bh = BitmapHelper.getInstance();
		if (!optionsBox.audio_id.equals(NONE)) {
			String previewurl = "http://cdn.bannerapp.example/cdn/images/pa_audio_previews/"+ optionsBox.audio_id +".mp3";
			audio_thumb.setOnClickListener(new PreviewOnClickListener(previewurl));

			audio_thumb.setImageResource(R.drawable.play_button_paint);
			audio_thumb.setVisibility(View.VISIBLE);
		} else {
			Bitmap audiothumb = bh.decodeResource(getResources(), R.drawable.no_audio);
			audio_thumb.setImageBitmap(audiothumb);
			audio_thumb.setOnClickListener(null);
			audio_thumb.setVisibility(View.GONE);
		}
	}

	/**
	 * Re-reads the display width and repeats the onCreate binding and loading steps, so every
	 * widget is reset from optionsBox and gets a fresh listener.
	 */
	private void restart() {
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		dw = Utils.getWidthOverrided(d);
		
		setOptionPreset();
		setOptionFavorite();
		setOptionsHD();
		setOptionsStopCenter();
		setOptionsAudio();
		setOptionsSpeed();
		setOptionsDirection();
		setOptionAlignment();
		setOptionFont();
	    setOptionCustomize();
		setOptionShowPresets();
		setOptionFont();
		setOptionsFill();
		setOptionsShadow();
		setOptionsStroke();
		setOptionCustomBox();
		setOptionTransparency();
		setOptionGlossy();
		
		if (type.equals("photo")) hideOptionFavorite();
		
		loadFontOption();
		loadTextureOption();
		loadAudioOption();
		loadColorOptions();
		
		setTextSize();
	}

	/**
	 * Asks the bitmap helper for the font preview, built from font_id. A valid cached bitmap is
	 * shown at once. Otherwise a BitmapObserver, whose Handler belongs to the calling thread, is
	 * registered to fill the view later. With no font id nothing is fetched and the thumbnail
	 * keeps its old image.
	 */
	private void loadFontOption() {
		ImageView font_thumb = (ImageView) findViewById(R.id.thumb_font);

		String previewurl = (optionsBox.font_id.equals("")) ? NONE : "http://cdn.bannerapp.example/cdn/images/font_previews/" + optionsBox.font_id +".jpg";

		BitmapHelper bh = BitmapHelper.getInstance();
		Bitmap fontthumb = bh.getBitmap(previewurl);

		if (BitmapUtils.isBitmapValid(fontthumb)) {
			font_thumb.setImageBitmap(fontthumb);
		} else if (!optionsBox.font_id.equals("")) {
			BitmapObserver observer = new BitmapObserver(font_thumb, previewurl, new Handler());
			bh.registerBitmapObserver(this, observer);
		}
	}

	/**
	 * If a preset object is set, its values are first copied into optionsBox. Then the thumbnail
	 * is filled and the font warning is shown when the preset lists the current locale as
	 * unsupported.
	 */
	private void loadPresetOption() {
		Utils.log_i("LOG", "changing to preset " + optionsBox.preset);

        if (optionsBox.preset != null) {
            optionsBox.fillOptionsWithPreset(optionsBox.preset);
        }
		
		ImageView preset_view_thumb = (ImageView) findViewById(R.id.thumb_preset);

		String previewurl;
		Bitmap preset_bmp;
		BitmapHelper bh = BitmapHelper.getInstance();
		
		// An id of "" or "0" means the default preset. Its bundled image is decoded, and no
		// observer is registered because there is nothing to download.
		if (optionsBox.preset_id.equals("") || optionsBox.preset_id.equals("0")) {
			// set to the default preset
			previewurl = NONE;
			preset_bmp = bh.decodeResource(getResources(), R.drawable.default_preset);
		} else {
			previewurl = "http://cdn.bannerapp.example/cdn/images/superbanner_presets_previews/" + optionsBox.preset_id + ".jpg";
			preset_bmp = bh.getBitmap(previewurl);
		}

		if (BitmapUtils.isBitmapValid(preset_bmp)) {
			preset_view_thumb.setImageBitmap(preset_bmp);
		} else if (!optionsBox.preset_id.equals("") && !optionsBox.preset_id.equals("0")) {
            BitmapObserver observer = new BitmapObserver(preset_view_thumb, previewurl, new Handler());
            bh.registerBitmapObserver(this, observer);			
		}
        
        String locale = Utils.getLocale(this);
        if (optionsBox.preset != null && OptionListFonts.fontNotSupported(locale, optionsBox.preset.notsupported)) {
            findViewById(R.id.warning_font).setVisibility(View.VISIBLE);
            findViewById(R.id.warning_font_preset).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.warning_font).setVisibility(View.GONE);
            findViewById(R.id.warning_font_preset).setVisibility(View.GONE);
		}
	}

	/**
	 * Same cache-or-observe steps as loadFontOption, keyed by the texture id.
	 */
	private void loadTextureOption() {
		ImageView texture_thumb = (ImageView) findViewById(R.id.thumb_texture);

        Utils.log_i("textureresult", " texture: "+optionsBox.texture);

        String previewurl = (optionsBox.texture.equals("")) ? NONE : "http://cdn.bannerapp.example/cdn/images/photoscripter_previews/" + optionsBox.texture +".jpg";

		BitmapHelper bh = BitmapHelper.getInstance();
		Bitmap texturebmp = bh.getBitmap(previewurl);

		if (BitmapUtils.isBitmapValid(texturebmp)) {
			texture_thumb.setImageBitmap(texturebmp);
		} else if (!optionsBox.texture.equals("")) {
		    BitmapObserver observer = new BitmapObserver(texture_thumb, previewurl, new Handler() );
		    bh.registerBitmapObserver(this, observer);
		}
	}

	private void loadCustomBoxOption() {
	}

	/**
	 * The int is used as an ARGB color, so alpha carries through to the swatch.
	 */
	private void loadColorOption(ImageView color_thumb, int newcolor) {
		ColorDrawable colorDrawable = new ColorDrawable(newcolor);
		color_thumb.setImageDrawable(colorDrawable);
	}

	private void enableFullOptions() {
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }


	/**
	 * Adapter for the direction spinner that shows an icon beside each label. The label array and
	 * the icon array must be the same length and in the same order.
	 */
	public class MyAdapter extends ArrayAdapter<String> {

        String[] strings = null;
        int[] arr_images = null;
        int textViewResourceIdlocal = -1;
        /**
         * Set by getView or getDropDownView just before the shared builder runs, so getCustomView
         * knows which layout to inflate.
         */
        boolean dropdown = false;

        /**
         * The labels are passed to the superclass as well, so the item count comes from the same
         * array this adapter reads by position.
         */
        public MyAdapter(Context context, int textViewResourceId, String[] objects, int[] arr_img) {
            super(context, textViewResourceId, objects);
            strings = objects;
            arr_images = arr_img;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            this.dropdown = true;
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            this.dropdown = false;
            return getCustomView(position, convertView, parent);
        }

        /**
         * Inflates a new view on each call without reusing convertView. The dropdown row uses
         * spinnerdropdownimage and the closed spinner uses spinner_image, each with an 18 sp label
         * and the icon at the same position.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            // MyAdapter is a non-static inner class, so this is the enclosing activity's inflater.
            LayoutInflater inflater = getLayoutInflater();

            View v;
            if (dropdown) {
                v = inflater.inflate(R.layout.spinnerdropdownimage, parent, false);
                TextView label = (TextView) v.findViewById(R.id.company);
                label.setText(strings[position]);
                label.setTextSize(18);

                ImageView icon = (ImageView) v.findViewById(R.id.image);
                icon.setImageResource(arr_images[position]);
            }
            else {
                v = inflater.inflate(R.layout.spinner_image, parent, false);
                TextView label = (TextView) v.findViewById(R.id.company);
                label.setText(strings[position]);
                label.setTextSize(18);

                ImageView icon = (ImageView) v.findViewById(R.id.image);
                icon.setImageResource(arr_images[position]);
            }

            return v;
        }
    }
}
