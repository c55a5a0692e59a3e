/*
 * Shows a three-column grid of GIFs loaded by GifLoader: trending results by default, and keyword
 * results after a search from the action-bar field. The loader (id 7) is created through
 * LoaderManager. Each later reload, whether a new search or the next page on scroll, goes through
 * onContentChanged, and onLoadFinished pushes the list into GifListAdapter. A tapped item is
 * stored in a static field and SendGifActivity is opened; when that returns OK, its result is
 * passed on and this screen closes.
 */
package com.quametro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.domain.Gif;
import com.quametro.loaders.GifLoader;
import com.quametro.manager.YabbManager;
import com.quametro.ui.adapters.GifListAdapter;

import java.util.List;

public class GifActivity extends CommonActionBarActivity implements LoaderManager.LoaderCallbacks<List<Gif.GifMedia>>,
        AbsListView.OnScrollListener {

    /**
     * Static, so the selection outlives this instance and can be read through selectedGifMedia().
     * It is overwritten on each tap and is never cleared here.
     */
    public static Gif.GifMedia mSelectedGifMedia;

    public GridView mGridView;
    public ProgressBar mProgressBar;

    public EditText m_editText;

    public GifListAdapter mGifListAdapter;
    public GifLoader mGifLoader;

    public static Gif.GifMedia selectedGifMedia() {
        return mSelectedGifMedia;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif);
        initActionBar();

        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);

        mGridView = findViewById(R.id.gridview);
        mGridView.setOnScrollListener(this);

        mGifListAdapter = new GifListAdapter(this);
        mGridView.setAdapter(mGifListAdapter);
        mGridView.setNumColumns(3);

        mGridView.setOnItemClickListener((parent, view, position, id) -> {

            // The tap position indexes straight into the loader's current list, so the adapter
            // must show the search or trend items in that same order.
            if (mGifLoader.getSearchMode()) {
                mSelectedGifMedia = mGifLoader.getSearch().get(position);
            } else {
                mSelectedGifMedia = mGifLoader.getTrends().get(position);
            }

            Intent intent = new Intent(this,
                    SendGifActivity.class);
            startActivityForResult(intent, 10);

        });

        loadTrend();
    }

    public final void initActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayShowCustomEnabled(true);

            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayUseLogoEnabled(false);


            bar.setCustomView(R.layout.layout_gifsearchbar);

            View view = bar.getCustomView();

            m_editText = view.findViewById(R.id.search_bar);
            m_editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                public void afterTextChanged(Editable s) {
                    // Only clearing the field reacts here, and typed text waits for the search
                    // key. The trends come from the list the loader already holds, without a new
                    // load.
                    if (s.toString().equals("")) {
                        // Reset to trending gifs, since "after" string is empty
                        mGifListAdapter.setData(null);
                        mGifLoader.setKeyword("");
                        mGifListAdapter.setData(mGifLoader.getTrends());
                    }
                }
            });

            m_editText.setOnEditorActionListener((v, actionId, event) -> {
                boolean handled = false;
                // Only the search key runs a query. The grid is emptied, the keyword is set, and
                // onContentChanged makes the started loader load again; the spinner stays visible
                // until onLoadFinished.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
                    mGifListAdapter.setData(null);
                    mGifLoader.setKeyword(m_editText.getText().toString());
                    mGifLoader.onContentChanged();
                    mProgressBar.setVisibility(View.VISIBLE);
                    handled = true;
                }
                return handled;
            });

            Button bt_cancel = view.findViewById(R.id.btn_cancel);
            // Cancel closes the keyboard and ends with RESULT_CANCELED.
            bt_cancel.setOnClickListener(v -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                setResult(RESULT_CANCELED);
                finish();
            });


        }
    }

    public final void loadTrend() {
        // initLoader reuses a live loader with id 7 if there is one, so onCreateLoader runs only
        // when none exists.
        LoaderManager.getInstance(this).initLoader(7, null, this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, including a cancelled send screen, keeps this screen open.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 10:
                // Request 10 is the send screen. Its result intent is handed unchanged to this
                // screen's caller.
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

    @Override
    public Loader<List<Gif.GifMedia>> onCreateLoader(int id, Bundle args) {
        // Starts with an empty keyword, which the rest of this screen treats as trending mode.
        mGifLoader = new GifLoader(this);
        mGifLoader.setKeyword("");

        return mGifLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<Gif.GifMedia>> loader, List<Gif.GifMedia> data) {
        mGifListAdapter.setData(data);

        if (mGifLoader != null) {
            // Scrolls to the start of the newest page: currentPage 1 gives position 0, and page 3
            // gives 60.
            int pos = (mGifLoader.currentPage() - 1) * 30;
            mGridView.setSelection(pos);
        }

        // Every finished load, the first or a later one, hides the spinner.
        mProgressBar.setVisibility(View.GONE);

    }

    @Override
    public void onLoaderReset(Loader<List<Gif.GifMedia>> loader) {
        // Clears the grid so it holds no items from the discarded loader.
        mGifListAdapter.setData(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseAnalytics mFirebaseAnalytics = YabbManager.getTracker();
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setCurrentScreen(this, "Gif Screen", null);
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        // Loads another page when the last item is visible, the grid reports visible items and the
        // loader says more exist. No load starts while one is running or once currentPage reaches
        // 3; for example, at page 2 a scroll to the end still fetches.
        if ((firstVisibleItem + visibleItemCount) >= totalItemCount && visibleItemCount != 0 && mGifLoader.loadMore()) {
            if (!mGifLoader.loading() && mGifLoader.currentPage() < 3)
                mGifLoader.onContentChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
}
