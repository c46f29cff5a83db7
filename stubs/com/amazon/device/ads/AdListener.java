// Stand-in for Amazon Mobile Ads' AdListener.
package com.amazon.device.ads;

public interface AdListener {
	void onAdLoaded(AdLayout layout, AdProperties properties);
	void onAdFailedToLoad(AdLayout layout, AdError error);
	void onAdExpanded(AdLayout layout);
	void onAdCollapsed(AdLayout layout);
}
