/*
 * Connectivity helpers: a query of the active network, and a one-button dialog that screens show
 * when that query finds none.
 */
package com.obvotra.components.internet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obvotra.components.R;

public class InternetUtils {

	public static boolean isInternetOn(Context c) {
		NetworkInfo info = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active, which counts as offline.
		return info != null && info.isConnected();
	}

	public static void showNoInternetDialog(Activity a) {
		// The OK button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(a)
				.setTitle(R.string.no_internet_title)
				.setMessage(R.string.no_internet_message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
