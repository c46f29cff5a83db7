/*
 * Holds the text-style options in one process-wide instance, created lazily by getInstance with a
 * locale-based font and fixed defaults. Preset screens store the chosen Preset on it.
 * fillOptionsWithPreset copies a preset's string values into the typed fields, turning colours
 * into ints, the stroke flag and width into an int width, and shadow digits into size names.
 */
package com.brisatix;

import android.content.Context;
import android.graphics.Color;

import com.obvotra.components.utils.Utils;

public class OptionsBox {

	/**
	 * Created on the first getInstance call; the Context passed to any later call is not used.
	 */
	private static OptionsBox optionsBox;
	
	String text = "";

    String preset_id = "0";
    public OptionListPresets.Preset preset = null;
	boolean advanced = false;
	String alignment = "center";
	
	String font_id;
	String transparency;
	String fill_type;
	int color;
	int color2;
	String texture;
	String shadow;
	String shadow_size;		//small, normal, large
	int shadow_color;
	int stroke_width;
	int stroke_color;
	
	boolean glossy;
	boolean customBox;
	float box_x0;
	float box_y0;
	float box_x1;
	float box_y1;
	
	
	boolean hasHD = false;
	boolean selectedHD = false;
	boolean hd = false;
	boolean stopcenter = false;
    String audio_id;
    String audio_name;
    String speed;
    String direction;
    String format;
	
	
	public static OptionsBox getInstance(Context c){
		if(optionsBox == null) 
			optionsBox = new OptionsBox(c);
		return optionsBox;
	}
	
	private OptionsBox(Context m){
		font_id = getDefaultFont(m);
		
		// Kept with a percent sign, the same form fillOptionsWithPreset writes.
		transparency = "0%";
		fill_type = "fill";
		color = Color.WHITE;
		color2 = Color.BLACK;
		texture = "";
		shadow = "blur";
		shadow_size = "normal";
		shadow_color = Color.BLACK;
		stroke_width = 0;
		stroke_color = Color.BLACK;
		glossy = true;
		customBox = false;
		box_x0 = 0f;
		box_y0 = 0f;
		box_x1 = 0f;
		box_y1 = 0f;
		hasHD = false;
		selectedHD = false;
		hd = false;
		stopcenter = false;
	    audio_id = "";
	    audio_name = "None";
	    direction = "BottomUp";
	    speed = "normal";
	    format = "MP4";
	}
	
public void fillOptionsWithPreset(OptionListPresets.Preset p) {
	    font_id = p.font_id;
	    Utils.log_i("LOG", "color "+p.color);
	    // "solid" maps to fill type "fill"; any other value is used as the fill type directly.
	    if (p.color.equals("solid")) fill_type = "fill";
	    else fill_type = p.color;
	    color = Utils.colorStringToInt(p.color1);
	    color2 = Utils.colorStringToInt(p.color2);
	    Utils.log_i("LOG", "texture "+p.texture_id);
	    texture = p.texture_id;
	    stroke_color = Utils.colorStringToInt(p.stroke_color);
	    // Stroke "false" forces width 0 and ignores stroke_width. Otherwise stroke_width goes
	    // through Integer.parseInt, so "2" gives 2 and a non-numeric value throws
	    // NumberFormatException.
	    if (p.stroke.equals("false")) stroke_width = 0;
	    else stroke_width = Integer.parseInt(p.stroke_width);
	    shadow = p.shadow;
	    // "0", "1" and "2" map to small, normal and large. Any other value, such as the default
	    // preset's "normal", leaves shadow_size as it was.
	    if (p.shadow_size.equals("0")) shadow_size = "small";
	    else if (p.shadow_size.equals("1")) shadow_size = "normal";
	    else if (p.shadow_size.equals("2")) shadow_size = "large";
	    shadow_color = Utils.colorStringToInt(p.shadow_color);
	    glossy = p.glossy.equals("true");
	    alignment = p.alignment;
	    // A transparency of "0" becomes "0%".
	    transparency = p.transparency+"%";
	}

public String getDefaultFont(Context c) {
	
	// Only the locale decides the result and no instance field is read, which lets the constructor
	// call this before any field is set.
	String locale = Utils.getLocale(c);
    String fontString="9";
	// Locale picks the font id: ko (or kr) gives 106, th gives 104, zh, cn and ja give 105, and anything
	// else gives 9.
	if (locale.equals("ko") || locale.equals("kr")) fontString = "106";
	else if (locale.equals("th")) fontString = "104";
	else if (locale.equals("zh") || locale.equals("cn") || locale.equals("ja")) fontString = "105";
	else fontString = "9";

	return fontString;
}

/**
 * Returns the custom box flag and its corners to the constructor's values and leaves every other
 * option as it is.
 */
public void resetCustombox() {
	customBox = false;
	box_x0 = 0f;
	box_y0 = 0f;
	box_x1 = 0f;
	box_y1 = 0f;
}

}
