/*
 * Shows sticker images in a grid backed by the list passed to the constructor, one inflated cell
 * per sticker with its holder cached in the view tag. Each cell loads its picture from a URL built
 * from the sticker's pack and sticker ids. A touch listener times each press: holding for a second
 * reports a long click, and lifting or cancelling reports a cancel, both to the single listener
 * field.
 */
package com.quametro.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quametro.R;
import com.quametro.api.domain.Sticker;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class StickerGridAdatper extends ArrayAdapter<Sticker> {

    public Context mContext;
    /**
     * The list given to the constructor; getCount and getView read it directly.
     */
    public ArrayList<Sticker> mStickers;

    public static class StickerHolder {
        public ImageView imageViewSticker;

        public StickerHolder(View view) {
            imageViewSticker = (ImageView) view.findViewById(R.id.imageview_sticker);
        }

    }

    public StickerGridAdatper(Context context, int textViewResourceId,
                              ArrayList<Sticker> stickerList) {
        super(context, textViewResourceId, stickerList);
        mContext = context;
        mStickers = stickerList;
    }

    public interface StickerAdapterListener {
        void onItemLongClicked(int position, View view);

        void onItemLongCanceled(int position, View view);
    }

    /**
     * Receives long-press and cancel callbacks; while it is null, both are skipped.
     */
    public StickerAdapterListener listener;
    public class LongPressRunnable implements Runnable {
        public int position;
        public View view;

        private LongPressRunnable() {
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onItemLongClicked(position, view);
            }
        }
    }
    /**
     * One runnable shared by every cell; each touch overwrites its position and view, so it
     * reports the cell touched most recently.
     */
    public LongPressRunnable mRunnable = new LongPressRunnable();
    /**
     * Created on the constructing thread's looper, which then runs the delayed long-press
     * callback.
     */
    public final Handler handler = new Handler();

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getCount() {
        return mStickers.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        StickerHolder holder;
        // Only a new cell is inflated and searched for its image view; a recycled cell reuses the
        // holder stored in its tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.grid_item_sticker, parent, false);
            holder = new StickerHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (StickerHolder) convertView.getTag();
        }

        convertView.setOnTouchListener((view, motionEvent) -> {
            mRunnable.position = position;
            mRunnable.view = view;
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Runs the long-press callback 1000 ms after the finger goes down unless it is
                // removed first.
                handler.postDelayed(mRunnable, 1000);
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                    motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // Removing the pending callback stops a long click that has not fired yet; the
                // cancel is reported whether or not it already fired.
                handler.removeCallbacks(mRunnable);
                if (listener != null) {
                    listener.onItemLongCanceled(position, mRunnable.view);
                }
            }
            // Consuming every event keeps the rest of the gesture, including ACTION_UP, coming to
            // this view.
            return true;
        });

        Sticker sticker = mStickers.get(position);

        RequestOptions options = new RequestOptions()
                .skipMemoryCache(false)
                .dontAnimate()
                .dontTransform();


        try {

            // With packId 7 and stickerId 3 the address is the sticker_url base followed by
            // /7/7_3.png.
            Glide
                    .with(mContext)
                    .load(mContext.getResources().getString(R.string.sticker_url) + "/" + sticker.stickerPackId + "/" + sticker.stickerPackId + "_" + sticker.stickerId + ".png")
                    .apply(options)
                    .into(holder.imageViewSticker);
        } catch (RuntimeException ex) {
            // image load failures are ignored
        }
        return convertView;
    }
}
