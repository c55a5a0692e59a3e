/*
 * Backs a swipeable contact list from the friends content provider. createLoader builds the query,
 * swapCursor rewrites each loaded cursor into an in-memory copy, and bindView fills
 * ContactListItem rows from that copy. On each swap, rows whose phone appears in the
 * comma-separated "hideUsers" preference are dropped. The rest are sorted by a cleaned last name,
 * optionally preceded by a row for the current user, and scanned once to build the letter index
 * served through SectionIndexer. The cellStates, sections and sectionPositions arrays are rebuilt
 * together on each swap, so header and index lookups only hold once a non-null cursor has been
 * swapped in.
 */
package com.quametro.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;

import androidx.loader.content.Loader;

import com.quametro.R;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.QueryHelper;
import com.quametro.ui.list.ContactListItem;
import com.quametro.ui.list.ContactListItemFactory;
import com.quametro.ui.widget.swipemenulistview.BaseSwipListAdapter;
import com.quametro.util.StringUtils;
import com.quametro.util.UtilDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ContactSwipeListAdapter extends BaseSwipListAdapter implements SectionIndexer {
    /**
     * Creates each row view in newView; the rows must be ContactListItem because bindView casts to
     * it.
     */
    public ContactListItemFactory itemFactory;
    public Context mContext;
    /**
     * Per-row cache for needDisplayHeaderAt: 0 means not yet worked out, 1 header shown, 2 no
     * header. It is sized to the row count in swapCursor and set to null when the cursor is
     * cleared, so it must not be read before a cursor is swapped in.
     */
    public int[] cellStates;


    /**
     * Adapter will show fake contact item that will describe current user
     */
    public String myJid = null;

    /**
     * When false, isEmpty never reports the list as empty.
     */
    public boolean emptyListEnabled = true;

    // Flag set when searching on contacts
    public boolean searchMode;
    /**
     * Matched against name or phone in createLoader, so a change only takes effect when a new
     * loader is created.
     */
    public CharSequence mSearchText;
    /**
     * Passed on to AvatarsManager.getAvatar with every bind.
     */
    public boolean scrolling = false;
    // Selection criteria
    public String mSelection;

    public Uri uri = ChatContract.Friends.CONTENT_URI;
    /**
     * Always the first term of the loader's where clause; mSelection and the search criteria are
     * appended to it with AND.
     */
    public String baseWhereClause = "friend = 1 ";


    /**
     * Filled by initSections as parallel arrays: the section sections[i] begins at row
     * sectionPositions[i].
     */
    public String[] sections;
    public int[] sectionPositions;
    /**
     * When set, the row whose user id equals it has its name wrapped in the string__admin format.
     */
    public String adminUserId = null;
    public Drawable defaultAvatarDrawable;
    /**
     * Turns on the per-row letter header in bindView.
     */
    public boolean headersVisible;
    /**
     * Only read by isEmpty, which reports empty in search mode while this is empty.
     */
    public String queryString;

    public ContactSwipeListAdapter(Context context, ContactListItemFactory factory) {
        super(context, null, 0);
        mContext = context;
        context.getContentResolver();
        this.itemFactory = factory;
        // Shown on every bind until the avatar callback supplies a real image.
        defaultAvatarDrawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.empty_avatar);
    }

    /**
     * Fills one row with the name, a placeholder avatar replaced asynchronously, the name colour,
     * presence and the optional section header, and leaves the contact id as the view's tag.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ContactListItem item = (ContactListItem) view;
        if (adminUserId != null && getUserId(cursor).equals(adminUserId)) {
            item.setDisplayName(String.format(context.getString(R.string.string__admin), StringUtils.firstCapitalName(getDisplayName(cursor))));
        } else {
            item.setDisplayName(StringUtils.firstCapitalName(getDisplayName(cursor)));
        }

        int contactId = getContactId(cursor);
        String jid = getUserId(cursor);

        item.setImageDrawable(defaultAvatarDrawable);
        // Tagging the image with the user id lets the callback detect a recycled row: if the view
        // has since been bound to another user, the late avatar is dropped instead of shown on the
        // wrong contact.
        item.setImageTag(jid);

        AvatarsManager.getInstance(context).getAvatar(jid, contactId, scrolling,
                (userId, avatarContactId, avatar) -> {
                    if (item.getImageTag() != null && item.getImageTag().toString().equals(userId)) {
                        if (avatar != null) {
                            item.setImage(avatar);
                        }
                    }
                });
        // A row with no user id is never coloured red, even when its blocked column is 1;
        // otherwise the colour follows dark mode.
        if (jid != null && getBlock(cursor) == 1)
            item.setDisplayNameColor(context.getResources().getColor(R.color.red));
        else
            if (YabbManager.getInstance().isDarkMode(mContext)) {
                item.setDisplayNameColor(context.getResources().getColor(R.color.white));
            } else {
                item.setDisplayNameColor(context.getResources().getColor(R.color.black));
            }

        // Rows with a null user id get Presence.NONE regardless of the online column.
        item.setStatus(getPresence(cursor), getOrigin(cursor));

        if (headersVisible) {
            // needDisplayHeaderAt moves the cursor to the previous row and back, so it expects the
            // cursor to sit on the row being bound.
            boolean isSectionHeader = needDisplayHeaderAt(cursor);
            item.setHeaderVisible(isSectionHeader);
        }

        item.setTag(contactId);
    }

    /**
     * Joins baseWhereClause, mSelection and the search criteria with AND; for example, mSelection
     * "online = 1" with no search text gives "friend = 1  AND online = 1". The provider orders by
     * display_name, but swapCursor sorts the rows again, so that order only decides ties.
     */
    public Loader<Cursor> createLoader(int id, Bundle args) {
        String whereClause = baseWhereClause;
        if (!TextUtils.isEmpty(mSelection)) {
            whereClause = whereClause + " AND " + mSelection;
        }
        String selectionCriteria;
        if (!TextUtils.isEmpty(mSearchText)) {
            // Single quotes are doubled, the SQL way of escaping them inside a quoted literal,
            // before the text reaches QueryHelper.
            selectionCriteria = QueryHelper.getFriendByNameOrPhone
                    (mSearchText.toString().replaceAll("'", "''"));
            whereClause += (" AND " + selectionCriteria);
        }
        return new androidx.loader.content.CursorLoader(mContext, uri, PROJECTION, whereClause, null, contactOrdering);
    }

    public final int getBlock(Cursor cursor) {
        return cursor.getInt(COLUMN_BLOCKED);
    }

    public final int getContactId(Cursor cursor) {
        return cursor.getInt(COLUMN_CONTACT_ID);
    }

    /**
     * Prefers the name ChatProviderManager finds for the row's phone and falls back to the
     * display_name column when that is null or empty. It runs for every row in swapCursor and
     * initSections, and twice for each uncached row in needDisplayHeaderAt.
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

    /**
     * Unblocked rows get view type 0; a blocked value of 1, or any other value, maps to 1, so
     * results stay within the two types from getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        int blocked = getBlock(cursor);
        switch (blocked) {
            case 0:
                return 0;
            case 1:
                return 1;

        }
        return 1;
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

    public final ContactListItem.Presence getPresence(Cursor cursor) {
        return cursor.isNull(COLUMN_USERID) ? ContactListItem.Presence.NONE :
                ContactListItem.Presence.fromInt(cursor.getInt(COLUMN_ONLINE));
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Returns null rather than a string when the userid column is null; getPresence and bindView
     * rely on that.
     */
    public final String getUserId(Cursor cursor) {
        return cursor.isNull(COLUMN_USERID) ? null : cursor.getString(COLUMN_USERID);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Walks every row in order and starts a new section whenever the upper-cased first letter of
     * the last name differs from the previous section's letter. Rows with empty names are skipped
     * and do not end a section. Letters running A, A, B, A give sections A, B, A starting at rows
     * 0, 2 and 3. The cursor is put back where it was on entry.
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
        if (searchMode) {
            return TextUtils.isEmpty(queryString);
        } else {
            return false;
        }
    }

    /**
     * Shows a header on row 0 and on any row whose last-name first character differs from the
     * previous row's; here the characters are compared without upper-casing. The answer is cached
     * in cellStates, so each row is worked out once per swap.
     */
    public final boolean needDisplayHeaderAt(Cursor cursor) {
        int position = cursor.getPosition();
        int state = cellStates[position];
        // cached result: 1 = header shown, 2 = no header
        switch (state) {
            case 1:
                return true;
            case 2:
                return false;
        }
        boolean showLetter = false;
        // the first row always starts a section
        if (position == 0) {
            showLetter = true;
        }
        if (!showLetter) {
            String name = getDisplayName(cursor);
            char firstCharAtPosition = name == null ? 0 : StringUtils.getFirstCharForLastName(name);
            // The cursor is moved back afterwards so the caller keeps reading the row being bound.
            cursor.moveToPosition(position - 1);
            String previousName = getDisplayName(cursor);
            char firstCharAtPreviousPosition = previousName == null ? 0 : StringUtils.getFirstCharForLastName(previousName);
            cursor.moveToPosition(position);
            showLetter = (firstCharAtPosition != firstCharAtPreviousPosition);

        }
        cellStates[position] = showLetter ? 1 : 2;
        return showLetter;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ContactListItem cli = this.itemFactory.newItem(context);
        onNewView(cursor, cli);
        return cli;
    }

    /**
     * Makes the avatar a square of chat_avatar_size with 15 dp margins on every side; it runs once
     * per created view, not on rebinds.
     */
    public final void onNewView(Cursor cursor, ContactListItem view) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.chat_avatar_size), (int) mContext.getResources().getDimension(R.dimen.chat_avatar_size));
        params.setMargins(UtilDisplay.dp2px(15, mContext), UtilDisplay.dp2px(15, mContext), UtilDisplay.dp2px(15, mContext), UtilDisplay.dp2px(15, mContext));
        view.image.setLayoutParams(params);
    }

    public void setSearchText(CharSequence searchText) {
        mSearchText = searchText;
    }

    /**
     * Appended to the where clause on the next createLoader call.
     */
    public void setSelection(String selection) {
        mSelection = selection;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor == null) {
            cellStates = null;
            sections = null;
            sectionPositions = null;
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The preference holds phone numbers separated by commas, and a row is dropped when
            // its phone exactly matches one entry: with "111,222", a contact whose phone is "222"
            // is hidden.
            String blockedUsers = sharedPref.getString("hideUsers", "");
            String[] separated = blockedUsers.split(",");

            MatrixCursor sortedCursor = new MatrixCursor(PROJECTION);
            // The current-user row goes in before the sorted contacts, so it stays first. It uses
            // 9999 for both ids, the string_you text as name, online 1 and blocked 0, and its
            // phone is myJid with a leading plus.
            if (myJid != null)
                sortedCursor.addRow(
                        new Object[] {
                                Integer.valueOf(9999),
                                Integer.valueOf(9999),
                                myJid,
                                mContext.getString(R.string.string_you),
                                Integer.valueOf(1),
                                "",
                                "+" + myJid,
                                Integer.valueOf(0)});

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
                    if (!Arrays.asList(separated).contains(phone)) {
                        sortedContacts.add(new TempUser(friendId, contactId, userId, name, online, status, phone, blocked));
                    }
                } while (cursor.moveToNext());
            }
            // Sorts by TempUser's key. The sort is stable, so contacts with equal keys keep the
            // provider's display_name order.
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

            cursor = sortedCursor;
            // The header cache and section index are rebuilt for the new copy before it is swapped
            // in, so bindView never reads arrays sized for an older cursor.
            cellStates = new int[cursor.getCount()];
            initSections(cursor);
        }
        return super.swapCursor(cursor);
    }

    /**
     * Column order must match the index constants below and the Object[] rows built in swapCursor.
     */
    public static final String[] PROJECTION = new String[]{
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
     * Holds one row while swapCursor sorts. The key is the second field from
     * StringUtils.getSplitNames, upper-cased in the root locale, trimmed, and stripped of every
     * character outside A-Z and 0-9; a field of "o'neil " becomes "ONEIL". A null or empty display
     * name leaves the key empty, so such rows sort first.
     */
    public static class TempUser implements Comparable<TempUser> {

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
