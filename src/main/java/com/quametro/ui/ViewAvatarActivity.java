/*
 * Shows one image on a black background and closes when the image is tapped. The source is chosen
 * from intent extras in priority order: first an animated GIF named by gifID and gifUrl, then an
 * image URL loaded with Glide, then a Bitmap passed as avatar, and last an avatar fetched through
 * AvatarsManager by user_id. For a GIF, AnimatedMessage.getDrawable is tried first. It is
 * downloaded only when that yields null, and after the download it is read again for the matching
 * id.
 */
package com.quametro.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.loaders.GifImageDownloader;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.list.AnimatedMessage;
import com.quametro.ui.widget.TouchImageView;
import com.quametro.util.StringUtils;

import java.io.IOException;

public class ViewAvatarActivity extends CommonActionBarActivity {

    public TouchImageView mMedia;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_avatar);

        mMedia = (TouchImageView) findViewById(R.id.media);
        mMedia.setMaxZoom(1f);
        mMedia.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // getExtras() is dereferenced for each read, so the activity must be started with extras.
        String userJid = (String) getIntent().getExtras().get("user_id");
        String avatarUrl = (String) getIntent().getExtras().get("avatar_path");
        String originalGifID = (String) getIntent().getExtras().get("gifID");
        String gifUrl = (String) getIntent().getExtras().get("gifUrl");

        // The GIF path needs a non-empty id other than "0" and a non-empty URL. A gifID of "0"
        // with an avatar_path falls through to the Glide branch.
        if (StringUtils.isNotEmpty(originalGifID) && !originalGifID.equals("0") && StringUtils.isNotEmpty(gifUrl)) {
            pl.droidsonroids.gif.GifDrawable drawable = null;
            try {
                // An IOException is only printed. drawable then stays null and the download path
                // runs.
                drawable = (pl.droidsonroids.gif.GifDrawable) AnimatedMessage.getDrawable(this, originalGifID);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (drawable != null) {
                mMedia.setImageDrawable(drawable);
            } else {
                // On success, the drawable is read again only when the reported id equals the
                // requested one, so results for other ids are ignored.
                GifImageDownloader gifImageDownloader = new GifImageDownloader(this, gifUrl, originalGifID, null);
                gifImageDownloader.downloadGifAnimateImage(new GifImageDownloader.GifImageDownloadListener() {
                    @Override
                    public void onLoadSuccess(String gifID, String gifComment) {
                        try {
                            if (originalGifID.equals(gifID)) {
                                Drawable animatedDrawable = AnimatedMessage.getDrawable(ViewAvatarActivity.this, originalGifID);
                                mMedia.setImageDrawable(animatedDrawable);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadFailed(String gifID) {
                        originalGifID.equals(gifID);
                    }

                    @Override
                    public void onProgress(String gifID, long progress, long total) {
                        originalGifID.equals(gifID);
                    }

                });
            }
        } else if (StringUtils.isNotEmpty(avatarUrl)) {
            RequestOptions options = new RequestOptions().skipMemoryCache(false)
                    .dontAnimate()
                    .dontTransform();

            try {
                // A RuntimeException while starting the load is swallowed, leaving the view empty.
                Glide.with(this).load(avatarUrl).apply(options).into(mMedia);
            } catch (final RuntimeException e) {
            }
        } else if (StringUtils.isNotEmpty(userJid) || getIntent().getExtras().get("avatar") != null) {
            // If the avatar extra is null here, the branch condition means userJid is non-empty,
            // so the isEmpty check never sees null. A fetched bitmap is set only when it is
            // non-null, so a failed lookup leaves the view blank.
            Bitmap avatar = (Bitmap) getIntent().getExtras().get("avatar");
            if (avatar != null) {
                mMedia.setImageBitmap(avatar);
            } else if (!userJid.isEmpty()) {
                AvatarsManager.getInstance(this).getAvatar(userJid, 0, false,
                        (avatarJid, version, avatarBitmap) -> {
                            if (avatarBitmap != null) {
                                mMedia.setImageBitmap(avatarBitmap);
                            }
                        });
            }
        }

        showActionBar(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view is painted black each time the screen resumes, behind the image.
        mRootView.setBackgroundColor(getResources().getColor(R.color.black));
        FirebaseAnalytics mFirebaseAnalytics = YabbManager.getTracker();
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setCurrentScreen(this, "View Avatar Screen", null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
