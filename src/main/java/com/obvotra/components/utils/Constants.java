/*
 * Holds shared settings as static fields: log-level flags, integer size values, per-app id strings
 * for each store, store URI prefixes with the store links built from them, web page addresses, and
 * the base and paths of the JSON query endpoints. Most values are final compile-time constants.
 * The market prefixes and icon are plain statics that can be reassigned, but the composed links
 * were already built from the prefix values when the class was initialized.
 */
package com.obvotra.components.utils;

import android.os.Build;

import com.obvotra.components.R;

public class Constants {
	
	//general parameters
	
	public static final boolean DEBUG = false;
	/**
	 * These are per-level logging switches. With these values, only ERROR is true.
	 */
	public static final boolean INFO = false;
	public static final boolean WARNING = false;
	public static final boolean ERROR = true;
	
	//file information
	
	public static final int SizeLD = 500;
	/**
	 * The sizes rise strictly, from SizeLD at 500 through SizeNormal, SizeBig and SizeHD to
	 * SizeEnourmous at 3000.
	 */
	public static final int SizeNormal = 700;
	public static final int SizeBig = 1000;
	public static final int SizeHD = 1920;
	public static final int SizeEnourmous = 3000;
	
	/**
	 * The ids are Strings, not ints, so compare them with equals. Base, full and development
	 * variants each carry their own value.
	 */
	public static final String android_photomontager = "8";
	public static final String android_photomontager_development = "10";
	public static final String android_photomontager_full = "9";
	
	public static final String android_superphoto_development = "13";
	public static final String android_superphoto = "11";
	public static final String android_superphoto_full = "12";

	public static final String android_pixanimator_development = "15";	
	public static final String android_pixanimator = "14";
	
	public static final String android_photofacer_development = "18";	
	public static final String android_photofacer = "16";
	public static final String android_photofacer_full = "17";
	
	public static final String android_paintle_development = "21";	
	public static final String android_paintle = "19";
	public static final String android_paintle_full = "20";
		
	public static final String android_superbanner_development = "7";	
	public static final String android_superbanner = "5";
	public static final String android_superbanner_full = "6";
	
	/**
	 * Each full variant here has the same value as its base, so the two cannot be told apart by
	 * id.
	 */
	public static final String amazon_photomontager = "47";	
	public static final String amazon_photomontager_full = "47";
	
	public static final String amazon_superphoto = "45";	
	public static final String amazon_superphoto_full = "45";

	/**
	 * The value "0" is shared by two app pairs, so it does not pick out a single app.
	 */
	public static final String amazon_pixanimator = "0";	
	public static final String amazon_pixanimator_full = "0";
	
	public static final String amazon_photofacer = "46";	
	public static final String amazon_photofacer_full = "46";
	
	public static final String amazon_superbanner = "44";	
	public static final String amazon_superbanner_full = "44";
	
	public static final String amazon_paintle = "0";	
	public static final String amazon_paintle_full = "0";
	
	/**
	 * Because this is a final boolean literal, the compiler resolves any branch on it at compile
	 * time; changing it needs a rebuild.
	 */
	public static final boolean marketIsAmazon = false;
	
	/**
	 * Unlike the ids above, these are not final and can be reassigned while the app runs.
	 */
	public static String ManufacturerAmazon = "Amazon";
	public static String ManufacturerGoogle = "Google Play";
	
	public static String GoogleAppMarketSearch = "market://search?q=";
	public static String GoogleAppMarketDetails = "market://details?id=";
	public static String AmazonAppMarket = "amzn://apps/android?p=";
	public static String AmazonAppMarketSearch = "amzn://apps/android?s=";

	/**
	 * These default to the Google Play prefixes. The Amazon prefixes are declared alongside them
	 * for when they are swapped.
	 */
	public static String MarketUrl = GoogleAppMarketDetails;
	public static String MarketSearch = GoogleAppMarketSearch;
	
	/**
	 * Refers to a drawable in this module's R class. It is not final, so it can be switched
	 * together with the market prefixes.
	 */
	public static int marketIcon = R.drawable.playandroid;
	
	/**
	 * Each link is MarketUrl followed by a package name, fixed when the class is initialized.
	 * Reassigning MarketUrl later does not change these.
	 */
	public static final String MarketPhotoMontager = MarketUrl+"com.photomontager";
	public static final String MarketPhotoMontagerFull = MarketUrl+"com.photomontagerfull";
	public static final String MarketSuperPhoto = MarketUrl+"com.superphoto";
	public static final String MarketSuperPhotoFull = MarketUrl+"com.superphotofull";
	public static final String MarketPixAnimator = MarketUrl+"com.obvotra.pixanimator";
	public static final String MarketPhotoFacer = MarketUrl+"com.photofacer";
	public static final String MarketPhotoFacerFull = MarketUrl+"com.photofacerfull";
	public static final String MarketSuperBanner = MarketUrl+"com.superbanner";
	public static final String MarketBrisaTix = MarketUrl+"com.brisatix";
	public static final String MarketPaintle = MarketUrl+"com.paintle";
	public static final String MarketPaintleFull = MarketUrl+"com.paintlefull";
		
	
	/**
	 * Read once when the class is initialized. Ads compares it against 8 to decide whether to do
	 * anything.
	 */
	public static final int SDK = Build.VERSION.SDK_INT;

    public static final boolean NOTFULL = false;
		
	public static final String GIMP = "http://www.gimp.org/";
	public static final String ImageMagick = "http://www.imagemagick.org/script/index.php";
	public static final String GMIC = "http://gmic.sourceforge.net/";
    public static final String ServerPage = "http://go.photoapps.example";
    public static final String PolicyPage = "http://photoapps.example/privacy.html";
	
	public static final String PhotoMontagerVideoTutorial = "http://www.youtube.com/watch?v=C7dJBaJCZRk";
	public static final String PhotoFacerVideoTutorial = "http://www.youtube.com/watch?";
	public static final String SuperPhotoVideoTutorial = "http://www.youtube.com/watch?";
	public static final String SuperBannerVideoTutorial = "http://www.youtube.com/watch?";

	//online JSON queries to get the information
    public static final String ApiUrlJson = "http://api.photoapps.example/json/";
	/**
	 * Each query value is the base plus a path. Favorites appends an item id, then "?lang=" and
	 * the locale, to the query it is given. For example, QueryPhotoFacer with id "12" becomes the
	 * base followed by "get_face/12?lang=" and the locale. OtherAppsURL ends at "app=", so a value
	 * is appended after it.
	 */
	public static final String OtherAppsURL = ApiUrlJson + "other_apps/1?app=";
	public static final String QuerySuperBanner = ApiUrlJson + "get_sb/";
	public static final String QueryPhotoMontager = ApiUrlJson + "get/";
	public static final String QueryPhotoFacer = ApiUrlJson + "get_face/";
	public static final String QuerySuperPhoto = ApiUrlJson + "get_effect/";
	public static final String QueryPixAnimator = ApiUrlJson + "get_pixanimator/";
}
