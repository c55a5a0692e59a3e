// Stand-in for the Facebook SDK (login, Graph "me", share dialogs; not usable here): a user who cancels unless LoginManager.setAccount was called.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;
    private SharePhotoContent(List<SharePhoto> photos) { this.photos = photos; }
    public List<SharePhoto> getPhotos() { return photos; }

    public static final class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();
        public Builder addPhoto(SharePhoto photo) { photos.add(photo); return this; }
        public SharePhotoContent build() { return new SharePhotoContent(new ArrayList<>(photos)); }
    }
}
