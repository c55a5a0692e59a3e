// Stand-in for MobSDK/ShareSDK (MobTech; not served): init is taken, a share reports done; authorizing is a sign-in that cancels unless ShareSDK.setAuthorizedUser was called.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> res);
    void onError(Platform platform, int action, Throwable t);
    void onCancel(Platform platform, int action);
}
