/*
 * Shows friend rows from a cursor, sorts them again in memory, and builds an alphabet index for
 * fast scrolling. createLoader queries the friends URI with the friend filter. When that cursor
 * reaches swapCursor, each row is copied into a TempUser, sorted by a cleaned upper-case last name
 * and written to a MatrixCursor with the same PROJECTION columns. initSections then records where
 * each first letter starts. bindView and the getters read columns by index, so PROJECTION order
 * and those indices must stay in step.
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

public class FriendsHiddenListAdapter extends CursorAdapter implements SectionIndexer {

    public FriendsHiddenListAdapter(Context context) {
        super(context, null, 0);
        mContext = context;
        mContext.getContentResolver();
        defaultAvatarDrawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.empty_avatar);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Index contract for every getter: 0 friend id, 1 contact id, 2 user id, 3 display name, 4
     * online, 5 origin, 6 phone, 7 blocked. swapCursor builds its MatrixCursor from this same
     * array, so the indices stay valid after re-sorting.
     */
    public static final String[] PROJECTION = { "_id", "contact_id", "userid",
        "display_name", "online", "status", "phone", "blocked"};

    public boolean loading = true;
    public boolean emptyListEnabled = true;
    public String[] sections;
    public int[] sectionPositions;
    public Context mContext;
    /**
     * uri and baseWhereClause are read each time createLoader runs, so changing them affects only
     * loaders created afterwards.
     */
    public Uri uri = ChatContract.Friends.CONTENT_URI;
    public String baseWhereClause = "friend = 1 ";
    /**
     * Passed to AvatarsManager.getAvatar on every bind; what it changes is up to that manager.
     */
    public boolean scrolling = false;
    public LayoutInflater inflater;
    public Drawable defaultAvatarDrawable;
    public FriendsHiddenListener mListener;
    public interface FriendsHiddenListener {
        void onManage(String phone);
    }

    public void setOnFriendsBlockedListener(FriendsHiddenListener listener) {
        mListener = listener;
    }

    /**
     * Reports empty only once loading is false, and never when emptyListEnabled is false; the
     * cursor's row count is not consulted.
     */
    @Override
    public boolean isEmpty() {
        if (emptyListEnabled==false) return false;
        return !loading;
    }

    @Override
    @SuppressLint("InflateParams")
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent, so the inflater does not apply the layout params of the root
        // element of list_item_friends.
        return inflater.inflate(R.layout.list_item_friends, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CircleImageView image = (CircleImageView) view.findViewById(R.id.image_item_friends);
        TextView title = (TextView) view.findViewById(R.id.text_item_friends);
        ButtonAwesome button = (ButtonAwesome) view.findViewById(R.id.button_item_friends);

        // getDisplayName runs a content resolver lookup by phone on every bind.
        title.setText(StringUtils.getSpannableString(StringUtils.firstCapitalName(getDisplayName(cursor))));


        final int contactId = getContactId(cursor);
        final String jid = getUserId(cursor);

        // set default avatar
        image.setImageDrawable(defaultAvatarDrawable);

        // display photo
        image.setTag(jid);
        // The callback compares the view's tag with the jid it was called for, so a recycled view
        // now showing another friend ignores a late bitmap. If jid is null, the tag is null and
        // the callback never sets a bitmap, leaving the default avatar.
        AvatarsManager.getInstance(context).getAvatar(jid,contactId,scrolling,
                (mJid, mContactId, bitmap) -> {
                    // only set the bitmap if the view still shows this user
                    if (image.getTag()!=null && image.getTag().toString().equals(mJid) &&
                            bitmap!=null) {
                        image.setImageBitmap(bitmap);
                    }
                });

        // button
        final String phone = getPhone(cursor);
        button.setText(context.getResources().getString(R.string.string_manage));
        // The phone is captured at bind time, so a click reports the row as it was bound. Without
        // a listener the click does nothing.
        button.setOnClickListener(v -> {
            if (mListener!=null) {
                mListener.onManage(phone);
            }
        });
    }

    /**
     * id and args are ignored. The database sort order is later replaced by the in-memory sortName
     * order in swapCursor.
     */
    public Loader<Cursor> createLoader(int id, Bundle args) {
        String where = baseWhereClause;

        return new CursorLoader(mContext,
            uri,
            PROJECTION,
            where,
            null,
            "display_name COLLATE LOCALIZED ASC");
    }

    public final int getContactId(Cursor cursor) {
        return cursor.getInt(1);
    }

    public String getPhone(Cursor cursor) {
        return cursor.getString(6);
    }

    public String getUserId(Cursor cursor) {
        // A null userid column is returned as null explicitly, which also makes the avatar tag
        // null in bindView.
        if (cursor.isNull(2)) return null;
        return cursor.getString(2);
    }

    /**
     * A non-empty name found by phone through ChatProviderManager wins; otherwise the display_name
     * column is used.
     */
    public String getDisplayName(Cursor cursor) {
        String phone = cursor.getString(6);
        String displayName = ChatProviderManager.getFriendNameByPhone(mContext.getContentResolver(),phone);
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        return cursor.getString(3);
    }
    public final int getFriendId(Cursor cursor) {
        return cursor.getInt(0);
    }
    public final int getOnline(Cursor cursor) {
        return cursor.getInt(4);
    }

    public final String getOrigin(Cursor cursor) {
        return cursor.getString(5);
    }

    public final int getBlock(Cursor cursor)  {
        return cursor.getInt(7);
    }

    /**
     * Holds one row's values while sorting. Only sortName takes part in ordering.
     */
    public class TempUser implements Comparable<TempUser> {

        public int block;
        public int id;
        public int contactId;
        public String userId;
        public String displayName;
        public String lastName;
        public String sortName;
        public int online;
        public String origin;
        public String phone;

        public TempUser(int id,
                        int contactId,
                        String userId,
                        String displayName,
                        int online,
                        String origin,
                        String phone,
                        int block) {
            this.id = id;
            this.contactId = contactId;
            this.userId = userId;
            this.displayName = displayName;

            lastName = "";
            sortName = "";

            // Only the second part from getSplitNames is used. Example: if parts[1] is "o'neil ",
            // lastName becomes "O'NEIL" and sortName becomes "ONEIL". An empty displayName, or a
            // name with no ASCII letters or digits, gives sortName "", which sorts first.
            if (StringUtils.isNotEmpty(displayName)) {
                String[] parts = StringUtils.getSplitNames(displayName);
                lastName = parts[1].toUpperCase(Locale.ROOT).trim();
                sortName = lastName.replaceAll("[^a-zA-Z0-9]", "");
            }

            this.online = online;
            this.origin = origin;
            this.phone = phone;
            this.block = block;
        }

        @Override
        public int compareTo(TempUser obj) {
            // String.compareTo orders by UTF-16 code units, so digits sort before letters.
            // Collections.sort is stable, so equal keys keep cursor order.
            return this.sortName.compareTo(obj.sortName);
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // A null cursor clears the index, so getSections returns null and getPositionForSection
        // returns 0.
        if (cursor == null) {
            sections = null;
            sectionPositions = null;
        } else {
            MatrixCursor result = new MatrixCursor(PROJECTION);
            List<TempUser> lsTemp = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    int friendId = getFriendId(cursor);
                    int contactId = getContactId(cursor);
                    String userId = getUserId(cursor);
                    // The resolved name goes into the rebuilt cursor's display_name column.
                    String displayName = getDisplayName(cursor);
                    int online = getOnline(cursor);
                    String origin = getOrigin(cursor);
                    // A null or empty origin is stored as "".
                    if (TextUtils.isEmpty(origin)) origin = "";
                    String phone = getPhone(cursor);
                    int block = getBlock(cursor);

                    TempUser tempUser = new TempUser(friendId,
                            contactId, userId, displayName, online, origin,
                            phone, block);
                    lsTemp.add(tempUser);

                } while (cursor.moveToNext());
            }
            Collections.sort(lsTemp);

            // insert into cursor
            for (TempUser tempUser : lsTemp) {
                result.addRow(new Object[] {tempUser.id, tempUser.contactId, tempUser.userId,
                tempUser.displayName, tempUser.online, tempUser.origin, tempUser.phone,
                tempUser.block});

            }
            int[] sectionCountsArray = new int[result.getCount()];

            // Sections are computed from the sorted MatrixCursor before it replaces the incoming
            // cursor, so positions match the rows the adapter will show.
            initSections(result);
            cursor = result;
        }
        return super.swapCursor(cursor);
    }

    /**
     * Walks every row and opens a new section whenever the upper-cased first letter of the last
     * name differs from the previous one. Example: rows with letters A, A, B give sections
     * ["A","B"] and positions [0,2]. A letter that comes back after a different one gets a second
     * entry.
     */
    public final void initSections(Cursor cursor) {
        int currentPosition;
        // The cursor position is saved here and restored at the end, because the loop moves the
        // cursor.
        currentPosition = cursor.getPosition();
        int cursorCount = cursor.getCount();

        List<String> sections = new ArrayList<String>(cursorCount);
        List<Integer> positions = new ArrayList<Integer>(cursorCount);
        // Starts at char 0, so the first row with a name opens a section.
        char currentSection = 0;
        char firstLetter;
        for (int i = 0; i < cursorCount && cursor.moveToPosition(i); i++) {
            String name = getDisplayName(cursor);
            // Rows with empty names are skipped and do not close the current section.
            if (!TextUtils.isEmpty(name)) {
                firstLetter = StringUtils.getFirstCharForLastName(name);
                firstLetter = Character.toUpperCase(firstLetter);
                if (firstLetter != currentSection) {
                    currentSection = firstLetter;
                    (sections).add(String.valueOf(currentSection));
                    (positions).add(i);
                }
            }
        }
        this.sections = new String[(sections).size()];
        (sections).toArray(this.sections);

        sectionPositions = new int[(positions).size()];
        for (int i = 0; i < (positions).size(); i++) {
            sectionPositions[i] = (positions).get(i);
        }

        cursor.moveToPosition(currentPosition);
    }


    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // A null index or an index past the end gives position 0.
        if (sectionPositions == null || sectionIndex >= sectionPositions.length) {
            return 0;
        }
        return sectionPositions[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
}
