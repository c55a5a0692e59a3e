/*
 * Saves a user with a known id, opens the QR code screen, and decodes the bitmap it displays with
 * ZXing's QR reader to check that the text is the profile link format filled in with that id.
 * AsyncTask work is made synchronous and the main looper is drained before the image is read, so
 * the code is drawn by the time the test looks at it.
 */
package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** "My QR code" (from the own profile page) shows a code that a scanner reads as the user's profile link. */
@RunWith(RobolectricTestRunner.class)
public class MyQRCodeTest {

    @After
    public void forgetUser() {
        // User.get() returns a shared object, so a saved id left in place would carry over into
        // later tests in the same process.
        User.get().clearRegistrationInfo();
    }

    @Test
    public void showsACodeOfTheOwnProfileLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setPhone("+15550100");
        user.setId("15550100");
        UserManager.save(app, user);

        // AsyncTask bodies run inline on the calling thread, so background work started during
        // setup() finishes before setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MyQRCodeActivity screen = Robolectric.buildActivity(MyQRCodeActivity.class, new Intent(app, MyQRCodeActivity.class))
                .setup().get();
        // Runs what the tasks posted back to the main thread, so the image view holds its drawable
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap code = ((BitmapDrawable) screen.mQRCodeImageView.getDrawable()).getBitmap();
        int w = code.getWidth(), h = code.getHeight();
        int[] pixels = new int[w * h];
        // Copies the bitmap into ARGB ints with stride w, one row per w entries.
        code.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Unset modules are transparent: a scanner sees the white page behind them.
            if (pixels[i] >>> 24 == 0) pixels[i] = 0xFFFFFFFF;
        }
        // The binarizer turns luminance into black and white modules; decode throws if no code is
        // found, which fails the test.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
                .getText();
        // The first assert ties the text to the qrcode_endpoint format with the id in place of %s;
        // the second pins that resource's current expansion.
        assertEquals(String.format(app.getString(R.string.qrcode_endpoint), "15550100"), read);
        assertEquals("https://localhost/u/15550100", read);
    }
}
