/*
 * Opens a web page for an image in a WebView, first uploading a local image file when asked.
 * onCreate reads the intent extras. In upload mode it shows a wait dialog and runs postCreation on
 * a worker thread. That thread posts the file as multipart, rebuilds selectedWork from the
 * response, and returns to the UI thread to dismiss the dialog and call loadWebView. loadWebView
 * builds the page address from selectedWork, effid, the app name and the locale. The WebView
 * client shows and hides a dialog for each page load and ends the activity on the redirect address
 * or a load error.
 */
package com.obvotra.components.featured;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.config.RequestConfig;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.config.SocketConfig;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.impl.client.HttpClientBuilder;

import com.obvotra.components.R;
import com.obvotra.components.utils.Utils;

import java.io.File;

@SuppressWarnings("deprecation")
public class SendToFeatured extends ActionBarActivity {

	private WebView mWebView;
	/**
	 * Replaced with a new dialog on every loadWebView call, so the upload-mode dialog has to be
	 * dismissed before loadWebView runs, as the success path in postCreation does.
	 */
	private ProgressDialog mSpinner;
	/**
	 * Built by getCreationUrl in loadWebView and then loaded by setUpWebView.
	 */
	private String mUrl;
	
	static final FrameLayout.LayoutParams FILL =
	        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
	                ViewGroup.LayoutParams.MATCH_PARENT);
	private LinearLayout mContent;
	
	/**
	 * Never null after getIntentOptions: a missing extra becomes an empty string, and the address
	 * then ends with "&effid=".
	 */
	private String effid;
	/**
	 * In upload mode this first holds the local path of the file to post, and the worker thread
	 * then overwrites it with the address from getImageURL. Otherwise it is the image address
	 * itself, sent as the url parameter.
	 */
	private String selectedWork;
	
	/**
	 * Sent to the page as redirect_to; any navigation that starts with it ends the activity
	 * instead of loading.
	 */
	public static final String REDIRECT_URI = "moonlighting://success";
	
	/**
	 * Set from the upload extra and false by default, so a plain intent goes straight to the page.
	 */
	private boolean upload = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.send_to_featured);
		
		Utils.setTitleSupport(this,
				getString(R.string.users_creations), R.id.sendtofeatured_header);
		
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.hide();
		
		getIntentOptions();
		
		// The network call must stay off the UI thread, so only the dialog is shown here and the
		// page loads later from postCreation.
		if (upload) {

			mSpinner = new ProgressDialog(this);
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSpinner.setMessage(getString(R.string.please_wait));
			mSpinner.show();
			
		    Thread thread =  new Thread(null, uploadCreation,"UploadCreationThread");
		    thread.start();
			
		} else {
			loadWebView();
		}
	}
	
	/**
	 * Runs on the thread started in onCreate; the upload address is fixed here and the file path
	 * comes from selectedWork.
	 */
	Runnable uploadCreation = new Runnable() {
	    public void run() {
			try {
				String url = "http://upload.example/main/upload";
				postCreation(url, selectedWork);
			} catch (Exception e) {
				Utils.log_d("Creations", "Error creating image to post");
				Utils.log_printStackTrace(e);
			}
	    }
	};
	
	private void loadWebView() {
		mUrl = getCreationUrl(selectedWork);
		
		// Created but not shown here; onPageStarted shows it for each page load and onPageFinished
		// dismisses it.
		mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getString(R.string.loading));
		
		setUpWebView();
	}
	
	private void getIntentOptions() {
		
		// Missing extras become empty strings so the later string building never sees null.
		selectedWork = getIntent().getStringExtra("selected_work");
		if (selectedWork == null) {
			selectedWork = "";
		}
		
		effid = getIntent().getStringExtra("effid");
		if (effid == null) {
			effid = "";
		}
		
		upload = getIntent().getBooleanExtra("upload", false);
	}
	
	private String getCreationUrl(String selectedWork) {
		
		String creation_url = "http://assets.example/creations/new";
		
		creation_url += "?url=" + selectedWork;
		
		// When no package prefix matches, getSimpleAppnameByPackage returns null and string
		// concatenation writes "null".
		creation_url += "&app=" + getSimpleAppnameByPackage(this);
	
		creation_url += "&lang=" + Utils.getLocale(this);
	
		creation_url += "&platform=android";
	
		creation_url += "&redirect_to=" + REDIRECT_URI;
		
		creation_url += "&effid=" + effid;
		
		Utils.log_i("URLCREATIONS", creation_url);
		
		return creation_url;
	}
	
	private void postCreation(String post_url, String filename) {
		
		// Both limits come to 30000 ms: the connect timeout caps opening the connection and the
		// socket timeout caps each wait for data.
		int TIMEOUT_SECONDS = 30;
        int timeoutConnection = TIMEOUT_SECONDS * 1000;
        int timeoutSocket = TIMEOUT_SECONDS * 1000;

        RequestConfig rc = RequestConfig.custom()
                .setConnectTimeout(timeoutConnection)
                .build();

        SocketConfig sc = SocketConfig.custom()
                .setSoTimeout(timeoutSocket)
                .build();

        HttpClientBuilder httpclientbuilder = HttpClientBuilder.create();
        HttpClient httpClient = httpclientbuilder
                .setDefaultRequestConfig(rc)
                .setDefaultSocketConfig(sc).build();

    	HttpPost httpPost = new HttpPost(post_url);
		
		httpPost.addHeader("Cache-Control", "no-cache");
		
		try {
			MultipartEntityBuilder mpeb = MultipartEntityBuilder.create();
			mpeb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			// The whole file is sent as a single part named image.
			mpeb.addPart("image", new FileBody(new File(filename)));
			httpPost.setEntity(mpeb.build());
			
			try {
				Utils.log_d("Creations", "Uploading photo");
				// Runs synchronously on the worker thread; any failure from here up to the post
				// below lands in the inner catch, which ends the activity.
				HttpResponse response = httpClient.execute(httpPost);
				Utils.log_d("Creations", "uploaded photo");
				
				// Overwrites the local path with the image address, which loadWebView reads on the
				// UI thread after the post below.
				selectedWork = getImageURL(response);
				Utils.log_d("Creations", "url download "+ selectedWork);
				
				// Dialog and WebView calls must run on the UI thread, hence the post.
				runOnUiThread(new Runnable() {

			    	public void run() {
			    		
			    		// The guard limits the dismiss to the dialog from onCreate, which
			    		// loadWebView replaces right after.
			    		if (mSpinner.isShowing())
			    			mSpinner.dismiss();
			    		loadWebView();
			    	}
			    });
				
			} catch (Exception e) {
				Utils.log_printStackTrace(e);
				Utils.log_d("Creations", "Exception in posting");
				// As when the page fails: the wait ends and so does this screen.
				runOnUiThread(new Runnable() {
					public void run() {
						mSpinner.dismiss();
						finish();
					}
				});
			}

		} catch (Exception e) {
			// Failures while building the multipart body are only logged; no call goes back to the
			// UI thread from this branch.
			Utils.log_d("post", "Exception in multipart building");
			Utils.log_printStackTrace(e);
		}
		
	}
	
	private String getImageURL(HttpResponse response) {
		String url = "";
		Header[] h = response.getAllHeaders();
		for (int i = 0; i < h.length; i ++) {
			if (h[i].getName().equals("Content-Type")) {
				url = h[i].getValue();
			}
		}

		Utils.log_i("imageurl", "response url " + url);
		
		String rooturl = url.substring(0, url.indexOf("&"));
		String prefix = url.substring(url.lastIndexOf("&")+1);
		String server = rooturl + "tmp/";
		String image_name = "0_" + prefix + "_0.jpg";
		
		return server + image_name;
	}
	
	/**
	 * Maps the package name's prefix to the short name sent as the app parameter; the first
	 * matching prefix wins and an unknown package yields null.
	 */
	public String getSimpleAppnameByPackage(Context c) {
		String package_name = c.getApplicationContext().getPackageName();
		String appname = null;
		if (package_name.startsWith("com.photomontager")) {
			appname = "photomontager";
		} else if (package_name.startsWith("com.photofacer")){
			appname = "photofacer";
		}
		else if (package_name.startsWith("com.superphoto")){
			appname = "superphoto";
		}
		else if (package_name.startsWith("com.paintle")){
			appname = "paintle";
		}
		else if (package_name.startsWith("com.obvotra.pixanimator")){
			appname = "pixanimator";
		}
		else if (package_name.startsWith("com.superbanner")){
			appname = "superbanner";
		}
		return appname;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		
	    try {
	    	mWebView = (WebView) findViewById(R.id.sendtofeatured_webview);
	    	mWebView.setVerticalScrollBarEnabled(false);
	    	mWebView.setHorizontalScrollBarEnabled(false);
	    	// The client is set before loadUrl so the very first load already drives the dialog
	    	// and the redirect check.
	    	mWebView.setWebViewClient(new CreationsWebViewClient());
	    	mWebView.getSettings().setJavaScriptEnabled(true);
	    	mWebView.loadUrl(mUrl);
	    	mWebView.setLayoutParams(FILL);
	    } catch (NullPointerException e) {
	    	Utils.log_e("Webview", "Null Pointer in webview creation");
	    	Utils.log_printStackTrace(e);
	    }
	    catch (Exception e) {
	    	Utils.log_e("Webview", "Exception in webview creation");
	    	Utils.log_printStackTrace(e);
	    }
		
	}
	
	/**
	 * Ties page navigation to the activity: it ends the activity on the redirect address or a load
	 * error, and shows or hides the wait dialog around each page.
	 */
	private class CreationsWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Utils.log_d("WebView", "Redirect URL: " + url);
			// Returning true stops the WebView from trying to load the custom scheme.
			if (url.startsWith(REDIRECT_URI)) {

				finish();
				return true;
			} else if (url.startsWith("mailto:")) {
				/**
				 * Handle mailto: links by sending through a mail client
				 */
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(
						android.content.Intent.EXTRA_EMAIL,
						new String[] { url.substring(url.indexOf(':') + 1) });
				startActivity(Intent.createChooser(intent,
						getString(R.string.send_mail)));
				return true;
			}

			// Any other address loads inside this WebView.
			return false;
		}


		   @Override
		   public void onReceivedError(WebView view, int errorCode,
		   String description, String failingUrl) {
			   super.onReceivedError(view, errorCode, description, failingUrl);

			   // A reported load error ends the activity.
			   finish();
		   }

		   @Override
		   public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    Utils.log_d("WebView", "Webview loading URL: " + url);
		    super.onPageStarted(view, url, favicon);
		    // Wrapped because showing the dialog can throw, for instance once the activity's
		    // window is gone; the failure is only logged.
		    try {
		    	mSpinner.show();
		    } catch (Exception e) {
		    	 Utils.log_e("WebView", "Problem showing spinner");
		    }
		    
		   }

		   @Override
		   public void onPageFinished(WebView view, String url) {
		    super.onPageFinished(view, url);
		    
		    try {
		    	// Dismissing is likewise wrapped, so a page finishing after the window is gone
		    	// only logs.
		    	mSpinner.dismiss();
		    } catch (Exception e) {
		    	 Utils.log_e("WebView", "Problem dismissing spinner");
		    }
		   }

	}


}
