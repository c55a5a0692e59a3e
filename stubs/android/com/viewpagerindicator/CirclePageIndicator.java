// Stand-in for ViewPagerIndicator's CirclePageIndicator (com.viewpagerindicator; served only as an apklib): a small working row of page dots that follows its ViewPager.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** One circle per page, centred; the current page's circle is filled. */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private float radius;
    private int currentPage;

    public CirclePageIndicator(Context context) { this(context, null); }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 3 * context.getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        pagePaint.setColor(0x00000000);
        fillPaint.setColor(0xFFFFFFFF);
        strokePaint.setColor(0xFFDDDDDD);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    public int getCurrentPage() { return currentPage; }

    public void setRadius(float radius) { this.radius = radius; invalidate(); }
    public void setPageColor(int color) { pagePaint.setColor(color); invalidate(); }
    public void setFillColor(int color) { fillPaint.setColor(color); invalidate(); }
    public void setStrokeColor(int color) { strokePaint.setColor(color); invalidate(); }
    public void setStrokeWidth(float width) { strokePaint.setStrokeWidth(width); invalidate(); }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
    @Override public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + strokePaint.getStrokeWidth() + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewPager == null || viewPager.getAdapter() == null) return;
        int count = viewPager.getAdapter().getCount();
        float spacing = 3 * radius;
        float startX = (getWidth() - (count - 1) * spacing) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            float x = startX + i * spacing;
            canvas.drawCircle(x, y, radius, i == currentPage ? fillPaint : pagePaint);
            if (strokePaint.getStrokeWidth() > 0) canvas.drawCircle(x, y, radius, strokePaint);
        }
    }
}
