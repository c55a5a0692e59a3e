// Stand-in for AndroidTagView (co.lujun.androidtagview; not served): a small working tag container that shows its tags, selects them and calls back on a tap.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/** One tag: a rounded, bordered label. Colours: [0] background, [1] border, [2] text, [3] selected text, [4] selected background, [5] selected border. */
public class TagView extends TextView {
    /**
     * This stub never calls onSelectedTagDrag or onTagCrossClick, unlike AndroidTagView, which
     * calls them when a selected tag is dragged or its cross is tapped.
     */
    public interface OnTagClickListener {
        void onTagClick(int position, String text);
        void onTagLongClick(int position, String text);
        void onSelectedTagDrag(int position, String text);
        void onTagCrossClick(int position);
    }

    private final int[] colors;
    private boolean selected;

    public TagView(Context context, String text, int[] colors) {
        super(context);
        this.colors = colors;
        float density = context.getResources().getDisplayMetrics().density;
        setText(text);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setGravity(Gravity.CENTER);
        setPadding((int) (10 * density), (int) (5 * density), (int) (10 * density), (int) (5 * density));
        paint();
    }

    String text() { return getText().toString(); }

    public boolean getIsViewSelected() { return selected; }

    public void selectView() { selected = true; paint(); }

    public void deselectView() { selected = false; paint(); }

    private void paint() {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(15 * density);
        int bg = colors[0], border = colors[1], text = colors[2];
        if (selected) {
            bg = colors.length > 4 ? colors[4] : colors[2];
            border = colors.length > 5 ? colors[5] : colors[1];
            text = colors.length > 3 ? colors[3] : colors[0];
        }
        background.setColor(bg);
        background.setStroke(Math.max(1, (int) (0.5f * density)), border);
        setBackground(background);
        setTextColor(text);
    }
}
