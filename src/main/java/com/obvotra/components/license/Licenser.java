/*
 * Base class for screens gated by License: they assign themselves to
 * License.getInstance().activity, start the check, and unlock their UI in enableActivity.
 */
package com.obvotra.components.license;

import android.support.v7.app.ActionBarActivity;

/**
 * An activity that stays locked until License finds a licence and calls enableActivity.
 */
public abstract class Licenser extends ActionBarActivity {

	public abstract void enableActivity();
}
