/*
 * Feeds the share screen's list of recent chats. createLoader builds a filtered query with the
 * newest chats first. swapCursor copies each loaded row into an in-memory cursor whose first
 * column is the row index, and bindView fills one RecentChatListItem per row. Tick state lives in
 * checkedIds, keyed by that row position: every swap resets it, setCheckedIds flips it, and
 * bindView and getCheckedIds read it back. The search text must be set before the loader is
 * created or restarted, since createLoader reads it only at that moment.
 */
package com.quametro.share;

import android.content.Context;
import android.content.CursorLoader;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

import com.quametro.R;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.AvatarsManager;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class RecentChatAdapter extends CursorAdapter {
    /**
     * Code reads columns by index, so this order is fixed: 1 is the chat id, 2 the name, 3 the
     * private flag, 4 unread, 5 the colon-joined participant phones, 6 phone and 7 timestamp.
     * swapCursor overwrites index 0 with the row position.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "_id",
            "name",
            "private",
            "unread",
            "phones",
            "phone",
            "timestamp"
    };

    /**
     * Maps row position to ticked. swapCursor stores one false entry per row, so the keys run from
     * 0 to count-1.
     */
    public SparseBooleanArray checkedIds = new SparseBooleanArray();

    public CharSequence mSearchText;
    public Context mContext;
    public Bitmap defaultPrivateChatBitmap;
    public Bitmap defaultGroupChatBitmap;

    public RecentChatAdapter(Context context) {
        super(context, null, 0);
        mContext = context;
        Resources resources = context.getResources();
        defaultPrivateChatBitmap = BitmapFactory.decodeResource(resources, R.drawable.empty_avatar);
        defaultGroupChatBitmap = BitmapFactory.decodeResource(resources, R.drawable.group_chat_icon);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cast holds because newView only ever creates RecentChatListItem rows.
        RecentChatListItem rcView = (RecentChatListItem) view;
        String chatName = null;
        String userId = cursor.getString(1);
        rcView.setPrivate(
                !JabberLayer.getInstance().isGroupChat(userId)
        );


        // Group rows take their name from the cursor and show participants. Private rows prefer
        // the contact name found by phone and fall back to the cursor name when that lookup is
        // empty. Each branch sets its default icon before the avatar request below, so a recycled
        // row does not keep another chat's picture while the new one loads.
        if (JabberLayer.getInstance().isGroupChat(userId)) {
            chatName = cursor.getString(2);
            String participant_phones = cursor.getString(5);
            // Participant phones are stored colon-separated, e.g. "+1:+2" becomes ["+1", "+2"]. An
            // empty or null value clears the participant list.
            if (!TextUtils.isEmpty(participant_phones)) {
                String[] phones = participant_phones.split(":");
                List<String> participants = new ArrayList<>(Arrays.asList(phones));
                rcView.setParticipantUserIds(participants);
            } else {
                rcView.setParticipantUserIds(new ArrayList<>());
            }

            rcView.setIcon(defaultGroupChatBitmap);
        } else {
            chatName = ChatProviderManager.getFriendNameByPhone(mContext.getContentResolver(), userId);
            if (TextUtils.isEmpty(chatName))
                chatName = cursor.getString(2);

            rcView.setIcon(defaultPrivateChatBitmap);
        }

        rcView.setName(StringUtils.firstCapitalName(chatName));

        boolean isGroup = false;
        // The avatar callback matches against this tag. Group ids are used as they are; private
        // ids have every '+' removed, e.g. "+15550100" becomes "15550100".
        if (JabberLayer.getInstance().isGroupChat(userId)) {
            isGroup = true;
            rcView.setIconTag(userId);
        } else {
            isGroup = false;
            rcView.setIconTag(userId.replace("+", ""));
        }

        // An avatar load may finish after this row has been rebound to another chat. The bitmap is
        // applied only if the callback's id still equals the row's tag, and a null bitmap leaves
        // the default icon in place.
        AvatarsManager.getInstance(mContext).getAvatar(userId, -1, isGroup, (userId1, size, bmp) -> {
            if (rcView.getIconTag() != null) {
                if (rcView.getIconTag().equals(userId1)) {
                    if (bmp != null)
                        rcView.setIcon(bmp);
                }
            }
        });

        // The tick comes from checkedIds by position, not from whatever state the reused view
        // held.
        rcView.setCheckBox(checkedIds.get(cursor.getPosition()));
    }

    public CursorLoader createLoader(Context context) {

        Uri chatUri = ChatContract.Chats.CONTENT_URI.buildUpon().appendPath("recent_messages").build();

        // Rows are kept when private is 0 or a timestamp exists. A search adds a case-insensitive
        // substring match on name_lookup, e.g. "ann" gives UPPER(name_lookup) LIKE '%ANN%', ANDed
        // with that filter.
        String selection;
        if (!TextUtils.isEmpty(mSearchText)) {
            String upperQuery = mSearchText.toString().toUpperCase(Locale.getDefault());
            // escape quotes so the search text stays inside the SQL string literal
            String whereClause = "UPPER(name_lookup) LIKE '%" + upperQuery.replace("'", "''") + "%'";
            selection = String.format("(%s) AND (%s=0 OR (%s NOT NULL))",
                    whereClause,
                    "private", "timestamp");

        } else {
            selection = String.format("%s=0 OR (%s NOT NULL)",
                    "private", "timestamp");
        }
        // Newest timestamp first.
        String sort = String.format("%s DESC", "timestamp");

        return new CursorLoader(context, chatUri, PROJECTION, selection, null, sort);
    }

    /**
     * Moves the shared cursor to position and reads its chat id; position must lie within the
     * loaded rows.
     */
    public String getChatId(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.getString(1);
    }

    /**
     * Same cursor move as getChatId, reading the stored name column instead.
     */
    public String getChatName(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.getString(2);
    }

    /**
     * Returns the ticked positions in ascending order. Using the loop index i as a key works
     * because swapCursor stores every position from 0 to count-1, so size() equals the row count.
     */
    public List<Integer> getCheckedIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < checkedIds.size(); i++) {
            if (checkedIds.get(i))
                ids.add(i);
        }

        return ids;
    }


    /**
     * Collects the ids of group chats by walking every row, moving the adapter's own cursor as it
     * goes. With no cursor it returns an empty list.
     */
    public Collection<String> getGroupChatIds() {
        Cursor cursor = this.getCursor();
        Collection<String> jids = new ArrayList<>(cursor != null ? cursor.getCount() : 0);
        int count = 0;

        for (int N = cursor != null ? cursor.getCount() : 0; count < N; ++count) {
            cursor.moveToPosition(count);
            String jid = cursor.getString(1);
            if (JabberLayer.getInstance().isGroupChat(jid)) {
                jids.add(jid);
            }
        }

        return jids;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return new RecentChatListItem(context);
    }

    /**
     * Flips the tick at position, where a missing key reads as false. It then redraws the list so
     * bindView shows the new state.
     */
    public void setCheckedIds(int position) {
        boolean checked = checkedIds.get(position);
        checkedIds.put(position, !checked);
        this.notifyDataSetChanged();
    }

    /**
     * Takes effect only the next time createLoader is called.
     */
    public void setSearchText(CharSequence text) {
        mSearchText = text;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // A null cursor passes straight through and leaves checkedIds untouched.
        if (cursor != null) {
            MatrixCursor matrixCursor = new MatrixCursor(PROJECTION);
            cursor.moveToFirst();
            // Every reload rewrites the _id column with the row index and drops all earlier ticks,
            // then unchecks every row it copies.
            checkedIds.clear();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                // Source row 0 becomes _id 0, row 1 becomes _id 1, and so on. The other seven
                // values are copied column by column.
                matrixCursor.addRow(
                        new Object[]{
                                i,
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getInt(3),
                                cursor.getInt(4),
                                cursor.getString(5),
                                cursor.getString(6),
                                cursor.getLong(7),
                        }
                );

                checkedIds.put(i, false);
            }
            cursor = matrixCursor;
        }
        return super.swapCursor(cursor);
    }
}
