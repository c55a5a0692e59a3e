// Stand-in for MobSDK/ShareSDK (MobTech; not served): init is taken, a share reports done; authorizing is a sign-in that cancels unless ShareSDK.setAuthorizedUser was called.
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Hands a message to a callback on the main thread. */
public class UIHandler {
    public static boolean sendMessage(Message msg, Handler.Callback callback) {
        Message copy = Message.obtain();
        copy.copyFrom(msg);
        return new Handler(Looper.getMainLooper(), callback).sendMessage(copy);
    }
}
