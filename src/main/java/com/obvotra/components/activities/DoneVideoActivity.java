/*
 * Renders a video on a server and plays it by URL. uploadPhoto calls post, which only keeps the
 * video URL from the subclass's getVideoURL, and showResult streams that URL into the VideoView.
 * downloadVideo and shareVideo both go through saveVideo. It downloads to the cache and copies the
 * file under path, so whichever runs first does the work and later calls find saved already set.
 */
package com.obvotra.components.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;

import com.obvotra.components.R;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.utils.Save;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.util.List;

/**
 * Sends the subclass's options to the render server (uploadPhoto calls post) and plays the
 * resulting video; downloadVideo saves it, shareVideo saves then shares it.
 */
public abstract class DoneVideoActivity extends RenderActivity {

	public String cachefileName = "done_temp.mp4", video_url;
	private String appname;

	/**
	 * Does network and file I/O through saveVideo and hands only the hiding of the wait frame to
	 * runOnUiThread.
	 */
	public Runnable downloadVideo = new Runnable() {
		public void run() {
			saveVideo();
			runOnUiThread(hideWait);
		}
	};

	/**
	 * Shares only if saveVideo succeeded; after a failed save the wait frame is still hidden, but
	 * nothing is shared.
	 */
	public Runnable shareVideo = new Runnable() {
		public void run() {
			saveVideo();
			runOnUiThread(new Runnable() {
				public void run() {
					hideWait.run();
					if (saved) {
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("video/mp4");
						share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path, fileName)));
						startActivity(Intent.createChooser(share, getString(R.string.share)));
					}
				}
			});
		}
	};

	private Runnable hideWait = new Runnable() {
		public void run() {
			findViewById(R.id.wait_frame).setVisibility(View.GONE);
		}
	};

	public DoneVideoActivity() {
		super(R.layout.done_video_activity);
	}

	@Override
	boolean showResult() {
		if (video_url == null)
			return false;
		// Streams straight from video_url; nothing is downloaded until the user saves or shares.
		VideoView vv = (VideoView) findViewById(R.id.done_video);
		vv.setMediaController(new MediaController(this));
		vv.setVideoURI(Uri.parse(video_url));
		vv.start();
		return true;
	}

	@Override
	public void setAppname(String appname) {
		// Kept because saveVideo builds the file name from it; super sets path from the same name.
		this.appname = appname;
		super.setAppname(appname);
	}

	public void post(String url, List<NameValuePair> nameValuePairs) throws Exception {
		video_url = getVideoURL(postMultipart(url, nameValuePairs));
	}

	/** Downloads the video to the cache, then copies it under path with a free name. */
	private synchronized void saveVideo() {
		if (saved)
			return;
		try {
			IOUtils.download(video_url, new File(cachepath, cachefileName));
			saved_temp = true;
			// Save.selectFilename picks the name inside path; fileName is set before the copy, so
			// after a failed copy it holds a name with no file behind it.
			fileName = Save.selectFilename(this, path, appname, "mp4");
			saved = Save.copyFromTemp(this, cachepath, cachefileName, path, fileName, true);
		} catch (Exception e) {
			Utils.log_e("DoneVideo", "Error downloading " + video_url);
			Utils.log_printStackTrace(e);
		}
	}

	/**
	 * Gets the video URL out of the server's response to the render request.
	 */
	protected abstract String getVideoURL(HttpResponse response);
}
