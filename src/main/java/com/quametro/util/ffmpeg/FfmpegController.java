/*
 * Installs an ffmpeg executable from a raw resource into the app's private "bin" directory, runs
 * it as a child process to trim video, and grabs single frames with MediaMetadataRetriever. The
 * constructor installs the binary and stores its path in mFfmpegBin, which is null if installation
 * failed. processTrim puts that path first in an argument list and passes it to execFFMPEG, which
 * repeats the chmod and calls execProcess. execProcess streams the child's stdout and stderr lines
 * to a ShellCallback on two reader threads, then reports the exit code.
 */
package com.quametro.util.ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.quametro.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FfmpegController {
    public String mFfmpegBin;

    /**
     * Passes update=false, so a binary left by an earlier run is reused rather than copied again.
     */
    public FfmpegController(Context context, File file) throws FileNotFoundException, IOException {
        installBinaries(context, false);
    }

    public static void copyRawFile(Context context, int sourceRawResId, File destination, String chmod) throws IOException, InterruptedException {
        String absolutePath = destination.getAbsolutePath();
        try (FileOutputStream out = new FileOutputStream(destination);
             InputStream in = context.getResources().openRawResource(sourceRawResId)) {
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read returns no bytes; only then are the streams closed
            // and the mode set, so chmod sees the complete file.
            while (true) {
                int read = in.read(buffer);
                if (read > 0) {
                    out.write(buffer, 0, read);
                } else {
                    out.close();
                    in.close();
                    // waitFor blocks until chmod exits, so the file can be run as soon as this
                    // returns; chmod's exit status is not checked.
                    Runtime.getRuntime().exec("chmod " + chmod + " " + absolutePath).waitFor();
                    return;
                }
            }
        }
    }

    /**
     * startTime and duration go to ffmpeg as given, for example "00:00:05" and "10"; null omits
     * -ss or -t. Placed before -i, they apply to the input. Both streams are copied without
     * re-encoding, and -y overwrites an existing output.
     */
    public void processTrim(String inputPath, String outputPath, String startTime, String duration, final ShellCallback shellCallback) throws Exception {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add(mFfmpegBin);
        cmd.add("-y");

        if (startTime != null) {
            cmd.add("-ss");
            cmd.add(startTime);
        }

        if (duration != null) {
            cmd.add("-t");
            cmd.add(duration);
        }

        cmd.add("-i");
        // Canonical paths are needed because the process runs in the binary's directory, not the
        // caller's.
        cmd.add(new File(inputPath).getCanonicalPath());

        cmd.add("-vcodec");
        cmd.add("copy");
        cmd.add("-acodec");
        cmd.add("copy");

        cmd.add("-strict");
        cmd.add("-2");

        cmd.add(new File(outputPath).getCanonicalPath());

        execFFMPEG(cmd, shellCallback);
    }

    /**
     * Returns the frame nearest timeUs (in microseconds), or null if the source can't be opened or
     * read. release runs in every case, and its own failures are ignored.
     */
    public static Bitmap getVideoFrame(Context context, Uri uri, long timeUs) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(context, uri);
            return mediaMetadataRetriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (RuntimeException | IOException ignored) {
            }
        }
    }

    public static Bitmap getVideoFrame(String videoPath, long timeUs) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        try {
            mediaMetadataRetriever.setDataSource(videoPath);
            return mediaMetadataRetriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (RuntimeException | IOException ignored) {
            }
        }
    }

    /**
     * Reads one stream of the child process line by line and forwards each line to sc when sc is
     * non-null. Draining the stream keeps the process from blocking on a full pipe.
     */
    public static class StreamGobbler extends Thread {
        public ShellCallback sc;
        public InputStream is;

        public StreamGobbler(InputStream is, String type, ShellCallback sc) {
            this.is = is;
            this.sc = sc;
        }

        @Override
        public void run() {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(this.is));
                while (true) {
                    String line = br.readLine();
                    if (line != null) {
                        if (this.sc != null) {
                            this.sc.shellOut(line);
                        }
                    } else {
                        return;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without update, an existing file's path is returned unchanged. Otherwise the file is deleted
     * and recopied with mode 0755. Any failure is printed and yields null.
     */
    public static String installBinary(Context context, int sourceId, String name, boolean update) {
        try {
            File f = new File(context.getDir("bin", Context.MODE_PRIVATE), name);
            if (f.exists()) {
                if (!update) {
                    return f.getCanonicalPath();
                }
                f.delete();
            }
            copyRawFile(context, sourceId, f, "0755");
            return f.getCanonicalPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void installBinaries(Context context, boolean update) {
        this.mFfmpegBin = installBinary(context, R.raw.ffmpeg, "ffmpeg", update);
    }

    /**
     * Not waited on, so the mode change may finish after the process has started.
     */
    public final void enablePermissions() throws IOException {
        Runtime.getRuntime().exec("chmod 700 " + this.mFfmpegBin);
    }

    public final void execFFMPEG(List<String> cmd, ShellCallback sc, File fileWorkingDir) throws IOException, InterruptedException {
        enablePermissions();
        execProcess(cmd, sc, fileWorkingDir);
    }

    /**
     * sc must be non-null here, because the joined command line is echoed to it directly. waitFor
     * followed by both joins ensures every output line has reached sc before processComplete gets
     * the exit value.
     */
    public final int execProcess(List<String> cmds, ShellCallback sc, File fileWorkingDir) throws IOException, InterruptedException {
        for (String cmd : cmds) {
            String.format(Locale.US, "%s", cmd);
        }

        ProcessBuilder pb = new ProcessBuilder(cmds);
        pb.directory(fileWorkingDir);
        StringBuffer cmdlog = new StringBuffer();
        for (String token : cmds) {
            cmdlog.append(token);
            cmdlog.append(' ');
        }
        sc.shellOut(cmdlog.toString());
        Process process = pb.start();
        Thread gobblerErr = new StreamGobbler(process.getErrorStream(), "ERROR", sc);
        Thread gobblerOut = new StreamGobbler(process.getInputStream(), "OUTPUT", sc);
        gobblerErr.start();
        gobblerOut.start();
        int exitVal = process.waitFor();
        gobblerErr.join();
        gobblerOut.join();

        sc.processComplete(exitVal);
        return exitVal;
    }

    /**
     * Runs with the binary's own directory as the working directory.
     */
    public final void execFFMPEG(List<String> cmd, ShellCallback sc) throws IOException, InterruptedException {
        execFFMPEG(cmd, sc, new File(this.mFfmpegBin).getParentFile());
    }
}
