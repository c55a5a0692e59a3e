// Small replacement for the linphone-android app's LinphoneContext (not served): holds the application
// context and starts the LinphoneManager with its SIP engine stand-in.
package org.linphone;

import android.content.Context;

public class LinphoneContext {
    private static LinphoneContext sInstance;

    private final Context mContext;
    private LinphoneManager mLinphoneManager;
    private boolean mShouldAccept;

    public LinphoneContext(Context context) {
        mContext = context.getApplicationContext();
        sInstance = this;
    }

    public static boolean isReady() {
        return sInstance != null && sInstance.mLinphoneManager != null;
    }

    public static LinphoneContext instance() {
        return sInstance;
    }

    /** Creates the manager and its core; isPush tells that a push woke the app for a call. */
    public void start(boolean isPush) {
        if (mLinphoneManager == null) {
            mLinphoneManager = new LinphoneManager(mContext);
        }
    }

    public void destroy() {
        if (mLinphoneManager != null) mLinphoneManager.getCoreInstance().terminateAllCalls();
        mLinphoneManager = null;
        sInstance = null;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public LinphoneManager getLinphoneManager() {
        return mLinphoneManager;
    }

    /** Whether an incoming call should be answered as soon as it arrives. */
    public void setShouldAccept(boolean shouldAccept) {
        mShouldAccept = shouldAccept;
    }

    public boolean shouldAccept() {
        return mShouldAccept;
    }
}
