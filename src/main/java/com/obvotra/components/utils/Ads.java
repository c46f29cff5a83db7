/*
 * Shows banner and interstitial ads from the Google Mobile Ads and Amazon Mobile Ads SDKs. Every
 * method does nothing, or returns null, when Constants.SDK is 8 or lower. The one interstitial
 * lives in a static field that createGoogleInsterstitial sets and that displayInterstitial and the
 * default listener then read. Banner methods build an ad view, add it to a LinearLayout found by
 * resource id, request an ad and return the view so the caller can later pass it to removeAd. When
 * an Amazon banner fails to load, its listener empties the container and shows a Google banner
 * there instead.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Ads {

	/**
	 * Null until createGoogleInsterstitial runs. displayInterstitial and the default listener
	 * dereference it without a null check, so that call must come first.
	 */
	private static InterstitialAd mInterstitialAd;

	/**
	 * Returns a listener that shows the interstitial as soon as its load completes, or null on API
	 * 8 and lower.
	 */
	public static AdListener createDefaultListener() {
		if (Constants.SDK > 8) {
			return new AdListener() {
				@Override
				public void onAdLoaded() {
					if (mInterstitialAd.isLoaded()) {
						mInterstitialAd.show();
					}
				}
			};
		}
		else
			return null;
	}

	/**
	 * Each call builds a new interstitial and drops the old one from the shared field. The request
	 * adds the emulator as a test device, and the listener is attached before loadAd so it
	 * receives this load's callbacks.
	 */
	public static void createGoogleInsterstitial(Context context, String interstitial_ad, AdListener listener) {
		if (Constants.SDK > 8) {
			mInterstitialAd = new InterstitialAd(context);
			mInterstitialAd.setAdUnitId(interstitial_ad);
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			mInterstitialAd.setAdListener(listener);
			mInterstitialAd.loadAd(adRequest);
		}
	}

	/**
	 * Shows the ad only if its load has finished; otherwise the call does nothing and no later
	 * show is queued.
	 */
	public static void displayInterstitial() {
		if (Constants.SDK > 8) {
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			}
		}
	}
	/**
	 * Adds a smart banner to the container and makes the container visible. Keep the returned view
	 * to pass to removeAd.
	 */
	public static AdView showAd(Activity act, String interstitial_adview, int resource_layout) {
		if (Constants.SDK > 8) {
			AdView view = new AdView(act);
			view.setAdUnitId(interstitial_adview);
			view.setAdSize(AdSize.SMART_BANNER);
			LinearLayout layout = (LinearLayout) act.findViewById(resource_layout);
			layout.setVisibility(View.VISIBLE);
			layout.addView(view);
			view.loadAd(new AdRequest.Builder().build());
			return view;
		}
		else
			return null;
	}

	/**
	 * Removes every child of the container, not only this ad. A null layout or view is skipped, so
	 * passing a null view just empties the container.
	 */
	public static void removeAd(Activity act, int resource_layout, AdView view) {
		if (Constants.SDK > 8) {
			LinearLayout layout = (LinearLayout) act.findViewById(resource_layout);
			if(layout != null)
				layout.removeAllViews();
			if (view != null)
				view.destroy();
		}
	}

	/**
	 * Google ad
	 */


	public static AdView showAdGoogle(Activity act, int resource_layout, String interstitial_adview, AdSize adsize) {
		// Like showAd, but the caller picks the size. adWidth and size are only written to the log
		// and do not affect the ad.
		if (Constants.SDK > 8) {
			AdView view = new AdView(act);
			view.setAdUnitId(interstitial_adview);
			view.setAdSize(adsize);
			DisplayMetrics metrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int adWidth = metrics.widthPixels;

			// On a landscape device where Utils.isAmazon() holds, the first view is replaced by a
			// fresh one with the same unit id. That view gets its size only from the setAdSize
			// call inside the try block.
			if (Utils.isLandscape(act.getApplicationContext()) && Utils.isAmazon()){
				adWidth = metrics.widthPixels;
				view = new AdView(act);
				view.setAdUnitId(interstitial_adview);
			}

			LinearLayout layout = (LinearLayout) act.findViewById(resource_layout);
			layout.setVisibility(View.VISIBLE);
			int size = Utils.getWidthOverrided(act.getWindowManager().getDefaultDisplay());
			Utils.log_i("showAd", "ad width " + adWidth + " screen size " + size);
			try {layout.addView(view);
				view.loadAd(new AdRequest.Builder().build());
				view.setAdSize(adsize);}
			catch (Exception e){
				Utils.log_e("GoogleShowAd", "exception showing ad");
				Utils.log_printStackTrace(e);
			}

			return view;
		}
		else
			return null;
	}

	/**
	 * The width of the view_resource view, when that view exists, only changes the logged adWidth.
	 */
	public static AdView showAdGoogle(Activity act, int view_resource, int resource_layout, String interstitial_adview) {
		if (Constants.SDK > 8) {
			AdView view = new AdView(act);
			view.setAdUnitId(interstitial_adview);
			view.setAdSize(AdSize.SMART_BANNER);
			DisplayMetrics metrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int adWidth = metrics.widthPixels;
			View e = act.findViewById(view_resource);
			if (e != null)
				adWidth = e.getWidth();

			if (Utils.isLandscape(act.getApplicationContext()) && Utils.isAmazon()){
				adWidth = metrics.widthPixels;
				view = new AdView(act);
				view.setAdUnitId(interstitial_adview);
			}

			LinearLayout layout = (LinearLayout) act.findViewById(resource_layout);
			int size = Utils.getWidthOverrided(act.getWindowManager().getDefaultDisplay());
			Utils.log_i("showAd", "ad width " + adWidth + " screen size " + size);
			try {
				layout.addView(view);
				view.loadAd(new AdRequest.Builder().build());
			}
			catch (Exception e2){
				Utils.log_e("GoogleShowAd", "exception showing ad");
				Utils.log_printStackTrace(e2);
			}
			// Made visible after the attempt, so the container is shown even when adding or
			// loading failed.
			layout.setVisibility(View.VISIBLE);
			return view;
		}
		else
			return null;
	}
	/**
	 * Unlike the other banner methods, this leaves the container's visibility as it is.
	 */
	public static AdView showAdGoogleSmallCenter(Activity act, int view_resource, int resource_layout, String interstitial_adview) {
		if (Constants.SDK > 8) {
			AdView view = new AdView(act);
			view.setAdUnitId(interstitial_adview);
			view.setAdSize(AdSize.SMART_BANNER);

			LinearLayout layout = (LinearLayout) act.findViewById(resource_layout);
			try {
				layout.addView(view);
				view.loadAd(new AdRequest.Builder().build());
			}
			catch (Exception e){
				Utils.log_e("GoogleShowAd", "exception showing ad");
				Utils.log_printStackTrace(e);
			}
			return view;
		}
		else
			return null;
	}

	/**
	 * Amazon ad
	 */

	public static void registerAmazonApp(Activity act, String amazonAppKey){
		// The app key must be set before registerApp so that registration uses it.
		if (Constants.SDK > 8){
			Utils.log_i("Amazon Mobile", "entering ad registration");
			AdRegistration.setAppKey(amazonAppKey);
			AdRegistration.registerApp(act.getApplicationContext());
		}
	}

	public static AdLayout showAdAmazon(Activity act, int view_res, int resource_layout, String id_ad){
		if (Constants.SDK > 8) {

			com.amazon.device.ads.AdSize adSize = com.amazon.device.ads.AdSize.SIZE_728x90;

			// The 728x90 size is used in landscape and the 300x50 size in portrait.
			if (!Utils.isLandscape(act.getApplicationContext())){
				adSize = com.amazon.device.ads.AdSize.SIZE_300x50;
			}
			AdLayout adLayout = new AdLayout(act, adSize);
			// falls back to a Google ad when the Amazon ad fails to load
			showAdAmazonListener listener = new showAdAmazonListener(act, resource_layout, view_res, id_ad);
			adLayout.setListener(listener);
			LinearLayout layout = (LinearLayout) act.findViewById(resource_layout);
			layout.setVisibility(View.VISIBLE);
			layout.addView(adLayout);
			adLayout.loadAd(new AdTargetingOptions());

			return adLayout;
		}
		else
			return null;
	}

	/**
	 * Keeps the arguments needed to rebuild a Google banner in the same container after the Amazon
	 * ad fails.
	 */
	static class showAdAmazonListener implements com.amazon.device.ads.AdListener{

		private int resource_layout;
		private int view_resource;
		private String ad_id;
		private Activity act;

		/**
		 * Takes the layout id before the view id, the reverse of showAdAmazon's parameter order.
		 */
		public showAdAmazonListener(Activity act, int resource_layout, int view_resource, String ad_id){
			super();
			this.resource_layout = resource_layout;
			this.view_resource = view_resource;
			this.ad_id = ad_id;
			this.act  = act;
		}

		/**
		 * The last fallback banner, null until the first failure.
		 */
		AdView googlead;

		/**
		 * Only load failures are handled; this and the other callbacks do nothing.
		 */
		@Override
		public void onAdCollapsed(AdLayout arg0) {

		}

		@Override
		public void onAdExpanded(AdLayout arg0) {

		}

		@Override
		public void onAdFailedToLoad(AdLayout arg0, AdError arg1) {
			// Clearing the container also removes the failed Amazon AdLayout. On a repeat failure,
			// the previous fallback banner is destroyed before a new one is made.
			removeAd(act, resource_layout, googlead);
			googlead = showAdGoogle(act, view_resource, resource_layout, ad_id);
		}

		@Override
		public void onAdLoaded(AdLayout arg0, AdProperties arg1) {

		}

	}

}
