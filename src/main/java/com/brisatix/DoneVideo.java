/*
 * Shows the finished video and builds the request that creates it. onCreate reads the launch
 * extras and sets an uploadPhoto task that posts a background id or a scaled photo, plus the video
 * and text settings held by the OptionsBox instance, to a remote create endpoint. The other
 * overrides give DoneVideoActivity what it asks for: the video URL parsed from the response
 * headers, a frame animation to show while waiting, menu visibility and the screen's views. Menu
 * actions do nothing until the inherited done flag is set. They use saved and saved_temp to choose
 * between the cached copy and the saved file.
 */
package com.brisatix;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.AdView;
import com.obvotra.components.activities.DoneVideoActivity;
import com.obvotra.components.activities.DynamicOtherAppsActivity;
import com.obvotra.components.featured.SendToFeatured;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.TouchImageView;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.utils.AnimationsContainer;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.MenuItems;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class DoneVideo extends DoneVideoActivity{
	

	private static final String TAG = "Go";
	/**
	 * Copied from the launch Intent extras in onCreate; type decides whether chosenBackground or
	 * chosenPhoto is sent with the upload.
	 */
	private String video_hd;
	private String video_speed;
	private String video_audio_id;
	private String type;
	private String chosenBackground;
	private String chosenPhoto;

	/**
	 * Assigned in onCreateOptionsMenu. showImageMenuItems treats a non-null menusaveoptions as the
	 * sign that the menu has been inflated.
	 */
	private MenuItem menusaveoptions;
	protected MenuItem menuoptions;
	protected MenuItem menusaveandshare;
	private MenuItem menuwallp;
	private MenuItem menureuse;
	private MenuItem menuhditem;
	private MenuItem menufavitem;
	private MenuItem menuremfavitem;
	private MenuItem menueffect;
	private MenuItem menushare;	
	
    WallpaperManager wallpaperManager;
    
	private AdView adView;
	private AdLayout adLayout;
	OptionsBox optionsBox;
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		
		// Obtained first because addParamsOptions reads every video and text setting from this
		// instance when the upload runs.
		optionsBox = OptionsBox.getInstance(this);
		// The Intent must carry extras. A missing key leaves its field null, and type must be
		// present because addParamsOptions calls equals on it.
		Bundle b = getIntent().getExtras();
		video_hd = b.getString("video_hd");
		video_speed = b.getString("video_speed");
		video_audio_id = b.getString("video_audio_id");
		type = b.getString("type");
		chosenBackground = b.getString("chosenBackground");
		chosenPhoto = b.getString("chosenPhoto");
				
		// uploadPhoto is an inherited field. The task builds the form fields and posts them, and
		// it logs any failure rather than rethrowing it, including the RuntimeException raised
		// when photo scaling fails.
		uploadPhoto = new Runnable(){  
			public void run() {
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				try {
					addParamsOptions(parameters);
					post("http://go.bannerservice.example/main/create_superbanner", parameters);
				} catch(Exception e) {
					Utils.log_e("post", "Error in post to http://go.bannerservice.example/main/create_superbanner");
					Utils.log_printStackTrace(e);
				}
			}
		};

		setAppname("SuperBanner");
		
		// The app name and the upload task are both set before super.onCreate, so the inherited
		// onCreate already sees them.
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Appends form fields in a fixed order: get_url, the image source, the video flags, then the
	 * text styling. Flags are sent as yes/no strings and colours as six hex digits.
	 */
	private void addParamsOptions(List<NameValuePair> nvps){
		
		nvps.add(new BasicNameValuePair("get_url", "yes"));
		
		// A type other than bg or photo adds no source field at all.
		if (type.equals("bg"))
			nvps.add(new BasicNameValuePair("text[effid]", chosenBackground));
		else
			if (type.equals("photo"))
			{
				
				// The photo is rescaled into the same cache file name every time, so each upload
				// overwrites the previous temp image. chosenPhoto is then repointed at that copy,
				// so a second call rescales the already scaled file.
				File cachedir= IOUtils.getCacheDirectory(this);
				File file = new File(cachedir, "tmp_image");
				
				try{
					
					ImageUtils.scaleImage(chosenPhoto, cachedir, file.getName(), Constants.SizeBig);
					chosenPhoto = file.toString();
					
					// Dimensions are read from the scaled copy, so width and height match the file
					// that is actually sent.
					Point size = ImageUtils.getImageSize(chosenPhoto);
					nvps.add(new BasicNameValuePair("picture[file]", chosenPhoto));
					nvps.add(new BasicNameValuePair("picture[width]", Integer.toString(size.x)));
					nvps.add(new BasicNameValuePair("picture[height]", Integer.toString(size.y)));
					
				} catch (Exception e){
					Utils.log_printStackTrace(e);
					throw new RuntimeException(e); // no video without the photo
				}
				
			}
		
		if (optionsBox.hd) 		
			nvps.add(new BasicNameValuePair("video[hd]", "yes"));
		
		if (optionsBox.stopcenter)
			nvps.add(new BasicNameValuePair("video[stopcenter]", "yes"));	
		
		
		// audio_id must be non-null, and an empty string means no audio field. Speed and direction
		// use null instead to mean not set.
		if (!optionsBox.audio_id.equals(""))
			nvps.add(new BasicNameValuePair("video[audio_id]", optionsBox.audio_id));
		
		if (optionsBox.speed != null)
			nvps.add(new BasicNameValuePair("video[speed]", optionsBox.speed));
		
		if (optionsBox.direction != null)
			nvps.add(new BasicNameValuePair("video[direction]", optionsBox.direction));
		
		// Any format other than 3GP sends no format field.
		if (optionsBox.format.equals("3GP"))
			nvps.add(new BasicNameValuePair("video[format]", "3gp"));
		
		// Text longer than PickText.MAX_CHARS is dropped rather than truncated, so the request
		// then carries no text field.
		if (optionsBox.text != null && !optionsBox.text.equals("") && optionsBox.text.length() <= PickText.MAX_CHARS){
			nvps.add(new BasicNameValuePair("text[text]", optionsBox.text));
		}
		
		nvps.add(new BasicNameValuePair("text[alignment]", optionsBox.alignment));
		nvps.add(new BasicNameValuePair("text[font]", optionsBox.font_id));
		
		
    	if (optionsBox.fill_type.equals("fill")){
    		
    		// toHexString(0xFF3366CC) gives ff3366cc, and substring(2) drops the alpha byte,
    		// leaving 3366cc. This needs alpha of at least 0x10 so that the string has eight
    		// digits.
    		nvps.add(new BasicNameValuePair("text[color]", Integer.toHexString(optionsBox.color).substring(2)));
			
    	} else {     
    		
    		// Gradient sends both colours. A fill_type that matches none of the three branches
    		// sends no colour field.
    		if (optionsBox.fill_type.equals("gradient")){
    			
    			nvps.add(new BasicNameValuePair("text[color]", Integer.toHexString(optionsBox.color).substring(2)));
    			nvps.add(new BasicNameValuePair("text[color2]", Integer.toHexString(optionsBox.color2).substring(2)));
    			
    		} else {
    			if (optionsBox.fill_type.equals("texture")){

    				// Texture fill with no texture chosen falls back to the solid colour.
    				if (!optionsBox.texture.equals("")){
    					nvps.add(new BasicNameValuePair("text[texture]", optionsBox.texture));
    				}else {
    					nvps.add(new BasicNameValuePair("text[color]", Integer.toHexString(optionsBox.color).substring(2)));
    				}
    			}
    		}
    	}
    	
		// Keeps everything before the last percent sign, so 75% becomes 75. transparency must
		// contain a % sign, otherwise lastIndexOf returns -1 and substring throws.
		nvps.add(new BasicNameValuePair("text[transparency]", optionsBox.transparency.substring(0, optionsBox.transparency.lastIndexOf('%'))));
		
		
    	// The shadow fields are sent only when shadow is not none, compared ignoring case.
    	if (!optionsBox.shadow.equalsIgnoreCase("none")){
        	
  
    		nvps.add(new BasicNameValuePair("text[shadow]", optionsBox.shadow));
    		nvps.add(new BasicNameValuePair("text[shadow_size]", optionsBox.shadow_size));
    		nvps.add(new BasicNameValuePair("text[shadow_color]", Integer.toHexString(optionsBox.shadow_color).substring(2)));
    		
    	}
    	
    	// A stroke width of zero or less sends neither stroke field.
    	if (optionsBox.stroke_width>0){
    		
    		nvps.add(new BasicNameValuePair("text[strokewidth]", Integer.toString(optionsBox.stroke_width)));
    		
    		nvps.add(new BasicNameValuePair("text[strokecolor]", Integer.toHexString(optionsBox.stroke_color).substring(2)));
    	}
    	
    	nvps.add(new BasicNameValuePair("text[glossy]", (optionsBox.glossy) ? "yes" : "no"));
	}
	
	
	/**
	 * Inflates the save menu and hides save, share, wallpaper, reuse and effect.
	 * showImageMenuItems later reveals save and share once a result exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater nmenu = getMenuInflater();
		nmenu.inflate(R.menu.save, menu);
		
		menusaveoptions = menu.findItem(R.id.menu_save);
		menushare = menu.findItem(R.id.share);
		menuwallp = menu.findItem(R.id.wallpaper);
		
		menureuse = menu.findItem(R.id.saveanduse);
		menueffect = menu.findItem(R.id.add_effect);
		
		menusaveoptions.setVisible(false);
		menushare.setVisible(false);
		menuwallp.setVisible(false);
		menureuse.setVisible(false);
		menueffect.setVisible(false);
		
		return true;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Intent marketLaunch;
		
		switch (item.getItemId()) {
		// Starts downloadVideo on a new thread behind the wait frame. The saved flag blocks a
		// second download, and nothing happens until done is set.
		case R.id.save:			
			if (done){
				if (!saved){
				
					findViewById(R.id.wait_frame).setVisibility(View.VISIBLE);
					new Thread(downloadVideo).start();
					
					Toast.makeText(this, getString(R.string.save_warning), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(this, getString(R.string.already_saved), Toast.LENGTH_LONG).show();
				}	
			}
			return true;			
		case R.id.share_to_featured:
			if (done){
				Intent featured_intent = new Intent(this, SendToFeatured.class);
				// getImagePath is called here only for the log line, but it still shows the
				// not-saved toast when no file is stored.
				Utils.log_i(TAG, "url " + getImagePath());
				featured_intent.putExtra("effid", chosenBackground);
				// Passes the remote video_url, not a local file path.
				featured_intent.putExtra("selected_work", video_url);			
				startActivity(featured_intent);
			}	
			return true;
		case R.id.share:			
			if (done){
				// Runs shareVideo on a background thread, shows the wait frame with the sharing
				// text, and warns first if the video has not been saved.
				new Thread(shareVideo).start();
				if (!saved){
					Toast.makeText(this, getString(R.string.save_warning), Toast.LENGTH_LONG).show();
				}
				findViewById(R.id.wait_frame).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.wait_text)).setText(getString(R.string.sharing));
			}
			return true;
		case R.id.add_effect:
			if (done){
				// The effect screen needs a local file, so either the cached temp copy or the
				// saved file must exist.
				if (saved_temp || saved){
					Uri sp_uri = Uri.parse("file://" + getImagePath());
					MenuItems.sendToSuperPhoto(this, sp_uri);			
				} else {
					Utils.log_e("save","ERROR EFFECT in saving " + getImagePath());
					Toast.makeText(this,"ERROR EFFECT in saving " + getImagePath(),Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		case R.id.full:
			// buy full
			marketLaunch = new Intent(Intent.ACTION_VIEW);			
			marketLaunch.setData(Uri.parse(Constants.MarketBrisaTix));			
			startActivity(marketLaunch);			
			return true;
		case R.id.feedback:
			// send feedback
			MenuItems.feedback(this,getString(R.string.feedback),getString(R.string.app_name),getString(R.string.send_feedback));
			return true;
		case R.id.otherApps:
			// other apps
			Intent myIntent1 = new Intent(getBaseContext(), DynamicOtherAppsActivity.class);			
			startActivity(myIntent1);			
			return true;	
		default:
			return super.onOptionsItemSelected(item);
		}		
	}
	
	/**
	 * Prefers the cache copy only while the file is not yet saved; once saved, path and fileName
	 * are used. For example, path dir and fileName a.mp4 give dir/a.mp4. When neither copy exists
	 * it shows a toast and returns null.
	 */
	public String getImagePath(){
		
		String tmp_path, tmp_fileName;
		
		if (!saved && saved_temp){
			tmp_path = cachepath;
			tmp_fileName = cachefileName;
		} else
		 if (saved) {
			tmp_path = path;
			tmp_fileName = fileName;
		} else {
			Toast.makeText(this,"ERROR: NOT SAVED IMAGE",Toast.LENGTH_SHORT).show();
			return null;
		}
		
		return tmp_path + "/" + tmp_fileName;
	}
	
	/**
	 * Takes the location from the last Content-Type header and expects a value of the form
	 * prefix&id&rest. For example, host/&abc&x gives host/tmp/ plus 1_abc.mp4. The value needs at
	 * least two ampersands, otherwise substring throws.
	 */
	@Override
	protected String getVideoURL(HttpResponse response) {		
		String imageurl = "";
		Header[] h = response.getAllHeaders();
		for (int i=0;i<h.length;i++){
			Utils.log_i("imageurl","response headers "+h[i].getName()+ " "+ h[i].getValue());
			
			if (h[i].getName().equals("Content-Type")){
				imageurl = h[i].getValue();
			}
		}
		
		String server = imageurl.substring(0, imageurl.indexOf("&")) + "tmp/";
		String image_name = "1_" +
				imageurl.substring(imageurl.indexOf("&")+1, imageurl.lastIndexOf("&")) + ".mp4";
		
		Utils.log_i("done","imageurl " + server + image_name);
		
		return server + image_name;
	}
	
	/**
	 * Created by startAnimation. clearAnimation stops it, so clearAnimation must follow a
	 * startAnimation or it hits a null.
	 */
	private AnimationsContainer.FramesSequenceAnimation frameAnim;
	
	@Override
	protected void startAnimation() {
		ImageView animImg = (ImageView)findViewById(R.id.animation);
        animImg.setVisibility(View.VISIBLE);
        
		AnimationsContainer ac = AnimationsContainer.getInstance();
		// Twenty-nine drawables played in order on the animation view while the video is being
		// made.
		frameAnim = ac.createProgressDialogAnim(animImg, new int[]{
				R.drawable.f1, R.drawable.f2, R.drawable.f3, R.drawable.f4, R.drawable.f5,
				R.drawable.f6, R.drawable.f7, R.drawable.f8, R.drawable.f9, R.drawable.f10,
				R.drawable.f11, R.drawable.f12, R.drawable.f13, R.drawable.f14, R.drawable.f15,
				R.drawable.f16, R.drawable.f17, R.drawable.f18, R.drawable.f19, R.drawable.f20,
				R.drawable.f21, R.drawable.f22, R.drawable.f23, R.drawable.f24, R.drawable.f25,
				R.drawable.f26, R.drawable.f27, R.drawable.f28, R.drawable.f29
		});
		
		frameAnim.start();
	}
	
	@Override
	protected void clearAnimation() {
		// Also hides the curtain view that covers the video area.
		frameAnim.stop();
		findViewById(R.id.animation).setVisibility(View.GONE);		
		findViewById(R.id.video_curtain).setVisibility(View.GONE);
	}
	
	@Override
	public void showAd() {
		
	}
	
	@Override
	public void removeAd() {
		
	}

	@Override
	public void setAdsIds() {
		
	}
	
	@Override
	protected void showImageMenuItems() {
		// If this runs before the menu is inflated, it does nothing. The items then stay hidden,
		// because inflation hides them anyway.
		if (menusaveoptions != null){
			menusaveoptions.setVisible(true);
			menushare.setVisible(true);
		}
	}
	
	@Override
	public TextView getRetryButton(){
		return (TextView)findViewById(R.id.retry);
	}
	
	@Override
	public TextView getCancelButton(){
		return (TextView)findViewById(R.id.cancel);
	}
	
	@Override
	public TouchImageView getTouchImage(){
		return (TouchImageView) findViewById(R.id.finished_image);
	}


	/**
	 * Always reports the full variant to the inherited activity.
	 */
	@Override
	public boolean isFull(){
		return true;
	}
	
}
