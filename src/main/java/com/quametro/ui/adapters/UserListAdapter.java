/*
 * Lists users as ContactListItem rows built from a list of phone numbers. Callers set myJid and
 * the admin id, then call setAndSortedNames to fill userInfo, then updateList to copy it into the
 * ArrayAdapter's own data and redraw. Entries are ordered by a sort key made from each nickname,
 * and the user's own entry, labelled with string_you, goes first. getView draws each row with the
 * default avatar and swaps in the bitmap once AvatarsManager returns it.
 */
package com.quametro.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.quametro.R;
import com.quametro.api.ApiUtils;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.YabbManager;
import com.quametro.platform.ContactManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.list.ContactListItem;
import com.quametro.ui.list.ContactListItemFactory;
import com.quametro.util.StringUtils;
import com.quametro.util.UtilDisplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class UserListAdapter extends ArrayAdapter<UserListAdapter.UserInfo> {
    public ContactListItemFactory itemFactory;
    public Drawable defaultAvatarDrawable;

    public String myJid = null;
    public String adminUserId = null;

    public Context mContext;

    public boolean scrolling = false;

    /**
     * Working list filled by setAndSortedNames; nothing in it is displayed until updateList copies
     * it into the adapter.
     */
    public List<UserInfo> userInfo = new ArrayList<>();

    public UserListAdapter(Context context, ContactListItemFactory factory) {
        super(context, 0);
        this.mContext = context;
        itemFactory = factory;
        defaultAvatarDrawable = ContextCompat.getDrawable(context, R.drawable.empty_avatar);
    }

    /**
     * Returns nicknames in userInfo order, skipping the own entry when myJid is set. The match
     * compares phone with ApiUtils.makePhoneNo(myJid), the same value setAndSortedNames stores for
     * that entry.
     */
    public List<String> getNames() {
        List<String> out = new ArrayList<>();

        for (UserInfo entry : userInfo) {
            if ((myJid != null) && (entry.phone.equals(ApiUtils.makePhoneNo(myJid))))
                continue;
            out.add(entry.nickName);
        }
        return out;

    }

    /**
     * Uses the same filter as getNames, so the two returned lists stay index-aligned.
     */
    public List<String> getPhones() {
        List<String> out = new ArrayList<>();
        for (UserInfo entry : userInfo) {
            if ((myJid != null) && (entry.phone.equals(ApiUtils.makePhoneNo(myJid))))
                continue;
            out.add(entry.phone);
        }
        return out;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A reused view is cast to ContactListItem; this holds because every view this adapter
        // hands out comes from itemFactory.
        final ContactListItem viewToUse = convertView != null ? (ContactListItem) convertView : itemFactory.newItem(mContext);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                UtilDisplay.dp2px(48, mContext),
                UtilDisplay.dp2px(48, mContext));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParams);
        // The avatar is 48dp square, but these margins are raw pixels, not dp.
        params.setMargins(30, 15, 15, 15);
        viewToUse.image.setLayoutParams(params);
        UserInfo item = getItem(position);
        if (item == null) {
            return viewToUse;
        }
        String normalized = StringUtils.firstCapitalName(item.nickName);
        String displayName = normalized;
        // Only the row whose userId equals adminUserId gets its name wrapped by the string__admin
        // format.
        if (item.userId.equals(adminUserId)) {
            displayName = String.format(mContext.getString(R.string.string__admin), normalized);
        }
        viewToUse.setDisplayName(displayName);
        viewToUse.setImageDrawable(defaultAvatarDrawable);
        // The tag records which user this view now shows. The asynchronous avatar callback below
        // uses it to skip a bitmap that arrives after the view was recycled for another row.
        viewToUse.setImageTag(item.userId);
        AvatarsManager.getInstance(mContext).getAvatar(item.userId, item.contactId, scrolling, (userId, contactId, bitmap) -> {
            if (viewToUse.getImageTag() != null && viewToUse.getImageTag().toString().equals(userId)) {
                if (null != bitmap) {
                    viewToUse.setImage(bitmap);
                }
            }
        });
        // Blocked users are shown in red; all others are white in dark mode and black otherwise.
        if (item.userId != null && item.isBlock) {
            viewToUse.setDisplayNameColor(this.mContext.getResources().getColor(R.color.red));
        } else {
            if (YabbManager.getInstance().isDarkMode(mContext)) {
                viewToUse.setDisplayNameColor(this.mContext.getResources().getColor(R.color.white));
            } else {
                viewToUse.setDisplayNameColor(this.mContext.getResources().getColor(R.color.black));
            }
        }
        viewToUse.setHeaderVisible(false);
        viewToUse.setTag(item.contactId);
        return viewToUse;
    }

    public void setAdmin(String admin) {
        adminUserId = admin;
    }

    /**
     * Appends one UserInfo per phone without clearing userInfo first. The userId is the phone
     * without '+', e.g. "+4512" gives "4512", and it keys the contact lookup, nickname and block
     * state. A nickname missing from ChatProviderManager falls back to JabberLayer.
     */
    public void setAndSortedNames(List<String> names) {
        for (String phone : names) {
            UserInfo e = new UserInfo();
            e.phone = phone;
            e.userId = phone.replace("+", "");
            e.contactId = (int) ContactManager.lookupContactId(mContext, e.userId);
            String nickname = ChatProviderManager.getFriendNameByPhone(mContext.getContentResolver(), e.userId);
            boolean isBlock = ChatProviderManager.isUserBlocked(mContext.getContentResolver(), e.userId);
            if (TextUtils.isEmpty(nickname)) {
                nickname = JabberLayer.getInstance().getNickNameByPhone(phone);
            }
            e.isBlock = isBlock;
            e.setNickName(nickname);
            userInfo.add(e);
        }
        // Sorting runs before the own entry is inserted, so that entry stays at index 0 whatever
        // its name.
        Collections.sort(userInfo);
        if (myJid != null) {
            UserInfo myInfo = new UserInfo();
            myInfo.phone = ApiUtils.makePhoneNo(myJid);
            // If no phone can be made from myJid, the method returns without adding the own entry.
            if (TextUtils.isEmpty(myInfo.phone)) {
                return;
            }
            myInfo.userId = myInfo.phone.replace("+", "");
            myInfo.nickName = mContext.getString(R.string.string_you);
            myInfo.contactId = (int) ContactManager.lookupContactId(mContext, myInfo.userId);
            userInfo.add(0, myInfo);
        }
    }

    public void setMyJid(String myJid) {
        this.myJid = myJid;
    }

    public void updateList() {
        this.clear();
        this.addAll(userInfo);
        notifyDataSetChanged();
    }

    public static class UserInfo implements Comparable<UserInfo> {
        public String phone = "";
        public String userId;
        public String nickName = "";
        public String sortName = "";
        public int contactId;
        public boolean isBlock = false;

        public void setNickName(String name) {
            if (StringUtils.isNotEmpty(name)) {
                nickName = name;
                String[] splitNickName = StringUtils.getSplitNames(nickName);
                // The sort key is the second element of getSplitNames, uppercased, trimmed and
                // stripped of everything but ASCII letters and digits, e.g. "o'neil" becomes
                // "ONEIL". An empty name leaves both fields unchanged.
                sortName = splitNickName[1].toUpperCase(Locale.ROOT).trim().replaceAll("[^a-zA-Z0-9]", "");
            }
        }

        /**
         * Orders by sortName only; an entry whose key was never set keeps "" and sorts before all
         * others.
         */
        public int compareTo(UserInfo info) {
            return sortName.compareTo(info.sortName);
        }
    }
}
