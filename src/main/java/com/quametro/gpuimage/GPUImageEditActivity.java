/*
 * Lets a user edit one photo or one video, then returns the result to the calling screen. onCreate
 * reads the intent action to choose photo or video mode, builds the row of filter thumbnails and
 * calls makeFilter; the first makeFilter call also loads originalImage, from which every thumbnail
 * is made. Crop, rotate, text, sticker and trim open other screens with request codes 1000 to
 * 1003, and onActivityResult folds each result back into the shared fields mediaUri,
 * originalImage, mCurrentFilter, stickerImage and the sticker layer. Sending renders the photo
 * through sendAsyncTask, or composes the video through sendVideo, and finishes with RESULT_OK, the
 * output path and the comment text.
 */
package com.quametro.gpuimage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.widget.IconButton;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.gpuimage.filters.InstaFilter;
import com.quametro.gpuimage.glfilter.GlFilter;
import com.quametro.gpuimage.glfilter.GlFilterGroup;
import com.quametro.gpuimage.glfilter.GlWatermarkFilter;
import com.quametro.gpuimage.movie.GPUPlayerView;
import com.quametro.gpuimage.movie.MovieWrapperView;
import com.quametro.gpuimage.movie.composer.FillMode;
import com.quametro.gpuimage.movie.composer.GPUMp4Composer;
import com.quametro.manager.YabbManager;
import com.quametro.ui.CommonActionBarActivity;
import com.quametro.ui.CropActivity;
import com.quametro.ui.DialogProgress;
import com.quametro.util.BitmapUtils;
import com.quametro.util.UtilDisplay;
import com.quametro.util.ffmpeg.FfmpegController;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import team.uptech.motionviews.widget.MotionView;

/**
 * Handles clicks for its own tool and play buttons and touches for the image view, the video view
 * and the sticker layer.
 */
public class GPUImageEditActivity extends CommonActionBarActivity implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Holds one GPUThumbCell per entry of GPUThumbCell.TITLES, so a list position is also the
	 * filter index stored in mCurrentFilter.
	 */
	public HorizontalAdapter horizontalAdapter;
	
	/**
	 * Shows the photo with the current filter in photo mode and is hidden in video mode.
	 */
	public GPUImageView filterdImageView;
	/**
	 * Created again in setUoGlPlayerView each time a video is loaded, and set to null by
	 * releasePlayer.
	 */
	public GPUPlayerView gpuPlayerView;
	public MovieWrapperView movieWrapperView;
	public ImageButton btnVideoPlay;
	
	public RelativeLayout layoutFilterBar;
	public RelativeLayout layoutBottomBar;
	public RelativeLayout layoutVideoBottomBar;
	public MotionView layoutSticker;
	public EditText editComment;
	
	public IconButton mBtnCrop;
	public IconButton mBtnRotate;
	public IconButton mBtnSticker;
	public IconButton mBtnVideoTrim;
	public IconButton mBtnVideoSticker;
	public ImageButton mBtnText;
	public ImageButton mBtnVideoText;
	
	/**
	 * File URI of the media being edited; crop, rotate and trim point it at a new file.
	 */
	public Uri mediaUri;
	/**
	 * Unfiltered base bitmap: the decoded photo, or the first frame in video mode. Thumbnails and
	 * photo output are built from it, and rotate and crop replace it.
	 */
	public Bitmap originalImage;
	/**
	 * Square thumbnail, 60dp per side, shared by every filter cell, each of which draws it with
	 * its own filter.
	 */
	public Bitmap thumbImage;
	/**
	 * Snapshot of the sticker layer taken after stickers or text are added, drawn over the photo
	 * when it is sent.
	 */
	public Bitmap stickerImage;
	/**
	 * Read from the extras in photo mode; it hides the comment box, sets a shorter filter bar and
	 * labels the menu item "done" instead of "send".
	 */
	public boolean isAvatarMode = false;
	public boolean isVideo = false;
	/**
	 * Repeating timer that matches sticker visibility to the playback position while a video with
	 * stickers plays.
	 */
	public Timer mTimer;
	public SimpleExoPlayer player;
	/**
	 * Index of the selected filter. Value 0 also means "no filter" in the send paths, and when
	 * originalImage is null it makes makeFilter load the base image.
	 */
	public int mCurrentFilter;
	
	public TextView titleView;
	/**
	 * Progress dialog that the user cannot cancel; the async tasks and the composer listener show
	 * and dismiss it themselves.
	 */
	public DialogProgress mProgress;
	
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gpuimage_edit);
		
		// video
		movieWrapperView = (MovieWrapperView) findViewById(R.id.videoView);
		// An ACTION_UP on this view toggles the toolbars; see onTouch.
		movieWrapperView.setOnTouchListener(this);
				
		// image
		filterdImageView = (GPUImageView) findViewById(R.id.gpuimage);
		filterdImageView.setScaleType(jp.co.cyberagent.android.gpuimage.GPUImage.ScaleType.CENTER_INSIDE);
		filterdImageView.setOnTouchListener(this);
		
		editComment = (EditText) findViewById(R.id.editComment);
		
		btnVideoPlay = (ImageButton) findViewById(R.id.btnVideoPlay);
		btnVideoPlay.setOnClickListener(this);
		
		// main
		layoutSticker = (MotionView) findViewById(R.id.layoutSticker);
		layoutSticker.setOnTouchListener(this);
		
		layoutFilterBar = (RelativeLayout) findViewById(R.id.layoutFilterBar);
		layoutBottomBar = (RelativeLayout) findViewById(R.id.layoutBottomBar);
		layoutVideoBottomBar = (RelativeLayout) findViewById(R.id.layoutVideoBottomBar);
		
		// filter
		RecyclerView horizontalRecyclerView = (RecyclerView) findViewById(R.id.horizontal_recycler_view);
		// The adapter gets the application context and uses it only for colours and drawables.
		horizontalAdapter = new HorizontalAdapter(getApplication());
		
		LinearLayoutManager horizontalLayoutManager	= new LinearLayoutManager(GPUImageEditActivity.this, LinearLayoutManager.HORIZONTAL, false);
		horizontalRecyclerView.setLayoutManager(horizontalLayoutManager);
		horizontalRecyclerView.setAdapter(horizontalAdapter);
		
		List<GPUThumbCell> list = horizontalAdapter.getList();
		// One cell is added per title, so the list length equals GPUThumbCell.TITLES.length;
		// fill_with_filters and onBindViewHolder rely on that.
		for(int i : GPUThumbCell.TITLES) {
			GPUThumbCell cell = new GPUThumbCell(GPUImageEditActivity.this);
			list.add(cell);
		}
		
		// Not cancelable, so the dialog stays up until the task that showed it dismisses it.
		mProgress = new DialogProgress(this);
		mProgress.setCanceledOnTouchOutside(false);
		mProgress.setCancelable(false);
		
		androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_custom);
			// titleView stays null when there is no action bar, which is why the title is set only
			// after null checks.
			titleView = (TextView) actionBar.getCustomView().findViewById(R.id.txtTitle);
		}
		
		
		// get image
		final Intent intent = getIntent();
		final String action = intent.getAction();
		final Bundle extras = intent.getExtras();
				
		// The action "Photo" selects photo mode; any other action is handled as video, with its
		// path in the "videoUri" extra.
		if(action.equals("Photo")) {
			// image
			isVideo = false;
			isAvatarMode = extras.getBoolean("isAvatarMode");
			String imageUri = extras.getString("imageUri");
			
			// The "imageUri" extra holds a plain file path, which is wrapped in a file URI here.
			mediaUri = Uri.fromFile(new File(imageUri));
			
			btnVideoPlay.setVisibility(View.GONE);
			movieWrapperView.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams relativeParam = (RelativeLayout.LayoutParams) layoutFilterBar.getLayoutParams();
			// Avatar mode gives the filter bar 100dp and hides the comment box; normal photo mode
			// gives it 140dp.
			if(isAvatarMode==true) {
				editComment.setVisibility(View.GONE);
				relativeParam.height = UtilDisplay.dp2px(100, GPUImageEditActivity.this);
			} else {
				editComment.setHint(getString(R.string.string_add_comment_photo));
				relativeParam.height = UtilDisplay.dp2px(140, GPUImageEditActivity.this);
			}
			layoutFilterBar.setLayoutParams(relativeParam);
			if(titleView != null) {
				titleView.setText(R.string.string_photo_edit);
			}
			
			initBottomBarForPhoto();
		} else {
			// video
			isVideo = true;
			String videoUri = extras.getString("videoUri");
			mediaUri = Uri.fromFile(new File(videoUri));
			
			// The player must exist before setUoGlPlayerView, which attaches it to the new GL
			// view.
			setUpSimpleExoPlayer();
			setUoGlPlayerView();
			filterdImageView.setVisibility(View.GONE);
			btnVideoPlay.setVisibility(View.VISIBLE);
			
			editComment.setHint(getString(R.string.string_add_comment_video));
			
			initBottomBarForVideo();
			if(titleView != null) {
				titleView.setText(R.string.string_video_edit);
			}
		}
		
		// Filter 0 with originalImage still null makes makeFilter decode the photo or grab the
		// first video frame and then build the thumbnails.
		mCurrentFilter = 0;
		makeFilter();
	}
	
	@Override
	public void onDestroy() {
		// Releases the player in video mode. It clears both the layer's entities and the static
		// GPUStickerModel list, so the next editor starts with no stickers.
		super.onDestroy();
		
		if(isVideo==true) {
			releasePlayer();
		}
		
		if(isWorkingSticker()==true) {
			layoutSticker.getEntities().clear();
		}
		
		GPUStickerModel.clear();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Pauses playback but keeps the player; it is released only in onDestroy or before a
		// trimmed video is loaded.
		if(isVideo==true) {
			player.setPlayWhenReady(false);
			btnVideoPlay.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The screen name is reported only when YabbManager returns an analytics tracker.
		FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
		if(firebaseAnalytics != null) {
			firebaseAnalytics.setCurrentScreen(this, "Photo Edit Screen", null);
		}
	}
	
	// Override
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 1 is the send or done item added in onPrepareOptionsMenu. Video goes through the
		// composer; photo is rendered on a background thread.
		if(item.getItemId() == 1) {
			if(isVideo==true) {
				sendVideo();
			} else {
				new sendAsyncTask(GPUImageEditActivity.this).execute();
			}
		}
		
		// Up clears the temp files through MediaStorage and returns RESULT_CANCELED, still telling
		// the caller whether this was video.
		if (item.getItemId() == android.R.id.home) {
			MediaStorage.getInstance().clearTemp(GPUImageEditActivity.this);
			hideSoftKeyboard();
			
			Intent intent = new Intent();
			intent.putExtra("RESULT_IS_VIDEO", isVideo);
			this.setResult(Activity.RESULT_CANCELED, intent);
			this.finish();
		}
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare; only its label depends on isAvatarMode, and its id
		// is always 1.
		menu.clear();
		
		if(isAvatarMode==true) {
			MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, R.string.string_done), MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, R.string.string_send), MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	// Touch
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only ACTION_UP on the three content views toggles anything, and returning true consumes
		// every touch on them. The filter bar and the current mode's bottom bar are each flipped,
		// so they stay in step while they start in step. In video mode a tap also pauses playback.
		if((filterdImageView==view || layoutSticker==view || movieWrapperView==view) && event.getAction() == MotionEvent.ACTION_UP) {
			hideSoftKeyboard();

			layoutFilterBar.setVisibility(layoutFilterBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			if(isVideo==true) {
				player.setPlayWhenReady(false);
				btnVideoPlay.setVisibility(View.VISIBLE);
				
				layoutVideoBottomBar.setVisibility(layoutVideoBottomBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			} else {
				layoutBottomBar.setVisibility(layoutBottomBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		}
		
		return true;
	}
	
	/**
	 * Each button is checked for null because only one mode's buttons are looked up. Tools start
	 * disabled and makeFilter enables them once the media is set up.
	 */
	public final void enableTools(boolean value) {
		if(mBtnCrop != null) {
			mBtnCrop.setEnabled(value);
		}
		
		if(mBtnRotate != null) {
			mBtnRotate.setEnabled(value);
		}
		
		if(mBtnText != null) {
			mBtnText.setEnabled(value);
		}
		
		if(mBtnSticker != null) {
			mBtnSticker.setEnabled(value);
		}
		
		if(mBtnVideoTrim != null) {
			mBtnVideoTrim.setEnabled(value);
		}
		
		if(mBtnVideoText != null) {
			mBtnVideoText.setEnabled(value);
		}
		
		if(mBtnVideoSticker != null) {
			mBtnVideoSticker.setEnabled(value);
		}
	}
	
	/**
	 * The sticker layer's visibility is the flag for "stickers or text are present".
	 * onActivityResult sets it for 1001 and 1002, and it is cleared when the returned list is
	 * empty or when the user agrees to trim.
	 */
	public final boolean isWorkingSticker() {
		return layoutSticker.getVisibility() == View.VISIBLE;
	}
	
	public final void initBottomBarForPhoto() {
		// Photo bar shown, video bar hidden, then the buttons are looked up and left disabled
		// until makeFilter runs.
		layoutBottomBar.setVisibility(View.VISIBLE);
		layoutVideoBottomBar.setVisibility(View.GONE);
		
		mBtnCrop = (IconButton) findViewById(R.id.btnCrop);
		mBtnCrop.setOnClickListener(GPUImageEditActivity.this);
		
		mBtnRotate = (IconButton) findViewById(R.id.btnRotate);
		mBtnRotate.setOnClickListener(GPUImageEditActivity.this);
		
		mBtnText = (ImageButton) findViewById(R.id.btnText);
		mBtnText.setOnClickListener(GPUImageEditActivity.this);
		
		mBtnSticker = (IconButton) findViewById(R.id.btnSticker);
		mBtnSticker.setOnClickListener(GPUImageEditActivity.this);
		
		enableTools(false);
	}
	
	public final void initBottomBarForVideo() {
		// INVISIBLE rather than GONE keeps the photo bar's space in the layout while the video bar
		// is shown.
		layoutBottomBar.setVisibility(View.INVISIBLE);
		layoutVideoBottomBar.setVisibility(View.VISIBLE);
		
		mBtnVideoTrim = (IconButton) findViewById(R.id.btnVideoTrim);
		mBtnVideoTrim.setOnClickListener(GPUImageEditActivity.this);
		
		mBtnVideoText = (ImageButton) findViewById(R.id.btnVideoText);
		mBtnVideoText.setOnClickListener(GPUImageEditActivity.this);
		
		mBtnVideoSticker = (IconButton) findViewById(R.id.btnVideoSticker);
		mBtnVideoSticker.setOnClickListener(GPUImageEditActivity.this);
		
		enableTools(false);
	}
	

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// Only RESULT_OK results are handled; a cancelled child screen leaves every field as it
		// was.
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == 1000) {
				// Request 1000 is crop. The cropped file becomes mediaUri, is shown with the
				// current filter, and is decoded again at RGB_565 as the new originalImage so
				// thumbnails and output use the cropped pixels.
				String cropUri = data.getStringExtra("RESULT_CROP_IMAGE");
				
				try {
					mediaUri = Uri.fromFile(new File(cropUri));
					filterdImageView.setImage(mediaUri);
					filterdImageView.setFilter(FilterHelper.getFilter(GPUImageEditActivity.this, mCurrentFilter));
					
					// The old base bitmap is recycled before it is replaced.
					if(originalImage != null) {
						originalImage.recycle();
						originalImage = null;
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					originalImage = BitmapFactory.decodeFile(cropUri, options);
					
					fill_with_filters();
					horizontalAdapter.notifyDataSetChanged();
					
				} catch (Exception e) {
					// A failure is only printed; fields already changed before it keep their new
					// values.
					e.printStackTrace();
				}
			}
			
			// sticker
			if(requestCode == 1001) {
				// Request 1001 is stickers. The shared GPUStickerModel list replaces the layer's
				// content; an empty list hides the layer, which also turns off sticker output on
				// send.
				if(GPUStickerModel.entities.size() == 0) {
					layoutSticker.getEntities().clear();
					layoutSticker.setVisibility(View.GONE);
				} else {
					layoutSticker.getEntities().clear();
					layoutSticker.setVisibility(View.VISIBLE);
					layoutSticker.invalidate();
					
					// The returned RESULT_IS_VIDEO chooses the video path, where entities start
					// hidden and are shown by playback time, or the image path.
					boolean resultIsVideo = false;
					if(requestCode == 1001) {
						resultIsVideo = data.getBooleanExtra("RESULT_IS_VIDEO", false);
					}
					if(resultIsVideo==true) {
						addStickers2Video();
					} else {
						addStickers2Image();
					}
				}
			}
			
			// text
			if(requestCode == 1002) {
				// Request 1002 is text, handled like stickers because text entities come back
				// through the same GPUStickerModel list.
				if(GPUStickerModel.entities.size() == 0) {
					layoutSticker.getEntities().clear();
					layoutSticker.setVisibility(View.GONE);
				} else {
					layoutSticker.getEntities().clear();
					layoutSticker.setVisibility(View.VISIBLE);
					layoutSticker.invalidate();
					
					boolean resultIsVideo = false;
					if(requestCode == 1002) {
						resultIsVideo = data.getBooleanExtra("RESULT_IS_VIDEO", false);
					}
					if(resultIsVideo==true) {
						addStickers2Video();
					} else {
						addStickers2Image();
					}
				}
			}
			
			// trim video
			if(requestCode == 1003) {
				// Request 1003 is trim. The trimmed file replaces mediaUri, and the player and GL
				// view are rebuilt for it.
				String editVideo = data.getStringExtra("RESULT_EDIT_VIDEO");
				mediaUri = Uri.fromFile(new File(editVideo));
				
				releasePlayer();
				
				setUpSimpleExoPlayer();
				setUoGlPlayerView();
				
				// Resetting to filter 0 with no base bitmap makes makeFilter grab the trimmed
				// video's first frame and rebuild the thumbnails.
				mCurrentFilter = 0;
				if(originalImage != null) {
					originalImage.recycle();
					originalImage = null;
				}
				makeFilter();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Crop, rotate, text and sticker each run through an async task that shows the progress
		// dialog and then opens the next screen.
		if(mBtnCrop == v) {
			if(mediaUri == null){
	            return;
	        }
			new cropAsyncTask(GPUImageEditActivity.this).execute();
		}
		
		if(mBtnRotate == v) {
			// Rotate works on the decoded bitmap, so it needs originalImage; the others only check
			// the URI.
			if(originalImage == null){
				return;
	        }
			new rotateAsyncTask(GPUImageEditActivity.this).execute();
		}
		
		if(mBtnText == v) {
			if(mediaUri == null){
	            return;
	        }
			new textAsyncTask(GPUImageEditActivity.this).execute();
		}
		
		if(mBtnSticker == v) {
			if(mediaUri == null){
	            return;
	        }
			new stickerAsyncTask(GPUImageEditActivity.this).execute();
		}
		
		if(mBtnVideoTrim == v) {
			// Playback stops first. With stickers present the user must confirm, because stickers
			// are cleared before trimming.
			videoStop();
			if(isWorkingSticker()==true) {
				// Item 0 is "no" and item 1 is "yes"; only "yes" clears the stickers and trims,
				// and either choice then dismisses the dialog.
				CharSequence[] charArray = { getString(R.string.string_no), getString(R.string.string_yes) };
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(GPUImageEditActivity.this);
				builder.setTitle(R.string.string_message_before_trim);
				builder.setItems(charArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 1) {
							layoutSticker.getEntities().clear();
							layoutSticker.setVisibility(View.GONE);
							GPUStickerModel.clear();
							
							trim();
						}
						
						// A RuntimeException from dismiss is printed and ignored.
						try {
							dialog.dismiss();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				});
				builder.show();
			} else {
				trim();
			}
		}
		
		if(mBtnVideoText == v) {
			videoText();
		}
		
		if(mBtnVideoSticker == v) {
			videoSticker();
		}
		
		// Play resumes the video and, when stickers are present, starts the visibility timer.
		if(btnVideoPlay == v) {
			videoPlay();
		}
	}
	
    /**
     * Makes the shared 60dp thumbnail from originalImage and marks every cell for redraw. Callers
     * then call notifyDataSetChanged so onBindViewHolder hands the new thumbnail to each cell.
     * Nothing happens when there is no base bitmap. The loop reads TITLES.length items from the
     * list, which onCreate filled to exactly that size.
     */
    public final void fill_with_filters() {
        if(originalImage == null){
            return;
        }

        try {
			List<GPUThumbCell> list = horizontalAdapter.getList();
			
			thumbImage = BitmapUtils.resizeAndCropCenter(originalImage, UtilDisplay.dp2px(60, GPUImageEditActivity.this), false);
			
			for(int index = 0; index < GPUThumbCell.TITLES.length; ++index) {
				GPUThumbCell cell = list.get(index);
				cell.needUpdate();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Runs through UtilDisplay.dispatch. It applies mCurrentFilter to whichever view is active,
     * loads originalImage on the first call (filter 0 and no bitmap yet), rebuilds the thumbnails
     * after loading, and finally enables the tools.
     */
    public final void makeFilter() {
    	UtilDisplay.dispatch(new Runnable() {
			public void run() {
				if(mediaUri == null){
		            return;
		        }
				
				if(isVideo==true) {
					// Video mode: the GL filter is set on the player view, and the base image is
					// the frame at 0 ms fetched through FfmpegController.
					gpuPlayerView.setFilter(FilterHelper.getGlFilter(GPUImageEditActivity.this, mCurrentFilter));
					
					if(originalImage == null && mCurrentFilter==0) {
						originalImage = FfmpegController.getVideoFrame(GPUImageEditActivity.this, mediaUri, 0L);
						
						fill_with_filters();
						horizontalAdapter.notifyDataSetChanged();
					}
					
					enableTools(true);
				} else {
					// Photo mode: the previous filter is destroyed before the new one is set, so
					// each filter switch frees the old one.
					jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter oldFilter = (InstaFilter) filterdImageView.getFilter();
					
					if(oldFilter!=null) {
						oldFilter.destroy();
					}
					
					filterdImageView.setFilter(FilterHelper.getFilter(GPUImageEditActivity.this, mCurrentFilter));
					
					if(originalImage == null && mCurrentFilter==0) {
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(GPUImageEditActivity.this);
						// The "image_resolution" preference bounds the decoded size, 800 by
						// default, and -1 decodes the file at full size. With the default, a
						// 4000x3000 photo is decoded through decodeSampledBitmapFromFile with 800
						// for both bounds.
						int maxImageSize = sharedPref.getInt("image_resolution", 800);
						
						if(maxImageSize != -1) {
							originalImage = BitmapUtils.decodeSampledBitmapFromFile(mediaUri.getPath(), maxImageSize, maxImageSize);
						} else {
							originalImage = BitmapFactory.decodeFile(mediaUri.getPath());
						}
						
						// The view receives the decoded bitmap, so preview, thumbnails and photo
						// output start from the same pixels.
						filterdImageView.setImage(originalImage);
						
						fill_with_filters();
						horizontalAdapter.notifyDataSetChanged();
					}
					
					enableTools(true);
				}
			}
		});
    }
    
    /**
	 * FILTER HORIZONTAL ADAPTER
	 */
	public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.ThumbViewHolder> {
		/**
		 * Position i in this list is filter i; the list is filled once in onCreate and never
		 * resized afterwards.
		 */
		public List<GPUThumbCell> horizontalList;
		public Context context;
		
		public HorizontalAdapter(Context context) {
			horizontalList = new ArrayList<>();
			this.context = context;
		}
		
		public List<GPUThumbCell> getList() {
			return horizontalList;
		}
		
		@Override
		public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_filter, parent, false);
			return new ThumbViewHolder(view);
		}
		
		@Override
		public void onBindViewHolder(ThumbViewHolder holder, @SuppressLint("RecyclerView") final int position) {
			// Every cell draws the same thumbImage with the filter for its own position.
			horizontalList.get(position).setImage(position, thumbImage, holder.imageView);
			holder.txtview.setText(GPUThumbCell.TITLES[position]);
			
			// Only the background changes for the selected cell; the text colour is white in both
			// branches.
			if(mCurrentFilter == position) {
				holder.txtview.setTextColor(context.getResources().getColor(R.color.white));
				holder.imageView.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gpu_thumb_cell_active));
			} else {
				holder.txtview.setTextColor(context.getResources().getColor(R.color.white));
				holder.imageView.setBackground(context.getResources().getDrawable(R.drawable.rounded_corner_gpu_thumb_cell));
			}
			
			// Tapping a cell selects its filter; tapping the current one does nothing. makeFilter
			// applies the choice and notifyDataSetChanged moves the highlight.
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mCurrentFilter == position) {
						return;
					}
					mCurrentFilter = position;
					
					makeFilter();
					horizontalAdapter.notifyDataSetChanged();
				}
			});
		}
		
		@Override
		public int getItemCount() {
			return horizontalList.size();
		}
		
		/**
		 * THUMB VIEW HOLDER CLASS
		 */
		public class ThumbViewHolder extends RecyclerView.ViewHolder {
			public ImageView imageView;
			public TextView txtview;
			
			public ThumbViewHolder(View view) {
				super(view);
				imageView = (ImageView) view.findViewById(R.id.imageview);
				txtview = (TextView) view.findViewById(R.id.txtview);
			}
		}
	}
	
	/**
	 * Each task keeps only a weak reference to the activity and checks, in every step, that it
	 * still exists and is not finishing before touching it.
	 */
	public static class cropAsyncTask extends AsyncTask<Void, Void, Bitmap> {
		public WeakReference<GPUImageEditActivity> activityReference;
		
		public cropAsyncTask(GPUImageEditActivity activity) {
			activityReference = new WeakReference<>(activity);
		}
		
		@Override
		public void onPreExecute() {
			GPUImageEditActivity activity = activityReference.get();
			if(activity!=null && !activity.isFinishing()) {
				try {
					// Errors from show are ignored silently.
					activity.mProgress.show();
				} catch (RuntimeException e) {
				}
			}
		}
		
		@Override
		public Bitmap doInBackground(Void... params) {
			GPUImageEditActivity activity = activityReference.get();
			if(activity!=null && !activity.isFinishing()) {
				// The crop screen receives the unfiltered image; the current filter is applied
				// again to the cropped result.
				return activity.originalImage != null ? activity.originalImage.copy(Bitmap.Config.RGB_565, true) : null;
			} else {
				return null;
			}
		}
		
		@Override
		public void onPostExecute(Bitmap result) {
			GPUImageEditActivity activity = activityReference.get();
			if(activity!=null && !activity.isFinishing()) {
				try {
					activity.mProgress.dismiss();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				
				// The unfiltered copy is written to a file and its path is passed to CropActivity.
				// The result returns as request 1000, where the current filter is applied again.
				File editFile = BitmapUtils.convertBitmapToFile(activity, result, null);
				if(editFile!=null && editFile.exists()) {
					Intent intent = new Intent(activity, CropActivity.class);
					intent.putExtra("REQUEST_CROP_IMAGE", editFile.getAbsolutePath());
					activity.startActivityForResult(intent, 1000);
				}
			}
		}
	}
	
	/**
	 * Rotates the base bitmap by 90 degrees off the UI thread, writes it to a file, and then
	 * points mediaUri and the preview at that file. Width and height swap: for example, 800x600
	 * becomes 600x800.
	 */
	public static class rotateAsyncTask extends AsyncTask<Void, Void, File> {
		public WeakReference<GPUImageEditActivity> activityReference;
		
		public rotateAsyncTask(GPUImageEditActivity activity) {
			activityReference = new WeakReference<>(activity);
		}
		
		@Override
		public void onPreExecute() {
			GPUImageEditActivity activity = activityReference.get();
			if(activity!=null && !activity.isFinishing()) {
				try {
					activity.mProgress.show();
				} catch (RuntimeException e) {
				}
			}
		}
		
		@Override
		public File doInBackground(Void... params) {
			GPUImageEditActivity activity = activityReference.get();
			if(activity!=null && !activity.isFinishing()) {
				Matrix matrix = new Matrix();
				matrix.setRotate(90f);
				// The rotated bitmap replaces originalImage here, so thumbnails and output use it
				// from now on.
				activity.originalImage = Bitmap.createBitmap(activity.originalImage, 0, 0, activity.originalImage.getWidth(), activity.originalImage.getHeight(), matrix, true);
				
				return BitmapUtils.convertBitmapToFile(activity, activity.originalImage, null);
			} else {
				return null;
			}
		}
		
		@Override
		public void onPostExecute(File editFile) {
			GPUImageEditActivity activity = activityReference.get();
			if(activity!=null && !activity.isFinishing()) {
				try {
					activity.mProgress.dismiss();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				
				// The preview is reloaded from the written file with the current filter, and the
				// thumbnails are rebuilt from the rotated base bitmap.
				activity.mediaUri = Uri.fromFile(editFile);
				activity.filterdImageView.setImage(activity.mediaUri);
				activity.filterdImageView.setFilter(FilterHelper.getFilter(activity, activity.mCurrentFilter));
				
				activity.fill_with_filters();
				activity.horizontalAdapter.notifyDataSetChanged();
			}
		}
	}
	
	// async text task
	public static class textAsyncTask extends AsyncTask<Void, Void, Bitmap> {
		public WeakReference<GPUImageEditActivity> activityReference;
		
		public textAsyncTask(GPUImageEditActivity activity) {
			activityReference = new WeakReference<>(activity);
		}
		
		@Override
		public void onPreExecute() {
			GPUImageEditActivity activity = activityReference.get();
			if(activity!=null && !activity.isFinishing()) {
				try {
					activity.mProgress.show();
				} catch (RuntimeException e) {
				}
			}
		}
		
		@Override
		public Bitmap doInBackground(Void... params) {
			GPUImageEditActivity activity = activityReference.get();
			if(activity!=null && !activity.isFinishing()) {
				return activity.getFilteredBitmap();
			} else {
				return null;
			}
		}
		
		@Override
		public void onPostExecute(Bitmap result) {
			GPUImageEditActivity activity = activityReference.get();
			if(activity!=null && !activity.isFinishing()) {
				try {
					activity.mProgress.dismiss();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				
				// When getFilteredBitmap failed or the file was not written, the dialog is closed
				// and the text screen is not opened.
				File editFile = BitmapUtils.convertBitmapToFile(activity, result, null);
				
				if(editFile!=null && editFile.exists()) {
					Intent intent = new Intent(activity, GPUImageTextActivity.class);
					intent.putExtra("RESULT_IS_VIDEO", activity.isVideo);
					intent.putExtra("RESULT_EDIT_IMAGE", editFile.getAbsolutePath());
					activity.startActivityForResult(intent, 1002);
				}
			}
		}
	}
	
	// async sticker task
	public static class stickerAsyncTask extends AsyncTask<Void, Void, Bitmap> {
		public WeakReference<GPUImageEditActivity> activityReference;
		
		public stickerAsyncTask(GPUImageEditActivity activity) {
			activityReference = new WeakReference<>(activity);
		}
		
		@Override
		public void onPreExecute() {
			GPUImageEditActivity activity = activityReference.get();
			if(activity!=null && !activity.isFinishing()) {
				try {
					activity.mProgress.show();
				} catch (RuntimeException e) {
				}
			}
		}
		
		@Override
		public Bitmap doInBackground(Void... params) {
			GPUImageEditActivity activity = activityReference.get();
			if(activity!=null && !activity.isFinishing()) {
				return activity.getFilteredBitmap();
			} else {
				return null;
			}
		}
		
		@Override
		public void onPostExecute(Bitmap result) {
			GPUImageEditActivity activity = activityReference.get();
			if(activity!=null && !activity.isFinishing()) {
				try {
					activity.mProgress.dismiss();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				
				File editFile = BitmapUtils.convertBitmapToFile(activity, result, null);
				
				if(editFile!=null && editFile.exists()) {
					// GPUImageStickerActivity
					Intent intent = new Intent(activity, GPUImageStickerActivity.class);
					intent.putExtra("RESULT_IS_VIDEO", activity.isVideo);
					intent.putExtra("RESULT_EDIT_IMAGE", editFile.getAbsolutePath());
					activity.startActivityForResult(intent, 1001);
				}
			}
		}
	}
	
	/**
	 * Builds the final photo. With stickers, addStickers2Image filters the bitmap and draws the
	 * sticker snapshot on it. Otherwise it applies the filter only when it is not 0, and with
	 * filter 0 it writes originalImage unchanged.
	 */
	public static class sendAsyncTask extends AsyncTask<Void, Void, Bitmap> {
		public WeakReference<GPUImageEditActivity> activityReference;
		
		public sendAsyncTask(GPUImageEditActivity activity) {
			activityReference = new WeakReference<>(activity);
		}

		@Override
		public void onPreExecute() {
			GPUImageEditActivity activity = activityReference.get();
			if(activity!=null && !activity.isFinishing()) {
				try {
					activity.mProgress.show();
				} catch (RuntimeException e) {
				}
			}
		}
		
		@Override
		public Bitmap doInBackground(Void... params) {
			GPUImageEditActivity activity = activityReference.get();
			if(activity!=null && !activity.isFinishing()) {
				try {
					Bitmap bitmap = activity.originalImage;
					
					if(activity.isWorkingSticker()==true) {
						bitmap = activity.addStickers2Image(bitmap);
					} else {
						if(activity.mCurrentFilter != 0) {
							jp.co.cyberagent.android.gpuimage.GPUImage gpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(activity);
							gpuImage.setFilter(FilterHelper.getFilter(activity, activity.mCurrentFilter));
							bitmap = gpuImage.getBitmapWithFilterApplied(bitmap);
						}
					}
					return bitmap;
				} catch (RuntimeException e) {
					e.printStackTrace();
					return null;
				}			
			} else {
				return null;
			}
		}
		
		@Override
		public void onPostExecute(Bitmap result) {
			GPUImageEditActivity activity = activityReference.get();
			if(activity!=null && !activity.isFinishing()) {
				try {
					activity.mProgress.dismiss();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				
				// The activity finishes with RESULT_OK only when the output file was written;
				// otherwise it closes the dialog and stays open.
				File editFile = BitmapUtils.convertBitmapToFile(activity, result, null);
				
				if(editFile!=null && editFile.exists()) {
					Intent intent = new Intent();
					intent.putExtra("RESULT_IS_VIDEO", activity.isVideo);
					intent.putExtra("RESULT_EDIT_IMAGE", editFile.getAbsolutePath());
					// A null comment is sent as an empty string.
					intent.putExtra("RESULT_COMMENT", activity.editComment.getText()!=null ? activity.editComment.getText().toString() : "");
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			}
		}
	}
	
	/**
	 * Filter 0 returns a mutable RGB_565 copy, so the caller gets its own bitmap. Any other filter
	 * is rendered off screen through GPUImage. A RuntimeException yields null, and the text and
	 * sticker tasks then skip opening their screens.
	 */
	public final Bitmap getFilteredBitmap() {
		try {
			Bitmap bitmap = originalImage;
			
			if(mCurrentFilter == 0) {
				return bitmap.copy(Bitmap.Config.RGB_565, true);
			} else {
				jp.co.cyberagent.android.gpuimage.GPUImage gpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(this);
				gpuImage.setFilter(FilterHelper.getFilter(this, mCurrentFilter));
				
				return gpuImage.getBitmapWithFilterApplied(bitmap);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Filters the bitmap and centres stickerImage on it, returning null when there is no snapshot.
	 * A sticker wider than the photo is first scaled to the photo's width, keeping its aspect
	 * ratio.
	 */
	public final Bitmap addStickers2Image(Bitmap bitmap) {
		jp.co.cyberagent.android.gpuimage.GPUImage gpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(this);
		gpuImage.setFilter(FilterHelper.getFilter(this, mCurrentFilter));
		
		Bitmap filteredImage = gpuImage.getBitmapWithFilterApplied(bitmap);
		
		if(stickerImage!=null) {
			int w = Math.min(stickerImage.getWidth(), filteredImage.getWidth());
			int h = Math.min(stickerImage.getHeight(), filteredImage.getHeight());
			
			if(filteredImage.getWidth() < stickerImage.getWidth()) {
				// Example: a 1080x1440 sticker on an 800x600 photo is scaled to 800x1066, since
				// 1440 * (800/1080) gives 1066 after truncation.
				stickerImage = Bitmap.createScaledBitmap(stickerImage, filteredImage.getWidth(), (int) (stickerImage.getHeight() * (filteredImage.getWidth()/(stickerImage.getWidth()*1.0f))), false);
				h = Math.min(stickerImage.getHeight(), filteredImage.getHeight());
			}
			
			Canvas cv = new Canvas(filteredImage);	    
			// Continuing the example: 600 is less than 1066, so the else branch draws at x =
			// (800-800)/2 = 0 and y = (600-1066)/2 = -233. The sticker is centred and its top and
			// bottom are clipped.
			if(filteredImage.getHeight() >= stickerImage.getHeight()) {
				cv.drawBitmap(stickerImage, (filteredImage.getWidth()-w)/2.0f, (filteredImage.getHeight()-h)/2.0f, null );
			} else {
				cv.drawBitmap(stickerImage, (filteredImage.getWidth()-w)/2.0f, (filteredImage.getHeight()-stickerImage.getHeight())/2.0f, null );
			}
			return filteredImage;
		}
		
		return null;
	}
	
	public final void sendVideo() {
		// Pauses and rewinds first, so the composer's progress callbacks can seek the preview from
		// the start.
		videoStop();
		player.seekTo(0L);
		btnVideoPlay.setVisibility(View.GONE);
		
		final String randomUuid = UUID.randomUUID().toString();
		// The output goes to a temp file with a random UUID name, so repeated sends do not
		// overwrite each other.
		final File tmpVideo = MediaStorage.getInstance().createTempVideoFile(GPUImageEditActivity.this, randomUuid+".mp4");
		
		GlFilter glFilter = null;
		if(isWorkingSticker()==true) {
			// With stickers, the filter is grouped with a watermark that asks the sticker layer
			// for a fresh snapshot each time it needs an image. onProgress updates which entities
			// are visible, so the snapshot holds the stickers for the current position.
			GlWatermarkFilter watermarkFilter = new GlWatermarkFilter(new GlWatermarkFilter.ImageProvider() {
				@Override
				public Bitmap getImage() {
					return layoutSticker.getThumbnailImage();
				}
			});
			glFilter = new GlFilterGroup(FilterHelper.getGlFilter(GPUImageEditActivity.this, mCurrentFilter), watermarkFilter);
		} else {
			// With no stickers and filter 0, the source file is copied unchanged and the activity
			// finishes without composing. A failed copy or an IOException only brings the play
			// button back.
			if(mCurrentFilter == 0) {
				try {
					FileInputStream mediaStream = MediaStorage.getSourceStream(this, mediaUri);
					
					boolean isEditSuccess;
					try {
						isEditSuccess = MediaStorage.copyToFile(mediaStream, tmpVideo);
					} finally {
						if(mediaStream != null) {
							mediaStream.close();
						}
					}
					
					if(isEditSuccess==true) {
						final Intent intent = new Intent();
						intent.putExtra("RESULT_IS_VIDEO", isVideo);
						intent.putExtra("RESULT_EDIT_VIDEO", tmpVideo.getAbsolutePath());
						intent.putExtra("RESULT_COMMENT", editComment.getText()!=null ? editComment.getText().toString() : "");
						
						setResult(Activity.RESULT_OK, intent);
						finish();
					} else {
						btnVideoPlay.setVisibility(View.VISIBLE);
					}
				} catch (IOException e) {
					e.printStackTrace();
					btnVideoPlay.setVisibility(View.VISIBLE);
				}
				
				return;
			}
			
			glFilter = FilterHelper.getGlFilter(GPUImageEditActivity.this, mCurrentFilter);
		}
		
		// The composer reads the current video path, applies glFilter, keeps the audio and does no
		// flipping.
		GPUMp4Composer gpuMp4Composer = new GPUMp4Composer(mediaUri.getPath(), tmpVideo.getPath());
		gpuMp4Composer.fillMode(FillMode.PRESERVE_ASPECT_CROP);
		gpuMp4Composer.filter(glFilter);
		gpuMp4Composer.mute(false);
		gpuMp4Composer.flipHorizontal(false);
		gpuMp4Composer.flipVertical(false);
		
		gpuMp4Composer.listener(new GPUMp4Composer.Listener() {
			@Override
			public void onProgress(double progress, double position) {
				// Composer callbacks are moved to the UI thread with runOnUiThread, and each
				// returns early once the activity is finishing.
				runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				if(isFinishing()) {
	    					return;
	    				}
	    				
	    				try {
	    					mProgress.show();
	    					player.seekTo((long) position);
	    					
	    					// The duration is cut down to whole seconds, for example 12345 becomes
	    					// 12000, so a position beyond that leaves every entity's visibility
	    					// unchanged.
	    					long duration = player.getDuration() / 1000 * 1000;
						
							team.uptech.motionviews.widget.entity.MotionEntity entity;
							for(int index=0; index < layoutSticker.getEntities().size(); ++index) {
								entity = layoutSticker.getEntities().get(index);
								
								// show each sticker only inside its own time range
								if(position >= 0 && position <= duration) {
									// An entity is visible only when the position lies inside its
									// own range, both ends included.
									if(position >= entity.getStartPosition() && position <= entity.getEndPosition()) {
										entity.setVisible(true);
									} else {
										entity.setVisible(false);
									}
								}
								
								layoutSticker.invalidate();
							}
	    				} catch (RuntimeException e) {
	    					
	    				}
	    			}
	    		});
			}

			@Override
			public void onCompleted() {
	    		runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				if(isFinishing()) {
	    					return;
	    				}
	    				
	    				try {
	    					// On completion the temp file path and the comment are returned with
	    					// RESULT_OK and the activity finishes.
	    					mProgress.dismiss();
	    					
	    					final Intent intent = new Intent();
	    					intent.putExtra("RESULT_IS_VIDEO", isVideo);
	    					intent.putExtra("RESULT_EDIT_VIDEO", tmpVideo.getAbsolutePath());
	    					intent.putExtra("RESULT_COMMENT", editComment.getText()!=null ? editComment.getText().toString() : "");
	    					setResult(Activity.RESULT_OK, intent);
	    					finish();
	    				} catch (RuntimeException e) {
	    					
	    				}
	    			}
	    	    });
			}

			@Override
			public void onFailed(final Exception exception) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(isFinishing()) {
							return;
						}
						
						try {
							mProgress.dismiss();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
						// On failure the dialog closes and the play button returns, so the user
						// can try again.
						btnVideoPlay.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		// start returns at once; the result arrives through the listener above.
		gpuMp4Composer.start();
	}
	
	/**
	 * Opens the text screen on the current video file. The entities come back as request 1002 with
	 * RESULT_IS_VIDEO, so they are added hidden and shown by playback time.
	 */
	public final void videoText() {
		if(mediaUri == null){
            return;
        }
		
		videoStop();
		
		// GPUImageTextActivity
		Intent intent = new Intent(this, GPUImageTextActivity.class);
		intent.putExtra("RESULT_IS_VIDEO", isVideo);
		intent.putExtra("RESULT_EDIT_VIDEO", mediaUri.getPath());
		startActivityForResult(intent, 1002);
	}
	
	/**
	 * Same as videoText, but it opens the sticker screen, and the result comes back as request
	 * 1001.
	 */
	public final void videoSticker() {
		if(mediaUri == null){
            return;
        }
		
		videoStop();
		
		// GPUImageStickerActivity
		Intent intent = new Intent(this, GPUImageStickerActivity.class);
		intent.putExtra("RESULT_IS_VIDEO", isVideo);
		intent.putExtra("RESULT_EDIT_VIDEO", mediaUri.getPath());
		startActivityForResult(intent, 1001);
	}
	
	/**
	 * Does nothing in photo mode. GPUMovieTrimActivity returns the trimmed file as request 1003.
	 */
	public final void trim() {
		if(mediaUri == null) {
            return;
        }
		
		if(isVideo==true) {
			Intent intent = new Intent(GPUImageEditActivity.this, GPUMovieTrimActivity.class);
			intent.putExtra("REQUEST_EDIT_VIDEO", mediaUri.getPath());
			intent.putExtra("RESULT_IS_VIDEO", isVideo);
			startActivityForResult(intent, 1003);
		}
	}
	
	/**
	 * Starts playback. With stickers present, a timer runs every 100 ms and, on the UI thread,
	 * shows each entity only while the player position is inside its range. For example, at 3500
	 * ms an entity with range 2000 to 5000 is visible and one with range 6000 to 8000 is hidden.
	 */
	public final void videoPlay() {
		if(isVideo==true) {
			player.setPlayWhenReady(true);
			btnVideoPlay.setVisibility(View.GONE);
			
			if(isWorkingSticker()==true) {
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						if(isFinishing()) {
		        			return;
		        		}
						
						UtilDisplay.dispatch(new Runnable() {
							public void run() {
								try {
									long duration = player.getDuration() / 1000 * 1000;
									
									team.uptech.motionviews.widget.entity.MotionEntity entity;
									for(int index=0; index < layoutSticker.getEntities().size(); ++index) {
										entity = layoutSticker.getEntities().get(index);
										
										if(player.getCurrentPosition() >= 0 && player.getCurrentPosition() <= duration) {
											if(player.getCurrentPosition() >= entity.getStartPosition() && player.getCurrentPosition() <= entity.getEndPosition()) {
												entity.setVisible(true);
											} else {
												entity.setVisible(false);
											}
										}
										
										layoutSticker.invalidate();
									}
								} catch (RuntimeException e) {
				    				
								}
							}
						});
					}
				};
				// Each play cancels any earlier timer and starts a new one in mTimer; videoStop and
				// releasePlayer cancel the current one.
				if(mTimer != null) {
					mTimer.cancel();
				}
				mTimer = new Timer();
				mTimer.scheduleAtFixedRate(timerTask, 0, 100);
			}
		}
	}
	
	/**
	 * Pauses the video and cancels the sticker timer. mTimer keeps the cancelled object, and the
	 * next videoPlay replaces it.
	 */
	public final void videoStop() {
		if(isVideo==true) {
			player.setPlayWhenReady(false);
			btnVideoPlay.setVisibility(View.VISIBLE);
			
			if(mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
			}
		}
	}
	
	/**
	 * Builds a progressive media source for the local file URI and a player that is prepared but
	 * paused. It must run before setUoGlPlayerView, which reads player.
	 */
	public final void setUpSimpleExoPlayer() {
		DefaultTrackSelector trackSelector = new DefaultTrackSelector();
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)), bandwidthMeter);
		DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
		com.google.android.exoplayer2.source.ProgressiveMediaSource videoSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(mediaUri);
		player = new SimpleExoPlayer.Builder(GPUImageEditActivity.this).setTrackSelector(trackSelector).build();
		player.prepare(videoSource);
		// repeat all
		player.setVideoScalingMode(2);
		player.setPlayWhenReady(false);
	}
	
	/**
	 * Creates a new GL view for the current player, fills the wrapper with it and calls onResume
	 * so it starts rendering.
	 */
	public final void setUoGlPlayerView() {
		gpuPlayerView = new GPUPlayerView(GPUImageEditActivity.this);
		gpuPlayerView.setSimpleExoPlayer(player);
		gpuPlayerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		movieWrapperView.addView(gpuPlayerView);
		gpuPlayerView.onResume();
	}
	
	/**
	 * Tears down in order: the timer first, then the GL view, which is paused and removed, and
	 * last the player, which is stopped and released. Both fields are null afterwards until
	 * setUpSimpleExoPlayer and setUoGlPlayerView run again, as the trim result does.
	 */
	public final void releasePlayer() {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		
		gpuPlayerView.onPause();
		movieWrapperView.removeAllViews();
		gpuPlayerView = null;

		player.stop();
		player.release();
		player = null;
	}
	
	/**
	 * On the UI thread, copies the shared entity list onto the layer and unselects every entity.
	 * It then replaces stickerImage with a new snapshot, recycling the old one first.
	 */
	public final void addStickers2Image() {
		UtilDisplay.dispatch(new Runnable() {
			@Override
			public void run() {
				// The shared list is copied before iterating, so the loop does not walk
				// GPUStickerModel.entities directly.
				List<team.uptech.motionviews.widget.entity.MotionEntity> entities = new ArrayList<>(GPUStickerModel.entities);
				
				for(team.uptech.motionviews.widget.entity.MotionEntity entity : entities) {
					layoutSticker.addEntity(entity);
				}
				
				layoutSticker.unselectEntity();
				
				if(stickerImage!=null) {
					stickerImage.recycle();
					stickerImage = null;
				}
				
				// When the snapshot fails, stickerImage stays null, and addStickers2Image(Bitmap)
				// then returns null.
				try {
					stickerImage = layoutSticker.getThumbnailImage();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Like addStickers2Image(), except each entity is added hidden; playback or composer progress
	 * later shows it inside its time range. The snapshot is therefore taken with every entity
	 * hidden.
	 */
	public final void addStickers2Video() {
		UtilDisplay.dispatch(new Runnable() {
			@Override
			public void run() {
				List<team.uptech.motionviews.widget.entity.MotionEntity> entities = new ArrayList<>(GPUStickerModel.entities);
				
				team.uptech.motionviews.widget.entity.MotionEntity entity;
				for(int index=0; index < entities.size(); ++index) {
					entity = entities.get(index);
					entity.setVisible(false);
					layoutSticker.addEntity(entity);
				}
				layoutSticker.unselectEntity();
				
				if(stickerImage!=null) {
					stickerImage.recycle();
					stickerImage = null;
				}
				
				try {
					stickerImage = layoutSticker.getThumbnailImage();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});
	}

}
