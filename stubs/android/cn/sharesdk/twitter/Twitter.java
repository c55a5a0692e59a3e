// Stand-in for MobSDK/ShareSDK (MobTech; not served): init is taken, a share reports done; authorizing is a sign-in that cancels unless ShareSDK.setAuthorizedUser was called.
package cn.sharesdk.twitter;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {
    public static final String NAME = "Twitter";

    public Twitter() { super(NAME); }
}
