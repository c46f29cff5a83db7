/*
 * Font picker that loads pages of font previews as the user scrolls. getFirstPage resets the page
 * counter and starts a loader thread, and each later getNextPage call from getView starts another
 * thread running the same Runnable. Because run is synchronized on that shared Runnable, fetches
 * happen one at a time; each one adds a page of fonts and advances currentPage, or clears
 * moreFonts on an empty or failed page so that later calls add nothing. Fonts whose notsupported
 * list contains the device locale are added with the warning icon.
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

public class OptionListFonts extends OptionList {

	private boolean moreFonts;
	private int currentPage;
	private String locale;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		setFreeSamples(36);
		// With FILL_PARENT each preview spans the display width; the list and item layouts are
		// swapped before super.onCreate, which inflates them.
		setThumbSize(FILL_PARENT, 0);
		setNoThumb(R.drawable.white_preset);

		String[] ids = new String[0];

		String[] images = new String[0];

		String[] names = new String[0];	

		setOptionsElements(getString(R.string.choose_font),ids, names, images);	

		locale = Utils.getLocale(this);
		
		changeOptionlistLayout(R.layout.font_list);
		changeItemLayout(R.layout.only_image_full_object);
		
		super.onCreate(savedInstanceState);
	}

	/**
	 * notsupported is a comma-separated list of locale codes matched exactly: "ja,ko" with locale
	 * "ko" gives true, and with "ko-KR" gives false.
	 */
	static boolean fontNotSupported(String locale, String notsupported)
	{
		String[] ns_langs = notsupported.split(",");

		if (ns_langs!=null && !ns_langs.equals(""))
		{
			for (String l : ns_langs) {
				if (locale.equals(l)) {
					return true;
				}
			}
		}

		return false;
	}
	
	@Override
	public synchronized void getFirstPage()
	{
		currentPage = 1;
		moreFonts = true;
		new Thread(GetNextFonts).start();
	}

	@Override
	public synchronized void getNextPage(){
		new Thread(GetNextFonts).start();
	}

	@Override
	protected void addSpecificData(EfficientAdapter.ListedObject selection,
			int position, Intent selectTransition) {

	}

	Runnable GetNextFonts = new Runnable()
	{
		// Every loader thread shares this Runnable, so repeated getNextPage calls fetch one after
		// another and each sees the page counter the previous fetch left behind.
		public synchronized void run() {
			
			if (moreFonts == true)
			{
				Font[] fonts = getFontList(currentPage);

				if (fonts != null && fonts.length>0)
				{
					for (int i=0; i<fonts.length;i++)
					{
						if (fonts[i] == null) continue; // an entry that failed to parse
						if(fontNotSupported(locale, fonts[i].notsupported)){
							addObjectToAdapterWithWarning(fonts[i].name, getPreview(fonts[i].id), fonts[i].id);
						}
						else{
							addObjectToAdapter(fonts[i].name, getPreview(fonts[i].id), fonts[i].id);
						}
					}
					currentPage++;
				}
				else
				{
					moreFonts = false;
				}
			}
		}
	};

	private String getPreview(String id)
	{
		String url = "";
		if (!id.equals(""))
			url = "http://cdn.media-host.example/cdn/images/font_previews/"+id + ".jpg";
		else
			url = "None";
		return url;
	}

	private Font[] getFontList(int page)
	{
		Font[] fonts = null;
		Long xml_refresh_time = 0L;

		XmlLoader l = new XmlLoader(getBaseContext());

		String locale=Utils.getLocale(this);
		// Chinese and Japanese locales all request the "zh" list, while fontNotSupported still
		// compares the unmapped locale field.
		if(locale.equals("cn") || locale.equals("zh") || locale.equals("ja")){
			locale="zh";
		}

		String response = l.getXml("http://api.media-host.example/json/fonts/"+page+"?lang="+locale, xml_refresh_time);	
		
		Utils.log_i("font", "response "+response);

		// Same result rule as the audio loader: null on failure, empty when "data" is empty, and
		// null slots for unreadable entries.
		try{

			JSONObject json=Util.parseJson(response);

			JSONArray json_data = json.getJSONArray("data");
			
			if (json_data == null || json_data.length()==0)
			{
				Utils.log_e("getFont","Error getting data xml");
				fonts = new Font[0];
			}
			else
			{
				fonts = new Font[json_data.length()];

				for (int i=0; i<json_data.length(); i++)
				{
					JSONObject json_obj;
					try {
						json_obj = json_data.getJSONObject(i);
						String name = json_obj.getString("title");
						String effid = json_obj.getString("effid");
						String notsupported = json_obj.getString("notsupported");
						// An effid of "none" gives an empty id, which getPreview turns into
						// "None", so the row shows the default thumbnail.
						if(effid.equals("none")){
							fonts[i]=new Font(name, "", notsupported);
						}
						else{
							fonts[i]=new Font(name, effid, notsupported);
						}
					} catch (JSONException e) {
						Utils.log_printStackTrace(e);
					}			

				}
			}

		}
		catch (FacebookError e) {
			fonts = null;
			Utils.log_printStackTrace(e);
		} 
		catch(Exception e){
			fonts = null;
			Utils.log_printStackTrace(e);
		} 

		return fonts;
	}

	/**
	 * Equality and hashing use only id.
	 */
	static class Font
	{
		Font(String n, String i, String ns)
		{
			name = n;
			id = i;
			notsupported = ns;
		}

		@Override
		public boolean equals(Object o)
		{
			return id.equals(((Font)o).id);
		}

		@Override
		public int hashCode()
		{
			return id.hashCode();
		}

		public String name;
		public String id;
		public String notsupported;
	}

	
}
