// Stand-in for MobSDK/ShareSDK (MobTech; not served): init is taken, a share reports done; authorizing is a sign-in that cancels unless ShareSDK.setAuthorizedUser was called.
package com.mob;

import android.content.Context;

public class MobSDK {
    /** Nothing to set up here. */
    public static void init(Context appContext) { }
}
