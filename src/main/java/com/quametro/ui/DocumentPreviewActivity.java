/*
 * Shows a chat document's name and type icon, then hands the file to another app for viewing. A
 * local fileUrl goes straight to showPreview. An http or https fileUrl is first downloaded with
 * the session's auth header, written to a cache file and unzipped into the media folder. The new
 * name is then recorded against the message, and fileUrl is repointed at the local copy before
 * showPreview runs. The open button and showPreview take the MIME type from fileName's extension,
 * not fileUrl's.
 */
package com.quametro.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.Decompress;
import com.quametro.util.FileProvider7;
import com.quametro.util.StringUtils;
import com.quametro.util.TextViewAwesome;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DocumentPreviewActivity extends CommonActionBarActivity {
    public TextView txtProgress;
    public ProgressBar progressBar;

    public String messageId;
    public String fileName;
    /**
     * Starts as the intent's path or URL and is replaced by the local media path once a download
     * has been unzipped, so later taps of btnOpen open the local copy.
     */
    public String fileUrl;

    /**
     * Hidden while a download runs and shown again only on success; after a failure it stays
     * hidden.
     */
    public ButtonAwesome btnOpen;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docmentpreview);

        messageId = getIntent().getStringExtra("messageId");
        fileName = getIntent().getStringExtra("fileName");
        fileUrl = getIntent().getStringExtra("fileUrl");
        String comment = getIntent().getStringExtra("comment");

        TextViewAwesome imgType = (TextViewAwesome) findViewById(R.id.imgType);
        StringUtils.setImageForFileType(this, imgType, fileName);

        TextView txtFileName = (TextView) findViewById(R.id.txtFileName);
        txtFileName.setText(fileName);

        txtProgress = (TextView) findViewById(R.id.txtProgress);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        btnOpen = (ButtonAwesome) findViewById(R.id.btnOpen);
        btnOpen.setOnClickListener(v -> {
            // The extension is the text after the last dot, so "report.pdf" gives "pdf". With no
            // dot, lastIndexOf returns -1, so the whole name is used as the extension.
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String mimeType = myMime.getMimeTypeFromExtension(extension);
            // An unmapped extension yields null or empty, and then no viewer is launched; a
            // cancelable dialog reports that no app was found.
            if(!TextUtils.isEmpty(mimeType)) {
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                // The read-grant flag lets the receiving app read the content URI built from the
                // file path.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                File file = new File(fileUrl);
                Uri outputFileUri = FileProvider7.getUriForFile(this, file);
                newIntent.setDataAndType(outputFileUri, mimeType);
                startActivity(newIntent);
            }
            else {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setIcon(R.drawable.yabb_logo);
                builder.setTitle(getString(R.string.string_unable_to_open));
                builder.setMessage(getString(R.string.string_unable_to_find_app));
                builder.setCancelable(true);
                builder.setPositiveButton(getResources().getString(R.string.string_ok), (dialog, which) -> {
                    try {
                        dialog.dismiss();
                    }
                    catch (RuntimeException ignored) {}
                });
                builder.create().show();
            }
        });

        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowCustomEnabled(true);
            supportActionBar.setCustomView(R.layout.actionbar_custom);//set your own
            View v = supportActionBar.getCustomView();
            TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
            txtTitle.setText(fileName);
            Space theSpacer = (Space) v.findViewById(R.id.span);
            theSpacer.setVisibility(View.VISIBLE);
        }

        // Only remote URLs are downloaded; anything else is treated as a local file path and
        // previewed at once.
        if(fileUrl.startsWith("http://")
            || fileUrl.startsWith("https://")) {
            btnOpen.setVisibility(View.GONE);
            txtProgress.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("Content-Type", "application/octet-stream");
            client.addHeader("Authorization", JabberLayer.getAuthHeader());
            client.setTimeout(60000);
            client.get(fileUrl, new AsyncHttpResponseHandler() {
                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // Percentage of bytes received: 500 of 2000 gives 500*100/2000 = 25.
                    // Multiplying before dividing keeps integer division from rounding partial
                    // progress down to zero.
                    int progress = (int) (((bytesWritten * 100) / totalSize));
                    progressBar.setProgress(progress);
                    txtProgress.setText(getString(R.string.string_start_download));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    btnOpen.setVisibility(View.VISIBLE);
                    txtProgress.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);

                    // The local name joins the URL's last segment and the display name's
                    // extension. A URL ending in abc123.zip with fileName report.pdf gives
                    // abc123.pdf. A segment with no dot, such as abc123, falls back to the part of
                    // fileName before its first dot, here report.
                    String rawUrl = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
                    String[] rawUrlArray = rawUrl.split("\\.");
                    String[] fileNameArray = fileName.split("\\.");

                    String zipfileName;
                    if(rawUrlArray.length > 1)
                        zipfileName = String.format("%s.%s", rawUrlArray[0], fileNameArray[fileNameArray.length - 1]);
                    else
                        zipfileName = fileNameArray[0];

                    File recvArchiveFile = new File(getCacheDir() + "/recvArchive.tmp");
                    if(recvArchiveFile.exists())
                        recvArchiveFile.delete();

                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(recvArchiveFile))) {
                        bos.write(responseBody);
                        bos.flush();
                    }
                    catch (IOException e){
                        // A write failure stops here: nothing is unzipped, the message record is
                        // untouched and fileUrl still holds the remote URL.
                        txtProgress.setVisibility(View.VISIBLE);
                        txtProgress.setText(getString(R.string.string_request_was_failed));
                        return;
                    }

                    String targetPath = MediaStorage.getInstance().getMediaFolder();
                    // The response body is treated as a zip archive and extracted into the media
                    // folder; getMediaPath(zipfileName) below then locates the result there.
                    Decompress decompress = new Decompress(DocumentPreviewActivity.this, recvArchiveFile, targetPath);
                    decompress.unzip();

                    //rename params
                    String params = String.format("%s,%s", fileName, zipfileName);
                    // Stores the pair "fileName,zipfileName", for example "report.pdf,abc123.pdf",
                    // against this message.
                    ChatProviderManager.setMediaName(getContentResolver(), messageId, params);

                    // From here on fileUrl is a local path, which showPreview and any later
                    // btnOpen tap both use.
                    fileUrl = MediaStorage.getInstance().getMediaPath(zipfileName);
                    showPreview();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    txtProgress.setVisibility(View.VISIBLE);
                    // Only the text changes here, so the progress bar also stays visible after a
                    // failed request.
                    txtProgress.setText(getString(R.string.string_request_was_failed));
                }
            });
        }
        else {
            showPreview();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled; only the up arrow acts, closing the screen.
        int itmeId_ = item.getItemId();
        if (itmeId_ == android.R.id.home) {
            finish();
        }
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Document Preview Screen", null);
        }
    }

    /**
     * Opens fileUrl in an external viewer chosen by the MIME type of fileName's extension. If the
     * type is unknown, or FileProvider7 returns no URI, it shows the not-supported text and
     * launches nothing.
     */
    public final void showPreview() {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String mimeType = myMime.getMimeTypeFromExtension(extension);
        if(!TextUtils.isEmpty(mimeType)) {
            File file = new File(fileUrl);
            Uri outputFileUri = FileProvider7.getUriForFile(this, file);
            if (outputFileUri == null) {
                txtProgress.setVisibility(View.VISIBLE);
                txtProgress.setText(getString(R.string.string_file_type_not_support));
                return;
            }

            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            newIntent.setDataAndType(outputFileUri, mimeType);
            startActivity(newIntent);
        }
        else {
            txtProgress.setVisibility(View.VISIBLE);
            txtProgress.setText(getString(R.string.string_file_type_not_support));
        }
    }
}
