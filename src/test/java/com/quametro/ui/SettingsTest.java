/*
 * Drives the settings screen in Robolectric and checks that each change is written to the default
 * shared preferences and shown again when the screen is rebuilt. Tests open the screen through
 * openSettings, which runs the activity lifecycle and drains the main looper. They act on rows
 * through tap, which clicks the list item whose preference key matches. Dialogs are reached
 * through the latest dialog Robolectric recorded, so each dialog check must come right after the
 * tap that opened it. setUp records the colour index and default night mode, and tearDown puts
 * them back, because both are process-wide and a test may change them.
 */
package com.quametro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;

import com.quametro.R;
import com.quametro.manager.ColorManager;
import com.quametro.ui.fragments.MyPreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen (opened from the More tab): switches, mute, media resolution and the interface colour. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * These process-wide values are captured before each test so tearDown can undo whatever a test
     * changes.
     */
    private int colorBefore;
    private int nightBefore;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The assertions read back from this store to see what the screen wrote.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        colorBefore = ColorManager.getInstance().getColorIndex();
        nightBefore = AppCompatDelegate.getDefaultNightMode();
    }

    @After
    public void tearDown() {
        ColorManager.getInstance().setColorIndex(colorBefore);
        AppCompatDelegate.setDefaultNightMode(nightBefore);
    }

    /**
     * Runs the tasks already queued on the main looper, so clicks, dialogs and writes posted there
     * have finished before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The activity is built with an explicit intent and taken through setup, then idled so work
     * posted during startup is done before the test touches it.
     */
    private SettingsActivity openSettings() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class))
                .setup().get();
        idle();
        return screen;
    }

    /** Taps the settings row with that key, as the user does in the list. */
    private static void tap(SettingsActivity screen, String key) {
        // screen.screen is the preference fragment; its android.R.id.list adapter has one item per
        // row, and items that are not Preference objects are skipped.
        ListView list = screen.screen.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // performItemClick needs a row view, so the adapter builds one; the click then
                // goes through the list's item-click path, as a real tap does.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // A key with no row fails the test loudly instead of passing without any click.
        throw new AssertionError("no row " + key);
    }

    private MyPreferenceFragment fragment(SettingsActivity screen) {
        // The cast gives access to findPreference; it throws ClassCastException if the field holds
        // another fragment type.
        return (MyPreferenceFragment) screen.screen;
    }

    @Test
    public void aSwitchKeepsItsValue() {
        SettingsActivity screen = openSettings();
        // A disabled row would not react to the tap, so this is checked first.
        assertTrue(fragment(screen).findPreference("enable-send-seen").isEnabled());
        tap(screen, "enable-send-seen");
        // The fallback is true, so an absent key fails the assertion; it passes only if false was
        // written.
        assertFalse(prefs.getBoolean("enable-send-seen", true));

        // A new activity must read the value back from storage, which shows it is not just held by
        // the old fragment.
        screen.finish();
        SettingsActivity again = openSettings();
        assertFalse(((android.preference.SwitchPreference) fragment(again).findPreference("enable-send-seen")).isChecked());
    }

    @Test
    public void resolutionChoiceIsStored() {
        SettingsActivity screen = openSettings();
        tap(screen, "change_resolution");
        // getLatestDialog returns the most recently shown dialog, here the one that the tap
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The stored defaults are checked: 800 px images, 2000 kbit/s video.
        assertEquals(R.id.radioImage1, ((android.widget.RadioGroup) dialog.findViewById(R.id.imageGroup)).getCheckedRadioButtonId());
        assertEquals(R.id.radioVideo1, ((android.widget.RadioGroup) dialog.findViewById(R.id.videoGroup)).getCheckedRadioButtonId());

        // The assertions below expect radioImage3 to be stored as -1 and radioVideo2 as 4000.
        dialog.findViewById(R.id.radioImage3).performClick();
        dialog.findViewById(R.id.radioVideo2).performClick();
        dialog.findViewById(R.id.btnOK).performClick();
        // The fallbacks are the old defaults, so these pass only if the new values were really
        // written.
        assertEquals(-1, prefs.getInt("image_resolution", 800));
        assertEquals(4000, prefs.getInt("video_resolution", 2000));

        // Reopening checks that the stored choice is read back into the radio group.
        tap(screen, "change_resolution");
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertEquals(R.id.radioImage3, ((android.widget.RadioGroup) reopened.findViewById(R.id.imageGroup)).getCheckedRadioButtonId());
    }

    @Test
    public void muteForEightHoursDisablesAlertsUntilUnmuted() {
        SettingsActivity screen = openSettings();
        Preference sound = fragment(screen).findPreference("enable-inapp-sound");
        tap(screen, "enable-mute-setting");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEightHour).performClick();
        // The end time leaves an hour of slack below eight hours: for a test that starts at time
        // t, end must exceed t + 25,200,000 ms.
        long end = prefs.getLong("mute_setting", 0);
        assertTrue(end > System.currentTimeMillis() + 7 * 3600 * 1000L);
        // sound was fetched before the mute, so this checks that the same Preference object was
        // disabled in place.
        assertFalse(sound.isEnabled());
        assertFalse(fragment(screen).findPreference("enable-push-notification").isEnabled());

        // Reopened while muted, the alert switches stay off and the summary tells the end time.
        screen.finish();
        screen = openSettings();
        assertFalse(fragment(screen).findPreference("enable-inapp-vibrate").isEnabled());
        assertTrue(fragment(screen).findPreference("enable-mute-setting").getSummary().toString()
                .startsWith(app.getString(R.string.string_mute) + " until "));

        // A tap while muted asks to unmute; cancelling keeps the mute.
        tap(screen, "enable-mute-setting");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels, and the stored end must be the same afterwards.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(end, prefs.getLong("mute_setting", 0));

        tap(screen, "enable-mute-setting");
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button unmutes: mute_setting becomes 0, and the alert rows are enabled
        // again.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The fallback is -1, so 0 proves a value was actually written.
        assertEquals(0, prefs.getLong("mute_setting", -1));
        assertTrue(fragment(screen).findPreference("enable-inapp-vibrate").isEnabled());
    }

    @Test
    public void aChatsNotificationScreenShowsTheSameMuteEnd() {
        SettingsActivity screen = openSettings();
        tap(screen, "enable-mute-setting");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEightHour).performClick();
        // The summary that the mute wrote is the text the chat screen must reproduce exactly.
        String until = fragment(screen).findPreference("enable-mute-setting").getSummary().toString();

        // The chat screen is built with a chatid extra, and its titleSubView must show the same
        // mute end.
        ChatNotifySettingActivity chat = Robolectric.buildActivity(ChatNotifySettingActivity.class,
                new Intent(app, ChatNotifySettingActivity.class).putExtra("chatid", "15550101")).setup().get();
        assertEquals(until, chat.titleSubView.getText().toString());
    }

    @Test
    public void pickedColourIsSavedAndAppliedToScreens() {
        SettingsActivity settings = openSettings();
        tap(settings, "change_color");
        // Tapping change_color only records a started activity, so the test builds the picker
        // itself from that intent.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SelectColorActivity.class.getName(), next.getComponent().getClassName());

        SelectColorActivity picker = Robolectric.buildActivity(SelectColorActivity.class, next).setup().get();
        GridView grid = picker.gridView;
        // Measuring and laying out give the grid a size before the adapter's view for position 4
        // is clicked directly.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        grid.getAdapter().getView(4, null, grid).performClick();
        // Only a preview so far: nothing is stored until the user leaves.
        assertEquals(0xFFEA196D, picker.getWindow().getStatusBarColor());
        assertTrue(prefs.getInt("selected_color_index", -1) != 4);
        // Leaving with back is what stores the index, 4 in this case.
        picker.onBackPressed();
        assertEquals(4, prefs.getInt("selected_color_index", -1));

        // Every screen then opens in the fifth theme with the chosen toolbar colour.
        SettingsActivity reopened = openSettings();
        // A new settings screen reads the stored index, so its status bar and its theme's
        // colorPrimary must both follow it.
        assertEquals(0xFFEA196D, reopened.getWindow().getStatusBarColor());
        android.util.TypedValue primary = new android.util.TypedValue();
        reopened.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(app.getColor(R.color.theme5), primary.data);
    }

    @Test
    public void inDarkModeTheColourIsNotOffered() {
        // Dark mode is switched on in storage before the screen is built, so the screen opens in
        // the dark theme.
        prefs.edit().putBoolean("enable-dark-theme", true).commit();
        SettingsActivity settings = openSettings();
        // Switching to night mode recreates the screens still open (here: of earlier tests), which may start others.
        shadowOf(settings).clearNextStartedActivities();
        tap(settings, "change_color");
        // No started activity means the tap on change_color opened nothing.
        assertNull(shadowOf(settings).getNextStartedActivity());
        // The dark theme's own bars stay: the chosen colour is not applied.
        android.util.TypedValue primary = new android.util.TypedValue();
        settings.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        // colorPrimary resolving to theme_dark shows that the picked colour was not applied over
        // the dark theme.
        assertEquals(app.getColor(R.color.theme_dark), primary.data);
    }
}
