/*
 * Holds the one app-wide audio recorder and player for voice messages, plus the set of message IDs
 * whose media is still downloading. Playback and recording each keep a start timestamp so elapsed
 * time can be reported, in seconds for playback and in milliseconds for recording. playVoice calls
 * stopVoice first, so only one MediaPlayer is held at a time. playingMessageId tells callers which
 * message that player belongs to.
 */
package com.quametro.manager;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.quametro.jabber.JabberLayer;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.ChatActivity;

import java.io.IOException;
import java.util.HashSet;

public class VoiceRecordManager {
    public static VoiceRecordManager sInstance = new VoiceRecordManager();
    public long timeRecordStarted;
    public MediaRecorder mRecorder;

    public long timePlayStarted;
    public MediaPlayer mPlayer;
    public String playingMessageId;

    /**
     * Message IDs whose download is in progress. Worker threads change this set, so every use
     * locks on the set itself.
     */
    public HashSet<String> downloadings = new HashSet<>();

    public static VoiceRecordManager getInstance() {
        return sInstance;
    }

    /**
     * Runs on a new thread, so both callbacks also run there, not on the UI thread. The ID stays
     * in downloadings only while doDownloadMedia runs. A non-null result is saved as the message's
     * media URL before onSuccess runs.
     */
    public void downloadVoice(final String jid, final String messageId, final Runnable onSuccess, final Runnable onError) {
        new Thread(() -> {
            synchronized (downloadings) {
                downloadings.add(messageId);
            }
            String result = JabberLayer.getInstance().doDownloadMedia(jid);
            synchronized (downloadings) {
                downloadings.remove(messageId);
            }

            if (result != null) {
                ChatProviderManager.setMediaUrl(JabberLayer.mContext.getContentResolver(), messageId, result);

                if (onSuccess != null) {
                    onSuccess.run();
                }
            } else {
                if (onError != null) {
                    onError.run();
                }
            }
        }).start();
    }

    public String getPlayingMessage() {
        return playingMessageId;
    }

    public long getPlayingTime() {
        // Whole seconds since the start point, which playVoice and playSeek move back by the
        // chosen offset. Starting at second 5 and reading 3.5 s later gives 8.
        return (System.currentTimeMillis() - timePlayStarted) / 1000;
    }

    public boolean isDownloading(String messageId) {
        synchronized (downloadings) {
            if (messageId == null) {
                // A null ID asks whether any download is running at all.
                return downloadings.size() != 0;
            }

            return downloadings.contains(messageId);
        }
    }

    /**
     * Has an effect only while the player is playing. The seek value is in seconds and is turned
     * into milliseconds for seekTo.
     */
    public void playSeek(int seek) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            timePlayStarted = System.currentTimeMillis() - seek * 1000;
            mPlayer.seekTo(seek * 1000);
        }
    }

    public void playVoice(String uri, String messageId, int second, Runnable onPlayStart, Runnable onPlayStop) {
        stopVoice();

        playingMessageId = messageId;
        timePlayStarted = System.currentTimeMillis() - second * 1000;
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(uri);
            mPlayer.prepare();
            mPlayer.seekTo(second * 1000);
            mPlayer.setLooping(false);
            // Playback and onPlayStart happen only from this listener.
            mPlayer.setOnPreparedListener(mp -> {
                if (onPlayStart != null) {
                    onPlayStart.run();
                }

                mp.start();
            });

            mPlayer.setOnCompletionListener(mp -> {
                stopVoice();

                if (onPlayStop != null) {
                    onPlayStop.run();
                }
            });
        } catch (IOException | RuntimeException ignored) {
            stopVoice();

            if (onPlayStop != null) {
                onPlayStop.run();
            }
        }
    }

    /**
     * Sets the source, then the format, then the output file and encoder, before prepare, as
     * MediaRecorder requires. If prepare or start fails, mRecorder is left null, so stopRecord
     * returns 0.
     */
    public void startRecord(String path) {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(path);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mRecorder.prepare();
            mRecorder.start();
            timeRecordStarted = System.currentTimeMillis();
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
        }
    }

    public long stopRecord() {
        // Duration in milliseconds, taken before stopping. A recording started at 10,000 and
        // stopped at 13,500 gives 3,500.
        long result = mRecorder != null ? System.currentTimeMillis() - timeRecordStarted : 0;

        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException re) {
                re.printStackTrace();
            } finally {
                // reset and release run even if stop throws.
                mRecorder.reset();
                mRecorder.release();
            }
        }

        mRecorder = null;
        return result;
    }

    /**
     * Also works when nothing is playing. It clears the playing ID before releasing the player.
     */
    public void stopVoice() {
        playingMessageId = null;

        if (mPlayer != null) {
            mPlayer.release();
        }

        mPlayer = null;
    }
}
