/*
 * Base Facebook request listener that logs every failure callback under the "Facebook" tag and
 * ignores the request state. Subclasses only have to write onComplete.
 */
package com.obvotra.components.facebook;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;
import com.obvotra.components.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Request listener whose failures are only logged; subclasses handle onComplete.
 */
public abstract class BaseRequestListener implements RequestListener {

	/**
	 * The error is logged and nothing else happens, so the caller gets no onComplete and no other
	 * signal.
	 */
	public void onFacebookError(FacebookError e, final Object state) {
		Utils.log_e("Facebook", e.toString());
	}

	public void onFileNotFoundException(FileNotFoundException e, final Object state) {
		Utils.log_e("Facebook", e.toString());
	}

	public void onIOException(IOException e, final Object state) {
		Utils.log_e("Facebook", e.toString());
	}

	public void onMalformedURLException(MalformedURLException e, final Object state) {
		Utils.log_e("Facebook", e.toString());
	}
}
