/*
 * Dialer screen with a number field fed by a numpad and erase button, a country label taken from
 * the number's international prefix, and a call button. The TextWatcher looks up up to four digits
 * after "+" to find a region code and country name and updates the label. Tapping the label opens
 * SelectCountryActivity; its result is kept in mData and applied in onResume, which resets the
 * field to "+" plus the chosen dialing code. Pressing call with more than four characters puts the
 * number in international form and starts CallActivity in dialer mode. A shorter entry can instead
 * be refilled from an outgoing call log.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.manager.YabbManager;
import com.quametro.ui.views.AddressAware;
import com.quametro.ui.views.AddressText;
import com.quametro.ui.views.EraseButton;
import com.quametro.util.PhoneNumberIsoUtils;
import com.quametro.util.VersionUtils;

import java.util.Locale;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;

public class DialerActivity extends CommonActionBarActivity implements View.OnClickListener {
    /**
     * Holds the most recently created dialer screen; it is cleared when that screen is destroyed.
     */
    public static DialerActivity instance;

    public AddressText mAddress;
    public ImageButton mCall;
    public TextView txtCountryName;
    /**
     * Edit position at which a country was last matched, or the chosen code's length after
     * picking; -1 until any match. The watcher compares it against deletions to decide when the
     * label should fall back to unknown.
     */
    public int gotPosition = -1;
    /**
     * Country picker result; onResume reapplies it on every resume until a placed call clears it.
     */
    public Intent mData = null;
    public String mCountry;
    public String mDDCode;
    public String mCCCode;

    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any text not starting with "+" hides the label, which also disables the picker tap.
            if (!s.toString().startsWith("+")) {
                txtCountryName.setVisibility(View.GONE);
                return;
            }

            txtCountryName.setVisibility(View.VISIBLE);
            String text = s.toString();
            if (text.length() == 1 && text.equals("+")) {
                /* just "+" has sign was entered */
                txtCountryName.setText(R.string.string_unknown);
                return;
            }

            // After the "+" is dropped, more than four digits stop further lookups, so "+4420" is
            // still looked up while "+44207" keeps the previous label.
            text = text.substring(1);
            if (text.length() > 4) return;

            mCCCode = PhoneNumberIsoUtils.getCountryCodeFromNumber(text);
            // An empty result and "ZZ" both count as no match.
            if (TextUtils.isEmpty(mCCCode) || mCCCode.equals("ZZ")) {
                // The label resets only when characters were removed before the matched position.
                // With gotPosition 2, deleting one character at start 2 gives |2 - 1| = 1, below
                // 2, so it shows unknown. Any other failed lookup leaves the label as it was.
                if (before > 0) {
                    if (Math.abs(start - before) < gotPosition) {
                        txtCountryName.setText(R.string.string_unknown);
                        return;
                    }
                }

                return;
            }

            mCountry = PhoneNumberIsoUtils.getCountryNameFromCountryCode(mCCCode);

            if (!TextUtils.isEmpty(mCountry)) {
                // For typing, before is 0, so this records the edit index; typing the second digit
                // of "+44" gives start 2 and gotPosition 2.
                gotPosition = Math.abs(start - before);

                mDDCode = PhoneNumberIsoUtils.getNddCodeFromCountryCode(mCCCode);
                txtCountryName.setText(mCountry);

            } else txtCountryName.setText(R.string.string_unknown);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        setContentView(R.layout.activity_dialer);

        showActionBar(false);

        mAddress = (AddressText) findViewById(R.id.address);

        EraseButton erase = (EraseButton) findViewById(R.id.erase);
        erase.setAddressWidget(mAddress);

        ConstraintLayout layoutCountry = (ConstraintLayout) findViewById(R.id.layoutCountryName);
        // The picker opens only while the label is visible, meaning the number starts with "+".
        // The current values are passed so the picker can start from them, and request code 1 is
        // matched in onActivityResult.
        layoutCountry.setOnClickListener(view -> {
            if (txtCountryName.getVisibility() != View.VISIBLE) return;

            Intent intent = new Intent(DialerActivity.this, SelectCountryActivity.class);
            intent.putExtra("country", mCountry);
            intent.putExtra("idd", mDDCode);
            intent.putExtra("ccode", mCCCode);
            startActivityForResult(intent, 1);
        });

        txtCountryName = (TextView) findViewById(R.id.txtCountryName);
        txtCountryName.setVisibility(View.VISIBLE);

        mCall = (ImageButton) findViewById(R.id.call);
        mCall.setOnClickListener(this);

        AddressAware numpad = (AddressAware) findViewById(R.id.numpad);
        // The numpad is wired only if the layout contains it.
        if (numpad != null) numpad.setAddressWidget(mAddress);

        // The watcher is attached after txtCountryName is assigned, because it writes to that view
        // on every change.
        mAddress.setOnTextChangeListener(textWatcher);
    }

    @Override
    public void onDestroy() {
        // Clears only when this object is still the stored one, so a newer screen's reference is
        // not wiped.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 1) {
            // A cancelled picker leaves any earlier mData in place.
            if (resultCode == Activity.RESULT_OK) mData = intent;
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onResume() {
        super.onResume();

        // Without a picked country the field is reset to "+" plus the default code on every
        // resume, discarding typed digits; the watcher then updates the label.
        if (mData == null) {
            mDDCode = getDefaultCountryCode();
            mAddress.setText("+" + mDDCode);
            if (mAddress.getText() != null) mAddress.setSelection(mAddress.getText().toString().length());
        } else {
            mCountry = mData.getStringExtra("country");
            mDDCode = mData.getStringExtra("idd");
            mCCCode = mData.getStringExtra("ccode");
            gotPosition = mDDCode.length();

            // The watcher is detached while setting the text so a lookup cannot overwrite the
            // picked country name, then reattached.
            mAddress.setOnTextChangeListener(null);
            mAddress.setText("+" + mDDCode);
            txtCountryName.setText(mCountry);
            if (mAddress.getText() != null) mAddress.setSelection(mAddress.getText().toString().length());
            mAddress.setOnTextChangeListener(textWatcher);
        }

        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) tracker.setCurrentScreen(this, "Dialer Screen", null);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onClick(View view) {
        if (mCall == view) {
            Editable editable = mAddress.getText();
            // Entries of four characters or fewer fall through to the redial branch.
            if (editable != null && mAddress.getText().toString().length() > 4) {
                String number = mAddress.getText().toString();
                // A number without "+" gets the dialing code from the ISO info or the locale
                // country. Long.valueOf drops leading zeros, so "0123456" with code "44" becomes
                // "+44123456".
                if (!number.startsWith("+")) {
                    String ddCode = "";
                    PhoneNumberIsoUtils.IsoInfo isoInfo = PhoneNumberIsoUtils.getIsoInfo(this);
                    if (isoInfo != null) ddCode = isoInfo.idd;
                    if (TextUtils.isEmpty(ddCode)) {
                        String country;
                        if (VersionUtils.hasNougat()) country = getResources().getConfiguration().getLocales().get(0).getCountry();
                        else country = getResources().getConfiguration().locale.getCountry();
                        ddCode = PhoneNumberIsoUtils.getNdd(country);
                    }
                    try {
                        number = "+" + ddCode + String.format(Locale.ROOT, "%d", Long.valueOf(number));
                    } catch (NumberFormatException e) {
                        return;
                    }
                }

                if (!PhoneNumberIsoUtils.isPhoneNumberValid(number)) return;

                Intent intent = new Intent(view.getContext(), CallActivity.class);
                intent.putExtra("dialerMode", true);
                // The same international number is sent as both phone and username.
                intent.putExtra("phone", number);
                intent.putExtra("username", number);
                startActivity(intent);

                // Clearing mData makes the next resume fall back to the default code.
                mAddress.getEditableText().clear();
                mData = null;
            } else {
                try {
                    final Core core = LinphoneManager.getCore();
                    if (core == null) return;

                    // Redial runs only with this preference on, and it takes the first outgoing
                    // entry in the order getCallLogs returns.
                    if (LinphonePreferences.instance().isBisFeatureEnabled()) {
                        CallLog lastOutgoingCallLog = null;

                        for (final CallLog callLog : core.getCallLogs()) {
                            if (callLog.getDir() != Call.Dir.Outgoing) continue;

                            lastOutgoingCallLog = callLog;
                            break;
                        }

                        if (lastOutgoingCallLog == null) return;

                        mAddress.getEditableText().clear();

                        String number;
                        ProxyConfig dContact = LinphonePreferences.dialerPrxCfg;
                        // Calls to the dialer proxy's domain show only the username; all others
                        // show the full URI.
                        if (dContact != null && lastOutgoingCallLog.getToAddress().getDomain().equals(dContact.getDomain())) {
                            number = lastOutgoingCallLog.getToAddress().getUsername();
                        } else number = lastOutgoingCallLog.getToAddress().asStringUriOnly();

                        // The text is replaced once per character, so the change listener fires
                        // for each growing prefix, with the cursor moved to the end before each
                        // step.
                        StringBuilder builder = new StringBuilder(mAddress.getText().toString());
                        for (int i = 0; i < number.length(); i++) {
                            mAddress.setSelection(builder.length());
                            builder.append(number.charAt(i));
                            mAddress.setText(builder);
                        }

                        mAddress.setSelection(builder.length());
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the dialing code from the ISO info, or else the one mapped from the upper-cased
     * locale country; onResume puts it straight after "+".
     */
    public final String getDefaultCountryCode() {
        String ddCode = null;
        PhoneNumberIsoUtils.IsoInfo isoInfo = PhoneNumberIsoUtils.getIsoInfo(this);
        if (isoInfo != null) ddCode = isoInfo.idd;
        if (TextUtils.isEmpty(ddCode)) {
            String country;
            if (VersionUtils.hasNougat()) country = getResources().getConfiguration().getLocales().get(0).getCountry();
            else country = getResources().getConfiguration().locale.getCountry();
            ddCode = PhoneNumberIsoUtils.getNddCodeFromCountryCode(country.toUpperCase());
        }

        return ddCode;
    }
}
