/*
 * Shared licence callback: a screen stores itself in activity, then calls check_license, and the
 * answer lands in allow or dontAllow. Both use that field, so it must be set before the check
 * starts.
 */
package com.obvotra.components.license;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.obvotra.components.R;
import com.obvotra.components.dialogs.GenericAlertDialog;
import com.obvotra.components.utils.Utils;

/**
 * Asks the licence server; a licence unlocks activity, a refusal is told to the user.
 */
public class License implements LicenseCheckerCallback {

	private static License instance;

	public Licenser activity;

	public static License getInstance() {
		if (instance == null)
			instance = new License();
		return instance;
	}

	public void check_license() {
		new LicenseChecker().checkAccess(this);
	}

	public void allow(int reason) {
		// Called on whatever thread delivers the answer.
		activity.enableActivity();
	}

	public void dontAllow(int reason) {
		Utils.log_e("License", "no licence, reason " + reason);
		// Captured so the dialog goes to the screen that was set when the refusal arrived, even if
		// the field changes before the runnable runs.
		final Licenser a = activity;
		a.runOnUiThread(new Runnable() {
			public void run() {
				GenericAlertDialog.alert(a.getString(R.string.app_name), a.getString(R.string.license_refused), a);
			}
		});
	}
}
