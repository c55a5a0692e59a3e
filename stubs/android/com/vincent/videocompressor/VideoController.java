// Stand-in for the VideoCompressor library (com.vincent.videocompressor; not served, and MediaCodec does not run here): writes the output as a copy of the input and reports done.
package com.vincent.videocompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoController {
    public static final int COMPRESS_QUALITY_HIGH = 1, COMPRESS_QUALITY_MEDIUM = 2, COMPRESS_QUALITY_LOW = 3;

    public interface CompressProgressListener {
        void onProgress(float percent);
    }

    private static final VideoController INSTANCE = new VideoController();

    public static VideoController getInstance() { return INSTANCE; }

    /** Copies sourcePath to destinationPath (no re-encoding); true when the output was written. */
    public boolean convertVideo(String sourcePath, String destinationPath, int quality, CompressProgressListener listener) {
        File source = new File(sourcePath);
        long total = Math.max(1, source.length());
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destinationPath)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null) listener.onProgress(done * 100f / total);
            }
        } catch (IOException e) {
            return false;
        }
        if (listener != null) listener.onProgress(100f);
        return true;
    }
}
