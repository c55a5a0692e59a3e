// Stand-in for the app's GL MP4 composer (GL video pipeline, not rebuilt: OpenGL and MediaCodec re-encoding don't run here): writes the output file as a copy of the input, reporting progress and completion to its listener from a worker thread; the filter and options are kept, not applied.
package com.quametro.gpuimage.movie.composer;

import android.media.MediaMetadataRetriever;

import com.quametro.gpuimage.glfilter.GlFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GPUMp4Composer {

    public interface Listener {
        /** progress 0..1; position in ms of the source reached. */
        void onProgress(double progress, double position);

        void onCompleted();

        void onFailed(Exception exception);
    }

    private final String srcPath;
    private final String destPath;
    private FillMode fillMode;
    private GlFilter filter;
    private boolean mute;
    private boolean flipHorizontal;
    private boolean flipVertical;
    private Listener listener;

    public GPUMp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public GPUMp4Composer fillMode(FillMode fillMode) {
        this.fillMode = fillMode;
        return this;
    }

    public GPUMp4Composer filter(GlFilter filter) {
        this.filter = filter;
        return this;
    }

    public GPUMp4Composer mute(boolean mute) {
        this.mute = mute;
        return this;
    }

    public GPUMp4Composer flipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
        return this;
    }

    public GPUMp4Composer flipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
        return this;
    }

    public GPUMp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public GPUMp4Composer start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                compose();
            }
        }, "GPUMp4Composer").start();
        return this;
    }

    private void compose() {
        File src = new File(srcPath);
        double durationMs = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(srcPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            if (duration != null) {
                durationMs = Double.parseDouble(duration);
            }
        } catch (RuntimeException | IOException e) {
            // no duration known: positions stay 0
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(destPath)) {
            long total = Math.max(1, src.length());
            long done = 0;
            byte[] buffer = new byte[512 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                double progress = done / (double) total;
                if (listener != null) {
                    listener.onProgress(progress, progress * durationMs);
                }
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onFailed(e);
            }
            return;
        }
        if (listener != null) {
            listener.onCompleted();
        }
    }
}
