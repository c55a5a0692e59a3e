/*
 * Shows Gif.GifMedia items as square cells one third of the screen width wide. Each bind first
 * looks for the GIF locally through AnimatedMessage.getDrawable, keyed by gifID. If nothing is
 * found, the "nanogif" rendition is downloaded with GifImageDownloader and read back from local
 * storage when the download reports success.
 */
package com.quametro.ui.adapters;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quametro.R;
import com.quametro.api.domain.Gif;
import com.quametro.loaders.GifImageDownloader;
import com.quametro.ui.list.AnimatedMessage;
import com.quametro.util.UtilDisplay;

import java.io.IOException;
import java.util.List;

public class GifListAdapter  extends ArrayAdapter<Gif.GifMedia> {

    public Context mContext;

    public GifListAdapter(Context context) {
        super(context,0);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Gif.GifMedia item = this.getItem(position);
        // Cells built below hold their ImageView at child 0, which the lookup after this block
        // relies on.
        LinearLayout layout = (LinearLayout) convertView;
        if(layout==null) {
            // Example: a screen width p.x of 1080 gives an image of 1080 / 3 = 360 px square.
            Point p = UtilDisplay.size(mContext);
            layout = new LinearLayout(mContext);
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(mContext.getResources().getColor(R.color.light_gray));
            layout.addView(imageView, p.x/3, p.x/3);
        }

        final ImageView imageView = (ImageView) layout.getChildAt(0);
        // Clears the previous image so a recycled cell does not show an old GIF while this one
        // loads.
        imageView.setImageDrawable(null);
        // Only this entry's url is used, and only when no local copy exists.
        Gif.GifInfo info = item.media.get("nanogif");
        final String originalGifID = item.gifID;
        // The success callback compares this tag to decide whether the cell still shows this GIF.
        imageView.setTag(originalGifID);

        Drawable d;
        try {
            d = AnimatedMessage.getDrawable(mContext,originalGifID);
        } catch (IOException e) {
            e.printStackTrace();
            // A read error is treated like a missing file, so the GIF is downloaded.
            d = null;
        }

        String url = info.url;
        if(d != null) {
            imageView.setImageDrawable(d);
        } else {
            // A new downloader is created on every bind that finds no local copy.
            final GifImageDownloader imageDownloader = new GifImageDownloader(mContext, url, originalGifID, null);
            imageDownloader.downloadGifAnimateImage(new GifImageDownloader.GifImageDownloadListener() {

                @Override
                public void onLoadSuccess(String gifId, String gifComment) {
                    try {
                        // Only applied if the cell is still bound to this id. The drawable is
                        // read again from local storage by that id.
                        if (gifId != null && gifId.equals(imageView.getTag())) {
                            Drawable d = AnimatedMessage.getDrawable(mContext, gifId);
                            imageView.setImageDrawable(d);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Failure and progress are ignored, so a failed cell stays blank.
                @Override
                public void onLoadFailed(String gifId) {

                }

                @Override
                public void onProgress(String gifId, long byteWrite, long totalSize) {

                }
            });
        }
        return layout;
    }

    /**
     * Under ArrayAdapter's default notifyOnChange, clear() already notifies, so a null list still
     * shows empty.
     */
    public void setData(List<Gif.GifMedia> data) {
        clear();
        if (data != null) {
            addAll(data);
            notifyDataSetChanged();
        }
    }
}
