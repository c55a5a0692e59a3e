package com.quametro.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image in the view and lets the user pinch to zoom (up to the maximum
 * zoom), drag the zoomed image and fling it; the fling runs on an Animator thread that waits for
 * each frame to be drawn.
 */
public class GestureImageView extends ImageView {

    private final Matrix mMatrix = new Matrix();
    private float mMaxZoom = 4f;
    /** Zoom relative to the fitted image. */
    private float mZoom = 1f;
    private boolean mDrawn;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private Animator mAnimator;
    private final FlingAnimation mFling = new FlingAnimation();

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = Math.max(1f, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
                mMatrix.postScale(zoom / mZoom, zoom / mZoom, detector.getFocusX(), detector.getFocusY());
                mZoom = zoom;
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new FlingListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mZoom > 1f) {
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                super.onFling(e1, e2, velocityX, velocityY);
                if (mZoom > 1f) {
                    mFling.setVelocityX(getVelocityX());
                    mFling.setVelocityY(getVelocityY());
                    if (mAnimator != null) {
                        mAnimator.play(mFling);
                    }
                } else {
                    onFlingFitted(getVelocityX(), getVelocityY());
                }
                return true;
            }
        });
        mFling.setListener(new FlingAnimationListener() {
            @Override
            public void onMove(final float diffX, final float diffY) {
                post(() -> {
                    mMatrix.postTranslate(diffX, diffY);
                    applyMatrix();
                });
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /** Called for a fling while the image is not zoomed in. */
    protected void onFlingFitted(float velocityX, float velocityY) {
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Scales the image to fit the view, centred, and resets the zoom. */
    private void fitImage() {
        Drawable d = getDrawable();
        // Also reached from ImageView's constructor, before this class's fields are set.
        if (mMatrix == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2, (getHeight() - d.getIntrinsicHeight() * scale) / 2);
        mZoom = 1f;
        setImageMatrix(mMatrix);
    }

    /** Keeps the image centred where smaller than the view and its edges outside the view where larger. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        mMatrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAnimator = new Animator(this, "GestureImageViewAnimator");
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAnimator.finish();
        mAnimator = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (this) {
            mDrawn = true;
            notifyAll();
        }
    }

    /** Asks for a new frame from any thread. */
    public void redraw() {
        postInvalidate();
    }

    /** Waits up to timeout ms for the next frame to be drawn; true when it was. */
    public synchronized boolean waitForDraw(long timeout) throws InterruptedException {
        if (!mDrawn) {
            wait(timeout);
        }
        boolean drawn = mDrawn;
        mDrawn = false;
        return drawn;
    }
}
