/*
 * Adapts a list of media entries to grid cells and also supplies Glide's ListPreloader with models
 * and sizes for preloading. The isSeleted flag on each entry holds the selection: getSelected
 * reads it, changeSelection toggles it and updateSelect rebuilds it. getView picks a video or
 * image layout by isVideo and sizes the thumbnail to cellSize. It wires the overlay clicks to the
 * listener, loads the thumbnail through a cloned Glide builder, and records the paths of Uris that
 * failed to load so isUnSupported can report them.
 */
package com.quametro.pick;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quametro.R;
import com.quametro.pick.utils.MediaStoreData;
import com.quametro.pick.utils.RecyclingImageView;
import com.quametro.util.TextViewAwesome;
import com.quametro.util.UtilDisplay;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ThumbnilAdapter extends BaseAdapter implements ListPreloader.PreloadSizeProvider<MediaStoreData>, ListPreloader.PreloadModelProvider<MediaStoreData> {

    /**
     * Caches a row's views in the row's tag. Either overlay may be missing from a layout, so each
     * use is null-checked.
     */
    public static class ViewHolder {
        public RecyclingImageView imgQueue;
        public TextViewAwesome viewSelected;
        public TextViewAwesome viewSelected1;
        public TextView textview_videosize;
        public TextView textview_duration;

        /**
         * Overlay visibility is fixed when the holder is made. Later calls to setMultiplePick
         * therefore affect only newly inflated rows, not recycled ones.
         */
        public ViewHolder(View v, boolean isActionMultiplePick) {
            imgQueue = v.findViewById(R.id.imgQueue);
            viewSelected = v.findViewById(R.id.view_selection_overlay);
            if (viewSelected != null)
                viewSelected.setVisibility((isActionMultiplePick ?View.VISIBLE:View.GONE));

            textview_videosize = v.findViewById(R.id.textview_videosize);
            textview_duration = v.findViewById(R.id.textview_duration);
            imgQueue = v.findViewById(R.id.imgQueue);
            viewSelected1 = v.findViewById(R.id.view_selection_overlay1);
            if (viewSelected1 != null)
                viewSelected1.setVisibility((isActionMultiplePick ?View.VISIBLE:View.GONE));

        }

        /**
         * Called on every getView because a recycled row moves to a new position. The lambdas
         * capture the current position.
         */
        public void bind(final View itemView, final int position, final OnCircleItemClickListener listener) {
            if(viewSelected != null)
            viewSelected.setOnClickListener(v -> listener.onItemClick(itemView, position));

            if(viewSelected1 != null)
            viewSelected1.setOnClickListener(v -> listener.onItemClick(itemView, position));
        }
    }

    public interface OnCircleItemClickListener {
        public void onItemClick(View v, int pos);
    }

    /**
     * Final list; addAll and clear replace its contents, never the reference.
     */
    public final List<MediaStoreData> data = new ArrayList<>();

    public Context mContext;
    public final RequestBuilder<Drawable> requestBuilder;
    /**
     * Pixel size given to Glide's override for both display and preload requests, so thumbnails
     * decode to 96x96 and are center-cropped.
     */
    public int thumbSize = 96;
    /**
     * Returned by getPreloadSize for every item, as {cellSize, cellSize}.
     */
    public int[] actualDimensions;
    public int cellSize;
    public boolean isVideo;
    public boolean isActionMultiplePick;
    public OnCircleItemClickListener listener;

    public LayoutInflater infalter;
    /**
     * Holds Uri.getPath() values of failed loads. A later successful load removes the path, and
     * the contains check keeps entries unique.
     */
    public ArrayList<String> unsupportedUri = new ArrayList<>();

    public ThumbnilAdapter(Context context, boolean isVideo, RequestManager requestManager, int cellSize, OnCircleItemClickListener listener) {
        super();
        mContext = context;
        this.cellSize = cellSize;
        this.isVideo = isVideo;
        this.listener = listener;
        this.actualDimensions = new int[]{cellSize, cellSize};
        infalter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Built once. Each request clones it so per-request options and listeners do not pile up
        // on the shared builder.
        requestBuilder = requestManager.asDrawable();
    }

    public void addAll(List<MediaStoreData> photos) {
        try {
            // Passing the adapter's own list is ignored, since clearing it would empty both.
            if (photos == data) return;
            this.data.clear();
            this.data.addAll(photos);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs even when copying threw, so the grid redraws whatever the list now holds.
        notifyDataSetChanged();
    }

    public void changeSelection(View v, int position) {
        // Flips the flag and repaints only the overlays of the given row, without
        // notifyDataSetChanged. v must be a row from getView, because its tag is cast to
        // ViewHolder.
        this.data.get(position).isSeleted = !this.data.get(position).isSeleted;
        TextView textViewOverlaySelected = ((ViewHolder) v.getTag()).viewSelected;
        TextView textViewOverlaySelected1 = ((ViewHolder) v.getTag()).viewSelected1;
        if (textViewOverlaySelected != null) {
            if (this.data.get(position).isSeleted) {
                textViewOverlaySelected.setText(R.string.fa_check_circle);
            } else {
                textViewOverlaySelected.setText(R.string.fa_circle_thin);
            }
        }

        if (textViewOverlaySelected1 != null) {
            if (this.data.get(position).isSeleted) {
                textViewOverlaySelected1.setText(R.string.fa_check_circle);
            } else {
                textViewOverlaySelected1.setText(R.string.fa_circle_thin);
            }
        }
    }

    public void clear() {
        this.data.clear();
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.data.size();
    }

    public MediaStoreData getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return this.data.get(position).rowId;
    }

    public List<MediaStoreData> getPreloadItems(int position) {
        // One preload model per adapter position.
        return Collections.singletonList(this.data.get(position));
    }

    public RequestBuilder<?> getPreloadRequestBuilder(MediaStoreData item) {
        // Uses the same signature and options as getView so a preloaded image shares its cache key
        // with the displayed one. The mime type, modification date and orientation in the
        // signature give a changed file a new key.
        final MediaStoreSignature signature = new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation);
        com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions().signature(signature).placeholder(R.drawable.no_media);
        final com.bumptech.glide.request.RequestOptions options = requestOptions.override(thumbSize, thumbSize).centerCrop().skipMemoryCache(false);
        return requestBuilder.clone().load(item.uri).apply(options);
    }

    public int[] getPreloadSize(MediaStoreData item, int adapterPosition, int perItemPosition) {
        return actualDimensions;
    }

    public List<MediaStoreData> getSelected() {
        // Always returns a new list in adapter order, empty when nothing is selected and never
        // null.
        List<MediaStoreData> selectedPhotos = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).isSeleted) {
                selectedPhotos.add(data.get(i));
            }
        }
        return selectedPhotos;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View rowView = convertView;
        if (rowView == null) {
            if (isVideo) {
                rowView = infalter.inflate(R.layout.gridview_child_gallery_item, null);
                holder = new ViewHolder(rowView, isActionMultiplePick);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.imgQueue.getLayoutParams();
                layoutParams.height = layoutParams.width = cellSize;

                ConstraintLayout.LayoutParams lay = (ConstraintLayout.LayoutParams) holder.viewSelected.getLayoutParams();
                lay.width = UtilDisplay.dp2px(30, mContext);
                lay.height = UtilDisplay.dp2px(30, mContext);
            } else {
                rowView = infalter.inflate(R.layout.gallery_item, null);
                holder = new ViewHolder(rowView, isActionMultiplePick);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.imgQueue.getLayoutParams();
                layoutParams.height = layoutParams.width = cellSize;

                ConstraintLayout.LayoutParams lay = (ConstraintLayout.LayoutParams) holder.viewSelected1.getLayoutParams();
                lay.width = UtilDisplay.dp2px(30, mContext);
                lay.height = UtilDisplay.dp2px(30, mContext);
            }

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        MediaStoreData item = data.get(position);
        holder.bind(rowView, position, listener);

        final MediaStoreSignature signature = new MediaStoreSignature(item.mimeType, item.dateModified, item.orientation);
        com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions().signature(signature).placeholder(R.drawable.no_media);
        final com.bumptech.glide.request.RequestOptions options = requestOptions.override(thumbSize, thumbSize).centerCrop().skipMemoryCache(false);

        if (isVideo) {
            // Bytes to megabytes: 5,242,880 bytes shows as "5.00 MB".
            float sizeInMB = ((float) item.size / 1024 / 1024);
            holder.textview_videosize.setText(String.format(Locale.getDefault(), "%.2f MB", sizeInMB));
            // Milliseconds to mm:ss. 125000 gives 125 s, 2 minutes, "02:05"; 45000 gives "00:45".
            // Minutes are not capped, so 3725 s shows "62:05".
            int seconds = (int) (item.duaration / 1000);
            int minutes = seconds / 60;
            if (minutes > 0) {
                holder.textview_duration.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds - (minutes * 60)));
            } else {
                holder.textview_duration.setText(String.format(Locale.getDefault(), "00:%02d", seconds));
            }
        }

        try {
            requestBuilder.clone()
                    .load(item.uri)
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                    Target<Drawable> target, boolean isFirstResource) {
                            // The model is the Uri passed to load(), so the cast holds. Returning
                            // false in both callbacks lets Glide go on to show the error
                            // placeholder or the image as usual.
                            Uri uri = (Uri) model;
                            if (!unsupportedUri.contains(uri.getPath())) {
                                unsupportedUri.add(uri.getPath());
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource,
                                                       boolean isFirstResource) {
                            Uri uri = (Uri) model;
                            unsupportedUri.remove(uri.getPath());
                            return false;
                        }
                    }).into(holder.imgQueue);
        } catch (RuntimeException re) {
            re.printStackTrace();
        }

        // 圆形选中状态
        if (isActionMultiplePick && item.isSeleted) {
            if (holder.viewSelected != null) {
                holder.viewSelected.setText(R.string.fa_check_circle);
            }
            if (holder.viewSelected1 != null) {
                holder.viewSelected1.setText(R.string.fa_check_circle);
            }
        } else {
            // Both branches set an icon because a recycled row still shows its previous item's
            // state. Outside multiple pick every row gets the thin circle.
            if (holder.viewSelected != null) {
                holder.viewSelected.setText(R.string.fa_circle_thin);
            }
            if (holder.viewSelected1 != null) {
                holder.viewSelected1.setText(R.string.fa_circle_thin);
            }
        }
        return rowView;
    }

    public boolean isMultiplePick() {
        return isActionMultiplePick;
    }

    /**
     * Entries are Uri paths, so the argument must be in the same Uri.getPath() form, not a full
     * Uri string.
     */
    public boolean isUnSupported(String uri) {
        return unsupportedUri.contains(uri);
    }

    public MediaStoreData itemAtPosition(int position) {
        return data.get(position);
    }

    public void setMultiplePick(boolean isMultiplePick) {
        this.isActionMultiplePick = isMultiplePick;
    }

    public void updateSelect(List<MediaStoreData> list){
        // Matches by rowId, not by object identity, so entries from another list, such as the
        // picker's shared selection, map onto this adapter's items. Every flag is cleared first,
        // so items missing from list end up unselected.
        for(MediaStoreData d: data){
            d.isSeleted = false;
            for(MediaStoreData s: list){
                if(d.rowId == s.rowId){
                    d.isSeleted = true;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }
}
