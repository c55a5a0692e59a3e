/*
 * Shows a chat's media and links in two gallery fragments on a tabbed ViewPager, and lets the user
 * select items across both and delete them. The chat id comes from the intent extra chat-id.
 * updateSelection starts a contextual action mode and titles it with the total selection count,
 * and the mode's delete item gathers every fragment's selections into one dialog. That dialog
 * offers deleting for everyone only when isPossibleToDeleteEveryOne accepts all chosen messages.
 * After deleting, it clears selections and finishes the action mode, whose destroy callback clears
 * them again and resets mActionMode to null.
 */
package com.quametro.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.fragments.MessageCommonGalleryFragment;
import com.quametro.ui.fragments.MessageLinkGalleryFragment;
import com.quametro.ui.fragments.MessageMediaGalleryFragment;
import com.quametro.ui.views.CustomActionSheet;
import com.quametro.ui.views.CustomTabItem;
import com.quametro.ui.views.CustomTabLayout;
import com.quametro.ui.views.NonSwipeableViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ViewAllMediaActivity extends CommonActionBarActivity {

    public TextView titleView;
    public CustomTabLayout mTabLayout;
    public NonSwipeableViewPager mViewPager;
    public ViewPagerAdapter mViewPagerAdapter;
    public ActionMode mActionMode;
    /**
     * A tab tap jumps straight to the page without smooth scrolling. mPageListener then syncs the
     * tab highlight and the title.
     */
    public CustomTabLayout.CustomTabLayoutListener mTabLayoutListener = new CustomTabLayout.CustomTabLayoutListener() {
        @Override
        public void onSelected(int index) {
            mViewPager.setCurrentItem(index, false);
        }
    };

    /**
     * Each adapter page is cast to MessageCommonGalleryFragment, so every page placed in the
     * adapter must be one.
     */
    public void clearSelection() {
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            MessageCommonGalleryFragment fragment = (MessageCommonGalleryFragment) mViewPagerAdapter.getItem(i);
            fragment.clearSelection();
        }
    }

    /**
     * Selections from both tabs are merged into one list. For example, two photos and one link
     * give a list of three ids, so a single dialog covers them all.
     */
    public void deleteSelection() {
        List<String> selections = new ArrayList<>();
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            MessageCommonGalleryFragment fragment = (MessageCommonGalleryFragment) mViewPagerAdapter.getItem(i);
            selections.addAll(fragment.getSelections());
        }
        showDeleteDialog(selections);
    }

    public final void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            View customView = actionBar.getCustomView();
            titleView = customView.findViewById(R.id.txtTitle);
            titleView.setText(getString(R.string.string_view_all_media).toUpperCase());
            Space space = customView.findViewById(R.id.span);
            space.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tab order, media then links, must match the adapter's fragment order, because tab and page
     * indexes are used interchangeably.
     */
    public final void initTabBar() {
        mTabLayout = findViewById(R.id.tablayout_tab);
        mTabLayout.listener = mTabLayoutListener;

        ArrayList<CustomTabItem> tabItems = new ArrayList<>();
        tabItems.add(new CustomTabItem(getString(R.string.string_media), R.drawable.ic_media, R.drawable.ic_media));
        tabItems.add(new CustomTabItem(getString(R.string.string_links), R.drawable.ic_media_link, R.drawable.ic_media_link));
        mTabLayout.setTabItems(tabItems);
    }

    /**
     * Order matters here: mPageListener uses titleView and mTabLayout, which initActionBar and
     * initTabBar set before the pager gets the listener.
     */
    public final void initUI() {
        initActionBar();
        initTabBar();
        initViewPager();
    }


    public final void initViewPager() {
        mViewPager = findViewById(R.id.pager);
        mViewPager.rightSwipeablePage = 2;
        mViewPager.nonSwipeablePage = 3;
        mViewPager.setOnPageChangeListener(mPageListener);

        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mViewPager.setAdapter(mViewPagerAdapter);
        // With only two pages, a limit of 4 keeps both fragments alive while switching tabs.
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT leaves only the visible one resumed.
        mViewPager.setOffscreenPageLimit(4);
    }

    /**
     * Returns true for an empty list, or when no found message fails the test. Ids with no
     * matching row, or with a row of fewer than three values, are skipped rather than blocking.
     * Values are read in projection order: sender id, timestamp, status. A null sender id passes
     * the sender check.
     */
    public final boolean isPossibleToDeleteEveryOne(List<String> messageIds) {
        // Every found message needs sender id "0", an age of at most two hours and a status other than 9.
        for (String messageId : messageIds) {
            n.b.a.db.ContentQuery query = n.b.a.db.ContentQuery.fromResolver(getContentResolver());
            query.setUri(ChatContract.Messages.CONTENT_URI);
            query.setProjection("userid", "timestamp", "status");
            query.where("messageid=? AND type!=-1", messageId);
            List<List<String>> result = query.queryRows();

            if (result != null && result.size() > 0) {
                List<String> row = result.get(0);
                if (row != null && row.size() > 2) {
                    String senderId = row.get(0);
                    if (senderId != null && !"0".equals(senderId)) {
                        return false;
                    }
                    // Status and timestamp must be numeric text, since valueOf throws
                    // NumberFormatException otherwise. The millisecond times are cut to whole
                    // seconds before subtracting. A message from 90 minutes ago gives 5400 and
                    // passes, while one from three hours ago gives 10800 and returns false.
                    int status = Integer.valueOf(row.get(2));
                    long newTimeMillis = System.currentTimeMillis();
                    long oldTimeMillis = Long.valueOf(row.get(1));
                    long oldTimeSeconds = oldTimeMillis / 1000;
                    long newTimeSeconds = newTimeMillis / 1000;
                    if (((newTimeSeconds - oldTimeSeconds) <= 7200) && status != 9) {
                        continue;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public final void showDeleteDialog(final List<String> messageIds) {
        final boolean possible = isPossibleToDeleteEveryOne(messageIds);
        // When deleting for everyone is allowed, the sheet has two buttons: for everyone at index
        // 0 and for me at index 1. Otherwise it has only for me at index 0. For more than one
        // message the plural strings get the count formatted in, so three ids show the plural text
        // with 3.
        String[] otherButton = possible
                ? new String[]{
                messageIds.size() > 1 ?
                        String.format(Locale.getDefault(), getString(R.string.string_delete__for_everyone), messageIds.size()) :
                        getString(R.string.string_delete_for_everyone)
                ,
                messageIds.size() > 1 ?
                        String.format(Locale.getDefault(), getString(R.string.string_delete__for_me), messageIds.size()) :
                        getString(R.string.string_delete_for_me)}
                : new String[]{
                messageIds.size() > 1 ?
                        String.format(Locale.getDefault(), getString(R.string.string_delete__for_me), messageIds.size()) :
                        getString(R.string.string_delete_for_me)};

        try {
            CustomActionSheet chooser = new CustomActionSheet(this);
            chooser.setCancelButtonTitle(getString(R.string.string_cancel));
            chooser.setOtherButtonTitles(otherButton);
            chooser.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onCancel(CustomActionSheet customActionSheet) {
                    try {
                        customActionSheet.dismiss();
                    } catch (Exception e1) {
                    }
                }

                @Override
                public void onOtherButtonClick(CustomActionSheet customActionSheet, int buttonIndex) {
                    // 9 deletes for everyone, 10 only for this user
                    int msgType = possible && buttonIndex == 0 ? 9 : 10;

                    for (String messageId : messageIds) {
                        // chatId was read from the intent in onCreate, and every chosen id is
                        // removed with the same type.
                        ChatProviderManager.removeMessageByKey(getContentResolver(), chatId, messageId, msgType, true);
                    }

                    // Selections are cleared before the action mode is finished. finish then runs
                    // onDestroyActionMode, which clears them again and sets mActionMode to null,
                    // so mActionMode must be non-null at this point.
                    for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
                        MessageCommonGalleryFragment fragment = (MessageCommonGalleryFragment) mViewPagerAdapter.getItem(i);
                        fragment.clearSelection();
                    }

                    mActionMode.finish();
                    try {
                        customActionSheet.dismiss();
                    } catch (Exception e1) {
                    }
                }
            });
            chooser.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * mActionMode is non-null only from its start in updateSelection until onDestroyActionMode.
     */
    public boolean isSelectionMode() {
        return mActionMode != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_all_media);
        chatId = getIntent().getStringExtra("chat-id");
        initUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = YabbManager.getTracker();
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setCurrentScreen(this, "View All Media Screen", null);
        }
    }

    /**
     * The page title replaces the fixed title set in initActionBar, so after any page change the
     * bar shows that page's name.
     */
    public ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            CharSequence title = mViewPagerAdapter.getPageTitle(position);
            mTabLayout.setSelectedTabIndex(position);
            titleView.setText(title);
        }
    };
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Items other than delete return false, which leaves them unhandled.
            if (item.getItemId() == R.id.action_delete) {
                deleteSelection();
            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_message_gallery, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // This runs however the mode ends, including by back navigation. Selections therefore
            // never outlive the mode, and the next updateSelection starts a fresh one.
            clearSelection();
            mActionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }
    };

    /**
     * Example: two selected media and one link give the title "3 " followed by the selected
     * string. A total of zero finishes the mode, which nulls mActionMode. A call made with no mode
     * and nothing selected starts a mode and finishes it at once.
     */
    public void updateSelection() {
        if (mActionMode == null) {
            mActionMode = startSupportActionMode(actionModeCallback);
        }
        int count = 0;
        for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            MessageCommonGalleryFragment fragment = (MessageCommonGalleryFragment) mViewPagerAdapter.getItem(i);
            count += fragment.getSelections().size();
        }
        if (count == 0) {
            mActionMode.finish();
        } else {
            mActionMode.setTitle(String.format(Locale.getDefault(), "%d " + getString(R.string.string_selected), count));
            mActionMode.invalidate();
        }
    }

    public class ViewPagerAdapter extends FragmentPagerAdapter {

        public ArrayList<Fragment> mFragments;
        public ArrayList<String> mTitles;

        public ViewPagerAdapter(FragmentManager fm, int behaviour) {
            super(fm, behaviour);
            mFragments = new ArrayList<>();
            mFragments.add(new MessageMediaGalleryFragment());
            mFragments.add(new MessageLinkGalleryFragment());

            mTitles = new ArrayList<>();
            mTitles.add(getString(R.string.string_media));
            mTitles.add(getString(R.string.string_links));
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return mFragments.get(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After state restore, FragmentPagerAdapter may return a fragment the FragmentManager
            // already holds instead of calling getItem. Storing it keeps getItem(i) pointing at
            // the fragment on screen, so the selection loops reach the live fragments.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return mTitles.get(i);
        }
    }

}
