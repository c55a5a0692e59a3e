// Small working replacement for the motion-views library's ImageEntity (not served by the registry), written from the app's callers: a bitmap (sticker), first sized to 40% of the canvas's shorter side.
package team.uptech.motionviews.widget.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import team.uptech.motionviews.viewmodel.Layer;

public class ImageEntity extends MotionEntity {

    private final Bitmap bitmap;

    public ImageEntity(Layer layer, Bitmap bitmap, int canvasWidth, int canvasHeight) {
        super(layer, canvasWidth, canvasHeight);
        this.bitmap = bitmap;
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > 0) {
            scale = Math.min(canvasWidth, canvasHeight) * 0.4f / side;
        }
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    protected void drawContent(Canvas canvas, Paint paint) {
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }
}
