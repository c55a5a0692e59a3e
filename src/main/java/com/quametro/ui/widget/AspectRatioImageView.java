/*
 * Lets the parent measure first, then replaces only the height. With set34Ratio(true) the height
 * is width * 4 / 3. Otherwise a drawable with a positive intrinsic size sets height = width *
 * intrinsicHeight / intrinsicWidth. With neither, the super measurement stands.
 */
package com.quametro.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width: 4/3 of the width in the 3:4 frame, otherwise the
 * drawable's own aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

    private boolean m34Ratio;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void set34Ratio(boolean ratio34) {
        // Only a real change asks for layout, so repeated calls with the same value cost nothing.
        if (m34Ratio != ratio34) {
            m34Ratio = ratio34;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        Drawable drawable = getDrawable();
        if (m34Ratio) {
            // Integer math truncates: width 300 gives 400, width 301 gives 401. The height spec is
            // ignored here.
            setMeasuredDimension(width, width * 4 / 3);
        } else if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // Example: a 200x100 drawable at width 300 gives 300 * 100 / 200 = 150. The
            // positive-size check keeps this division away from zero.
            setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        }
    }
}
