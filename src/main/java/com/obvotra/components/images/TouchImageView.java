/*
 * An ImageView driven by its own matrix: fit scales and centres the whole image, one-finger moves
 * pan it and a pinch zooms it around the fingers. pan and zoom both post changes to the same
 * matrix. fit replaces it whenever the image or the view size changes, so any pan or zoom is lost
 * then.
 */
package com.obvotra.components.images;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** An ImageView that shows its whole image centred; one finger pans it, two fingers zoom it. */
public class TouchImageView extends ImageView {
	/**
	 * Holds the current pan and zoom; it only takes effect because the scale type is MATRIX.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * The last finger position, so each move pans by the distance since the previous event.
	 */
	private final PointF last = new PointF();
	private ScaleGestureDetector scaler;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// Zoom multiplies the current scale around the pinch centre; factor 1.1 at (100,
				// 200) grows the image by 10% with that point fixed.
				matrix.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable d) {
		super.setImageDrawable(d);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Refits once the view has its size, since fit does nothing while the width is 0.
		fit();
	}

	/** Fits the image into the view, centred. Runs again when the image or the size changes. */
	private void fit() {
		Drawable d = getDrawable();
		// matrix is still null while the super constructor sets an android:src
		if (matrix == null || d == null || getWidth() == 0)
			return;
		// CENTER scales to fit inside the view with the aspect ratio kept: a 2000x1000 image in a
		// 1000x1000 view becomes 1000x500 with 250 px above and below.
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Every event goes to the scale detector first, so isInProgress below is up to date.
		scaler.onTouchEvent(e);
		int i = e.getActionIndex();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// No pan while a pinch is running, so two fingers only zoom.
			if (!scaler.isInProgress()) {
				matrix.postTranslate(e.getX() - last.x, e.getY() - last.y);
				setImageMatrix(matrix);
			}
			// Updated even during a pinch, so panning resumes from here and not from where the
			// pinch started.
			last.set(e.getX(), e.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// pan on with the finger that stays
			i = i == 0 ? 1 : 0;
			last.set(e.getX(i), e.getY(i));
			break;
		default:
			// On the first touch and other actions, last is reset to the current point so the next
			// move starts with no jump.
			last.set(e.getX(), e.getY());
		}
		// Always true, so the view keeps getting the rest of the gesture.
		return true;
	}
}
