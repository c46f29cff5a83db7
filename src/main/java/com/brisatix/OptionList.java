/*
 * Abstract activity that shows a scrolling list of named options with thumbnails and hands the
 * tapped one back to the activity that launched it. Subclasses set it up before calling
 * super.onCreate: setOptionsElements builds the adapter, and the layout and thumbnail setters
 * change what onCreate and getView read. onCreate attaches the adapter and then calls
 * getFirstPage, and getView calls getNextPage whenever the last row is bound, so subclasses can
 * load rows page by page. Loader threads add rows through the addObjectToAdapter methods, which
 * post each change to the UI thread.
 */
package com.brisatix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.PreviewOnClickListener;
import com.obvotra.components.utils.Utils;

import java.util.LinkedList;
import java.util.List;

public abstract class OptionList extends ActionBarActivity {

	/**
	 * Placeholder drawable shown while a thumbnail is loading or could not be decoded;
	 * defaultThumbResource is used instead for rows whose image string is "None".
	 */
	private int noThumbResource = R.drawable.no_thumb2;
	private int defaultThumbResource = R.drawable.no_thumb;
	private int thumbPadding = 0;
	private String[] ids = new String[0];
	private String[] names = new String[0];
	private String[] images = new String[0];
	private String title = "";
	private EfficientAdapter listadapter;	

	/**
	 * Sentinel for setThumbSize meaning thumbnails span the display width instead of using a fixed
	 * dp size.
	 */
	public static final int FILL_PARENT = -1;

	private int optionItemLayout = R.layout.name_image_object;
	private int optionListLayout = R.layout.option_list;

	/**
	 * Id chosen earlier, read from the launching Intent's "selected_id" extra, or "None" when that
	 * extra is absent.
	 */
	protected String old_selection;

	public void setNoThumb(int nt_res) {
		noThumbResource=nt_res;
	}

	public void setDefaultThumb(int nt_res) {
		defaultThumbResource=nt_res;
	}

	public void setThumbPadding(int newPadding) {
		// Stored in pixels; zero makes getView keep the item layout's own padding.
		thumbPadding=Utils.dpToPixels(this, newPadding);
	}

	void changeItemLayout(int res_layout) {
		optionItemLayout = res_layout;
	}

	void changeOptionlistLayout(int res_layout) {
		optionListLayout = res_layout;
	}

	private int free_samples = 3;

	public void setFreeSamples(int numfree) {
		this.free_samples = numfree;
	}

	private int thumb_w = 130, thumb_h = 130;

	/**
	 * Fixed sizes are given in dp and stored in pixels. With FILL_PARENT both fields become -1 and
	 * the height argument is ignored; getView then sizes each thumbnail to the display width with
	 * a third of it as height, so a 1080-pixel-wide display gives 1080 by 360.
	 */
	public void setThumbSize(int thumb_w, int thumb_h)
	{
		if (thumb_w != FILL_PARENT)
		{
			this.thumb_w = Utils.dpToPixels(this, thumb_w);
			this.thumb_h = Utils.dpToPixels(this, thumb_h);
		}
		else
		{
			this.thumb_w = thumb_w;
			this.thumb_h = thumb_w;
		}
	}

	/**
	 * Must run before super.onCreate, which reads title and attaches the adapter built here;
	 * calling it later replaces listadapter without attaching the new adapter to the ListView.
	 */
	void setOptionsElements(String title, String[] ids, String[] names, String[] images)
	{
		this.title = title;
		this.ids=ids;
		this.names=names;
		this.images=images;

		listadapter = new EfficientAdapter(this, this.names, this.images, this.ids);	
	}

	/**
	 * Callable from a loader thread because the append and notifyDataSetChanged both run on the UI
	 * thread, where the ListView reads the list.
	 */
	void addObjectToAdapterWithWarning(final String name, final String image, final String id)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				listadapter.addListedObject(name, image, id, true);		
				listadapter.notifyDataSetChanged();
			}
		});
	}

	void addObjectToAdapter(final String name, final String image, final String id)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				listadapter.addListedObject(name, image, id);		
				listadapter.notifyDataSetChanged();
			}
		});	
	}

	/**
	 * notifyDataSetChanged runs before the scroll so the ListView already knows about the new last
	 * position, getCount()-1.
	 */
	void addObjectToAdapterAndSelect(final String name, final String image, final String id)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				listadapter.addListedObject(name, image, id);
				ListView lv = (ListView)findViewById(R.id.ListView);
				listadapter.notifyDataSetChanged();
				lv.smoothScrollToPosition(listadapter.getCount()-1);
			}
		});	
	}

	void setSelection()
	{	
		runOnUiThread(new Runnable(){
			public void run(){
				ListView lv = (ListView)findViewById(R.id.ListView);
				lv.setSelection(listadapter.getCount()-1);
			}
		});
	}

	/**
	 * Unlike the add methods this does not post to the UI thread, so the caller must already be on
	 * it.
	 */
	void notifyDataSetChangedToAdapter() {
		this.listadapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain a ListView with id ListView; subclasses swap it with
		// changeOptionlistLayout before this call.
		setContentView(optionListLayout);

		Utils.setTitleSupport(this,title,0);

		this.old_selection = getIntent().getStringExtra("selected_id");

		if (this.old_selection == null) this.old_selection = "None";

		ListView lv = (ListView)findViewById(R.id.ListView);

		lv.setAdapter(listadapter);

		lv.setDivider(getResources().getDrawable(R.drawable.separator));
		lv.setDividerHeight(1);

		// Return the selected item to the caller
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) 
			{
				EfficientAdapter.ListedObject selection = (EfficientAdapter.ListedObject)listadapter.getItem(position);

				Utils.log_i("listoption", "selected " + selection.id + " " + selection.name+" warning "+selection.warning);

				Intent selectTransition = new Intent();

				selectTransition.putExtra("selected_id", selection.id);
				selectTransition.putExtra("selected_name", selection.name);
				selectTransition.putExtra("selected_warning", selection.warning);

				// Subclasses add their own extras here, before the result is set and the activity
				// finishes.
				addSpecificData(selection, position, selectTransition);

				setResult(RESULT_OK,selectTransition);
				finish();
			}
		});

		//Start loading the objects in this list
		getFirstPage();
	}

	/**
	 * Each row fades in over 250 ms while sliding down from one row height above over 200 ms; the
	 * 0.5 delay starts each row half an animation duration after the one before.
	 */
	public void setAnimation(ListView lv)
	{
		AnimationSet alphaAnimationSet = new AnimationSet(true);  

		Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);  
		alphaAnimation.setDuration(250);  

		alphaAnimationSet.addAnimation(alphaAnimation);  

		Animation translateAnimation = new TranslateAnimation( TranslateAnimation.RELATIVE_TO_SELF,  
				0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,  
				-1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);  

		translateAnimation.setDuration(200);  

		alphaAnimationSet.addAnimation(translateAnimation);  

		LayoutAnimationController controller = new LayoutAnimationController(alphaAnimationSet, 0.5f);  

		lv.setLayoutAnimation(controller); 
	}

	/**
	 * Called once, at the end of onCreate.
	 */
	public abstract void getFirstPage();

	/**
	 * Called from getView every time the last row is bound, which can happen repeatedly for the
	 * same page, so implementations have to tolerate repeat calls.
	 */
	public abstract void getNextPage();

	protected abstract void addSpecificData(EfficientAdapter.ListedObject selection, int position, Intent selectTransition);


	/**
	 * Adapter over a list of ListedObject rows that is only ever appended to; getView binds each
	 * row's name, warning icon and thumbnail.
	 */
	public class EfficientAdapter extends BaseAdapter {

		/**
		 * One row: display name, an image string that selects how getView draws the thumbnail, the
		 * id returned on selection, and whether the warning icon shows (false unless given).
		 */
		class ListedObject {

			public ListedObject(String name, String image, String id) {
				this.name = name;
				this.image_url = image;
				this.id = id;
				warning = false;
			}

			public ListedObject(String name, String image, String id, boolean warning) {
				this.name = name;
				this.image_url = image;
				this.id = id;
				this.warning = warning;
			}

			String name;
			String image_url;
			public String id;
			boolean warning;
		}

		public List<ListedObject> objects;

		private LayoutInflater mInflater;

		/**
		 * The arrays are parallel. The length of titles decides the count, so images and ids must
		 * be at least as long.
		 */
		public EfficientAdapter(Context context, String [] titles, String [] images, String [] ids) {
			mInflater = LayoutInflater.from(context);

			this.objects = new LinkedList<ListedObject>(); 

			for (int n=0; n<titles.length; n++) {
				this.objects.add(new ListedObject(titles[n],images[n], ids[n]));
			}
		}

		public void addListedObject(String title, String image, String id, boolean warning) {
			this.objects.add(new ListedObject(title, image, id, warning));
		}

		public void addListedObject(String title, String image, String id) {
			this.objects.add(new ListedObject(title, image, id));
		}

		public int getCount() {
			return objects.size();
		}

		public Object getItem(int position) {
			return objects.get(position);
		}

		/**
		 * Row ids are just positions; the selection is returned through ListedObject.id instead.
		 */
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// Request the next page when the last row is shown
			if ( position >= getCount()-1 ) {
				// With 20 rows, binding position 19 calls getNextPage; scrolling away and back to
				// that row calls it again.
				getNextPage();
			}

			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(optionItemLayout, null);

				// Creates a ViewHolder and store references to the children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView)convertView.findViewById(R.id.text);
				holder.image = (ImageView)convertView.findViewById(R.id.image);
				// Applied only when a row is inflated; recycled rows keep the padding set here.
				if (thumbPadding!=0)
					holder.image.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);

				holder.warning = (ImageView)convertView.findViewById(R.id.warning);

				// On tablets the thumbnail keeps the size given by the item layout.
				if (!Utils.isTablet(OptionList.this))
				{
					if (thumb_w!=FILL_PARENT)
					{
						holder.image.setMinimumWidth(thumb_w); 
						holder.image.setMaxWidth(thumb_w);
						holder.image.setMinimumHeight(thumb_h); 
						holder.image.setMaxHeight(thumb_h);
					}
					else
					{
						// FILL_PARENT mode: the width comes from the display and the height is a
						// third of it.
						int w=Utils.getWidthOverrided(getWindowManager().getDefaultDisplay());
						holder.image.setMinimumWidth(w); 
						holder.image.setMaxWidth(w);
						holder.image.setMinimumHeight(w/3); 
						holder.image.setMaxHeight(w/3);
					}
				}

				holder.lock = (ImageView)convertView.findViewById(R.id.lock);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Recycled rows can carry state from another item, so the lock icon and alpha are
			// reset on every bind.
			holder.lock.setVisibility(View.INVISIBLE);

			if (Constants.SDK >= 11) convertView.setAlpha(255);
			else holder.image.setAlpha(255);

			// Bind the data efficiently with the holder.
			EfficientAdapter.ListedObject lo = this.objects.get(position);

			holder.text.setText(lo.name);

			BitmapHelper bh = BitmapHelper.getInstance();

			// The warning view is optional in the item layout; when it exists it is shown or
			// removed on every bind so a recycled row never keeps a stale icon.
			if (holder.warning != null)
			{
				if (lo.warning)
				{
					holder.warning.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.warning.setVisibility(View.GONE);
				}
			}

			Bitmap b;

			// The image string picks the source: "None" uses the default drawable, strings
			// starting with "audio_no_play" hide the image, other strings starting with "audio"
			// show a play icon that previews the URL after the prefix, and anything else is
			// fetched by URL through BitmapHelper.
			if (lo.image_url.equals("None")) {

				b = bh.decodeResource(getResources(), defaultThumbResource);
			}
			else if (lo.image_url.startsWith("audio")) {

				if (lo.image_url.startsWith("audio_no_play")) {

					b = bh.decodeResource(getResources(), R.drawable.no_audio);
					holder.image.setVisibility(View.GONE);
				}
				else {

					b = bh.decodeResource(getResources(), R.drawable.play_car);

					holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
					// Skip the "audio_play " prefix to get the preview URL
					holder.image.setOnClickListener(new PreviewOnClickListener(lo.image_url.substring(11)));
					holder.image.setVisibility(View.VISIBLE);
				}
			}
			else { 
				b = bh.getBitmap(lo.image_url);
			}

			if (BitmapUtils.isBitmapValid(b))
			{
				holder.image.setImageBitmap(b);
				holder.image.setTag("");
			}
			else
			{
				// Shows the placeholder and registers an observer holding this ImageView and URL,
				// with a Handler bound to the UI thread on which getView runs.
				holder.image.setImageResource(noThumbResource);

				BitmapObserver bo = new BitmapObserver(holder.image, lo.image_url, new Handler());
				bh.registerBitmapObserver(getBaseContext(),bo);
			}

			// Playable audio rows always end with the play button drawable, replacing whatever was
			// set above.
			if (lo.image_url.startsWith("audio_play")) {

				holder.image.setImageResource(R.drawable.play_button_paint);
			}


			return convertView;
		}

		/**
		 * Child views cached in the row's tag so rebinding a recycled row skips findViewById.
		 */
		class ViewHolder {
			TextView text;
			ImageView image, warning, lock;
		}
	}
}
