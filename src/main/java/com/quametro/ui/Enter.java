/*
 * Entry activity that picks the app's first screen. It applies the saved dark-mode choice,
 * initialises YabbManager and sends the launching intent through onNewIntent. Share intents are
 * forwarded to ShareAvtivity, and videos over 100 MiB are rejected. Other launches may resolve a
 * Firebase dynamic link first, then startProcess opens MainActivity when a stored account and
 * credentials exist, or otherwise removes any stale account and opens AdsActivity.
 */
package com.quametro.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.quametro.R;
import com.quametro.api.LocalAccountManager;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.StickerManager;
import com.quametro.manager.YabbManager;
import com.quametro.share.ShareAvtivity;
import com.quametro.util.FileUtils;
import com.quametro.util.StringUtils;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.linphone.PushNotificationUtils;

public class Enter extends AppCompatActivity {

    public static final String LOG_TAG = Enter.class.getSimpleName();

    // variable to track deep link
    public static boolean isDeepLink = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 returning RESULT_OK goes on to the main screen; any other result
        // closes this activity.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            startMainActivity();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle b) {
        // The night mode is set before super.onCreate so the activity is built with the chosen
        // mode.
        if (YabbManager.getInstance().isDarkMode(this)){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        
        super.onCreate(b);
        setContentView(R.layout.enter);
        isDeepLink = false;
        YabbManager.getInstance().init(this);

        // The launching intent takes the same route as intents delivered later.
        onNewIntent(getIntent());

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            final String action = intent.getAction();
            final String type = intent.getType();

            if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE
                    .equals(action)) && type != null) {

                // Only video shares are size-checked. For ACTION_SEND_MULTIPLE no URI is read, so
                // fileUri stays null and multiple-video shares end here.
                if (type.startsWith("video/")) {
                    Uri fileUri = null;
                    if (Intent.ACTION_SEND.equals(action)) {
                        fileUri = intent
                                .getParcelableExtra(Intent.EXTRA_STREAM);
                    }

                    // add file size checking here
                    if (fileUri == null) {
                        finish();
                        return;
                    }

                    // The size stays 0 when the query returns no cursor, no rows, or throws, and
                    // such files pass the limit.
                    long size = 0;
                    try {
                        final String[] sizeColumn = {
                                MediaStore.Images.Media.SIZE
                        };

                        Cursor returnCursor =
                                getContentResolver().query(fileUri, sizeColumn, null, null, null);

                        if (returnCursor != null) {
                            if (returnCursor.getCount() > 0) {
                                returnCursor.moveToFirst();
                                int sizeIndex = returnCursor.getColumnIndex(sizeColumn[0]);
                                size = returnCursor.getLong(sizeIndex);
                            }
                            returnCursor.close();
                        }
                    } catch (RuntimeException e){
                        e.printStackTrace();
                    }

                    // 104857600 bytes is 100 × 1024 × 1024, that is 100 MiB; the message shows the
                    // same limit in megabytes through FileUtils.
                    if (size > 104857600L) {
                        Toast.makeText(this, String.format(getResources().getString(R.string.string_video_size_over_error),
                                FileUtils.getMegabyteFromByte(104857600L)), Toast.LENGTH_LONG)
                        .show();
                        finish();
                        return;
                    }
                }

                // The share is forwarded only when it carries extras, copying its action, type and
                // extras into the ShareAvtivity intent.
                if(intent.getExtras() != null) {

                    // start activity to share media
                    Intent shareIntent = new Intent(Enter.this, ShareAvtivity.class);
                    shareIntent.setAction(intent.getAction());
                    shareIntent.setType(intent.getType());
                    shareIntent.putExtras(intent.getExtras());
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    startActivity(shareIntent);
                    finish();
                }

                return;
            }
        }

        // When PushNotificationUtils reports it unavailable, the dynamic link lookup is skipped
        // and startup goes straight on.
        if (!PushNotificationUtils.isAvailable(this)) {
            startProcess();
            return;
        }

        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
        .addOnCompleteListener(task -> {

            // A failed link lookup still continues startup, so link errors never block the app.
            if (!task.isSuccessful()) {
                startProcess();
                return;
            }

            if (task.getResult() != null) {
                Uri deepLink = task.getResult().getLink();

                // A link whose path contains "/install/yabbout" sets the static flag and also
                // saves "deeplink" = true in default preferences, where it stays after this
                // activity ends.
                if (!TextUtils.isEmpty(deepLink.getPath()) && deepLink.getPath().contains("/install/yabbout")) {
                    isDeepLink = true;
                    SharedPreferences.Editor sharedPEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    sharedPEditor.putBoolean("deeplink", true);
                    sharedPEditor.apply();
                }
            }

            startProcess();
        });
    }

    /**
     * Unlike the main-screen path, this does not finish Enter.
     */
    public final void startAdsActivity(String message) {
        Intent intent = new Intent(this, AdsActivity.class);
        intent.putExtra("msg", message);
        startActivity(intent);
    }

    public final void startMainActivity() {
        startMainActivityWithBundle(null);
    }

    public final void startMainActivityWithBundle(Bundle b) {
        Intent intent = new Intent(this, MainActivity.class);
        // Extras from the bundle are added after "noneed_login", so a bundle entry with that key
        // replaces it.
        intent.putExtra("noneed_login", true);
        if (b != null) {
            intent.putExtras(b);
        }

        // NEW_TASK with CLEAR_TASK makes MainActivity the root of a fresh task, removing Enter and
        // anything else below it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * A stored session needs all three: an existing account, a non-empty "phone" preference and a
     * non-empty "pass" preference. With one, the user is loaded when not registered, Jabber logs
     * in if not connected and the user id is non-empty, and the original extras go to
     * MainActivity. Otherwise any leftover account is removed asynchronously and AdsActivity opens
     * with the "msg" extra, which defaults to "". The sticker pack is prepared in both cases; an
     * IOException from it is only printed.
     */
    public final void startProcess() {

        String message = "";

        Bundle b = getIntent().getExtras();
        if(b != null) {
            message = b.getString("msg", "");
        }

        // get shared preferences
        SharedPreferences savedStuff = PreferenceManager.getDefaultSharedPreferences(this);
        String currentUserId = savedStuff.getString("phone", "");
        String userPassword = savedStuff.getString("pass", "");

        // get current account
        Account currentAccount = LocalAccountManager.getExistingAccount(this);
        if (currentAccount != null && !TextUtils.isEmpty(currentUserId) && !TextUtils.isEmpty(userPassword)) {
            User currentUser = User.get();

            if (!currentUser.isRegistered()) {
                UserManager.load(this, currentUser);
            }

            // go to already login
            if (!JabberLayer.getInstance().isConnected() && StringUtils.isNotEmpty(currentUser.getId())) {
                JabberLayer.getInstance().login(this, currentUser.getId(), currentUser.getPass());
            }
            startMainActivityWithBundle(getIntent().getExtras());

        } else {

            // if an account exists but there is no user id or password (invalid)
            // remove the existing account
            if(currentAccount != null) {
                AccountManager.get(this).removeAccount(currentAccount, mAccountRemoveCallback, null);
            }

            startAdsActivity(message);
        }

        // prepare sticker pack
        try {
            StickerManager.getInstance(this).prepareStickerPack(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Called when the removal request completes; the task then reads the result off the main
     * thread, since AccountManagerFuture.getResult blocks.
     */
    public AccountManagerCallback<Boolean> mAccountRemoveCallback = future -> new AwaitAccountRemovalTask(future).execute();

    public static class AwaitAccountRemovalTask extends AsyncTask<Void, Throwable, Boolean> {

        public AccountManagerFuture<Boolean> future;

        public AwaitAccountRemovalTask(AccountManagerFuture<Boolean> future) {
            this.future = future;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                // Waits at most 5 seconds. Any exception, such as a timeout or cancellation, is
                // published so it is logged on the main thread, and the result stays false.
                // Nothing acts on the final result.
                result = future.getResult(5, TimeUnit.SECONDS);
            } catch (Exception exception) {
                publishProgress(exception);
            }
            return result;
        }

        @Override
        public void onProgressUpdate(Throwable... throwables) {
            Log.wtf(LOG_TAG, "Could not remove an existing account", throwables[0]);
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {

        }
    }

}
