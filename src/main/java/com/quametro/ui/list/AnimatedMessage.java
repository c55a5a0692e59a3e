package com.quametro.ui.list;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quametro.R;
import com.quametro.manager.StickerManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Animated chat messages and their drawables:
 * - the built-in set of the sticker panel's smiley tab (two pages of eight), sent as
 *   "<ANIM-name>" and drawn from the app's animation-list resources;
 * - pack stickers, sent as "<key>" (smiley stickers), drawn from the files under
 *   STICKERPACK_LIVE/&lt;pack&gt; that StickerManager names;
 * - GIFs, drawn from GIF_LIVE/&lt;id&gt;.gif as GifImageDownloader saves them.
 */
public class AnimatedMessage {

    /** Number of built-in animations. */
    public static final int ITEM_COUNT = 16;

    private static final int[] ANIMATIONS = {
            R.drawable.anim_smiley01, R.drawable.anim_smiley02, R.drawable.anim_smiley03, R.drawable.anim_smiley04,
            R.drawable.anim_smiley05, R.drawable.anim_smiley06, R.drawable.anim_smiley07, R.drawable.anim_smiley08,
            R.drawable.anim_smiley09, R.drawable.anim_smiley10, R.drawable.anim_smiley11, R.drawable.anim_smiley12,
            R.drawable.anim_smiley13, R.drawable.anim_smiley14, R.drawable.anim_smiley15, R.drawable.anim_smiley16};

    private static final int[] THUMBS = {
            R.drawable.anim_smiley01_thumb, R.drawable.anim_smiley02_thumb, R.drawable.anim_smiley03_thumb,
            R.drawable.anim_smiley04_thumb, R.drawable.anim_smiley05_thumb, R.drawable.anim_smiley06_thumb,
            R.drawable.anim_smiley07_thumb, R.drawable.anim_smiley08_thumb, R.drawable.anim_smiley09_thumb,
            R.drawable.anim_smiley10_thumb, R.drawable.anim_smiley11_thumb, R.drawable.anim_smiley12_thumb,
            R.drawable.anim_smiley13_thumb, R.drawable.anim_smiley14_thumb, R.drawable.anim_smiley15_thumb,
            R.drawable.anim_smiley16_thumb};

    /** The message text of built-in animation index, e.g. "<ANIM-smiley01>" for 0. */
    public static String getTag(int index) {
        return String.format(Locale.US, "<ANIM-smiley%02d>", index + 1);
    }

    /** The thumbnail drawable resource of built-in animation index. */
    public static int getResourceThumbId(int index) {
        return THUMBS[index];
    }

    /** Index of a built-in animation's tag, or -1. */
    private static int builtInIndex(String tag) {
        for (int i = 0; i < ITEM_COUNT; i++) {
            if (getTag(i).equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    /** True for a message that is a pack sticker's key in angle brackets. */
    public static boolean isSmileySticker(String message) {
        return message.startsWith("<") && message.endsWith(">")
                && StickerManager.sInstance != null && StickerManager.sInstance.getStickerFromKey(message) != null;
    }

    /** True for a message that is an animation ("<ANIM-name>") or a pack sticker. */
    public static boolean isAnimatedMessage(String message) {
        return (message.startsWith("<ANIM-") && message.endsWith(">")) || isSmileySticker(message);
    }

    /**
     * The drawable of an animation or sticker: animated (an AnimationDrawable for the built-in set,
     * a GifDrawable for a pack sticker) or, with animated false, its still image. Null while a
     * pack sticker's file has not been downloaded.
     */
    public static Drawable getDrawable(Context context, String tag, boolean animated) throws IOException {
        int index = builtInIndex(tag);
        if (index >= 0) {
            return context.getResources().getDrawable(animated ? ANIMATIONS[index] : THUMBS[index]);
        }
        File file = StickerManager.getInstance(context).getStickerImageFile(tag, animated);
        if (file == null || !file.exists()) {
            return null;
        }
        if (animated) {
            return new GifDrawable(file);
        }
        return new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(file.getAbsolutePath()));
    }

    /** The GifDrawable of a downloaded GIF, or null when it is not downloaded yet. */
    public static Drawable getDrawable(Context context, String gifId) throws IOException {
        File file = new File(context.getFilesDir().getAbsolutePath() + "/GIF_LIVE", gifId + ".gif");
        if (!file.exists()) {
            return null;
        }
        return new GifDrawable(file);
    }
}
