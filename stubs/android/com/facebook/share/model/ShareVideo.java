// Stand-in for the Facebook SDK (login, Graph "me", share dialogs; not usable here): a user who cancels unless LoginManager.setAccount was called.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareVideo {
    private final Uri localUrl;
    private ShareVideo(Uri localUrl) { this.localUrl = localUrl; }
    public Uri getLocalUrl() { return localUrl; }

    public static final class Builder {
        private Uri localUrl;
        public Builder setLocalUrl(Uri localUrl) { this.localUrl = localUrl; return this; }
        public ShareVideo build() { return new ShareVideo(localUrl); }
    }
}
