/*
 * An in-app browser for a URL passed in the KEY_WEBURL extra. onCreate calls initData before
 * initUI, because initUI loads mWebUrl and fills the address field with it. initUI adds an
 * editable link field to the action bar and sets up a video-capable web view. Its chrome client
 * drives the progress bar and fullscreen video, and its web view client keeps navigation inside
 * the view. Page start and finish come back through the Listener callbacks, and lifecycle events,
 * activity results and back presses are forwarded to the web view.
 */
package com.quametro.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.manager.YabbManager;
import com.quametro.ui.views.VideoEnabledWebChromeClient;
import com.quametro.ui.views.VideoEnabledWebView;

import androidx.appcompat.app.ActionBar;
import im.delight.android.webview.AdvancedWebView;

public class WebViewActivity extends CommonActionBarActivity implements AdvancedWebView.Listener {

    /**
     * Intent extra key whose string value is the first page to load.
     */
    public static String KEY_WEBURL = "KEY_WEBURL";

    public VideoEnabledWebView mWebView;
    public EditText mEditTextLink;
    public String mWebUrl;
    public ProgressBar mProgressBar;
    public ActionBar actionBar;
    public VideoEnabledWebChromeClient webChromeClient;

    public final void initData() {
        // Expects the launching intent to carry extras; mWebUrl is still null if KEY_WEBURL itself
        // is absent.
        mWebUrl = getIntent().getExtras().getString(KEY_WEBURL);
    }

    public final void initUI() {
        this.actionBar = getSupportActionBar();
        if (actionBar != null) {
            this.actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            this.actionBar.setCustomView(R.layout.actionbar_webview);
            // The link field exists only when there is a support action bar; without one the page
            // still loads but cannot be edited.
            mEditTextLink = (EditText) this.actionBar.getCustomView().findViewById(R.id.edittext_link);
            mEditTextLink.setOnEditorActionListener((v, actionId, event) -> {
                // Accepts either the IME Done action or a hardware Enter key-down; anything else
                // returns false so the field keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN))) {
                    mWebUrl = mEditTextLink.getText().toString();
                    if (!mWebUrl.startsWith("http://") && !mWebUrl.startsWith("https://")) {
                        mWebUrl = String.format("https://%s", mWebUrl);
                    }
                    mWebView.loadUrl(mWebUrl);
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            });
            mEditTextLink.setText(mWebUrl);
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        final View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        final ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        //noinspection all
        final View loadingView = null;
        mWebView = (VideoEnabledWebView) findViewById(R.id.webView);
        mWebView.setListener(this, this);
        mWebView.loadUrl(mWebUrl);

        // Besides its fullscreen video handling, the chrome client feeds each progress value (0 to
        // 100) straight into the bar.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, mWebView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                mProgressBar.setProgress(progress);
            }
        };
        mWebView.setWebChromeClient(webChromeClient);
        mWebView.setWebViewClient(new InsideWebViewClient());

        // Entering fullscreen video adds the fullscreen and keep-screen-on flags, switches system
        // UI to low profile and hides the action bar. Leaving clears both flags and restores the
        // rest, so the two branches mirror each other.
        webChromeClient.setOnToggledFullscreen(fullscreen -> {
            if (fullscreen) {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                //noinspection all
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                if (WebViewActivity.this.actionBar != null)
                    WebViewActivity.this.actionBar.hide();
            } else {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                //noinspection all
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                if (WebViewActivity.this.actionBar != null)
                    WebViewActivity.this.actionBar.show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards every result this activity receives to the AdvancedWebView as well.
        mWebView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
        if (!webChromeClient.onBackPressed()) {
            // After the chrome client declines, web history is walked back before the screen
            // itself closes.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initData();
        initUI();
    }


    @Override
    public void onDestroy() {
        // The web view is torn down before the activity's own destruction.
        mWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }

        // Returns true for every item, so no menu event reaches other handlers; only Up closes the
        // screen.
        return true;
    }

    @Override
    public void onExternalPageRequest(String url) {
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onPageFinished(String url) {
        // Paired with onPageStarted: the bar is shown for each page load and hidden when that load
        // ends.
        this.mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        this.mProgressBar.setVisibility(View.VISIBLE);
    }


    @Override
    public void onPause() {
        // The web view is paused before the activity and resumed after it in onResume.
        mWebView.onPause();
        super.onPause();
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        FirebaseAnalytics analytics = YabbManager.getTracker();
        if (analytics != null) {
            analytics.setCurrentScreen(this, "Web View Screen", null);
        }
    }


    /**
     * Loads each requested URL itself and returns true, so every link opens in this web view
     * instead of being handed elsewhere. The private constructor limits creation to the enclosing
     * activity.
     */
    public static class InsideWebViewClient extends WebViewClient {
        private InsideWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}
