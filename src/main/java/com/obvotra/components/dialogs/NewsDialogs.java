/*
 * Shows the news dialog through Notifications and then stores the app version, so
 * showDialogAfterUpdate runs before the stored version changes.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;

import com.obvotra.components.R;
import com.obvotra.components.notifications.Notifications;

/**
 * Shows what is new once after an update, then records the current version.
 */
public class NewsDialogs {

	public void showNews(Activity act) {
		Notifications.showDialogAfterUpdate(act, act.getString(R.string.news_title), act.getString(R.string.news_message));
		Notifications.storeAppVersion(act);
	}
}
