/*
 * Lets the user crop an image file whose path arrives in the "REQUEST_CROP_IMAGE" extra, rotate it
 * and pick an aspect ratio. The cropped bitmap is written as a JPEG to a temporary file, and its
 * absolute path is returned under "RESULT_CROP_IMAGE" with RESULT_OK. onCreate wires all five
 * buttons to onClick, which compares the clicked view by identity and runs rotation, the ratio
 * picker, crop or finish. Closing without cropping finishes without setting a result.
 */
package com.quametro.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.widget.IconButton;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.manager.YabbManager;
import com.quametro.ui.views.CustomActionSheet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class CropActivity extends CommonActionBarActivity implements View.OnClickListener {
    public CropImageView cropImageView;
    public Button mBtnClose;
    public IconButton mBtnRotateLeft;
    public ImageButton mBtnRatio;
    public IconButton mBtnRotateRight;
    public Button mBtnCrop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop);

        showActionBar(false);

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);

        mBtnClose = (Button) findViewById(R.id.btnClose);
        mBtnClose.setOnClickListener(this);

        mBtnRotateLeft = (IconButton) findViewById(R.id.btnRotateLeft);
        mBtnRotateLeft.setOnClickListener(this);

        mBtnRatio = (ImageButton) findViewById(R.id.btnRatio);
        mBtnRatio.setOnClickListener(this);

        mBtnRotateRight = (IconButton) findViewById(R.id.btnRotateRight);
        mBtnRotateRight.setOnClickListener(this);

        mBtnCrop = (Button) findViewById(R.id.btnCrop);
        mBtnCrop.setOnClickListener(this);

        // A launch without extras finishes at once; the listeners are already attached, so the
        // return only skips loading an image.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        String path = bundle.getString("REQUEST_CROP_IMAGE");
        File f = new File(path);
        // The plain file path is turned into a file URI so the library view can load and decode it
        // asynchronously.
        cropImageView.setImageUriAsync(Uri.fromFile(f));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item closes the screen, but every item is reported as handled because true
        // is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tracker can be null, and then the screen view is simply not reported.
        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Crop Screen", null);
        }
    }

    /**
     * The crop result may be null; then nothing is written and the screen stays open. The bitmap
     * is compressed at quality 100 into memory first, then copied to the temp file.
     */
    public final void crop() {
        Bitmap bitmap = cropImageView.getCroppedImage();
        File file = MediaStorage.getInstance().createTempPhotoFile(this);

        ByteArrayOutputStream bos = null;
        if (bitmap != null) {
            bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        }

        if (bos != null) {
            try {
                OutputStream opStream = new FileOutputStream(file);
                try {
                    bos.writeTo(opStream);
                } finally {
                    // Closing in finally releases the file stream even when writeTo throws.
                    opStream.close();
                }
                bos.close();
                // The bitmap is recycled only after its bytes are safely on disk, since it is not
                // used again.
                bitmap.recycle();
                Intent intent = new Intent();
                intent.putExtra("RESULT_CROP_IMAGE", file.getAbsolutePath());
                setResult(Activity.RESULT_OK, intent);
                finish();
            } catch (Exception ex) {
                // On a write failure the screen stays open with no result set.
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (mBtnClose == v) {
            finish();
        } else if (mBtnRotateLeft == v) {
            // The two rotate buttons turn the image by 90 degrees in opposite directions.
            cropImageView.rotateImage(-90);
        } else if (mBtnRatio == v) {
            popupAspectRatioSelector();
        } else if (mBtnRotateRight == v) {
            cropImageView.rotateImage(90);
        } else if (mBtnCrop == v) {
            crop();
        }
    }

    /**
     * Builds an action sheet whose titles come from the cropAspectRatio array, so the array order
     * must match the switch below. Index 0 clears the ratio for free-form cropping, and indices
     * above 7 change nothing but still dismiss the sheet.
     */
    public final void popupAspectRatioSelector() {
        try {
            final CustomActionSheet dialog = new CustomActionSheet(this);
            dialog.setCancelButtonTitle(getString(R.string.string_cancel));
            String[] ratioTitles = getResources().getStringArray(R.array.cropAspectRatio);
            dialog.setOtherButtonTitles(ratioTitles);
            dialog.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onOtherButtonClick(CustomActionSheet actionSheet, int index) {
                    switch (index) {
                        case 0:
                            cropImageView.clearAspectRatio();
                            break;
                        case 1:
                            cropImageView.setAspectRatio(1, 1);
                            break;
                        case 2:
                            cropImageView.setAspectRatio(2, 3);
                            break;
                        case 3:
                            cropImageView.setAspectRatio(3, 5);
                            break;
                        case 4:
                            cropImageView.setAspectRatio(3, 4);
                            break;
                        case 5:
                            cropImageView.setAspectRatio(4, 5);
                            break;
                        case 6:
                            cropImageView.setAspectRatio(5, 7);
                            break;
                        case 7:
                            // With X first, 16:9 gives a wide frame, while the ratios above it are
                            // square or taller than wide.
                            cropImageView.setAspectRatio(16, 9);
                            break;
                    }

                    // Errors from dismissing the sheet are ignored, so a failed dismiss cannot
                    // undo the ratio just set.
                    try {
                        actionSheet.dismiss();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    try {
                        actionSheet.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
