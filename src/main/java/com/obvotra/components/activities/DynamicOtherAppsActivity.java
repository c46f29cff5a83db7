/*
 * Shows a list of other apps loaded as JSON from a remote endpoint, and opens an app's link when
 * its row is tapped. Creating the adapter in onCreate builds the query URL from the package name,
 * the locale, the manufacturer and the display width, then starts an AsyncTask. That task loads
 * and parses the response in the background and, back on the UI thread, replaces the shared apps
 * list and refreshes the ListView. Each row shows a cached thumbnail, or a placeholder plus an
 * observer that fills it in later. A tap sends a stats request on a new thread and opens the
 * follow URL with an ACTION_VIEW intent.
 */
package com.obvotra.components.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.R;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Utils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class DynamicOtherAppsActivity extends ActionBarActivity {

    /**
     * One parsed list entry; the constructor takes the stats URL before the description, unlike
     * the field order, so callers must pass them in that order.
     */
    private class AppInfo{

        String name, image_url, follow_url, description, stats_url;

        public AppInfo(String name, String thumb_url, String follow, String stat, String descrip){
            this.name = name;
            this.image_url = thumb_url;
            this.follow_url = follow;
            this.stats_url = stat;
            this.description = descrip;
        }
    }

	Boolean quit = false;
	private EfficientAdapter adapter;

    /**
     * Read by the adapter's count and row binding and by the click listener; it starts empty, so
     * the list has no rows until the fetch finishes and replaces it.
     */
    List<AppInfo> apps = new LinkedList<AppInfo>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.otherapps);

        Utils.setTitleSupport(this, getString(R.string.try_our_apps), 0);

		// Each row fades in over 250 ms while sliding down from one row height above over 200 ms;
		// true makes both animations share one interpolator.
		AnimationSet set = new AnimationSet(true);
		// Simple alpha animation
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(250);

		set.addAnimation(animation);
		// Simple translation animation, sliding in from above
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		animation.setDuration(200);
		set.addAnimation(animation);

		// A delay of 0.5 starts each row half an animation duration after the one before it.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		ListView lv = (ListView) findViewById(R.id.ListView);

		adapter = new EfficientAdapter(this);

		lv.setAdapter(adapter);
		lv.setLayoutAnimation(controller);
		lv.setDividerHeight(0);
		lv.setSmoothScrollbarEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);

				// The stats request runs on its own thread to keep network I/O off the UI thread;
				// it is sent whether or not the launch below succeeds.
				new Thread(new GetStatsUrl(apps.get(position).stats_url)).start();

				// A bad URI or no activity to handle it is only logged, so a tap cannot crash the
				// screen.
				try {
					Uri marketUri = Uri.parse(apps.get(position).follow_url);
					marketLaunch.setData(marketUri);
					startActivity(marketLaunch);
				} catch (Exception e) {
					Utils.log_e("market", "Error launching market app otherapps");
				}
			}
		});

	}

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private String current_app;

		public EfficientAdapter(Context context) {

            mInflater = LayoutInflater.from(context);
			// Keeps the text after the last dot, e.g. "com.example.myapp" becomes "myapp"; with no
			// dot, lastIndexOf gives -1 and the whole string is kept.
			current_app = context.getString(R.string.package_name);
			current_app = current_app.substring(current_app.lastIndexOf('.') + 1);

            String locale = Utils.getLocale(context);

            String image_size = "";

            Display display = getWindowManager().getDefaultDisplay();
            // A width above 700 adds "&device=tablet"; otherwise image_size stays empty and adds
            // nothing.
            if (Utils.getWidthOverrided(display) > 700){

                image_size = "&device=tablet";
            }

            String url = "https://api.otherapps.example/json/other_apps/1?app=" + current_app;

            String platform = Build.MANUFACTURER;

            // The platform is the lowercased manufacturer only when it equals
            // Constants.ManufacturerAmazon, otherwise "android", giving e.g.
            // "...?app=myapp&platform=android&lang=<locale>&device=tablet".
            if (platform.equals(Constants.ManufacturerAmazon)){

                url+= "&platform="+platform.toLowerCase()+"&lang="+locale+image_size; //url with the platform and the language

            }else{
                platform = "android";

                url+= "&platform="+platform+"&lang="+locale+image_size; //url with the platform and the language

            }



            // The fetch starts as soon as the adapter is constructed; no later call is needed.
            new GetOtherAppsTask().execute(url);
        }

        private class GetOtherAppsTask extends AsyncTask<String, Integer, List<AppInfo>> {

            @Override
            protected List<AppInfo> doInBackground(String... urls) {

                // Returned even when parsing fails, so a bad response leaves the list empty.
                List<AppInfo> otherapps = new LinkedList<AppInfo>();

                Long ttl = 8640000L;

                XmlLoader loader=new XmlLoader(getBaseContext());
                String response=loader.getXml(urls[0],ttl);

                try {
                    Utils.log_i("OtherApps", "beggining parsing");

                    // The response must be a JSON object holding a "data" array; a failure here
                    // stops all parsing.
                    JSONArray theapps = Util.parseJson(response).getJSONArray("data");

                    for (int i = 0; i< theapps.length(); i++){

                        // A per-item catch: a missing "app", "image_url" or "follow_url" drops
                        // only that entry, while optString yields "" for a missing stats_url or
                        // description.
                        try {
                            String name = theapps.getJSONObject(i).getString("app");
                            String imageurl = theapps.getJSONObject(i).getString("image_url");
                            String follow = theapps.getJSONObject(i).getString("follow_url");
                            String stats = theapps.getJSONObject(i).optString("stats_url");
                            String description = theapps.getJSONObject(i).optString("description");
                            // skip the app that is currently running
                            if (!current_app.startsWith(name.toLowerCase(Locale.US)))
                            otherapps.add(new AppInfo(name,imageurl,follow,stats,description));
                        } catch (JSONException e) {

                            Utils.log_e("json", "JSON ERROR");
                            Utils.log_printStackTrace(e);
                        }

                    }

                } catch (JSONException e) {
                    Utils.log_e("OtherApps", "JSONException");
                    Utils.log_printStackTrace(e);
                } catch (FacebookError e) {
                    Utils.log_e("OtherApps", "FacebookError");
                    Utils.log_printStackTrace(e);
                }

                return otherapps;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(List<AppInfo> otherapps) {

                // Runs on the UI thread, so the list swap and the refresh cannot race with getView
                // or the click listener.
                apps = otherapps;
                EfficientAdapter.this.notifyDataSetChanged();

            }
        }

		public int getCount() {
			return apps.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through the ViewHolder stored as the view's tag, so findViewById
		 * runs only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.cat_other_app, null);
				holder = new ViewHolder();
				holder.appname = (TextView) convertView.findViewById(R.id.appnameOtherApps);
				holder.image = (ImageView) convertView.findViewById(R.id.imageOtherApps);
				holder.description = (TextView) convertView.findViewById(R.id.descriptionOtherApps);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AppInfo app = apps.get(position);

			holder.appname.setText(app.name);

			holder.description.setText(app.description);

            // If the shared helper holds no valid bitmap for the URL, an observer bound to this
            // ImageView is registered; its Handler is created on the UI thread, where getView
            // runs.
            BitmapHelper bitmapHelper = BitmapHelper.getInstance();

            Bitmap thumb = bitmapHelper.getBitmap(app.image_url);

            if (BitmapUtils.isBitmapValid(thumb)) {

                holder.image.setImageBitmap(thumb);
            } else {
                // show a placeholder until the thumbnail is loaded
                Bitmap no_thumb = BitmapHelper.getInstance().decodeResource(getResources(), R.drawable.no_thumb);
                holder.image.setImageBitmap(no_thumb);

                BitmapObserver observer = new BitmapObserver(holder.image, app.image_url, new Handler());
                bitmapHelper.registerBitmapObserver(DynamicOtherAppsActivity.this, observer);
            }

			return convertView;
		}

		class ViewHolder {
			TextView appname;
			TextView description;

			ImageView image;
		}
	}

	/**
	 * Sends one GET to the given URL; the response is ignored, and any exception is only logged.
	 */
	private class GetStatsUrl implements Runnable{

		String stats_url;

		public GetStatsUrl(String url){
			stats_url = url;
		}

		public void run() {

			HttpClient httpclient = new DefaultHttpClient();

			HttpGet httpget = new HttpGet(stats_url);

			try {
				// Execute HTTP Get Request
				httpclient.execute(httpget);
			} catch (Exception e) {

				Utils.log_e("otherapps", "ERROR in sending stats");
				Utils.log_printStackTrace(e);

			}

		}

	}
}
