// Stand-in for android-gif-drawable (its native decoder does not load here): shows the first frame, decoded with BitmapFactory.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The first frame only: playing runs each loop through that frame and tells the listeners. */
public class GifDrawable extends BitmapDrawable implements Animatable {
    private final List<AnimationListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int loopCount;
    private boolean running;

    public GifDrawable(File file) throws IOException {
        this(decode(BitmapFactory.decodeFile(file.getPath()), file.getPath()));
    }

    public GifDrawable(Resources res, int id) throws IOException {
        this(decode(BitmapFactory.decodeResource(res, id), "resource " + id));
    }

    private GifDrawable(Bitmap firstFrame) {
        super(Resources.getSystem(), firstFrame);
    }

    private static Bitmap decode(Bitmap bitmap, String source) throws IOException {
        if (bitmap == null) throw new IOException("Cannot decode " + source);
        return bitmap;
    }

    public void setLoopCount(int loopCount) { this.loopCount = loopCount; }

    public void addAnimationListener(AnimationListener listener) { listeners.add(listener); }

    public Bitmap getCurrentFrame() { return getBitmap().copy(Bitmap.Config.ARGB_8888, false); }

    /** Only the first frame is decoded, so every frame index answers with it. */
    public Bitmap seekToFrameAndGet(int frameIndex) { return getCurrentFrame(); }

    public void reset() {
        stop();
        start();
    }

    @Override
    public void start() {
        if (running) return;
        running = true;
        // A loop count of 0 gives no events here, whereas the library plays such a drawable
        // forever. Otherwise one main-thread task fires every loop's onAnimationCompleted at once,
        // with no frame timing, while the library reports each loop as it ends.
        if (loopCount > 0) {
            handler.post(() -> {
                for (int loop = 0; loop < loopCount && running; loop++)
                    for (AnimationListener l : listeners) l.onAnimationCompleted(loop);
                running = false;
            });
        }
    }

    @Override
    public void stop() { running = false; }

    @Override
    public boolean isRunning() { return running; }
}
