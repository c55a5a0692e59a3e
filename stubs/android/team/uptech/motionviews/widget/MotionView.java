// Small working replacement for the motion-views library's MotionView (not served by the registry), written from the app's callers: keeps entities, draws them, selects the one touched, moves it by drag and scales it by pinch, tells the callback; with the app's additions (start/end time of the selected entity).
package team.uptech.motionviews.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import team.uptech.motionviews.widget.entity.MotionEntity;

public class MotionView extends FrameLayout {

    public interface MotionViewCallback {
        void onEntitySelected(MotionEntity entity);

        void onEntityDoubleTap(MotionEntity entity);
    }

    private final List<MotionEntity> entities = new ArrayList<>();
    private MotionEntity selectedEntity;
    private MotionViewCallback motionViewCallback;
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    public MotionView(Context context) {
        this(context, null);
    }

    public MotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        selectedPaint.setColor(Color.WHITE);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                MotionEntity touched = findEntityAtPoint(e.getX(), e.getY());
                if (touched != selectedEntity) {
                    selectEntity(touched, true);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (selectedEntity != null) {
                    selectedEntity.moveBy(-distanceX, -distanceY);
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (selectedEntity != null && motionViewCallback != null) {
                    motionViewCallback.onEntityDoubleTap(selectedEntity);
                }
                return true;
            }
        });
        // Only pinch-to-scale is handled; unlike the motion-views library's MotionView, this one
        // has no two-finger rotation of the selected entity.
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (selectedEntity != null) {
                    selectedEntity.scaleBy(detector.getScaleFactor());
                    invalidate();
                }
                return true;
            }
        });
    }

    public List<MotionEntity> getEntities() {
        return entities;
    }

    public MotionEntity getSelectedEntity() {
        return selectedEntity;
    }

    public void setMotionViewCallback(MotionViewCallback callback) {
        motionViewCallback = callback;
    }

    /** Adds the entity and selects it, without telling the callback. */
    public void addEntity(MotionEntity entity) {
        entities.add(entity);
        selectEntity(entity, false);
    }

    /** Adds the entity (its constructor centres it on the canvas), selects it and tells the callback. */
    public void addEntityAndPosition(MotionEntity entity) {
        entities.add(entity);
        selectEntity(entity, true);
    }

    public void deletedSelectedEntity() {
        if (selectedEntity != null && entities.remove(selectedEntity)) {
            selectedEntity = null;
            invalidate();
        }
    }

    /** Draws the selected entity above the others. */
    public void moveSelectedToFront() {
        if (selectedEntity != null && entities.remove(selectedEntity)) {
            entities.add(selectedEntity);
            invalidate();
        }
    }

    public void unselectEntity() {
        if (selectedEntity != null) {
            selectEntity(null, true);
        }
    }

    private void selectEntity(MotionEntity entity, boolean updateCallback) {
        selectedEntity = entity;
        invalidate();
        if (updateCallback && motionViewCallback != null) {
            motionViewCallback.onEntitySelected(entity);
        }
    }

    private MotionEntity findEntityAtPoint(float x, float y) {
        for (int i = entities.size() - 1; i >= 0; i--) {
            if (entities.get(i).pointInLayerRect(x, y)) {
                return entities.get(i);
            }
        }
        return null;
    }

    /** Start of the selected entity's time range in ms; -1 when unset or nothing is selected. */
    public long getStartPosition() {
        return selectedEntity != null ? selectedEntity.getStartPosition() : -1;
    }

    public void setStartPosition(long startPosition) {
        if (selectedEntity != null) {
            selectedEntity.setStartPosition(startPosition);
        }
    }

    public long getEndPosition() {
        return selectedEntity != null ? selectedEntity.getEndPosition() : -1;
    }

    public void setEndPosition(long endPosition) {
        if (selectedEntity != null) {
            selectedEntity.setEndPosition(endPosition);
        }
    }

    /** The entities as drawn, without the selection frame, on a bitmap of the view's size. */
    public Bitmap getThumbnailImage() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawEntities(new Canvas(bitmap));
        return bitmap;
    }

    private void drawEntities(Canvas canvas) {
        for (MotionEntity entity : entities) {
            entity.draw(canvas, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawEntities(canvas);
        if (selectedEntity != null && selectedEntity.isVisible()) {
            canvas.drawRect(selectedEntity.getBounds(), selectedPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
