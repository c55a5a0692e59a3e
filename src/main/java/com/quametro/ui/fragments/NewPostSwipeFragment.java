package com.quametro.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quametro.R;

/**
 * A view, not a Fragment. It shows one picked bitmap with a remove control.
 */
public class NewPostSwipeFragment extends RelativeLayout {

    /**
     * Static and shared: each new instance overwrites them, so they point to the views of the most
     * recently built instance, and are cleared when that instance is detached from its window.
     */
    public static ImageView imgPhoto;
    public static LinearLayout layoutRemove;

    public LayoutInflater mInflater;

    public NewPostSwipeFragment(Context context, Bitmap bitmap) {
        super(context);

        mInflater = LayoutInflater.from(context);
        init(bitmap);
    }

    public void init(Bitmap bitmap) {

        // Attached to this layout, so the returned view is this instance.
        View view = mInflater.inflate(R.layout.view_newpost_swipe, this, true);

        imgPhoto = view.findViewById(R.id.img_photo);
        imgPhoto.setImageBitmap(bitmap);
        imgPhoto.invalidate();

        layoutRemove = view.findViewById(R.id.layout_remove);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (imgPhoto != null && imgPhoto == findViewById(R.id.img_photo)) {
            imgPhoto = null;
        }
        if (layoutRemove != null && layoutRemove == findViewById(R.id.layout_remove)) {
            layoutRemove = null;
        }
    }
}
