/*
 * Manages the device's cloud-messaging registration: getting a registration id, reporting it to
 * the app's backend, and removing it when the user turns notifications off. All state is static.
 * registerDevice, forceRegistrationSend and deleteRegistration save the context and activity that
 * the background runnables and helpers later read, so one of them must run first. A preferences
 * file named after the package holds the id, the app version it was saved under, and yes/no flags
 * for backend confirmation of registration and removal. Each backend call is a GET followed by an
 * is_registered lookup, and the JSON value 'found' in that lookup decides success.
 */
package com.obvotra.components.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obvotra.components.dialogs.GenericAlertDialog;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.license.Security;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to handle the registration of the devices for notifications
 *
 */
public class Notifications {
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    static GoogleCloudMessaging gcm;
    static Context context;
    static String regid;
    static TextView mDisplay;
    static AtomicInteger msgId = new AtomicInteger();
    static final String TAG="GCMNotifications";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public final static String EXTRA_MESSAGE = "message";
    public final static String PROPERTY_REG_ID = "registration_id";
    private static Activity activity;
    private static boolean notif_enabled;

    /**
     * registerDevice posts this to the UI thread, so the AsyncTask is created and executed there.
     */
    private static Runnable asyncRegister = new Runnable() {
        public void run() {
            registerInBackground();
        }
    };

    /**
     * Used when an id is stored but was never confirmed. It resends the static regid and sets the
     * confirmation flag on success, without rewriting the stored id.
     */
    private static Runnable registerToServer = new Runnable() {
        public void run() {
            boolean correct = sendRegistrationIdToBackend(context, regid);
            if(correct)
                confirmRegistration();
        }
    };

    /**
     * Resends a valid stored id, or falls back to a full registerDevice when none is valid.
     * storeRegistrationId resets the confirmation flag to no, so it must run before
     * confirmRegistration, or the yes would be overwritten.
     */
    static Runnable RegistrationSend = new Runnable(){
        public void run() {
            String reg_id = getRegistrationId(context);
            if (reg_id.equals("")) {
                registerDevice(activity);
            } else {
                boolean correct = sendRegistrationIdToBackend(context, reg_id);
                storeRegistrationId(context, reg_id);
                if(correct)
                    confirmRegistration();
            }
        }
    };

    /**
     * Does nothing when getRegistrationId returns empty, which includes an id saved under another
     * app version. The local id is cleared even if the backend removal failed; only the
     * confirmation flag reflects the backend result.
     */
    static Runnable UnregistrationSend = new Runnable() {
        public void run() {
            String reg_id = getRegistrationId(context);
            if(!reg_id.equals("")) {
                boolean correct = deleteRegistrationIdInBackend(reg_id);
                deleteStoredRegistrationId(context);
                if(correct)
                    confirmUnregistration();
            }
        }
    };

    /**
     * Returns true only for SUCCESS. A user-recoverable problem shows the platform's error dialog
     * through runOnUiThread, so callers may be on a worker thread; any other result is only
     * logged. Both failure cases return false.
     */
    public static boolean checkPlayServices(Activity act) {
        final Activity a = act;
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(a);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                act.runOnUiThread (new Runnable() {
                    public void run() {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, a,
                                PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                });
            } else {
                Utils.log_e(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    public static void registerDevice(Activity act) {
        context = act.getApplicationContext();
        activity = act;
        // With notifications turned off, a stored valid id is removed from the backend instead of
        // a registration being made.
        notif_enabled = com.obvotra.components.activities.Settings.areNotificationsEnabled(context);

        if(!notif_enabled) {
            regid = getRegistrationId(context);
            if(!regid.equals("")) {
                deleteRegistration(activity);
            }
        } else if(checkPlayServices(act)) {
            gcm = GoogleCloudMessaging.getInstance(act);
            regid = getRegistrationId(context);

            // No valid id means a full asynchronous registration; a valid but unconfirmed id is
            // only resent; a valid and confirmed id needs no work.
            if (regid.equals("")) {
                act.runOnUiThread(asyncRegister);
            } else if(notif_enabled && !confirmationIsRegistered()){
                new Thread(registerToServer).start();
            }
        } else {
            Utils.log_e(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Returns the stored id only if it was saved under the current app version. For example, an id
     * saved at version 41 with the app now at 42 gives an empty result, and a new registration
     * follows.
     */
    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.equals("")) {
            Utils.log_i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Utils.log_i(TAG, "App version changed.");
            return "";
        }
        Utils.log_i(TAG, "Registration id found");
        return registrationId;
    }

    /**
     * The stored version must exist, not MIN_VALUE, and be lower than the current one: stored 41
     * with current 42 shows the dialog, while a first install or a downgrade shows nothing.
     * Calling storeAppVersion first makes the two equal, and no dialog appears.
     */
    public static void showDialogAfterUpdate(Context context, String title, String message) {
        SharedPreferences prefs = getGCMPreferences(context);
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        Utils.log_d(TAG, "registered version " + registeredVersion + " this version " + currentVersion);
        if(registeredVersion != Integer.MIN_VALUE && registeredVersion < currentVersion) {
            GenericAlertDialog.alert(title, message, context);
        }
    }

    /**
     * getRegistrationId compares against this same key, so writing a newer version here makes an
     * id saved under an older version count as valid again.
     */
    public static void storeAppVersion(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if(registeredVersion != currentVersion) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PROPERTY_APP_VERSION, currentVersion);
            editor.commit();
        }
    }

    /**
     * Preferences file named after the package.
     */
    static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Wraps a failed lookup of the app's own package in an unchecked RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * A SecurityException or IOException from register returns before anything is stored, so the
     * next registerDevice still finds no id and tries again.
     */
    private static void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                try {
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered";
                    Utils.log_i(TAG, "Device registered");

                } catch (SecurityException securityException) {
                    Utils.log_printStackTrace(securityException);
                    Utils.log_d(TAG, "Security exception " + msg);
                    return "";
                } catch (IOException io) {
                    Utils.log_printStackTrace(io);
                    Utils.log_d(TAG, "IO exception " + msg);
                    return "";
                }

                // Send the regID to the backend and persist it.
                try {
                    // Storing comes after the backend call and before confirmation, because
                    // storing resets the flag to no. Any exception becomes the returned message,
                    // which onPostExecute only logs.
                    boolean correct = sendRegistrationIdToBackend(context, regid);
                    storeRegistrationId(context, regid);
                    if (correct)
                        confirmRegistration();
                }catch(Exception ex){
                    msg = "Error :" + ex.getMessage();
                    Utils.log_e("notif", "error: "+ex.getMessage());
                }

                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Utils.log_d(TAG, "MSG " + msg);
            }
        }.execute(null, null, null);
    }

    /**
     * The status of the create request is only logged; the return value is true only when the
     * follow-up lookup answers with found set to true.
     */
    private static boolean sendRegistrationIdToBackend(Context context, String regID) {
        HttpClient client = new DefaultHttpClient();

        String base_url = "https://assets.backend.example/devices/create_mobile/1";
        // The token is the SDK level padded to two digits, an underscore and the hashed device id,
        // for example 09_ followed by the hash on SDK 9; deleteRegistrationIdInBackend builds it
        // the same way.
        String device_token = String.format("%02d", Build.VERSION.SDK_INT) + "_" + generateDeviceId();
        String device = (Build.MANUFACTURER + "-" + Build.MODEL).replaceAll(" ", "-");
        String platform = "android";
        String app_id = getAppId(context.getPackageName());
        String lang = Utils.getLocale(context);

        int version = 0;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.log_e(TAG, "package info problem");
        }

        // Values are joined without URL encoding, so a character that is illegal in a URI makes
        // new URI throw URISyntaxException, which is logged and returns false.
        String uri =
                base_url + "?device_token=" + device_token +
                        "&device=" + device +
                        "&platform=" + platform +
                        "&app_id=" + app_id +
                        "&version=" + version +
                        "&lang=" + lang +
                        "&reg_id=" + regID;

        Utils.log_i(TAG, "uri " + base_url);
        try {
            URI website = new URI(uri);
            HttpGet request = new HttpGet();
            request.setURI(website);
            HttpResponse response = client.execute(request);
            if(response!=null){
                Utils.log_i(TAG, "register response code " + response.getStatusLine().getStatusCode());
                Utils.log_i(TAG, "register response " + response.getAllHeaders().toString());
            }

            String check_url = "https://assets.backend.example/devices/is_registered";
            String checkuri =
                    check_url + "/" + regID + "/" + device_token;
            XmlLoader loader = new XmlLoader(activity);
            String check = loader.getXml(checkuri);
            try {
                // A body that is not JSON, or that has no boolean found, throws JSONException and
                // falls through to false.
                JSONObject json = new JSONObject(check);
                if(json != null) {
                    boolean register = json.getBoolean("found");
                    if (register) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                Utils.log_printStackTrace(e);
            }
        } catch (URISyntaxException e) {
            Utils.log_printStackTrace(e);
        } catch (ClientProtocolException e) {
            Utils.log_printStackTrace(e);
        } catch (IOException e) {
            Utils.log_printStackTrace(e);
        }
        return false;
    }

    /**
     * Mirrors the send path: a GET to the delete endpoint, then success only when the lookup
     * reports found as false.
     */
    private static boolean deleteRegistrationIdInBackend(String regID) {
        HttpClient client = new DefaultHttpClient();

        String base_url = "https://assets.backend.example/devices/delete_mobile/1";

        String uri = base_url + "?reg_id=" + regID;

        try {
            URI website = new URI(uri);
            HttpGet request = new HttpGet();
            request.setURI(website);
            HttpResponse response = client.execute(request);
            if(response!=null){
                Utils.log_i(TAG, "delete response code " + response.getStatusLine().getStatusCode());
                Utils.log_i(TAG, "delete response " + response.getAllHeaders().toString());
            }

            String check_url = "https://assets.backend.example/devices/is_registered";
            String device_token = String.format("%02d", Build.VERSION.SDK_INT) + "_" + generateDeviceId();
            String checkuri =
                    check_url + "/" + regID + "/" + device_token;
            XmlLoader loader = new XmlLoader(activity);
            String check = loader.getXml(checkuri);
            try {
                JSONObject json = new JSONObject(check);
                if(json != null) {
                    boolean register = json.getBoolean("found");
                    if (!register) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                Utils.log_printStackTrace(e);
            }
        } catch (URISyntaxException e) {
            Utils.log_printStackTrace(e);
        } catch (ClientProtocolException e) {
            Utils.log_printStackTrace(e);
        } catch (IOException e) {
            Utils.log_printStackTrace(e);
        }
        return false;
    }

    /**
     * Saves the context and activity that RegistrationSend reads, then runs it on a new thread.
     */
    public static void forceRegistrationSend(Activity act) {
        context = act.getApplicationContext();
        activity = act;
        new Thread(RegistrationSend).start();
    }

    public static void deleteRegistration(Activity act) {
        context = act.getApplicationContext();
        activity = act;
        new Thread(UnregistrationSend).start();
    }

    /**
     * Flags are stored as the strings yes and no; the confirmation readers treat anything but yes,
     * including a missing key, as no.
     */
    protected static void confirmRegistration() {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("IS_REGISTERED_CONFIRMATED", "yes");
        Utils.log_d(TAG, "registration confirmed");
        editor.commit();
    }

    protected static void confirmUnregistration() {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("IS_UNREGISTERED_CONFIRMATED", "yes");
        Utils.log_d(TAG, "unregistration confirmed");
        editor.commit();
    }

    protected static boolean confirmationIsRegistered() {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registered = prefs.getString("IS_REGISTERED_CONFIRMATED","no");
        if(registered.equals("yes"))
            return true;
        return false;
    }

    protected static boolean confirmationIsUnregistered() {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registered = prefs.getString("IS_UNREGISTERED_CONFIRMATED","no");
        if(registered.equals("yes"))
            return true;
        return false;
    }

    @SuppressLint("NewApi")
    private static String generateDeviceId() {
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String serial = "zz";
        if(Constants.SDK >= 9)
            serial = Build.SERIAL;
        return Security.sha1Hash(android_id+serial);
    }

    /**
     * Maps known package names to the app_id string sent to the backend; any other package gets 0.
     */
    public static String getAppId(String packageName) {
        if(packageName.equals("com.superbanner"))
            return "5";

        if(packageName.equals("com.brisatix"))
            return "6";

        if(packageName.equals("com.photomontager"))
            return "8";

        if(packageName.equals("com.photomontagerfull"))
            return "9";

        if(packageName.equals("com.superphoto"))
            return "11";

        if(packageName.equals("com.superphotofull"))
            return "12";

        if(packageName.equals("com.obvotra.pixanimator"))
            return "14";

        if(packageName.equals("com.photofacer"))
            return "16";

        if(packageName.equals("com.photofacerfull"))
            return "17";

        if(packageName.equals("com.paintle"))
            return "19";

        if(packageName.equals("com.paintlefull"))
            return "20";

        return "0";
    }

    /**
     * Marking the id unconfirmed means a later registerDevice resends it, unless
     * confirmRegistration runs after this call.
     */
    static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Utils.log_i(TAG, "Saving regId on app version "
                + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putString("IS_REGISTERED_CONFIRMATED","no");
        editor.commit();
    }

    /**
     * An empty id makes getRegistrationId report no registration. The flag is reset to no, so
     * UnregistrationSend confirms only after this call.
     */
    static void deleteStoredRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, "");
        editor.putString("IS_UNREGISTERED_CONFIRMATED","no");
        editor.commit();
    }
}
