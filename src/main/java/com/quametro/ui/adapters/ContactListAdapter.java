/*
 * Supplies contact rows from the friends content provider to a list with alphabetical headers and
 * a section index. createLoader builds the CursorLoader query from a base clause, an optional
 * extra selection and the search text. swapCursor does not hand the loaded cursor to the list
 * directly. It copies it into a MatrixCursor with an optional "you" row first, drops hidden phone
 * numbers, sorts the rest by a last-name key, then resets the per-row header cache and builds the
 * section arrays. bindView fills each ContactListItem, loading avatars asynchronously and guarding
 * them with the image tag, and asks needDisplayHeaderAt, which caches its answer per position,
 * whether to show a header.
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
import android.widget.SectionIndexer;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import com.quametro.R;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.QueryHelper;
import com.quametro.ui.list.ContactListItem;
import com.quametro.ui.list.ContactListItemFactory;
import com.quametro.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ContactListAdapter extends CursorAdapter implements SectionIndexer {

    /**
     * Column order matters: the getters below read by index 0 to 7 in this order, and swapCursor
     * builds its MatrixCursor rows in the same order.
     */
    public static final String[] PROJECTION = new String[] {
                    "_id",
                    "contact_id",
                    "userid",
                    "display_name",
                    "online",
                    "status",
                    "phone",
                    "blocked"
    };

    public Context mContext;

    public ContactListItemFactory itemFactory;

    public Drawable defaultAvatarDrawable;

    /**
     * Both flags only feed isEmpty. loading is read outside search mode, and emptyListEnabled
     * false makes isEmpty always return false.
     */
    public boolean loading = true;
    public boolean emptyListEnabled = true;

    public String mSelection;
    public CharSequence mSearchText;

    public Uri uri;
    public String baseWhereClause;
    public boolean searchMode;

    public String queryString;

    /**
     * A row whose userid equals this value gets its name formatted into the admin string.
     */
    public String adminUserId = null;
    /**
     * When set, swapCursor adds a row for the current user before all others, with phone "+"
     * followed by this value.
     */
    public String myJid = null;

    /**
     * Both arrays are built together by initSections. sectionPositions[i] is the first row of
     * sections[i], and both are null until a non-null cursor is swapped in.
     */
    public String[] sections;
    public int[] sectionPositions;

    public boolean headersVisible;
    /**
     * One cache slot per row of the current cursor, recreated on each swap and used only when
     * headersVisible is true.
     */
    public int[] cellStates;

    /**
     * Passed to AvatarsManager.getAvatar on each bind.
     */
    public boolean scrolling = false;

    public ContactListAdapter(Context context, ContactListItemFactory itemFactory) {

        // Starts with no cursor. Flags 0 register no content observer, so new data arrives only
        // through swapCursor.
        super(context, null, 0);

        uri = ChatContract.Friends.CONTENT_URI;
        baseWhereClause = "friend = 1 ";

        mContext = context;
        context.getContentResolver();
        this.itemFactory = itemFactory;

        defaultAvatarDrawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.empty_avatar);
    }

    public final void onNewView(Cursor cursor, ContactListItem contactListItem) { }

    @Override
    public int getPositionForSection(int section) {

        // Returns 0 before sections exist or for a section index past the end.
        if (sectionPositions != null && section < sectionPositions.length) {

            return sectionPositions[section];
        }

        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {

        return 0;
    }

    @Override
    public Object[] getSections() {

        return sections;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        ContactListItem view = (ContactListItem) v;

        if (adminUserId != null && adminUserId.equals(getUserId(cursor))) {
            String fullName = StringUtils.firstCapitalName(getDisplayName(cursor));
            String adminText = String.format(context.getString(R.string.string__admin), fullName);
            view.setDisplayName(adminText);
        } else {
            String displayName = getDisplayName(cursor);
            String name = StringUtils.firstCapitalName(displayName);
            view.setDisplayName(name);
        }

        int contactId = getContactId(cursor);
        String userId = getUserId(cursor);

        // The default avatar and the user id tag are set before the request, so the callback can
        // tell whether this view still shows the user it asked for. With a null user id the tag is
        // null and no bitmap is applied.
        view.setImageDrawable(defaultAvatarDrawable);
        view.setImageTag(userId);

        AvatarsManager avatarLoader = AvatarsManager.getInstance(context);

        avatarLoader.getAvatar(userId, contactId, scrolling, (pUserId, pContactId, bitmap) -> {

            if (view.getImageTag() != null && view.getImageTag().toString().equals(pUserId)) {
                // A null bitmap leaves the default avatar in place.
                if (bitmap == null) return;
                view.setImage(bitmap);
            }
        });

        // check block user
        if (userId != null && getBlock(cursor) == 1) {

            // Red is used only for a blocked row that has a user id. Otherwise the colour follows
            // the dark-mode setting.
            view.setDisplayNameColor(context.getResources().getColor(R.color.red));

        } else if (YabbManager.getInstance().isDarkMode(mContext)) {

            view.setDisplayNameColor(context.getResources().getColor(R.color.white));

        } else {

            view.setDisplayNameColor(context.getResources().getColor(R.color.black));
        }

        view.setStatus(getPresence(cursor), getOrigin(cursor));

        // needDisplayHeaderAt needs cellStates, so headers work only after swapCursor has received
        // a non-null cursor.
        if (headersVisible) {
            view.setHeaderVisible(needDisplayHeaderAt(cursor));
        }

        // The view's tag carries the contact id, from column 1, for use by whoever handles the
        // view.
        view.setTag(contactId);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        ContactListItem view = itemFactory.newItem(context);
        // onNewView is an empty hook that is called on every newly created item.
        onNewView(cursor, view);

        return view;
    }

    public Loader<Cursor> createLoader(int id, Bundle args) {

        String selection = baseWhereClause;
        // Clauses are joined with AND in a fixed order: base, then extra selection, then search.
        // For example, base "friend = 1 " with selection "online = 1" gives "friend = 1  AND
        // online = 1".
        if (!TextUtils.isEmpty(mSelection)) {
            selection += " AND " + mSelection;
        }
        if (!TextUtils.isEmpty(mSearchText)) {
            // Single quotes are doubled before the text is put into the SQL clause, so a search
            // for O'Brien becomes O''Brien.
            selection += " AND " + QueryHelper.getFriendByNameOrPhone(mSearchText.toString().replaceAll("'", "''"));
        }

        // The query's localized name order is replaced later, because swapCursor re-sorts the rows
        // by last-name key.
        return new androidx.loader.content.CursorLoader(mContext, uri, PROJECTION, selection, null,
                "display_name COLLATE LOCALIZED ASC");
    }

    public void setBaseWhereClause(String whereClause) {

        this.baseWhereClause = whereClause;
    }

    public void setSelection(String selection) {

        this.mSelection = selection;
    }

    public void setSearchText(CharSequence searchText) {

        this.mSearchText = searchText;
    }

    /**
     * Cached per row: 0 means not computed yet, 1 means header, 2 means no header. The first row
     * always gets a header. Other rows compare the first character of their trimmed display name
     * with the previous row's, then restore the cursor position. A display name that is null or
     * blank after trimming compares as character 0.
     */
    public final boolean needDisplayHeaderAt(Cursor cursor) {

        boolean result;
        final int pos = cursor.getPosition();
        int cellState = cellStates[pos];

        if (cellState == 1) {

            return true;

        } else if (cellState == 2) {

            return false;

        } else {

            boolean firstRecord = pos == 0;

            if (firstRecord) {

                result = true;

            } else {

                char currentChar  = firstTrimmedChar(getDisplayName(cursor));
                // The cursor is moved to the previous row only to read its name, then moved back,
                // so the caller keeps reading the row being bound.
                cursor.moveToPosition(pos - 1);
                char previousChar = firstTrimmedChar(getDisplayName(cursor));
                cursor.moveToPosition(pos);
                result = currentChar != previousChar;
            }

            // Caching means each row is compared at most once per cursor. A later swap reallocates
            // the array and clears it.
            cellStates[pos] = result ? 1 : 2;
        }

        return result;
    }

    private static char firstTrimmedChar(String name) {
        if (name == null) return 0;
        String trimmed = name.trim();
        return trimmed.isEmpty() ? 0 : trimmed.charAt(0);
    }

    /**
     * Builds the section index in one pass over the cursor. A new section starts whenever the
     * uppercased first character from getFirstCharForLastName differs from the last non-empty
     * name's character. If rows 0 to 2 give A, A and B, sections become A and B with positions 0
     * and 2. Rows with an empty name are skipped and do not reset the last character. The cursor
     * position is restored at the end.
     */
    public final void initSections(Cursor cursor) {

        int startPos = cursor.getPosition();

        final int count = cursor.getCount();
        List<String> sections = new ArrayList<>(count);
        List<Integer> sectionPositions = new ArrayList<>(count);
        char lastChar = 0;
        for (int i = 0; i < count; i++) {

            // Stops early if the cursor cannot move, keeping whatever sections were found so far.
            if (!cursor.moveToPosition(i)) {
                break;
            }

            String displayName = getDisplayName(cursor);
            if (!TextUtils.isEmpty(displayName)) {

                char currentChar = Character.toUpperCase(StringUtils.getFirstCharForLastName(displayName));

                if (currentChar != lastChar) {

                    sections.add(String.valueOf(currentChar));
                    sectionPositions.add(i);
                }

                lastChar = currentChar;
            }
        }

        this.sections = new String[sections.size()];
        sections.toArray(this.sections);
        this.sectionPositions = new int[sectionPositions.size()];

        for (int i = 0; i < sectionPositions.size(); i++) {

            this.sectionPositions[i] = sectionPositions.get(i);
        }

        cursor.moveToPosition(startPos);
    }

    public final int getContactId(Cursor cursor) {

        return cursor.getInt(1);
    }

    public final int getFriendId(Cursor cursor) {

        return cursor.getInt(0);
    }

    public final String getUserId(Cursor cursor) {

        return cursor.isNull(2) ? null : cursor.getString(2);
    }

    /**
     * A name found by phone number through ChatProviderManager takes precedence. Only when that
     * lookup gives an empty result is the display_name column used.
     */
    public String getDisplayName(Cursor cursor) {

        String phone = getPhone(cursor);
        String reslt = ChatProviderManager.getFriendNameByPhone(mContext.getContentResolver(), phone);

        if (!TextUtils.isEmpty(reslt)) {

            return reslt;
        }

        return cursor.getString(3);
    }

    public final int getOnline(Cursor cursor) {

        return cursor.getInt(4);
    }

    public final String getOrigin(Cursor cursor) {

        return cursor.getString(5);
    }

    public String getPhone(Cursor cursor) {

        return cursor.getString(6);
    }

    public final int getBlock(Cursor cursor) {

        return cursor.getInt(7);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {

        Cursor cursor = null;

        // A null cursor clears all cached header and section data and passes null on to the base
        // class.
        if (newCursor == null) {

            cellStates = null;

            sections = null;
            sectionPositions = null;
            cursor = newCursor;

        } else {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            String hideUsers = preferences.getString("hideUsers", "");
            // The preference is a comma-separated list. A row is dropped only when its phone
            // equals one entry exactly.
            String[] hide_users = hideUsers.split(",");

            MatrixCursor matrixCursor;
            List<TempUser> tempUsers = new ArrayList<>();

            if (this.myJid != null) {

                String myJid = this.myJid;

                // The self row uses the fixed id and contact id 9999, is marked online and
                // unblocked, and has an empty status.
                int id = 9999;
                int contactId = 9999;
                String name = mContext.getString(R.string.string_you);
                int online = 1;
                String status = "";
                String phone = "+" + myJid;
                int block = 0;

                matrixCursor = new MatrixCursor(PROJECTION);
                cursor = matrixCursor;
                matrixCursor.addRow(new Object[]{id, contactId, myJid, name, online, status, phone, block});

            } else {

                matrixCursor = new MatrixCursor(PROJECTION);
                cursor = matrixCursor;
            }

            // An empty incoming cursor leaves at most the self row.
            if (newCursor.moveToFirst()) {
                do {

                    int friendId = getFriendId(newCursor);
                    int contactId = getContactId(newCursor);
                    String userId = getUserId(newCursor);

                    String displayName = getDisplayName(newCursor);
                    int online = getOnline(newCursor);

                    String origin = getOrigin(newCursor);
                    // An empty or null origin is stored as an empty string.
                    if (TextUtils.isEmpty(origin))
                        origin = "";

                    String phone = getPhone(newCursor);
                    int block = getBlock(newCursor);

                    if (Arrays.asList(hide_users).contains(phone)) {
                        // Inside do-while, continue still evaluates moveToNext, so skipping a
                        // hidden row still advances the cursor.
                        continue;
                    }

                    TempUser user = new TempUser(friendId, contactId, userId, displayName, online, origin, phone, block);

                    tempUsers.add(user);

                } while (newCursor.moveToNext());
            }

            // Only rows from the query are sorted. The self row was added to the MatrixCursor
            // before this, so it stays at position 0. Collections.sort is stable, so rows with
            // equal keys keep the query's order.
            Collections.sort(tempUsers);

            for (TempUser user : tempUsers) {

                matrixCursor.addRow(new Object[]{
                                                       user.id,
                                                       user.contactId,
                                                       user.userId,
                                                       user.displayName,
                                                       user.online,
                                                       user.origin,
                                                       user.phone,
                                                       user.block
                                               });
            }

            // Sized to all rows, including the self row. Zeros mean that no row has been computed
            // yet.
            cellStates = new int[cursor.getCount()];

            initSections(cursor);

        }

        // The adapter is given the MatrixCursor, not newCursor. As in CursorAdapter, the
        // previously held cursor is returned and not closed.
        return super.swapCursor(cursor);
    }

    @Override
    public boolean isEmpty() {

        // Outside search mode the list reports empty whenever loading is false, whatever the row
        // count. In search mode it is empty only while queryString is empty.
        if (!emptyListEnabled) {

            return false;

        } else {

            if (searchMode) {

                return TextUtils.isEmpty(queryString);

            } else {

                return !loading;
            }
        }
    }

    public final ContactListItem.Presence getPresence(Cursor cursor) {

        // A row without a user id always shows Presence.NONE, whatever its online value.
        return cursor.isNull(2) ? ContactListItem.Presence.NONE : ContactListItem.Presence.fromInt(cursor.getInt(4));
    }

    /**
     * Holds one copied row while swapCursor filters and sorts. Rows are ordered by sortName, which
     * is built from the second element of StringUtils.getSplitNames: it is uppercased with
     * Locale.ROOT, trimmed, and stripped of every character outside a-z, A-Z and 0-9. A part
     * "o'neil" becomes "ONEIL". A row with an empty display name keeps an empty sortName and sorts
     * before all others, and digits sort before letters under String.compareTo.
     */
    public static class TempUser implements Comparable<TempUser> {

        public int id;
        public int contactId;
        public String userId;
        public String displayName;
        public int online;
        public String origin;
        public String phone;

        public int block;
        public String lastName;
        public String sortName;

        public TempUser(int id, int contactId, String userId, String displayName, int online, String origin, String phone, int block) {

            this.id = id;
            this.contactId = contactId;
            this.userId = userId;

            this.displayName = displayName;
            this.lastName = "";
            this.sortName = "";

            if (StringUtils.isNotEmpty(displayName)) {

                String[] arNames = StringUtils.getSplitNames(displayName);
                this.lastName = arNames[1].toUpperCase(Locale.ROOT).trim();

                this.sortName = this.lastName.replaceAll("[^a-zA-Z0-9]", "");
            }

            this.online = online;
            this.origin = origin;
            this.phone = phone;

            this.block = block;
        }

        @Override
        public int compareTo(TempUser o) {

            return this.sortName.compareTo(o.sortName);
        }
    }
}
