/*
 * Builds a screen for placing editable text layers over a still image or a video, then reports
 * back to the caller. onCreate reads the intent extras to pick image or video mode, restores the
 * layers held in GPUStickerModel.entities onto the MotionView, and wires the buttons. The
 * MotionView callback ties the selected text to the font and style list, the size seek bar and,
 * for video, a range bar that sets when that text shows. Every editing control acts on whichever
 * TextEntity currentTextEntity returns. On OK the layers are written back to
 * GPUStickerModel.entities, and on close RESULT_CANCELED is returned without writing that list.
 */
package com.quametro.gpuimage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.widget.IconButton;
import com.quametro.R;
import com.quametro.gpuimage.movie.MovieWrapperView;
import com.quametro.gpuimage.videotrim.RangeSeekBarListener;
import com.quametro.gpuimage.videotrim.RangeSeekBarView;
import com.quametro.gpuimage.videotrim.TrimVideoUtil;
import com.quametro.gpuimage.videotrim.VideoThumbHorizontalListView;
import com.quametro.manager.YabbManager;
import com.quametro.ui.CommonActionBarActivity;
import com.quametro.util.UtilDisplay;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import team.uptech.motionviews.widget.entity.TextEntity;

import team.uptech.motionviews.widget.MotionView;

public class GPUImageTextActivity extends CommonActionBarActivity implements View.OnClickListener, team.uptech.motionviews.widget.TextEditorDialogFragment.OnTextLayerCallback, SeekBar.OnSeekBarChangeListener {

    /**
     * Set from the RESULT_IS_VIDEO extra; when true, the video views and range bar exist and every
     * video-only branch below may use them.
     */
    public boolean isVideo = false;

    /**
     * Video length in milliseconds, rounded down to whole seconds when the player is prepared;
     * stays 0 until then, which makes TimeToPix return 0.
     */
    public long mDuration = 0;

    /**
     * Usable width in pixels: the screen width minus 6dp on each side, the same padding the
     * thumbnail strip gets in onCreate.
     */
    public int SCREEN_WIDTH;

    public HorizontalAdapter horizontalAdapter;

    public ImageButton mBtnAdd;
    public ImageButton mBtnFont;
    public IconButton mBtnColor;
    public IconButton mBtnStyle;
    public IconButton mBtnSize;
    public IconButton mBtnOK;
    public IconButton mBtnClose;
    public IconButton mBtnDelete;

    /**
     * Mode of the horizontal list: 0 lists fonts, 1 lists the four Typeface styles;
     * selectSubControl is the chosen row within that mode.
     */
    public int selectControl;
    public int selectSubControl;
    public SeekBar seekBar;

    public LinearLayout layoutControlBar;
    public LinearLayout layoutSizeBar;

    public team.uptech.motionviews.utils.FontProvider fontProvider;

    public MotionView motionView;

    public long mStartPosition = 0;
    public long mEndPosition = 0;
    /**
     * Seek bar progress for text size, 0..30; 8 is the progress that convertFloat2Int gives for
     * the default size set in createTextLayer.
     */
    public int currentFontSize = 8;

    // video-only state
    public VideoView mVideoView;
    /**
     * Upper limit of the range bar in milliseconds, set by setMaxDuration from the metadata
     * duration in whole seconds.
     */
    public long mMaxDuration;

    public RangeSeekBarView mRangeSeekBarView;
    /**
     * Pixel width that maps to mDuration on the range bar; computed in initSeekBarPosition and 0
     * until then, which makes PixToTime return 0.
     */
    public long pixelRangeMax;
    public VideoThumbHorizontalListView videoThumbListView;
    public VideoThumbAdapter videoThumbAdapter;

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gpuimage_text);

        showActionBar(false);

        fontProvider = new team.uptech.motionviews.utils.FontProvider(this.getResources());

        // With a 1080px screen and 6dp equal to 18px this gives 1080 - 36 = 1044.
        SCREEN_WIDTH = UtilDisplay.size(this).x - UtilDisplay.dp2px(6.0f, this) * 2;

        ImageView imageView = findViewById(R.id.imageView);

        MovieWrapperView movieWrapperView = findViewById(R.id.videoView);
        RelativeLayout relativeLayout = findViewById(R.id.layoutFakeBar);

        mBtnClose = findViewById(R.id.btnClose);
        mBtnClose.setOnClickListener(this);

        mBtnAdd = findViewById(R.id.btnAdd);
        mBtnAdd.setOnClickListener(this);

        mBtnFont = findViewById(R.id.btnFont);
        mBtnFont.setOnClickListener(this);

        mBtnColor = findViewById(R.id.btnColor);
        mBtnColor.setOnClickListener(this);

        mBtnStyle = findViewById(R.id.btnStyle);
        mBtnStyle.setOnClickListener(this);

        mBtnSize = findViewById(R.id.btnSize);
        mBtnSize.setOnClickListener(this);

        mBtnDelete = findViewById(R.id.btnDelete);
        mBtnDelete.setOnClickListener(this);
        mBtnDelete.setVisibility(View.GONE);

        mBtnOK = findViewById(R.id.btnOK);
        mBtnOK.setOnClickListener(this);

        // With no extras, neither media view is set up and the screen only hosts the text layers.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isVideo = bundle.getBoolean("RESULT_IS_VIDEO");
            if (isVideo) {
                imageView.setVisibility(View.GONE);
                movieWrapperView.setVisibility(View.VISIBLE);

                // The VideoView, thumbnail strip and range bar are built in code and added to the
                // layout, so they exist only in video mode; every use of them elsewhere is guarded
                // by isVideo.
                mVideoView = new VideoView(this);
                RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);
                videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                mVideoView.setLayoutParams(videoLayoutParams);
                movieWrapperView.addView(mVideoView);

                // thumb
                videoThumbListView = new VideoThumbHorizontalListView(this);
                RelativeLayout.LayoutParams thumbLayoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        UtilDisplay.dp2px(60.0f, this));
                thumbLayoutParams.topMargin = UtilDisplay.dp2px(18.0f, this);
                videoThumbListView.setPadding(UtilDisplay.dp2px(6.0f, this),0,UtilDisplay.dp2px(6.0f, this),0);
                videoThumbListView.setLayoutParams(thumbLayoutParams);
                relativeLayout.addView(videoThumbListView);
                videoThumbAdapter = new VideoThumbAdapter(this);
                videoThumbListView.setAdapter(videoThumbAdapter);

                mRangeSeekBarView = new RangeSeekBarView(this);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mRangeSeekBarView.setLayoutParams(lp);
                relativeLayout.addView(mRangeSeekBarView);

                String filePath = bundle.getString("RESULT_EDIT_VIDEO");
                if (filePath != null) {
                    // Listeners go on the range bar before the video is loaded, so thumb drags are
                    // handled from the first layout on.
                    setUpListeners();
                    setVideoURI(filePath);
                }
            } else {
                String filePath = bundle.getString("RESULT_EDIT_IMAGE");
                if (filePath != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel instead of four, halving the memory for the
                    // background bitmap; the image has no alpha channel then.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;

                    Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        selectControl = 0;
        selectSubControl = 0;
        layoutControlBar = findViewById(R.id.layoutControlBar);
        RecyclerView horizontalRecyclerView = findViewById(R.id.horizontal_recycler_view);
        horizontalAdapter = new HorizontalAdapter(getApplication());
        horizontalRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        horizontalRecyclerView.setAdapter(horizontalAdapter);

        layoutSizeBar = findViewById(R.id.layoutSizeBar);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(30);
        seekBar.setProgress(8);

        motionView = (MotionView) findViewById(R.id.main_motion_view);
        motionView.setMotionViewCallback(this.motionViewCallback);
        // The saved list is copied first, so adding entities to the MotionView iterates over a
        // snapshot of the shared static list.
        List<team.uptech.motionviews.widget.entity.MotionEntity> previousEntities = new ArrayList<>(GPUStickerModel.entities);
        for (team.uptech.motionviews.widget.entity.MotionEntity entity : previousEntities) {
            entity.setVisible(true);
            motionView.addEntity(entity);
            mBtnDelete.setVisibility(View.VISIBLE);
        }
        // Restored layers start unselected, so the control bars and range bar stay hidden until
        // the user taps one.
        motionView.unselectEntity();

        if (previousEntities.size() == 0) {
            // With nothing to restore, one text is added after one second; addNewText reads
            // motionView's width and height, which are 0 before the view has been laid out.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addNewText();
                }
            }, 1000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.isVideo) {
            iknow.android.utils.thread.BackgroundExecutor.cancelAll("", true);
            iknow.android.utils.thread.UiThreadExecutor.cancelAll("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker!=null){
            tracker.setCurrentScreen(this, "Add Text Screen", null);
        }
    }

    public final void addNewText() {
        // The entity is sized against the MotionView's current dimensions, so this must run after
        // layout.
        TextEntity newEntity = new TextEntity(createTextLayer(), motionView.getWidth(), motionView.getHeight(), fontProvider);
        motionView.addEntityAndPosition(newEntity);
        PointF center = newEntity.absoluteCenter();
        // Halving y moves the text into the upper half: a centre at (540, 800) becomes (540, 400).
        center.y = center.y * 0.5f;
        newEntity.moveCenterTo(center);
        motionView.invalidate();
        startTextEntityEditing();
    }

    /**
     * Inverse of convertInt2Float, truncated toward zero: the default size 0.075 gives (0.075 -
     * 0.01) / 0.008 = 8.125, so progress 8.
     */
    public final int convertFloat2Int(float newSize) {
        float newSize0_2 = 0.01f;
        float slope0_2 = 0.008f;
        float offset0_1 = 0f;
        return (int) ((newSize - newSize0_2)/slope0_2 + offset0_1);
    }

    /**
     * Linear map from seek bar progress to font size: 0 gives 0.01, 8 gives 0.074 and the maximum
     * 30 gives 0.25.
     */
    public final float convertInt2Float(int progress) {
        float newSize0_2 = 0.01f;
        float slope0_2 = 0.008f;
        return newSize0_2 + progress * slope0_2;
    }

    /**
     * Does nothing when no text entity is selected; otherwise the entity is re-rendered with the
     * new size and the view redrawn.
     */
    public final void setTextEntitySize(float newSize) {
        TextEntity entity = currentTextEntity();
        if (entity != null) {
            entity.getLayer().getFont().setSize(newSize);
            entity.updateEntity();
            motionView.invalidate();
        }
    }

    public final void changeTextEntityFont() {
        // selectSubControl must be a valid index into this list when selectControl is 0, or get
        // throws.
        List<String> fontList = fontProvider.getFontNames();
        TextEntity entity = currentTextEntity();
        if (entity != null) {
            // selectControl 0 means a font list, and selectSubControl indexes fontProvider.getFontNames().
            // selectControl 1 means a style, and selectSubControl is 0..3, the Typeface style
            // passed to the adapter items.
            if (this.selectControl == 0) {
                int i = this.selectSubControl;
                String name = fontList.get(i);
                entity.getLayer().getFont().setTypeface(name);
            }
            if (this.selectControl == 1) {
                int i = this.selectSubControl;
                entity.getLayer().getFont().setStyle(i);
            }
            entity.updateEntity();
            motionView.invalidate();
        }
    }

    public final void changeTextEntityColor() {
        TextEntity entity = currentTextEntity();
        if (entity == null) {
            return;
        }
        // The dialog opens on the selected text's current colour.
        int color = entity.getLayer().getFont().getColor();

        com.flask.colorpicker.builder.ColorPickerDialogBuilder builder = com.flask.colorpicker.builder.ColorPickerDialogBuilder.with(this);
        builder.setTitle(R.string.string_select_color);
        builder.initialColor(color);
        builder.wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.CIRCLE);
        builder.density(8);
        builder.setPositiveButton(R.string.string_ok, (dialog, color_, allColors) -> {
            // The selection is read again when OK is pressed, so the colour goes to whatever text
            // is selected then, and nothing happens if none is.
            TextEntity e = currentTextEntity();
            if (e != null) {
                e.getLayer().getFont().setColor(color_);
                e.updateEntity();
                motionView.invalidate();
            }
        });
        builder.setNegativeButton(R.string.string_cancel, (dialog, color_) -> {
        });
        builder.build().show();
    }

    public final team.uptech.motionviews.viewmodel.TextLayer createTextLayer() {
        team.uptech.motionviews.viewmodel.TextLayer layer = new team.uptech.motionviews.viewmodel.TextLayer();
        team.uptech.motionviews.viewmodel.Font textLayerTextStyle = new team.uptech.motionviews.viewmodel.Font();
        textLayerTextStyle.setColor(Color.WHITE);
        // 3/40 is 0.075, which convertFloat2Int maps to seek bar progress 8, the value onCreate
        // starts the bar at.
        textLayerTextStyle.setSize(3.0f / 40);

        String fontName = fontProvider.getDefaultFontName();
        textLayerTextStyle.setTypeface(fontName);

        layer.setFont(textLayerTextStyle);
        return layer;
    }

    /**
     * Returns the MotionView's selection only when it is a TextEntity; image entities and no
     * selection both give null, and every editing method checks for that.
     */
    public final TextEntity currentTextEntity() {
        if (motionView != null &&
                motionView.getSelectedEntity() instanceof TextEntity) {
            return (TextEntity) motionView.getSelectedEntity();
        } else {
            return null;
        }
    }

    public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.TextHeadHolder> {

        public HorizontalAdapter(Context context) {
        }

        @Override
        public int getItemCount() {
            // The row count depends on the outer selectControl, so callers must call
            // notifyDataSetChanged whenever that mode changes, as onClick does.
            if (selectControl == 0) {
                List<String> fontList = fontProvider.getFontNames();
                return fontList.size();
            }
            // Style mode always shows four rows, one per Typeface style value 0..3.
            return 4;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public TextHeadHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_text, parent, false);
            return new TextHeadHolder(itemView);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @SuppressLint("RestrictedApi")
        @Override
        public void onBindViewHolder(TextHeadHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Every row shows the same sample word; only its typeface differs, so each row
            // previews a font or a style.
            holder.btnText.setText("Hello");

            if (selectSubControl == position) {
                holder.btnText.setTextColor(getResources().getColor(R.color.white));
            }
            else {
                holder.btnText.setTextColor(getResources().getColor(R.color.white));
            }

            if (selectControl == 0) {
                List<String> fontList = fontProvider.getFontNames();
                Typeface typeface = fontProvider.getTypeface(fontList.get(position));
                holder.btnText.setTypeface(typeface, 0);
            }
            if (selectControl == 1) {
                // the position is used as the typeface style
                Typeface typeface = fontProvider.getTypeface(fontProvider.getDefaultFontName());
                holder.btnText.setTypeface(typeface, position);
            }
            // A tap records the row, applies it to the selected text, and rebinds all rows so the
            // list reflects the new choice.
            holder.btnText.setOnClickListener(v -> {
                selectSubControl = position;
                changeTextEntityFont();
                notifyDataSetChanged();
            });
        }

        public class TextHeadHolder extends RecyclerView.ViewHolder {
            public Button btnText;

            public TextHeadHolder(View itemView) {
                super(itemView);
                btnText = itemView.findViewById(R.id.btnText);
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        // Runs for changes made by code through setProgress as well as by the user, since the
        // fromUser flag is not checked.
        currentFontSize = progress + 0;
        float newSize = convertInt2Float(currentFontSize);
        setTextEntitySize(newSize);
    }

    /**
     * Keeps the control bars, delete button and, for video, the range bar in step with the
     * MotionView's selection.
     */
    public final MotionView.MotionViewCallback motionViewCallback = new MotionView.MotionViewCallback() {

        @Override
        public void onEntitySelected(@Nullable team.uptech.motionviews.widget.entity.MotionEntity entity) {
            // Any other non-null entity is cast to TextEntity below, so only these two kinds may reach
            // this callback.
            if (entity instanceof team.uptech.motionviews.widget.entity.ImageEntity) {
                // Image entities cannot be edited here, so selecting one is undone at once and the
                // callback runs again with null.
                motionView.unselectEntity();
            }
            else
            if (entity != null) {
                float newSize = ((TextEntity) entity).getLayer().getFont().getSize();
                currentFontSize = convertFloat2Int(newSize);
                // The seek bar is moved to match the text's own size, so the size bar always
                // starts from the selected text's value.
                seekBar.setProgress(currentFontSize);

                mBtnDelete.setVisibility(View.VISIBLE);

                motionView.moveSelectedToFront();

                if (isVideo) {
                    mRangeSeekBarView.setVisibility(View.VISIBLE);
                    videoThumbListView.setVisibility(View.VISIBLE);

                    // A text whose start or end reads -1 takes the range currently on the bar;
                    // after that the bar is loaded from the text's own range.
                    if ( (motionView.getStartPosition() == -1L) ||
                            (motionView.getEndPosition() == -1L) ) {
                        motionView.setStartPosition(mStartPosition);
                        motionView.setEndPosition(mEndPosition);
                    }
                    mStartPosition = motionView.getStartPosition();
                    mEndPosition = motionView.getEndPosition();

                    // Thumbs are placed in pixels, converted from milliseconds with the scale
                    // fixed in initSeekBarPosition; the video then shows the frame where this text
                    // starts.
                    mRangeSeekBarView.setThumbValue(0, TimeToPix(mStartPosition));
                    mRangeSeekBarView.setThumbValue(1, TimeToPix(mEndPosition));
                    mRangeSeekBarView.setStartEndTime(mStartPosition, mEndPosition);
                    seekTo(mStartPosition);
                }
            } else {
                if (isVideo) {
                    mRangeSeekBarView.setVisibility(View.GONE);
                    videoThumbListView.setVisibility(View.GONE);
                }

                // With no selection, every editing control is hidden along with the delete button.
                layoutControlBar.setVisibility(View.GONE);
                layoutSizeBar.setVisibility(View.GONE);

                mBtnDelete.setVisibility(View.GONE);
            }
        }

        @Override
        public void onEntityDoubleTap(@NonNull team.uptech.motionviews.widget.entity.MotionEntity entity) {
            startTextEntityEditing();
        }
    };

    public final void seekTo(long msec) {
        // The millisecond position is cast to int, as VideoView.seekTo takes an int.
        mVideoView.seekTo((int) msec);
    }

    /**
     * Called from the video's prepared listener, after mDuration is known; it fixes pixelRangeMax
     * and places both thumbs.
     */
    public final void initSeekBarPosition() {
        seekTo(mStartPosition);

        // Pixels per full range scale with the video's share of the maximum: width 1044, mDuration
        // 10000 and mMaxDuration 20000 give 522 pixels.
        pixelRangeMax = (mMaxDuration == 0) ? 0 : SCREEN_WIDTH * mDuration / mMaxDuration;

        mRangeSeekBarView.initThumbForRangeSeekBar((int) mDuration, pixelRangeMax);

        // The end thumb starts at the shorter of the video length and the maximum.
        if (mDuration >= mMaxDuration) {
            mEndPosition = mMaxDuration;
        } else {
            mEndPosition = mDuration;
        }

        mRangeSeekBarView.setThumbValue(0, 0.0f);
        mRangeSeekBarView.setThumbValue(1, TimeToPix(mEndPosition));

        // setVideoURI starts playback; pausing here leaves the video still on the start frame once
        // the range bar is ready.
        mVideoView.pause();
        mRangeSeekBarView.initMaxWidth();

        mRangeSeekBarView.setStartEndTime(mStartPosition, mEndPosition);
    }

    /**
     * Converts a thumb's pixel position to milliseconds: with pixelRangeMax 1000 and mDuration
     * 20000, x = 250 gives 5000.
     */
    public final long PixToTime(float x) {
        if (pixelRangeMax == 0) {
            return 0;
        }
        return (long) (mDuration * x / pixelRangeMax);
    }

    /**
     * Converts milliseconds to a pixel position: with pixelRangeMax 1000 and mDuration 20000, 5000
     * ms gives 250.
     */
    public final long TimeToPix(long time) {
        if (mDuration == 0) {
            return 0;
        }
        return pixelRangeMax * time / mDuration;
    }

    public final void setUpListeners() {
        // Only dragging and releasing a thumb are handled; creation and drag start are ignored.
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

    public void setMaxDuration(int maxDuration) {
        // Seconds become milliseconds, so a 12-second video gives 12000.
        mMaxDuration = maxDuration * 1000;
    }

    /**
     * Index 0 is the start thumb and 1 the end thumb. The range bar always follows the drag, but
     * the range is stored on the MotionView only while an entity is selected.
     */
    public final void onSeekThumbs(int index, float value) {
        switch (index) {
            case 0: {
                mStartPosition = PixToTime(value);
                if (motionView.getSelectedEntity() != null) {
                    motionView.setStartPosition(mStartPosition);
                }
                break;
            }
            case 1: {
                mEndPosition = PixToTime(value);
                // The end is capped at the video length, since PixToTime can exceed it when the
                // thumb passes pixelRangeMax.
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
        // Each drag step seeks to the start, so the preview shows where the text appears.
        seekTo(mStartPosition);
    }

    public final void onStopSeekThumbs() {
        mVideoView.pause();
    }

    public void setVideoURI(final String videoPath) {
        File file = new File(videoPath);
        Uri videoURI = Uri.fromFile(file);
        int duration = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
            retriever.setDataSource(this, videoURI);
            // The metadata duration in milliseconds is cut to whole seconds: 12345 becomes 12. If
            // reading fails, the exception is logged and duration stays 0, so mMaxDuration is 0
            // and the range bar maps every position to 0.
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            } finally {
                retriever.release();
            }
        } catch (RuntimeException | IOException ex) {
            ex.printStackTrace();
        }
        setMaxDuration(duration);
        mVideoView.setOnPreparedListener(mp -> {
            // Rounds the player's duration down to whole seconds in milliseconds, matching
            // mMaxDuration: 12345 becomes 12000.
            mDuration = mVideoView.getDuration() / 1000 * 1000;
            initSeekBarPosition();
        });

        mVideoView.setVideoURI(videoURI);
        mVideoView.requestLayout();
        mVideoView.start();

        // Thumbnails are made in the background and added to the strip's adapter through
        // UiThreadExecutor; onDestroy cancels these tasks.
        TrimVideoUtil.backgroundShootVideoThumb(this, videoURI, duration, (arrayList, thumbWidth) -> {
            iknow.android.utils.thread.UiThreadExecutor.runTask("", () -> videoThumbAdapter.addAll(arrayList), 0L);
        });
    }

    public class VideoThumbAdapter extends BaseAdapter {

        public Context mContext;
        public ArrayList<Bitmap> arrayList = new ArrayList<>();

        public VideoThumbAdapter(Context mContext) {
            this.mContext = mContext;
        }

        /**
         * Appends to the existing list rather than replacing it, then refreshes the strip.
         */
        public void addAll(ArrayList<Bitmap> arrayList) {
            this.arrayList.addAll(arrayList);
            this.notifyDataSetChanged();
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

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoThumbHolder holder;
            View view = convertView;
            // Reuses a recycled row when one is passed in, finding its ImageView through the
            // holder kept in the view's tag.
            if (view == null) {
                holder = new VideoThumbHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.video_thumb_item_layout, null);
                holder.thumb = view.findViewById(R.id.thumb);
                view.setTag(holder);
            } else {
                holder = (VideoThumbHolder) view.getTag();
            }
            holder.thumb.setImageBitmap(arrayList.get(position));

            return view;
        }
    }

    public class VideoThumbHolder {
        public ImageView thumb;

        private VideoThumbHolder() {
        }
    }

    @Override
    public void onClick(View v) {
        if (mBtnClose == v) {
            // The selection is cleared before leaving, so the selection callback hides the video
            // controls; GPUStickerModel.entities is not written.
            motionView.unselectEntity();

            Intent replyIntent = new Intent();
            replyIntent.putExtra("RESULT_IS_VIDEO", this.isVideo);
            setResult(Activity.RESULT_CANCELED, replyIntent);
            finish();
        }

        if (mBtnAdd == v) {
            addNewText();
        }

        if (mBtnFont == v) {
            // Pressing Font again while the font list is the current mode toggles the bar; coming
            // from style mode always shows it. Either way the mode switches to fonts with the
            // first row chosen.
            if (this.selectControl == 0) {
                layoutControlBar.setVisibility((layoutControlBar.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
            } else {
                layoutControlBar.setVisibility(View.VISIBLE);
            }
            layoutSizeBar.setVisibility(View.GONE);
            this.selectControl = 0;
            this.selectSubControl = 0;
            horizontalAdapter.notifyDataSetChanged();
        }

        if (mBtnColor == v) {
            layoutControlBar.setVisibility(View.GONE);
            layoutSizeBar.setVisibility(View.GONE);
            // The colour dialog acts on the selected text; with none selected it does not open.
            changeTextEntityColor();
        }

        if (mBtnStyle == v) {
            // Same toggle rule as Font, for the four styles.
            if (this.selectControl == 1) {
                layoutControlBar.setVisibility((layoutControlBar.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
            } else {
                layoutControlBar.setVisibility(View.VISIBLE);
            }
            layoutSizeBar.setVisibility(View.GONE);
            this.selectControl = 1;
            this.selectSubControl = 0;
            horizontalAdapter.notifyDataSetChanged();
        }

        if (mBtnSize == v) {
            layoutControlBar.setVisibility(View.GONE);
            layoutSizeBar.setVisibility(View.VISIBLE);
        }

        if (mBtnDelete == v) {
            if (isVideo) {
                mRangeSeekBarView.setVisibility(View.GONE);
                videoThumbListView.setVisibility(View.GONE);
            }

            layoutControlBar.setVisibility(View.GONE);
            layoutSizeBar.setVisibility(View.GONE);

            // The reset fires onProgressChanged when the value differs, which resizes the entity
            // still selected at this point, before motionView.deletedSelectedEntity() runs.
            seekBar.setProgress(8);
            // Removes the selected entity; the delete button hides because nothing is selected
            // after this.
            motionView.deletedSelectedEntity();
            mBtnDelete.setVisibility(View.GONE);
        }

        if (mBtnOK == v) {
            // The shared list is cleared and refilled with everything now on the MotionView, which
            // onCreate restores from the next time this screen opens.
            GPUStickerModel.entities.clear();
            GPUStickerModel.entities.addAll(motionView.getEntities());

            Intent replyIntent = new Intent();
            replyIntent.putExtra("RESULT_IS_VIDEO", this.isVideo);
            setResult(Activity.RESULT_OK, replyIntent);
            finish();
        }

    }

    /**
     * Opens the text editor dialog on the selected text's current string; textChanged receives the
     * edited text. Any RuntimeException from building or showing the dialog is logged rather than
     * thrown.
     */
    public final void startTextEntityEditing() {
        try {
            TextEntity textEntity = currentTextEntity();
            if (textEntity != null) {
                String text = textEntity.getLayer().getText();
                team.uptech.motionviews.widget.TextEditorDialogFragment.getInstance(text).show(getFragmentManager(), team.uptech.motionviews.widget.TextEditorDialogFragment.class.getName());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void textChanged(@NonNull String text) {
        TextEntity textEntity = currentTextEntity();

        if (textEntity != null) {
            team.uptech.motionviews.viewmodel.TextLayer textLayer = textEntity.getLayer();
            // The layer is rebuilt and redrawn only when the text really changed.
            if (!text.equals(textLayer.getText())) {
                textLayer.setText(text);
                textEntity.updateEntity();
                motionView.invalidate();
            }
        }
    }
}
