// Stand-in for MobSDK/ShareSDK (MobTech; not served): init is taken, a share reports done; authorizing is a sign-in that cancels unless ShareSDK.setAuthorizedUser was called.
package cn.sharesdk.system.email;

import cn.sharesdk.framework.Platform;

public class Email extends Platform {
    public static final String NAME = "Email";

    public Email() { super(NAME); }
}
