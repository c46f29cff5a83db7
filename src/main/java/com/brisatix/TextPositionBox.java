/*
 * Screen where the user drags a rectangle over a preview of the chosen photo or background to mark
 * where the text goes. The rectangle is kept as fractions of the preview's width and height in
 * box_x0..box_y1. CustomPositionView handles the touches. On each finger lift it converts pixels
 * to fractions, writes them with customBox=true into this activity's own intent, and sets that
 * intent as the OK result. A box passed in through the extras is redrawn on the first draw and
 * also set as the result immediately, so backing out still returns it. Accepting rejects an
 * all-zero box or one thinner than MIN_SIZE, then finishes.
 */
package com.brisatix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Utils;

public class TextPositionBox extends ActionBarActivity {

	private CustomPositionView customview;
	
	private String type;
	private String chosenBackground;
	private String chosenPhoto;
	/**
	 * Fractions of the preview size, from 0 at its left/top edge to 1 at its right/bottom edge;
	 * all four being 0 means no box has been chosen.
	 */
	private float box_x0, box_y0, box_x1, box_y1;
	
	private ImageView preview;
	private FrameLayout frame;
	
	/**
	 * A box must span at least 10% of the preview in each direction; for example, 0.20 to 0.25 is
	 * a width of 0.05 and is rejected.
	 */
	private final float MIN_SIZE = 0.1f; //the min size of custombox

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.custombox);
		
		Utils.setTitleSupport(this, getString(R.string.select_text_area), R.id.custombox_header);
		
		preview = (ImageView) findViewById(R.id.previewimage);
		preview.setAdjustViewBounds(true);
		
		frame = (FrameLayout) findViewById(R.id.customframe);
		customview = new CustomPositionView(this);    	
		frame.addView(customview);
		
		getOptions(getIntent());
		
		loadImagePreview();
		
		setAcceptButton();
	}
	
	
	@SuppressWarnings("deprecation")
	private void loadImagePreview() {
		BitmapHelper bh = BitmapHelper.getInstance();

		// The "photo" type decodes the local file; the "bg" type builds a preview address from
		// chosenBackground. It shows a cached bitmap or registers an observer that fills the image
		// when loading finishes. Any other type leaves the preview empty.
		if(type.equals("photo")) {

			Bitmap b = ImageUtils.decodeFile(chosenPhoto, Constants.SizeBig);
			if (BitmapUtils.isBitmapValid(b))
				preview.setImageBitmap(b);
			else
				Utils.log_e("error", " !!!!!!!!! not loading "+chosenPhoto);
			
		} else if(type.equals("bg")) {

			String preview_bg = "http://cdn.example/cdn/images/previews/tt"+chosenBackground+".jpg";

			Bitmap b = bh.getBitmap(preview_bg);
			if (BitmapUtils.isBitmapValid(b)) {
				preview.setImageBitmap(b);
			}
			else
			{
				BitmapObserver observer = new BitmapObserver(preview, preview_bg, new Handler());

				bh.registerBitmapObserver(this, observer);

			}
		}
	}

    private void getOptions(Intent data) {

        Bundle b = data.getExtras();

        //add saved options
        type = b.getString("type");
        chosenBackground = b.getString("chosenBackground");
        chosenPhoto = b.getString("chosenPhoto");
        box_x0 = b.getFloat("box_x0");
        box_y0 = b.getFloat("box_y0");
        box_x1 = b.getFloat("box_x1");
        box_y1 = b.getFloat("box_y1");
        
        // Absent floats read as 0, so a saved box exists only if some value is non-zero. It is
        // then re-put into the intent and set as the result.
        if(box_x0!=0 || box_x1!=0 || box_y0!=0 || box_y1!=0){
        	addOptions(getIntent());
        }
    }
    
    private void addOptions(Intent myIntent){
    	myIntent.putExtra("box_x0", box_x0);
    	myIntent.putExtra("box_y0", box_y0);
    	myIntent.putExtra("box_x1", box_x1);
    	myIntent.putExtra("box_y1", box_y1);
        myIntent.putExtra("customBox", true);
        
        // The result is always this activity's own intent; callers pass getIntent(), so the extras
        // written above are the ones returned.
        setResult(Activity.RESULT_OK , getIntent());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.accept_options:
                accept_custombox();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void setAcceptButton() {
        Button accept = (Button) findViewById(R.id.accept_custombox);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				accept_custombox();
			}
        });
    }

    private void accept_custombox() {
    	// An untouched all-zero box and a too-small box each get their own warning and keep the
    	// screen open.
    	if(box_x0==0&&box_y0==0&&box_x1==0&&box_y1==0)
    		Toast.makeText(this, R.string.warning_text_area, Toast.LENGTH_SHORT).show();
        else if(box_x1-box_x0 < MIN_SIZE || box_y1-box_y0 < MIN_SIZE)
        	Toast.makeText(this, R.string.warning_bigger_text_area, Toast.LENGTH_SHORT).show();
        else{
        	setResult(Activity.RESULT_OK , getIntent());
        	
        	finish();
		}
    }
    
	/**
	 * Full-frame overlay that draws and edits the selection rectangle in its own pixel
	 * coordinates, compared against the preview's parent-relative bounds.
	 */
	public class CustomPositionView extends View {


		/**
		 * mX/mY hold the anchor where the drag began, and eX/eY hold the moving corner; they are
		 * ordered into a rectangle only when used.
		 */
		private int mX;
		private int mY;
		/**
		 * Set until the first draw, which loads any saved box once the preview has real
		 * dimensions.
		 */
		private boolean starting = true;
		
		private int eX = mX;
		private int eY = mY;
		private RectF rect = new RectF(0,0,0,0);
		/**
		 * When true, the current gesture began outside the preview, so moves and lifts are
		 * ignored.
		 */
		private boolean started_out = true;

		private Paint mPaint;
		private Paint mBorder, mBorder2, mBorder3;


		public CustomPositionView(Context c) {
			super(c);

			// The rectangle gets a translucent gray fill. Its border is drawn as a 12px red
			// stroke, a 6px white one and a 2px dashed black one (20 on, 5 off), each drawn over
			// the last, giving a layered outline.
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.GRAY);
			mPaint.setAlpha(100);

			mBorder = new Paint();
			mBorder.setStyle(Paint.Style.STROKE);
			mBorder.setColor(0xFFAA3232);
			mBorder.setStrokeWidth(12.0f);

			mBorder2 = new Paint();
			mBorder2.setStyle(Paint.Style.STROKE);
			mBorder2.setColor(Color.WHITE);
			mBorder2.setStrokeWidth(6.0f);

			mBorder3 = new Paint();
			mBorder3.setStyle(Paint.Style.STROKE);
			mBorder3.setColor(Color.BLACK);
			mBorder3.setStrokeWidth(2.0f);

			mBorder3.setPathEffect(new DashPathEffect(new float[] { 20,5 }, 0));
		}
		

		/**
		 * Converts fractions back to pixels as fraction * size + edge; for example, 0.25 with a
		 * width of 400 and left 40 gives 140.
		 */
		private void loadSavedRect() {
			if(!(box_x0==0)||!(box_x1==0)||!(box_y0==0)||!(box_y1==0)){
				//get left and top of the view, then height and width to get the rest of size of the view
				mX = Math.round(box_x0 * preview.getWidth() + preview.getLeft());
				mY = Math.round(box_y0 * preview.getHeight() + preview.getTop());
				eX = Math.round(box_x1 * preview.getWidth() + preview.getLeft());
				eY = Math.round(box_y1 * preview.getHeight() + preview.getTop());

				rect = new RectF(mX, mY, eX, eY);
			}
		}


		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		} 


		@Override
		protected void onDraw(Canvas canvas) {

			// Done in onDraw because the preview's width and height are only known after layout;
			// earlier they would be 0.
			if(starting) {
				starting = false;
				//put the rect with the saved options
				loadSavedRect();
			}

			canvas.drawRoundRect(rect, 10, 10, mPaint);
			canvas.drawRoundRect(rect, 10, 10, mBorder);
			canvas.drawRoundRect(rect, 10, 10, mBorder2);
			canvas.drawRoundRect(rect, 10, 10, mBorder3);
		}


		/**
		 * A touch inside the preview starts a new zero-size box at that point, discarding the
		 * previous one.
		 */
		private void touch_start(float x, float y) {
			if(isOut(x, y))
				started_out = true;
			else {
				started_out = false;
				mX = Math.round(x);
				mY = Math.round(y);
				eX = mX;
				eY = mY;
			}
		}

		/**
		 * Touches exactly on an edge count as inside.
		 */
		private boolean isOut(float x, float y) {
			return (Math.round(x) < preview.getLeft() || Math.round(x) > preview.getRight() || Math.round(y) > preview.getBottom() || Math.round(y) < preview.getTop());
		}

		/**
		 * Outside the preview, only the first matching side is clamped, and only if the corner has
		 * not already reached it. Inside, the corner follows the finger.
		 */
		private void touch_move(float x, float y) {
			if(!started_out){
				//out
				if(isOut(x, y)){
					//left
					if(Math.round(x) < preview.getLeft() && eX > preview.getLeft())
						eX = preview.getLeft();
					//right
					else if(Math.round(x) > preview.getRight() && eX < preview.getRight())
						eX = preview.getRight();
					//bottom
					else if(Math.round(y) > preview.getBottom() && eY < preview.getBottom())
						eY = preview.getBottom();
					//top
					else if(Math.round(y) < preview.getTop() && eY > preview.getTop()) 
						eY = preview.getTop();
					
				} else{
					//left
					eX = Math.round(x);
					if(eX < preview.getLeft())
						eX = preview.getLeft();
					//right
					else if(eX > preview.getRight())
						eX = preview.getRight();

					eY = Math.round(y);
					//top
					if(eY < preview.getTop())
						eY = preview.getTop();
					//bottom
					else if(eY > preview.getBottom())
						eY = preview.getBottom();
				}
			}  				 			
		}


		/**
		 * Orders the corners so the smaller x and y come first before converting, whichever way
		 * the user dragged.
		 */
		private void touch_up() {
			if(!started_out){
				//1 quadrant
				if (eX >= mX && eY >= mY)
					calculateCustomBox(mX, mY, eX, eY);
				//2 quadrant
				else if (eX < mX && eY >= mY)
					calculateCustomBox(eX, mY, mX, eY);
				//3 quadrant
				else if (eX >= mX && eY < mY)
					calculateCustomBox(mX, eY, eX, mY);
				//4 quadrant
				else
					calculateCustomBox(eX, eY, mX, mY);

			}				
		}

		/**
		 * Fraction = (pixel - edge) / size; for example, X0 = 140 with left 40 and width 400 gives
		 * box_x0 = 0.25.
		 */
		private void calculateCustomBox(int X0, int Y0, int X1, int Y1) {
			
			box_x0 = (float) ((X0 - preview.getLeft()))/preview.getWidth();
			box_y0 = (float) ((Y0 - preview.getTop()))/preview.getHeight();
			box_x1 = (float) ((X1 - preview.getLeft()))/preview.getWidth();
			box_y1 = (float) ((Y1 - preview.getTop()))/preview.getHeight();

			// A tap at the preview's top-left corner yields all zeros and only warns. Any other
			// tap stores a zero-size box, which accept later rejects via MIN_SIZE.
			if(box_x0==0&&box_x1==0&&box_y0==0&&box_y1==0)
				Toast.makeText(getContext(), R.string.warning_text_area, Toast.LENGTH_SHORT).show();
			else
				addOptions(getIntent());

		}


		/**
		 * Returning true consumes ACTION_DOWN, which is what lets the view receive the following
		 * move and up events.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			// Other actions only rebuild and redraw the rect.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: touch_start(x, y);
			break;
			case MotionEvent.ACTION_UP: touch_up();
			break;
			case MotionEvent.ACTION_MOVE: touch_move(x, y);
			break;
			}

			// 1 quadrant
			if (eX >= mX && eY >= mY)
				rect = new RectF(mX, mY, eX, eY);
			// 2 quadrant
			else if (eX < mX && eY >= mY)
				rect = new RectF(eX, mY, mX, eY);
			// 3 quadrant
			else if (eX >= mX && eY < mY)
				rect = new RectF(mX, eY, eX, mY);
			// 4 quadrant
			else
				rect = new RectF(eX, eY, mX, mY);

			// The rect is rebuilt from the ordered corners on every event, so the drawn box tracks
			// the finger even while the drag runs outside the preview.
			invalidate();

			return true;
		}
	}

}
