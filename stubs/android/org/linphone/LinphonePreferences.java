// Small replacement for the linphone-android app's LinphonePreferences (not served): call settings kept in
// SharedPreferences, and the accounts of the SIP engine stand-in.
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;

import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;

public class LinphonePreferences {
    private static final LinphonePreferences sInstance = new LinphonePreferences();

    /** The paid dialer account, set when it is saved. */
    public static ProxyConfig dialerPrxCfg;

    public static LinphonePreferences instance() {
        return sInstance;
    }

    private SharedPreferences prefs() {
        LinphoneContext context = LinphoneContext.instance();
        return context == null ? null
                : context.getApplicationContext().getSharedPreferences("linphone", Context.MODE_PRIVATE);
    }

    private boolean get(String key, boolean defaultValue) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defaultValue : prefs.getBoolean(key, defaultValue);
    }

    private void set(String key, boolean value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().putBoolean(key, value).apply();
    }

    public void setInitiateVideoCall(boolean enable) {
        set("initiate_video_call", enable);
    }

    public boolean shouldInitiateVideoCall() {
        return get("initiate_video_call", false);
    }

    public boolean isOverlayEnabled() {
        return get("display_overlay", false);
    }

    public void enableOverlay(boolean enable) {
        set("display_overlay", enable);
    }

    /** Redial: the dialer's call button with no number calls the last outgoing number again. */
    public boolean isBisFeatureEnabled() {
        return get("bis_feature", true);
    }

    public int getAccountCount() {
        Core core = LinphoneManager.getCore();
        return core == null ? 0 : core.getProxyConfigList().length;
    }

    public void deleteAccount(int index) {
        Core core = LinphoneManager.getCore();
        if (core == null) return;
        ProxyConfig config = core.getProxyConfigList()[index];
        core.removeProxyConfig(config);
        if (config == dialerPrxCfg) dialerPrxCfg = null;
    }
}
