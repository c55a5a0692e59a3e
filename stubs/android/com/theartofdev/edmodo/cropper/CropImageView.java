// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper; not served): a small working cropper that shows the image with a movable crop window and returns that region.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.InputStream;

/** The crop window is the largest centred region of the set aspect ratio (the whole image when cleared); a drag moves it. */
public class CropImageView extends ImageView {
    private final Paint dim = new Paint();
    private final Paint frame = new Paint();
    private Bitmap bitmap;
    private final Rect window = new Rect(); // in bitmap pixels
    private int aspectX, aspectY; // 0 = free
    private float lastX, lastY;

    public CropImageView(Context context) { this(context, null); }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        dim.setColor(Color.argb(119, 0, 0, 0));
        frame.setColor(Color.WHITE);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /** Decodes the image off the main thread and shows it. */
    public void setImageUriAsync(final Uri uri) {
        new Thread(() -> {
            Bitmap decoded = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Bitmap result = decoded;
            post(() -> setBitmap(result));
        }).start();
    }

    private void setBitmap(Bitmap b) {
        bitmap = b;
        setImageBitmap(b);
        resetWindow();
    }

    public void rotateImage(int degrees) {
        if (bitmap == null) return;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        aspectX = aspectRatioX;
        aspectY = aspectRatioY;
        resetWindow();
    }

    public void clearAspectRatio() { setAspectRatio(0, 0); }

    public Bitmap getCroppedImage() {
        if (bitmap == null || window.isEmpty()) return null;
        return Bitmap.createBitmap(bitmap, window.left, window.top, window.width(), window.height());
    }

    private void resetWindow() {
        if (bitmap == null) return;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) w = h * aspectX / aspectY;
            else h = w * aspectY / aspectX;
        }
        int left = (bitmap.getWidth() - w) / 2, top = (bitmap.getHeight() - h) / 2;
        window.set(left, top, left + w, top + h);
        invalidate();
    }

    /** Where the window lies on screen, through the image matrix. */
    private RectF screenWindow() {
        RectF r = new RectF(window);
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        RectF r = screenWindow();
        canvas.drawRect(0, 0, getWidth(), r.top, dim);
        canvas.drawRect(0, r.bottom, getWidth(), getHeight(), dim);
        canvas.drawRect(0, r.top, r.left, r.bottom, dim);
        canvas.drawRect(r.right, r.top, getWidth(), r.bottom, dim);
        canvas.drawRect(r, frame);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bitmap == null) return false;
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = e.getX();
            lastY = e.getY();
            return true;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float[] scale = new float[9];
            getImageMatrix().getValues(scale);
            int dx = Math.round((e.getX() - lastX) / scale[Matrix.MSCALE_X]);
            int dy = Math.round((e.getY() - lastY) / scale[Matrix.MSCALE_Y]);
            dx = Math.max(-window.left, Math.min(dx, bitmap.getWidth() - window.right));
            dy = Math.max(-window.top, Math.min(dy, bitmap.getHeight() - window.bottom));
            window.offset(dx, dy);
            lastX = e.getX();
            lastY = e.getY();
            invalidate();
        }
        return true;
    }
}
