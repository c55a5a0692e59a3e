// Stand-in for the Facebook SDK (login, Graph "me", share dialogs; not usable here): a user who cancels unless LoginManager.setAccount was called.
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {
    private final Bitmap bitmap;
    private SharePhoto(Bitmap bitmap) { this.bitmap = bitmap; }
    public Bitmap getBitmap() { return bitmap; }

    public static final class Builder {
        private Bitmap bitmap;
        public Builder setBitmap(Bitmap bitmap) { this.bitmap = bitmap; return this; }
        public SharePhoto build() { return new SharePhoto(bitmap); }
    }
}
