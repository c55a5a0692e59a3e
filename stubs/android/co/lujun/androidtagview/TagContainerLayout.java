// Stand-in for AndroidTagView (co.lujun.androidtagview; not served): a small working tag container that shows its tags, selects them and calls back on a tap.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Lays its tags out in rows that wrap at the container's width. */
public class TagContainerLayout extends ViewGroup {
    private final int spacing;
    private TagView.OnTagClickListener listener;

    public TagContainerLayout(Context context) { this(context, null); }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gap between tags is fixed at 5 dp in this stub, and the attributes passed in are
        // handed only to ViewGroup; unlike the library, the stub reads none of the container's XML
        // styling attributes, such as the horizontal and vertical intervals.
        spacing = (int) (5 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) { this.listener = listener; }

    /** One colour array per tag (see TagView). */
    public void setTags(List<String> tags, List<int[]> colors) {
        removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            final TagView tag = new TagView(getContext(), tags.get(i),
                    i < colors.size() ? colors.get(i) : new int[] {Color.WHITE, Color.GRAY, Color.GRAY});
            tag.setOnClickListener(v -> {
                if (listener != null) listener.onTagClick(indexOfChild(v), tag.text());
            });
            tag.setOnLongClickListener(v -> {
                if (listener != null) listener.onTagLongClick(indexOfChild(v), tag.text());
                return listener != null;
            });
            addView(tag);
        }
    }

    public void selectTagView(int position) { ((TagView) getChildAt(position)).selectView(); }

    public void toggleSelectTagView(int position) {
        TagView tag = (TagView) getChildAt(position);
        if (tag.getIsViewSelected()) tag.deselectView();
        else tag.selectView();
    }

    public List<Integer> getSelectedTagViewPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) if (((TagView) getChildAt(i)).getIsViewSelected()) positions.add(i);
        return positions;
    }

    public List<String> getSelectedTagViewText() {
        List<String> texts = new ArrayList<>();
        for (int i : getSelectedTagViewPositions()) texts.add(((TagView) getChildAt(i)).text());
        return texts;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, rowHeight = 0, height = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                height += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + spacing;
            width = Math.max(width, x - spacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                y += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
