/*
 * Shows a preview of the GIF selected in GifActivity, lets the user type a comment, and hands the
 * GIF's details and the comment back to the calling screen. onCreate reads the selected media,
 * shows any drawable already available for its id, and then downloads the "tinygif" rendition,
 * updating the progress bar and reloading the preview when the download finishes. send can be
 * reached from the keyboard's send action or from menu item 1. It hides the keyboard, sends a
 * local AUTO_GIF_PLAY broadcast carrying the gif id, and finishes with RESULT_OK and an intent of
 * extras.
 */
package com.quametro.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.domain.Gif;
import com.quametro.loaders.GifImageDownloader;
import com.quametro.manager.YabbManager;
import com.quametro.ui.list.AnimatedMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SendGifActivity extends CommonActionBarActivity {
	public ProgressBar progressBar;
	public ImageView imageView;
	public EditText editComment;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendgif);


		// The action bar can be null when the theme has none, so the custom title is set only when
		// one exists.
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar!=null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_custom);
			View custom_actionbar_view = actionBar.getCustomView();
			((TextView) custom_actionbar_view.findViewById(R.id.txtTitle))
					.setText(getString(R.string.string_add_comment_photo).toUpperCase());
		}
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		imageView = (ImageView) findViewById(R.id.gif_preview);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
	    editComment = (EditText) findViewById(R.id.editComment);
	    // Only IME_ACTION_SEND calls send, but returning true consumes every editor action, so the
	    // keyboard's default handling never runs here.
	    editComment.setOnEditorActionListener(new TextView.OnEditorActionListener()
	    { 
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if ( actionId == EditorInfo.IME_ACTION_SEND )
				{
					send();
				}
				return true;
			}
	 
	    });
	    
	    
	    // With no selected GIF, or no media map, there is nothing to preview and the screen closes
	    // at once.
	    Gif.GifMedia mediaObj = GifActivity.selectedGifMedia();
	    if (mediaObj == null){
	    	finish();
	    	return;
	    }

	    HashMap<String,Gif.GifInfo> medias = mediaObj.media;
	    if (medias == null){
	    	finish();
	    	return;
	    }

		try{
			// A missing "tinygif" entry makes get return null, so reading .url throws
			// NullPointerException; the catch below then closes the screen.
			String mediaURL = medias.get("tinygif").url;
			final String gifKey = mediaObj.gifID;
			
			// Shows whatever AnimatedMessage can already produce for this id before the download
			// starts; onLoadSuccess loads it again once the file is fetched.
			loadGifWithKey(gifKey);
			GifImageDownloader imageDownloader = new GifImageDownloader(this, mediaURL, gifKey, null);
			imageDownloader.downloadGifAnimateImage(new GifImageDownloader.GifImageDownloadListener() {
				@Override
				public void onLoadSuccess(final String key, String url) {
					loadGifWithKey(key);
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadFailed(String url) {

				}

				@Override
				public void onProgress(String key, long downloadedSize, long totalSize) {
					// The multiplication is done in long, so large byte counts cannot overflow
					// before the division. For example, 512 of 2048 bytes gives 51200 / 2048 = 25
					// percent.
					int progressPercent = (int)((downloadedSize * 100) / totalSize);
					progressBar.setProgress(progressPercent);
				}
			});
		}
		catch(RuntimeException e){
			finish();
		}
						
	}

	/**
	 * An IOException is only logged. Like a null drawable, it leaves the current preview image
	 * unchanged.
	 */
	public final void loadGifWithKey(String key){
		Drawable drawable = null;
		try {
			drawable = AnimatedMessage.getDrawable(this, key);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (drawable != null){
			imageView.setImageDrawable(drawable);
		}
	}
	 
	 @Override
	public void onResume() {
		super.onResume();
		// google analytics
		FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
		// The tracker may be null, in which case no screen view is reported.
		if (firebaseAnalytics != null) {
			firebaseAnalytics.setCurrentScreen(this, "Send Gif Screen", null);
		}
	 }
	
	 @Override
	    public void onBackPressed() {
		 super.onBackPressed();
	 }    
		
	/**
	 * Reads the current selection again and expects "tinygif" and "gif" entries, with at least two
	 * dims values read as width then height.
	 */
	public final void send()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    if (imm != null) {
	        imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
	    }

	    Gif.GifMedia mediaObj = GifActivity.selectedGifMedia();
	    
	    HashMap<String,Gif.GifInfo> m = mediaObj.media;
	    String fileSize = m.get("tinygif").size;
	    String gifUrl = m.get("tinygif").url;
	    String mediaURL = m.get("gif").preview;
	    ArrayList<String> dimensions = m.get("tinygif").dims; 
	    
	    // The cast requires the preview to be a GifDrawable or null. When it is present, its
	    // current frame is sent as the "thumb" extra.
	    pl.droidsonroids.gif.GifDrawable drawable = (pl.droidsonroids.gif.GifDrawable) imageView.getDrawable(); 
		
 	    Intent autoGifIntent = new Intent();
 	    autoGifIntent.setAction("com.quametro.AUTO_GIF_PLAY");
 	    autoGifIntent.putExtra("gifID", mediaObj.gifID);
 	    // LocalBroadcastManager delivers only to receivers in this process, and this happens
 	    // before the result is set.
 	    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(autoGifIntent);
 	    
		Intent resultIntent = new Intent();
	    resultIntent.putExtra("gifID", mediaObj.gifID);
		if (drawable != null) {
			resultIntent.putExtra("thumb", drawable.getCurrentFrame());
		}
		resultIntent.putExtra("fileSize", fileSize);
		resultIntent.putExtra("gifUrl", gifUrl);
		resultIntent.putExtra("mediaURL", mediaURL);

		resultIntent.putExtra("gifWidth", dimensions.get(0));
		resultIntent.putExtra("gifHeight", dimensions.get(1));
		resultIntent.putExtra("comment", editComment.getText().toString());

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();

		// Item id 1 is matched in onOptionsItemSelected. The menu is cleared first, so each
		// prepare call leaves exactly one send item.
		MenuItem menuItemSend = menu.add(0, 1, 0, R.string.string_send);
		MenuItemCompat.setShowAsAction(menuItemSend, MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1){
			send();
		}
		
		// Home hides the keyboard and finishes without calling setResult, so the caller receives
		// RESULT_CANCELED.
		if(item.getItemId() == android.R.id.home) {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    if (imm != null) {
		        imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
		    }
			finish();
		}
		
		return true;
	}
}
