/*
 * Base activity for a server render. onCreate sets the subclass's layout, sets up the retry and
 * cancel buttons and shows an ad unless isFull. Then it calls upload, which runs the subclass's
 * uploadPhoto on a new thread. When that ends, the UI thread asks showResult: on success done is
 * set and the image menu items appear, on failure retry and cancel appear. The subclasses' post
 * methods send their requests through postMultipart.
 */
package com.obvotra.components.activities;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.config.RequestConfig;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.config.SocketConfig;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.impl.client.HttpClientBuilder;

import com.obvotra.components.images.TouchImageView;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;

/**
 * What DoneActivity and DoneVideoActivity share: the ad unless full, and the render that
 * uploadPhoto runs off the UI thread; showResult shows it, or retry and cancel show.
 */
public abstract class RenderActivity extends ActionBarActivity {

	/**
	 * Milliseconds: 120 s, used both to connect and to wait for data on the socket.
	 */
	static final int TIMEOUT = 120 * 1000;

	/**
	 * Must be set before onCreate reaches upload, because the background thread runs it with no
	 * null check.
	 */
	public Runnable uploadPhoto;
	/**
	 * done: showResult succeeded; saved: the result has been copied under path; saved_temp: a
	 * result has been downloaded into cachepath.
	 */
	public boolean done, saved, saved_temp;
	public String path, fileName, cachepath;
	private final int layout;

	RenderActivity(int layout) {
		this.layout = layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		// Needed before upload, since the subclasses download into cachepath.
		cachepath = IOUtils.getCacheDirectory(this).getAbsolutePath();
		getRetryButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				upload();
			}
		});
		getCancelButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		if (!isFull()) {
			setAdsIds();
			showAd();
		}
		upload();
	}

	@Override
	protected void onDestroy() {
		removeAd();
		super.onDestroy();
	}

	/**
	 * Hides retry and cancel while a render runs, so a second render cannot be started from them;
	 * retry calls this again after a failure.
	 */
	private void upload() {
		getRetryButton().setVisibility(View.GONE);
		getCancelButton().setVisibility(View.GONE);
		startAnimation();
		new Thread(new Runnable() {
			public void run() {
				uploadPhoto.run();
				runOnUiThread(new Runnable() {
					public void run() {
						clearAnimation();
						// Runs on the UI thread, so showResult may touch views and reads what
						// uploadPhoto left in the subclass's fields.
						if (showResult()) {
							done = true;
							showImageMenuItems();
						} else {
							getRetryButton().setVisibility(View.VISIBLE);
							getCancelButton().setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}).start();
	}

	public void setAppname(String appname) {
		// The folder named appname under the shared Pictures directory, for example
		// .../Pictures/<appname>.
		path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appname).getAbsolutePath();
	}

	/** Multipart POST; the value of picture[file] is a local file sent as the file. */
	static HttpResponse postMultipart(String url, List<NameValuePair> nameValuePairs) throws Exception {
		// A new client per request, with both timeouts at TIMEOUT, so a stalled server fails the
		// render after two minutes.
		HttpClient httpClient = HttpClientBuilder.create()
				.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).build())
				.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(TIMEOUT).build()).build();
		HttpPost httpPost = new HttpPost(url);
		MultipartEntityBuilder mpeb = MultipartEntityBuilder.create();
		mpeb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		for (NameValuePair p : nameValuePairs) {
			// Only this exact name is sent as a file part read from the path in its value; every
			// other pair is sent as UTF-8 plain text.
			if (p.getName().equals("picture[file]"))
				mpeb.addPart(p.getName(), new FileBody(new File(p.getValue())));
			else
				mpeb.addPart(p.getName(), new StringBody(p.getValue(), ContentType.create("text/plain", "UTF-8")));
		}
		httpPost.setEntity(mpeb.build());
		Utils.log_d("post", "posting to " + url);
		return httpClient.execute(httpPost);
	}

	/** Shows what uploadPhoto rendered; false when it got nothing. */
	abstract boolean showResult();

	protected abstract void startAnimation();
	protected abstract void clearAnimation();
	protected abstract void showImageMenuItems();
	public abstract TextView getRetryButton();
	public abstract TextView getCancelButton();
	public abstract TouchImageView getTouchImage();
	public abstract void showAd();
	public abstract void removeAd();
	public abstract void setAdsIds();
	public abstract boolean isFull();
}
