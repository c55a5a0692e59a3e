/*
 * Shows the app's settings screen from an XML preference layout and keeps its switches in step
 * with the default shared preferences. onCreate loads the layout, wires the click handlers and
 * copies stored values into the switches. onResume re-applies the background color and the
 * dark-mode tint of each custom switch. The mute switch and the resolution entry open dialogs that
 * write their choices (a mute end time, image and video sizes) straight to the shared preferences,
 * and each completed mute change starts an UpdatePrefsTask. While a mute is active, the in-app
 * sound, in-app vibrate and push switches are disabled.
 */
package com.quametro.ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatDelegate;

import com.quametro.R;
import com.quametro.manager.ColorManager;
import com.quametro.manager.YabbManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.ui.FriendsBlockedActivity;
import com.quametro.ui.FriendsHiddenActivity;
import com.quametro.ui.SelectColorActivity;
import com.quametro.ui.views.CustomSwitchPreference;
import com.quametro.util.DateTimeUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

import me.drakeet.materialdialog.MaterialDialog;

public class MyPreferenceFragment extends PreferenceFragment {

    /**
     * Created once in onCreate and reused by selectResolution, which gives it a newly inflated
     * view on each call; the OK button in that view dismisses it.
     */
    public MaterialDialog mMaterialDialog;

    /**
     * Calls InteractorServiceHelper.updatePrefs off the main thread; onMutePreferenceClick starts
     * one after every completed mute or unmute.
     */
    public static class UpdatePrefsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Weak, so a pending task does not keep a closed fragment from being collected;
         * doInBackground returns early once the reference is cleared.
         */
        public WeakReference<MyPreferenceFragment> activityReference;

        public UpdatePrefsTask(MyPreferenceFragment context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public Void doInBackground(Void... voids) {

            MyPreferenceFragment fragment = activityReference.get();
            // If the fragment is already gone, nothing is sent and the new mute state stays only
            // in the local preferences.
            if (fragment == null) return null;

            // The helper is built from the fragment's current activity on the background thread.
            InteractorServiceHelper interactorServiceHelper = new InteractorServiceHelper(fragment.getActivity());
            interactorServiceHelper.updatePrefs();
            return null;
        }
    }

    /**
     * The key must name a CustomSwitchPreference in the settings layout, or the cast fails. The
     * switch is passed the current dark-mode flag so its colors can follow the theme.
     */
    public final void changeWitchColor(String prefName){
        CustomSwitchPreference pref = (CustomSwitchPreference) findPreference(prefName);
        boolean darkTheme = YabbManager.getInstance().isDarkMode(getActivity());
        pref.setThemeColor(darkTheme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before every findPreference call below, because they all look up keys defined
        // in this layout.
        addPreferencesFromResource(R.xml.settings);

        mMaterialDialog = new MaterialDialog(getActivity());
        // A tap outside the resolution dialog closes it without saving, because only its OK button
        // writes values.
        mMaterialDialog.setCanceledOnTouchOutside(true);

        Preference pref = findPreference("change_color");
        // In dark mode no click listener is attached here, so tapping the color entry opens
        // nothing.
        if (false == YabbManager.getInstance().isDarkMode(getActivity())){
            pref.setOnPreferenceClickListener(preference -> {
                Intent myIntent = new Intent(getActivity() , SelectColorActivity.class);
                getActivity().startActivity(myIntent);
                return true;
            });
        }

        // Opens the shared MaterialDialog through selectResolution instead of a new screen.
        Preference preferenceImageResolution = findPreference("change_resolution");
        preferenceImageResolution.setOnPreferenceClickListener(preference -> {
            selectResolution();
            return true;
        });

        CustomSwitchPreference pref1 = (CustomSwitchPreference) findPreference("enable-mute-setting");
        // Returning true marks the click as handled; onMutePreferenceClick settles the switch's
        // final checked state through its dialogs.
        pref1.setOnPreferenceClickListener(preference -> {
            onMutePreferenceClick(preference);
            return true;
        });

        // The hidden and blocked friend entries only start their own activities and store nothing
        // here.
        Preference preference_hidden_friends = findPreference("hidden_friends");
        preference_hidden_friends.setOnPreferenceClickListener(preference -> {
            Intent myIntent = new Intent(getActivity() , FriendsHiddenActivity.class);
            getActivity().startActivity(myIntent);
            return true;
        });

        Preference preference_blocked_friends = findPreference("blocked_friends");
        preference_blocked_friends.setOnPreferenceClickListener(preference -> {
            Intent myIntent = new Intent(getActivity() , FriendsBlockedActivity.class);
            getActivity().startActivity(myIntent);
            return true;
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The mute's end time in epoch milliseconds, and 0 means not muted.
        long mute_until = prefs.getLong("mute_setting", 0);
        // Each flag falls back to true when it was never stored, so on first use every one of
        // these switches shows as on.
        boolean enable_sound = prefs.getBoolean("enable-inapp-sound", true);
        boolean enable_vibrate = prefs.getBoolean("enable-inapp-vibrate", true);
        boolean enable_push_notification = prefs.getBoolean("enable-push-notification", true);

        boolean show_notification_on_status_bar = prefs.getBoolean("push_notification", true);
        boolean show_notification_on_status_bar1 = prefs.getBoolean("push_notification1", true);
        boolean show_notification_on_status_bar2 = prefs.getBoolean("push_notification2", true);

        boolean allow_private_message = prefs.getBoolean("allow_private_message", true);
        boolean allow_audio_call = prefs.getBoolean("allow_audio_call", true);
        boolean allow_video_call = prefs.getBoolean("allow_video_call", true);

        boolean enable_photo_autosave = prefs.getBoolean("enable-photo_autosave", true);

        CustomSwitchPreference prefDarkTheme = (CustomSwitchPreference) findPreference("enable-dark-theme");
        // Reads the switch when it is clicked and applies the matching app-wide night mode at
        // once.
        prefDarkTheme.setOnPreferenceClickListener(preference -> {
            // 2 = night mode on, 1 = night mode off
            AppCompatDelegate.setDefaultNightMode(prefDarkTheme.isChecked() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
            return true;
        });

        // Declared as SwitchPreference but cast from CustomSwitchPreference, so the layout must
        // use the custom type for these keys as well.
        SwitchPreference prefEnableInAppSound = (CustomSwitchPreference) findPreference("enable-inapp-sound");
        prefEnableInAppSound.setChecked(enable_sound);
        SwitchPreference prefEnableInAppVibrate = (CustomSwitchPreference) findPreference("enable-inapp-vibrate");
        prefEnableInAppVibrate.setChecked(enable_vibrate);
        SwitchPreference prefEnablePush = (CustomSwitchPreference) findPreference("enable-push-notification");
        prefEnablePush.setChecked(enable_push_notification);

        CustomSwitchPreference prefEnablePhotoAutoSave = (CustomSwitchPreference) findPreference("enable-photo_autosave");
        prefEnablePhotoAutoSave.setChecked(enable_photo_autosave);

        // Any positive stored value counts as muted, even a time already past; in this class only
        // the unmute confirmation writes 0 back.
        if (mute_until > 0) {
            // The end time is shown in the pattern yyyy/MM/dd HH:mm, the same format the mute
            // dialog buttons use.
            String until_string = DateTimeUtils.convertMillisToFormat(mute_until, "yyyy/MM/dd HH:mm");

            pref1.setSummary(String.format(Locale.getDefault(), "%s until %s",
                    getResources().getString(R.string.string_mute), until_string));
            prefEnableInAppSound.setEnabled(false);
            prefEnableInAppVibrate.setEnabled(false);
            prefEnablePush.setEnabled(false);
        } else {
            // The not-muted state clears the summary and re-enables the three switches, mirroring
            // what the unmute confirmation does.
            pref1.setSummary("");
            prefEnableInAppSound.setEnabled(true);
            prefEnableInAppVibrate.setEnabled(true);
            prefEnablePush.setEnabled(true);
        }

        // The three status-bar notification switches and the three allow switches only have their
        // stored values restored here; no listener is attached.
        CustomSwitchPreference pref2 = (CustomSwitchPreference) findPreference("push_notification");
        pref2.setChecked(show_notification_on_status_bar);
        CustomSwitchPreference pref3 = (CustomSwitchPreference) findPreference("push_notification1");
        pref3.setChecked(show_notification_on_status_bar1);
        CustomSwitchPreference pref4 = (CustomSwitchPreference) findPreference("push_notification2");
        pref4.setChecked(show_notification_on_status_bar2);

        CustomSwitchPreference pref5 = (CustomSwitchPreference) findPreference("allow_private_message");
        pref5.setChecked(allow_private_message);
        CustomSwitchPreference pref6 = (CustomSwitchPreference) findPreference("allow_audio_call");
        pref6.setChecked(allow_audio_call);
        CustomSwitchPreference pref7 = (CustomSwitchPreference) findPreference("allow_video_call");
        pref7.setChecked(allow_video_call);

        // Set options menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base PreferenceFragment builds the list view, and it is tinted with the background
        // color of the current color index if it exists.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        int colorIndex = ColorManager.getInstance().getColorIndex();
        if (view != null) {
            view.setBackgroundColor(ColorManager.getInstance().getBackgroundColor(colorIndex));
        }

        return view;
    }

    /**
     * Two paths chosen by the stored end time: with a mute active it asks to unmute, otherwise it
     * offers four fixed durations. Every completed path writes mute_setting, sets the summary and
     * the three dependent switches using the same rules as onCreate, and starts an
     * UpdatePrefsTask. Cancelling either dialog only resets the switch's checked state.
     */
    public final void onMutePreferenceClick(Preference preference) {

        CustomSwitchPreference pref = (CustomSwitchPreference) preference;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        long mute_until = prefs.getLong("mute_setting", 0);

        if (mute_until > 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.string_unmute));
            builder.setIcon(R.drawable.ic_logo);

            // Backing out of the unmute dialog leaves the switch checked, because the mute is
            // still stored.
            builder.setOnCancelListener(dialog -> pref.setChecked(true));

            builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {

                SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs1.edit();
                // Writes 0, the not-muted value that onCreate and this method test for.
                editor.putLong("mute_setting", 0);
                editor.apply();

                pref.setSummary("");
                pref.setChecked(false);

                // The three dependent switches are looked up again inside the handler, because the
                // ones from onCreate are local variables there.
                SwitchPreference prefEnableInAppSound = (CustomSwitchPreference) findPreference("enable-inapp-sound");
                SwitchPreference prefEnableInAppVibrate = (CustomSwitchPreference) findPreference("enable-inapp-vibrate");
                SwitchPreference prefEnablePush = (CustomSwitchPreference) findPreference("enable-push-notification");
                prefEnableInAppSound.setEnabled(true);
                prefEnableInAppVibrate.setEnabled(true);
                prefEnablePush.setEnabled(true);

                // Here this is the fragment, because a lambda does not rebind it. The thread-pool
                // executor runs the task alongside other AsyncTasks instead of in the default
                // serial queue.
                UpdatePrefsTask asyncTask = new UpdatePrefsTask(this);
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // A RuntimeException from dismiss is only printed, so the state saved above
                // stands.
                try {
                    dialog.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });

            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                // Cancel keeps the mute and leaves the switch checked, just like backing out of
                // the dialog.
                pref.setChecked(true);
                try {
                    dialog.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        @SuppressLint("InflateParams") View promptView = layoutInflater.inflate(R.layout.dialog_group_mute, null);

        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_logo)
                .setView(promptView)
                .setTitle(R.string.string_mute_dialog_title)
                .create();
        // Dismissing the duration dialog without a choice leaves the switch off, which matches the
        // 0 that is still stored.
        dlg.setOnCancelListener(dialog -> pref.setChecked(false));

        Button btn_eight_hour = promptView.findViewById(R.id.btnEightHour);
        btn_eight_hour.setOnClickListener(v -> {

            long millis = System.currentTimeMillis();
            // Adds 8 × 60 × 60 × 1000 = 28,800,000 ms to the current time; the product stays well
            // inside int range.
            long until = millis + 8 * 60 * 60 * 1000;
            String until_string = DateTimeUtils.convertMillisToFormat(until, "yyyy/MM/dd HH:mm");

            SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs1.edit();
            // Stores the absolute end time in epoch milliseconds, so onCreate can later show it
            // without knowing which button set it.
            editor.putLong("mute_setting", until);
            editor.apply();
            pref.setSummary(String.format(Locale.getDefault(), "%s until %s",
                    getResources().getString(R.string.string_mute), until_string));
            pref.setChecked(true);

            // Disables the same three switches that onCreate disables for a stored mute.
            SwitchPreference prefEnableInAppSound = (CustomSwitchPreference) findPreference("enable-inapp-sound");
            SwitchPreference prefEnableInAppVibrate = (CustomSwitchPreference) findPreference("enable-inapp-vibrate");
            SwitchPreference prefEnablePush = (CustomSwitchPreference) findPreference("enable-push-notification");
            prefEnableInAppSound.setEnabled(false);
            prefEnableInAppVibrate.setEnabled(false);
            prefEnablePush.setEnabled(false);

            UpdatePrefsTask asyncTask = new UpdatePrefsTask(this);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            try {
                dlg.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });

        Button btn_one_week = promptView.findViewById(R.id.btnOneWeek);
        btn_one_week.setOnClickListener(v -> {

            long millis = System.currentTimeMillis();
            // Adds 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, computed in int arithmetic and still
            // under the int limit of 2,147,483,647.
            long until = millis + 7 * 24 * 60 * 60 * 1000;
            String until_string = DateTimeUtils.convertMillisToFormat(until, "yyyy/MM/dd HH:mm");

            SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs1.edit();
            editor.putLong("mute_setting", until);
            editor.apply();
            pref.setSummary(String.format(Locale.getDefault(), "%s until %s",
                    getResources().getString(R.string.string_mute), until_string));
            pref.setChecked(true);

            SwitchPreference prefEnableInAppSound = (CustomSwitchPreference) findPreference("enable-inapp-sound");
            SwitchPreference prefEnableInAppVibrate = (CustomSwitchPreference) findPreference("enable-inapp-vibrate");
            SwitchPreference prefEnablePush = (CustomSwitchPreference) findPreference("enable-push-notification");
            prefEnableInAppSound.setEnabled(false);
            prefEnableInAppVibrate.setEnabled(false);
            prefEnablePush.setEnabled(false);

            UpdatePrefsTask asyncTask = new UpdatePrefsTask(this);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            try {
                dlg.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });

        Button btn_one_month = promptView.findViewById(R.id.btnOneMonth);
        btn_one_month.setOnClickListener(v -> {

            Calendar cal = Calendar.getInstance();
            // Gets the length of the current calendar month, for example 31 in a 31-day month or
            // 28 in a common February.
            int amount = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

            long millis = System.currentTimeMillis();
            // For 31 days the total is 2,678,400,000 ms, which is above the int limit. The L on
            // 1000 makes the last multiplication long; 31 × 86,400 = 2,678,400 is still computed
            // as int first.
            long until = millis + amount * 24 * 60 * 60 * 1000L;
            String until_string = DateTimeUtils.convertMillisToFormat(until, "yyyy/MM/dd HH:mm");

            SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs1.edit();
            editor.putLong("mute_setting", until);
            editor.apply();
            pref.setSummary(String.format(Locale.getDefault(), "%s until %s",
                    getResources().getString(R.string.string_mute), until_string));
            pref.setChecked(true);

            SwitchPreference prefEnableInAppSound = (CustomSwitchPreference) findPreference("enable-inapp-sound");
            SwitchPreference prefEnableInAppVibrate = (CustomSwitchPreference) findPreference("enable-inapp-vibrate");
            SwitchPreference prefEnablePush = (CustomSwitchPreference) findPreference("enable-push-notification");
            prefEnableInAppSound.setEnabled(false);
            prefEnableInAppVibrate.setEnabled(false);
            prefEnablePush.setEnabled(false);

            UpdatePrefsTask asyncTask = new UpdatePrefsTask(this);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            try {
                dlg.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });

        Button btn_one_year = promptView.findViewById(R.id.btnOneYear);
        btn_one_year.setOnClickListener(v -> {

            Calendar cal = Calendar.getInstance();
            // Gets the number of days in the current year, 365 or 366.
            int amount = cal.getActualMaximum(Calendar.DAY_OF_YEAR);

            long millis = System.currentTimeMillis();
            // For 366 days the total is 31,622,400,000 ms, which fits only because the final
            // multiplication is long.
            long until = millis + amount * 24 * 60 * 60 * 1000L;
            String until_string = DateTimeUtils.convertMillisToFormat(until, "yyyy/MM/dd HH:mm");

            SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs1.edit();
            editor.putLong("mute_setting", until);
            editor.apply();
            pref.setSummary(String.format(Locale.getDefault(), "%s until %s",
                    getResources().getString(R.string.string_mute), until_string));
            pref.setChecked(true);

            SwitchPreference prefEnableInAppSound = (CustomSwitchPreference) findPreference("enable-inapp-sound");
            SwitchPreference prefEnableInAppVibrate = (CustomSwitchPreference) findPreference("enable-inapp-vibrate");
            SwitchPreference prefEnablePush = (CustomSwitchPreference) findPreference("enable-push-notification");
            prefEnableInAppSound.setEnabled(false);
            prefEnableInAppVibrate.setEnabled(false);
            prefEnablePush.setEnabled(false);

            UpdatePrefsTask asyncTask = new UpdatePrefsTask(this);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            try {
                dlg.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });

        // The dialog is shown only after all four buttons are wired; each button dismisses the
        // dialog itself after saving.
        dlg.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume, so a color chosen in SelectColorActivity is applied when the
        // user returns here.
        int colorIndex = ColorManager.getInstance().getColorIndex();
        if (getView() != null) {
            getView().setBackgroundColor(ColorManager.getInstance().getBackgroundColor(colorIndex));
        }

        // Each key must be a CustomSwitchPreference in the settings layout, because
        // changeWitchColor casts it; a new themed switch needs its own call here to follow dark
        // mode.
        changeWitchColor("enable-quick-reply-popup");
        changeWitchColor("unlock-on-push-message");
        changeWitchColor("enable-send-seen");
        changeWitchColor("enable-message-status");
        changeWitchColor("enable-send-keyboard");
        changeWitchColor("enable-mute-setting");
        changeWitchColor("enable-inapp-sound");
        changeWitchColor("enable-inapp-vibrate");
        changeWitchColor("enable-push-notification");
        changeWitchColor("enable-photo_autosave");
        changeWitchColor("enable-dark-theme");
        changeWitchColor("push_notification");
        changeWitchColor("push_notification1");
        changeWitchColor("push_notification2");
        changeWitchColor("allow_private_message");
        changeWitchColor("allow_audio_call");
        changeWitchColor("allow_video_call");
    }

    /**
     * Fills the shared MaterialDialog with an image-size radio group and a video-size radio group,
     * preselects the stored values and saves the checked ones on OK.
     */
    public final void selectResolution() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams") View promptView = layoutInflater.inflate(R.layout.dialog_select_resolution, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stored image sizes are 800, 1024 or -1, and the default 800 selects the first button. A
        // stored value outside these three leaves the group with nothing checked.
        int leaf_image_resolution = prefs.getInt("image_resolution", 800);
        RadioGroup imageGroup = (RadioGroup) promptView.findViewById(R.id.imageGroup);
        // All four entries carry the selected toolbar color, so the radio buttons get the same
        // tint whatever their enabled state.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled}, // enabled
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{android.R.attr.state_enabled}, //enabled
                },
                new int[]{
                        ColorManager.getInstance().getSelectedToolbarColor(),
                        ColorManager.getInstance().getSelectedToolbarColor(),
                        ColorManager.getInstance().getSelectedToolbarColor(),
                        ColorManager.getInstance().getSelectedToolbarColor()
                }
        );
        RadioButton rb1 = (RadioButton) promptView.findViewById(R.id.radioImage1);
        RadioButton rb2 = (RadioButton) promptView.findViewById(R.id.radioImage2);
        RadioButton rb3 = (RadioButton) promptView.findViewById(R.id.radioImage3);
        rb1.setButtonTintList(colorStateList);
        rb2.setButtonTintList(colorStateList);
        rb3.setButtonTintList(colorStateList);
        if (leaf_image_resolution == 800) {
            imageGroup.check(R.id.radioImage1);
        }
        if (leaf_image_resolution == 1024) {
            imageGroup.check(R.id.radioImage2);
        }
        if (leaf_image_resolution == -1) {
            imageGroup.check(R.id.radioImage3);
        }

        // Stored video sizes are 2000 or 4000, and the default 2000 selects the first button; any
        // other stored value leaves the group unchecked.
        int leaf_video_resolution = prefs.getInt("video_resolution", 2000);
        RadioGroup videoGroup = (RadioGroup) promptView.findViewById(R.id.videoGroup);
        RadioButton rb21 = (RadioButton) promptView.findViewById(R.id.radioVideo1);
        RadioButton rb22 = (RadioButton) promptView.findViewById(R.id.radioVideo2);
        rb21.setButtonTintList(colorStateList);
        rb22.setButtonTintList(colorStateList);
        if (leaf_video_resolution == 2000) {
            videoGroup.check(R.id.radioVideo1);
        }
        if (leaf_video_resolution == 4000) {
            videoGroup.check(R.id.radioVideo2);
        }

        Button btnOK = promptView.findViewById(R.id.btnOK);
        // Only a checked button writes a value, so a group with nothing checked keeps its stored
        // value. Each write is a separate asynchronous apply.
        btnOK.setOnClickListener(v -> {
            int checkedRadioButtonId = imageGroup.getCheckedRadioButtonId();
            if (checkedRadioButtonId == R.id.radioImage1) {
                prefs.edit().putInt("image_resolution", 800).apply();
            }
            if (checkedRadioButtonId == R.id.radioImage2) {
                prefs.edit().putInt("image_resolution", 1024).apply();
            }
            if (checkedRadioButtonId == R.id.radioImage3) {
                prefs.edit().putInt("image_resolution", -1).apply();
            }
            checkedRadioButtonId = videoGroup.getCheckedRadioButtonId();
            if (checkedRadioButtonId == R.id.radioVideo1) {
                prefs.edit().putInt("video_resolution", 2000).apply();
            }
            if (checkedRadioButtonId == R.id.radioVideo2) {
                prefs.edit().putInt("video_resolution", 4000).apply();
            }
            try {
                // Any RuntimeException from dismiss is ignored; the values are already applied by
                // then.
                mMaterialDialog.dismiss();
            } catch (RuntimeException e) {
            }
        });

        // Replaces whatever view an earlier call left in the shared dialog, so each opening
        // reflects the current stored values.
        mMaterialDialog.setView(promptView);
        mMaterialDialog.show();
    }
}
