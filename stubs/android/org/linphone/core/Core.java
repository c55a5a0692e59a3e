// Stand-in for the liblinphone SDK's Core (the SIP engine is native code and not served; it is not rebuilt):
// keeps accounts, calls and call logs in memory and tells its listeners of each state change. No network.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class Core {
    private final List<CoreListener> listeners = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<CallLog> callLogs = new ArrayList<>();
    private final List<ProxyConfig> proxyConfigs = new ArrayList<>();
    private boolean micEnabled = true;
    private Object videoWindow;
    private Object previewWindow;

    public void addListener(CoreListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(CoreListener listener) {
        listeners.remove(listener);
    }

    public void addProxyConfig(ProxyConfig config) {
        proxyConfigs.add(config);
    }

    public void removeProxyConfig(ProxyConfig config) {
        proxyConfigs.remove(config);
    }

    public ProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new ProxyConfig[0]);
    }

    /** Re-registers the accounts: the stand-in has no server, so there is nothing to send. */
    public void ensureRegistered() {
    }

    /** Places a call from the first account to the given address; it rings until accepted, ended or failed. */
    public Call invite(Address to, CallParams params) {
        Address from = proxyConfigs.isEmpty() ? new Address("anonymous", to.getDomain()) : proxyConfigs.get(0).getIdentityAddress();
        Call call = new Call(this, Call.Dir.Outgoing, from, to, Call.State.Idle);
        calls.add(call);
        changeState(call, Call.State.OutgoingInit, "Starting outgoing call");
        changeState(call, Call.State.OutgoingRinging, "Ringing");
        return call;
    }

    /** An incoming call from the given address reaches this core, as the network would hand it in. */
    public Call receiveCall(Address from) {
        Address to = proxyConfigs.isEmpty() ? new Address("anonymous", from.getDomain()) : proxyConfigs.get(0).getIdentityAddress();
        Call call = new Call(this, Call.Dir.Incoming, from, to, Call.State.Idle);
        calls.add(call);
        changeState(call, Call.State.IncomingReceived, "Incoming call");
        return call;
    }

    public Call getCurrentCall() {
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public boolean inCall() {
        for (Call call : calls) {
            if (call.getState() == Call.State.Connected || call.getState() == Call.State.StreamsRunning) return true;
        }
        return false;
    }

    public boolean isIncomingInvitePending() {
        for (Call call : calls) {
            if (call.getState() == Call.State.IncomingReceived || call.getState() == Call.State.IncomingEarlyMedia) return true;
        }
        return false;
    }

    public void terminateAllCalls() {
        for (Call call : getCalls()) call.terminate();
    }

    public CallParams createCallParams(Call call) {
        return new CallParams(false);
    }

    public CallLog[] getCallLogs() {
        return callLogs.toArray(new CallLog[0]);
    }

    public void removeCallLog(CallLog log) {
        callLogs.remove(log);
    }

    public void clearCallLogs() {
        callLogs.clear();
    }

    public void enableMic(boolean enable) {
        micEnabled = enable;
    }

    public boolean micEnabled() {
        return micEnabled;
    }

    public void setNativeVideoWindowId(Object window) {
        videoWindow = window;
    }

    public void setNativePreviewWindowId(Object window) {
        previewWindow = window;
    }

    /** The device's cameras, as the SDK names them. */
    public String[] getVideoDevicesList() {
        int count = android.hardware.Camera.getNumberOfCameras();
        String[] devices = new String[count];
        for (int i = 0; i < count; i++) devices[i] = "Camera" + i;
        return devices;
    }

    void changeState(Call call, Call.State state, String message) {
        call.setState(state);
        for (CoreListener listener : new ArrayList<>(listeners)) {
            listener.onCallStateChanged(this, call, state, message);
        }
    }

    void end(Call call, Call.State state, Call.Status status, String message) {
        calls.remove(call);
        callLogs.add(0, call.toLog(status));
        changeState(call, state, message);
        changeState(call, Call.State.Released, "Released");
    }
}
