/*
 * Builds a fixed square popup whose only content is an ImageView showing a sticker. The file
 * StickerManager returns for true is first opened as an animated GIF. If that throws IOException,
 * the file returned for false is decoded as a still bitmap instead.
 */
package com.quametro.ui.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.quametro.api.domain.Sticker;
import com.quametro.manager.StickerManager;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * A 95dp popup that previews a sticker, animated from its downloaded GIF (or its still PNG when no
 * GIF is there); a touch outside dismisses it.
 */
public class DismissablePopupWindow extends PopupWindow {

    public DismissablePopupWindow(Context context, Sticker sticker) {
        super(context);
        // Converts 95dp to pixels, rounding to nearest: density 2.75 gives 261.25 + 0.5, which
        // truncates to 261.
        int size = (int) (95 * context.getResources().getDisplayMetrics().density + 0.5f);
        setWidth(size);
        setHeight(size);
        // A fully transparent background, so only the image shows inside the window.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        StickerManager manager = StickerManager.getInstance(context);
        File gif = manager.getStickerImageFile(sticker, true);
        try {
            // GifDrawable reads the file at once, so a missing or unreadable GIF lands in the
            // catch below.
            imageView.setImageDrawable(new GifDrawable(gif));
        } catch (IOException e) {
            File png = manager.getStickerImageFile(sticker, false);
            imageView.setImageBitmap(BitmapFactory.decodeFile(png.getAbsolutePath()));
        }
        setContentView(imageView);
    }
}
