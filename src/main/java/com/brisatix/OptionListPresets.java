/*
 * Shows a paged list of text-style presets. A built-in default entry comes first, and presets
 * fetched from a JSON endpoint are appended page by page on background threads. getFirstPage
 * resets the page counter and the more-pages flag, and getNextPage starts the same Runnable again.
 * Each run parses currentPage through getPresetList, appends every Preset to both presetList and
 * the adapter, then advances the page. addSpecificData indexes presetList by the selected row's
 * position, so each preset must be appended to both together.
 */
package com.brisatix;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionListPresets extends OptionList {
  private int currentPage;
  private ArrayList<Preset> presetList;
  private String locale;
  
@Override
public void onCreate(Bundle savedInstanceState) {
	
	setFreeSamples(18);
	setThumbSize(FILL_PARENT, 0);
	
	presetList = new ArrayList<Preset>();
	


	// The default is built locally rather than fetched, and it goes in first so that it sits at
	// index 0 of presetList, matching the single element handed to setOptionsElements below.
	Preset def = getDefaultPreset();
	presetList.add(def);
	setDefaultThumb(R.drawable.default_preset);
	setNoThumb(R.drawable.white_preset);
	String[] elements_id = new String[] {def.id};
	String[] preview_id = new String[] {getPreview(def.id)};
	String[] elements_name = new String[] {def.title};

	// Stored for GetNextPresets, which checks each preset's notsupported value against it.
	locale = Utils.getLocale(this);
	setOptionsElements(getString(R.string.select_font_preset), elements_id, elements_name, preview_id);
	

	changeOptionlistLayout(R.layout.font_list);
	changeItemLayout(R.layout.only_image_full_object);
	super.onCreate(savedInstanceState);
}

/**
 * An empty id or the default preset's id "0" has no preview image, so the result is the string
 * "None".
 */
private String getPreview(String effectId) {
	    if (!effectId.equals("") && !effectId.equals("0")) {
	      return "http://cdn.bannerapp.example/cdn/images/superbanner_presets_previews/" + effectId + ".jpg";
	    } else return "None";
	}

/**
 * Loads one page with a cache time-to-live of 100000 and parses its "data" array into a Preset
 * array of the same length. Returns an empty array when "data" is empty, and null when loading or
 * parsing throws.
 */
private Preset[] getPresetList(int page){ 
	JSONObject response;
	Preset[] presList = null; 
	Long ttl = 100000L;
	XmlLoader l =  new XmlLoader(getBaseContext());
	String xml = l.getXml("http://api.bannerapp.example/json/banner_presets/" + page, ttl);
	try {
		response = Util.parseJson(xml);

		JSONArray data = response.getJSONArray("data");
		if(data == null || data.length() == 0) {
			Utils.log_e("getPreset", "Error getting data xml");
			return new Preset[0];
		}
		presList = new Preset[data.length()];

		for (int i=0; i<data.length(); i++){

			try {
				String title = Utils.getJsonString(data.getJSONObject(i), "title", "");
				String id = Utils.getJsonString(data.getJSONObject(i), "id", "");

				// A skipped entry leaves presList[i] null; the array is not compacted, and the
				// caller skips null slots.
				if (title.equals("") || (id.equals(""))) continue;
				String font_id = Utils.getJsonString(data.getJSONObject(i), "font_id", "9");
				String color = Utils.getJsonString(data.getJSONObject(i), "color", "solid");
				String color1 = Utils.getJsonString(data.getJSONObject(i), "color1", "FFFFFF");
				String color2 = Utils.getJsonString(data.getJSONObject(i), "color2", "000000");
				String texture_id = Utils.getJsonString(data.getJSONObject(i), "texture_id", "");
				String stroke = Utils.getJsonString(data.getJSONObject(i), "stroke", "false");
				String stroke_color = Utils.getJsonString(data.getJSONObject(i), "stroke_color", "000000");
				String stroke_width = Utils.getJsonString(data.getJSONObject(i), "stroke_width", "2");
				String shadow = Utils.getJsonString(data.getJSONObject(i), "shadow", "blur");
				String shadow_size = Utils.getJsonString(data.getJSONObject(i), "shadow_size", "1");
				String shadow_color = Utils.getJsonString(data.getJSONObject(i), "shadow_color", "000000");
				String glossy = Utils.getJsonString(data.getJSONObject(i), "glossy", "true");
				String alignment = Utils.getJsonString(data.getJSONObject(i), "alignment", "center");
				String transparency = Utils.getJsonString(data.getJSONObject(i), "transparency", "0");
				String notsupported = Utils.getJsonString(data.getJSONObject(i), "notsupported", "");
				
				// A server entry with id "0" is replaced by the local default, so its font follows
				// the device locale instead of the server's values.
				if(id.equals("0")) presList[i] = getDefaultPreset();
				else presList[i] = new Preset(title, id, font_id, color, color1,
			  		 color2, texture_id, stroke, stroke_color,
			  		 stroke_width, shadow, shadow_size, shadow_color,
			  		 glossy, alignment, transparency, notsupported);
			} catch (JSONException e) {	    	
				Utils.log_printStackTrace(e);
			}
		}


	} catch (FacebookError e) {	    	
		Utils.log_printStackTrace(e);
		presList = null;
	} catch (Exception e) { 
		Utils.log_printStackTrace(e);
		presList = null;
	}

	return presList;

}

/**
 * Shadow size here is "normal", while server presets use "0" to "2". fillOptionsWithPreset maps
 * only those digits, so applying this preset leaves OptionsBox's shadow_size unchanged.
 */
private Preset getDefaultPreset() {

	String defaultFont = OptionsBox.getInstance(this).getDefaultFont(this);

	return new Preset("Default", "0", defaultFont, "solid", "FFFFFF",
			"000000", "1706", "false", "000000",
			"2", "blur", "normal", "000000", 
			"false", "center", "0","");
}

/**
 * Restarts paging at page 1 and reopens the flag, then loads on a new thread so the network call
 * stays off the calling thread.
 */
@Override
public synchronized void getFirstPage() {
  currentPage = 1;
  morePresets = true;
  new Thread(GetNextPresets).start();
}

@Override
public synchronized void getNextPage() {
	new Thread(GetNextPresets).start();
}

private boolean morePresets; 
// Loads the current page of presets into the adapter; stops paging once a page comes back empty
Runnable GetNextPresets = new Runnable() {

	  // Synchronized on the one Runnable instance, so overlapping loads run one after another, and
	  // the second reads the already advanced currentPage.
	  public synchronized void run() {
	    if (morePresets) {
	
	      Preset[] presets = getPresetList(currentPage);
	      
	      if (presets == null || presets.length <= 0) {
	    	  morePresets = false;
	      } else {
	    	  for (int i = 0; i < presets.length; i++) {
	    		  if (presets[i] == null) continue; // skipped or failed to parse, and so not listed
	    		  presetList.add(presets[i]);
	    		  Utils.log_i("OLPreset", "id " + presets[i].id);
	    		  // Presets unsupported for the stored locale are still listed, but through the
	    		  // warning variant of the adapter call.
	    		  if (OptionListFonts.fontNotSupported(locale, presets[i].notsupported))
	    			  addObjectToAdapterWithWarning(presets[i].title,
	    					  getPreview(presets[i].id), presets[i].id);
	    		  else
	    			  addObjectToAdapter(presets[i].title,
	    					  getPreview(presets[i].id), presets[i].id);
	    	  }
	    	  currentPage++;
	      }
	    }
	  }
	};
	
/**
 * Keeps every style value as the raw string read from the response;
 * OptionsBox.fillOptionsWithPreset converts them. Equality and hash use id alone, so presets
 * sharing an id are equal whatever their titles.
 */
class Preset {
	public String title;
	public String id;
	public String font_id;
	public String color;
	public String color1;
	public String color2;
	public String texture_id;
	public String stroke;
	public String stroke_color;
	public String stroke_width;
	public String shadow;
	public String shadow_size;
	public String shadow_color;
	public String glossy;
	public String alignment;
	public String transparency;
	public String notsupported;
	
	@Override
	public boolean equals(Object o) {
		return this.id.equals(((Preset)o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	Preset(String title, String id, String font_id, String color, String color1, String color2,
			String texture_id, String stroke, String stroke_color, String stroke_width,
			String shadow, String shadow_size, String shadow_color, String glossy,
			String alignment, String transparency, String notsupported) {
		this.title = title;
		this.id = id;
		this.font_id = font_id;
		this.color = color;
		this.color1 = color1;
		this.color2 = color2;
		this.texture_id = texture_id;
		this.stroke = stroke;
		this.stroke_color = stroke_color;
		this.stroke_width = stroke_width;
		this.shadow = shadow;
		this.shadow_size = shadow_size;
		this.shadow_color = shadow_color;
		this.glossy = glossy;
		this.alignment = alignment;
		this.transparency = transparency;
		this.notsupported = notsupported; 
	}
}

/**
 * Stores the Preset at the picked row's position of presetList on the shared OptionsBox instance.
 */
@Override
protected void addSpecificData(OptionList.EfficientAdapter.ListedObject selection, int position,
		Intent data) {
    Preset p = presetList.get(position);
	OptionsBox ob = OptionsBox.getInstance(this);
    ob.preset = p;

}

}
