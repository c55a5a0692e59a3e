/*
 * Shows a chat's media messages (types 1, 2 and 9 under the same timeout/incoming filter) in a
 * four-column grid. initData sets the limit to the current total, so the first query asks for
 * every matching row. In selection mode a tap toggles selection, and otherwise it opens the item.
 * Long-press toggles selection in either mode. onResume scrolls to a position stored in shared
 * preferences.
 */
package com.quametro.ui.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quametro.providers.ChatContract;
import com.quametro.ui.ViewMediaActivity;
import com.quametro.ui.YoutubeDialogActivity;
import com.quametro.ui.adapters.MessageGalleryAdapter;
import com.quametro.ui.adapters.SectionCursorRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Locale;

import n.b.a.db.ContentQuery;

public class MessageMediaGalleryFragment extends MessageCommonGalleryFragment  {

    @Override
    public int getLoaderId() {
        return 10001;
    }

    @Override
    public void clearSelection() {
        ((MessageGalleryAdapter) mAdapter).clearSelections();
    }

    @Override
    public ArrayList<String> getSelections() {
        return ((MessageGalleryAdapter) mAdapter).getSelections();
    }

    @Override
    public int getTotalItemCount() {
        ContentQuery contentQuery = ContentQuery.fromResolver(getContext().getContentResolver());
        contentQuery.setUri(ChatContract.Messages.CONTENT_URI);
        contentQuery
                .where("chatid=? AND (type=1 OR type=2 OR type=9) AND (timeout<0 OR incoming =0)", mChatId);
        return contentQuery.count();
    }

    @Override
    public void initData() {
        super.initData();
        // Replaces the base limit of 25; with the limit equal to the total, onLoadFinished
        // normally reports showing-all true.
        mShowingLimit = getTotalItemCount();
    }

    @Override
    public void initListeners() {

        mRecyclerView.addOnItemTouchListener(new SectionCursorRecyclerViewAdapter.RecyclerTouchListener(getActivity(), mRecyclerView, new SectionCursorRecyclerViewAdapter.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Taps that resolve to no adapter position are dropped before getItem is called.
                if (position == RecyclerView.NO_POSITION) return;
                Object item = mAdapter.getItem(position);

                // Only Cursor items are handled; any other item type at the position is ignored.
                if (!(item instanceof Cursor))
                    return;

                Cursor cursor = (Cursor) item;

                // Column 1 holds the message id
                String messageId = cursor.getString(1);

                if (isSelectionMode()) {
                    ((MessageGalleryAdapter) mAdapter).toggleSelection(messageId);
                    mAdapter.notifyDataSetChanged();
                    updateSelection();
                } else {
                    // Type 5 messages open in the YouTube dialog
                    if (cursor.getInt(6) == 5){
                        // Only the first comma-separated part of column 12 is passed on; for
                        // example "abc,def" yields "abc".
                        String id = cursor.getString(12).split(",")[0];
                        Intent intent = new Intent(getActivity(), YoutubeDialogActivity.class);
                        intent.putExtra("video_id", id);
                        getActivity().startActivity(intent);
                    }else{
                        // Column 9 is forwarded unchanged as the key extra to ViewMediaActivity,
                        // together with both ids and a from-gallery flag.
                        String key = cursor.getString(9);
                        Intent intent = new Intent(getActivity(), ViewMediaActivity.class);
                        intent.putExtra("message-id", messageId);
                        intent.putExtra("chat-id", mChatId);
                        intent.putExtra("key", key);
                        intent.putExtra("from-gallery", true);
                        getActivity().startActivity(intent);
                    }

                }

            }

            @Override
            public void onLongClick(View view, int position) {
                // Unlike onClick, long-press toggles selection whether or not selection mode is
                // on.
                if (position == RecyclerView.NO_POSITION) return;
                Object item = mAdapter.getItem(position);
                if (!(item instanceof Cursor))
                    return;
                Cursor cursor = (Cursor) item;
                String messageId = cursor.getString(1);

                ((MessageGalleryAdapter) mAdapter).toggleSelection(messageId);
                // Rebinds all items so selection highlights update, then notifies the host
                // activity through updateSelection.
                mAdapter.notifyDataSetChanged();
                updateSelection();
            }
        }));


    }

    @Override
    public void initViews() {
        super.initViews();
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        // The adapter's callback restarts the loader without changing mShowingLimit, so it re-runs
        // the query with the same limit.
        final MessageGalleryAdapter adapter = new MessageGalleryAdapter(getContext(), mRecyclerView, null, () ->  LoaderManager.getInstance(MessageMediaGalleryFragment.this).restartLoader(getLoaderId(), null, this));
        mRecyclerView.setAdapter(adapter);
        mAdapter = adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The limit goes into the URI path as in the link tab; with a total of 37, for example,
        // the path ends in get_messages_some/37.
        Uri uri = ChatContract.Messages.CONTENT_URI
                .buildUpon()
                .appendPath("get_messages_some")
                .appendPath(String.format(Locale.getDefault(), "%d", mShowingLimit))
                .build();

        String sortOrder = "_id DESC";
        return new CursorLoader(
                getContext(),
                uri,
                MessageGalleryAdapter.PROJECTION,
                "chatid=? AND (type=1 OR type=2 OR type=9) AND (timeout<0 OR incoming =0)",
                new String[]{mChatId},
                sortOrder
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Defaults to 0 when nothing has been stored; preferences was set in onCreateView, which
        // runs before onResume.
        final int position = preferences.getInt("MEDIA_SELECTED_POSITION", 0);
        // Scroll to the saved position after a short delay
            new Handler().postDelayed(()->{

                // The no-argument Handler binds to the looper of the thread creating it, the main
                // thread here, so the scroll runs on the UI thread 500 ms later using the layout
                // manager set in initViews.
                mRecyclerView.getLayoutManager().scrollToPosition(position);
            },500L);
    }
}
