/*
 * Builds the About screen: the app's version, two tappable HTML links, and the current user's
 * linked phone, email, Facebook and Google details, all set up once in onCreate. The user's data
 * is loaded first when the shared User is not registered yet, and each account line is filled only
 * when its value is non-empty. The action bar's home arrow closes the screen, and every resume
 * reports the screen name to the analytics tracker when one is available.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.manager.SettingManager;
import com.quametro.manager.YabbManager;
import com.quametro.util.StringUtils;

public class AboutActivity extends CommonActionBarActivity {

    public TextView tvEmail;

    public TextView tvGoogle;

    public TextView tvFacebook;

    public TextView tvPhoneNumber;

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Version
        try {
            // Flags 0 read only basic info for this app's own package; on NameNotFoundException
            // the trace is printed and the version text keeps whatever the layout holds. Example:
            // versionName "2.3" and versionCode 45 give "<version label> 2.3 (A45)".
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView textVersion = (TextView) findViewById(R.id.text_version);
            textVersion.setText(getResources().getString(R.string.string_yabb_version) + " " + pInfo.versionName + " (A" + pInfo.versionCode + ")");
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Use <a> HTML tag for native app link.
        TextView text = (TextView) findViewById(R.id.text_link);
        // Without LinkMovementMethod the anchors from Html.fromHtml would render as links but taps
        // would not open them.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setText(Html.fromHtml(
                String.format("<a href='%s'>%s</a>", "https://www.messenger.example/terms-and-privacy", getString(R.string.string_terms_and_privacy_link))
                        + " & "
                        + String.format("<a href='%s'>%s</a>", "https://www.messenger.example/licenses", getString(R.string.string_license))
        ));

        tvPhoneNumber = (TextView)findViewById(R.id.tv_phonenumber);
        tvEmail = (TextView)findViewById(R.id.tv_email);
        tvGoogle = (TextView)findViewById(R.id.tv_google);
        tvFacebook = (TextView)findViewById(R.id.tv_facebook);

        // The load must happen before the getters below, otherwise an unregistered user would show
        // none of the account lines.
        User user = User.get();
        if (!user.isRegistered()) {
            // Load the user's data if it is not registered yet.
            UserManager.load(this, user);
        }

        // The stored number gets a leading "+", so "4412345" shows as "<label>: +4412345". Unlike
        // the other lines, visibility is not changed here, so it comes from the layout.
        if(!TextUtils.isEmpty(user.getMyPhone())) {
            tvPhoneNumber.setText(String.format("%s: +%s", getResources().getString(R.string.string_phone_number), user.getMyPhone()));
        }

        if(StringUtils.isNotEmpty(user.getEmail()) ) {

            tvEmail.setVisibility(View.VISIBLE);
            tvEmail.setText(String.format("%s: %s", getResources().getString(R.string.string_email), user.getEmail()));
        }

        // Both conditions must hold: the user has a Facebook id and a Facebook email is saved in
        // SettingManager; the email shown comes from settings, not from User.
        if(StringUtils.isNotEmpty(user.getFbid())) {
            String facebookEmail = SettingManager.getInstance(getBaseContext()).getFacebookEmail();

            if(StringUtils.isNotEmpty(facebookEmail)) {
                tvFacebook.setVisibility(View.VISIBLE);
                tvFacebook.setText(String.format("%s: %s", getResources().getString(R.string.string_facebook), facebookEmail));
            }

        }

        // Same rule as the Facebook line, using the Google id and the saved Google email.
        if(StringUtils.isNotEmpty(user.getGgid())) {
            String googlePlusEmail = SettingManager.getInstance(getBaseContext()).getGooglePlusEmail();

            if(StringUtils.isNotEmpty(googlePlusEmail)) {
                tvGoogle.setVisibility(View.VISIBLE);
                tvGoogle.setText(String.format("%s: %s", getResources().getString(R.string.string_google_plus), googlePlusEmail));
            }

        }

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);

            actionbar.setCustomView(R.layout.actionbar_custom);
            View v = actionbar.getCustomView();

            ((TextView) v.findViewById(R.id.txtTitle)).setText(getString(R.string.string_about_yabb).toUpperCase());
            ((Space) v.findViewById(R.id.span)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // Handle action bar item clicks here.
        // Only the home arrow acts, closing the screen; true is returned for every item, marking
        // all as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // getTracker may return null, in which case no screen is reported.
        FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setCurrentScreen(this, "About Screen",null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
