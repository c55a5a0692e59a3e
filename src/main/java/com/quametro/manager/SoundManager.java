/*
 * Defines chat feedback: sounds for sent, unsent and received messages, a received-message
 * vibration, and a per-account sound check.
 */
package com.quametro.manager;

import android.content.Context;

public interface SoundManager {
    /**
     * Play the sound for a received message
     */
    void playSoundMessageReceived(boolean force);

    void playVibrateMessageReceived(boolean force);

    void playMessageNotSending();

    void playMessageSending();

    boolean isSoundEnabled(Context context, String account);
}
