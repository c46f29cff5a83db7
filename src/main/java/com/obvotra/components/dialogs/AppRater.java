/*
 * Asks the user to rate the app once it has been launched LAUNCHES times and DAYS days have passed
 * since the first counted launch. The count and first-launch time live in the "apprater"
 * preferences and are updated on every call. Rate and Never stop all further prompts, and Later
 * resets the count and date so the wait starts over.
 */
package com.obvotra.components.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obvotra.components.R;
import com.obvotra.components.utils.Constants;

/**
 * Asks for a market rating once the app has run LAUNCHES times over at least DAYS days.
 */
public class AppRater {

	private static final int DAYS = 3;
	private static final int LAUNCHES = 7;

	/**
	 * Call once per launch: every call counts as a launch, even when no dialog is shown.
	 */
	public void app_launched(final Context context, String appName, final String packageName) {
		final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("dontshowagain", false))
			return;
		long now = System.currentTimeMillis();
		long first = prefs.getLong("date_firstlaunch", 0);
		// Counts this launch, so the first call stores 1.
		long launches = prefs.getLong("launch_count", 0) + 1;
		// A stored 0 means no first launch is recorded yet, either the first run or after Later
		// cleared it.
		if (first == 0)
			first = now;
		prefs.edit().putLong("launch_count", launches).putLong("date_firstlaunch", first).commit();
		// Shown only on the 7th or later launch and no sooner than 3 days (259,200,000 ms) after
		// the first; with seven launches on day one the prompt waits until day three.
		if (launches < LAUNCHES || now < first + DAYS * 24L * 60 * 60 * 1000)
			return;

		String rate = context.getString(R.string.rate_verb) + " " + appName;
		new AlertDialog.Builder(context)
				.setTitle(rate)
				.setMessage(context.getString(R.string.apprater_message, appName))
				.setPositiveButton(rate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).commit();
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.MarketUrl + packageName)));
					}
				})
				.setNeutralButton(R.string.apprater_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Removing both keys starts a new cycle: the next call stores itself as
						// the first launch with a count of 1.
						prefs.edit().remove("launch_count").remove("date_firstlaunch").commit();
					}
				})
				.setNegativeButton(R.string.apprater_never, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).commit();
					}
				})
				.show();
	}
}
