// Stand-in for AdvancedWebView (im.delight.android:android-advancedwebview; not served): a small working WebView that reports page events and downloads to its Listener.
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdvancedWebView extends WebView {
    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);
        void onPageFinished(String url);
        void onPageError(int errorCode, String description, String failingUrl);
        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength,
                                 String contentDisposition, String userAgent);
        /**
         * This stub never calls onExternalPageRequest, while the library calls it for links to
         * hosts outside a permitted list set through its own methods.
         */
        void onExternalPageRequest(String url);
    }

    private Listener listener;

    public AdvancedWebView(Context context) { super(context); }

    public AdvancedWebView(Context context, AttributeSet attrs) { super(context, attrs); }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    /**
     * The library sets up JavaScript and its clients when the view is constructed; this stub does
     * so only here, so a view given no listener keeps plain WebView defaults.
     */
    public void setListener(Activity activity, Listener listener) {
        this.listener = listener;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (AdvancedWebView.this.listener != null) AdvancedWebView.this.listener.onPageStarted(url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (AdvancedWebView.this.listener != null) AdvancedWebView.this.listener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (AdvancedWebView.this.listener != null && request.isForMainFrame())
                    AdvancedWebView.this.listener.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()),
                            request.getUrl().toString());
            }
        });
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (this.listener != null)
                this.listener.onDownloadRequested(url, android.webkit.URLUtil.guessFileName(url, contentDisposition, mimeType),
                        mimeType, contentLength, contentDisposition, userAgent);
        });
    }

    /** Desktop mode asks for the wide (desktop) layout with a user agent that does not say mobile. */
    public void setDesktopMode(boolean enabled) {
        getSettings().setUserAgentString(null);
        if (enabled) {
            String mobile = getSettings().getUserAgentString();
            getSettings().setUserAgentString(mobile.replace(" Mobile", "").replaceFirst("\\(Linux; Android[^)]*\\)", "(X11; Linux x86_64)"));
        }
        getSettings().setUseWideViewPort(enabled);
        getSettings().setLoadWithOverviewMode(enabled);
    }

    public void loadHtml(String html) { loadDataWithBaseURL(null, html, "text/html", "utf-8", null); }

    @Override
    public void onResume() {
        super.onResume();
        resumeTimers();
    }

    @Override
    public void onPause() {
        pauseTimers();
        super.onPause();
    }

    public void onDestroy() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        removeAllViews();
        destroy();
    }

    /** No file chooser is opened by this view, so no result is awaited. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) { }
}
