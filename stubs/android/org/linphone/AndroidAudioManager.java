// Small replacement for the linphone-android app's AndroidAudioManager (not served): routes call audio between
// the earpiece and the speaker with Android's AudioManager.
package org.linphone;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

public class AndroidAudioManager {
    private final AudioManager mAudioManager;

    public AndroidAudioManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void routeAudioToSpeaker() {
        mAudioManager.setSpeakerphoneOn(true);
    }

    public void routeAudioToEarPiece() {
        mAudioManager.setSpeakerphoneOn(false);
    }

    public boolean isAudioRoutedToSpeaker() {
        return mAudioManager.isSpeakerphoneOn();
    }

    /** The volume keys adjust the call's volume during a call; true when the key was used. */
    public boolean onKeyVolumeAdjust(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return false;
        if (LinphoneManager.getCore() == null || !LinphoneManager.getCore().inCall()) return false;
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);
        return true;
    }
}
