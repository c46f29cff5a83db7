/*
 * Lets the user choose a photo for an effect: three buttons launch the gallery picker, the camera
 * or the Facebook photo activity, and tapping the preview box brings those buttons back. Each
 * intent is started on the owner activity, so the owner activity has to pass its results to
 * handleActivityResult. Each handled result stores a file path in selected_photo_url, passes it to
 * the subclass through setNewImageInfo and shows a downscaled preview. Subclasses supply the
 * effect thumbnail URL, mask handling, extra buttons and extra request codes. When getMaskIndex is
 * not -1, the preview shows the mask's area file instead of the photo.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.facebook.Fb;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Masks;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.InputStream;

public abstract class PickPhotoDialogAbs extends Dialog {
	private static final String TAG = "PickPhotoDialogAbs";

	protected static final int GALLERY = 0;
	protected static final int CAMERA = 1;
	protected static final int FACEBOOK = 2;
	protected static final int OPTIONS = 10;
	protected static final int GO = 11;
	protected static final int FINGERPAINT = 12;

	private Button btnGallery, btnCamera, btnFacebook;
	private View btnTapToChange;

	public ImageView view;

	PointF start = new PointF();
	PointF end = new PointF();
	Float scale = 1f;
	Matrix oldMatrix = new Matrix();
	Matrix matrix = new Matrix();
	Boolean fromCamera = false;
	Toast t = null;

	int from = 1;

	/**
	 * Static, so the camera output URI set before the capture intent starts is still there when
	 * the result arrives, even in another dialog instance; the gallery branch overwrites it with
	 * the picked URI.
	 */
	public static Uri selectedImageUri;

	private String selected_photo_url;

	private String effid;

	public PickPhotoDialogAbs(Activity a, String effid, String name,
							  String description, String selected_photo_url) {
		super(a);

		// The window feature has to be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pickphotodialog);

		setOwnerActivity(a);

		this.selected_photo_url = selected_photo_url;

		Utils.log_i(TAG, "selected " + selected_photo_url + " effid " + effid);

		// A null or empty effid skips the effect header and leaves effid null, which also makes
		// show() do nothing.
		if (effid != null && !effid.equals("")) {
			this.effid = effid;
			setSelectionInfo(effid, name, description);
		}

		setPhotoButtons();
		setSpecificButtons();

		// if we alredy have a selected image
		if (selected_photo_url != null && !selected_photo_url.equals("")) {
			loadImageThumb(a);
		} else {
			updateDialog();
		}
	}

	/**
	 * The dialog appears only when a non-empty effid was given; otherwise the call is ignored. The
	 * preview is reloaded first so that a photo or mask area chosen since construction is shown.
	 */
	@Override
	public void show() {
		Utils.log_d("mlm", "effid " + effid);
		if (effid != null && !effid.equals("")) {
			loadImageThumb(getOwnerActivity());
			super.show();
		}
	}

	/**
	 * A mask index other than -1 previews that mask's area file from Masks; otherwise it previews
	 * the stored photo path, and an empty path gives the placeholder.
	 */
	public void loadImageThumb(Context c) {
		if (getMaskIndex() != -1) { // if it has a mask
			File area = Masks.getInstance(c).getAreaFile(
					getMaskIndex());
			Utils.log_i(TAG, "selected area: " + area.getAbsolutePath());
			loadPhotoPreview(area.getAbsolutePath());
		} else {
			loadPhotoPreview(selected_photo_url);
		}
	}

	/**
	 * Refreshes both the layout choice and the preview each time the dialog starts.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		updateDialog();
		loadImageThumb(getContext());
	}

	/**
	 * Uses the thumbnail BitmapHelper already holds when it is valid; otherwise it shows the
	 * no_thumb placeholder and registers a BitmapObserver for that image view and URL, with a
	 * Handler on the calling thread.
	 */
	public void setSelectionInfo(String effid, String effect_name,
			final String description) {

		BitmapHelper bh = BitmapHelper.getInstance();

		String thumb_url = getThumbUrl(effid);

		Bitmap thumb = bh.getBitmap(thumb_url);

		ImageView small_thumb = (ImageView) findViewById(R.id.effect_thumb);
		
		if (BitmapUtils.isBitmapValid(thumb)) {
			small_thumb.setImageBitmap(thumb);
		} else {
			Bitmap no_thumb = bh.decodeResource(getContext().getResources(),
					R.drawable.no_thumb);
			small_thumb.setImageBitmap(no_thumb);
			
			BitmapObserver observer = new BitmapObserver(
					small_thumb, thumb_url, new Handler());
			bh.registerBitmapObserver(getOwnerActivity(), observer);
		}

		// With a description, tapping the info view shows it as a long toast in the centre of the
		// screen; without one, the view is hidden.
		if (description != null && !description.equals("")) {
			findViewById(R.id.effect_description).setVisibility(View.VISIBLE);
			findViewById(R.id.effect_description).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Toast t = Toast.makeText(getOwnerActivity(),
									description, Toast.LENGTH_LONG);
							t.setGravity(Gravity.CENTER, 0, 0);
							t.show();
						}
					});
		} else
			findViewById(R.id.effect_description).setVisibility(View.GONE);

		TextView title = (TextView) findViewById(R.id.effect_name);
		title.setText(effect_name);
	}

	public abstract String getThumbUrl(String effid);

	/**
	 * Decodes the file scaled to Constants.SizeLD and retries once if the first result is null or
	 * recycled. If the retry also returns null, the stored image is cleared with
	 * setNewImageInfo("") and the source buttons are shown. A null or empty path shows the
	 * no_thumb placeholder instead.
	 */
	private void loadPhotoPreview(String photo) {
		updateDialog();

		ImageView preview_photo = (ImageView) findViewById(R.id.preview_photo);
		RelativeLayout preview_frame = (RelativeLayout) findViewById(R.id.preview_box);

		Utils.log_i(TAG, "load preview " + photo);

		if (photo != null && !photo.equals("")) {
			preview_frame.setVisibility(View.VISIBLE);
			Bitmap resized_photo = ImageUtils.decodeFile(new File(photo), Constants.SizeLD,
					true);

			Utils.log_i(TAG, "resized " + resized_photo);

			if (resized_photo == null || resized_photo.isRecycled()) {
				// retry once; if it still fails, go back to the photo source buttons
				Bitmap resized_photo1 = ImageUtils.decodeFile(new File(photo),
						Constants.SizeLD, true);
				if (resized_photo1 != null) {
					preview_photo.setImageBitmap(resized_photo1);
				} else {
					setNewImageInfo("");
					selectPhotoDialog();
				}
			} else
				preview_photo.setImageBitmap(resized_photo);
		} else {

			preview_frame.setVisibility(View.VISIBLE);

			Bitmap empty = BitmapHelper.getInstance().decodeResource(
					getContext().getResources(), R.drawable.no_thumb);
			preview_photo.setImageBitmap(empty);
		}
	}

	/**
	 * Only an empty selected URL shows the source buttons; any other value, null included, hides
	 * them and shows the preview panel.
	 */
	protected void updateDialog() {

		Utils.log_i(TAG, "update " + selected_photo_url);

		if (selected_photo_url != null && selected_photo_url.equals("")) {
			findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.preview_panel).setVisibility(View.GONE);
		} else {
			findViewById(R.id.buttons_layout).setVisibility(View.GONE);
			findViewById(R.id.preview_panel).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Switches to the source buttons without clearing selected_photo_url, so the previous choice
	 * stays until a new one arrives.
	 */
	protected void selectPhotoDialog() {
		findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.preview_panel).setVisibility(View.GONE);
	}

	private void setPhotoButtons() {
		btnGallery = (Button) findViewById(R.id.gallery);
		btnGallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picked image comes back to the owner activity under request code GALLERY.
				Intent i = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.INTERNAL_CONTENT_URI);
				i.setType("image/*");

				getOwnerActivity().startActivityForResult(i, GALLERY);

			}
		});

		btnCamera = (Button) findViewById(R.id.camera);
		btnCamera.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The output URI is stored before the intent is built so that the CAMERA branch
				// can find the file; any failure is only logged, and no intent is started.
				try {
					selectedImageUri = Utils
							.getStaticPhotoUri(getOwnerActivity());

					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
					getOwnerActivity().startActivityForResult(intent, CAMERA);
				} catch (Exception e) {
					Utils.log_e("camera", "error accesing camera");
				}
			}
		});

		btnFacebook = (Button) findViewById(R.id.facebook);
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fb returns the chosen photo path in the "chosenPhoto" extra.
				Intent myIntent = new Intent(getOwnerActivity(), Fb.class);
				getOwnerActivity().startActivityForResult(myIntent, FACEBOOK);
			}
		});

		btnTapToChange = findViewById(R.id.preview_box);
		btnTapToChange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectPhotoDialog();
			}
		});
	}

	abstract public void setSpecificButtons();

	/**
	 * Reloads the preview whenever a panel is prepared; returning true lets the panel be shown.
	 */
	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		Utils.log_d(TAG, "PREPAREEEEEEE DIALOGGGG!!!");

		loadImageThumb(getOwnerActivity());
		return true;
	}

	abstract public void handleSpecificRequestCode(int requestCode,
			int resultCode, Intent intent);

	/**
	 * Does nothing unless resultCode is RESULT_OK. Returns true when a built-in code was handled,
	 * and false for other results, including codes passed to handleSpecificRequestCode.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		Utils.log_i("main", "request code " + requestCode + " result " + resultCode);

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == GALLERY) {
				try {

					selectedImageUri = data.getData();
					selected_photo_url = Utils.getPath(getContext(),selectedImageUri);
					Utils.log_i("main", "selected image " + selectedImageUri);

					// remote content providers: copy the image into a local cache file
					if (selectedImageUri.toString().contains(
							"gallery3d.provider/picasa")
							||
							selectedImageUri.toString().contains(
									"com.google.android.apps.photos.content")) {

						// Two remote content-provider URI patterns are copied into the cache
						// directory under content_temp plus the current milliseconds, so each pick
						// gets a new file. If saving fails, an error toast is shown, the path is
						// cleared and true is returned without a preview.
						InputStream is = getOwnerActivity()
								.getContentResolver().openInputStream(
										selectedImageUri);

						String tempImagePath = IOUtils.getCacheDirectory(getContext())+ "/content_temp" + System.currentTimeMillis();
						boolean correct = ImageUtils.saveBitmapFromInputStream(
								is, selectedImageUri.toString(), tempImagePath);

						if (!correct) {
							Toast.makeText(getContext(),
									getContext().getString(R.string.picasa_error),
									Toast.LENGTH_SHORT).show();
							selected_photo_url = "";
							return true;
						}

						selected_photo_url = tempImagePath;
					}
					setNewImageInfo(selected_photo_url);

					// A non-null area from loadMask takes the photo's place in the preview, the
					// same rule loadImageThumb follows.
					String area_url = loadMask();
					Utils.log_i(TAG, "area url: " + area_url);

					if (area_url == null) {
						loadPhotoPreview(selected_photo_url);
					} else
						loadPhotoPreview(area_url);

					return true;
				} catch (Exception e) {
					Toast.makeText(getContext(),
							getContext().getString(R.string.select_error),
							Toast.LENGTH_SHORT).show();
					selected_photo_url = "";
					Utils.log_printStackTrace(e);
					dismiss();
				}
			}

			if (requestCode == CAMERA) {
				Utils.log_d(TAG, "uri " + selectedImageUri);
				// The static URI can be null at this point, so it is rebuilt with the same
				// getStaticPhotoUri call used before the camera was launched.
				if (selectedImageUri == null) {
					selectedImageUri = Utils
							.getStaticPhotoUri(getOwnerActivity());
				}
				try {
					selected_photo_url = Utils.getPath(getContext(),selectedImageUri);
					setNewImageInfo(selected_photo_url);

					Utils.log_i("main", "selected image " + selectedImageUri);
					
					loadPhotoPreview(selected_photo_url);
					
					// Camera and Facebook photos clear any mask, while the gallery branch loads
					// one through loadMask.
					clearMask();
					return true;
				} catch (Exception e) {
					Toast.makeText(getContext(), "Error!", Toast.LENGTH_SHORT)
							.show();
					Utils.log_printStackTrace(e);
					dismiss();
				}
			}

			if (requestCode == FACEBOOK) {
				// The path comes from the "chosenPhoto" extra that Fb sets before finishing.
				selected_photo_url = data.getStringExtra("chosenPhoto");
				setNewImageInfo(selected_photo_url);
				loadPhotoPreview(selected_photo_url);
				clearMask();
				return true;
			}

			handleSpecificRequestCode(requestCode, resultCode, data);
		}

		return false;
	}

	abstract public void setNewImageInfo(String photoUrl);

	abstract public String loadMask();

	abstract public int getMaskIndex();
	
	abstract public void clearMask();
}
