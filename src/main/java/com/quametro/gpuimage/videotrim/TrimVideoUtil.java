package com.quametro.gpuimage.videotrim;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Video helpers of the trimmer: a strip of thumbnails taken with MediaMetadataRetriever, and a
 * cut of a time range copied with MediaExtractor and MediaMuxer (no re-encoding).
 */
public class TrimVideoUtil {

    /** Number of thumbnails the strip shows across the screen. */
    public static final int THUMB_COUNT = 10;

    public interface ThumbCallback {
        /** thumbs in time order; interval is the time between two thumbnails in ms. */
        void onThumbs(ArrayList<Bitmap> thumbs, Integer interval);
    }

    /**
     * Takes THUMB_COUNT frames spread evenly over a video of durationSec seconds, on a background
     * thread, each scaled to a tenth of the screen width, and hands them to the callback on that
     * thread.
     */
    public static void backgroundShootVideoThumb(final Context context, final Uri videoUri, final int durationSec, final ThumbCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Bitmap> thumbs = new ArrayList<>();
                long intervalUs = durationSec * 1000000L / THUMB_COUNT;
                int thumbWidth = context.getResources().getDisplayMetrics().widthPixels / THUMB_COUNT;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, videoUri);
                    for (int i = 0; i < THUMB_COUNT; i++) {
                        Bitmap frame = retriever.getFrameAtTime(i * intervalUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame == null) {
                            continue;
                        }
                        int thumbHeight = Math.max(1, frame.getHeight() * thumbWidth / Math.max(1, frame.getWidth()));
                        thumbs.add(Bitmap.createScaledBitmap(frame, thumbWidth, thumbHeight, false));
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                callback.onThumbs(thumbs, (int) (intervalUs / 1000));
            }
        }, "TrimVideoUtil").start();
    }

    /**
     * Writes the part of srcPath between startMs and endMs to dstPath as MP4. The cut starts at
     * the key frame at or before startMs.
     */
    public static void trim(String srcPath, String dstPath, long startMs, long endMs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(srcPath);
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            int[] muxerTracks = new int[trackCount];
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                muxerTracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(srcPath);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if (rotation != null) {
                    muxer.setOrientationHint(Integer.parseInt(rotation));
                }
            } finally {
                retriever.release();
            }
            extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long firstSampleUs = -1;
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            muxer.start();
            while (true) {
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                long sampleUs = extractor.getSampleTime();
                if (sampleUs > endMs * 1000) {
                    break;
                }
                if (firstSampleUs < 0) {
                    firstSampleUs = sampleUs;
                }
                info.offset = 0;
                info.presentationTimeUs = Math.max(0, sampleUs - firstSampleUs);
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(muxerTracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            muxer.stop();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            extractor.release();
        }
    }
}
