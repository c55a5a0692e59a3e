// Stand-in for MobSDK/ShareSDK (MobTech; not served): init is taken, a share reports done; authorizing is a sign-in that cancels unless ShareSDK.setAuthorizedUser was called.
package cn.sharesdk.framework;

import cn.sharesdk.system.email.Email;
import cn.sharesdk.twitter.Twitter;

public class ShareSDK {
    static String authorizedUser;

    /** The one switch (for a test or a run): the user that authorizes; null = authorizing is cancelled. */
    public static void setAuthorizedUser(String userName) { authorizedUser = userName; }

    public static Platform getPlatform(String name) {
        if (Twitter.NAME.equals(name)) return new Twitter();
        if (Email.NAME.equals(name)) return new Email();
        return new Platform(name);
    }
}
