package com.obvotra.components.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ProgressBar;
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

import com.obvotra.components.R;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.TouchImageView;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Sends the subclass's options to the render server (uploadPhoto calls post), then downloads
 * and shows the resulting image. Retry and cancel show on failure.
 */
public abstract class DoneActivity extends ActionBarActivity {

	static final int TIMEOUT = 120 * 1000;

	public Runnable uploadPhoto;
	public boolean done, saved, saved_temp;
	public String path, fileName, cachepath, cachefileName = "done_temp.jpg", image_url;
	public Bitmap bmp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.done_activity);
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
						getProgressBar().setVisibility(View.GONE);
						if (bmp != null) {
							getTouchImage().setImageBitmap(bmp);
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
		path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appname).getAbsolutePath();
	}

	/** Posts the pairs, then downloads the result to the cache and decodes it into bmp. */
	public void post(String url, List<NameValuePair> nameValuePairs) throws Exception {
		image_url = getImageURL(postMultipart(url, nameValuePairs));
		File cached = new File(cachepath, cachefileName);
		IOUtils.download(image_url, cached);
		saved_temp = true;
		bmp = ImageUtils.decodeFile(cached.getAbsolutePath(), Constants.SizeHD);
	}

	/** Multipart POST; the value of picture[file] is a local file sent as the file. */
	static HttpResponse postMultipart(String url, List<NameValuePair> nameValuePairs) throws Exception {
		HttpClient httpClient = HttpClientBuilder.create()
				.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).build())
				.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(TIMEOUT).build()).build();
		HttpPost httpPost = new HttpPost(url);
		MultipartEntityBuilder mpeb = MultipartEntityBuilder.create();
		mpeb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		for (NameValuePair p : nameValuePairs) {
			if (p.getName().equals("picture[file]"))
				mpeb.addPart(p.getName(), new FileBody(new File(p.getValue())));
			else
				mpeb.addPart(p.getName(), new StringBody(p.getValue(), ContentType.create("text/plain", "UTF-8")));
		}
		httpPost.setEntity(mpeb.build());
		Utils.log_d("post", "posting to " + url);
		return httpClient.execute(httpPost);
	}

	public String getImagePath() {
		return saved ? path + "/" + fileName : cachepath + "/" + cachefileName;
	}

	protected abstract void startAnimation();
	protected abstract void clearAnimation();
	protected abstract String getImageURL(HttpResponse response);
	protected abstract void showImageMenuItems();
	public abstract TextView getRetryButton();
	public abstract TextView getCancelButton();
	public abstract ProgressBar getProgressBar();
	public abstract TouchImageView getTouchImage();
	public abstract void showAd();
	public abstract void removeAd();
	public abstract void setAdsIds();
	public abstract boolean isFull();
}
