/*
 * Shared base for the chat gallery tabs: onCreateView inflates the layout, runs initViews,
 * initData and initListeners in that order, then starts a cursor loader whose results
 * onLoadFinished passes to the adapter. Subclasses supply the loader id, the query, the adapter,
 * the total count and the selection calls. onStop destroys the loader and onStart re-creates or
 * restarts it, so every return to the foreground queries again. Selection mode is decided by the
 * host activity, which must be a ViewAllMediaActivity.
 */
package com.quametro.ui.fragments;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.quametro.R;
import com.quametro.ui.ViewAllMediaActivity;
import com.quametro.ui.adapters.SectionCursorRecyclerViewAdapter;

import java.util.ArrayList;

public abstract class MessageCommonGalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public View mRootView;
    public RecyclerView mRecyclerView;
    public TextView mTVNotFound;
    public String mChatId;
    public SharedPreferences preferences;


    public SectionCursorRecyclerViewAdapter mAdapter;
    /**
     * Row cap that subclasses write into the loader URI; onLoadFinished compares the total count
     * against it to decide whether everything is shown.
     */
    public int mShowingLimit;

    /**
     * Throws ClassCastException if the fragment is hosted by any other activity.
     */
    public final ViewAllMediaActivity getHoldActivity() {
        return (ViewAllMediaActivity) this.getActivity();
    }

    public abstract int getLoaderId();

    public abstract void initListeners();

    //    Return the total Item in the chat for this type of message
    public abstract int getTotalItemCount();

    public abstract ArrayList<String> getSelections();

    public abstract void clearSelection();

    public boolean isSelectionMode() {
        return getHoldActivity().isSelectionMode();
    }

    public void initViews() {
        mRecyclerView = mRootView.findViewById(R.id.recyclerView);
        mTVNotFound = mRootView.findViewById(R.id.text_not_found);
    }

    public int getLayoutID() {
        return R.layout.fragment_gallery_common;
    }

    public void initData() {
        // The chat id is later bound as the query argument, so it must be set before the loader
        // starts.
        mChatId = getActivity().getIntent().getStringExtra("chat-id");
        mShowingLimit = 25;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        mRootView = inflater.inflate(getLayoutID(), container, false);

        initViews();
        initData();
        initListeners();

        // Runs after initData so onCreateLoader sees mChatId and mShowingLimit, and after
        // initViews so mAdapter exists when results arrive.
        LoaderManager.getInstance(this).initLoader(getLoaderId(), null, this);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return mRootView;
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor keeps the adapter from reading one the loader is releasing; this
        // also happens when onStop destroys the loader.
        mAdapter.changeCursor(null);
    }


    @Override
    public void onStart() {
        super.onStart();

        Loader currentLoader = LoaderManager.getInstance(this).getLoader(getLoaderId());
        if (currentLoader != null) {
            LoaderManager.getInstance(this).restartLoader(getLoaderId(), null, this);
        } else {
            LoaderManager.getInstance(this).initLoader(getLoaderId(), null, this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LoaderManager.getInstance(this).destroyLoader(getLoaderId());
    }

    public void updateSelection() {
        getHoldActivity().updateSelection();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);

        // Example: 30 matching messages with a limit of 25 gives showing-all false; with 25 or
        // fewer it is true.
        if (getTotalItemCount() > mShowingLimit) {
            mAdapter.setShowingAll(false);
        }else{
            mAdapter.setShowingAll(true);
        }
    }
}
