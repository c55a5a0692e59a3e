/*
 * Writes a red 40x30 PNG to the cache directory and opens GPUImageEditActivity on it with the
 * "Photo" action and the imageUri extra. It then picks the filter at position 7 by clicking its
 * thumbnail in the strip, and sends with menu item 1. The main looper is idled after each step
 * because loading, layout and clicks are posted to it, and AsyncTask work runs inline so the save
 * ends before the result is checked. The result intent must mark a photo, carry the typed comment
 * and name a file that decodes to the source's size.
 */
package com.quametro.gpuimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.quametro.R;
import com.quametro.gpuimage.filters.IFInkwellFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The photo editor, opened as a chat opens it for a picked photo: pick a filter from its list, send, get the edited file back. */
@RunWith(RobolectricTestRunner.class)
public class GPUImageEditActivityTest {

    @Test
    public void pickedPhotoGetsAFilterAndIsSentBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "picked.png");
        Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // PNG is lossless, so the edited file can be compared against exactly 40x30.
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Intent intent = new Intent(app, GPUImageEditActivity.class).setAction("Photo").putExtra("imageUri", photo.getPath());
        GPUImageEditActivity screen = Robolectric.buildActivity(GPUImageEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, screen.originalImage.getWidth());
        // Cropping is enabled once the picked image has loaded.
        assertTrue(screen.mBtnCrop.isEnabled());

        // Filter 7 (Inkwell) from the screen's own filter strip.
        RecyclerView strip = screen.findViewById(R.id.horizontal_recycler_view);
        // The strip shows one thumbnail per GPUThumbCell title.
        assertEquals(GPUThumbCell.TITLES.length, strip.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition gives null for items not laid out, so scroll first and
        // let 100 ms of posted layout run.
        strip.scrollToPosition(7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((GPUImageEditActivity.HorizontalAdapter.ThumbViewHolder) strip.findViewHolderForAdapterPosition(7)).imageView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click must set the current index to 7 and put an Inkwell filter on the image view.
        assertEquals(7, screen.mCurrentFilter);
        assertTrue(screen.filterdImageView.getFilter() instanceof IFInkwellFilter);

        screen.editComment.setText("look");
        // An inline executor runs the send's AsyncTask on this thread, so the edited file is
        // written before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Menu item 1 is the send action; it finishes the screen with a result.
        shadowOf(screen).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertFalse(result.getBooleanExtra("RESULT_IS_VIDEO", true));
        assertEquals("look", result.getStringExtra("RESULT_COMMENT"));
        Bitmap edited = BitmapFactory.decodeFile(result.getStringExtra("RESULT_EDIT_IMAGE"));
        // The filter keeps the source's 40x30 size.
        assertEquals(40, edited.getWidth());
        assertEquals(30, edited.getHeight());
    }
}
