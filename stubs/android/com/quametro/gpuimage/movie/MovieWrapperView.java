// Stand-in for the app's movie container of the GL video pipeline (not rebuilt): a plain RelativeLayout that holds the player or video view.
package com.quametro.gpuimage.movie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MovieWrapperView extends RelativeLayout {

    public MovieWrapperView(Context context) {
        super(context);
    }

    public MovieWrapperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
