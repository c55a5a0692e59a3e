/*
 * Backs the chats list with a cursor over the chat provider's recent_messages path. createLoader
 * builds the query from the current search text, swapCursor resets one check flag per row, and
 * bindView fills each row from fixed column indexes of PROJECTION. Avatars load asynchronously and
 * are applied only if the row's tag still matches. getSimpleMessageString is public and static, so
 * other code can render a message summary the same way.
 */
package com.quametro.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.quametro.R;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.AvatarsManager;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.TimeBombManager;
import com.quametro.ui.CommonActionBarActivity;
import com.quametro.util.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The chats tab: one row per chat with its avatar, name, newest message, time and unread count,
 * newest chat first. In edit mode each row shows a check box for deleting chats. Column 1 of the
 * cursor is the chat id, as in share.RecentChatAdapter.
 */
public class ChatListAdapter extends CursorAdapter {

    /**
     * Binding reads columns by index, so the order matters: 1 chat id, 2 name, 4 unread count, 6
     * sender phone, 7 timestamp, 8 body, 9 type, 10 media name, 11 timeout, 12 message id. The
     * first "_id" fills index 0, the column CursorAdapter requires.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "_id",
            "name",
            "private",
            "unread",
            "phones",
            "phone",
            "timestamp",
            "body",
            "type",
            "media_name",
            "timeout",
            "messageid",
            // Selects the MAX(messages._id) that makes each chat's row carry its newest message.
            "latest_message"
    };

    private final Context mContext;
    /**
     * Decoded once and reused as the placeholder in every row until that row's avatar arrives.
     */
    private final Bitmap mDefaultPrivateChatBitmap;
    private final Bitmap mDefaultGroupChatBitmap;
    /**
     * Holds one flag per cursor row, by position. It is resized only in swapCursor.
     */
    private final List<Boolean> mCheckedList = new ArrayList<>();
    private CharSequence mSearchText;
    private boolean mEditMode;

    public ChatListAdapter(CommonActionBarActivity activity) {
        super(activity, null, 0);
        mContext = activity;
        mDefaultPrivateChatBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.empty_avatar);
        mDefaultGroupChatBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.group_chat_icon);
    }

    /** Chats with a message, or group chats, newest first; narrowed by the search text. */
    public Loader<Cursor> createLoader(Context context) {
        Uri chatUri = ChatContract.Chats.CONTENT_URI.buildUpon().appendPath("recent_messages").build();
        // Private chats appear only once they have a message timestamp, while group chats appear
        // even with no messages.
        String selection = "private=0 OR (timestamp NOT NULL)";
        String[] args = null;
        if (!TextUtils.isEmpty(mSearchText)) {
            selection = "(UPPER(name_lookup) LIKE ?) AND (" + selection + ")";
            // For example, the search text "ann" becomes the argument "%ANN%", matched against the
            // upper-cased name_lookup, so case is ignored. setSearchText only stores the text, and
            // it takes effect the next time createLoader runs.
            args = new String[]{"%" + mSearchText.toString().toUpperCase(Locale.getDefault()) + "%"};
        }
        return new CursorLoader(context, chatUri, PROJECTION, selection, args, "timestamp DESC");
    }

    /** A new cursor unchecks every row. */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        mCheckedList.clear();
        if (cursor != null) {
            // For example, a cursor of 5 chats gives five false flags, and a null cursor leaves
            // the list empty.
            mCheckedList.addAll(Collections.nCopies(cursor.getCount(), Boolean.FALSE));
        }
        return super.swapCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_chat, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final String chatId = cursor.getString(1);
        boolean isGroup = JabberLayer.getInstance().isGroupChat(chatId);
        final ImageView avatar = view.findViewById(R.id.chat_avatar);
        TextView name = view.findViewById(R.id.chat_name);
        TextView message = view.findViewById(R.id.chat_message);
        TextView time = view.findViewById(R.id.chat_time);
        TextView unread = view.findViewById(R.id.chat_unread);
        CheckBox checkBox = view.findViewById(R.id.chat_checkbox);

        String chatName = cursor.getString(2);
        if (!isGroup) {
            String friendName = ChatProviderManager.getFriendNameByPhone(context.getContentResolver(), chatId);
            if (!TextUtils.isEmpty(friendName)) {
                chatName = friendName;
            }
        }
        name.setText(StringUtils.firstCapitalName(chatName));

        // The avatar is applied only while the row still shows the chat it was asked for.
        final String avatarTag = isGroup ? chatId : chatId.replace("+", "");
        avatar.setTag(avatarTag);
        // The placeholder is set first, so a reused row never shows the previous chat's avatar
        // while the new one loads.
        avatar.setImageBitmap(isGroup ? mDefaultGroupChatBitmap : mDefaultPrivateChatBitmap);
        AvatarsManager.getInstance(mContext).getAvatar(chatId, -1, isGroup, (userId, contactId, bmp) -> {
            if (bmp != null && avatarTag.equals(avatar.getTag()) && avatarTag.equals(userId)) {
                avatar.setImageBitmap(bmp);
            }
        });

        // A null timestamp means the chat has no message yet, so the message and time texts are
        // cleared.
        if (cursor.isNull(7)) {
            message.setText(null);
            time.setText(null);
        } else {
            String sender = null;
            // Only group rows look up a sender, so withName is true only when a friend name was
            // found for the sender's phone.
            if (isGroup && !cursor.isNull(6)) {
                sender = ChatProviderManager.getFriendNameByPhone(context.getContentResolver(), cursor.getString(6));
            }
            // A row with a message id is checked with TimeBombManager. A whisper message is shown
            // as a fixed label instead of its content.
            boolean whisper = !cursor.isNull(12) && TimeBombManager.getInstance(context).isWhisper(cursor.getString(12));
            message.setText(getSimpleMessageString(context, sender, cursor.getString(8), cursor.getInt(9),
                    cursor.getString(10), !TextUtils.isEmpty(sender), cursor.getInt(11), whisper));
            // formatSameDayTime shows only the time for a message from today and only the date
            // otherwise.
            time.setText(DateUtils.formatSameDayTime(cursor.getLong(7), System.currentTimeMillis(),
                    DateFormat.SHORT, DateFormat.SHORT));
        }

        int unreadCount = cursor.getInt(4);
        // The count text is set even when it is hidden, so a row reused for an unread chat shows
        // the right number.
        unread.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        unread.setText(String.valueOf(unreadCount));

        checkBox.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        int position = cursor.getPosition();
        // Positions beyond the flag list's length show as unchecked.
        checkBox.setChecked(position < mCheckedList.size() && mCheckedList.get(position));
    }

    /**
     * One line describing a message, as the chat list and notifications show it: the text of a
     * text message, otherwise the kind of message; with withName, prefixed by "name: ". Event
     * messages (type 6) are described from their event code, which they keep in timeout.
     */
    public static String getSimpleMessageString(Context context, String name, String body, int type,
                                                String mediaName, boolean withName, int timeout, boolean isWhisper) {
        String text;
        // Type 6 returns early, so neither the whisper label nor the name prefix applies to event
        // messages.
        if (type == 6) {
            return ChatProviderManager.getEventMessageText(context, name, timeout);
        } else if (isWhisper) {
            text = context.getString(R.string.string_whisper_mode);
        } else {
            switch (type) {
                case 0:
                    text = body;
                    break;
                case 1:
                    // A photo whose media name contains "gif_" is labelled "GIF" instead of the
                    // photo string.
                    text = mediaName != null && mediaName.contains("gif_") ? "GIF" : context.getString(R.string.string_photo);
                    break;
                case 2:
                case 5:
                    text = context.getString(R.string.string_video);
                    break;
                case 3:
                    text = context.getString(R.string.string_location);
                    break;
                case 4:
                    text = context.getString(R.string.string_voice_message);
                    break;
                case 7:
                    text = context.getString(R.string.string_contact);
                    break;
                case 8:
                case 9:
                    text = context.getString(R.string.string_like);
                    break;
                case 10:
                    text = context.getString(R.string.string_sticker);
                    break;
                case 11:
                    text = context.getString(R.string.string_post);
                    break;
                case 12:
                    // Type 12 falls back to the media name when the body is empty.
                    text = TextUtils.isEmpty(body) ? mediaName : body;
                    break;
                default:
                    text = body;
                    break;
            }
        }
        // A null body or media name becomes an empty string, so the text never reads "null".
        if (text == null) {
            text = "";
        }
        // For example, with withName true and a name X, a voice message reads "X: " followed by
        // the voice-message string. With an empty name the prefix is left off.
        return withName && !TextUtils.isEmpty(name) ? name + ": " + text : text;
    }

    /** Moves the shared cursor, so it needs a loaded cursor and a valid position. */
    public String getChatId(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.getString(1);
    }

    /** The time of the chat's newest message, in ms (0 for a chat without messages). */
    public long getLastTime(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.getLong(7);
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        if (!editMode) {
            // Leaving edit mode unchecks every row but keeps the list's length.
            Collections.fill(mCheckedList, Boolean.FALSE);
        }
        notifyDataSetChanged();
    }

    /** Whether each row, by position, is checked. */
    public List<Boolean> getCheckedList() {
        // Returns the live list itself, so callers see later toggles and resets.
        return mCheckedList;
    }

    /** Toggles the check of the row at position. */
    public void setCheckedList(int position) {
        // The position must be below the list's size, otherwise List.set throws.
        mCheckedList.set(position, !mCheckedList.get(position));
        notifyDataSetChanged();
    }

    public void setSearchText(CharSequence text) {
        mSearchText = text;
    }

    public Collection<String> getGroupChatIds() {
        Cursor cursor = getCursor();
        Collection<String> jids = new ArrayList<>();
        if (cursor == null) {
            return jids;
        }
        // Moves the shared cursor through every row, so its position afterwards is the last row.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            String jid = cursor.getString(1);
            if (JabberLayer.getInstance().isGroupChat(jid)) {
                jids.add(jid);
            }
        }
        return jids;
    }
}
