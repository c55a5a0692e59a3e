/*
 * An image view that is always square, with its height set equal to the width measured from the
 * width spec; for example, a width of 120 px gives a 120 x 120 view.
 */
package com.quametro.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class PostGridItem extends AppCompatImageView {

    public PostGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = ImageView.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(defaultSize, defaultSize);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The width is passed in place of h, so the superclass sees the same square size that
        // onMeasure set.
        super.onSizeChanged(w, w, oldw, oldh);
    }

}
