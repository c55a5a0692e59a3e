/*
 * Plays chat feedback sounds and vibration. The constructor copies each raw sound resource into
 * the app data directory with createFile and loads the copies into two SoundPools, keeping the ids
 * of the sending, not-sending and received sounds. The play methods check the mute_setting and
 * enable-inapp-sound preferences and scale volume from the ring stream; vibration has its own
 * preference. getInstance keeps one instance built from the first context it receives.
 */
package com.quametro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.quametro.R;
import com.quametro.providers.ChatProviderManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SoundManagerImpl implements SoundManager {
    public SoundPool soundPool1;
    public SoundPool soundPool2;
    public int messageSent;
    public int messageReceived;
    private int messageNotSending;
    public AudioManager audioManager;
    public Context mContext;
    public static SoundManager self;

    public SoundManagerImpl(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mContext = context;
        // The ring-stream pool allows 4 simultaneous streams and holds every sound the play
        // methods use; the notification-stream pool allows 2 and only gets the offline
        // notification sound, whose id is discarded.
        soundPool1 = new SoundPool(4, AudioManager.STREAM_RING, 100);
        soundPool2 = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 100);
        // preload sound resource
        // messageSent
        String fPath = createFile("sound_message_sending.mp3", context, R.raw.sound_message_sending);
        if(fPath != null){
            // Only the ids for the sending, not-sending and received sounds are kept. If createFile
            // fails, the id stays 0.
            messageSent = soundPool1.load(fPath, 1);
        }

        // play sound when not sent message
        fPath = createFile("sound_message_not_sending.mp3", context, R.raw.sound_message_not_sending);
        if(fPath!=null) {
            messageNotSending = soundPool1.load(fPath, 1);
        }

        // play sound when receive message
        fPath = createFile("sound_message_received.mp3", context, R.raw.sound_message_received);
        if(fPath != null) {
            messageReceived = soundPool1.load(fPath, 1);
        }

        // offline notification sound
        fPath = createFile("sound_message_offline_notification.mp3", context, R.raw.sound_message_offline_notification);
        if(fPath != null) {
            soundPool2.load(fPath, 1);
        }
    }

    public static SoundManager getInstance(Context context) {
        if (self == null)
            self = new SoundManagerImpl(context);
        return self;
    }

    // get sound file from raw folder then write it into the app data folder
    public final String createFile(String file, Context context, Integer resourceId){
        File f = null;
        try {
            String file_path = context.getApplicationInfo().dataDir;
            OutputStream os;
            f = new File(file_path, file);
            if (f.exists()) {
                return f.getAbsolutePath();
            }
            String path = f.getPath();
            os = new FileOutputStream(path);
            Resources ressources = context.getResources();

            int rawRes = resourceId;
            int len;
            byte[] b;
            int size = 4096;

            b = new byte[size];
            InputStream inputStream = ressources.openRawResource(rawRes);
            // A read shorter than 4096 bytes is copied into an exactly sized array so no stale
            // bytes from the previous chunk are written; a 10000-byte resource writes 4096, 4096,
            // then 1808 bytes.
            while ((len = inputStream.read(b)) > 0) {
                if (size == len) {
                    os.write(b);
                } else {
                    byte[] b2 = new byte[len];
                    System.arraycopy(b, 0, b2, 0, len);
                    os.write(b2);
                }
            }
            inputStream.close();
            os.flush();
            os.close();
            return f.getAbsolutePath();
        } catch (Exception e) {
            if (f != null) {
                f.delete();
            }
            return null;
        }
    }

    /**
     * True only when mute_setting is 0, the in-app sound preference is on (default true) and the
     * chat provider's setting for the account allows sound.
     */
    @Override
    public boolean isSoundEnabled(Context context, String account){

        SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        long muteEnd = sPreferences.getLong("mute_setting", 0);

        boolean isIchatSoundEnabled = sPreferences.getBoolean("enable-inapp-sound", true);

        return muteEnd == 0 && isIchatSoundEnabled
                && ChatProviderManager.getChatSoundSetting(context.getContentResolver(), account, 0);
    }

    @Override
    public void playMessageNotSending() {
        playSound1(messageNotSending, false);
    }

    @Override
    public void playMessageSending() {
        playSound1(messageSent, false);
    }

    /**
     * A positive mute_setting suppresses the sound even with force, which only overrides the
     * in-app sound preference. Volume is the ring stream's level over its maximum, so 5 of 7 plays
     * at about 0.71 on both channels.
     */
    public final void playSound1(int soundId, boolean force) {
        SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        long muteEnd = sPreferences.getLong("mute_setting", 0);

        if(muteEnd > 0) {
            return;
        }

        if (sPreferences.getBoolean("enable-inapp-sound", true) || force){
            float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING)/ audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            soundPool1.play(soundId, volume, volume, 1, 0, 1f);
        }
    }

    @Override
    public void playSoundMessageReceived(boolean force) {
        playSound1(messageReceived, force);
    }

    @Override
    public void playVibrateMessageReceived(boolean force) {

        SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        long muteEnd = sPreferences.getLong("mute_setting", 0);

        boolean isVibrateEnable = sPreferences.getBoolean("enable-inapp-vibrate", true);

        // Unlike playSound1, force here overrides mute_setting as well as the vibrate preference.
        // Without force, any nonzero mute_setting blocks vibration, not only a positive one.
        if ((muteEnd == 0 && isVibrateEnable) || force){
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) vibrator.vibrate(300);
        }

    }
}
