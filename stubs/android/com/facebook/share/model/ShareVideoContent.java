// Stand-in for the Facebook SDK (login, Graph "me", share dialogs; not usable here): a user who cancels unless LoginManager.setAccount was called.
package com.facebook.share.model;

public final class ShareVideoContent extends ShareContent {
    private final ShareVideo video;
    private ShareVideoContent(ShareVideo video) { this.video = video; }
    public ShareVideo getVideo() { return video; }

    public static final class Builder {
        private ShareVideo video;
        public Builder setVideo(ShareVideo video) { this.video = video; return this; }
        public ShareVideoContent build() { return new ShareVideoContent(video); }
    }
}
