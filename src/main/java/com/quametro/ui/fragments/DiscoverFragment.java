/*
 * Shows the discover screen: rows that open badges, make-friends, people-nearby, notifications,
 * settings and the sticker shop, plus a badge with the unread notification count. initViews binds
 * the rows, the sticker button and the action-bar discover button to the one onClick dispatcher.
 * onResume reapplies theme backgrounds, refreshes the badge and reports the screen to analytics.
 * The make-friends and people-nearby launches first load the current user through loadUser. If
 * that profile lacks an avatar or details, a dialog opens EditProfileActivity for a result, and
 * onActivityResult retries the launch for request codes 1000, 1001 or 1002.
 */
package com.quametro.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jauker.widget.BadgeView;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.ColorManager;
import com.quametro.manager.NotificationManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.BadgesActivity;
import com.quametro.ui.EditProfileActivity;
import com.quametro.ui.MainActivity;
import com.quametro.ui.MakeFriendsActivity;
import com.quametro.ui.NotificationsActivity;
import com.quametro.ui.PeopleNearbyActivity;
import com.quametro.ui.SettingsActivity;
import com.quametro.ui.StickerShopActivity;

import java.util.Locale;

public class DiscoverFragment extends CommonFragment implements View.OnClickListener {
    public RelativeLayout mBtnPeopleNearby;
    public RelativeLayout mBtnMakeFriends;
    public RelativeLayout mBtnBadges;
    public RelativeLayout mBtnNotifications;
    public RelativeLayout mBtnSettings;
    public RelativeLayout mBtnStickers;

    /**
     * Created and attached to the badge container in initViews. setUnreadNotificationCount writes
     * into it, so that method must not run before initViews.
     */
    public BadgeView mBadgeView;

    /**
     * Filled by loadUser at the start of each make-friends or nearby launch. The warning dialog's
     * OK button reads its userID, so it is set before showProfileWarningWindow is reached.
     */
    public WeLikeUser currentUser;

    public void setUnreadNotificationCount(int unreadCount ) {
        // Returns early while the fragment is detached, so a late call from outside leaves the
        // badge alone.
        if (this.isAdded() == false)
            return;
        // Formats with the device's default locale, so the digits follow that locale; for example
        // 12 becomes "12" under an English locale.
        mBadgeView.setText(String.format(Locale.getDefault(), "%d", unreadCount));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each of the three codes reruns the full launch checks rather than opening the screen
        // directly, so a profile that is still incomplete brings the dialog back. A cancelled
        // result or any other code does nothing.
        super.onActivityResult(requestCode, resultCode, data);

        // 1000: avatar set for make friends, 1001: avatar set for nearby, 1002: info set for nearby
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            startMakeFriendsActivity();
        }
        if((requestCode == 1001 &&
                resultCode == Activity.RESULT_OK) ||
                (requestCode == 1002 &&
                resultCode == Activity.RESULT_OK)) {
            startPeopleNearbyActivity();
        }
    }

    /**
     * One dispatcher for every view registered in initViews; the sticker button and the sticker
     * row share a case. The action-bar discover button asks the hosting MainActivity to show
     * contacts and is skipped when the fragment has no activity.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.layout_badge:
            {
                startBadgesActivity();
            }
            break;

            case R.id.layout_make_friends:
            {
                startMakeFriendsActivity();
            }
            break;

            case R.id.layout_nearby:
            {
                startPeopleNearbyActivity();
            }
            break;

            case R.id.layout_notification:
            {
                startNotificationActivity();
            }
            break;

            case R.id.layout_settings:
            {
                startSettingsActivity();
            }
            break;

            case R.id.btn_stickers:
            case R.id.layout_stickers:
            {
                startStickerActivity();
            }
            break;

            case R.id.button_discover:
            {
                MainActivity ma = (MainActivity)getActivity();
                if(ma != null)
                    ma.showYabbContacts();

            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates without attaching to the container. initViews runs at once, so every view field
        // is set before onResume calls updateUI.
        View root = inflater.inflate(R.layout.fragment_discover, container, false);
        initViews(root);
        return root;
    }

    @Override
    public void onResume() {
        // Runs on each return to the foreground. It sets the action-bar elevation to 4, reapplies
        // the row backgrounds so a changed dark-mode setting is picked up, and re-reads the unread
        // count so the badge matches after a visit to notifications.
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setElevation(4f);
        }

        updateUI();

        setUnreadNotificationCount(NotificationManager.getInstance(getActivity()).getUnreadNotificationCount());

        FirebaseAnalytics tracker = YabbManager.getTracker();
        if(tracker != null)
        {
            tracker.setCurrentScreen(getActivity(), "Discover Screen", null);
        }
    }

    /**
     * Gives all six rows the same background: a fixed dark drawable in dark mode, otherwise
     * whatever drawable ColorManager's bubbleLeftBackground returns.
     */
    public void updateUI(){

        if(YabbManager.getInstance().isDarkMode(getActivity())){
            mBtnPeopleNearby.setBackgroundResource(R.drawable.layout_roundbg_dark);
            mBtnMakeFriends.setBackgroundResource(R.drawable.layout_roundbg_dark);
            mBtnBadges.setBackgroundResource(R.drawable.layout_roundbg_dark);
            mBtnNotifications.setBackgroundResource(R.drawable.layout_roundbg_dark);
            mBtnSettings.setBackgroundResource(R.drawable.layout_roundbg_dark);
            mBtnStickers.setBackgroundResource(R.drawable.layout_roundbg_dark);
        }else {
            mBtnPeopleNearby.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
            mBtnMakeFriends.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
            mBtnBadges.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
            mBtnNotifications.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
            mBtnSettings.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
            mBtnStickers.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
        }
    }

    /**
     * Rows are looked up before their listeners are set, and the badge is attached before the
     * first count is written. The discover button lives in the action bar's custom view, not in
     * root, so it is looked up there and wired only when a support action bar exists.
     */
    public final void initViews(View root) {

        mBtnPeopleNearby = root.findViewById(R.id.layout_nearby);
        mBtnMakeFriends = root.findViewById(R.id.layout_make_friends);
        mBtnBadges = root.findViewById(R.id.layout_badge);
        mBtnNotifications = root.findViewById(R.id.layout_notification);
        mBtnSettings = root.findViewById(R.id.layout_settings);
        mBtnStickers = root.findViewById(R.id.layout_stickers);

        mBadgeView = new BadgeView(getActivity());
        RelativeLayout badgeLayout = root.findViewById(R.id.relativelayout_badgecontainer);
        mBadgeView.setTargetView(badgeLayout);
        // The badge text size is 15 scaled pixels.
        mBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        NotificationManager manager = NotificationManager.getInstance(getActivity());
        int unreadMessages = manager.getUnreadNotificationCount();
        setUnreadNotificationCount(unreadMessages);

        mBtnPeopleNearby.setOnClickListener(this);
        mBtnMakeFriends.setOnClickListener(this);
        mBtnBadges.setOnClickListener(this);
        mBtnNotifications.setOnClickListener(this);
        mBtnSettings.setOnClickListener(this);
        mBtnStickers.setOnClickListener(this);

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            ImageButton btn = supportActionBar.getCustomView().findViewById(R.id.button_discover);
            btn.setOnClickListener(this);
        }

        ImageButton btnStickers = root.findViewById(R.id.btn_stickers);
        btnStickers.setOnClickListener(this);
    }

    /**
     * Prefers the in-memory user from Connect and falls back to the copy saved on disk.
     * currentUser can still be null afterwards, and both launchers then return without any
     * feedback.
     */
    public final void loadUser() {
        Connect mConnect = Connect.getInstance(getActivity());
        currentUser = mConnect.getCurrentUser();

        if(currentUser == null)
            currentUser = WeLikeUser.loadFromDisk(getActivity());
    }

    /**
     * requestFor picks the message: 1001 asks for an avatar for nearby, 1002 asks for profile info
     * for nearby, and any other value keeps the make-friends avatar text. OK opens
     * EditProfileActivity with the user's ID and uses requestFor as the request code, so
     * onActivityResult can route back to the matching launcher.
     */
    public final void showProfileWarningWindow(final int requestFor) {
        String message = getResources().getString(R.string.string_to_see_makefriend_set_avatar);
        if(requestFor == 1001) {
            message = getResources().getString(R.string.string_to_see_people_nearby_set_avatar);
        }
        if(requestFor == 1002) {
            message = getResources().getString(R.string.string_to_see_people_nearby_set_info);
        }

        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNegativeButton(getResources().getString(R.string.string_ok), (dialog, which) -> {
                    Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                    intent.putExtra("userID", currentUser.userID);
                    startActivityForResult(intent, requestFor);
                    // A runtime exception from dismiss is only printed, and the editor launch
                    // above stands.
                    try {
                        dialog.dismiss();
                    } catch(RuntimeException ex) {
                        ex.printStackTrace();
                    }
                })
                .show();
    }

    public final void startBadgesActivity() {
        Intent intent = new Intent(getActivity(), BadgesActivity.class);
        startActivity(intent);
    }

    /**
     * The user must exist and have an avatar path. An empty path or the literal text "null" counts
     * as missing and shows dialog 1000 instead of launching.
     */
    public final void startMakeFriendsActivity() {
        loadUser();
        if(currentUser == null)
            return;

        if(TextUtils.isEmpty(currentUser.userAvatarPath) || currentUser.userAvatarPath.equals("null"))
        {
            showProfileWarningWindow(1000);
            return;
        }

        Intent intent = new Intent(getActivity(), MakeFriendsActivity.class);
        startActivity(intent);
    }

    public final void startNotificationActivity() {
        Intent intent = new Intent(getActivity(), NotificationsActivity.class);
        startActivity(intent);
    }

    /**
     * Two checks run in order: first the avatar (1001), then the profile details (1002). Gender 0,
     * a null birth value, or null or empty info blocks the launch. For example, a user with an
     * avatar but gender 0 gets only the info dialog.
     */
    public final void startPeopleNearbyActivity() {
        loadUser();
        if(currentUser == null)
            return;

        if(TextUtils.isEmpty(currentUser.userAvatarPath) || currentUser.userAvatarPath.equals("null"))
        {
            showProfileWarningWindow(1001);
            return;
        }

        if(currentUser.userGender == 0 || currentUser.userBirth == null
                || currentUser.userInfo == null || currentUser.userInfo.isEmpty())
        {
            showProfileWarningWindow(1002);
            return;
        }

        Intent intent = new Intent(getActivity(), PeopleNearbyActivity.class);
        startActivity(intent);
    }

    /**
     * A missing activity is only printed. The settings analytics event is logged whether or not
     * the launch succeeded.
     */
    public final void startSettingsActivity() {
        try {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
        FirebaseAnalytics tracker = YabbManager.getTracker();
        if(tracker != null)
            tracker.logEvent("settings", null);
    }

    /**
     * Like settings, a launch failure is printed and ignored, but no analytics event is sent here.
     */
    public final void startStickerActivity() {
        try {
            Intent intent = new Intent(getActivity(), StickerShopActivity.class);
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
