// Small replacement for race604's WaveDrawable (not served by the registry): draws the wrapped drawable filled up
// to its level, under a moving sine wave.
package com.race604.drawable.wave;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class WaveDrawable extends Drawable implements Animatable, Runnable {
    private final Drawable mDrawable;
    private final Path mPath = new Path();
    private int mWaveAmplitude;
    private int mWaveLength = 1;
    private int mWaveSpeed;
    private int mOffset;
    private boolean mIndeterminate;
    private boolean mRunning;

    public WaveDrawable(Drawable drawable) {
        mDrawable = drawable;
        setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    public void setWaveAmplitude(int amplitude) {
        mWaveAmplitude = amplitude;
    }

    public void setWaveLength(int length) {
        mWaveLength = Math.max(1, length);
    }

    public void setWaveSpeed(int speed) {
        mWaveSpeed = speed;
        if (speed > 0) start(); else stop();
    }

    /** Indeterminate: the level sweeps up and down by itself. */
    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mDrawable.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int level = mIndeterminate ? (int) (SystemClock.uptimeMillis() / 2 % 10000) : getLevel();
        float top = b.bottom - b.height() * level / 10000f;
        mPath.reset();
        mPath.moveTo(b.left, b.bottom);
        for (int x = b.left; x <= b.right; x++) {
            mPath.lineTo(x, top + (float) (mWaveAmplitude * Math.sin(2 * Math.PI * (x + mOffset) / mWaveLength)));
        }
        mPath.lineTo(b.right, b.bottom);
        mPath.close();
        canvas.save();
        canvas.clipPath(mPath);
        mDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void run() {
        mOffset += mWaveSpeed;
        invalidateSelf();
        if (mRunning) scheduleSelf(this, SystemClock.uptimeMillis() + 16);
    }

    @Override
    public void start() {
        if (!mRunning) {
            mRunning = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + 16);
        }
    }

    @Override
    public void stop() {
        mRunning = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
