/*
 * Uploads the local chat.db database to the server, either with a new password (set-password
 * button) or without one (migration button), through ChatMigrationManager and an async HTTP
 * handler. initUI wires the views and listeners, and fills the password field with a placeholder
 * when a password is already registered. The shared flag mPasswordChanged decides whether the
 * typed password is validated and sent or replaced by null. Each upload shows a progress dialog
 * and dismisses it in either callback; a plist reply whose errorcode is "1" then opens a
 * confirmation dialog.
 */
package com.quametro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.manager.ChatMigrationManager;
import com.quametro.manager.ColorManager;
import com.quametro.manager.YabbManager;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.plistparser.PListDict;
import com.quametro.util.plistparser.PListException;
import com.quametro.util.plistparser.PListParser;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MigrationActivity extends CommonActionBarActivity {
    public EditText mEditTextPassword;
    /**
     * Holds the digit, lowercase and uppercase patterns filled by the static block; their index
     * order fixes the codes isLegalPassword returns.
     */
    public static final Pattern[] passwordRegexes = new Pattern[3];
    /**
     * Becomes true on any edit of the password field; it is false only after initUI writes the
     * placeholder for an already registered password, which means "keep the existing password".
     */
    public boolean mPasswordChanged;

    /**
     * Checks length first (empty, then under 8 characters), then character classes only if the
     * field was edited, and finally uploads the database with the password or with null.
     */
    public View.OnClickListener mButtonSetPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String passsword = mEditTextPassword.getText().toString();
            if(passsword.length() == 0){
                Toast.makeText(MigrationActivity.this, getString(R.string.string_please_input_your_password), Toast.LENGTH_LONG).show();
                return;
            } else if(passsword.length() < 8){
                Toast.makeText(MigrationActivity.this, getString(R.string.string_password_is_too_short_please_use_more_characters), Toast.LENGTH_LONG).show();
                return;
            }
            // When the field still holds the placeholder, validation is skipped and code 0 lets
            // the upload proceed; after an edit, "abcdefgh" gives 3 (digit message) and "abcdefg1"
            // gives 1 (uppercase message).
            int errorMessageId = mPasswordChanged ? isLegalPassword(passsword) : 0;
            if(errorMessageId == 3){
                Toast.makeText(MigrationActivity.this, getString(R.string.string_should_have_at_least_one_digit), Toast.LENGTH_LONG).show();
                return;
            } else if(errorMessageId == 2){
                Toast.makeText(MigrationActivity.this, getString(R.string.string_should_have_at_least_one_english_lowercase_alphabet), Toast.LENGTH_LONG).show();
                return;
            } else if(errorMessageId == 1) {
                Toast.makeText(MigrationActivity.this, getString(R.string.string_should_have_at_least_one_uppercase_character), Toast.LENGTH_LONG).show();
                return;
            }

            // The 8-character placeholder passes both length checks above, so nulling it here is
            // what keeps it from being sent as the password.
            if(!mPasswordChanged){
                passsword = null;
            }

            final ProgressDialog mLoadingDialog  = new ProgressDialog(MigrationActivity.this);
            mLoadingDialog.setMessage(getString(R.string.string_uploading__));
            mLoadingDialog.show();
            ChatMigrationManager.getInstance(MigrationActivity.this).uploadChatDatabase(passsword, new File(String.valueOf(getDatabasePath("chat.db"))) , new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseData) {
                    try {
                        // Dismiss can throw if the dialog's window is already gone, for example
                        // when the activity finished while the request ran, so such failures are
                        // only logged.
                        mLoadingDialog.dismiss();
                    } catch(RuntimeException exception) {
                        exception.printStackTrace();
                    }
                    // Decoded with the platform default charset; an empty body counts as no
                    // answer, and nothing further is shown.
                    String responseString = new String(responseData);
                    if(responseString.length() > 0){
                        try {
                            PListDict responsePlist = (PListDict) PListParser.parse(responseString);
                            String result = responsePlist.getString("errorcode");
                            // Only errorcode "1" counts as success. It records the password as
                            // registered, so the next initUI shows the placeholder. Any other code
                            // ends silently, with the progress dialog already dismissed.
                            if(result != null && result.equals("1")){
                                ChatMigrationManager.getInstance(MigrationActivity.this).setPasswordRegistered(true);
                                try {
                                    // Building or showing the dialog can throw if the activity is
                                    // no longer valid; that exception is swallowed, and the
                                    // registered flag stays set.
                                    AlertDialog alertDialog = new AlertDialog.Builder(MigrationActivity.this).create();
                                    alertDialog.setTitle(R.string.string_all_set);
                                    alertDialog.setMessage(getResources().getString(R.string.string_password_successfully_changed));
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.string_ok),
                                            (dialog, which) -> {
                                                try {
                                                    dialog.dismiss();
                                                } catch(RuntimeException exception) {
                                                    exception.printStackTrace();
                                                }
                                            });

                                    alertDialog.show();
                                } catch(RuntimeException ignored){
                                }

                            }
                        } catch (PListException e) {
                            e.printStackTrace();
                            // A parse error's message is shown to the user directly as a long
                            // toast.
                            Toast.makeText(MigrationActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    // Network failures are logged and end with a failure toast.
                    try {
                        mLoadingDialog.dismiss();
                    } catch(RuntimeException exception) {
                        exception.printStackTrace();
                    }
                    throwable.printStackTrace();
                    Toast.makeText(MigrationActivity.this, R.string.string_request_was_failed, Toast.LENGTH_LONG).show();
                }
            });
                }
    };

    /**
     * Follows the same upload flow as the set-password listener, but sends no password, shows its
     * own success message and leaves the registered-password flag untouched.
     */
    public View.OnClickListener mButtonMigrationClickListener = view -> {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.string_uploading__));
        dialog.show();
        ChatMigrationManager.getInstance(MigrationActivity.this).uploadChatDatabase(new File(String.valueOf(getDatabasePath("chat.db"))) , new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseData) {
                try {
                    dialog.dismiss();
                } catch(RuntimeException exception){
                    exception.printStackTrace();
                }
                String responseString = new String(responseData);
                if(responseString.length() > 0){
                    try {
                        PListDict responsePlist = (PListDict) PListParser.parse(responseString);
                        String result = responsePlist.getString("errorcode");
                        if(result != null && result.equals("1")){
                            try {
                                AlertDialog alertDialog = new AlertDialog.Builder(MigrationActivity.this).create();
                                alertDialog.setTitle(R.string.string_all_set);
                                alertDialog.setMessage(getResources().getString(R.string.string_you_yabb_data_and_settings_have_been_saved));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.string_ok),
                                        (dialog, which) -> {
                                            try {
                                                dialog.dismiss();
                                            } catch(RuntimeException exception) {
                                                exception.printStackTrace();
                                            }
                                        });

                                alertDialog.show();

                            } catch(RuntimeException ignored) {}
                        }
                    } catch (PListException exception) {
                        exception.printStackTrace();
                        Toast.makeText(MigrationActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                try {
                    dialog.dismiss();
                } catch(RuntimeException exception){
                    exception.printStackTrace();
                }
                throwable.printStackTrace();
                Toast.makeText(MigrationActivity.this, R.string.string_request_was_failed, Toast.LENGTH_LONG).show();
            }
        });
    };


    /**
     * Sets the upper-cased action bar title, binds the ID field, the password field and both
     * buttons, and makes sure the user is loaded before its phone number is read.
     */
    public final void initUI() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);

            // custom action bar layout with its own title view
            actionBar.setCustomView(R.layout.actionbar_custom);
            View customView = actionBar.getCustomView();
            TextView titleView = (TextView) customView.findViewById(R.id.txtTitle);
            titleView.setText(getString(R.string.string_migration).toUpperCase());
            ((Space) customView.findViewById(R.id.span)).setVisibility(View.VISIBLE);
        }
        EditText editTextID = findViewById(R.id.textview_id);
        mEditTextPassword = findViewById(R.id.textview_password);
        // Only afterTextChanged does anything: any change, including setText from code, marks the
        // password as changed.
        mEditTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mPasswordChanged = true;
            }
        });

        // Both buttons get the same ColorManager background and the listeners defined above.
        Button mButtonSetPassword = (ButtonAwesome) findViewById(R.id.button_set_password);
        mButtonSetPassword.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
        mButtonSetPassword.setOnClickListener(mButtonSetPasswordClickListener);
        Button mButtonMigration = (ButtonAwesome) findViewById(R.id.button_migration);
        mButtonMigration.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
        mButtonMigration.setOnClickListener(mButtonMigrationClickListener);
        User user = User.get();
        // A user that is not yet registered is loaded through UserManager before its phone number
        // is put into the ID field.
        if (!user.isRegistered()){
            UserManager.load(this, user);
        }
        editTextID.setText(user.getPhone());
        // setText fires the watcher and sets mPasswordChanged to true, so the reset to false must
        // come after it. Swapping the two lines would send the placeholder as the password.
        if(ChatMigrationManager.getInstance(MigrationActivity.this).hasPasswordRegistered()){
            mEditTextPassword.setText("********");
            mPasswordChanged = false;
        }
    }

    /**
     * //0 correct
     * //1 No uppercase
     * //2 No lowercase
     * //3 No digits
     *
     */
    public int isLegalPassword(String password){
        for (int i = 0; i < passwordRegexes.length;i++){
            Matcher match = passwordRegexes[i].matcher(password);
            if(!match.matches()){
                if(i == 0){
                   return 3;
                } else if(i == 1){
                   return 2;
                } else {
                   return 1;
                }
            }
        }
        // Reached only when all three patterns match.
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration);
        initUI();
    }

    /**
     * The keyboard is hidden from the focused view's window token; with no focused view there is
     * no token, and nothing is done.
     */
    @Override
    public void hideSoftKeyboard() {
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * The up arrow hides the keyboard before finishing; every item, handled or not, is reported as
     * consumed by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                hideSoftKeyboard();
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // No screen view is recorded when YabbManager has no tracker.
        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null){
            tracker.setCurrentScreen(this, "Migration Screen", null);
        }
    }

    static{
        // matches() must cover the whole input, hence the .* around each required class. Index 0
        // (digit), 1 (lowercase) and 2 (uppercase) map to codes 3, 2 and 1.
        passwordRegexes[0] = Pattern.compile(".*\\d.*");
        passwordRegexes[1] = Pattern.compile(".*[a-z].*");
        passwordRegexes[2] = Pattern.compile(".*[A-Z].*");
    }
}
