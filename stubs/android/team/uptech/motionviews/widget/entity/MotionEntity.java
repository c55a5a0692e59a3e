// Small working replacement for the motion-views library's MotionEntity (not served by the registry), written from the app's callers: an item drawn on a MotionView at a centre and scale, with the app's additions (visibility, start/end time in ms, -1 when unset).
package team.uptech.motionviews.widget.entity;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import team.uptech.motionviews.viewmodel.Layer;

public abstract class MotionEntity {

    protected final Layer layer;
    protected final int canvasWidth;
    protected final int canvasHeight;
    private final PointF center = new PointF();
    protected float scale = 1f;
    private boolean visible = true;
    private long startPosition = -1;
    private long endPosition = -1;

    public MotionEntity(Layer layer, int canvasWidth, int canvasHeight) {
        this.layer = layer;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        center.set(canvasWidth / 2f, canvasHeight / 2f);
    }

    public Layer getLayer() {
        return layer;
    }

    /** Unscaled width of the content. */
    public abstract int getWidth();

    /** Unscaled height of the content. */
    public abstract int getHeight();

    /** Draws the content at (0, 0), unscaled. */
    protected abstract void drawContent(Canvas canvas, Paint paint);

    public void draw(Canvas canvas, Paint paint) {
        if (!visible) {
            return;
        }
        canvas.save();
        canvas.translate(center.x - getWidth() * scale / 2f, center.y - getHeight() * scale / 2f);
        canvas.scale(scale, scale);
        drawContent(canvas, paint);
        canvas.restore();
    }

    public RectF getBounds() {
        float halfWidth = getWidth() * scale / 2f;
        float halfHeight = getHeight() * scale / 2f;
        return new RectF(center.x - halfWidth, center.y - halfHeight, center.x + halfWidth, center.y + halfHeight);
    }

    public boolean pointInLayerRect(float x, float y) {
        return visible && getBounds().contains(x, y);
    }

    public PointF absoluteCenter() {
        return new PointF(center.x, center.y);
    }

    public void moveCenterTo(PointF newCenter) {
        center.set(newCenter.x, newCenter.y);
    }

    public void moveBy(float dx, float dy) {
        center.offset(dx, dy);
    }

    public void scaleBy(float factor) {
        scale = Math.max(0.1f, Math.min(10f, scale * factor));
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(long endPosition) {
        this.endPosition = endPosition;
    }
}
