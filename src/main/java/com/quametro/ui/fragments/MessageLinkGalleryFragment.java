/*
 * Lists a chat's link messages (type 0 rows under the timeout/incoming filter) in a single-column
 * list, ten more at a time. A load-more callback from the adapter raises mShowingLimit by
 * COUNT_PER_PAGE and restarts the loader, and onCreateLoader writes that limit into the content
 * URI path. Long-press toggles a message's selection. Tapping the view-message control toggles
 * selection when the host is in selection mode, and otherwise opens the chat at that message.
 */
package com.quametro.ui.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;

import com.quametro.R;
import com.quametro.providers.ChatContract;
import com.quametro.ui.ChatActivity;
import com.quametro.ui.adapters.MessageGalleryAdapter;
import com.quametro.ui.adapters.MessageLinksAdapter;
import com.quametro.ui.adapters.SectionCursorRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Locale;

import n.b.a.db.ContentQuery;

public class MessageLinkGalleryFragment extends MessageCommonGalleryFragment {
    /**
     * Page size, used both as the initial limit and as the step added on each load-more; static
     * and non-final, so a change affects every instance.
     */
    public static int COUNT_PER_PAGE = 10;


    @Override
    public int getLoaderId() {
        return 10000;
    }

    @Override
    public void clearSelection() {
        ((MessageLinksAdapter) mAdapter).clearSelections();
    }

    @Override
    public ArrayList<String> getSelections() {
        return ((MessageLinksAdapter) mAdapter).getSelections();
    }

    @Override
    public int getTotalItemCount() {
        ContentQuery contentQuery = ContentQuery.fromResolver(getContext().getContentResolver());
        contentQuery.setUri(ChatContract.Messages.CONTENT_URI);
        // Same selection as onCreateLoader, so the total and the loaded rows count the same
        // messages. The count returns an int, so it blocks the caller, here the main thread in
        // onLoadFinished.
        contentQuery
                .where("chatid=? AND type=0 AND (timeout<0 OR incoming =0)", mChatId);
        return contentQuery.count();
    }

    @Override
    public void initData() {
        super.initData();
        // Overrides the base default of 25 so the first load asks for 10 rows.
        mShowingLimit = COUNT_PER_PAGE;
    }

    @Override
    public void initListeners() {
        mRecyclerView.addOnItemTouchListener(new SectionCursorRecyclerViewAdapter.RecyclerTouchListener(getActivity(), mRecyclerView, new SectionCursorRecyclerViewAdapter.ClickListener() {
            @Override
            public void onLongClick(View view, int position) {
                Object item = mAdapter.getItem(position);
                // Items that are not LinkMessage instances are ignored, since getCursor only
                // accepts a LinkMessage.
                if (!(item instanceof MessageLinksAdapter.LinkMessage)) {
                    return;
                }

                // Column 1 holds the message id
                String messageId = ((MessageLinksAdapter) mAdapter).getCursor((MessageLinksAdapter.LinkMessage) item).getString(1);
                ((MessageLinksAdapter) mAdapter).toggleSelection(messageId);
                // Full rebind so every visible row redraws its selected state, then the host
                // activity is told through updateSelection.
                mAdapter.notifyDataSetChanged();
                updateSelection();
            }

            // Plain taps do nothing here; opening a message goes through the link click listener
            // below.
            @Override
            public void onClick(View view, int position) {

            }
        }));

        ((MessageLinksAdapter) mAdapter).setOnLinkClickListener(new MessageLinksAdapter.OnLinkClickListener() {
            @Override
            public void onViewMessageClicked(View view, int position) {
                Object item = mAdapter.getItem(position);
                if (!(item instanceof MessageLinksAdapter.LinkMessage)) {
                    return;
                }
                String messageId = ((MessageLinksAdapter) mAdapter).getCursor((MessageLinksAdapter.LinkMessage) item).getString(1);
                if (isSelectionMode()) {
                    ((MessageLinksAdapter) mAdapter).toggleSelection(messageId);
                    ((MessageLinksAdapter) mAdapter).notifyDataSetChanged();
                    updateSelection();
                } else {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    // SINGLE_TOP lets a ChatActivity already at the top of the task receive this
                    // intent instead of a second instance being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("chat-id", mChatId);
                    intent.putExtra("message-id", messageId);
                    startActivity(intent);
                }
            }


        });
    }

    @Override
    public void initViews() {
        super.initViews();
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        final MessageLinksAdapter adapter = new MessageLinksAdapter(getContext(), mRecyclerView, null,
                () -> {
                    // Example: a limit of 10 becomes 20, and the restarted loader queries a URI
                    // ending in get_messages_some/20.
                    mShowingLimit += COUNT_PER_PAGE;
                    LoaderManager.getInstance(MessageLinkGalleryFragment.this).restartLoader(getLoaderId(), null, MessageLinkGalleryFragment.this);
                });
        mRecyclerView.setAdapter(adapter);
        mAdapter = adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The limit becomes the last path segment, formatted with %d in the default locale.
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
                "chatid=? AND type=0 AND (timeout<0 OR incoming =0)",
                new String[]{mChatId},
                sortOrder
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);

        // With 10 shown and 14 matching, showing-all is false; once the limit reaches 20 it
        // becomes true.
        if (getTotalItemCount() > mShowingLimit) {
            mAdapter.setShowingAll(false);
        } else {
            mAdapter.setShowingAll(true);
        }
    }

    @Override
    public int getLayoutID() {
        return R.layout.fragment_gallery_link;
    }
}
