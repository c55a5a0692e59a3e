// Small working replacement for the motion-views library's TextEntity (not served by the registry), written from the app's callers: the text of a TextLayer drawn line by line in its font (size a fraction of the canvas width).
package team.uptech.motionviews.widget.entity;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import team.uptech.motionviews.utils.FontProvider;
import team.uptech.motionviews.viewmodel.TextLayer;

public class TextEntity extends MotionEntity {

    private final FontProvider fontProvider;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] lines = new String[0];
    private int width;
    private int height;

    public TextEntity(TextLayer textLayer, int canvasWidth, int canvasHeight, FontProvider fontProvider) {
        super(textLayer, canvasWidth, canvasHeight);
        this.fontProvider = fontProvider;
        updateEntity();
    }

    @Override
    public TextLayer getLayer() {
        return (TextLayer) layer;
    }

    /** Measures the text again after its text or font changed. */
    public void updateEntity() {
        TextLayer textLayer = getLayer();
        String text = textLayer.getText() != null ? textLayer.getText() : "";
        if (textLayer.getFont() != null) {
            textPaint.setColor(textLayer.getFont().getColor());
            textPaint.setTextSize(Math.max(1f, textLayer.getFont().getSize() * canvasWidth));
            String typeface = textLayer.getFont().getTypeface();
            Typeface base = typeface != null ? fontProvider.getTypeface(typeface) : Typeface.DEFAULT;
            textPaint.setTypeface(Typeface.create(base, textLayer.getFont().getStyle()));
        }
        lines = text.split("\n", -1);
        float maxWidth = 0;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, textPaint.measureText(line));
        }
        width = (int) Math.ceil(maxWidth);
        height = (int) Math.ceil(textPaint.getFontSpacing() * lines.length);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    protected void drawContent(Canvas canvas, Paint paint) {
        float lineHeight = textPaint.getFontSpacing();
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 0, i * lineHeight - textPaint.ascent(), textPaint);
        }
    }
}
