/*
 * Shows a two-page pager that does not switch pages on its own: page 0 suggests friends, filtered
 * by gender and age, and page 1 lists users who liked the current user, with two radio buttons in
 * a custom action bar choosing the page. The filter lives in fields that are stored in default
 * shared preferences; onCreate reads it back, and the filter popup writes it and asks the
 * suggestion fragment to reload. The "show_explain_make_friends" flag decides whether the menu
 * offers Skip or Done, and in onResume it prompts for an avatar by opening the profile editor.
 * Back, Skip and Done all clear that flag.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.ColorManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.fragments.MakeFriendsFragment;
import com.quametro.ui.fragments.TinderLikesFragment;
import com.quametro.ui.views.NonSwipeableViewPager;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"ConstantConditions", "unused"})
public class MakeFriendsActivity extends CommonActionBarActivity implements View.OnClickListener {
    // The suggestion page. onCreate replaces it with the restored instance when one exists, and it
    // is reloaded after each gender filter pick.
    public MakeFriendsFragment makeFriendsFragment;
    public TinderLikesFragment tinderLikesFragment;

    public RadioGroup btnToggle;
    public RadioButton btnMake;
    public RadioButton btnLikes;

    // Age bounds default to the seek bar's full range of 13 to 99. onCreate loads them and the
    // seek bar listener updates them live.
    public int ageMinValue = 13;
    public int ageMaxValue = 99;
    // Gender filter code: 0 shows all, 1 is set by the male-only button and 2 by the female-only
    // button.
    public int gender = 0;

    // Set to true in onResume while the explanation flag is on.
    public boolean needAddFriend = false;

    // A new popup is created on each showPopUpMenu call, and onClick dismisses it before it
    // handles any filter button.
    public PopupWindow popup_menu;
    public TextView txt_range;

    // Captured in onPrepareOptionsMenu so onUpdateMenu can retitle the Skip item later; it is null
    // until the menu has been prepared.
    public Menu mMenu;

    public NonSwipeableViewPager viewpager;
    // Order matters: index 0 is the suggestion page and index 1 the likes page, matching the
    // setCurrentItem calls in onClick.
    public ArrayList<Fragment> mViewPagerFragments = new ArrayList<>();

    public MakeFriendsActivity() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Leave when the profile editor was not completed
        if (requestCode == 1000) {
            if (resultCode != Activity.RESULT_OK) {
                this.finish();
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        // Clearing the flag means later visits show Done instead of Skip and no avatar prompt.
        editor.remove("show_explain_make_friends");
        editor.apply();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each toggle paints itself in the toolbar colour and the other one white, then moves the
        // pager; any other view is treated as a popup button.
        if (view == btnMake) {
            btnMake.setTextColor(ColorManager.getInstance().getSelectedToolbarColor());
            btnLikes.setTextColor(getResources().getColor(R.color.white));
            viewpager.setCurrentItem(0);
        } else if (view == btnLikes) {
            btnMake.setTextColor(getResources().getColor(R.color.white));
            btnLikes.setTextColor(ColorManager.getInstance().getSelectedToolbarColor());
            viewpager.setCurrentItem(1);
        } else {
            // A failure to dismiss is only logged, so the chosen filter is still applied.
            try {
                popup_menu.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            switch (view.getId()) {
                // Cancel returns before saving, leaving the filter and the list untouched; an
                // unknown id keeps the current gender but still saves and reloads.
                case R.id.btn_nearby_cancel:
                    return;
                case R.id.btn_male_only:
                    gender = 1;
                    break;
                case R.id.btn_female_only:
                    gender = 2;
                    break;
                case R.id.btn_viewall:
                    gender = 0;
                    break;
                default:
                    break;
            }

            // Saved so onCreate restores the same filter on the next visit.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("gender_filter", gender);
            editor.apply();
            if (makeFriendsFragment != null)
                makeFriendsFragment.reloadData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_friends);

        // The custom view hides the title and shows the toggle, and the home icon becomes a filter
        // icon that onOptionsItemSelected turns into the popup trigger.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_filter);
            actionBar.setCustomView(R.layout.actionbar_custom);
            View view = actionBar.getCustomView();
            TextView title = view.findViewById(R.id.txtTitle);
            title.setText(getString(R.string.string_make_friends).toUpperCase());
            title.setVisibility(View.GONE);
            Space span = view.findViewById(R.id.span);
            span.setVisibility(View.GONE);
            btnToggle = view.findViewById(R.id.toggle);
            btnToggle.setVisibility(View.VISIBLE);
            btnMake = view.findViewById(R.id.btnMake);
            btnMake.setText(getString(R.string.string_make_friends).toUpperCase());
            btnMake.setOnClickListener(this);
            btnLikes = view.findViewById(R.id.btnLikes);
            btnLikes.setText(getString(R.string.string_likes_you).toUpperCase());
            btnLikes.setOnClickListener(this);
            btnMake.setTextColor(ColorManager.getInstance().getSelectedToolbarColor());
            btnLikes.setTextColor(getResources().getColor(R.color.white));
            // Falls back to the user saved on disk when the connection has none. The count prefix
            // is added only when positive, e.g. a tinderCount of 3 gives "3 " followed by the
            // uppercased label.
            WeLikeUser user = Connect.getInstance(this).getCurrentUser();
            if (user == null) {
                user = WeLikeUser.loadFromDisk(this);
            }
            if (user != null && user.tinderCount > 0) {
                btnLikes.setText(String.format(Locale.getDefault(), "%d %s", user.tinderCount, getString(R.string.string_likes_you).toUpperCase()));
            }
        }

        // The defaults match the seek bar range and the "all" gender, so a first visit applies no
        // filter.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        gender = settings.getInt("gender_filter", 0);
        ageMinValue = settings.getInt("ageMinValue", 13);
        ageMaxValue = settings.getInt("ageMaxValue", 99);

        makeFriendsFragment = new MakeFriendsFragment();
        tinderLikesFragment = new TinderLikesFragment();
        // After recreation the pager restores its own fragment instances, so those are used.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof MakeFriendsFragment) {
                makeFriendsFragment = (MakeFriendsFragment) restored;
            } else if (restored instanceof TinderLikesFragment) {
                tinderLikesFragment = (TinderLikesFragment) restored;
            }
        }

        mViewPagerFragments.add(makeFriendsFragment);
        mViewPagerFragments.add(tinderLikesFragment);

        viewpager = findViewById(R.id.viewpager);
        // Tells the custom pager, by page index, which pages may be swiped.
        viewpager.leftSwipeablePage = 0;
        viewpager.nonSwipeablePage = 1;

        PageAdapter pagerAdapter = new PageAdapter(getSupportFragmentManager(), mViewPagerFragments);
        viewpager.setAdapter(pagerAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter popup opens from the home icon only while the suggestion toggle is checked;
        // on the likes page the tap does nothing.
        if (item.getItemId() == android.R.id.home && btnToggle.getCheckedRadioButtonId() == R.id.btnMake) {
            showPopUpMenu();
        }

        // 1 = skip, 2 = done
        if (item.getItemId() == 1 || item.getItemId() == 2) {
            // Item ids 1 and 2 are the Skip and Done items added in onPrepareOptionsMenu; both
            // clear the flag and close the screen, and true is returned for every item.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("show_explain_make_friends");
            editor.apply();
            this.finish();
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on each call so it holds exactly one item: id 1 (Skip) while the
        // explanation flag is set, id 2 (Done) otherwise.
        menu.clear();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showExplain = settings.getBoolean("show_explain_make_friends", false);
        if (showExplain) {
            MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, R.string.string_skip),
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, R.string.string_done),
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        mMenu = menu;

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showExplain = settings.getBoolean("show_explain_make_friends", false);
        // While the flag is on, a null MainActivity.mMyAvatar brings up the avatar prompt on every
        // resume, including the one after returning from the editor with RESULT_OK.
        if (showExplain) {
            if (MainActivity.mMyAvatar == null)
                showProfileWarningWindow();
            needAddFriend = true;
        }

        // The screen is reported only when a tracker is available.
        FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setCurrentScreen(this, "Make Friend Screen", null);
        }
    }

    public void onUpdateMenu() {
        // Retitles the Skip item to Done but keeps id 1, so a tap still clears the flag and
        // finishes. When Done (id 2) is already showing, findItem returns null and nothing
        // changes.
        MenuItem item = mMenu.findItem(1);
        if (item != null) {
            item.setTitle(R.string.string_done);
        }
    }

    @SuppressLint("SetTextI18n")
    public final void showPopUpMenu() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressWarnings("all") final View layout = inflater.inflate(R.layout.popup_menu_nearby, null, false);
        // Focusable, and with a background drawable set it can be dismissed by touches outside it;
        // it is anchored to the bottom of the activity root.
        popup_menu = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popup_menu.setOutsideTouchable(true);
        popup_menu.setTouchable(true);
        popup_menu.setBackgroundDrawable(new BitmapDrawable());
        popup_menu.setAnimationStyle(R.style.animationName);
        popup_menu.showAtLocation(this.<View>findViewById(R.id.activity_make_friend), Gravity.BOTTOM, 0, 0);

        Button filterButton = layout.findViewById(R.id.btn_female_only);
        filterButton.setOnClickListener(this);
        filterButton = layout.findViewById(R.id.btn_male_only);
        filterButton.setOnClickListener(this);
        filterButton = layout.findViewById(R.id.btn_viewall);
        filterButton.setOnClickListener(this);
        filterButton = layout.findViewById(R.id.btn_nearby_cancel);
        filterButton.setOnClickListener(this);

        txt_range = layout.findViewById(R.id.txt_selected_range);
        // Shows the current bounds as "min ~ max", e.g. "13 ~ 99" before any change.
        txt_range.setText(ageMinValue + " ~ " + ageMaxValue);

        RangeSeekBar<Integer> seekBar = layout.findViewById(R.id.ageseekbar);
        // Each drag stores both bounds right away, e.g. moving to 18 and 30 saves both and shows
        // "18 ~ 30". Unlike a gender pick, it does not reload the suggestion list.
        seekBar.setRangeValues(13, 99);
        seekBar.setSelectedMinValue(ageMinValue);
        seekBar.setSelectedMaxValue(ageMaxValue);
        seekBar.setOnRangeSeekBarChangeListener((RangeSeekBar.OnRangeSeekBarChangeListener<Integer>) (bar, minValue, maxValue) -> {
            ageMaxValue = maxValue;
            ageMinValue = minValue;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("ageMinValue", ageMinValue);
            editor.putInt("ageMaxValue", ageMaxValue);
            editor.apply();
            txt_range.setText(ageMinValue + " ~ " + ageMaxValue);
        });
    }

    public final void showProfileWarningWindow() {
        WeLikeUser currentUser = Connect.getInstance(this).getCurrentUser();
        // Prefers the connected user and falls back to the copy on disk. The user id extra is
        // added only when a user is found, and the editor's result comes back to onActivityResult
        // as request 1000.
        WeLikeUser user = currentUser != null ? currentUser : WeLikeUser.loadFromDisk(this);
        @SuppressWarnings("all")
        AlertDialog alert = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.string_to_see_makefriend_set_avatar)).setNegativeButton(getResources().getString(R.string.string_ok), (dialog, which) -> {
            Intent editIntent = new Intent(this, EditProfileActivity.class);
            if (user != null)
                editIntent.putExtra("userID", user.userID);
            startActivityForResult(editIntent, 1000);
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }).show();
    }

    public void updateLikeCount(int add) {
        // The argument may be negative. The count is clamped at 0, e.g. a count of 1 with add of
        // -3 gives 0.
        if (add == 0)
            return;

        // Only the connected user is updated, with no disk fallback as in onCreate; without a
        // connected user the label stays as it is.
        WeLikeUser currentUser = Connect.getInstance(this).getCurrentUser();
        if (currentUser != null) {
            currentUser.tinderCount += add;
            if (currentUser.tinderCount < 0) {
                currentUser.tinderCount = 0;
            }
            btnLikes.setText(String.format(Locale.getDefault(), "%d %s", currentUser.tinderCount, getString(R.string.string_likes_you).toUpperCase()));
        }
    }

    // The adapter keeps the given list itself rather than a copy, so it serves the activity's
    // mViewPagerFragments. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach
    // the resumed state.
    public static class PageAdapter extends FragmentStatePagerAdapter {
        public List<Fragment> fragments;

        public PageAdapter(FragmentManager fm, List<Fragment> frags) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            fragments = frags;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged rebuild all pages instead of keeping
            // existing ones.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages carry no titles; the action bar toggles name them.
            return "";
        }
    }
}
