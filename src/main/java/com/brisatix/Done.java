/*
 * Shows the finished SuperBanner montage and offers save, share, wallpaper, reuse and effect
 * actions on it. onCreate reads the background, photo and type from the launching intent, then
 * builds a runnable that turns the shared OptionsBox settings into form parameters and posts them
 * to the banner service. getImageURL turns the service response into the image address.
 * startAnimation and clearAnimation drive a frame animation while the request runs. Menu actions
 * stay hidden until showImageMenuItems runs, and each action checks the inherited done flag before
 * it does anything.
 */
package com.brisatix;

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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.obvotra.components.activities.DoneActivity;
import com.obvotra.components.activities.DynamicOtherAppsActivity;
import com.obvotra.components.featured.SendToFeatured;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.TouchImageView;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.utils.AnimationsContainer;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.MenuItems;
import com.obvotra.components.utils.Save;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that shows the result of a SuperBanner montage
 *
 */
public class Done extends DoneActivity  {
    /**
     * Background effect id; it is sent as text[effid] for a "bg" montage and passed to
     * SendToFeatured as "effid".
     */
    private String chosenBackground;

    public String height;
    public String lens_scale;
    public String chosenMontage;
    public String chosenPhoto;
    public String scale;
    public String server;
    public String x;
    public String y;
    public String width;
    /**
     * Either "bg" or "photo" as read from the intent; any other value adds neither a background
     * nor a picture parameter.
     */
    private String type;
    private AnimationsContainer.FramesSequenceAnimation frameAnim;

    private MenuItem menusaveoptions;
    private MenuItem menushare;
    private MenuItem menuwallp;
    private MenuItem menureuse;
    private MenuItem menueffect;
    /**
     * Shared OptionsBox instance, set in onCreate; addParamsOptions reads every text style from it
     * and the saveanduse action clears its text and custom box.
     */
    private OptionsBox optionsBox;
    WallpaperManager wallpaperManager;

    /**
     * creates the Done activity. First it gets the montage options from the intent and then
     * sets the runnable to post and sets the app name to SuperBanner
     *
     */
    public void onCreate(Bundle savedInstanceState)
    {
        // The options box is fetched before the runnable is built, because run() reads it through
        // addParamsOptions.
        optionsBox = OptionsBox.getInstance(this);

        // The intent must carry extras: getExtras() with none returns null, and the getString
        // calls would then throw.
        getOptions(getIntent());
        // Any exception from building the parameters or from post is caught and logged here, so a
        // failed photo scale ends the upload without posting anything.
        uploadPhoto = new Runnable()
        {

            public void run()
            {
                List<NameValuePair> parameters = new ArrayList<NameValuePair>();

                try
                {
                    addParamsOptions(parameters);
                    post("http://go.banner-service.example/main/create_superbanner", parameters);
                } catch (Exception e) {
                    Utils.log_e("post", "Error in post to http://go.banner-service.example/main/create_superbanner");
                    Utils.log_printStackTrace(e);
                }
            }
        };
        // The runnable and the app name are assigned before super.onCreate, so they are already
        // set when the base class's onCreate runs.
        setAppname("SuperBanner");
        super.onCreate(savedInstanceState);
    }

    /**
     * get the picked options from the intent
     */
    private void getOptions(Intent intent)
    {
        Bundle b = intent.getExtras();
        type = b.getString("type");
        chosenBackground = b.getString("chosenBackground");
        chosenPhoto = b.getString("chosenPhoto");

    }


    /**
     * adds the montage parameters to the post list
     */
    private void addParamsOptions(List<NameValuePair> parameters)
    {
        // Parameters are added in a fixed order: mode flag, background or picture, then text,
        // colours, transparency, shadow, stroke, gloss, box and HD.
        parameters.add(new BasicNameValuePair("get_url", "yes"));
        // If type is null this call throws, and run() logs it and skips the post.
        if(type.equals("bg"))
            parameters.add(new BasicNameValuePair("text[effid]", chosenBackground));
        else if(type.equals("photo")) {
            // The photo is rescaled into the cache directory as "tmp_image", so each montage
            // overwrites the previous scaled copy.
            File cachedir = IOUtils.getCacheDirectory(this);

            File file = new File(cachedir, "tmp_image");

            try {

                ImageUtils.scaleImage(chosenPhoto, cachedir, file.getName(), Constants.SizeHD);
                // From here on chosenPhoto points to the scaled copy, so the size and the
                // picture[file] value describe the file actually sent, not the original.
                chosenPhoto = file.toString();
                Point size = ImageUtils.getImageSize(chosenPhoto);

                parameters.add(new BasicNameValuePair("picture[file]", chosenPhoto));
                parameters.add(new BasicNameValuePair("picture[width]", Integer.toString(size.x)));
                parameters.add(new BasicNameValuePair("picture[height]", Integer.toString(size.y)));


            } catch (Exception e)
            {
                Utils.log_printStackTrace(e);
                // Rethrowing stops parameter building so no request goes out without its picture;
                // the runnable's catch block logs it.
                throw new RuntimeException(e); // no montage without the photo
            }
        }

        // Text that is null, empty or longer than PickText.MAX_CHARS is left out without any
        // message, and the request is sent without text.
        if((optionsBox.text!=null) && !optionsBox.text.equals("") && (optionsBox.text.length() <= PickText.MAX_CHARS))
            parameters.add(new BasicNameValuePair("text[text]", optionsBox.text));
        parameters.add(new BasicNameValuePair("text[alignment]", optionsBox.alignment));
        parameters.add(new BasicNameValuePair("text[font]", optionsBox.font_id));

        // toHexString of an ARGB int gives eight digits when the alpha byte is 0x10 or more, and
        // substring(2) drops the alpha pair: 0xFFFF0000 becomes "ffff0000", then "ff0000". Any
        // fill_type other than fill, gradient or texture sends no colour at all.
        if(optionsBox.fill_type.equals("fill"))
            parameters.add(new BasicNameValuePair("text[color]", Integer.toHexString(optionsBox.color).substring(2)));
        else if(optionsBox.fill_type.equals("gradient"))
        {
            parameters.add(new BasicNameValuePair("text[color]", Integer.toHexString(optionsBox.color).substring(2)));
            parameters.add(new BasicNameValuePair("text[color2]", Integer.toHexString(optionsBox.color2).substring(2)));
        }
        else if(optionsBox.fill_type.equals("texture"))
        {
            // A texture fill with an empty texture name falls back to the plain colour, so the
            // service always receives either a texture or a colour.
            if(!optionsBox.texture.equals(""))
                parameters.add(new BasicNameValuePair("text[texture]", optionsBox.texture));
            else
                parameters.add(new BasicNameValuePair("text[color]", Integer.toHexString(optionsBox.color).substring(2) ));
        }

        // The text before the last percent sign is sent, e.g. "75%" becomes "75"; a value with no
        // '%' makes lastIndexOf return -1 and substring throw.
        parameters.add(new BasicNameValuePair("text[transparency]", optionsBox.transparency.substring(0, optionsBox.transparency.lastIndexOf('%'))));

        // Shadow size and colour are sent only with a shadow; "none" is matched in any letter
        // case.
        if(!optionsBox.shadow.equalsIgnoreCase("none"))
        {
            parameters.add(new BasicNameValuePair("text[shadow]", optionsBox.shadow));
            parameters.add(new BasicNameValuePair("text[shadow_size]", optionsBox.shadow_size));
            parameters.add(new BasicNameValuePair("text[shadow_color]", Integer.toHexString(optionsBox.shadow_color).substring(2)));
        }

        // A stroke width of zero or less sends no stroke parameters at all.
        if(optionsBox.stroke_width > 0)
        {
            parameters.add(new BasicNameValuePair("text[strokewidth]", Integer.toString(optionsBox.stroke_width)));
            parameters.add(new BasicNameValuePair("text[strokecolor]", Integer.toHexString(optionsBox.stroke_color).substring(2)));
        }

        parameters.add(new BasicNameValuePair("text[glossy]", (optionsBox.glossy) ? "yes" : "no"));

        // Box corners are sent as float strings, e.g. 0.25 becomes "0.25", and only when a custom
        // box was set.
        if(optionsBox.customBox)
        {
            parameters.add(new BasicNameValuePair("text[x0]", Float.toString(optionsBox.box_x0)));
            parameters.add(new BasicNameValuePair("text[y0]", Float.toString(optionsBox.box_y0)));
            parameters.add(new BasicNameValuePair("text[x1]", Float.toString(optionsBox.box_x1)));
            parameters.add(new BasicNameValuePair("text[y1]", Float.toString(optionsBox.box_y1)));
        }

        if(optionsBox.selectedHD)
            parameters.add(new BasicNameValuePair("text[hd]", "yes"));
    }


    /**
     * inflates the menu in the done buttons bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // All result actions start hidden and showImageMenuItems reveals them later, so they
        // cannot be used before the image exists.
        inflater.inflate(R.menu.save, menu);

        // These references are kept for showImageMenuItems; until this method runs they are null.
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

    /**
     * calls the right funcion for every button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Actions handled here return true; unknown ids go to the base class and its answer is
        // returned.
        boolean ret = true;
        switch (item.getItemId()) {

            case R.id.save:
                // Every image action is ignored until done is set, so pressing one early does
                // nothing.
                if(done)
                {
                    // The image is copied from its temporary cache file to the chosen name once;
                    // saved stays false if the copy fails, so a later press tries again.
                    if(!saved)
                    {
                        fileName=Save.selectFilename(this, path, "SuperBanner", "jpg");
                        saved = Save.copyFromTemp(this, cachepath, cachefileName, path, fileName, true);
                    }
                    else
                        Toast.makeText(this, getString(R.string.already_saved), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_to_featured:
                if(done)
                {
                    Intent featured_intent = new Intent(this, SendToFeatured.class);

                    Utils.log_i("Go", "url " + getImagePath());
                    featured_intent.putExtra("effid", chosenBackground);
                    // The featured screen gets the image_url field, while getImagePath is only
                    // logged.
                    featured_intent.putExtra("selected_work", image_url);
                    startActivity(featured_intent);

                }
                break;
            case R.id.wallpaper:
                if(done)
                {
                    wallpaperManager = WallpaperManager.getInstance(getBaseContext());
                    try{
                        // The bitmap shown is set as wallpaper; an IOException is logged and shown
                        // as a short error toast.
                        wallpaperManager.setBitmap(bmp);
                        Toast.makeText(this, getString(R.string.wallpaper_set), Toast.LENGTH_SHORT).show();
                    }
                    catch (IOException e)
                    {
                        Toast.makeText(this,"Error!", Toast.LENGTH_SHORT).show();
                        Utils.log_printStackTrace(e);
                    }
                }
                break;

            case R.id.share:
                if(done)
                {
                    // Share, reuse and effect need the image on disk, either the temporary copy or
                    // the saved file, because they pass its file path on.
                    if(saved_temp || saved)
                    {
                        Uri uri = Uri.parse("file://" + getImagePath());
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/jpeg");
                        share.putExtra(Intent.EXTRA_STREAM, uri);

                        startActivity(Intent.createChooser(share, getString(R.string.share)));
                    }
                    else
                    {
                        Utils.log_e("save", "ERROR SHARE in saving " + getImagePath());
                        Toast.makeText(this, "ERROR SHARE in saving " + getImagePath(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.saveanduse:
                if(done)
                {
                    if(saved_temp || saved)
                    {
                        Intent myIntent = new Intent(this, PickText.class);
                        myIntent.putExtra("type", "photo");
                        myIntent.putExtra("chosenPhoto", getImagePath());

                        // The shared options are cleared before PickText opens, so the new montage
                        // built on this image starts with no text and no custom box while other
                        // styles carry over.
                        optionsBox.text = "";
                        optionsBox.resetCustombox();

                        startActivity(myIntent);
                    }
                    else
                    {
                        Utils.log_e("save", "ERROR in saving " + getImagePath());
                        Toast.makeText(this, "ERROR in saving " + getImagePath(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.add_effect:
                if(done)
                {
                    if(saved_temp || saved)
                    {
                        Uri sp_uri = Uri.parse("file://" + getImagePath());
                        MenuItems.sendToSuperPhoto(this, sp_uri);
                    }
                    else
                    {
                        Utils.log_e("save", "ERROR EFFECT in saving " + getImagePath());
                        Toast.makeText(this, "ERROR EFFECT in saving " + getImagePath(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.feedback:
                MenuItems.feedback(this, getString(R.string.feedback),  getString(R.string.app_name),  getString(R.string.send_feedback));
                break;

            case R.id.otherApps:
                // Feedback and other-apps entries work without the done check because they do not
                // use the image.
                Intent myIntent1 = new Intent(getBaseContext(), DynamicOtherAppsActivity.class);
                startActivity(myIntent1);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    /**
     * start the progress frame animation
     */
    protected void startAnimation()
    {
        // The animation view and progress bar are made visible before the frames start, so the
        // first frame is not drawn into a hidden view.
        ImageView animImg = (ImageView) findViewById(R.id.animation);
        animImg.setVisibility(View.VISIBLE);
        getProgressBar().setVisibility(View.VISIBLE);

        AnimationsContainer ac = AnimationsContainer.getInstance();
        // The 29 drawables are shown in array order; reordering the list changes the animation.
        frameAnim = ac.createProgressDialogAnim(animImg,
                new int[]{R.drawable.f1,
                        R.drawable.f2,
                        R.drawable.f3,
                        R.drawable.f4,
                        R.drawable.f5,
                        R.drawable.f6,
                        R.drawable.f7,
                        R.drawable.f8,
                        R.drawable.f9,
                        R.drawable.f10,
                        R.drawable.f11,
                        R.drawable.f12,
                        R.drawable.f13,
                        R.drawable.f14,
                        R.drawable.f15,
                        R.drawable.f16,
                        R.drawable.f17,
                        R.drawable.f18,
                        R.drawable.f19,
                        R.drawable.f20,
                        R.drawable.f21,
                        R.drawable.f22,
                        R.drawable.f23,
                        R.drawable.f24,
                        R.drawable.f25,
                        R.drawable.f26,
                        R.drawable.f27,
                        R.drawable.f28,
                        R.drawable.f29});
        // frameAnim is assigned only here, so clearAnimation must come after startAnimation or it
        // throws on a null field.
        frameAnim.start();
    }

    /**
     * stop the progress frame animation
     */
    protected void clearAnimation(){
        // Only the animation view is hidden here; the progress bar made visible in startAnimation
        // keeps its state.
        frameAnim.stop();
        findViewById(R.id.animation).setVisibility(View.GONE);
    }

    /**
     * gets the image name from the http result
     */
    protected String getImageURL(HttpResponse response) {
        // The image address is built from the last Content-Type header value, which is logged with
        // every other header.
        String url="";
        Header h[] = response.getAllHeaders();
        for (int i = 0; i < h.length ; i++) {
            Utils.log_i("imageurl", "response headers "+ h[i].getName() + " " + h[i].getValue());
            if(h[i].getName().equals("Content-Type"))
            {
                url=h[i].getValue();
            }
        }
        // The value is split at '&': with "a&b&c" the server becomes "atmp/" and the name
        // "1_b.jpg", giving "atmp/1_b.jpg". With no '&' or no Content-Type header, indexOf returns
        // -1 and substring throws.
        String server = url.substring(0,url.indexOf("&")) + "tmp/";
        String image_name = "1_"+url.substring(url.indexOf("&")+1,url.lastIndexOf("&")) + ".jpg";

        Utils.log_i("done", "imageurl " + server + image_name);
        return server+image_name;
    }


    /**
     * These lookups run findViewById on every call and return null if the layout lacks the id.
     */
    public TextView getRetryButton()
    {
        return (TextView) findViewById(R.id.retry);
    }
    public TextView getCancelButton()
    {
        return (TextView) findViewById(R.id.cancel);
    }
    public ProgressBar getProgressBar()
    {
        return (ProgressBar) findViewById(R.id.progressbar);
    }
    public TouchImageView getTouchImage() {
        return (TouchImageView) findViewById(R.id.finished_image);
    }

    /**
     * The ad hooks do nothing and isFull always reports true.
     */
    public void showAd() {}
    public void removeAd() {}
    public void setAdsIds () {}
    public boolean isFull() {return true;}

    /**
     * The null check covers the case where the menu has not been created yet; the items then stay
     * hidden when the menu is inflated, because onCreateOptionsMenu always hides them.
     */
    protected void showImageMenuItems() {

        if(menusaveoptions != null) {
            menusaveoptions.setVisible(true);
            menushare.setVisible(true);
            menuwallp.setVisible(true);
            menueffect.setVisible(true);
            menureuse.setVisible(true);
        }
    }
}
