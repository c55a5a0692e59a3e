/*
 * Lets the user place image stickers over a still image or a video, then returns the placed
 * entities to the caller through the shared static list GPUStickerModel.entities. onCreate reads
 * the intent extras to pick video or image mode, keeps only downloaded sticker packs, and wires a
 * horizontal strip of pack heads to a four-column grid; tapping a grid cell adds an ImageEntity to
 * the MotionView. Head position 0 is the built-in AnimatedMessage set and any later position n is
 * stickerPacks.get(n - 1), so both adapters and addSticker share selectedSticker under that
 * offset. In video mode, a range seek bar over a thumbnail strip sets a start and end time in ms,
 * which is copied into the selected entity. The pixel and time conversions only work once the
 * video is prepared and initSeekBarPosition has set mDuration and pixelRangeMax.
 */
package com.quametro.gpuimage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.widget.IconButton;
import com.quametro.R;
import com.quametro.api.domain.StickerPack;
import com.quametro.gpuimage.movie.MovieWrapperView;
import com.quametro.gpuimage.videotrim.RangeSeekBarListener;
import com.quametro.gpuimage.videotrim.RangeSeekBarView;
import com.quametro.gpuimage.videotrim.TrimVideoUtil;
import com.quametro.gpuimage.videotrim.VideoThumbHorizontalListView;
import com.quametro.manager.StickerManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.CommonActionBarActivity;
import com.quametro.ui.list.AnimatedMessage;
import com.quametro.util.UtilDisplay;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import team.uptech.motionviews.widget.entity.TextEntity;

import team.uptech.motionviews.widget.MotionView;

public class GPUImageStickerActivity extends CommonActionBarActivity implements View.OnClickListener {

    public VideoView mVideoView;
    public IconButton mBtnClose;
    public IconButton mBtnDelete;
    public IconButton mBtnOK;
    public LinearLayout layoutStickerHeads;
    public GridView mGridView;
    public MotionView motionView;

    /**
     * Index into the head strip: 0 selects the AnimatedMessage set and n selects
     * stickerPacks.get(n - 1); read by both adapters and by addSticker to decide what a grid
     * position means.
     */
    public int selectedSticker;
    public StickerListAdapter mStickerListAdapter;
    public HorizontalAdapter horizontalAdapter;
    /**
     * Filled once in onCreate with only the saved packs that StickerManager reports as downloaded.
     */
    public ArrayList<StickerPack> stickerPacks = new ArrayList<>();

    /**
     * Display width minus the 6dp padding on each side of the thumbnail strip; this is the pixel
     * width of the whole seek range when the metadata maximum is unknown.
     */
    public int SCREEN_WIDTH;
    public boolean isVideo = false;


    //Video
    public RangeSeekBarView mRangeSeekBarView;
    public VideoThumbAdapter videoThumbAdapter;
    /**
     * Clip length from the VideoView, cut down to whole seconds but kept in ms, for example 12345
     * becomes 12000; it stays 0 until the video is prepared, and TimeToPix returns 0 while it
     * does.
     */
    public long mDuration = 0;
    /**
     * Metadata duration in ms, also a whole number of seconds; 0 when the metadata could not be
     * read.
     */
    public long mMaxDuration;
    /**
     * The current time window in ms; it is copied into the selected entity and loaded back from it
     * when an entity is selected.
     */
    public long mStartPosition = 0;
    public long mEndPosition = 0;
    public long pixelRangeMax;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpuimage_sticker);
        showActionBar(false);

        // For example, a 1080 px wide screen at density 3 loses 18 px per side, which gives 1044.
        SCREEN_WIDTH = UtilDisplay.size(this).x - UtilDisplay.dp2px(6, this) * 2;

        ImageView imageView = findViewById(R.id.imageView);
        MovieWrapperView movieWrapperView = findViewById(R.id.videoView);
        RelativeLayout layoutFakeBar = findViewById(R.id.layoutFakeBar);
        layoutStickerHeads = findViewById(R.id.layoutStickerHeads);


        mBtnClose = findViewById(R.id.btnClose);
        mBtnClose.setOnClickListener(this);

        mBtnDelete = findViewById(R.id.btnDelete);
        mBtnDelete.setOnClickListener(this);
        mBtnDelete.setVisibility(View.GONE);

        mBtnOK = findViewById(R.id.btnOK);
        mBtnOK.setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing key reads as false, so the image branch runs.
            isVideo = bundle.getBoolean("RESULT_IS_VIDEO");
            if (isVideo) {
                imageView.setVisibility(View.GONE);
                movieWrapperView.setVisibility(View.VISIBLE);

                //Video View
                mVideoView = new VideoView(this);
                // The VideoView is built in code, filling and centred in the wrapper, and must
                // exist before setVideoURI below uses it.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                mVideoView.setLayoutParams(lp);
                movieWrapperView.addView(mVideoView);


                //Video Thumb Holder
                VideoThumbHorizontalListView videoThumbHorizontalListView = new VideoThumbHorizontalListView(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        UtilDisplay.dp2px(60, this));
                params.topMargin = UtilDisplay.dp2px(18, this);
                videoThumbHorizontalListView.setPadding(
                        UtilDisplay.dp2px(6, this),
                        0,
                        UtilDisplay.dp2px(6, this),
                        0
                );
                videoThumbHorizontalListView.setLayoutParams(params);
                layoutFakeBar.addView(videoThumbHorizontalListView);
                // The adapter starts empty; thumbnails are appended later by the background job
                // started in setVideoURI.
                videoThumbAdapter = new VideoThumbAdapter(this);
                videoThumbHorizontalListView.setAdapter(videoThumbAdapter);

                //Range Seek Bar
                mRangeSeekBarView = new RangeSeekBarView(this);
                mRangeSeekBarView.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                layoutFakeBar.addView(mRangeSeekBarView);
                String videoPath = bundle.getString("RESULT_EDIT_VIDEO");
                if (videoPath != null) {
                    // Listeners are attached before the video loads so that drags work as soon as
                    // the bar is initialised; with no path, neither step runs and the bar is never
                    // initialised.
                    setUpListeners();
                    setVideoURI(videoPath);
                }

            } else {
                String imagePath = bundle.getString("RESULT_EDIT_IMAGE");
                if (imagePath != null) {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel instead of four and drops alpha, which
                    // reduces the memory the decoded photo needs.
                    bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap image = BitmapFactory.decodeFile(imagePath, bitmapOptions);
                    imageView.setImageBitmap(image);
                }
            }


        }

        // The first downloaded pack starts selected; when there are none,
        // StickerListAdapter.getCount returns 0 and only the smiley head is shown.
        selectedSticker = 1;
        ArrayList<StickerPack> savedStickPacks = StickerManager.getInstance(this).getSavedStickPacks();
        for (int i = 0; i < savedStickPacks.size(); i++) {
            StickerPack stickerPack = savedStickPacks.get(i);
            if (StickerManager.getInstance(this).isDownloadStickerPack(stickerPack)) {
                stickerPacks.add(stickerPack);
            }
        }

        RecyclerView horizontalRecyclerView = findViewById(R.id.horizontal_recycler_view);
        horizontalAdapter = new HorizontalAdapter(getApplication());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        horizontalRecyclerView.setLayoutManager(layoutManager);
        horizontalRecyclerView.setAdapter(horizontalAdapter);

        mGridView = findViewById(R.id.gridview);
        mStickerListAdapter = new StickerListAdapter(this);
        mGridView.setAdapter(mStickerListAdapter);
        mGridView.setNumColumns(4);
        // The listener uses motionView, which is assigned below; that is fine because it only runs
        // on taps after onCreate. Hiding the grid and rebinding the heads clears every highlight,
        // and a sticker is added only while 30 or fewer entities are present.
        mGridView.setOnItemClickListener((parent, v, position, id) -> {
            mGridView.setVisibility(View.GONE);
            horizontalAdapter.notifyDataSetChanged();
            if (motionView.getEntities().size() <= 30) {
                addSticker(position);
            }
        });

        motionView = (MotionView) findViewById(R.id.main_motion_view);
        motionView.setMotionViewCallback(motionViewCallback);

        // Entities kept from an earlier visit are read from a copy of the shared list and made
        // visible again; the delete button is shown if at least one is restored.
        for (team.uptech.motionviews.widget.entity.MotionEntity entity : new ArrayList<>(GPUStickerModel.entities)) {
            entity.setVisible(true);
            motionView.addEntity(entity);
            mBtnDelete.setVisibility(View.VISIBLE);
        }
        // Clears any selection so that no restored entity starts selected and the pack strip is
        // shown.
        motionView.unselectEntity();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isVideo) {
            // Drops pending thumbnail work; the UI task in setVideoURI is queued under this same
            // empty id, so cancelling it keeps a late batch from reaching the adapter after
            // destruction.
            iknow.android.utils.thread.BackgroundExecutor.cancelAll("", true);
            iknow.android.utils.thread.UiThreadExecutor.cancelAll("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Add Sticker Screen", null);
        }
    }

    /**
     * Keeps the buttons, the head strip and the seek bar in step with the current selection in the
     * MotionView.
     */
    public final MotionView.MotionViewCallback motionViewCallback = new MotionView.MotionViewCallback() {

        @Override
        public void onEntitySelected(team.uptech.motionviews.widget.entity.MotionEntity entity) {

            // Text entities cannot be worked on here: selecting one clears the selection at once.
            if (entity instanceof TextEntity) {
                motionView.unselectEntity();
            } else if (entity != null) {
                mBtnDelete.setVisibility(View.VISIBLE);
                motionView.moveSelectedToFront();
                layoutStickerHeads.setVisibility(View.GONE);

                if (isVideo) {
                    // An entity reporting -1 for either end has no window yet and takes the
                    // current one; after that, the bar and the preview follow the entity's own
                    // window. For example, with pixelRangeMax 1044 and mDuration 12000, a start of
                    // 3000 ms puts the left thumb at 261.
                    if (motionView.getStartPosition() == -1 || motionView.getEndPosition() == -1) {
                        motionView.setStartPosition(mStartPosition);
                        motionView.setEndPosition(mEndPosition);
                    }
                    mStartPosition = motionView.getStartPosition();
                    mEndPosition = motionView.getEndPosition();
                    mRangeSeekBarView.setThumbValue(0, TimeToPix(mStartPosition));
                    mRangeSeekBarView.setThumbValue(1, TimeToPix(mEndPosition));
                    mRangeSeekBarView.setStartEndTime(mStartPosition, mEndPosition);
                    seekTo(mStartPosition);

                }


            } else {
                // A null entity means nothing is selected, so deleting is hidden and picking packs
                // is possible again.
                mBtnDelete.setVisibility(View.GONE);
                layoutStickerHeads.setVisibility(View.VISIBLE);
            }

        }


        @Override
        public void onEntityDoubleTap(team.uptech.motionviews.widget.entity.MotionEntity entity) {

        }
    };

    /**
     * Provides one head per downloaded pack plus a leading smiley head for the AnimatedMessage
     * set, which is why the item count is one more than the number of packs.
     */
    public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.StickerHeadHolder> {

        public Context context;

        public HorizontalAdapter(Context context) {
            this.context = context;
        }

        public class StickerHeadHolder extends RecyclerView.ViewHolder {

            public ImageButton stickerHead;

            public StickerHeadHolder(View view) {
                super(view);

                stickerHead = (ImageButton) view.findViewById(R.id.stickerHead);
            }
        }

        @Override
        public void onBindViewHolder(StickerHeadHolder holder, @SuppressLint("RecyclerView") final int position) {
            if (position == 0) {
                holder.stickerHead.setImageDrawable(getResources().getDrawable(R.drawable.icon_smiley));
            } else {
                // Positions after 0 are shifted down by one to skip the smiley head.
                StickerPack stickerPack = stickerPacks.get(position - 1);
                Bitmap packBitMap = StickerManager.getInstance(context).getStickerPackEmojiThumb(stickerPack);
                holder.stickerHead.setImageBitmap(packBitMap);
            }

            holder.stickerHead.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // A head is highlighted only if it is the selected one and the grid is open; with the
            // grid closed, every head shows as unselected.
            if (mGridView.getVisibility() == View.VISIBLE) {
                if (selectedSticker == position) {
                    holder.stickerHead.setBackground(context.getResources().getDrawable(R.drawable.round_select_button));
                } else {
                    holder.stickerHead.setBackground(context.getResources().getDrawable(R.drawable.round_unselect_button));
                }
            } else {
                holder.stickerHead.setBackground(context.getResources().getDrawable(R.drawable.round_unselect_button));
            }

            // Tapping the selected head toggles the grid. Tapping another head selects it, opens
            // the grid and reloads the grid contents. Rebinding every head moves the highlight to
            // the new selection.
            holder.stickerHead.setOnClickListener(v -> {
                if (selectedSticker == position) {
                    mGridView.setVisibility(mGridView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    notifyDataSetChanged();

                } else {
                    selectedSticker = position;
                    mGridView.setVisibility(View.VISIBLE);
                    mStickerListAdapter.notifyDataSetChanged();
                    notifyDataSetChanged();
                }
            });

        }

        @Override
        public StickerHeadHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_stickerhead, parent, false);

            return new StickerHeadHolder(view);
        }

        @Override
        public int getItemCount() {
            return stickerPacks.size() + 1;
        }
    }

    /**
     * Runs through the view's message queue on the UI thread and sizes the entity from
     * motionView's current width and height. The grid position is read against selectedSticker at
     * run time: a resource thumbnail for set 0, otherwise the sticker at that index in the chosen
     * pack.
     */
    public final void addSticker(final int position) {
        motionView.post(() -> {
            team.uptech.motionviews.viewmodel.Layer layer = new team.uptech.motionviews.viewmodel.Layer();
            Bitmap bitmap = null;

            if (selectedSticker == 0) {
                bitmap = BitmapFactory.decodeResource(getResources(), AnimatedMessage.getResourceThumbId(position));
            } else {
                StickerPack stickerPack = stickerPacks.get(selectedSticker - 1);
                bitmap = StickerManager.getInstance(this).getStickerImage(stickerPack.stickers.get(position), false);
            }
            team.uptech.motionviews.widget.entity.ImageEntity sticker = new team.uptech.motionviews.widget.entity.ImageEntity(layer, bitmap, motionView.getWidth(), motionView.getHeight());
            motionView.addEntityAndPosition(sticker);
        });
    }

    @Override
    public void onClick(View v) {
        // Cancelling returns only the mode flag and leaves GPUStickerModel.entities as it was, so
        // stickers added on this visit are not kept.
        if (mBtnClose == v) {
            motionView.unselectEntity();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("RESULT_IS_VIDEO", isVideo);
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        }
        if (mBtnDelete == v) {
            // Once the selected entity is removed, nothing is selected, so the strip comes back
            // and the delete button is hidden.
            motionView.deletedSelectedEntity();
            mBtnDelete.setVisibility(View.GONE);
            layoutStickerHeads.setVisibility(View.VISIBLE);
        }

        if (mBtnOK == v) {
            // The shared list is replaced with the view's entities before finish, so the caller
            // can read them when it handles RESULT_OK.
            GPUStickerModel.entities.clear();
            GPUStickerModel.entities.addAll(motionView.getEntities());
            Intent returnIntent = new Intent();
            returnIntent.putExtra("RESULT_IS_VIDEO", isVideo);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Fills the sticker grid from whichever set selectedSticker points to; every call reads it
     * again, so notifyDataSetChanged is enough to switch packs.
     */
    public class StickerListAdapter extends BaseAdapter {

        public Context context;

        public StickerListAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            if (selectedSticker == 0) {
                return AnimatedMessage.ITEM_COUNT;
            } else if (stickerPacks.size() == 0) {
                return 0;
            } else {
                StickerPack stickerPack = stickerPacks.get(selectedSticker - 1);
                return stickerPack.stickers.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // create a new ImageView for each item referenced by the Adapter
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout container;

            if (convertView == null) {
                // Each cell is a quarter of the full display width on both sides, matching the
                // four columns set in onCreate.
                Point point = UtilDisplay.size(context);

                container = new LinearLayout(context);
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                container.addView(imageView, point.x / 4, point.x / 4);
            } else {
                // A recycled cell keeps its ImageView as child 0, and only the image is replaced
                // below.
                container = (LinearLayout) convertView;
            }

            ImageView imageView = (ImageView) container.getChildAt(0);

            if (selectedSticker == 0) {
                imageView.setImageResource(AnimatedMessage.getResourceThumbId(position));
            } else {
                StickerPack stickerPack = stickerPacks.get(selectedSticker - 1);
                // The pack bitmap is fetched through StickerManager on the UI thread each time a
                // cell is bound.
                imageView.setImageBitmap(StickerManager.getInstance(context).getStickerImage(stickerPack.stickers.get(position), false));
            }

            return container;
        }

    }

    /**
     * Backs the thumbnail strip under the seek bar with the bitmaps from TrimVideoUtil.
     */
    public class VideoThumbAdapter extends BaseAdapter {

        public ArrayList<Bitmap> arrayList = new ArrayList<>();
        public Context mContext;

        public VideoThumbAdapter(Context context) {
            this.mContext = context;
        }

        /**
         * Appends rather than replaces, so each batch delivered by the background job extends the
         * strip.
         */
        public void addAll(ArrayList<Bitmap> arrayList) {
            this.arrayList.addAll(arrayList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            // A holder stored in the view tag avoids a findViewById lookup when a cell is reused.
            VideoThumbHolder videoThumbHolder;
            View view = null;
            if (convertView == null) {
                videoThumbHolder = new VideoThumbHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.video_thumb_item_layout, null);
                videoThumbHolder.thumb = view.findViewById(R.id.thumb);
                view.setTag(videoThumbHolder);
            } else {
                view = convertView;
                videoThumbHolder = (VideoThumbHolder) view.getTag();
            }
            videoThumbHolder.thumb.setImageBitmap(arrayList.get(position));
            return view;
        }

    }

    public class VideoThumbHolder {
        public ImageView thumb;

        private VideoThumbHolder() {
        }
    }

    public void setMaxDuration(int duration) {
        // Converts whole seconds to ms, for example 12 becomes 12000; 0 stays 0, and
        // initSeekBarPosition then falls back to the full width.
        mMaxDuration = duration * 1000;
    }

    /**
     * Reads the duration from the file metadata, starts playback and starts thumbnail extraction;
     * the seek bar is set up later from the prepared callback.
     */
    public void setVideoURI(String filePath) {
        Uri selectedVideoUri = Uri.fromFile(new File(filePath));
        int videoDuration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, selectedVideoUri);
            // Metadata gives ms, and integer division keeps whole seconds: 12345 becomes 12. A
            // missing value makes parseInt throw a NumberFormatException, which is a
            // RuntimeException, so videoDuration stays 0.
            videoDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Release is in the finally block, so the retriever is freed whether or not
                // reading succeeded.
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                ex.printStackTrace();
            }
        }
        setMaxDuration(videoDuration);
        mVideoView.setOnPreparedListener(mp -> {
            // The prepared callback is the first point where the player's duration is known, so
            // the seek bar is set up only from here.
            mDuration = (mVideoView.getDuration() / 1000) * 1000;
            initSeekBarPosition();
        });
        mVideoView.setVideoURI(selectedVideoUri);
        mVideoView.requestLayout();
        mVideoView.start();


        TrimVideoUtil.backgroundShootVideoThumb(this, selectedVideoUri, videoDuration, (arrayList, segmentSize) -> {
            // Thumbnails arrive off the UI thread, so the adapter update is posted to it under the
            // id that onDestroy cancels.
            iknow.android.utils.thread.UiThreadExecutor.runTask("", () -> videoThumbAdapter.addAll(arrayList), 0L);

        });

    }

    /**
     * Only two events act: dragging a thumb updates the window and seeks the preview, and
     * releasing it pauses playback.
     */
    public final void setUpListeners() {
        mRangeSeekBarView.addOnRangeSeekBarListener(new RangeSeekBarListener() {
            @Override
            public void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value) {
            }

            @Override
            public void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value) {
                onSeekThumbs(index, value);
            }

            @Override
            public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value) {
            }

            @Override
            public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value) {
                onStopSeekThumbs();
            }
        });
    }

    /**
     * Maps ms to a thumb x-offset. It divides by mDuration, so while mDuration is 0 every time
     * maps to 0. With pixelRangeMax 1068 and mDuration 12000, 6000 ms gives 534. Integer division
     * truncates.
     */
    public final long TimeToPix(long time) {
        long pixel = 0;

        if (mDuration == 0) return 0;
        pixel = (pixelRangeMax * time) / mDuration;

        return pixel;
    }

    /**
     * The inverse of TimeToPix: with pixelRangeMax 1044 and mDuration 12000, 261 px gives 3000 ms.
     * It returns 0 before pixelRangeMax is set, and the cast truncates.
     */
    public final long PixToTime(float pixel) {
        long time = 0;

        if (pixelRangeMax == 0) return 0;
        time = (long) (mDuration * pixel / pixelRangeMax);

        return time;
    }

    /**
     * Called from the prepared listener once mDuration is set; it shows the start frame, lays out
     * the thumbs and pauses the video.
     */
    public final void initSeekBarPosition() {
        seekTo(mStartPosition);
        // Pixels per full clip, scaled by how mDuration compares with mMaxDuration. Both are whole
        // seconds in ms, so they usually match: width 1068, 12000 and 12000 give 1068. This must
        // be set before TimeToPix is called below.
        // Without a readable maximum, the full width is used.
        pixelRangeMax = mMaxDuration > 0 ? (SCREEN_WIDTH * mDuration) / mMaxDuration : SCREEN_WIDTH;
        mRangeSeekBarView.initThumbForRangeSeekBar((int) mDuration, pixelRangeMax);
        // The initial end is the shorter of the clip and mMaxDuration, or the clip without one.
        if (mMaxDuration > 0 && mDuration >= mMaxDuration) {
            mEndPosition = mMaxDuration;
        } else {
            mEndPosition = mDuration;
        }
        // The left thumb starts at 0, which matches mStartPosition, because nothing else changes
        // it before preparation.
        mRangeSeekBarView.setThumbValue(0, 0);
        mRangeSeekBarView.setThumbValue(1, TimeToPix(mEndPosition));
        // Pausing after the seek leaves the preview still on the start frame, even though
        // setVideoURI started playback.
        mVideoView.pause();
        mRangeSeekBarView.initMaxWidth();
        mRangeSeekBarView.setStartEndTime(mStartPosition, mEndPosition);
    }

    /**
     * Updates the window from a thumb drag and copies it into the selected entity if there is one;
     * without a selection, the window is kept and given to the next entity that is selected while
     * it has no window of its own.
     */
    public final void onSeekThumbs(int index, float value) {
        // index 0 is the left (start) thumb, 1 the right (end) thumb
        switch (index) {
            case 0:
                mStartPosition = PixToTime(value);
                if (motionView.getSelectedEntity() != null) {
                    motionView.setStartPosition(mStartPosition);
                }
                break;
            case 1: {
                mEndPosition = PixToTime(value);
                // A drag past the last pixel can convert to a time beyond the clip, so the end is
                // limited to mDuration; the start thumb gets no such limit here.
                if (mEndPosition > mDuration) {
                    mEndPosition = mDuration;
                }
                if (motionView.getSelectedEntity() != null) {
                    motionView.setEndPosition(mEndPosition);
                }
                break;
            }
        }
        mRangeSeekBarView.setStartEndTime(mStartPosition, mEndPosition);
        // The preview jumps to the start time on every drag, including drags of the end thumb.
        seekTo(mStartPosition);
    }

    public final void seekTo(long msec) {
        // The player takes an int position, so the ms value is narrowed here.
        mVideoView.seekTo((int) msec);
    }

    public final void onStopSeekThumbs() {
        mVideoView.pause();
    }

}
