// Small replacement for the linphone-android app's CallManager (not served): places, accepts and ends calls on the
// SIP engine stand-in and broadcasts each call's outcome (com.quametro.ACCEPT_CALL / END_CALL / ERROR_CALL).
package org.linphone;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;

import java.util.List;

public class CallManager {
    private final Context mContext;
    private final Core mCore;
    private int mCameraIndex;

    CallManager(Context context, Core core) {
        mContext = context;
        mCore = core;
        core.addListener(new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                if (state == Call.State.StreamsRunning) {
                    broadcast(new Intent("com.quametro.ACCEPT_CALL"));
                } else if (state == Call.State.End) {
                    broadcast(new Intent("com.quametro.END_CALL"));
                } else if (state == Call.State.Error) {
                    broadcast(new Intent("com.quametro.ERROR_CALL").putExtra("error", message));
                }
            }
        });
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private String ownDomain() {
        for (ProxyConfig config : mCore.getProxyConfigList()) {
            if (config != LinphonePreferences.dialerPrxCfg) return config.getDomain();
        }
        return mContext.getString(mContext.getResources().getIdentifier("asterisk_server", "string", mContext.getPackageName()));
    }

    private CallParams params() {
        return new CallParams(LinphonePreferences.instance().shouldInitiateVideoCall());
    }

    /** Calls another user of the app on its SIP server; name is the display name. */
    public void newOutgoingCall(String to, String name) {
        mCore.invite(Address.parse(to, ownDomain()), params());
    }

    /** A group call: every participant is invited. */
    public void newOutgoingCall(List<String> participants, String name) {
        for (String participant : participants) {
            newOutgoingCall(participant, name);
        }
    }

    /** A paid call to a phone number, through the dialer account. */
    public void newOutgoingDialerCall(String number, String name) {
        ProxyConfig dialer = LinphonePreferences.dialerPrxCfg;
        mCore.invite(Address.parse(number, dialer != null ? dialer.getDomain() : ownDomain()), params());
    }

    public void acceptCallWithParams(Call call, CallParams params) {
        call.acceptWithParams(params);
    }

    public void terminateCurrentCallOrConferenceOrAll() {
        Call call = mCore.getCurrentCall();
        if (call != null) {
            call.terminate();
        } else {
            mCore.terminateAllCalls();
        }
    }

    /** Moves the video capture to the next camera. */
    public void switchCamera() {
        int count = mCore.getVideoDevicesList().length;
        if (count > 0) mCameraIndex = (mCameraIndex + 1) % count;
    }
}
