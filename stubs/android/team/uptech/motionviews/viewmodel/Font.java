// Small working replacement for the motion-views library's Font (not served by the registry), written from the app's callers: colour, size (a fraction of the canvas width), typeface name and Typeface style.
package team.uptech.motionviews.viewmodel;

public class Font {

    private int color;
    private float size;
    private String typeface;
    private int style;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public String getTypeface() {
        return typeface;
    }

    public void setTypeface(String typeface) {
        this.typeface = typeface;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }
}
