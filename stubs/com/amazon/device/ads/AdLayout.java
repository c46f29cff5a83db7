// Stand-in for Amazon Mobile Ads' AdLayout: an empty view whose loads always fail, so callers fall back.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdLayout extends View {

	private AdListener listener;

	public AdLayout(Activity activity, AdSize adSize) {
		super(activity);
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdTargetingOptions options) {
		// Always reports failure, on a later turn of the main looper, where the real view fetches
		// an ad.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onAdFailedToLoad(AdLayout.this, new AdError("No ad available"));
			}
		});
	}
}
