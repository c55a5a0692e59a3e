// Stand-in for the Facebook SDK (login, Graph "me", share dialogs; not usable here): a user who cancels unless LoginManager.setAccount was called.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

/** A share is posted for a signed-in user (AccessToken.getCurrentAccessToken() set); otherwise it is cancelled. */
public class ShareDialog {
    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) { }
    public ShareDialog(Fragment fragment) { }

    public static boolean canShow(Class<? extends ShareContent> contentType) { return true; }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) { show(content, Mode.AUTOMATIC); }

    public void show(ShareContent content, Mode mode) {
        final FacebookCallback<Sharer.Result> c = callback;
        if (c == null) return;
        final boolean signedIn = AccessToken.getCurrentAccessToken() != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (signedIn) c.onSuccess(new Sharer.Result(null));
            else c.onCancel();
        });
    }
}
