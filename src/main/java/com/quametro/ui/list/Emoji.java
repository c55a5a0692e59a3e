package com.quametro.ui.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.LruCache;
import android.util.TypedValue;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The emoji keyboard's emojis and their images. An emoji's tag is its text (one code point, or
 * a pair of regional indicators for a flag); its image is the drawable "emo_" + the code points
 * in hex joined by "_" (e.g. emo_1f600, emo_1f1e6_1f1fa). Emojify puts those images in place of
 * the emoji characters of a text.
 */
public class Emoji {

    private static final Map<String, String[]> CATEGORIES = new LinkedHashMap<>();
    /** Tag to drawable id, for every tag of every category. */
    private static final Map<String, Integer> RESOURCES = new HashMap<>();
    /** Drawables of emojify, by drawable id and size. */
    private static final LruCache<String, Drawable> CACHE = new LruCache<>(256);
    private static final String RECENT_KEY = "recent_emoji";

    static {
        CATEGORIES.put("people", tags(0x1F600, 0x1F64F, 0x1F440, 0x1F450, 0x1F466, 0x1F487));
        CATEGORIES.put("nature", tags(0x1F400, 0x1F43F, 0x1F330, 0x1F344));
        CATEGORIES.put("food", tags(0x1F345, 0x1F37F));
        CATEGORIES.put("activity", tags(0x26BD, 0x26BE, 0x1F3A0, 0x1F3CA));
        CATEGORIES.put("travel", tags(0x1F680, 0x1F6C5, 0x1F3E0, 0x1F3F0));
        CATEGORIES.put("objects", tags(0x231A, 0x231B, 0x1F4BA, 0x1F4FC, 0x1F526, 0x1F52D));
        CATEGORIES.put("symbols", tags(0x2764, 0x2764, 0x1F493, 0x1F49F, 0x1F51F, 0x1F524, 0x1F532, 0x1F53D));
        String[] countries = Locale.getISOCountries();
        String[] flags = new String[countries.length];
        for (int i = 0; i < countries.length; i++) {
            flags[i] = new String(Character.toChars(0x1F1E6 + countries[i].charAt(0) - 'A'))
                    + new String(Character.toChars(0x1F1E6 + countries[i].charAt(1) - 'A'));
        }
        CATEGORIES.put("flags", flags);
        for (String[] tags : CATEGORIES.values()) {
            for (String tag : tags) {
                RESOURCES.put(tag, lookUpResource(tag));
            }
        }
    }

    /** The defined code points of the given inclusive ranges, each as a tag. */
    private static String[] tags(int... ranges) {
        List<String> tags = new ArrayList<>();
        for (int r = 0; r < ranges.length; r += 2) {
            for (int cp = ranges[r]; cp <= ranges[r + 1]; cp++) {
                if (Character.isDefined(cp)) {
                    tags.add(new String(Character.toChars(cp)));
                }
            }
        }
        return tags.toArray(new String[0]);
    }

    private static int lookUpResource(String tag) {
        StringBuilder name = new StringBuilder("emo");
        for (int i = 0; i < tag.length(); i += Character.charCount(tag.codePointAt(i))) {
            name.append('_').append(Integer.toHexString(tag.codePointAt(i)));
        }
        try {
            return Class.forName("com.quametro.R$drawable").getField(name.toString()).getInt(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            return 0;
        }
    }

    public static String[] getTags(String category) {
        String[] tags = CATEGORIES.get(category);
        return tags != null ? tags : new String[0];
    }

    public static String getTag(String category, int index) {
        return getTags(category)[index];
    }

    /** The drawable id of an emoji of a category (0 when the app has no image for it). */
    public static int getResourceId(String category, int index) {
        return RESOURCES.get(getTag(category, index));
    }

    /** The recently used emojis, newest first, each as "tag:drawableId". */
    public static ArrayList<String> getRecentEmojis(Context context) {
        String recent = PreferenceManager.getDefaultSharedPreferences(context).getString(RECENT_KEY, null);
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(recent)) {
            list.addAll(Arrays.asList(recent.split(",")));
        }
        return list;
    }

    /** Moves (or adds) an entry "tag:drawableId" to the front of the recent emojis. */
    public static void setRecentEmoji(Context context, String tagAndResId) {
        ArrayList<String> list = getRecentEmojis(context);
        list.remove(tagAndResId);
        list.add(0, tagAndResId);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(RECENT_KEY, TextUtils.join(",", list)).apply();
    }

    /** The tag starting at index of text (a flag pair or one code point), or null. */
    private static String tagAt(CharSequence text, int index) {
        int cp = Character.codePointAt(text, index);
        int len = Character.charCount(cp);
        if (index + len < text.length()) {
            int next = Character.codePointAt(text, index + len);
            String pair = text.subSequence(index, index + len + Character.charCount(next)).toString();
            if (RESOURCES.containsKey(pair)) {
                return pair;
            }
        }
        String single = text.subSequence(index, index + len).toString();
        return RESOURCES.containsKey(single) ? single : null;
    }

    public static boolean containsEmoji(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (tagAt(text, i) != null) {
                return true;
            }
        }
        return false;
    }

    /** True when the text, without surrounding spaces, is exactly one emoji. */
    public static boolean isEmojiCharacter(Context context, String text) {
        String trimmed = text.trim();
        return !trimmed.isEmpty() && trimmed.equals(tagAt(trimmed, 0));
    }

    /** Puts an image span of the given size over each emoji of text that has an image. */
    private static void addSpans(Context context, Spannable text, int size, boolean useCache) {
        for (ImageSpan old : text.getSpans(0, text.length(), ImageSpan.class)) {
            text.removeSpan(old);
        }
        int i = 0;
        while (i < text.length()) {
            String tag = tagAt(text, i);
            if (tag == null) {
                i++;
                continue;
            }
            int resId = RESOURCES.get(tag);
            if (resId != 0) {
                String key = resId + ":" + size;
                Drawable drawable = useCache ? CACHE.get(key) : null;
                if (drawable == null) {
                    drawable = context.getResources().getDrawable(resId);
                    drawable.setBounds(0, 0, size, size);
                    if (useCache) {
                        CACHE.put(key, drawable);
                    }
                }
                text.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM), i, i + tag.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += tag.length();
        }
    }

    private static int defaultSize(Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, context.getResources().getDisplayMetrics());
    }

    public static CharSequence emojify(Context context, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        addSpans(context, builder, defaultSize(context), true);
        return builder;
    }

    /** Emojifies an editable in place, with new drawables. */
    public static void emojifyWithoutCache(Context context, Spannable text) {
        addSpans(context, text, defaultSize(context), false);
    }

    /** Emojifies a text that is one emoji, drawn as wide as the container. */
    public static CharSequence emojifyWithContainerWidthForOnlyOneEmoji(Context context, SpannableStringBuilder text, int width) {
        addSpans(context, text, width, false);
        return text;
    }
}
