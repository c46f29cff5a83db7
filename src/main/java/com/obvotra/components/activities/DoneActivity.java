/*
 * Renders a still image on a server and shows it. A subclass's uploadPhoto calls post on a
 * background thread: post sends the multipart request and gets the image URL through the
 * subclass's getImageURL. It then downloads that URL into the cache file and decodes it.
 * RenderActivity then calls showResult on the UI thread, which shows bmp and reports whether there
 * was one.
 */
package com.obvotra.components.activities;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;

import com.obvotra.components.R;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.utils.Constants;

import java.io.File;
import java.util.List;

/**
 * Sends the subclass's options to the render server (uploadPhoto calls post), then downloads
 * and shows the resulting image.
 */
public abstract class DoneActivity extends RenderActivity {

	/**
	 * The cache file the rendered image is downloaded to; post overwrites it on every render or
	 * retry.
	 */
	public String cachefileName = "done_temp.jpg", image_url;
	public Bitmap bmp;

	public DoneActivity() {
		super(R.layout.done_activity);
	}

	@Override
	boolean showResult() {
		// The progress bar is hidden whatever the outcome, so a failed render leaves only the
		// retry and cancel buttons.
		getProgressBar().setVisibility(View.GONE);
		if (bmp != null)
			getTouchImage().setImageBitmap(bmp);
		return bmp != null;
	}

	/** Posts the pairs, then downloads the result to the cache and decodes it into bmp. */
	public void post(String url, List<NameValuePair> nameValuePairs) throws Exception {
		// postMultipart throws on a network failure, so nothing below runs and bmp keeps its old
		// value.
		image_url = getImageURL(postMultipart(url, nameValuePairs));
		File cached = new File(cachepath, cachefileName);
		IOUtils.download(image_url, cached);
		saved_temp = true;
		// Decoded with no side over Constants.SizeHD; a null result makes showResult report
		// failure.
		bmp = ImageUtils.decodeFile(cached.getAbsolutePath(), Constants.SizeHD);
	}

	/**
	 * Once saved, this is the copy under path; until then it is the cache file that post wrote.
	 */
	public String getImagePath() {
		return saved ? path + "/" + fileName : cachepath + "/" + cachefileName;
	}

	protected abstract String getImageURL(HttpResponse response);
	public abstract ProgressBar getProgressBar();
}
