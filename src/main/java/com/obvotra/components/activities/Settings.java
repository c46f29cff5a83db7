/*
 * A settings screen that wires each row to an action: a notifications toggle, feedback, rating, a
 * Facebook page, the full version and clearing the cache. The intent extras are read first in
 * onCreate, because later steps hide rows based on them. Notification state lives in the default
 * SharedPreferences as "notifications_enabled" (default true) and "notification_disabled_time".
 * Turning notifications off stores the time and disables the toggle for DISABLED_SEC seconds;
 * reopening the screen within that window disables it again. areNotificationsEnabled lets other
 * code read the same flag.
 */
package com.obvotra.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obvotra.components.R;
import com.obvotra.components.notifications.Notifications;
import com.obvotra.components.notificationsAmazon.ADMNotifications;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.MenuItems;
import com.obvotra.components.utils.Utils;

/**
 * Basic settings provided by the library
 * 
 */
public class Settings extends ActionBarActivity{

	/**
	 * From the "full" extra, default false; when true, the full-version row is hidden.
	 */
	private boolean full;

    /**
     * Defaults to true, so the like-us row shows unless the caller passes false.
     */
    private boolean hasFbPage;

    /**
     * In seconds; both uses multiply by 1000 to get milliseconds.
     */
    private static final int DISABLED_SEC = 10;

    private Handler enabling_handler;

    private Runnable waitToEnableNotifications = new Runnable() {
        @Override
        public void run() {
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

        Utils.setTitleSupport(this, getString(R.string.settings), R.id.settings_header);

		// Must run before the setters, since setLikeUsSetting and the full check read the fields
		// it sets.
		getIntentOptions();

		setNotificationsSetting(this);
		setFeedbackSetting(this);
		setRateSetting(this);
		setLikeUsSetting(this);

		setFullVersionSetting(this);
		setClearCacheSetting(this);

		if(full) {
			hideFullVersionSetting();
		}
	}

	/**
	 * Get options from the intent
	 */
	private void getIntentOptions() {
		full = getIntent().getBooleanExtra("full", false);
        hasFbPage = getIntent().getBooleanExtra("hasFbPage", true);
	}

	/**
	 * Sets the notifications setting layout
	 * @param activity the activity to set the layout to
	 */
	private void setNotificationsSetting(final Activity activity) {

        ToggleButton toggle_notifications = (ToggleButton) findViewById(R.id.toggle_notifications);

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity.getApplicationContext());

        long last_time_disabled = prefs.getLong("notification_disabled_time",0);

        // E.g. disabled at time T and reopened at T+4000 ms: 4000 < 10000, so the row is disabled
        // and waitAndEnable re-enables it after a further full 10 s. The default of 0 means the
        // toggle was never disabled, so the check fails.
        if (System.currentTimeMillis() < (last_time_disabled + 1000*DISABLED_SEC)){

            findViewById(R.id.setting_notifications).setEnabled(false);
            findViewById(R.id.toggle_notifications).setEnabled(false);

            waitAndEnable();
        }

        boolean notifications_enabled = prefs.getBoolean("notifications_enabled",true);

        // The listener is attached only after this, so setting the initial state does not trigger
        // a registration.
        if (notifications_enabled){
            toggle_notifications.setChecked(true);
        }


        toggle_notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if(isChecked){
                    // Stored first: the registration reads it on its own thread.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("notifications_enabled", true);
                    editor.commit();

                    // Enabling registers through ADMNotifications on Amazon devices and through
                    // Notifications otherwise.
                    if(Utils.isAmazon())
                    {
                        Utils.log_i("SETTINGS", "registering in settings");
                        ADMNotifications.registerDevice(activity);
                    }else
                        Notifications.forceRegistrationSend(activity);
                }
                else
                {

                    // Disabling always goes through Notifications.deleteRegistration, with no
                    // Amazon branch; the stored timestamp is what lets a reopened screen keep the
                    // lockout.
                    Notifications.deleteRegistration(activity);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("notifications_enabled", false);
                    editor.putLong("notification_disabled_time",System.currentTimeMillis());
                    editor.commit();

                    findViewById(R.id.setting_notifications).setEnabled(false);
                    findViewById(R.id.toggle_notifications).setEnabled(false);

                    Toast.makeText(activity, R.string.unregistering_notifications, Toast.LENGTH_LONG).show();

                    waitAndEnable();
                }
            }
        });
    }

    private void waitAndEnable(){

        // Created on the UI thread, from onCreate or the toggle listener, so the delayed runnable
        // also runs there; a failure to re-enable the views is only logged.
        enabling_handler = new Handler();
        enabling_handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                try {

                    findViewById(R.id.setting_notifications).setEnabled(true);
                    findViewById(R.id.toggle_notifications).setEnabled(true);

                } catch (Exception e) {

                    Utils.log_e("Settings", "Handler failed to activate notification button");
                }

            }
        }, DISABLED_SEC * 1000);

    }

    /**
     * Uses the same key and default as the toggle, so a preference that was never set reads as
     * enabled.
     */
    public static boolean areNotificationsEnabled(Context context){

        return PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean("notifications_enabled",true);
    }

	/**
	 * Sets the sending feedback setting layout
	 * @param context the activity's context
	 */
	private void setFeedbackSetting(final Context context) {

		findViewById(R.id.setting_sendfeedback).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// MenuItems.feedback receives the feedback label, the app name and the
				// send-feedback text from resources.
				MenuItems.feedback(context, context.getString(R.string.feedback), context.getString(R.string.app_name), context.getString(R.string.send_feedback));
			}
		});
	}

	/**
	 * Sets the rate us setting layout
	 * @param context the context of the activity (useful to get a string)
	 */
	private void setRateSetting(final Context context) {
		((TextView)findViewById(R.id.text_rate)).setText(context.getString(R.string.rate_verb)+" "+context.getString(R.string.app_name));

		findViewById(R.id.setting_rate).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					Intent marketLaunch = new Intent(Intent.ACTION_VIEW);

					String market = Constants.MarketUrl;
					// The store link is Constants.MarketUrl followed by the package_name string; a
					// launch failure is only logged.
					Uri marketUri = Uri.parse(market+context.getString(R.string.package_name));
					marketLaunch.setData(marketUri);
					startActivity(marketLaunch);
				} catch (Exception e) {
					Utils.log_e("market", "Error launching market app");
				}
			}
		});
	}

	/**
	 * Sets the like us in facebook setting layout
     * @param context the context of the activity (useful to get a string)
	 */
	private void setLikeUsSetting(final Context context) {

        if(!hasFbPage) {
            // GONE removes the row from the layout rather than leaving an empty gap.
            findViewById(R.id.setting_likeus).setVisibility(View.GONE);
        } else {

            findViewById(R.id.setting_likeus).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.facebook_page)));
                    startActivity(browserIntent);
                }
            });
        }
	}

	/**
	 * Sets the get full version setting layout
	 * @param context the context of the activity (useful to get a string)
	 */
	private void setFullVersionSetting(final Context context) {

		findViewById(R.id.setting_fullversion).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent marketLaunch = new Intent(Intent.ACTION_VIEW);

					String market = Constants.MarketUrl;
					// Same as the rate link but with "full" appended, e.g. package
					// "com.example.app" gives "...com.example.appfull".
					Uri marketUri = Uri.parse(market + context.getString(R.string.package_name) + "full");
					marketLaunch.setData(marketUri);
					startActivity(marketLaunch);
				} catch (Exception e) {
					Utils.log_e("market", "Error launching market app");
				}
			}
		});
	}
	
	/**
	 * Hide the get full version link
	 */
	private void hideFullVersionSetting(){
		findViewById(R.id.setting_fullversion).setVisibility(View.GONE);
	}

	/**
	 * Sets the clear cache setting layout
	 * @param activity the activity used to clear the cache
	 */
	private void setClearCacheSetting(final Activity activity) {

		findViewById(R.id.setting_clearcache).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Delegates to MenuItems.clearCache with the activity and the confirmation text.
				MenuItems.clearCache(activity, activity.getString(R.string.cache_cleared));
			}
		});
	}

}
