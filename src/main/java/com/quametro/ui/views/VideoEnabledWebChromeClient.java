/*
 * WebChromeClient that shows a page's fullscreen video in a separate container. onShowCustomView
 * hides the normal content and adds the video view, onHideCustomView reverses this, and
 * onBackPressed lets the activity trigger that exit. videoView marks whether fullscreen is active,
 * and an optional callback is told each time fullscreen turns on or off.
 */
package com.quametro.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Plays a page's video in fullscreen: the video view the page hands over is shown in videoLayout
 * in place of nonVideoLayout (the layout holding the web view) until the video leaves fullscreen
 * or Back is pressed.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    private final View loadingView;
    private final VideoEnabledWebView webView;

    /**
     * Non-null exactly while a video is in fullscreen; videoViewCallback is the matching handle
     * used to tell the page when the video leaves fullscreen.
     */
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView,
                                       VideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (videoView != null) {
            // Only one fullscreen view is allowed at a time, so a second request is refused by
            // telling the page at once that its view is hidden.
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoViewCallback = callback;
        // INVISIBLE rather than GONE keeps the web content's layout space while the video covers
        // it.
        activityNonVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // Returns early when nothing is in fullscreen, so a repeated hide, for example from both
        // Back and the page, changes nothing.
        if (videoView == null) {
            return;
        }
        activityVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.removeView(videoView);
        activityNonVideoView.setVisibility(View.VISIBLE);
        videoView = null;
        if (videoViewCallback != null) {
            videoViewCallback.onCustomViewHidden();
            // Dropping the callback ensures the page is told only once that the video has left
            // fullscreen.
            videoViewCallback = null;
        }
        webView.requestFocus();
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    /** The view shown while a video loads (may be null). */
    @Override
    public View getVideoLoadingProgressView() {
        if (loadingView == null) {
            return super.getVideoLoadingProgressView();
        }
        loadingView.setVisibility(View.VISIBLE);
        return loadingView;
    }

    /** Leaves fullscreen video; returns false when no video was in fullscreen. */
    public boolean onBackPressed() {
        // The activity should call this from its own Back handling and fall back to the default
        // behaviour only when this returns false.
        if (videoView != null) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
