/*
 * Logs the user in to Facebook using an app ID chosen from the application's package name, then
 * lets them browse their friends or their own albums. Each button sends an asynchronous request;
 * its response string is handed on the UI thread to a chooser activity started with request code
 * 12. That chooser's chosenPhoto extra is returned to the caller with RESULT_OK and whereFrom set
 * to 2. The friends and albums buttons are visible only while the session is valid, and the auth
 * and logout listeners keep them in step.
 */
package com.obvotra.components.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.obvotra.components.R;
import com.obvotra.components.utils.Utils;

public class Fb extends ActionBarActivity {
	/**
	 * Static, so it is shared across instances and filled on the first lookup; it stays null while
	 * the package matches none of the tests in getAppIdByPackage.
	 */
	public static String APP_ID = null;
	
	public static String photomontager_id = "YOUR_PHOTOMONTAGER_FACEBOOK_APP_ID";
	public static String pixanimator_id = "YOUR_PIXANIMATOR_FACEBOOK_APP_ID";
	public static String superbanner_id = "YOUR_SUPERBANNER_FACEBOOK_APP_ID";
	public static String photofacer_id = "YOUR_PHOTOFACER_FACEBOOK_APP_ID";
	public static String superphoto_id = "YOUR_SUPERPHOTO_FACEBOOK_APP_ID";
	public static String paintle_id = "YOUR_PAINTLE_FACEBOOK_APP_ID";

	private LoginButton mLoginButton;

	private Button mRequestButton;
	private Button mUserButton;
	
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;

	int index;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Has to run before the Facebook object below is built with APP_ID.
		getAppIdByPackage(this);

		if (APP_ID == null) {
			Util.showAlert(this, "Warning",
					"Facebook Applicaton ID must be "
							+ "specified before running this");
		}

		setContentView(R.layout.fbmain);

        Utils.setTitleSupport(this,getString(R.string.facebook_photos), R.id.facebook_text);

		
		mLoginButton = (LoginButton) findViewById(R.id.login);
		mRequestButton = (Button) findViewById(R.id.requestButton);
		mUserButton = (Button) findViewById(R.id.userButton);
		
		mFacebook = new Facebook(APP_ID);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		// The saved session is restored before isSessionValid decides whether the two buttons are
		// visible, and the listeners are added to the static SessionEvents.
		FbSessionStore.restore(mFacebook,this);
		SessionEvents.addAuthListener(new SampleAuthListener());
        SessionEvents.addLogoutListener(new SampleLogoutListener());
        mLoginButton.init(this,mFacebook);
        mRequestButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		mAsyncRunner.request("me/friends", new SampleRequestListener());
        	}
        });
        mRequestButton.setVisibility(mFacebook.isSessionValid() ? View.VISIBLE : View.INVISIBLE);
        
        
		mUserButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		mAsyncRunner.request("me/albums", new UserSampleRequestListener());
        	}
        });
        mUserButton.setVisibility(!mFacebook.isSessionValid() ? View.INVISIBLE : View.VISIBLE);
	
	}


    /**
     * authorizeCallback sees every result first so that a login started by the login button can
     * finish. Code 12 is the chooser started by both request listeners.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mFacebook.authorizeCallback(requestCode, resultCode, data);

		if (requestCode == 12) {
			try {
				Intent myIntent = new Intent();
				myIntent.putExtra("chosenPhoto",
						data.getStringExtra("chosenPhoto"));
				// 2 has the same value as the FACEBOOK request code in PickPhotoDialogAbs.
				myIntent.putExtra("whereFrom", 2);

				setResult(RESULT_OK, myIntent);
				finish();
			} catch (Exception e) {
			}

		} 
    }

	/**
	 * Returns the cached ID, resolving it from the package name only when none is cached yet.
	 */
	public static String getAppId(Activity a) {
		if (APP_ID != null) {
			return APP_ID;
		} else
			return getAppIdByPackage(a);
	}

	/**
	 * The first passing test wins: one package must match exactly, and the others match by prefix.
	 * If nothing matches, APP_ID keeps its previous value.
	 */
	private static String getAppIdByPackage(Activity a) {
		String appname = a.getApplication().getPackageName();
		
		if (appname.equals("com.obvotra.pixanimator")) {
			APP_ID = pixanimator_id;
		} else if (appname.startsWith("com.photomontager")) {
			APP_ID = photomontager_id;
		} else if (appname.startsWith("com.superbanner")) {
			APP_ID = superbanner_id;
		} else if (appname.startsWith("com.photofacer")) {
			APP_ID = photofacer_id;
		} else if (appname.startsWith("com.superphoto")) {
			APP_ID = superphoto_id;
		}  else if (appname.startsWith("com.paintle")) {
			APP_ID = paintle_id;
		}
		return APP_ID;
	}

	/**
	 * A successful login shows both request buttons; a failed login leaves them unchanged.
	 */
	public class SampleAuthListener implements SessionEvents.AuthListener {
		
        public void onAuthSucceed() {
            mRequestButton.setVisibility(View.VISIBLE);
            mUserButton.setVisibility(View.VISIBLE);            
        }

        public void onAuthFail(String error) {
        }
    }

    /**
     * Hides both request buttons once logout finishes.
     */
    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {

        }
        
        public void onLogoutFinish() {
            mRequestButton.setVisibility(View.INVISIBLE);
            mUserButton.setVisibility(View.INVISIBLE);            
        }
    }

    
	/**
	 * AsyncFacebookRunner calls back off the UI thread, so starting the friend chooser is posted
	 * with runOnUiThread.
	 */
	public class SampleRequestListener extends BaseRequestListener {
		
		
        public void onComplete(final String response, final Object state) {
					Utils.log_d("Facebook-Example",
							"Response: " + response.toString());
					runOnUiThread(new Runnable() {
						public void run() {
							Intent myIntent = new Intent(Fb.this,
									FbChooseFriend.class);
							
							myIntent.putExtra("friends", response.toString());
							startActivityForResult(myIntent, 12);
						}
					});
		}
	}
    
	/**
	 * Hands the album list to the album chooser under the same request code 12, so
	 * onActivityResult relays its pick the same way.
	 */
	public class UserSampleRequestListener extends BaseRequestListener {
		
		
        public void onComplete(final String response, final Object state) {
					runOnUiThread(new Runnable() {
						public void run() {
							Intent myIntent = new Intent(Fb.this, FbChooseAlbum.class);
							myIntent.putExtra("albums", response.toString());
							startActivityForResult(myIntent, 12);
						}
					});
		}
	}

}
