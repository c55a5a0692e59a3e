/*
 * Hosts a two-page search screen: hashtag search on page 0 (SearchTagFragment) and people search
 * on page 1 (SearchPeopleFragment), sharing one search field in the custom action bar. onCreate
 * builds the action bar, then the pager with its adapter, then the tabs, which mirror the pager's
 * pages. m_CurrentTab follows the selected page and decides where input goes. On the tag page each
 * text change and each return to the page refilters hashtags live, while the people page searches
 * only when the keyboard's search action is pressed. The cancel button hides the keyboard and
 * closes the screen.
 */
package com.quametro.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.manager.YabbManager;
import com.quametro.ui.fragments.SearchPeopleFragment;
import com.quametro.ui.fragments.SearchTagFragment;

import java.util.ArrayList;

public class SearchActivity extends CommonActionBarActivity {

    /**
     * Keeps fragments and titles in two parallel lists indexed by page position, so addFragment
     * must be called for each page before the adapter is attached to the pager.
     */
    public static class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ArrayList<Fragment> mFragments = new ArrayList<>();
        public ArrayList<String> mTitles = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mTitles.add(title);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        public Fragment getFragmentAtIndex(int position) {
            return mFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment manager may hand back a restored instance instead of the one that was
            // added, for example after the activity is recreated. Storing it keeps
            // getFragmentAtIndex pointing at the fragment that is actually on screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles.get(position);
        }
    }

    public EditText m_editText;
    public ViewPagerAdapter mViewPagerAdapter;
    /**
     * Index of the current page: 0 for tags and 1 for people, following the order used in
     * initViewPager.
     */
    public int m_CurrentTab;
    public ViewPager mViewPager;
    public ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            m_CurrentTab = position;

            // Reapplies the current search text when the user returns to the tag page, because
            // text typed on the people page was not applied to it.
            if (m_CurrentTab == 0) {
                SearchTagFragment searchTagFragment = (SearchTagFragment) mViewPagerAdapter.getFragmentAtIndex(m_CurrentTab);
                searchTagFragment.filterHashtags(String.valueOf(m_editText.getText()));
            }

        }
    };

    public final void initActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setCustomView(R.layout.layout_searchbar);

            View viewActionbar = actionBar.getCustomView();
            m_editText = viewActionbar.findViewById(R.id.search_bar);
            m_editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only the tag page filters as the user types; the isAdded check avoids
                    // calling into the fragment before it is attached.
                    if (m_CurrentTab == 0) {
                        SearchTagFragment searchTagFragment = (SearchTagFragment) mViewPagerAdapter.getFragmentAtIndex(m_CurrentTab);
                        if (searchTagFragment != null && searchTagFragment.isAdded()) {
                            searchTagFragment.filterHashtags(s.toString());
                        }
                    }

                }
            });

            m_editText.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (m_CurrentTab == 0) {
                        SearchTagFragment searchTagFragment = (SearchTagFragment) mViewPagerAdapter.getFragmentAtIndex(m_CurrentTab);
                        if (searchTagFragment != null) {
                            searchTagFragment.filterHashtags(String.valueOf(v.getText()));
                        }
                    }

                    // People search runs only on submit, and the field is cleared afterwards.
                    // Clearing fires afterTextChanged, but with m_CurrentTab at 1 that listener
                    // does nothing.
                    if (m_CurrentTab == 1) {
                        SearchPeopleFragment peopleFragment = (SearchPeopleFragment) mViewPagerAdapter.getFragmentAtIndex(m_CurrentTab);
                        if (peopleFragment != null) {
                            peopleFragment.loadHashtags(String.valueOf(v.getText()));
                        }
                        m_editText.setText("");
                    }


                    // After either search the keyboard is hidden. Returning true marks the search
                    // action as handled, while any other IME action returns false and gets the
                    // default handling.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if(imm != null) {
                        imm.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            });

            Button btn = viewActionbar.findViewById(R.id.btn_cancel);
            btn.setOnClickListener(v -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                finish();
            });


        }
    }

    public final void initTabBar() {
        TabLayout mTabLayout = findViewById(R.id.tablayout_tab);
        // The tabs take their count and titles from the pager's adapter, so this must run after
        // initViewPager.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    public final void initViewPager() {
        mViewPager = findViewById(R.id.pager);
        mViewPager.addOnPageChangeListener(pageListener);

        // With this behavior only the visible page is resumed; the other page stays at most
        // started.
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mViewPagerAdapter.addFragment(new SearchTagFragment(), getResources().getString(R.string.string_tags));
        mViewPagerAdapter.addFragment(new SearchPeopleFragment(), getResources().getString(R.string.string_people));

        mViewPager.setAdapter(mViewPagerAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchtag);
        m_CurrentTab = 0;
        // Order matters: initTabBar needs the pager and adapter from initViewPager. The listeners
        // set in initActionBar read mViewPagerAdapter, which exists before any input can arrive.
        initActionBar();
        initViewPager();
        initTabBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = YabbManager.getTracker();
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.setCurrentScreen (this, "Social Search Screen", null);
    }
}
