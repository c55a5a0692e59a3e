/*
 * Full-screen pager that lets the user step through one bucket's images or videos, toggle
 * selection on the visible item and return the chosen items. onCreate reads the preselected list,
 * bucket name, start position and video flag from the intent, wires the buttons and a horizontal
 * RecyclerView that snaps one page at a time, then starts a loader. onLoadFinished marks loaded
 * items whose rowId matches the preselection and scrolls to the start position. The selection
 * lives in each MediaStoreData's isSeleted flag inside the adapter's list, and closeWindow returns
 * those items under "data" with a "needSend" flag.
 */
package com.quametro.pick;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.loader.content.Loader;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.quametro.R;
import com.quametro.pick.utils.MediaStoreData;
import com.quametro.pick.utils.MediaStoreDataLoader;
import com.quametro.pick.utils.MediaStoreDataLoaderQ;
import com.quametro.ui.CommonFragmentActivity;
import com.quametro.ui.UiUtils;
import com.quametro.util.FileUtils;
import com.quametro.util.TextViewAwesome;
import com.quametro.util.VersionUtils;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FullImagePickerActivity extends CommonFragmentActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks<List<MediaStoreData>> {
    public HorizontalAdapter recyclAdapter;
    public TextView txtSelect;
    public TextViewAwesome viewSelect;
    public RecyclerView recyclerView;
    public LinearLayoutManager horizontalLayoutManager;
    public String bucketName;
    /**
     * Static so the static HorizontalAdapter can read it in onBindViewHolder. It is rewritten on
     * every scroll state change.
     */
    public static int currentPos;
    /**
     * Replaced by the caller's list in onCreate and only compared by rowId against the loaded
     * items.
     */
    public ArrayList<MediaStoreData> selectedMedia = new ArrayList<>();
    public static boolean isVideo;

    /**
     * With nothing selected it finishes with RESULT_CANCELED and no data, so the caller never gets
     * an empty list. Otherwise it copies the selection into an ArrayList for the Parcelable extra.
     * needSend is true only when closing through txtSelect.
     */
    public final void closeWindow(boolean needSend) {
        List<MediaStoreData> selected = recyclAdapter.getSelected();
        if (selected.size() == 0) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            ArrayList<MediaStoreData> data = new ArrayList(selected);
            Intent result = new Intent();
            result.putParcelableArrayListExtra("data", data);
            result.putExtra("needSend", needSend);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as a plain close: the current selection is still returned, with needSend
        // false.
        closeWindow(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fullimagepicker);
        Intent intent = getIntent();
        if (intent != null) {
            selectedMedia = intent.getParcelableArrayListExtra("data");
            bucketName = intent.getStringExtra("bucketName");
            // Index into the bucket's loaded list, used once loading finishes to scroll there and
            // to show that item's selection state.
            currentPos = intent.getIntExtra("current", 0);
            isVideo = intent.getBooleanExtra("isVideo", false);
        }

        ImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(view -> closeWindow(false));

         txtSelect = findViewById(R.id.txtSelect);
         txtSelect.setOnClickListener(view -> closeWindow(true));

         viewSelect = findViewById(R.id.view_selection);
         viewSelect.setOnClickListener(view -> {
             // Toggles the first visible item first. Each check below then undoes the toggle if it
             // rejects the change.
             int position = horizontalLayoutManager.findFirstVisibleItemPosition();
             ArrayList<MediaStoreData> data = recyclAdapter.getData();
             /*change state*/
             data.get(position).isSeleted = !data.get(position).isSeleted;
             /*Don't select unsupported image from being sent also don't select more than 16*/
             if (recyclAdapter.isUnSupported(data.get(position).uri.getPath())) {
                 // Paths that failed to load in showImage cannot be selected, and the toggle is
                 // reverted without a message.
                 data.get(position).isSeleted = !data.get(position).isSeleted; //change state
             } else {
                 /*Don't select more than 16 image or videos*/
                 List<MediaStoreData> selected = recyclAdapter.getSelected();
                 // getSelected already counts the item just toggled. With 16 selected, selecting a
                 // 17th gives 17 > 16 and is reverted, so at most 16 stay selected, while a
                 // deselect lowers the count and passes.
                 if (selected.size() > 16) {
                     data.get(position).isSeleted = !data.get(position).isSeleted;
                     UiUtils.toast(FullImagePickerActivity.this, R.string.string_reached_photo_selection_limit);
                 } else if (isVideo && selected.size() > 0 && data.get(position).size > 1024 * 1024 * 100) {
                     data.get(position).isSeleted = !data.get(position).isSeleted; //change state
                     new AlertDialog.Builder(this)
                             .setTitle(getString(R.string.string_error))
                             .setMessage(String.format(getResources().getString(R.string.string_video_size_over_error), FileUtils.getMegabyteFromByte(1024L * 1024 * 100)))
                             .setPositiveButton(android.R.string.ok, null)
                             .show();
                 } else {
                     /*viewSelect icon and text*/
                     viewSelect.setText(data.get(position).isSeleted ? R.string.fa_check_circle : R.string.fa_circle_thin);
                     /*txtSelect text (Select, Next, Send)*/
                     txtSelect.setText(String.format(Locale.getDefault(), "%s(%d)",
                             selected.size() == 0 ? getString(R.string.string_select) : selected.size() == 1 ? getString(R.string.string_next) : getString(R.string.string_send), selected.size()));
                 }
             }
         });

         recyclerView = findViewById(R.id.recyclerView);
         // Uses the application context, so Glide requests follow the application's lifecycle
         // rather than this activity's.
         recyclAdapter = new HorizontalAdapter(getApplication());

         // horizontal orientation
         horizontalLayoutManager = new LinearLayoutManager(FullImagePickerActivity.this,
                 LinearLayoutManager.HORIZONTAL, false);
         recyclerView.setLayoutManager(horizontalLayoutManager);
         recyclerView.setAdapter(recyclAdapter);
         // Snaps each fling to a single item, turning the horizontal list into a pager.
         PagerSnapHelper snapHelper = new PagerSnapHelper();
         snapHelper.attachToRecyclerView(recyclerView);

         recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
             @Override
             public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
             }

             @Override
             public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                 super.onScrollStateChanged(recyclerView, newState);

                 // Read on every state change, not only when idle. When a drag starts this is
                 // still the page being left, which the dragging branch then stops.
                 currentPos = horizontalLayoutManager.findFirstVisibleItemPosition();

                 ArrayList<MediaStoreData> data = recyclAdapter.getData();
                 List<MediaStoreData> selected = recyclAdapter.getSelected();

                 // scrolling stopped
                 if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                     // In video mode the page that comes to rest hides its thumbnail and plays its
                     // video. findViewByPosition returns null when that position has no laid-out
                     // view, and then nothing plays.
                     if (isVideo) {
                         MediaStoreData mediaStoreData = data.get(currentPos);
                         View view = horizontalLayoutManager.findViewByPosition(currentPos);
                         if (view != null) {
                             ImageView recycleImageView = view.findViewById(R.id.recycleImageView);
                             recycleImageView.setVisibility(View.GONE);

                             VideoView videoView = view.findViewById(R.id.videoView);
                             videoView.setVideoURI(mediaStoreData.uri);
                             videoView.start();
                         }
                     }
                     /*viewSelect icon and text*/
                     viewSelect.setText(data.get(currentPos).isSeleted ? R.string.fa_check_circle : R.string.fa_circle_thin);
                     /*txtSelect text (Select, Next, Send)*/
                     txtSelect.setText(String.format(Locale.getDefault(), "%s(%d)",
                             selected.size() == 0 ? getString(R.string.string_select) : selected.size() == 1 ? getString(R.string.string_next) : getString(R.string.string_send), selected.size()));

                 } else if (isVideo) {
                     // While dragging or settling, stops the video on the page at currentPos, so
                     // only a resting page plays.
                     View view = horizontalLayoutManager.findViewByPosition(currentPos);
                     if (view != null) {
                         VideoView videoView = view.findViewById(R.id.videoView);
                         if (videoView.isPlaying()) {
                             videoView.stopPlayback();
                         }
                     }
                 }
             }
         });
        // Starts the media query last, because onLoadFinished uses recyclAdapter, recyclerView,
        // viewSelect and txtSelect, which must exist by then.
        androidx.loader.app.LoaderManager.getInstance(this).initLoader(R.id.loader_id_media_store_data, null, this);
    }

    @NonNull
    @Override
    public Loader<List<MediaStoreData>> onCreateLoader(int id, @Nullable Bundle args) {
        // Picks the loader class by platform level. Both loaders get the same video flag and
        // bucket name.
        if (VersionUtils.hasQ()) {
            return new MediaStoreDataLoaderQ(this, isVideo, bucketName);
        } else {
            return new MediaStoreDataLoader(this, isVideo, bucketName);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<MediaStoreData>> loader, List<MediaStoreData> models) {
        // Restores the caller's selection on the fresh objects by rowId. The nested loops compare
        // loaded × preselected items, for example 500 × 3 = 1500 checks.
        if (selectedMedia.size() > 0) {
            for (MediaStoreData data : models) {
                for (MediaStoreData selectedMediaItem : selectedMedia) {
                    if (data.rowId == selectedMediaItem.rowId) {
                        data.isSeleted = true;
                        break;
                    }
                }
            }
        }
        recyclAdapter.addAll(models);
        recyclerView.scrollToPosition(currentPos);
        viewSelect.setText(models.get(currentPos).isSeleted ? R.string.fa_check_circle : R.string.fa_circle_thin);
        // The label reads Select(0), Next(1) or Send(n) for n ≥ 2. Here it is counted from
        // selectedMedia rather than the adapter, and the two agree when every preselected rowId
        // was found in this bucket.
        txtSelect.setText(String.format(Locale.getDefault(), "%s(%d)",
                selectedMedia.size() == 0 ? getString(R.string.string_select) : selectedMedia.size() == 1 ? getString(R.string.string_next) : getString(R.string.string_send), selectedMedia.size()));
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<MediaStoreData>> loader) {
    }

    /**
     * Holds the loaded list, whose isSeleted flags are the selection, and remembers paths that
     * Glide failed to load so the activity can refuse them. Being static, it reads the activity's
     * static isVideo and currentPos.
     */
    public static class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.ViewHolder> {
        public ArrayList<MediaStoreData> data;
        /**
         * Uri paths of items whose last image load failed. A path is dropped again when a later
         * load of it succeeds.
         */
        public ArrayList<String> unsupportedUri;
        public Context context;
        public RequestBuilder<Drawable> requestBuilder;

        public HorizontalAdapter(Context context) {
            this.data = new ArrayList<>();
            this.unsupportedUri = new ArrayList<>();
            this.context = context;
            // A base request that showImage clones for each item, so per-item options and
            // listeners do not pile up on the shared builder.
            requestBuilder = com.bumptech.glide.Glide.with(context).asDrawable();
        }

        /**
         * Replaces the whole list, so selection is carried only by flags on the new objects.
         */
        public void addAll(List<MediaStoreData> result) {
            try {
                this.data.clear();
                this.data.addAll(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyDataSetChanged();
        }

        public ArrayList<MediaStoreData> getData() {
            // Returns the live list, not a copy. The activity toggles isSeleted on its items
            // directly.
            return data;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public VideoView videoView = null;
            public ImageView recycleImageView = null;
            /**
             * Fixes which view a holder shows once, when it is created: video holders hide the
             * image and loop playback, and image holders hide the video.
             */
            public ViewHolder(Context context, View itemView, boolean isVideo) {
                super(itemView);
                videoView = itemView.findViewById(R.id.videoView);
                recycleImageView = itemView.findViewById(R.id.recycleImageView);
                if (isVideo) {
                    videoView.setVisibility(View.VISIBLE);
                    recycleImageView.setVisibility(View.GONE);
                    videoView.setOnPreparedListener(mp -> mp.setLooping(true));
                } else {
                    videoView.setVisibility(View.GONE);
                    recycleImageView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            MediaStoreData item = data.get(position);
            if (isVideo) {
                // Only the page at currentPos plays when bound. Other video pages get a Glide
                // image, which showImage makes visible.
                if (currentPos == position) {
                    holder.videoView.setVideoURI(item.uri);
                    holder.videoView.start();
                } else {
                    showImage(holder, position);
                }
            } else {
                showImage(holder, position);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_fullimagepicker, parent, false);
            return new ViewHolder(context, rowView, isVideo);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Rebuilt by a full scan, in list order, on each call. The activity calls it on every
         * toggle, every scroll state change and on close.
         */
        public List<MediaStoreData> getSelected() {
            List<MediaStoreData> result = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).isSeleted) {
                    result.add(data.get(i));
                }
            }
            return result;
        }

        public boolean isUnSupported(String fileName) {
            return unsupportedUri.contains(fileName);
        }

        public final void showImage(final ViewHolder holder, int position) {
            MediaStoreData item = data.get(position);
            holder.recycleImageView.setVisibility(View.VISIBLE);
            // Keys the cached image by mime type, modification date and orientation, so an edited
            // file loads fresh instead of from a stale cache entry.
            com.bumptech.glide.signature.MediaStoreSignature signature = new com.bumptech.glide.signature.MediaStoreSignature(item.mimeType,
                    item.dateModified, item.orientation);
            RequestOptions options = new RequestOptions()
                    .signature(signature)
                    .skipMemoryCache(false);
            try {
                requestBuilder.clone().load(item.uri).apply(options)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // The cast holds because load() is given item.uri.
                                Uri uri = (Uri) model;
                                // Avoids duplicate entries, so the single remove in
                                // onResourceReady is enough to clear a path.
                                if (!unsupportedUri.contains(uri.getPath())) {
                                    unsupportedUri.add(uri.getPath()); // add to unsupported images list
                                }
                                // Returning false lets Glide go on with its normal failure
                                // handling for the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                Uri uri = (Uri) model;
                                unsupportedUri.remove(uri.getPath()); // remove from unsupported images list
                                return false;
                            }
                        })
                        .into(holder.recycleImageView);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
