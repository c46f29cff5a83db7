/*
 * Shows a paged grid of user creations read from a JSON endpoint, and opens UserCreationPreview
 * with a tapped item's fields. getFirstPage resets paging, swaps in a fresh adapter and starts a
 * loader thread; the adapter's getView starts another loader whenever the last cell is drawn.
 * Loader threads take turns under lock. Each one fetches currentPage, advances it and posts the
 * items to the adapter on the UI thread, until an empty or failed page clears morePages. The
 * thumbnail size is kept in shared preferences and sets the column width (65 dp times size plus
 * one) and the cell layout; changing it from the menu reloads from page 1.
 */
package com.obvotra.components.featured;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.R;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Utils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UsersCreations extends ActionBarActivity {
	
	/**
	 * Replaced by clearAdapter on every reload; loader threads compare their snapshot with it to
	 * detect a reload.
	 */
	private UserCreationsAdapter creations_adapter;
	private GridView gv;
	
	/**
	 * One of the THUMBSIZE values. The adapter reads it when built and each Creation receives it,
	 * so a change only shows once both are rebuilt.
	 */
	private int thumbSize;
	
	// size
	protected static final int THUMBSIZE_NOT_DEFINED = -1;
	/**
	 * Column widths follow 65 dp times (size + 1): small 65 dp, normal 130 dp, large 195 dp.
	 */
	protected static final int THUMBSIZE_SMALL = 0;
	protected static final int THUMBSIZE_NORMAL = 1;
	protected static final int THUMBSIZE_LARGE = 2;
	
	/**
	 * Cleared when a page comes back empty or fails; after that, loader threads add nothing until
	 * getFirstPage sets it again.
	 */
	private boolean morePages;
	/**
	 * Starts at 1 and is advanced by getCreationList after each request, whether or not the
	 * request succeeds.
	 */
	private int currentPage;
	
	/**
	 * Used to synchronize the adding of objects
	 */
	protected Object lock = new Object();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.users_creations_grids);
		
		Utils.setTitleSupport(this,
				getString(R.string.users_creations), 0);
		
		SharedPreferences prefs =
    			PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	
		// On the first run nothing is stored: tablets default to large and phones to normal, and
		// the choice is saved so later runs reuse it.
		thumbSize = prefs.getInt("thumbSize_UserCreations", THUMBSIZE_NOT_DEFINED);
		if (thumbSize == THUMBSIZE_NOT_DEFINED) {
			SharedPreferences.Editor editor = prefs.edit();
			if (Utils.isTablet(this))
				thumbSize = THUMBSIZE_LARGE;
			else
				thumbSize = THUMBSIZE_NORMAL;
			editor.putInt("thumbSize_UserCreations", thumbSize);
			editor.commit();
		}
		
		creations_adapter = new UserCreationsAdapter(this);
		
		gv = (GridView) findViewById(R.id.userscreations_gridview);
		// Cells have a fixed width and don't stretch, so setListLeftPadding shifts the grid by the
		// leftover width.
		gv.setColumnWidth(Utils.dpToPixels(this, 65*(thumbSize+1)));
	
    	gv.setNumColumns(GridView.AUTO_FIT);
    	gv.setStretchMode(GridView.NO_STRETCH);
    	setListLeftPadding(R.id.userscreations_layout);
		
		gv.setAdapter(creations_adapter);
		
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View view,
		            int position, long id) {
		        	// The tapped creation's fields all travel to the preview as extras.
		        	Creation clicked = creations_adapter.getItem(position);
		        	Intent myIntent = new Intent(
        				UsersCreations.this.getBaseContext(),
        				UserCreationPreview.class);
		        	setIntentExtras(clicked, myIntent);
	        	
		        	UsersCreations.this.startActivity(myIntent);
		        }
		  });
		
		getFirstPage();
		
	}
    
	/**
	 * The layout's width is only known after layout, so the padding is set in the first global
	 * layout callback, and the listener then removes itself. API levels below 16 only offer the
	 * older removal method.
	 */
	private void setListLeftPadding(final int view_resource){
		final View myView = findViewById(view_resource);
		final ViewTreeObserver vto = myView.getViewTreeObserver();
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
	    {
	        @SuppressLint("NewApi")
			@Override
	        public void onGlobalLayout()
	        {
	        	gv.setPadding(leftRealPadding(view_resource), 0, 0, 0);
	        	
	            if(Constants.SDK < 16)
	            {
	            	// The observer captured earlier may no longer be alive, so it is checked
	            	// before removing the listener.
	            	if (vto.isAlive())
	            		 vto.removeGlobalOnLayoutListener(this);
	            }
	            else
	            {
	            	if (vto.isAlive())
	            		vto.removeOnGlobalLayoutListener(this);
	            }
	        }

	    });
	}
	
	/**
	 * Returns half the width left over after whole columns. For example, a 1000 px layout with 390
	 * px columns leaves 1000 % 390 = 220, giving a left padding of 110 px.
	 */
	public int leftRealPadding(int view_resource) {
		int dw = findViewById(view_resource).getWidth();
		return (dw % Utils.dpToPixels(this, 65*(thumbSize+1)))/2;
	}
	
	/**
	 * Copies every Creation field under a key of the same name.
	 */
	protected void setIntentExtras(Creation c, Intent intent) {
		intent.putExtra("id", c.id);
		intent.putExtra("title", c.title);
		intent.putExtra("author", c.author);
		intent.putExtra("other", c.other);
		intent.putExtra("app", c.app);
		intent.putExtra("link", c.link);
		intent.putExtra("ext", c.ext);
		intent.putExtra("url", c.url);
		intent.putExtra("preview", c.preview);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.userscreations_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// Cycles small to normal to large; large, like any other stored value, goes back to small.
		// The new size is saved, the width and padding are recomputed, and the list reloads so
		// cells and creations are rebuilt at the new size.
		if (itemId == R.id.userscreations_change_size) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();

			if (thumbSize == THUMBSIZE_SMALL) {
				editor.putInt("thumbSize_UserCreations", THUMBSIZE_NORMAL);
				thumbSize = THUMBSIZE_NORMAL;
			} else if (thumbSize == THUMBSIZE_NORMAL) {
				editor.putInt("thumbSize_UserCreations", THUMBSIZE_LARGE);
				thumbSize = THUMBSIZE_LARGE;
			} else if (thumbSize == THUMBSIZE_NORMAL) {
				editor.putInt("thumbSize_UserCreations", THUMBSIZE_SMALL);
				thumbSize = THUMBSIZE_SMALL;
			} else {
				editor.putInt("thumbSize_UserCreations", THUMBSIZE_SMALL);
				thumbSize = THUMBSIZE_SMALL;
			}

			editor.commit();
			gv.setColumnWidth(Utils.dpToPixels(this, 65*(thumbSize+1)));
			setListLeftPadding(R.id.userscreations_layout);
			getFirstPage();
		} 
		return true;
	}
	
	/**
	 * Builds a new adapter rather than clearing the old list: its cell size comes from the current
	 * thumbSize, and a loader still holding the old adapter can tell that a reload happened.
	 */
	private void clearAdapter(){
		
		creations_adapter = new UserCreationsAdapter(this);
		gv.setAdapter(creations_adapter);
		creations_adapter.notifyDataSetChanged();
	}
	
	/**
	 * The adapter's list is changed only on the UI thread; the adapter is passed in so a page's
	 * items go to the adapter it was fetched for.
	 */
	void addObjectToAdapter(final UserCreationsAdapter adapter, final Creation c){
    	runOnUiThread(new Runnable() {

	    	public void run() {
		    	adapter.addListedObject(c);
		    	adapter.notifyDataSetChanged();
		    	
	    	}
	    });
    }
	
	public class UserCreationsAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		public List<Creation> objects;
		/**
		 * Cell size in pixels, fixed from thumbSize when the adapter is built.
		 */
		private int thumbdp;
		
		/**
		 * Copies the given creations in order after the other constructor sets up the empty list.
		 */
		public UserCreationsAdapter(Context context, Creation[] cs) {
	       this(context);
	       for (Creation c: cs)
	    	   objects.add(c);
	    }
		
		public UserCreationsAdapter(Context context) {
		       inflater = LayoutInflater.from(context);
		       objects = new LinkedList<Creation>();
		       thumbdp = Utils.dpToPixels(getBaseContext(), 65*(thumbSize+1));
		}
		
		public void addListedObject(Creation c){
			objects.add(c);
		}
		
		@Override
		public int getCount() {
			return objects.size();
		}

		@Override
		public Creation getItem(int position) {
			return objects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Load the next page when the last item is shown
			if(position >= getCount()-1) {
				// Each drawing of the last cell starts another loader thread; extra loaders run
				// one after another under lock, each fetching the following page while morePages
				// holds.
				getNextPage();
			}
			
			ViewHolder holder;
			if (convertView == null) {
				// Normal and large cells use the layout with a title; small cells use the other
				// layout, and no title is set for them below.
				if (thumbSize == THUMBSIZE_NORMAL || thumbSize == THUMBSIZE_LARGE)
					convertView = inflater.inflate(R.layout.creationgrid_md, null);
				else
					convertView = inflater.inflate(R.layout.creationgrid, null);
				
				// The frame is sized once, when the cell is inflated.
				convertView.findViewById(R.id.image_frame).setLayoutParams(new FrameLayout.LayoutParams(this.thumbdp,this.thumbdp));

				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.effName);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder) convertView.getTag();
			}	
				    	
			
			Creation selected = objects.get(position);
			
			BitmapHelper bh = BitmapHelper.getInstance();
			
			if (thumbSize == THUMBSIZE_NORMAL || thumbSize == THUMBSIZE_LARGE) {
				try {
					holder.text.setText(selected.title);
				} catch (Exception ex) {
				}
			}
			
			Bitmap bitmap;
			// A preview of "None" always shows the bundled placeholder; any other preview is
			// looked up through BitmapHelper.
			if (selected.preview.equals("None")) {
				bitmap = bh.decodeResource(getResources(), R.drawable.no_thumb);
			} else {
				bitmap = bh.getBitmap(selected.preview);
			}
			
			// Without a usable bitmap, the placeholder shows now. An observer tied to this
			// ImageView and preview address is then registered, carrying a Handler created here on
			// the UI thread.
			if (BitmapUtils.isBitmapValid(bitmap)) {
				holder.image.setImageBitmap(bitmap);
				holder.image.setTag("");
			} else {
				//default image
				holder.image.setImageResource(R.drawable.no_thumb);
				BitmapObserver observer = new BitmapObserver(holder.image, selected.preview, new Handler());
				bh.registerBitmapObserver(getBaseContext(), observer);
			}
			
			return convertView;
		}
		
		class ViewHolder {
	       ImageView image;
	       TextView text;
	    }
		
	}
	
	//the thread that loads the next JSON page
    Runnable GetNextJSONPage = new Runnable() {

        // Runs on its own thread; the lock makes page fetches and currentPage updates happen one
        // at a time.
        public void run() {

            //looks for the page, stops loading pages if the page doesn't exist
        	synchronized (lock){
        		if (morePages) {
        			// The snapshot is taken before the slow fetch so that a getFirstPage reload
        			// during the fetch can be detected below.
        			UserCreationsAdapter adapter = creations_adapter;
        			Creation[] cl = getCreationList();
        			// getFirstPage cleared the list while this page loaded: the page is dropped and
        			// page 1 comes next.
        			if (adapter != creations_adapter)
        				currentPage = 1;
        			else if ((cl != null) && (cl.length > 0)){
        				// Null slots come from entries that getCreationList skipped or failed to
        				// read.
        				for (Creation c: cl)
        					if (c != null)
        						addObjectToAdapter(adapter, c);
        				
        			} else
        				morePages = false;
        		}
        	}
        }
    };

    /**
     * Clears the list and loads the first JSON page in background
     */
    public synchronized void getFirstPage() {
        // Paging restarts at page 1, and the new loader waits on lock behind any loader still
        // running.
        morePages = true;
        currentPage = 1;
        clearAdapter();
        (new Thread(GetNextJSONPage)).start();
    }
	
    /**
     * Starts a loader without resetting anything; it adds nothing once morePages is false.
     */
    public synchronized void getNextPage() {
		(new Thread(GetNextJSONPage)).start();
	}
    
    /**
     * Fetches and parses currentPage. An empty or unparsed-to-nothing page gives an empty array
     * and any other failure gives null; both end paging in the loader. Entries with id "none" or a
     * missing field leave null slots.
     */
    private Creation[] getCreationList() {
		
		Creation[] creations;
		Long ttl = 0L;
		
		XmlLoader l = new XmlLoader(getBaseContext());
		
		Utils.log_i("getUsersCreations", "getting data xml page " + currentPage);
		
		String response = l.getXml("http://assets.example/creations.json?page="+currentPage, ttl);
		
		// Advanced before parsing, so a failed page is never retried and the error log below shows
		// the following page number.
		currentPage++;
		
		JSONArray data;
		
		try {
			data = Util.parseJsonArray(response);
		
			if ((data == null) || (data.length() == 0)) {
				Utils.log_e("getUsersCreations", "Error getting data xml page " + currentPage);
				return new Creation[0];
			}
		
			creations = new Creation[data.length()];
			
			for (int i = 0; i < data.length(); i++) {
				try {
					String id = data.getJSONObject(i).getString("id");
					String title = data.getJSONObject(i).getString("title");
					String author = data.getJSONObject(i).getString("author");
					String other = data.getJSONObject(i).getString("other");
					String app = data.getJSONObject(i).getString("app");
					String link = data.getJSONObject(i).getString("link");
					String ext = data.getJSONObject(i).getString("ext");
					String url = data.getJSONObject(i).getString("url");
					
					// Entries whose id is "none" leave their slot null.
					if (id == null || (!id.equals("none"))) {

						// The thumbSize in force at fetch time goes into each Creation.
						creations[i] = new Creation(id, title, author, other, app,
								link,
								ext, url, thumbSize);
					}
					
				} catch (JSONException ex) {
					Utils.log_printStackTrace(ex);
				}
				
			
			}
		} catch (FacebookError ex) {
			Utils.log_printStackTrace(ex);
			creations = null;
		} catch (Exception ex) {
			Utils.log_printStackTrace(ex);
			creations = null;
		}

		return creations;
	}
    

}
