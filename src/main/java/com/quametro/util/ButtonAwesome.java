package com.quametro.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.joanzapata.iconify.fonts.FontAwesomeModule;

/**
 * A Button drawn with the FontAwesome font, so that the glyphs of the fa_* strings show as icons
 * (other characters fall back to the system font).
 */
public class ButtonAwesome extends Button {

    private static Typeface sTypeface;

    public ButtonAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getFontAwesome(context));
    }

    /** The FontAwesome font that the Iconify module ships in its assets (loaded once). */
    static synchronized Typeface getFontAwesome(Context context) {
        if (sTypeface == null) {
            sTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    new FontAwesomeModule().ttfFileName());
        }
        return sTypeface;
    }
}
