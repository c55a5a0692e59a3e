// Small replacement for the linphone-android app's ServiceWaitThread (not served): waits until the VoIP service
// runs, then tells its listener on the UI thread.
package org.linphone;

public class ServiceWaitThread extends Thread {
    public interface Listener {
        void onServiceReady();
    }

    private final Listener mListener;

    public ServiceWaitThread(Listener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        while (!YabbVOIPService.isReady()) {
            try {
                sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (mListener != null) {
            LinphoneUtils.dispatchOnUIThread(mListener::onServiceReady);
        }
    }
}
