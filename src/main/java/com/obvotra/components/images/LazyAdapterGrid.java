/*
 * Builds grid cells that each show a square thumbnail for a path in the data list, plus a caption
 * for the two medium size tiers. The constructor fixes the size tier, the placeholder bitmap and
 * the thumbnail's edge in pixels. getView then recycles cells through a ViewHolder kept as the
 * view tag. A thumbnail that BitmapHelper can supply at once is shown directly; otherwise the
 * placeholder is shown and an observer is registered so that the image can be filled in later.
 */
package com.obvotra.components.images;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapScaledObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.utils.Utils;

import java.util.List;

public class LazyAdapterGrid extends BaseAdapter {
    /**
     * Every getView call rewrites this field instead of using a local variable, and getView's
     * synchronization covers those writes.
     */
    ViewHolder holder;
    BitmapHelper bh = BitmapHelper.getInstance();
    private Context context;
    private List<String> data;
    private Bitmap no_thumb;
    private static LayoutInflater inflater=null;
    private List<String> names;
    private List<Boolean> disabled;
    int thumbSize;
    private int thumbdp;

    public LazyAdapterGrid(Activity a, List<String> src, List<String> n, List<Boolean> d, int tSize) {
        context = a;
        data = src;
        names = n;
        disabled = d;
        thumbSize = tSize;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        no_thumb = BitmapHelper.getInstance().decodeResource(context.getResources(), R.drawable.no_thumb);
        // Edge length is 65 dp per tier step, converted to pixels for the screen: tier 0 gives 65
        // dp, tier 1 gives 130 dp and tier 2 gives 195 dp.
        thumbdp = Utils.dpToPixels(context, (thumbSize + 1) * 65);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the boxed position itself, not an element of the data list.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public synchronized View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null) {
            // Tiers 1 and 2 use the medium layout and have their caption set below; for any other
            // tier the caption view is left as inflated.
            if(thumbSize == 1 || thumbSize == 2)
                vi = inflater.inflate(R.layout.fbgrid_md, null);
            else
                vi = inflater.inflate(R.layout.fbgrid, null);

            // The frame is sized only when a cell is inflated; recycled cells keep it because the
            // tier cannot change after construction.
            FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(thumbdp,thumbdp);
            vi.findViewById(R.id.image_frame).setLayoutParams(frame);

            holder = new ViewHolder();

            holder.name = (TextView)vi.findViewById(R.id.effName);
            holder.thumb = (ImageView) vi.findViewById(R.id.image);
            holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.lock = (ImageView) vi.findViewById(R.id.lock);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        //trick to make the image scroll fast and lazily
        Bitmap bmp = bh.getScaledBitmap(context, data.get(position), thumbdp, thumbdp);
        vi.setVisibility(View.VISIBLE);

        if (BitmapUtils.isBitmapValid(bmp)) {
            holder.thumb.setImageBitmap(bmp);
            holder.thumb.setTag("");
        } else {
            holder.thumb.setImageBitmap(no_thumb);
            // The observer gets the target view, the path, a Handler bound to the thread calling
            // getView, and the same pixel size as the synchronous request.
            BitmapScaledObserver observer = new BitmapScaledObserver(context, holder.thumb, data.get(position), new Handler(), thumbdp, thumbdp);
            bh.registerBitmapObserver(context, observer);
        }
        if(thumbSize == 1 || thumbSize == 2) {
            if(names != null) {
                // If names is shorter than data, get throws; the error is logged with the position
                // and the list size, and the caption is left empty instead of the exception
                // propagating.
                try {
                    holder.name.setText(names.get(position));
                } catch (Exception e) {
                    Utils.log_e("lazygrid", "Error in getting name position " + position + " size " + names.size());
                    holder.name.setText("");
                }
            } else {
                // With no names list, the caption is hidden rather than left blank.
                holder.name.setVisibility(View.GONE);
            }
        }

        return vi;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    private static class ViewHolder {
        public ImageView thumb;
        public TextView name;
        public ImageView lock;
    }
}
