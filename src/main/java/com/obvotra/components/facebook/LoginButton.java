/*
 * A button that logs in to Facebook when the session is invalid and logs out when it is valid. Its
 * label follows the session state. A login is saved to FbSessionStore and tells SessionEvents
 * listeners. A logout clears the store and sends begin and finish events around the logout.
 */
package com.obvotra.components.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.android.Facebook;
import com.obvotra.components.R;

/**
 * Logs in to Facebook when logged out and out when logged in, telling SessionEvents and keeping
 * the session in FbSessionStore.
 */
public class LoginButton extends Button {

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must be called before the button is usable: it sets the label and the only click handler.
	 */
	public void init(final Activity activity, final Facebook fb) {
		setText(fb.isSessionValid() ? R.string.fb_log_out : R.string.fb_log_in);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checked on each click, not at init, so the button acts on the current session.
				if (fb.isSessionValid()) {
					SessionEvents.onLogoutBegin();
					fb.logout(activity);
					FbSessionStore.clear(activity);
					setText(R.string.fb_log_in);
					SessionEvents.onLogoutFinish();
				} else {
					fb.authorize(activity, new Facebook.DialogListener() {
						public void onComplete(Bundle values) {
							// Stored before listeners hear of the login, so a listener that
							// restores from FbSessionStore sees the new token.
							FbSessionStore.save(fb, activity);
							setText(R.string.fb_log_out);
							SessionEvents.onLoginSuccess();
						}
					});
				}
			}
		});
	}
}
