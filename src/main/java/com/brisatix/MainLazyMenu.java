/*
 * Loads banner previews into a grid a page at a time and opens the text screen for a chosen banner
 * or photo. bringMore starts a worker thread running getXml, which reads favorites or one JSON
 * page and appends to four parallel lists that the grid adapter shares. getXml then posts gotXml
 * to the UI thread, which refreshes the grid and may load the next page. updateScreen resets the
 * menu, lists and paging after a category, subcategory or size change. The photo-pick buttons
 * start gallery, camera or Fb activities, and onActivityResult passes their results to
 * resultPickPhoto.
 */
package com.brisatix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obvotra.components.facebook.Fb;
import com.obvotra.components.images.LazyAdapterGrid;
import com.obvotra.components.internet.XmlLoader;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Favorites;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows a grid of banner previews loaded page by page as JSON. FAVORITES lists favorites from
 * local storage, PICK_PHOTO shows photo-pick buttons instead of the grid, and CHOOSE_CAT adds a
 * subcategory query.
 */
public class MainLazyMenu extends ActionBarActivity {
    
    /**
     * Size codes stored under "thumbSize" in the default preferences. A column is (code+1)*65 dp
     * wide, so small, normal and large give 65, 130 and 195 dp; NOT_DEFINED is only the default
     * read when the key is absent.
     */
    protected static final int THUMBSIZE_NOT_DEFINED = -1;
	protected static final int THUMBSIZE_SMALL = 0;
    protected static final int THUMBSIZE_NORMAL = 1;
	protected static final int THUMBSIZE_LARGE = 2;

    Button btnMore;
    Context context;

    /**
     * Parallel lists where index i of each describes the same banner. getXml grows all four
     * together and clearAdapter replaces all four, so a grid position can index any of them.
     */
    ArrayList<Boolean> disabledList;
    ArrayList<String> albumsList;
    ArrayList<String> albumsListTags;
    ArrayList<String> albumsListTitle;
    LazyAdapterGrid adapter;

    GridView list;

    String response;
    
    /**
     * Next page number to request. getXml increments it after every load and updateScreen sets it
     * back to 1.
     */
    int currPage=1;
    int currPos;
    
    protected boolean starting = true;
    /**
     * Set when a page is empty or fails to parse; the automatic and touch-driven loads stop until
     * updateScreen clears it.
     */
    private boolean end = false;
    
    /**
     * A MainChoose category code, taken from the intent and then from the spinner position.
     */
    int chosenCat;
     
    private Uri selectedImage;
    private Button btnGallery;
	private Button btnCamera;
	private Button btnFacebook;
	private static final int GALLERY = 0;
	private static final int CAMERA = 1;
	private static final int FACEBOOK = 2;

	LazyAdapterGrid adapter_new;

	/**
	 * Y of the last touch-down, used to tell a drag of more than 10 px from a tap.
	 */
	int y0;

	private String chosenSubcatName;

	private int chosenSubcatPosition;

	private MenuItem clearfavs;
	private int firstVisiblePosition;
	private int lastVisiblePosition;

	private MenuItem selectsubcat;

	private MenuItem menuthumb;
    
    int thumbSize;
    
    /**
     * Runs on a worker thread; run is synchronized on this runnable, so loads started together run
     * one after another rather than interleaved.
     */
    private Runnable getXml = new Runnable() {
        @Override
        public synchronized void run() {
            working = true;
        
            String response = "";
            // Passed to XmlLoader.getXml as its time-to-live, in milliseconds.
            Long ttl = 86400000L; //24hours = 1000*60*60*24;
            String url;
            
            // Snapshot of the category and the lists, so a switch or reload made during the load
            // can be detected below.
            int tmp_category = chosenCat;
            ArrayList<String> tmp_list = albumsList;
            
            if (tmp_category == MainChoose.FAVORITES) {
                response = Favorites.getFavoritesJSON(MainLazyMenu.this);
            } else {
                XmlLoader l = new XmlLoader(getBaseContext());
                // The page number goes in the path and the subcategory query follows it, so page 3
                // with query "?new=" ends in "/3?new=".
                url = "http://api.moonlighting.io/json/banner/" + Integer.toString(currPage) + chosenSubcatQuery;
                response = l.getXml(url, ttl);
            }
                
            
            // Incremented before parsing, so the next call asks for the following page even if
            // this one fails.
            currPage++;
            try {
            
                JSONArray thealbums = Util.parseJson(response).getJSONArray("data");
                // An empty "data" array ends paging; the loop below then adds nothing.
                if (thealbums.length() == 0) {
                    end = true;
                }
            	
            	// The category changed or the screen was reloaded (subcategory, size) while
            	// loading, so this page is discarded and paging restarts at 1.
            	if (tmp_category != chosenCat || tmp_list != albumsList) {
            		Utils.log_i("MLM", "category changed!");
            		if (currPage > 1) {
            			currPage = 1;
            		}
            		end = false; // an empty stale page ends nothing
            		return;
            	}
                
                for(int i = 0; i < thealbums.length(); i++)
                {
                    String disabledString = "";
                    String prefixString = "";
                    
                    // Normal and large previews use the "md_" file prefix and small ones use none;
                    // effid 42 at normal size gives "md_42.jpg".
                    switch (thumbSize) {
                        case THUMBSIZE_NORMAL:
						case THUMBSIZE_LARGE:
                            prefixString = "md_";
                            break;
                        default:
                            break;
                    }
                    
                    // A bad entry is logged and the loop goes on with the next one.
                    // Both fields are read before any list grows, so the lists stay in step.
                    try {
                        String title = thealbums.getJSONObject(i).getString("title");
                        
                        String preview_url = "http://cdn.moonlighting.io/cdn/images/photoscripter_previews/"+prefixString+thealbums.getJSONObject(i).getString("effid")+disabledString+".jpg";
                        disabledList.add(false);
                        albumsList.add(preview_url);
                        albumsListTags.add(thealbums.getJSONObject(i).getString("effid"));
                        albumsListTitle.add(title);
                    } catch (JSONException e) {
                        
                        Utils.log_e("json","JSON ERROR");
                        Utils.log_printStackTrace(e);
                    }
                }
            } catch (Exception e) { 
                Utils.log_printStackTrace(e);
                Utils.log_e("mainlazy", "exception in parsing json"); 
                end = true;
            }
            catch (FacebookError e) { Utils.log_e("mainlazy", "facebook error in parsing json"); }

            // The adapter and views may only be touched on the UI thread, so the refresh is posted
            // there.
            runOnUiThread(gotXml);
        }
    };
    
    /**
     * Hides the progress view, refreshes the grid and clears working. If the items still fit on
     * one screen, more remain and the category is not favorites, it loads again, so the first
     * pages fill the screen without scrolling.
     */
    private Runnable gotXml = new Runnable() {
        @Override
        public void run() {
            findViewById(R.id.progress).setVisibility(View.GONE);
            if (adapter!=null)
                adapter.notifyDataSetChanged();
            
            working = false;

            if(isLastVisible(albumsList.size()) && !end && chosenCat != MainChoose.FAVORITES)
                bringMore();
        }
    };

	String chosenSubcatQuery = "";
	Boolean inhd = false;
	/**
	 * True while getXml runs; the touch listener starts no load while it is set, though bringMore
	 * itself does not check it.
	 */
	Boolean working = false;
	Boolean alreadyDown = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // The lists are emptied and the adapter dropped as the screen is destroyed.
        albumsList.clear();
        albumsListTags.clear();
        albumsListTitle.clear();
        adapter = null;
        list.removeAllViewsInLayout();
        System.gc(); 
    }
    
    private LazyAdapterGrid adapter2;
    
    /**
     * Keeps the current adapter in adapter2 with the scroll range and gives the grid an adapter
     * over new, empty local lists. The fields' lists stay untouched, so the kept adapter still
     * holds its data when onResume puts it back.
     */
    @Override
    protected void onPause() {
        
        adapter2 = adapter;
        firstVisiblePosition = list.getFirstVisiblePosition();
        lastVisiblePosition = list.getLastVisiblePosition();
        ArrayList<Boolean> disabledList = new ArrayList<Boolean>();
        ArrayList<String> albumsList = new ArrayList<String>();
        ArrayList<String> albumsListTags = new ArrayList<String>();
        ArrayList<String> albumsListTitle = new ArrayList<String>();
        adapter = new LazyAdapterGrid(MainLazyMenu.this, albumsList, albumsListTitle, disabledList, thumbSize);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        list.removeAllViewsInLayout();
        
        super.onPause();
    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onResume() {
       
        // On the first resume adapter2 is still null and the adapter made in onCreate stays in
        // place.
        if (list != null && adapter2 != null) {
            adapter = adapter2;
            list.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            list.setSelection(firstVisiblePosition);
        }
        // Favorites are reloaded from storage on every resume; onCreate does not load them.
        if (chosenCat == MainChoose.FAVORITES)
        	updateScreen();
        
        super.onResume();
    }

	/**
	 * clearAdapter must run before bringMore: the new list objects make any load still running see
	 * a changed list and discard its page instead of mixing it in.
	 */
	private void updateScreen() {
		updateMenu();
		clearAdapter();
		showPickPhoto();
		currPage = 1;
		end = false;
		bringMore();
	}

	/**
	 * New list objects are created rather than old ones cleared, because getXml compares list
	 * identity to detect a reload.
	 */
	private void clearAdapter() {
		disabledList = new ArrayList<Boolean>();
		albumsList = new ArrayList<String>();
		albumsListTags = new ArrayList<String>();
		albumsListTitle = new ArrayList<String>();
		adapter = new LazyAdapterGrid(MainLazyMenu.this, albumsList, albumsListTitle, disabledList, thumbSize);
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	private void updateMenu() {
		// The menu items are null until onCreateOptionsMenu runs, hence the null checks.
		if (clearfavs != null) {
			if (chosenCat == MainChoose.FAVORITES)
				clearfavs.setVisible(true);
			else
				clearfavs.setVisible(false);
		}
		
		if (selectsubcat != null) {
			if (chosenCat == MainChoose.CHOOSE_CAT)
				{
				selectsubcat.setVisible(true);
				selectsubcat.setTitle(chosenSubcatName);
				MenuItemCompat.setShowAsAction(selectsubcat, MenuItemCompat.SHOW_AS_ACTION_ALWAYS|MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
				}
			else
				selectsubcat.setVisible(false);
		}
	}
	
	@Override
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.select_effect, menu);
	    clearfavs = menu.findItem(R.id.clear_favs);
	    menuthumb = menu.findItem(R.id.change_size);
	    selectsubcat = menu.findItem(R.id.select_subcat);
	    // Clear favorites is only offered in the favorites category.
	    if (chosenCat != MainChoose.FAVORITES)
			clearfavs.setVisible(false);
	    return true;
	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.select_subcat :
	        showSubcatDialog();
			break;
	        
	    case R.id.change_size :
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
	        
            // Cycles small to normal to large; large and any other value fall through to the final
            // else and become small. With normal (130 dp) chosen, the next tap stores large and
            // widens columns to 195 dp.
            if (thumbSize == THUMBSIZE_SMALL) {
                editor.putInt("thumbSize", THUMBSIZE_NORMAL);
                thumbSize = THUMBSIZE_NORMAL;
            }
            else if (thumbSize == THUMBSIZE_NORMAL) {
                editor.putInt("thumbSize", THUMBSIZE_LARGE);
                thumbSize = THUMBSIZE_LARGE;
            }
            else if (thumbSize == THUMBSIZE_NORMAL) {
                editor.putInt("thumbSize", THUMBSIZE_SMALL);
                thumbSize = THUMBSIZE_SMALL;
            } else {
                editor.putInt("thumbSize", THUMBSIZE_SMALL);
                thumbSize = THUMBSIZE_SMALL;
            }
            editor.commit();
            
            //TODO FIX THIS SIZE
            list.setColumnWidth(Utils.dpToPixels(this, (thumbSize+1)*65));

            // New column width means new padding and new preview file names, so the grid is
            // rebuilt from page 1.
            setListLeftPadding(R.id.mlm_layout);
            updateScreen();
	        break;
	    case R.id.clear_favs :
	    	Favorites.clearFavs_showDialogSure(this);
				break;
	        
	    default :
	        break;
	    }

	    return true;
	}

	private void showSubcatDialog() {
		// The chosen entry's id is appended to "?cat=" to form the subcategory query.
		showCatDialog(ChooseCat.getCatNames(this),ChooseCat.IDCATS, chosenSubcatPosition, getString(R.string.choose_category), "?cat=", R.drawable.menu_cats);
	}

	/**
	 * names and items are parallel arrays; picking index i stores query + items[i] and names[i],
	 * then reloads the grid. An empty name leaves no title and an icon of 0 leaves no icon.
	 */
	public void showCatDialog(final String[] names, final String[] items,
			int selected, String name, final String query, int icon_resource) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (!name.equals(""))
            builder.setTitle(name);
        if (icon_resource != 0)
            builder.setIcon(icon_resource);
        builder.setSingleChoiceItems(names, selected,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                    	chosenSubcatPosition = item;
                    	chosenSubcatQuery = query + items[item];
                    	chosenSubcatName = names[item];
                    	// For new additions and most popular, updateChosenCatQuery overrides the
                    	// query just set.
                    	updateChosenCatQuery();
                    	updateScreen();
                        dialog.dismiss();
                    }
                });
        builder.show();
	}
    
    // The camera's output entry outlives this screen while the camera app is in front.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("selectedImage", selectedImage);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The camera output URI is restored here so resultPickPhoto can find the photo after the
        // activity is recreated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grids);
        this.context=this;
        if (savedInstanceState != null)
            selectedImage = savedInstanceState.getParcelable("selectedImage");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        thumbSize = prefs.getInt("thumbSize", THUMBSIZE_NOT_DEFINED);
        
        // On first run tablets get large thumbnails and other devices normal ones, and the choice
        // is saved.
        if (thumbSize == THUMBSIZE_NOT_DEFINED) {
            SharedPreferences.Editor editor = prefs.edit();
            if (Utils.isTablet(this))
            	thumbSize = THUMBSIZE_LARGE;
            else
            	thumbSize = THUMBSIZE_NORMAL;
            editor.putInt("thumbSize", thumbSize);
            editor.commit();
        }
        list=(GridView)findViewById(R.id.gridview);
        
        //TODO FIX THIS SIZE
        list.setColumnWidth(Utils.dpToPixels(this, (thumbSize+1)*65));
        list.setNumColumns(GridView.AUTO_FIT);
        list.setStretchMode(GridView.NO_STRETCH);
        setListLeftPadding(R.id.mlm_layout);
        
        list.setScrollingCacheEnabled(false);
        // A load starts on a drag of more than 10 px while the last visible cell is within one row
        // plus one of the end. With 40 items and 4 per row, that means position 35 or later.
        // Returning false leaves scrolling and clicks to the grid.
        list.setOnTouchListener(new View.OnTouchListener() { 

               public boolean onTouch(View v, MotionEvent event) {
               int eventaction = event.getAction(); 
                    switch (eventaction) { 
                    // Falls through on purpose, so a touch-down records y0 and is then checked
                    // like a move.
                    case MotionEvent.ACTION_DOWN:
                        y0 = (int) event.getY();
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                    if (!working && Math.abs( event.getY() -  y0) > 10 && list.getLastVisiblePosition() >= list.getCount() - maxPics() - 1) {
                        if(!end && chosenCat != MainChoose.FAVORITES)
				            bringMore();
                    }
                    break;
                    } 
                return false; 
                }
        });
        // The starting intent must carry extras; missing subcategory strings become empty.
        Bundle b = getIntent().getExtras();
        chosenCat = b.getInt("chosenCat");
        chosenSubcatQuery = b.getString("chosenSubcatQuery");
        if (chosenSubcatQuery == null) {
        	chosenSubcatQuery = "";
        }
        chosenSubcatName = b.getString("chosenSubcatName");
        if (chosenSubcatName == null)
			chosenSubcatName = "";
        chosenSubcatPosition = b.getInt("chosenSubcatPosition");
       
        Utils.setTitleSupport(this, "", R.id.header_mainlazy); 
        createPickPhoto();
        
        //Spinner (actionbar)
        ArrayAdapter <String> arrayAdapter =  new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MainChoose.getNames(this));

        // Create the list-click handler.
        ActionBar.OnNavigationListener onl = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition,
                    long itemId) {
            	// The spinner position is used directly as the category code, so the spinner order
            	// must match MainChoose. It is also written back to the intent, which
            	// resultPickPhoto forwards.
            	chosenCat = itemPosition;
            	getIntent().putExtra("chosenCat", chosenCat);
            	// The first callback, fired while starting is still true, opens no dialog; later
            	// choices of the subcategory mode reset to the first subcategory and open the
            	// picker.
            	if (chosenCat == MainChoose.CHOOSE_CAT && !starting) {
            		chosenSubcatQuery = "?cat=" + ChooseCat.IDCATS[0];
        			chosenSubcatName = getString(ChooseCat.CATS[0]);
        			chosenSubcatPosition = 0;
        			showSubcatDialog();
            	}
            	starting = false;
            	updateChosenCatQuery();
            	updateScreen();
                return true;
            }
        };
        Utils.setSpinnerSupport(this, arrayAdapter, onl, chosenCat);
        
        updateChosenCatQuery();
        
        //End Actionbar
        clearAdapter();
     
        // The grid position indexes the tag list, which stays aligned with the adapter's lists.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                  
                    OptionsBox.getInstance(MainLazyMenu.this).resetCustombox();
                    Utils.log_i("mlm", "selected bg "+albumsListTags.get(position));    
                    
                    Intent myIntent = new Intent(getBaseContext(), PickText.class);
                    myIntent.putExtra("chosenBackground", albumsListTags.get(position));
                    myIntent.putExtra("type", "bg");
                    MainLazyMenu.this.startActivity(myIntent);
                } 
        }); 
       
        // Favorites load later, through updateScreen in onResume.
        if(chosenCat != MainChoose.FAVORITES)
            bringMore();

    }

	private void updateChosenCatQuery() {
		// New additions select "?new=", most popular uses no query, and other categories keep the
		// current subcategory query.
		switch (chosenCat) {
        case MainChoose.NEW_ADDITIONS :
        	chosenSubcatQuery = "?new=";
        	break;
        case MainChoose.POPULAR :
        	chosenSubcatQuery = "";
        	break;
        default :
        	break;
        }
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        list.setColumnWidth(Utils.dpToPixels(this, (thumbSize+1)*65));
        setListLeftPadding(R.id.mlm_layout);
    }

    
    /**
     * Registers a layout listener that sets the padding once the view has a width, then
     * unregisters itself; before API 16 only the older removal method exists.
     */
    private void setListLeftPadding (final int view_resource) {
        // Wait until the view is laid out so its width is known,
        // then set the grid's left padding from it.
        final ViewTreeObserver vto = findViewById(view_resource).getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
			@Override
            public void onGlobalLayout() {
                list.setPadding(leftRealPadding(view_resource), 0, 0, 0);

                if(Constants.SDK < 16) {
                    if (vto.isAlive())
                        vto.removeGlobalOnLayoutListener(this);
                }else{
                    if (vto.isAlive())
                        vto.removeOnGlobalLayoutListener(this);
                }
            }
        });
    }
    
    /**
     * Half the width left over after whole columns, which centres the columns. A 1000 px view with
     * 390 px columns leaves 1000 % 390 = 220, so 110 px.
     */
    public int leftRealPadding(int view_resource) {
        int dw = findViewById(view_resource).getWidth();
        
        //TODO FIX THIS SIZE
        return (dw % Utils.dpToPixels(this, (thumbSize+1)*65)) / 2;
    }

    
    /**
     * Number of whole columns across the display: 1080 px over 390 px columns gives 2.
     */
    public int maxPics() {
        Display display = getWindowManager().getDefaultDisplay();
        int dw = Utils.getWidthOverrided(display);
        
        //TODO FIX THIS SIZE
        return dw / Utils.dpToPixels(this, (thumbSize+1)*65);
    }
    
    /**
     * Each call starts a new thread; concurrent threads wait on getXml's lock.
     */
    public synchronized void bringMore() {
        Thread thread =  new Thread(null, getXml, "getXml");
        thread.start();
        View pr = findViewById(R.id.progress);
        if (pr != null)
            pr.setVisibility(View.VISIBLE);
    }
    
    /**
     * Estimates screen capacity as 110 px cells in a grid of display width by height. A 1080 by
     * 1920 display gives 9 by 17 = 153, so a total under 153 returns true.
     */
    public Boolean isLastVisible (int total) {
        Display display = getWindowManager().getDefaultDisplay();
        int dh = Utils.getHeightOverrided(display) / 110;
        int dw = Utils.getWidthOverrided(display) / 110;

        if ( total < dh*dw)
            return true;
        else
            return false;
    }
    
    private void createPickPhoto() {

		// Only the camera button is hidden; the gallery and Fb buttons are always wired.
		if (!Utils.hasCamera(this)) // hide camera button if the device has no camera
			findViewById(R.id.camera).setVisibility(View.GONE);
		
		btnGallery = (Button) findViewById(R.id.gallery);
		btnGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(
						Intent.ACTION_PICK,
						MediaStore.Images.Media.INTERNAL_CONTENT_URI);
				i.setType("image/*");
				startActivityForResult(i, GALLERY);

			}
		});
		
		btnFacebook = (Button) findViewById(R.id.facebook);
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getBaseContext(), Fb.class);
				startActivityForResult(myIntent,FACEBOOK);
			}
		});
		
		btnCamera = (Button) findViewById(R.id.camera);
		btnCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
								
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "image.jpg");
					values.put(MediaStore.Images.Media.DESCRIPTION, "");
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					// Creates an empty media store entry and hands its URI to the camera as the
					// output target; the URI is kept in onSaveInstanceState.
					selectedImage = getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent1.putExtra(MediaStore.EXTRA_OUTPUT, selectedImage);
					startActivityForResult(intent1, CAMERA);
				} catch (Exception e) {
					Utils.log_e("PickPhoto", "Error in selecting image");
					Toast.makeText(MainLazyMenu.this, getString(R.string.select_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

    
    /**
     * The photo-pick category swaps the grid for the buttons and hides the size menu item, which
     * is pointless without a grid.
     */
    private void showPickPhoto() {
		if(chosenCat == MainChoose.PICK_PHOTO)
		{
			findViewById(R.id.gridview).setVisibility(View.GONE);
			findViewById(R.id.pickphoto_buttons).setVisibility(View.VISIBLE);
			if (menuthumb != null)
				menuthumb.setVisible(false);
		}
		else
		{
			findViewById(R.id.gridview).setVisibility(View.VISIBLE);
			findViewById(R.id.pickphoto_buttons).setVisibility(View.GONE);
			if (menuthumb != null)
				menuthumb.setVisible(true);
		}
			
		
	}
    
    private void resultPickPhoto(int requestCode, Intent data) {
		String image_path;
		if (requestCode == GALLERY) {
			selectedImage = data.getData();
			Utils.log_i("mlm", "selected image " + selectedImage);
			try {					
				// An empty result falls back to resolving a local file path from the URI.
				String tempImagePath = Utils.getTempOnlineContent(this, selectedImage);
				if (tempImagePath.equals(""))
					image_path = Utils.getPath(MainLazyMenu.this,selectedImage);
				else
					image_path = tempImagePath;
				
				Intent myIntent = new Intent(this, PickText.class);
				// The original extras, including the category, go along to the text screen.
				myIntent.putExtras(getIntent());
				myIntent.putExtra("chosenPhoto", image_path);
				myIntent.putExtra("type", "photo");
				startActivity(myIntent);
			} catch (Exception e) {
				Toast.makeText(this,
						getString(R.string.select_error),
						Toast.LENGTH_SHORT).show();
				// On failure the screen shows an error and closes.
				finish();
			}
		}
		if (requestCode == CAMERA) {
			try {
				Intent myIntent = new Intent(this, PickText.class);
				myIntent.putExtras(getIntent());
				// The camera wrote to the URI created before capture, so data is not read here.
				myIntent.putExtra("chosenPhoto", Utils.getPath(MainLazyMenu.this, selectedImage));
				myIntent.putExtra("type", "photo");
				startActivity(myIntent);
			} catch (Exception e) {
				Toast.makeText(this, "Error!", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		if (requestCode == FACEBOOK) {

			Intent myIntent = new Intent(this, PickText.class);
			myIntent.putExtras(getIntent());
			// Fb must return the photo path in the "chosenPhoto" extra.
			myIntent.putExtra("chosenPhoto", data.getStringExtra("chosenPhoto"));
			myIntent.putExtra("type", "photo");
			startActivity(myIntent);
		}
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Cancelled or failed results are ignored.
	    if (resultCode == RESULT_OK) {
	    	OptionsBox.getInstance(this).resetCustombox();
	    	resultPickPhoto(requestCode, data);
	    }
	}
}
