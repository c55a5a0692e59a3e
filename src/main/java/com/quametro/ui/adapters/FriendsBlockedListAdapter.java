/*
 * Lists blocked friends with an unblock button on each row, and a tap passes that row's phone
 * number to a FriendsBlockedListener. createLoader queries the friends provider for rows with
 * blocked = 1. swapCursor copies the result into a MatrixCursor sorted by a cleaned last name and
 * then builds the letter index served through SectionIndexer. Rows come from list_item_friends,
 * whose image, text and button views bindView looks up on every bind.
 */
package com.quametro.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.quametro.R;
import com.quametro.manager.AvatarsManager;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FriendsBlockedListAdapter extends CursorAdapter implements SectionIndexer {

    /**
     * May be null, in which case unblock taps are ignored.
     */
    public FriendsBlockedListener mListener;
    public Context mContext;
    public Drawable defaultAvatarDrawable;
    public LayoutInflater inflater;
    /**
     * Passed on to AvatarsManager.getAvatar with every bind.
     */
    public boolean scrolling = false;
    /**
     * Read by isEmpty; it starts true, so the list is not reported empty until a caller sets it to
     * false.
     */
    public boolean loading = true;

    public boolean emptyListEnabled = true;

    public Uri uri = ChatContract.Friends.CONTENT_URI;
    /**
     * The whole where clause for the loader; no selection or search text is appended to it.
     */
    public String baseWhereClause = "blocked = 1";

    /**
     * Filled by initSections as parallel arrays: the section sections[i] begins at row
     * sectionPositions[i].
     */
    public String[] sections;
    public int[] sectionPositions;

    public FriendsBlockedListAdapter(Context context) {
        super(context, null, 0);
        mContext = context;
        context.getContentResolver();
        defaultAvatarDrawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.empty_avatar);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * All three child views are found again with findViewById on every bind, since no view holder
     * is kept.
     */
    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        CircleImageView image = (CircleImageView) view.findViewById(R.id.image_item_friends);
        TextView name = (TextView) view.findViewById(R.id.text_item_friends);
        ButtonAwesome unblockedButton = (ButtonAwesome) view.findViewById(R.id.button_item_friends);
        name.setText(StringUtils.getSpannableString(StringUtils.firstCapitalName(getDisplayName(cursor))));
        int contactId = getContactId(cursor);
        String jid = getUserId(cursor);
        image.setImageDrawable(defaultAvatarDrawable);
        // Tagging the image with the user id lets the callback detect a recycled row and drop an
        // avatar that arrives after the view was bound to someone else.
        image.setTag(jid);
        AvatarsManager.getInstance(context).getAvatar(jid, contactId, scrolling, (userId, avatarContactId, avatar) -> {
                    if (image.getTag() != null && image.getTag().toString().equals(userId)) {
                        if (avatar != null)
                            image.setImageBitmap(avatar);
                    }
        });

        // The phone is copied into a local before the listener is built, because the cursor moves
        // on to other rows after binding and the tap may come much later.
        final String phone = getPhone(cursor);

        unblockedButton.setText(mContext.getResources().getString(R.string.string_unblock));
        unblockedButton.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onUnblock(phone);
            }
        });
    }

    /**
     * Uses the framework CursorLoader rather than the androidx one. Rows are ordered by
     * display_name, but swapCursor sorts them again, so that order only decides ties.
     */
    public Loader<Cursor> createLoader(int id, Bundle args) {
        String whereClause = baseWhereClause;
        return new CursorLoader(mContext, uri, PROJECTION, whereClause, null, contactOrdering);
    }

    public final int getBlock(Cursor cursor) {
        return cursor.getInt(COLUMN_BLOCKED);
    }

    public final int getContactId(Cursor cursor) {
        return cursor.getInt(COLUMN_CONTACT_ID);
    }

    /**
     * Prefers the name ChatProviderManager finds for the row's phone and falls back to the
     * display_name column when that is null or empty; it runs for every row in swapCursor and
     * initSections.
     */
    public final String getDisplayName(Cursor cursor) {
        String phone = getPhone(cursor);
        String name = ChatProviderManager.getFriendNameByPhone(mContext.getContentResolver(), phone);
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return cursor.getString(COLUMN_NAME);
    }

    public final int getFriendId(Cursor cursor) {
        return cursor.getInt(_ID);
    }

    public final int getOnline(Cursor cursor) {
        return cursor.getInt(COLUMN_ONLINE);
    }

    public final String getOrigin(Cursor cursor) {
        return cursor.getString(COLUMN_ORIGIN);
    }

    public String getPhone(Cursor cursor) {
        return cursor.getString(COLUMN_PHONE);
    }

    @Override
    public int getPositionForSection(int section) {
        if (sectionPositions == null || section >= sectionPositions.length)
            return 0;
        return sectionPositions[section];
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    public final String getUserId(Cursor cursor) {
        return cursor.isNull(COLUMN_USERID) ? null : cursor.getString(COLUMN_USERID);
    }

    /**
     * Starts a new section whenever the upper-cased first letter of the last name changes from the
     * previous section's letter, skipping rows with empty names; letters A, A, B give sections A
     * and B at rows 0 and 2. The cursor is put back where it was on entry.
     */
    public final void initSections(Cursor cursor) {
        int currentPosition = cursor.getPosition();
        int count = cursor.getCount();
        List<String> sectionList = new ArrayList<String>(count);
        List<Integer> sectionPositionList = new ArrayList<Integer>(count);
        char curLetter = 0;
        for (int i = 0; i < count; ++i) {
            if (!cursor.moveToPosition(i)) {
                break;
            }
            String name = getDisplayName(cursor);
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            char newLetter =
                    Character.toUpperCase(StringUtils.getFirstCharForLastName
                            (name));
            if (newLetter != curLetter) {
                sectionList.add(String.valueOf(newLetter));
                sectionPositionList.add(i);
                curLetter = newLetter;
            }
        }
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
        sectionPositions = new int[sectionPositionList.size()];
        for (int i = 0; i < sectionPositionList.size(); ++i) {
            sectionPositions[i] = sectionPositionList.get(i);
        }
        cursor.moveToPosition(currentPosition);
    }

    @Override
    public boolean isEmpty() {
        if (!emptyListEnabled) {
            return false;
        }

        boolean loadingComplete = !loading;
        return loadingComplete;
    }

    @SuppressLint("InflateParams")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.list_item_friends, null);
    }

    public void setOnFriendsBlockedListener(FriendsBlockedListener listener) {
        mListener = listener;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor == null) {
            sections = null;
            sectionPositions = null;
        } else {
            MatrixCursor sortedCursor = new MatrixCursor(PROJECTION);
            List<TempUser> sortedContacts = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    int friendId = getFriendId(cursor);
                    int contactId = getContactId(cursor);
                    String userId = getUserId(cursor);
                    String name = getDisplayName(cursor);
                    int online = getOnline(cursor);
                    String status = getOrigin(cursor);
                    if (TextUtils.isEmpty(status)) {
                        status = "";
                    }
                    String phone = getPhone(cursor);
                    int blocked = getBlock(cursor);
                    sortedContacts.add(new TempUser(friendId, contactId, userId, name, online, status, phone, blocked));
                } while (cursor.moveToNext());
            }
            // The sort is stable, so rows with equal keys keep the provider's display_name order.
            Collections.sort(sortedContacts);

            for (TempUser tempUser : sortedContacts) {

                sortedCursor.addRow(
                        new Object[]{
                                Integer.valueOf(tempUser.id),
                                Integer.valueOf(tempUser.contactId),
                                tempUser.userId,
                                tempUser.displayName,
                                Integer.valueOf(tempUser.online),
                                tempUser.origin,
                                tempUser.phone,
                                Integer.valueOf(tempUser.block)});


            }

            int[] cellStates = new int[sortedCursor.getCount()];
            initSections(sortedCursor);
            cursor = sortedCursor;
        }
        return super.swapCursor(cursor);
    }

    /**
     * Receives the phone number of the row whose unblock button was tapped.
     */
    public interface FriendsBlockedListener {
        void onUnblock(String phone);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Column order must match the index constants below and the Object[] rows built in swapCursor.
     */
    public static final String[] PROJECTION =
            new String[] {
                    "_id",
                    "contact_id",
                    "userid",
                    "display_name",
                    "online",
                    "status",
                    "phone",
                    "blocked",
            };

    private static final int _ID = 0;
    private static final int COLUMN_CONTACT_ID = 1;
    private static final int COLUMN_USERID = 2;
    private static final int COLUMN_NAME = 3;
    private static final int COLUMN_ONLINE = 4;
    private static final int COLUMN_ORIGIN = 5;
    private static final int COLUMN_PHONE = 6;
    private static final int COLUMN_BLOCKED = 7;


    private static final String contactOrdering = "display_name COLLATE LOCALIZED ASC";


    /**
     * An inner class, so each instance holds a reference to its adapter. The sort key is the
     * second field from StringUtils.getSplitNames, upper-cased in the root locale, trimmed and
     * reduced to A-Z and 0-9; a null or empty display name leaves it empty, so such rows sort
     * first.
     */
    public class TempUser implements Comparable<TempUser> {

        public int id;
        public int contactId;
        public String userId;
        public String displayName;
        public String lastName;
        public String sortName;
        public int online;
        public String origin;
        public String phone;
        public int block;

        public TempUser(int id, int contactId, String userId, String displayName, int online, String
                origin, String phone, int block) {
            this.id = id;
            this.contactId = contactId;
            this.userId = userId;
            this.displayName = displayName;
            this.lastName = "";
            this.sortName = "";
            if (StringUtils.isNotEmpty(displayName)) {
                String fields[] = StringUtils.getSplitNames(displayName);
                this.lastName = fields[1].toUpperCase(Locale.ROOT).trim();
                this.sortName = this.lastName.replaceAll("[^a-zA-Z0-9]", "");
            }
            this.online = online;
            this.origin = origin;
            this.phone = phone;
            this.block = block;
        }

        @Override
        public int compareTo(TempUser tempUser) {
            // Plain String comparison on the key, so digits sort before letters and locale plays
            // no part.
            return this.sortName.compareTo(tempUser.sortName);
        }
    }

}
