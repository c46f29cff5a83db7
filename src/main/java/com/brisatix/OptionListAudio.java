/*
 * Audio picker that fills the inherited option list from a single background thread started in
 * onCreate. The thread first adds a row with an empty id so that no audio can be chosen, then
 * requests JSON pages 1, 2, and so on until a page is empty or fails. Each entry's image string
 * comes from getPreview, and getView later turns it into a play or no-audio icon. Because
 * everything is loaded here, getFirstPage and getNextPage do nothing.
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

public class OptionListAudio extends OptionList {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// These settings and setOptionsElements must come before super.onCreate, which reads them;
		// the rows the thread adds reach the adapter only through runOnUiThread.
		setFreeSamples(36);
		setThumbSize(50, 50);

		String[] ids = new String[0];

		String[] images = new String[0];

		String[] names = new String[0];	

		setOptionsElements(getString(R.string.chooseaudio),ids, names, images);	

		(new Thread(GetAllAudios)).start();

		super.onCreate(savedInstanceState);
	}

	@Override
	public void getFirstPage()
	{

	}

	@Override
	protected void addSpecificData(EfficientAdapter.ListedObject selection,
			int position, Intent selectTransition) {

	}

	Runnable GetAllAudios = new Runnable()
	{
		public void run() {

			addObjectToAdapter("None", "audio_no_play", "");

			Audio[] audios = null;
			boolean moreAudios = true;
			int currentPage = 1;

			// Pages are requested from 1 upward until one comes back empty or fails as null, or the
			// screen is gone.
			while (moreAudios && !isDestroyed())
			{
				audios = getAudioList(currentPage);
				if (audios != null && audios.length>0)
				{
					for (int i=0; i<audios.length;i++)
					{
						if (audios[i] == null) continue; // an entry that failed to parse
						addObjectToAdapter(audios[i].name, getPreview(audios[i].id), audios[i].id);
					}
					// Advanced only after a non-empty page, so a failed page ends the loop instead
					// of being skipped.
					currentPage++;
				}
				else
				{
					moreAudios = false;
				}
			}
		}
	};

	/**
	 * The "audio_play " prefix, including its trailing space, is exactly the 11 characters that
	 * getView strips before passing the URL to PreviewOnClickListener.
	 */
	private String getPreview(String id)
	{
		String url = "";
		if (!id.equals(""))
			url = "audio_play http://cdn.media-host.example/cdn/images/pa_audio_previews/"+id+".mp3";
		else
			url = "audio_no_play";
		return url;
	}

	private Audio[] getAudioList(int page)
	{
		Audio[] audios = null;
		// 24 hours in milliseconds: 3600*1000*24 = 86,400,000.
		Long xml_refresh_time = (long) (3600*1000*24);

		XmlLoader l = new XmlLoader(getBaseContext());

		String response = l.getXml("http://api.media-host.example/json/pixanimator_audios/"+page, xml_refresh_time);

		// Returns null when fetching or parsing throws, an empty array when "data" is empty, and
		// otherwise one slot per entry, left null when that entry's fields can't be read.
		try{

			JSONObject json=Util.parseJson(response);

			JSONArray json_data = json.getJSONArray("data");

			if (json_data == null || json_data.length()==0)
			{
				Utils.log_e("getFrame","Error getting data xml");
				audios = new Audio[0];
			}
			else
			{
				audios = new Audio[json_data.length()];

				for (int i=0; i<json_data.length(); i++)
				{
					JSONObject json_obj;
					try {
						json_obj = json_data.getJSONObject(i);
						String name = json_obj.getString("title");
						String effid = json_obj.getString("effid");
						// An effid of "none" becomes an empty id, so getPreview marks that row as
						// not playable.
						if(effid.equals("none")){
							audios[i]=new Audio(name, "");
						}
						else{
							audios[i]=new Audio(name, effid);
						}
					} catch (JSONException e) {
						Utils.log_printStackTrace(e);
					}			

				}
			}

		}
		catch (FacebookError e) {
			audios = null;
			Utils.log_printStackTrace(e);
		} 
		catch(Exception e){
			audios = null;
			Utils.log_printStackTrace(e);
		} 

		return audios;
	}

	/**
	 * Equality and hashing use only id.
	 */
	static class Audio
	{
		Audio(String n, String i)
		{
			name = n;
			id = i;
		}

		@Override
		public boolean equals(Object o)
		{
			return id.equals(((Audio)o).id);
		}

		@Override
		public int hashCode()
		{
			return id.hashCode();
		}

		public String name;
		public String id;
	}

	@Override
	public void getNextPage() {

	}
}
