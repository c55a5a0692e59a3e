package com.quametro.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import im.delight.android.webview.AdvancedWebView;

/**
 * The web view of WebViewActivity; with a VideoEnabledWebChromeClient set on it, its HTML5 videos
 * can play in fullscreen.
 */
public class VideoEnabledWebView extends AdvancedWebView {

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
