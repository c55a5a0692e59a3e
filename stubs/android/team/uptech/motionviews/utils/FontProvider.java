// Small working replacement for the motion-views library's FontProvider (not served by the registry), written from the app's callers: offers the system font families by name.
package team.uptech.motionviews.utils;

import android.content.res.Resources;
import android.graphics.Typeface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontProvider {

    private static final List<String> FONT_NAMES = Arrays.asList(
            "sans-serif", "serif", "monospace", "sans-serif-condensed", "sans-serif-light", "casual", "cursive");

    private final Map<String, Typeface> typefaces = new HashMap<>();

    public FontProvider(Resources resources) {
    }

    public String getDefaultFontName() {
        return FONT_NAMES.get(0);
    }

    public List<String> getFontNames() {
        return FONT_NAMES;
    }

    public Typeface getTypeface(String typefaceName) {
        Typeface typeface = typefaces.get(typefaceName);
        if (typeface == null) {
            typeface = Typeface.create(typefaceName, Typeface.NORMAL);
            typefaces.put(typefaceName, typeface);
        }
        return typeface;
    }
}
