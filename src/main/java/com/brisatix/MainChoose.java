/*
 * Shows the home list of seven rows, each taking its label and icon from the parallel arrays CATS
 * and IMGS by position, and routes taps by that position. Categories, users' creations and other
 * apps open their own screens; every other row opens MainLazyMenu with the position passed as
 * chosenCat. The list starts disabled and becomes tappable only when enableActivity is called.
 * onCreate also runs startup steps: an internet check, the rating prompt, news, device
 * registration and, last, the license check.
 */
package com.brisatix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.activities.DynamicOtherAppsActivity;
import com.obvotra.components.activities.Settings;
import com.obvotra.components.dialogs.AppRater;
import com.obvotra.components.dialogs.NewsDialogs;
import com.obvotra.components.featured.UsersCreations;
import com.obvotra.components.internet.InternetUtils;
import com.obvotra.components.license.License;
import com.obvotra.components.license.Licenser;
import com.obvotra.components.notifications.Notifications;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Utils;

/**
 * This activity controls the categories screen
 * You can choose between existing categories here
 *
 */
public class MainChoose extends Licenser {

	private ListView lv;
		
	/**
	 * Row positions. They must match the order of CATS and IMGS, because the click switch compares
	 * them against the tapped index.
	 */
	public static final int NEW_ADDITIONS = 0;
	public static final int POPULAR = 1;
	public static final int PICK_PHOTO = 2;
	public static final int CHOOSE_CAT = 3;
	public static final int FAVORITES = 4;
	public static final int USERS_CREATIONS = 5;
	public static final int OTHER_APPS = 6;
	
	/**
	 * CATS and IMGS are parallel arrays and must keep the same length, because getView indexes
	 * both with the same position.
	 */
	static final int[] CATS = new int[]   {
			R.string.new_additions,
			R.string.most_popular,
			R.string.choose_photo,
			R.string.categories,
			R.string.favorites,
			R.string.users_creations,
			R.string.try_our_apps
			};
			
	/**
	 * Returns the localised names of only the first five entries, leaving out users' creations and
	 * try-our-apps; names[2], for example, is the choose-photo string.
	 */
	public static String[] getNames(Context c){
		String[] names = new String[CATS.length-2];
		
		for (int i=0; i<CATS.length-2; i++){
			names[i] = c.getString(CATS[i]);
		}
		
		return names;
	}
	
	static final Integer[] IMGS = { R.drawable.newads, 	R.drawable.popular, 
		R.drawable.gallery, R.drawable.categories, R.drawable.favorites, R.drawable.artwork, Constants.marketIcon
		};	
	
	/**
	 * Set by enableActivity. While it is false, onCreate disables the list.
	 */
	private boolean enabled=false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.cats);
		
		Utils.setTitleSupport(this, "", R.id.header_title);
		Utils.setLogoSupport(this, R.drawable.logo, false);
		
		lv = (ListView)findViewById(R.id.ListView01);
		lv.setAdapter(new EfficientAdapter(this));
		
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?>a, View v, int position, long id) {
								
				Intent myIntent;
				
				// The default branch covers NEW_ADDITIONS, POPULAR, PICK_PHOTO and FAVORITES,
				// whose position doubles as the chosenCat extra.
				switch(position){
					case CHOOSE_CAT:
						myIntent = new Intent(v.getContext(), ChooseCat.class);
		   				startActivity(myIntent);						
						break;
					case USERS_CREATIONS:
						Intent userscreations = new Intent(getBaseContext(),
								UsersCreations.class);
						startActivity(userscreations);
						break;
					case OTHER_APPS:
						Intent otherapps = new Intent(getBaseContext(),
								DynamicOtherAppsActivity.class);
						startActivity(otherapps);
						break;
					default:
						myIntent = new Intent(v.getContext(), MainLazyMenu.class);
		   				myIntent.putExtra("chosenCat", position);
		   				startActivity(myIntent);
		   				break;
				}			
				
			}
		});
		
		
		License l = License.getInstance();
		
		if(!InternetUtils.isInternetOn(this)){
			InternetUtils.showNoInternetDialog(this);				
		}
		// Set before check_license runs, so the license instance already references this activity
		// during the check.
		l.activity = this;
		
		// The list ignores taps until enableActivity enables it; if enableActivity already ran,
		// enabled is true and this step is skipped.
		if (!enabled) lv.setEnabled(false);
		rate_application();
		new NewsDialogs().showNews(this);		
		Notifications.registerDevice(this);
		// The license check runs last, after the rating, news and registration steps have been
		// started.
		l.check_license();
		
		
	}
		
	private void rate_application() {
		AppRater appr= new AppRater();
		appr.app_launched(this, getString(R.string.app_name),getString(R.string.package_name));
	}
	
	/* Creates the options menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater nmenu = getMenuInflater();
	    nmenu.inflate(R.menu.main, menu);
	    return true;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			Intent settings = new Intent(getBaseContext(),
					Settings.class);
			settings.putExtra("full", true);
			startActivity(settings);
			break;
		}
		return true;
	}
	
	@Override
	public void enableActivity(){
		// runOnUiThread lets enableActivity be called from any thread. If lv is not assigned yet,
		// only the flag is set, and onCreate then leaves the list enabled.
		runOnUiThread(new Runnable() {
			public void run() {
				if (lv != null) lv.setEnabled(true);
				enabled=true;
			}
		});
	}


	/**
	 * Reuses row views through a ViewHolder stored as the view tag, so findViewById runs only when
	 * a row is first inflated. Item and id are both the position itself.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {			

			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return CATS.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cat, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();				
			}

			holder.text.setText(CATS[position]);
			holder.image.setImageResource(IMGS[position]);
			return convertView;
		}

		class ViewHolder {
			TextView text;
			ImageView image;
		}
	}

}
