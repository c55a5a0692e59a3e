/*
 * Lets the user compose a link post from a URL and an optional caption and send it through
 * Connect. Tapping post copies both fields into mPostLink and mPostCaption and starts
 * SendLinkPostTask. The task shows a progress dialog, calls Connect.sendLinkPost off the main
 * thread with those values, then sets RESULT_OK and finishes. The close button sets
 * RESULT_CANCELED instead, and the paste button appends clipboard text to the URL field. The task
 * reads the link and caption from the activity fields, so they must be set before it executes.
 */
package com.quametro.ui;

import android.app.ProgressDialog;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.manager.YabbManager;

import java.lang.ref.WeakReference;

public class NewLinkPostActivity extends AppCompatActivity {

    public EditText mEditTextUrl;
    public EditText mEditTextCaption;

    /**
     * Snapshots of the two fields taken when post is tapped. The background task reads these, not
     * the EditTexts.
     */
    public String mPostLink;
    public String mPostCaption;

    /**
     * Appends rather than replaces: with "ab" in the field and "cd" on the clipboard, the result
     * is "abcd". Only the first clip item is read, and only when the clip is described as plain
     * text.
     */
    public View.OnClickListener mButtonPasteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip() &&
                    (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {
                // since the clipboard contains plain text.
                CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
                mEditTextUrl.setText(mEditTextUrl.getText().toString() + text);
                // Moves the cursor to the end of the combined text.
                mEditTextUrl.setSelection(mEditTextUrl.getText().toString().length());
            }
        }
    };

    public View.OnClickListener mImageViewCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden for both fields because either one may hold focus.
            UiUtils.hideOnScreenKeyboard(NewLinkPostActivity.this, mEditTextUrl);
            UiUtils.hideOnScreenKeyboard(NewLinkPostActivity.this, mEditTextCaption);
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    public View.OnClickListener mImageViewPostClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty URL does nothing, while the caption may be left empty.
            if (mEditTextUrl.getText().toString().length() == 0) {
                return;
            }

            UiUtils.hideOnScreenKeyboard(NewLinkPostActivity.this, mEditTextUrl);
            UiUtils.hideOnScreenKeyboard(NewLinkPostActivity.this, mEditTextCaption);

            mPostLink = mEditTextUrl.getText().toString();
            mPostCaption = mEditTextCaption.getText().toString();

            // The task holds the activity weakly and works from the snapshotted values, not the
            // live fields.
            SendLinkPostTask sendLinkPostTask = new SendLinkPostTask(NewLinkPostActivity.this);
            sendLinkPostTask.execute();
        }
    };

    /**
     * Must run after setContentView so the lookups resolve in activity_new_link_post. The
     * listeners use the EditText fields only on later clicks, so binding them after the listeners
     * is fine.
     */
    public final void initUI() {
        ImageView imageView = findViewById(R.id.imageview_close);
        imageView.setOnClickListener(mImageViewCloseClickListener);

        imageView = findViewById(R.id.imageview_post);
        imageView.setOnClickListener(mImageViewPostClickListener);

        mEditTextUrl = findViewById(R.id.edittext_link);
        mEditTextCaption = findViewById(R.id.edittext_caption);

        Button button = (Button) findViewById(R.id.button_paste);
        button.setOnClickListener(mButtonPasteClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_link_post);
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseAnalytics tracker = YabbManager.getTracker();
        // getTracker can return null, and then no screen view is reported.
        if (tracker != null) {
            tracker.setCurrentScreen(this, "New Link Post Screen", null);
        }
    }

    /**
     * Static, so it keeps no implicit reference to the activity. The dialog is built with the
     * activity context at construction and shown in onPreExecute only when the activity is alive.
     */
    public static class SendLinkPostTask extends AsyncTask<Void, Void, Void> {

        public ProgressDialog mLoadingDialog;

        public WeakReference<NewLinkPostActivity> activityReference;

        public SendLinkPostTask(NewLinkPostActivity activity) {
            activityReference = new WeakReference<>(activity);
            mLoadingDialog = new ProgressDialog(activity);
        }

        @Override
        public void onCancelled() {
            try {
                // Guarded because the dialog may never have been shown or its window may already
                // be gone.
                mLoadingDialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPreExecute() {
            NewLinkPostActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                mLoadingDialog.setMessage(activity.getString(R.string.string_posting));
                mLoadingDialog.show();
            }

        }

        @Override
        public Void doInBackground(Void... params) {
            NewLinkPostActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                Connect connect = Connect.getInstance(activity);
                // Nothing returned from sendLinkPost is passed on. onPostExecute sets RESULT_OK
                // whenever the activity is still alive.
                connect.sendLinkPost(activity.mPostLink, activity.mPostCaption);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void param) {
            try {
                // Runs on the main thread. The dialog is dismissed first, then the result is set
                // and the screen closed only on a live activity.
                mLoadingDialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            NewLinkPostActivity activity = activityReference.get();
            if (activity != null && !activity.isFinishing()) {
                activity.setResult(RESULT_OK);
                activity.finish();
            }

        }
    }

}
