/*
 * Shows the signed-in user's QR code along with their name and avatar. onCreate sets the layout
 * and then calls initUI. initUI configures the custom action bar, binds the views, builds the QR
 * payload from the user id and starts GenerateQRCodeTask to render it off the main thread. The
 * name comes from the on-disk WeLikeUser, then Connect's current user, then the Jabber nickname,
 * and the avatar arrives through a JabberLayer callback. The task holds the activity only weakly
 * and puts the finished bitmap into mQRCodeImageView only if the activity is still alive.
 */
package com.quametro.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.MultiFormatWriter;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.YabbManager;
import com.quametro.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import com.quametro.util.UtilDisplay;

public class MyQRCodeActivity extends CommonActionBarActivity {

    public ImageView mQRCodeImageView;
    public ImageView mProfileImageView;
    public ImageView mProfilePlaceholderImageView;

    /**
     * mAvatarImageView and mProfileImageView receive the same avatar bitmap.
     */
    public CircleImageView mAvatarImageView;
    public TextView mNameTextView;

    /**
     * Must run after setContentView, because every findViewById here resolves against
     * activity_my_qrcode and would otherwise leave the fields null.
     */
    public final void initUI() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            // The title and span views are looked up inside the view returned by getCustomView(), not in the
            // activity layout.
            View view = actionBar.getCustomView();
            TextView textView = view.findViewById(R.id.txtTitle);
            textView.setText(getString(R.string.string_my_qr_code).toUpperCase());
            Space span = view.findViewById(R.id.span);
            span.setVisibility(View.VISIBLE);
        }
        mQRCodeImageView = findViewById(R.id.imageview_myqrcode);
        mAvatarImageView = findViewById(R.id.imageview_avatar);
        mProfileImageView = findViewById(R.id.imageview_qrcode_avatar);
        mProfilePlaceholderImageView = findViewById(R.id.imageview_qrcode_avatar_placeholder);

        mNameTextView = findViewById(R.id.textview_fullname);

        User user = User.get();
        // An unregistered user is passed to UserManager.load before its id is read for the QR
        // payload.
        if (!user.isRegistered()) {
            UserManager.load(this, user);
        }
        // The qrcode_endpoint resource is used as a format string, with the user id as its only
        // argument.
        String qrcodeContent = String.format(getString(R.string.qrcode_endpoint), user.getId());
        // The bitmap arrives asynchronously in onPostExecute, after initUI has already returned.
        GenerateQRCodeTask task = new GenerateQRCodeTask(this, qrcodeContent);
        task.execute();

        Connect connect = Connect.getInstance(this);
        WeLikeUser currentUser = WeLikeUser.loadFromDisk(this);
        // The disk copy wins, and Connect's current user is only the fallback. The Jabber nickname
        // is used only when both are null, and an empty nickname leaves the text view unchanged.
        if (currentUser == null) {
            currentUser = connect.getCurrentUser();
        }
        if (currentUser != null) {
            mNameTextView.setText(StringUtils.firstCapitalName(currentUser.userFullName));
        } else {
            String myFullName = JabberLayer.getInstance().getMyNickName();
            if (!TextUtils.isEmpty(myFullName)) {
                mNameTextView.setText(StringUtils.firstCapitalName(myFullName));
            }
        }
        JabberLayer.getInstance().getMyAvatar((userId, bare, bitmap) -> {
            // With a null bitmap the placeholder is shown, and mAvatarImageView keeps whatever
            // image it already had.
            if (bitmap != null) {
                mProfileImageView.setImageBitmap(bitmap);
                mAvatarImageView.setImageBitmap(bitmap);
                mProfileImageView.setVisibility(View.VISIBLE);
                mProfilePlaceholderImageView.setVisibility(View.GONE);
            } else {
                mProfileImageView.setVisibility(View.GONE);
                mProfilePlaceholderImageView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qrcode);
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseAnalytics tracker = YabbManager.getTracker();
        // getTracker can return null, and then no screen view is reported.
        if (tracker != null) {
            tracker.setCurrentScreen(this, "My QRCode Screen", null);
        }
    }

    /**
     * Static, so it keeps no implicit reference to the activity. The activity is reached only
     * through the WeakReference, and each step checks that it is neither collected nor finishing.
     */
    public static class GenerateQRCodeTask extends AsyncTask<Void, Void, Bitmap> {

        public ProgressDialog mLoadingDialog;

        public String mContent;

        public WeakReference<MyQRCodeActivity> activityReference;

        public GenerateQRCodeTask(MyQRCodeActivity myQRCodeActivity, String content) {
            activityReference = new WeakReference<>(myQRCodeActivity);
            mContent = content;
            // The dialog is built with the activity context at construction, so the task must be
            // created while the activity exists. It is shown only later, in onPreExecute.
            mLoadingDialog = new ProgressDialog(myQRCodeActivity);
        }

        @Override
        public void onCancelled() {
            try {
                // dismiss is guarded because the dialog may never have been shown or its window
                // may already be gone. The exception is printed and swallowed.
                mLoadingDialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPreExecute() {
            MyQRCodeActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                mLoadingDialog.setMessage(activity.getString(R.string.string_please_wait_));
                mLoadingDialog.show();
            }

        }

        @Override
        public Bitmap doInBackground(Void... params) {
            MyQRCodeActivity activity = activityReference.get();
            // Returning null here or on an encoding failure makes onPostExecute set a null bitmap,
            // which clears the image view.
            if (activity != null && !activity.isFinishing()) {
                BitMatrix result;
                Bitmap bitmap;
                // The dimension resource is already in pixels; it is turned back into dp so that
                // UtilDisplay.dp2px scales it only once. The same value is used for both width and height.
                int dimension = (int) (activity.getResources().getDimension(R.dimen.qrcode_size)
                        / activity.getResources().getDisplayMetrics().density);
                dimension = UtilDisplay.dp2px(dimension, activity);
                try {
                    // No encode hints are passed, so ZXing's default encoding options apply.
                    result = new MultiFormatWriter().encode(mContent, BarcodeFormat.QR_CODE, dimension, dimension, null);
                } catch (WriterException e) {
                    e.printStackTrace();
                    return null;
                }
                // The bitmap is sized from the matrix that ZXing returns.
                int w = result.getWidth();
                int h = result.getHeight();
                // Set modules become black pixels, the rest stays transparent
                int[] pixels = new int[w * h];
                for (int y = 0; y < h; y++) {
                    // Row-major index, so pixel (x, y) lands at y * w + x. For example, with w =
                    // 300, (5, 2) is index 605.
                    int offset = y * w;
                    for (int x = 0; x < w; x++) {
                        pixels[offset + x] = result.get(x, y) ? Color.BLACK : 0;
                    }
                }
                // ARGB_8888 keeps the alpha channel, so the 0 entries stay transparent.
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, dimension, 0, 0, w, h);
                return bitmap;
            }
            return null;

        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            try {
                // Runs on the main thread. The dialog is dismissed even if the activity is gone,
                // but the bitmap, which may be null, is set only on a live activity.
                mLoadingDialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            MyQRCodeActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                activity.mQRCodeImageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the home (up) item closes the screen. Every item, matched or not, is reported as
        // handled by returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }

        return true;
    }
}
