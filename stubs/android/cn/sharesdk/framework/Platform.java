// Stand-in for MobSDK/ShareSDK (MobTech; not served): init is taken, a share reports done; authorizing is a sign-in that cancels unless ShareSDK.setAuthorizedUser was called.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_SHARE = 9;

    public static class ShareParams {
        private String title;
        private String text;
        private String imagePath;

        public void setTitle(String title) { this.title = title; }
        public void setText(String text) { this.text = text; }
        public void setImagePath(String imagePath) { this.imagePath = imagePath; }
        public String getTitle() { return title; }
        public String getText() { return text; }
        public String getImagePath() { return imagePath; }
    }

    private final String name;
    private PlatformActionListener listener;

    protected Platform(String name) { this.name = name; }

    public String getName() { return name; }

    public void setPlatformActionListener(PlatformActionListener listener) { this.listener = listener; }

    public boolean isAuthValid() { return ShareSDK.authorizedUser != null; }

    /** The result comes on a worker thread, as the SDK's does. */
    public void authorize() {
        final boolean signedIn = isAuthValid();
        report(() -> {
            if (signedIn) listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
            else listener.onCancel(this, ACTION_AUTHORIZING);
        });
    }

    public void share(ShareParams params) {
        report(() -> listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>()));
    }

    private void report(Runnable result) {
        if (listener != null) new Thread(result).start();
    }
}
