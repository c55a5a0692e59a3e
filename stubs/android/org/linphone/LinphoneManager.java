// Small replacement for the linphone-android app's LinphoneManager (not served): owns the SIP engine stand-in
// (org.linphone.core.Core), the accounts, the call manager and the audio manager.
package org.linphone;

import android.content.Context;

import org.linphone.core.Address;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;

public class LinphoneManager {
    private final Core mCore = new Core();
    private final CallManager mCallManager;
    private final AndroidAudioManager mAudioManager;
    private boolean mProximitySensing;

    LinphoneManager(Context context) {
        mCallManager = new CallManager(context, mCore);
        mAudioManager = new AndroidAudioManager(context);
    }

    public static LinphoneManager getInstance() {
        LinphoneContext context = LinphoneContext.instance();
        return context == null ? null : context.getLinphoneManager();
    }

    public static Core getCore() {
        LinphoneManager manager = getInstance();
        return manager == null ? null : manager.mCore;
    }

    public static CallManager getCallManager() {
        return getInstance().mCallManager;
    }

    public static AndroidAudioManager getAudioManager() {
        return getInstance().mAudioManager;
    }

    Core getCoreInstance() {
        return mCore;
    }

    /** Turns the screen off near the ear during audio calls. */
    public void enableProximitySensing(boolean enable) {
        mProximitySensing = enable;
    }

    public boolean isProximitySensingEnabled() {
        return mProximitySensing;
    }

    /** The user's own account on the app's SIP server, replacing any earlier one of that domain. */
    public void saveCreateAccount(String username, String password, String domain) {
        for (ProxyConfig config : mCore.getProxyConfigList()) {
            if (config.getDomain().equals(domain)) mCore.removeProxyConfig(config);
        }
        mCore.addProxyConfig(new ProxyConfig(new Address(username, domain), password));
    }

    /** The paid dialer (PSTN) account, which the dialer screens recognise by its domain. */
    public void saveDialerAccount(String pin, String password, String domain) {
        if (LinphonePreferences.dialerPrxCfg != null) mCore.removeProxyConfig(LinphonePreferences.dialerPrxCfg);
        LinphonePreferences.dialerPrxCfg = new ProxyConfig(new Address(pin, domain), password);
        mCore.addProxyConfig(LinphonePreferences.dialerPrxCfg);
    }
}
