package com.quametro.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn with the FontAwesome font, so that the glyphs of the fa_* strings show as icons.
 */
public class TextViewAwesome extends TextView {

    public TextViewAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(ButtonAwesome.getFontAwesome(context));
    }
}
