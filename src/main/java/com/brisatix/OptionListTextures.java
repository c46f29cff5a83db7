/*
 * Shows a paged list of textures loaded from a JSON endpoint, one page per background thread run.
 * getFirstPage resets the page to 1 and the more-textures flag, and getNextPage starts the same
 * Runnable again. Each run fetches currentPage through getTextureList, adds the entries to the
 * adapter and advances the page. When there is no previous selection, the first texture of page 1
 * is also set as the activity result.
 */
package com.brisatix;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionListTextures extends OptionList{

  private int currentPage;
  private boolean moreTextures;

@Override
public void onCreate(Bundle savedInstanceState) {
	
	setFreeSamples(36);
	setThumbSize(65, 65);
	
	// The list starts empty; every element comes from the fetched pages.
	String[] elements_id = new String[0];
	String[] preview_id = new String[0];
	String[] elements_name = new String[0];
	setOptionsElements(getString(R.string.texture), elements_id, elements_name, preview_id);

	super.onCreate(savedInstanceState);
}

@Override
public synchronized void getFirstPage() {
  currentPage = 1;
  moreTextures = true;
  new Thread(GetNextTextures).start();
}

@Override
public synchronized void getNextPage() {
	new Thread(GetNextTextures).start();
}

private boolean found = false;

Runnable GetNextTextures = new Runnable() {

  public void run() {
    if (moreTextures) {
      Texture[] textures = getTextureList(currentPage);
      
      // A null page from a failed load, or an empty page, ends paging until getFirstPage runs
      // again.
      if (textures == null || textures.length <= 0) {
    	  moreTextures = false;
      } else {
          for (int i = 0; i < textures.length; i++) {
              if (textures[i] == null) continue; // an entry that failed to parse
              // Without a previous selection, the first texture becomes the default result
              if (i == 0 && currentPage == 1 && old_selection.equals("none")) {
            	  Intent data = new Intent();
                  data.putExtra("selected_id", textures[i].id);
                  data.putExtra("selected_name", textures[i].name);
                  setResult(RESULT_OK, data);
              }
        	  addObjectToAdapter(textures[i].name, 
      			 getPreview(textures[i].id), textures[i].id);
          }
    	  // Advances only after a non-empty page, so the next run asks for the following page.
    	  currentPage++;
      }
    }
  }
};

/**
 * Any non-empty id gets a preview URL. An empty id, which getTextureList produces from "none",
 * gives "None".
 */
private String getPreview(String effectId) {
	    if (!effectId.equals("")) {
	      return "http://cdn.bannerapp.example/cdn/images/photoscripter_previews/" + effectId + ".jpg";
	    } else return "None";
	} 

/**
 * Equality and hash use only id.
 */
static class Texture {
	public String name;
	public String id;
	
	@Override
	public boolean equals(Object o) {
		return this.id.equals(((Texture)o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	Texture(String name, String id) {
		this.name = name;
		this.id = id;
	}
}

/**
 * Loads a page with a cache time-to-live of 0, passing the device locale as a query parameter. An
 * entry missing "title" or "effid" throws JSONException and leaves its slot null. Returns an empty
 * array when there is no data and null when loading or parsing fails.
 */
private Texture[] getTextureList(int page){ 
	Texture[] texList = null; 
	Long ttl = 0L;
	XmlLoader l =  new XmlLoader(getBaseContext());
	String locale = Utils.getLocale(this);
	String xml = l.getXml("http://api.bannerapp.example/json/banner/" + page+"?lang="+locale+"&new=", ttl);
	try {
		JSONObject response = Util.parseJson(xml);

		JSONArray data = response.getJSONArray("data");
		if(data == null || data.length() == 0) {
			Utils.log_e("getTexture", "Error getting data xml");
			return new Texture[0];
		}
		texList = new Texture[data.length()];

		for (int i=0; i<data.length(); i++){

			try {
				String id = "-1";
				String name = "";
				name = data.getJSONObject(i).getString("title");
				id = data.getJSONObject(i).getString("effid");
				// An effid of "none" becomes an empty id, whose preview is then "None".
				if(id.equals("none")) id = "";
				texList[i] = new Texture(name, id); 
			} catch (JSONException e) {	    	
				Utils.log_printStackTrace(e);
			}
		}


	} catch (FacebookError e) {	    	
		Utils.log_printStackTrace(e);
		texList = null;
	} catch (Exception e) { 
		Utils.log_printStackTrace(e);
		texList = null;
	}

	return texList;

}

/**
 * Adds nothing extra to the result for a texture selection.
 */
@Override
protected void addSpecificData(OptionList.EfficientAdapter.ListedObject selection, int position,
      Intent data) {
}
    
}
