/*
 * Shows one users' creation from the intent extras "title", "author" and "preview". The image
 * comes from BitmapHelper when it has it. Otherwise the no_thumb placeholder is shown and a
 * BitmapObserver is registered with the preview URL, the image view and a Handler on this thread.
 */
package com.obvotra.components.featured;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;

/**
 * Shows one users' creation: its title, author and preview image, from the intent extras.
 */
public class UserCreationPreview extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_creation_preview);

		((TextView) findViewById(R.id.creation_title)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.creation_author)).setText(getIntent().getStringExtra("author"));

		ImageView image = (ImageView) findViewById(R.id.creation_preview);
		// Expected to be Creation.preview: a URL or "None"; a missing extra would fail on equals.
		String preview = getIntent().getStringExtra("preview");
		BitmapHelper bh = BitmapHelper.getInstance();
		Bitmap bitmap = preview.equals("None") ? bh.decodeResource(getResources(), R.drawable.no_thumb)
				: bh.getBitmap(preview);
		// An invalid bitmap means BitmapHelper has nothing usable yet, so the placeholder goes up
		// and the observer is registered.
		if (BitmapUtils.isBitmapValid(bitmap)) {
			image.setImageBitmap(bitmap);
			image.setTag("");
		} else {
			image.setImageResource(R.drawable.no_thumb);
			// The Handler is created on the UI thread here.
			bh.registerBitmapObserver(this, new BitmapObserver(image, preview, new Handler()));
		}
	}
}
