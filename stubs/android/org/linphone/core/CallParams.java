// Stand-in for the liblinphone SDK's CallParams: the media options of a call.
package org.linphone.core;

public class CallParams {
    private boolean lowBandwidth;
    private boolean video;

    public CallParams(boolean video) {
        this.video = video;
    }

    public void enableLowBandwidth(boolean enable) {
        lowBandwidth = enable;
    }

    public boolean lowBandwidthEnabled() {
        return lowBandwidth;
    }

    public boolean videoEnabled() {
        return video;
    }
}
