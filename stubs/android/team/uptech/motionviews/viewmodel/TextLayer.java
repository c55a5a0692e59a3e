// Small working replacement for the motion-views library's TextLayer (not served by the registry), written from the app's callers: the text of a text entity and its font.
package team.uptech.motionviews.viewmodel;

public class TextLayer extends Layer {

    private String text;
    private Font font;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }
}
