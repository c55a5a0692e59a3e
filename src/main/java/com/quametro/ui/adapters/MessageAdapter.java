/*
 * Binds the rows of one chat's message cursor to list views. Each row becomes a "load earlier"
 * placeholder, a date or event header row, or a message item filled according to the message type
 * column. getView skips CursorAdapter's cursor-based newView/bindView pair and calls
 * position-based overloads that read columns by their index in PROJECTION, so the cursor must come
 * from a query with that projection. State that has to survive view recycling lives in adapter
 * fields: check marks, read-more expansions, seen counts and a per-position header cache that
 * swapCursor resets. Listeners find their row from the position stored in the view's tag, and
 * async callbacks update an item only while it still shows the same message.
 */
package com.quametro.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.api.domain.Sticker;
import com.quametro.connect.Post;
import com.quametro.jabber.JabberLayer;
import com.quametro.loaders.GifImageDownloader;
import com.quametro.loaders.StickerImageDownloader;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.VoiceRecordManager;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.TimeBombManager;
import com.quametro.ui.ChatActivity;
import com.quametro.ui.ContactPreviewActivity;
import com.quametro.ui.DocumentPreviewActivity;
import com.quametro.ui.ForwardActivity;
import com.quametro.ui.ViewMediaActivity;
import com.quametro.ui.ViewWhisperActivity;
import com.quametro.ui.list.AnimatedMessage;
import com.quametro.ui.list.MessageListItem;
import com.quametro.ui.list.MessageListItemFactory;
import com.quametro.util.Base64Utils;
import com.quametro.util.DateTimeUtils;
import com.quametro.util.StringUtils;

import pl.droidsonroids.gif.GifDrawable;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uses its cursor only through getItem and getCursor. CursorAdapter.getItem moves the one shared
 * cursor to the requested position and returns it, so a column read is only correct while nothing
 * else has moved the cursor since that call. needDisplayHeader, getPositionWithMessageId and
 * notifyShowing all reposition it.
 */
public class MessageAdapter extends CursorAdapter {

    /**
     * Receives user and tag clicks that newView forwards from each message item's own listener.
     * The clicks are dropped when onMessageAdapterListener is null.
     */
    public interface MessageAdapterListener {
        void onTagClicked(String key);
        void onUserClicked(String key);
    }

    /**
     * Every method below reads columns by index, so this order matters: 0 _id, 1 messageid, 2
     * phone, 3 body, 4 incoming, 5 thumbnail, 6 type, 7 timestamp, 8 status, 9 message_key, 10
     * timeout, 11 media_size, 12 mediaurl, 13 media_name, 14 userid, 15 media_width, 16
     * media_height. Inserting or reordering an entry shifts the meaning of every later index used
     * in this class.
     */
    public static final String[] PROJECTION = {
            "_id",
            "messageid",
            "phone",
            "body",
            "incoming",
            "thumbnail",
            "type",
            "timestamp",
            "status",
            "message_key",
            "timeout",
            "media_size",
            "mediaurl",
            "media_name",
            "userid",
            "media_width",
            "media_height",
    };

    /**
     * Assigned only when the constructor gets a non-null context. In that case mResources,
     * mTimeFormat and both placeholder drawables stay null as well, and the binding and click code
     * dereferences all of them.
     */
    public Context mContext;
    public Resources mResources;
    public DateFormat mTimeFormat;
    public String mChatId;
    public boolean isPrivate;
    /**
     * Shown on each bind until the real avatar bitmap arrives, so a recycled row does not keep the
     * previous sender's face.
     */
    public Drawable defaultAvatarBitmap;
    /**
     * Placeholder image every media setter shows first, before any cached or downloaded thumbnail
     * replaces it.
     */
    public Drawable unknownThumbBitmap;
    /**
     * Creates the message item view in newView, choosing the incoming or outgoing variant from the
     * row's incoming column.
     */
    public MessageListItemFactory mItemFactory;
    public MessageAdapterListener onMessageAdapterListener;
    /**
     * GIF id that the last cursor row may start animating when it is bound. shouldAutoPlay sets
     * it, and the item listener in newView clears it once an item reports that its animation
     * finished.
     */
    public String mGifIdForAutoPlay;

    /**
     * One entry per cursor row caching the needDisplayHeader decision: 0 not computed yet, 1
     * header shown, 2 no header. swapCursor reallocates it to the new row count, so it is null
     * until a cursor has been swapped in.
     */
    public int cellStates[];
    /**
     * While false, position 0 is rendered as the load-earlier row instead of as the message stored
     * there.
     */
    public boolean isShowingAll = false;
    /**
     * Controls whether each message item shows its check box; setDeleteMode changes it together
     * with the check states.
     */
    public boolean isDeleteMode = false;
    /**
     * Maps a message key (column 9) to its check-box state. bindView records unseen keys as false,
     * and onCheckedChangeListener records user toggles.
     */
    public Map<String, Boolean> checkStates = new HashMap<>();
    /**
     * Maps a message id (column 1) to how often notifyShowing has acted on it: 0 after the first
     * sighting, 1 once the seen check has run. The value is stored as a Long even though only
     * small counts occur.
     */
    public Map<String, Long> seenMessages = new HashMap<>();
    /**
     * Keys of messages whose long text was expanded. Each tap appends its key, so duplicates can
     * appear, and the contains checks in the text setters still give the same answer.
     */
    public List<String> readMoreStates = new ArrayList<>();

    /**
     * Called with a null view whenever the load-earlier row is bound, so each bind of position 0
     * asks for another load.
     */
    public View.OnClickListener onLoadEarlierListener = null;

    /**
     * Starts with no cursor and flags 0, so CursorAdapter neither requeries nor registers a
     * content observer by itself. Data arrives only through swapCursor or changeCursor.
     */
    public MessageAdapter(Context context, MessageListItemFactory itemFactory, boolean isPrivate, String chatId) {
        super(context, null, 0);
        this.mItemFactory = itemFactory;
        this.isPrivate = isPrivate;
        this.mChatId = chatId;
        if (context != null) {
            mContext = context;
            mResources = context.getResources();
            mTimeFormat = DateTimeUtils.getTimeFormat(mContext);
            defaultAvatarBitmap = mResources.getDrawable(R.drawable.empty_avatar);
            unknownThumbBitmap = mResources.getDrawable(R.drawable.unknown_thumb);
        }
    }

    /**
     * Builds the query URI by appending two path segments, get_messages_some and the count. For
     * example, count 50 adds /get_messages_some/50. Rows are limited to this chat and to types
     * other than -1, and they are sorted by ascending timestamp, so the newest message is the last
     * position.
     */
    public static Loader<Cursor> createCursorLoader(Context context, String chatId, int count){
        Uri messages = ChatContract.Messages.CONTENT_URI.buildUpon().appendPath("get_messages_some")
                .appendPath(String.format(Locale.getDefault(), "%d", count)).build();

        return new CursorLoader(context, messages, PROJECTION, "chatid=? AND type!=-1",
                new String[]{chatId}, "timestamp ASC");
    }

    /**
     * Left empty because getView never reaches it. Binding goes through the position-based
     * overload, which needs the position for the header cache, the view tag and the load-earlier
     * row.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // this should never be called
    }

    /**
     * Never used, for the same reason: getView creates views through newView(Context, int), which
     * picks a layout from the row's view type.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    /**
     * Fills one row's view. getItem positions the shared cursor on this row, and needDisplayHeader
     * moves it back after peeking at the previous row, so the column reads further down still see
     * this row.
     */
    public final void bindView(View view, Context context, int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) return;

        int itemViewType = getItemViewType(position);

        // View type 2 is the load-earlier placeholder. Its bare LinearLayout receives the progress
        // layout once, and each bind asks the listener for older messages.
        if (itemViewType == 2) {
            //load earlier messages view
            try {
                LinearLayout rootView = (LinearLayout) view;
                // A recycled placeholder already has children, so the check keeps the progress
                // layout from being inflated a second time into the same root.
                View loadEarlierView = rootView.getChildCount() > 0 ? rootView :
                        LayoutInflater.from(context).inflate(R.layout.item_load_earlier, rootView, true);
                ProgressBar progressBar = loadEarlierView.findViewById(R.id.activity_load_earlier);
                // Posting with zero delay runs the listener after the current getView call has
                // returned, not in the middle of the list's binding pass.
                progressBar.postDelayed(() -> {
                    onLoadEarlierListener.onClick(null);
                }, 0);
            } catch (RuntimeException e) {}
            return;
        }

        // Computed before the type split because event rows and message rows both carry a date
        // header; this also fills cellStates for this position.
        boolean displayHeader = needDisplayHeader(position);
        long timestamp = cursor.getLong(7);
        Date date = new Date(timestamp);

        // Type 6 rows were mapped to view type 3 and are drawn by showHeader, without any of the
        // message fields below.
        if (itemViewType == 3) {
            showHeader(view, context, position, displayHeader, timestamp);
            return;
        }

        MessageListItem messageItem;
        // A recycled view that is not a MessageListItem is left unbound rather than letting the
        // cast exception escape from getView.
        try {
            messageItem = (MessageListItem) view;
        } catch (RuntimeException e) {
            return;
        }

        String messageId = cursor.getString(9);
        String phone = cursor.getString(2);
        int type = cursor.getInt(6);
        int timeout = cursor.getInt(10);
        // Whisper state is queried on every bind from TimeBombManager by message key, because it
        // changes while the message is on screen.
        int whisperTimeout = TimeBombManager.getInstance(context).getWhisperTimeout(messageId);
        boolean isStarted = TimeBombManager.getInstance(context).isStarted(messageId);
        int status = cursor.getInt(8);

        // Layout parameters are reset before any setter runs, because the view may still carry
        // sizes from another message type.
        messageItem.initLayoutParam();

        messageItem.setWhisperTimeout(whisperTimeout, isStarted);
        messageItem.setHeader(displayHeader, DateTimeUtils.toRelativeDate(context, timestamp));
        messageItem.setMessageKey(messageId);
        messageItem.setMessageTag(position);
        messageItem.setType(type);
        // Cleared on every bind; only the media setters add the touch listener back, and only for
        // incoming whisper messages.
        messageItem.setWhisperImageTouchListener(null);
        messageItem.setTimestamp(mTimeFormat.format(date));
        messageItem.setName(JabberLayer.getInstance().isGroupChat(mChatId), getDisplayName(phone));
        messageItem.setStatus(status);
        messageItem.setCheckVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
        // A key seen for the first time is recorded as unchecked, so getSelectedMessageKeys sees
        // every row bound so far. If the map was null, it is recreated here with this key set to
        // false.
        if (checkStates != null) {
            if (checkStates.containsKey(messageId)) {
                messageItem.setChecked(checkStates.get(messageId));
            } else {
                checkStates.put(messageId, false);
                messageItem.setChecked(false);
            }
        } else {
            checkStates = new HashMap<>();
            checkStates.put(messageId, false);
        }

        // The default avatar goes in first, so a recycled row never shows the previous sender's
        // picture while the real one loads.
        messageItem.setAvatar(defaultAvatarBitmap);

        // The avatar tag is set before the bitmap is requested. The callback applies the bitmap
        // only if the tag still equals the id passed back, so a row rebound to another sender
        // ignores a late result.
        if (!messageItem.isIncoming()) {
            messageItem.setAvatarTag(JabberLayer.getInstance().getCurrentUserId());

            JabberLayer.getInstance().getMyAvatar((userId, contactId, bitmap) -> {
                if (messageItem.getAvatarTag() != null && messageItem.getAvatarTag().equals(userId)) {
                    if (bitmap != null)
                        messageItem.setAvatar(bitmap);
                }
            });
        } else {
            if (phone != null) {
                // The '+' is stripped before the value serves as both avatar tag and lookup key,
                // so both sides of the tag comparison come from the same form. For example, +123
                // becomes 123.
                phone = phone.replace("+", "");
                messageItem.setAvatarTag(phone);

                AvatarsManager.getInstance(context).getAvatar(phone, -1, true, (userId, contactId, bitmap) -> {
                    if (messageItem.getAvatarTag() != null && messageItem.getAvatarTag().equals(userId)) {
                        if (bitmap != null)
                            messageItem.setAvatar(bitmap);
                    }
                });
            }
        }

        // A fresh ForwardRunnable per bind; it reads which message to forward from preferences
        // when it runs, not from this row.
        messageItem.setForwardAction(new ForwardRunnable(context));

        if (messageItem.isIncoming()) {
            // Incoming rows always get timeout -1. Their user id is the stripped phone, or null
            // when the phone is empty.
            messageItem.setTimeout(-1);

            messageItem.setUserId(!TextUtils.isEmpty(phone) ?
                    phone.replace("+", "") : null);
        } else {
            // Outgoing rows keep their stored timeout, except that a positive timeout on a row
            // whose status column is 4 is passed as 0. For example, timeout 10 with status 4 gives
            // 0, and timeout 10 with status 2 gives 10.
            messageItem.setTimeout(timeout > 0 && cursor.getInt(8) == 4 ? 0 : timeout);
            messageItem.setUserId(null);
        }

        // Dispatches on the type column. Types 1 and 5 both go to setPictureItem, which has its
        // own type-5 branch. A type with no case keeps only the common fields set above.
        switch (type) {
            case 0:
                setTextItem(messageItem, position);
                break;
            case 1:
                setPictureItem(messageItem, position);
                break;
            case 2:
                setVideoItem(messageItem, position);
                break;
            case 3:
                setLocationItem(messageItem, position);
                break;
            case 4:
                setVoiceItem(messageItem, position);
                break;
            case 7:
                setContactItem(messageItem, position);
                break;
            case 8:
                setLikeTextItem(messageItem, position);
                break;
            case 9:
                setLikePictureItem(messageItem, position);
                break;
            case 10:
                setAnimationItem(messageItem, position);
                break;
            case 11:
                setPostItem(messageItem, position);
                break;
            case 12:
                setFileItem(messageItem, position);
                break;
            case 5:
                setPictureItem(messageItem, position);
                break;
        }

        // Incoming messages in a private chat are marked displayed on a new thread at every bind,
        // so rebinding the same row repeats the call. Types 11 and 6 are excluded.
        if (isPrivate && messageItem.isIncoming() && type != 11 && type != 6) {
            new Thread(() -> JabberLayer.getInstance().setMessageDisplayed(messageId, false)).start();
        }
    }

    /**
     * Writes the thumbnail's real dimensions to the provider only when the stored width or height
     * is zero or negative. For example, stored 0x480 with a 640x480 bitmap writes 640x480, while
     * stored 320x240 is left as is even if the bitmap differs.
     */
    public final void fixMediaSize(String messageKey, BitmapDrawable bitmap, int width, int height) {
        if (TextUtils.isEmpty(messageKey) || bitmap == null)
            return;
        if (width > 0 && height > 0) {
            return;
        } else {
            width = bitmap.getBitmap().getWidth();
            height = bitmap.getBitmap().getHeight();
            ChatProviderManager.setMediaSize(mContext.getContentResolver(), messageKey, width, height);
        }
    }

    /**
     * Rewrites a stored media URL that lacks "http" into a full URL built by
     * JabberLayer.makeMediaUrl. The sender's userId is included unless it is empty or "0". Empty
     * values and values already containing "http" are left untouched.
     */
    public final void fixMediaUrl(String messageKey, String mediaUrl, String userId) {
        if (TextUtils.isEmpty(mediaUrl))
            return;
        if (mediaUrl.contains("http")) {
            return;
        } else {
            String newMediaUrl = (!TextUtils.isEmpty(userId) && !userId.equals("0")) ?
                    JabberLayer.getInstance().makeMediaUrl(mediaUrl, userId) :
                    JabberLayer.getInstance().makeMediaUrl(mediaUrl);
            ChatProviderManager.setMediaUrl(mContext.getContentResolver(), messageKey, newMediaUrl);
        }
    }

    /**
     * Each call is a provider query; bindView makes one per message row it binds.
     */
    public final String getDisplayName(String phoneNumber) {
        return ChatProviderManager.getFriendNameByPhone(mContext.getContentResolver(), phoneNumber);
    }

    /**
     * Type 0 is outgoing and type 1 incoming (both from the incoming column), type 2 is the
     * load-earlier row and type 3 is an event row. ListView hands back recycled views only within
     * the same type, so a message item never arrives as an event layout.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {

        if (!isShowingAll && position == 0)
            return 2;

        Cursor cursor = (Cursor) getItem(position);
        int messageType = cursor.getInt(6);
        if (messageType == 6)
            return 3;
        else
            return cursor.getInt(4);
    }

    /**
     * Scans column 1 (messageid) from the first row onward. If no row matches it returns the last
     * position, which is -1 for an empty cursor; with no cursor it returns 0. The shared cursor is
     * left on the match or past the end.
     */
    public int getPositionWithMessageId(String messageId) {
        Cursor cursor = getCursor();
        if (cursor != null) {
            int lastPosition = cursor.getCount() - 1;
            if (!cursor.moveToFirst())
                return lastPosition;
            while(!cursor.isAfterLast()) {
                String targetMessageId = cursor.getString(1);
                if (targetMessageId.equals(messageId)) {
                    return cursor.getPosition();
                }
                cursor.moveToNext();
            }
            return lastPosition;
        } else {
            return 0;
        }
    }

    /**
     * Returns null when no check state has been recorded yet, even for select-all. Select-all
     * collects column 9 of every cursor row, including position 0 and event rows. Otherwise it
     * returns the keys whose state is true, in HashMap order; for example, {a=true, b=false,
     * c=true} yields a and c.
     */
    public String[] getSelectedMessageKeys(boolean isSelectAll) {
        String[] result = null;

        if (checkStates == null || checkStates.size() == 0)
            return null;

        List<String> keyList = new ArrayList<>();
        if (isSelectAll) {
            for (int i = 0; i < getCount(); i ++) {
                Cursor cursor = (Cursor) getItem(i);
                keyList.add(cursor.getString(9));
            }
        } else {
            Iterator<String> keys = checkStates.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (checkStates.get(key)) {
                    keyList.add(key);
                }
            }
        }
        result = keyList.toArray(new String[keyList.size()]);

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            bindView(convertView, mContext, position);
        } else {
            convertView = newView(mContext, position);
            bindView(convertView, mContext, position);
        }

        return convertView;
    }

    /**
     * Decides once per position whether a date header is shown and caches the answer in
     * cellStates, so later binds of the same position skip the cursor peek.
     */
    public final boolean needDisplayHeader(int position) {
        Cursor cursor = (Cursor) getItem(position);
        boolean needDisplayHeader = false;
        // cached state: 0 = not computed yet, 1 = header shown, 2 = no header
        int status = cellStates[position];
        if (status != 1) {
            if (status != 2) {
                // always display the date on the first message
                if (position == 0) {
                    needDisplayHeader = true;
                } else {
                    // display the date if it is a different day that the previous message.
                    long curTimestamp = cursor.getLong(7);
                    cursor.moveToPosition(position - 1);
                    long prevTimestamp = cursor.getLong(7);
                    // Days are whole UTC days since the epoch. For example, 172,800,500 ms is day
                    // 2 and 86,400,100 ms is day 1, so a header is shown. Two messages either side
                    // of local midnight but within one UTC day get no header between them.
                    if (curTimestamp / DateUtils.DAY_IN_MILLIS != prevTimestamp / DateUtils.DAY_IN_MILLIS) {
                        needDisplayHeader = true;
                    }
                    // Puts the cursor back on this row, because bindView keeps reading its columns
                    // after this returns.
                    cursor.moveToPosition(position);
                }
                // store the result
                cellStates[position] = needDisplayHeader ? 1 : 2;
            }
        } else {
            needDisplayHeader = true;
        }
        return needDisplayHeader;
    }

    /**
     * Creates the view for a position's view type: a bare LinearLayout for the load-earlier row,
     * an inflated event layout for type 3, and otherwise a factory-made message item.
     */
    public final View newView(Context context, int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) {
            return null;
        }

        int itemViewType = getItemViewType(position);
        if (itemViewType == 2) {
            //Load earlier messages view
            return new LinearLayout(context, null);
        } else if (itemViewType == 3){ //header view
            LinearLayout rootView = new LinearLayout(context, null);
            LayoutInflater.from(context).inflate(R.layout.item_group_event_message, rootView, true);
            return rootView;
        } else {
            // The layout is chosen by the same incoming column that getItemViewType returns, so
            // the view matches the pool ListView will recycle it into.
            boolean incoming = cursor.getInt(4) == 1;

            MessageListItem messageItem = mItemFactory.newItem(context, incoming);
            // These listeners are shared by every item; they find their row through the position
            // held in the clicked view's tag.
            messageItem.setOnCheckedChangeListener(onCheckedChangeListener);
            messageItem.setOnReadMoreClickListener(onReadMoreClickListener);
            // Forwards item clicks to the adapter listener. When a GIF finishes animating, the
            // auto-play id is cleared so later binds of that row do not start it again.
            messageItem.mListener = new MessageListItem.MessageListItemListener() {
                @Override
                public void onUserClicked(String userId) {
                    if (onMessageAdapterListener != null) {
                        onMessageAdapterListener.onUserClicked(userId);
                    }
                }

                @Override
                public void onTagClicked(String tagName) {
                    if (onMessageAdapterListener != null) {
                        onMessageAdapterListener.onTagClicked(tagName);
                    }
                }

                @Override
                public void onFinishedAnimatedGif() {
                    mGifIdForAutoPlay = null;
                }
            };
            return messageItem;
        }
    }

    /**
     * Sends a seen receipt for a visible incoming non-whisper message only on the second call that
     * finds it in range. The first sighting stores 0. The next one checks needSendSeen, delivers
     * if needed and stores 1, after which the id is skipped. This moves the shared cursor, and any
     * exception ends the pass quietly.
     */
    public void notifyShowing(int firstVisibleItem, int lastVisibleItem) {
        if (firstVisibleItem < 0 || firstVisibleItem > lastVisibleItem)
            return;
        try {
            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                // Indices at or beyond the cursor count are skipped, so a visible range reaching
                // past the data is harmless.
                if (i < getCursor().getCount()) {
                    getCursor().moveToPosition(i);

                    String messageId = getCursor().getString(1);
                    int incoming = getCursor().getInt(4);
                    if (incoming != 0) {
                        boolean isWhisper = TimeBombManager.getInstance(mContext).isWhisper(messageId);
                        if (!isWhisper) {
                            if (seenMessages.containsKey(messageId)) {
                                int tryCount = seenMessages.get(messageId).intValue();
                                if (tryCount < 1) {
                                    if (ChatProviderManager.needSendSeen(mContext.getContentResolver(), messageId)) {
                                        ChatProviderManager.partiallyDeliverMessages(mContext.getContentResolver(), new String[]{messageId});
                                    }
                                    seenMessages.put(messageId, (long) (tryCount + 1));
                                }
                            } else {
                                seenMessages.put(messageId, 0L);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Sets the voice state and listeners only when the row's messageid column matches the message
     * key the item was bound with.
     */
    public final void setVoiceItem(MessageListItem item, int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) return;

        String messageKey = cursor.getString(1);
        if (messageKey.equals(item.getMessageKey())) {

            String currentlyPlayingKey = VoiceRecordManager.getInstance().getPlayingMessage();

            // Chooses the display state: 1 while nothing is playing and this message is
            // downloading, 2 while this message is the one playing, otherwise 0.
            if (currentlyPlayingKey == null && VoiceRecordManager.getInstance().isDownloading(messageKey)) {
                item.setVoiceMessage(1, (int) cursor.getLong(11));
            } else if ((currentlyPlayingKey != null) && currentlyPlayingKey.equals(messageKey)) {
                item.setVoiceMessage(2, (int) VoiceRecordManager.getInstance().getPlayingTime());
            } else {
                // States 0 and 1 pass the media_size column cast to int; state 2 passes the
                // player's current time instead.
                item.setVoiceMessage(0, (int) cursor.getLong(11));
            }
            item.setOnMessageClickListener(mVoiceClickListener);

            // The row is read from the seek bar's tag when the bar changes, but
            // currentlyPlayingKey is fixed at bind time. Only user drags above 0 act: they seek
            // the player if this row was playing at bind time, and otherwise start playback at
            // that progress.
            item.setOnSeekListner(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (progress > 0 && fromUser) {
                        Integer position = (Integer) seekBar.getTag();
                        Cursor cursor = (Cursor) getItem(position);
                        if (cursor == null) return;

                        String messageKey = cursor.getString(1);
                        String voiceLink = cursor.getString(12);
                        if (messageKey.equals(currentlyPlayingKey)) {
                            VoiceRecordManager.getInstance().playSeek(progress);
                        } else {
                            playVoice(messageKey, voiceLink, progress);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows a placeholder and then resolves the video thumbnail from the media cache, or requests
     * a download and fixes the stored media URL on a cache miss.
     */
    public final void setVideoItem(MessageListItem item, int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) return;

        String key = cursor.getString(9);

        // incoming message with a whisper timer
        final boolean isWhisper = TimeBombManager.getInstance(mContext).getWhisperTimeout(key) >= 0 &&
            cursor.getInt(4) >= 1;

        final String thumbnail = cursor.getString(5);
        final String caption = cursor.getString(3);
        final String userId = cursor.getString(14);
        final String mediaUrl = cursor.getString(12);
        final int type = cursor.getInt(6);
        final int width = cursor.getInt(15);
        final int height = cursor.getInt(16);

        // The placeholder is set before the key check, so a row bound to another message never
        // keeps a stale thumbnail.
        item.setVideoMessage(unknownThumbBitmap, caption, width, height);

        // Thumbnail work and listeners are set only for a non-empty thumbnail on a row that still
        // holds this message key.
        if ((thumbnail != null) && (thumbnail.length() > 0) && key.equals(item.getMessageKey())) {
            if (thumbnail.startsWith("http")) {
                // A URL thumbnail is cached under its last path segment without .mp4 plus -thumb;
                // for example, …/clips/abc.mp4 becomes abc-thumb. On a cache miss the stored URL
                // itself is downloaded.
                String thumbName = thumbnail.substring(thumbnail.lastIndexOf("/") + 1);
                String fileName = thumbName.replace(".mp4", "") + "-thumb";

                Bitmap bitmap = MediaStorage.getInstance().getBitmap(fileName);
                if (bitmap != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(mResources, bitmap);
                    item.setVideoMessage(bitmapDrawable, caption, width, height);
                    fixMediaSize(key, bitmapDrawable, width, height);
                } else {
                    JabberLayer.getInstance().tryDownloadThumb(key, thumbnail, type);
                    fixMediaUrl(key, mediaUrl, userId);
                }
            } else {
                Bitmap bitmap = MediaStorage.getInstance().getBitmap(thumbnail);
                if (bitmap != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(mResources, bitmap);
                    item.setVideoMessage(bitmapDrawable, caption, width, height);
                    fixMediaSize(key, bitmapDrawable, width, height);
                } else {
                    // A local thumbnail name is turned into the video file name used to build the
                    // thumb URL. abc-thumb and abc both end up as abc.mp4.
                    String fileName = thumbnail.replace("-thumb", "");
                    if (!fileName.endsWith(".mp4")) {
                        fileName += ".mp4";
                    }

                    // A userId of "0" is treated like an empty one, so the thumb URL is built
                    // without a user.
                    if (!TextUtils.isEmpty(userId) && !userId.equals("0")) {
                        String thumbnailUrl = JabberLayer.getInstance().makeThumbUrl(fileName, userId);
                        JabberLayer.getInstance().tryDownloadThumb(key, thumbnailUrl, type);
                    } else {
                        String thumbnailUrl = JabberLayer.getInstance().makeThumbUrl(fileName);
                        JabberLayer.getInstance().tryDownloadThumb(key, thumbnailUrl, type);
                    }
                    fixMediaUrl(key, mediaUrl, userId);
                }
            }

            item.setMediaSize(cursor.getLong(11));

            item.setOnMessageClickListener(mMediaClickListener);

            // Incoming whisper videos also get the touch listener, which opens them on touch-down.
            if (isWhisper) {
                item.setWhisperImageTouchListener(touchWhisperImageListener);
            }
        }
    }

    /**
     * Serves types 1 and 5. A media name containing gif_ switches to the GIF path, type 5 takes
     * its thumb name from the media URL, and everything else uses the same cache-or-download
     * scheme as videos with .jpg names.
     */
    public final void setPictureItem(MessageListItem item, int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) return;

        String key = cursor.getString(9);

        // incoming message with a whisper timer
        boolean isWhisper = TimeBombManager.getInstance(mContext).getWhisperTimeout(key) >= 0 &&
                cursor.getInt(4) >= 1;

        String thumbnail = cursor.getString(5);
        String caption = cursor.getString(3);
        String mediaName = cursor.getString(13); //file name
        String userId = cursor.getString(14);
        String mediaUrl = cursor.getString(12);
        final int type = cursor.getInt(6);
        final int width = cursor.getInt(15);
        final int height = cursor.getInt(16);
        // The placeholder kind matches the final content, so a GIF row never flashes through the
        // plain picture layout.
        if (mediaName != null && mediaName.contains("gif_")) {
            item.setGifMessage(unknownThumbBitmap, null, caption, width, height);
        } else {
            item.setPictureMessage(unknownThumbBitmap, caption, null, width, height);
        }

        if ((thumbnail != null) && (thumbnail.length() > 0) && key.equals(item.getMessageKey())) {
            if (thumbnail.startsWith("http")) {
                if (mediaName != null && mediaName.contains("gif_")) {
                    // The GIF id is the text between the first underscore and the first dot; for
                    // example, gif_123.gif gives 123.
                    final String originalGifID = mediaName.split("_")[1].split("\\.")[0];
                    final int finalWidth = width;
                    final int finalHeight = height;
                    GifDrawable animatedDrawable = null;
                    try {
                        animatedDrawable = (GifDrawable) AnimatedMessage.getDrawable(mContext, originalGifID);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Auto-start applies only to the last cursor row, and only when its GIF id
                    // equals mGifIdForAutoPlay. After shouldAutoPlay("123"), the newest message
                    // with gif_123 starts, while the same GIF further up stays still.
                    int lastPosition = cursor.getCount() - 1;
                    final boolean autoStart = cursor.getPosition() == lastPosition && mGifIdForAutoPlay != null &&
                            mGifIdForAutoPlay.equals(originalGifID);
                    if (animatedDrawable != null) {
                        item.setGifMessage(animatedDrawable, originalGifID, caption, width, height);
                        if (autoStart) {
                            item.startAnimating();
                        }
                    } else {
                        // On a cache miss the GIF is downloaded. Progress and failure only check
                        // the GIF id; success also requires the item to still hold this message
                        // key before the drawable is swapped in.
                        new GifImageDownloader(mContext, thumbnail, originalGifID, caption)
                                .downloadGifAnimateImage(new GifImageDownloader.GifImageDownloadListener() {
                            @Override
                            public void onLoadFailed(String gifId) {
                                if (originalGifID.equals(gifId)) {
                                    item.downloadGifProgrss(false, 0, 0);
                                }
                            }

                            @Override
                            public void onLoadSuccess(String gifId, String caption) {
                                try {
                                    if (originalGifID.equals(gifId) && key.equals(item.getMessageKey())) {
                                        Drawable animateDrawable = AnimatedMessage.getDrawable(mContext, originalGifID);
                                        item.setGifMessage(animateDrawable, originalGifID, caption, finalWidth, finalHeight);
                                        item.downloadGifProgrss(false, 0, 0);
                                        if (autoStart) {
                                            item.startAnimating();
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onProgress(String gifId, long downloadedSize, long totalSize) {
                                if (originalGifID.equals(gifId)) {
                                    item.downloadGifProgrss(true, downloadedSize, totalSize);
                                }
                            }
                        });
                    }
                } else {
                    String thumbName = thumbnail.substring(thumbnail.lastIndexOf("/") + 1);
                    String fileName = thumbName.replace(".jpg", "") + "-thumb";

                    // youtube messages name the thumb after the first part of the media url
                    if (type == 5) {
                        try {
                            // For example, a media URL of xyz,other gives xyz-thumb. A null media
                            // URL throws here, and the catch keeps the name built from the
                            // thumbnail URL.
                            String youtubeId = mediaUrl.split(",")[0];
                            fileName = youtubeId + "-thumb";
                        } catch (RuntimeException e) {
                        }
                    }

                    Bitmap bitmap = MediaStorage.getInstance().getBitmap(fileName);
                    if (bitmap != null) {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(mResources, bitmap);
                        item.setPictureMessage(bitmapDrawable, caption, null, width, height);
                        fixMediaSize(key, bitmapDrawable, width, height);
                    } else {
                        JabberLayer.getInstance().tryDownloadThumb(key, thumbnail, type);
                        fixMediaUrl(key, mediaUrl, userId);
                    }
                }
            } else {
                // A local thumbnail name is first looked up in the cache as it is, then turned
                // into a .jpg file name for the thumb URL; for example, abc-thumb becomes abc.jpg.
                Bitmap bitmap = MediaStorage.getInstance().getBitmap(thumbnail);
                if (bitmap != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(mResources, bitmap);
                    item.setPictureMessage(bitmapDrawable, caption, null, width, height);
                    fixMediaSize(key, bitmapDrawable, width, height);
                } else {
                    String fileName = thumbnail.replace("-thumb", "");
                    if (!fileName.endsWith(".jpg")) {
                        fileName += ".jpg";
                    }

                    if (!TextUtils.isEmpty(userId) && !userId.equals("0")) {
                        String thumbnailUrl = JabberLayer.getInstance().makeThumbUrl(fileName, userId);
                        JabberLayer.getInstance().tryDownloadThumb(key, thumbnailUrl, type);
                    } else {
                        String thumbnailUrl = JabberLayer.getInstance().makeThumbUrl(fileName);
                        JabberLayer.getInstance().tryDownloadThumb(key, thumbnailUrl, type);
                    }
                    fixMediaUrl(key, mediaUrl, userId);
                }
            }

            // All picture rows share the media click listener; it returns early for incoming
            // whispers, which open through the touch listener instead.
            item.setOnMessageClickListener(mMediaClickListener);

            if (isWhisper) {
                item.setWhisperImageTouchListener(touchWhisperImageListener);
            }
        }
    }

    /**
     * Shows a location preview image and caption. When the media URL carries a Base64 name and
     * link, they are decoded to rebuild the caption text.
     */
    public final void setLocationItem(MessageListItem item, int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) return;

        String key = cursor.getString(9);
        String thumbnail = cursor.getString(5);
        String caption = cursor.getString(3);
        final int width = cursor.getInt(15);
        final int height = cursor.getInt(16);

        // incoming message with a whisper timer
        boolean isWhisper = TimeBombManager.getInstance(mContext).getWhisperTimeout(key) >= 0
            && cursor.getInt(4) >= 1;

        String[] locationParts = null;
        // The media URL holds comma-separated parts; the first two go to the maps link in
        // mLocationClickListener, and the optional third and fourth are Base64 strings.
        if (cursor.getString(12) != null) {
            locationParts = cursor.getString(12).split(",");
        }

        if (key.equals(item.getMessageKey())) {
            if (!TextUtils.isEmpty(thumbnail)) {
                Bitmap b = MediaStorage.getInstance().getBitmap(thumbnail);

                // Runs only with more than two parts. Any failure in decoding or caption handling
                // is swallowed, leaving the caption as stored.
                if (locationParts != null && locationParts.length > 2) {
                    try {
                        String locationName = Base64Utils.decode(locationParts[2]);
                        String locationUrl = Base64Utils.decode(locationParts[3]);
                        if (locationName != null) {
                            // Everything up to the end of the location name is cut from the
                            // caption. For example, caption "Park North gate" with name "Park"
                            // leaves " North gate".
                            int location = caption.indexOf(locationName);
                            if (location >= 0) {
                                caption = caption.substring(location + locationName.length());
                            }
                        }

                        if (locationUrl != null) {
                            // Html.fromHtml(...).toString() keeps only the text. The caption
                            // becomes the name, a line break from <br>, then the remainder, and
                            // the href is not part of the resulting string.
                            caption = Html.fromHtml("<a href=\"" + locationUrl + "\">" + locationName + "</a>" +
                                    "<br>" + caption).toString();
                        }
                    } catch (Exception e) {
                    }
                }

                if (b != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(mResources, b);
                    item.setPictureMessage(bitmapDrawable, caption, null, width, height);
                    fixMediaSize(key, bitmapDrawable, width, height);
                } else {
                    item.setPictureMessage(unknownThumbBitmap, caption, null, width, height);
                }
            } else {
                item.setPictureMessage(unknownThumbBitmap, caption, null, width, height);
            }

            // Incoming whisper locations get no click handler and open on touch-down; other
            // locations open the maps link.
            if (isWhisper) {
                item.setOnMessageClickListener(null);
                item.setWhisperImageTouchListener(touchWhisperImageListener);
            } else {
                item.setOnMessageClickListener(mLocationClickListener);
            }
        }
    }

    /**
     * Sets the text, reply reference and read-more state for a text message. Only incoming whisper
     * text gets a click handler.
     */
    public final void setTextItem(MessageListItem item, int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) return;

        String key = cursor.getString(9);

        // incoming message with a whisper timer
        boolean isWhisper = TimeBombManager.getInstance(mContext).getWhisperTimeout(key) >= 0 &&
            cursor.getInt(4) >= 1;

        if (key.equals(item.getMessageKey())) {
            // Read-more state is restored from readMoreStates, so an expanded message stays
            // expanded after recycling.
            item.setReadMore(readMoreStates.contains(key));
            item.setMessage(cursor.getString(3), mChatId);
            // The reply target comes from the mediaurl column (12), not from a column of its own.
            item.setReplyMessageId(cursor.getString(12), key);
            if (!isWhisper) {
                // Not a whisper message, no click handler
                item.setOnMessageClickListener(null);
            } else {
                // Tapping a whisper marks it displayed, then refreshes the list so the next bind
                // shows the new timer state.
                item.setOnMessageClickListener(view -> {
                    JabberLayer.getInstance().setMessageDisplayed(key);
                    notifyDataSetChanged();
                });
            }
        }
    }

    /**
     * The visible text is built by ChatProviderManager from the mediaurl column and the sender's
     * phone, not taken from the body column.
     */
    public final void setLikeTextItem(MessageListItem item, int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) return;

        String key = cursor.getString(9);
        if (key.equals(item.getMessageKey())) {
            String likeMessage = ChatProviderManager.getLikeMessage(mContext, cursor.getString(12), cursor.getString(2));
            item.setReadMore(readMoreStates.contains(key));
            item.setMessage(likeMessage, mChatId);
            item.setOnMessageClickListener(null);
        }
    }

    /**
     * Uses the same thumbnail lookup as setPictureItem, without the GIF and YouTube branches. The
     * like text goes in the third argument, and the stored media URL is not rewritten here.
     */
    public final void setLikePictureItem(MessageListItem item, int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) return;

        String key = cursor.getString(9);
        String userId = cursor.getString(14);
        String thumbnail = cursor.getString(5);
        String mediaUrl = cursor.getString(12);
        String phone = cursor.getString(2);
        int type = cursor.getInt(6);
        int width = cursor.getInt(15);
        int height = cursor.getInt(16);
        String likeMessage = ChatProviderManager.getLikeMessage(mContext, mediaUrl, phone);
        String caption = cursor.getString(3);

        // The placeholder has no caption or like text; both appear only once a cached thumbnail is
        // found.
        item.setPictureMessage(unknownThumbBitmap, null, null, width, height);

        if ((thumbnail != null) && (thumbnail.length() > 0) && key.equals(item.getMessageKey())) {
            String thumbName = thumbnail.substring(thumbnail.lastIndexOf("/") + 1);
            if (thumbnail.startsWith("http")) {
                // For example, …/abc.jpg is cached as abc-thumb.
                String fileName = thumbName.replace(".jpg", "") + "-thumb";

                Bitmap bitmap = MediaStorage.getInstance().getBitmap(fileName);
                if (bitmap != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(mResources, bitmap);
                    item.setPictureMessage(bitmapDrawable, caption, likeMessage, width, height);
                    fixMediaSize(key, bitmapDrawable, width, height);
                } else {
                    JabberLayer.getInstance().tryDownloadThumb(key, thumbnail, type);
                }
            } else {
                Bitmap bitmap = MediaStorage.getInstance().getBitmap(thumbnail);
                if (bitmap != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(mResources, bitmap);
                    item.setPictureMessage(bitmapDrawable, caption, likeMessage, width, height);
                    fixMediaSize(key, bitmapDrawable, width, height);
                } else {
                    String fileName = thumbnail.replace("-thumb", "");
                    if (!fileName.endsWith(".jpg")) {
                        fileName += ".jpg";
                    }

                    if (!TextUtils.isEmpty(userId) && !userId.equals("0")) {
                        String thumbnailUrl = JabberLayer.getInstance().makeThumbUrl(fileName, userId);
                        JabberLayer.getInstance().tryDownloadThumb(key, thumbnailUrl, type);
                    } else {
                        String thumbnailUrl = JabberLayer.getInstance().makeThumbUrl(fileName);
                        JabberLayer.getInstance().tryDownloadThumb(key, thumbnailUrl, type);
                    }
                }
            }

            item.setOnMessageClickListener(mMediaClickListener);
        }
    }

    /**
     * The media_name column holds "display name,unique file name". Without a unique part, the row
     * shows the file but its click does nothing.
     */
    public final void setFileItem(MessageListItem item, int position) {
        final Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) return;

        final String key = cursor.getString(9);
        final String fileInfo = cursor.getString(13);
        final String fileUrl = cursor.getString(12);
        final long fileSize = cursor.getLong(11);
        final String comment = cursor.getString(3);
        final String userId = cursor.getString(14);

        if (fileInfo != null) {
            if (key.equals(item.getMessageKey())) {
                final String[] fileNameParts = fileInfo.split(",");

                // Part 0 is shown as the file name, together with the stored size and the body
                // column as comment.
                item.setFileMessage(fileNameParts[0], fileSize, comment);
                item.setOnMessageClickListener(view -> {
                    if (fileNameParts.length > 1) {
                        Intent intent = new Intent(mContext, DocumentPreviewActivity.class);
                        intent.putExtra("messageId", key);
                        intent.putExtra("fileName", fileNameParts[0]);
                        intent.putExtra("comment", comment);
                        String filePath = MediaStorage.getInstance().getMediaPath(fileNameParts[1]);
                        File file = new File(filePath);
                        // The preview gets the first available source: the local file for the
                        // unique name, then the stored URL, then a URL rebuilt from the unique
                        // name.
                        if (file.exists()) {
                            intent.putExtra("fileUrl", file.getPath());
                        } else {
                            if (!TextUtils.isEmpty(fileUrl)) {
                                intent.putExtra("fileUrl", fileUrl);
                            } else {
                                String fileUniqueName = fileNameParts[1];
                                // The extension is replaced with .data; for example, abc123.pdf
                                // becomes abc123.data.
                                fileUniqueName = fileUniqueName.substring(0, fileUniqueName.lastIndexOf('.')) + ".data";
                                intent.putExtra("fileUrl", (!TextUtils.isEmpty(userId) && !userId.equals("0")) ?
                                        JabberLayer.getInstance().makeMediaUrl(fileUniqueName, userId) :
                                        JabberLayer.getInstance().makeMediaUrl(fileUniqueName));
                            }
                        }
                        mContext.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Shows a shared post whose JSON follows a <POST_ITEM> marker in the body. A body without the
     * marker, or with JSON that fails to parse, leaves the item as it was.
     */
    public final void setPostItem(MessageListItem item, int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) return;

        final String key = cursor.getString(9);
        if (key.equals(item.getMessageKey())) {
            String body = cursor.getString(3);
            if (body.contains("<POST_ITEM>")) {
                int headerSize = "<POST_ITEM>".length();
                // The JSON is taken from right after the marker's length, so the marker is
                // expected at the start; "<POST_ITEM>{…}" yields "{…}".
                String postItemBody = body.substring(headerSize);
                try {
                    JSONObject data = new JSONObject(postItemBody);
                    Post post = Post.FromJsonForChat(data);
                    item.setPostMessage(post);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Shows a contact card from the body. A tap loads the vCard by key and opens the preview.
     */
    public final void setContactItem(MessageListItem item, int position) {
        final Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) return;

        final String key = cursor.getString(9);
        if (key.equals(item.getMessageKey())) {
            String body = cursor.getString(3);
            // Incoming rows open the preview with contact_creatable true; outgoing rows open it
            // with false.
            boolean isCreate = cursor.getInt(4) > 0;
            item.setContactInfo(body);
            // Marking displayed and refreshing happen before the preview opens, so the list has
            // been rebound when the user returns.
            item.setOnMessageClickListener(view -> {
                JabberLayer.getInstance().setMessageDisplayed(key);
                notifyDataSetChanged();
                String vCard = ChatProviderManager.getContactInfo(mContext.getContentResolver(), key);

                // show contact
                Intent intent = new Intent(mContext, ContactPreviewActivity.class);
                if (isCreate) {
                    intent.putExtra("contact_creatable", true);
                } else {
                    intent.putExtra("contact_creatable", false);
                }
                intent.putExtra("xml_data", vCard);
                mContext.startActivity(intent);
            });
        }
    }

    /**
     * Draws an event row: an optional date header plus event text. Event types 10 and 11 get the
     * missed-call drawable, colour, underline, tap and long-tap actions.
     */
    public final void showHeader(View view, Context context, int position, boolean showHeader, long timeStamp) {
        // The check compares the exact class, so only a view whose class is MessageListItem itself
        // is skipped.
        if (view.getClass() == MessageListItem.class) return;

        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) return;

        TextView messageHeader = (TextView) view.findViewById(R.id.text_message_event);
        TextView dateHeader = (TextView) view.findViewById(R.id.section_header);
        // Event rows carry their event type in column 10, the timeout column of PROJECTION.
        int eventType = cursor.getInt(10);
        Date date = new Date(timeStamp);
        String phoneNumber = cursor.getString(2);
        String name = ChatProviderManager.getFriendNameByPhone(context.getContentResolver(), phoneNumber);
        String messageText = ChatProviderManager.getEventMessageText(context, name, eventType);
        String key = cursor.getString(9);

        // A recycled row may still carry the look and actions of a missed-call event.
        if (messageHeader.getTag() == null) {
            // The original text colours are saved in the tag on the first bind, so every later
            // bind can restore them before any missed-call styling is applied.
            messageHeader.setTag(messageHeader.getTextColors());
        }
        messageHeader.setTextColor((ColorStateList) messageHeader.getTag());
        messageHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        messageHeader.setOnClickListener(null);
        messageHeader.setOnLongClickListener(null);

		// The date header follows the cached needDisplayHeader result passed in by bindView.
		if (showHeader) {
			dateHeader.setText(DateTimeUtils.toRelativeDate(context, timeStamp));
			dateHeader.setVisibility(View.VISIBLE);
		} else {
			dateHeader.setVisibility(View.GONE);
		}

        // Event type 10 shows the missed audio call string with the message time. A tap starts an
        // audio call through the current ChatActivity.
        if (eventType == 10) {
            messageHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.missed_call, 0, 0, 0);
            messageHeader.setTextColor(mContext.getResources().getColor(R.color.string_missed_call_color));

            String noticeText = String.format(" " + context.getResources().getString(R.string.string_missed_audio_call_at), mTimeFormat.format(date));
            SpannableString potentiallySpannedRedString = new SpannableString(noticeText);
            // The notice starts with a space, and underlining begins at index 1; for a
            // 12-character notice, indices 1 to 12 are underlined and the space is not.
            potentiallySpannedRedString.setSpan(new UnderlineSpan(), 1, potentiallySpannedRedString.length(), 0);
            messageHeader.setText(potentiallySpannedRedString);

            messageHeader.setOnClickListener((v) -> {
                ChatActivity.currentChatActivity.doAudioCall();
            });

            // A long tap offers a single delete item. Choosing it removes the message by key in
            // this chat, passing 10 and false.
            messageHeader.setOnLongClickListener((v) -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setIcon(R.drawable.ic_logo);
                builder.setTitle(R.string.string_choose_action);

                final CharSequence[] items = { mContext.getString(R.string.string_delete) };
                builder.setItems(items, (dialog, item) -> {
                    ChatProviderManager.removeMessageByKey(mContext.getContentResolver(), mChatId, key, 10, false);
                });

                builder.show();
                return true;
            });

            return;
        } else if (eventType == 11) {
            messageHeader.setCompoundDrawablesWithIntrinsicBounds(R.drawable.missed_call, 0, 0, 0);
            messageHeader.setTextColor(mContext.getResources().getColor(R.color.string_missed_call_color));

            String noticeText = String.format(" " + context.getResources().getString(R.string.string_missed_video_call_at), mTimeFormat.format(date));
            SpannableString potentiallySpannedRedString = new SpannableString(noticeText);
            potentiallySpannedRedString.setSpan(new UnderlineSpan(), 1, potentiallySpannedRedString.length(), 0);
            messageHeader.setText(potentiallySpannedRedString);

            messageHeader.setOnClickListener((v) -> {
                ChatActivity.currentChatActivity.doVideoCall();
            });

            messageHeader.setOnLongClickListener((v) -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setIcon(R.drawable.ic_logo);
                builder.setTitle(R.string.string_choose_action);

                final CharSequence[] items = { mContext.getString(R.string.string_delete) };
                builder.setItems(items, (dialog, item) -> {
                    ChatProviderManager.removeMessageByKey(mContext.getContentResolver(), mChatId, key, 10, false);
                });

                builder.show();
                return true;
            });

            return;
        } else if (eventType == -1) {
            dateHeader.setVisibility(View.GONE);
            return;
        }

		// An empty event text is written as an empty string, so a recycled row does not keep
		// another event's text.
		if (TextUtils.isEmpty(messageText)) {
            messageHeader.setText("");
		} else {
            messageHeader.setText(messageText);
		}
    }

    /**
     * Shows a sticker or smiley animation named by the body. When no drawable is available yet, it
     * downloads the sticker and fills it in later if the row still holds the same key.
     */
    public final void setAnimationItem(MessageListItem item, int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) return;

        final String key = cursor.getString(9);
        final String body = cursor.getString(3);

        // incoming message with a whisper timer
        boolean isWhisper = TimeBombManager.getInstance(mContext).getWhisperTimeout(key) >= 0 &&
                cursor.getInt(4) >= 1;

        if (key.equals(item.getMessageKey())) {
            // Cleared first, so a recycled row does not show the previous sticker while this one
            // loads.
            item.setAnimateMessage(null, 0);
            Drawable drawable = null;
            try {
                drawable = AnimatedMessage.getDrawable(mContext, body, true);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (drawable == null) {
                // load sticker
                new StickerImageDownloader(mContext, body).downloadStickerAnimateImage(new StickerImageDownloader.StickerImageDownloadListener() {
                    @Override
                    public void onLoadSuccess(Sticker sticker) {
                        if (!key.equals(item.getMessageKey())) return;
                        try {
                            Drawable drawable = AnimatedMessage.getDrawable(mContext, body, true);
                            item.setAnimateMessage(drawable, 1);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadFailed(Sticker sticker) {
                    }
                });
            }

            // Smileys use mode 0 and other stickers mode 1. The drawable may still be null here
            // while the download above is running.
            if (AnimatedMessage.isSmileySticker(body)) {
                item.setAnimateMessage(drawable, 0);
            } else {
                item.setAnimateMessage(drawable, 1);
            }

            // Only incoming whisper stickers react to taps: the tap marks them displayed and
            // rebinds the list.
            if (!isWhisper) {
                item.setOnMessageClickListener(null);
            } else {
                item.setOnMessageClickListener((v) -> {
                    JabberLayer.getInstance().setMessageDisplayed(key);
                    notifyDataSetChanged();
                });
            }
        }
    }

    /**
     * Opens a media message from the row in the clicked view's Integer tag. Incoming whispers and
     * dead photo winks are ignored, type 5 goes to the YouTube viewer, and everything else goes to
     * ViewMediaActivity.
     */
    public View.OnClickListener mMediaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer position = (Integer) v.getTag();
            Cursor cursor = (Cursor) getItem(position);
            if (cursor == null) return;

            String key = cursor.getString(1);

            // Incoming whispers are opened by touchWhisperImageListener instead, so a click on
            // them does nothing here.
            boolean isOppositeWhisper =
                TimeBombManager.getInstance(mContext).isWhisper(key) &&
                cursor.getInt(4) > 0;
            if (isOppositeWhisper) {
                return;
            }

            if (ChatProviderManager.isDeadPhotoWink(mContext.getContentResolver(), key)) {
                return;
            }

            int messageType = cursor.getInt(6);
            // The YouTube viewer needs the YouTube API service. If it is unavailable, the
            // library's error dialog is shown on the current ChatActivity.
            if (messageType == 5) {

                YouTubeInitializationResult status = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(mContext);
                if (status == YouTubeInitializationResult.SUCCESS) {
                    ChatActivity.currentChatActivity.viewYoutubeVideo(key);
                } else {
                    status.getErrorDialog(ChatActivity.currentChatActivity, 0).show();
                }

                return;
            }

            // The extras pass both identifiers: message-id from column 1 and key from column 9.
            Intent intent = new Intent(mContext, ViewMediaActivity.class);
            intent.putExtra("message-id", key); // this key is a column in MESSAGES table
            intent.putExtra("chat-id", mChatId);
            intent.putExtra("key", cursor.getString(9));

            mContext.startActivity(intent);
        }
    };

    /**
     * Opens a whisper as soon as the finger touches down: type 5 goes to the YouTube viewer, other
     * types go to ViewWhisperActivity.
     */
    public View.OnTouchListener touchWhisperImageListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only ACTION_DOWN is consumed; every other event returns false.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Integer position = (Integer) view.getTag();
                Cursor cursor = (Cursor) getItem(position);
                if (cursor == null) return false;

                String key = cursor.getString(1);
                int type = cursor.getInt(6);

                if (key != null) {
                    if (type == 5) {
                        YouTubeInitializationResult status = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(mContext);
                        if (status == YouTubeInitializationResult.SUCCESS) {
                            ChatActivity.currentChatActivity.viewYoutubeVideo(key);
                        } else {
                            status.getErrorDialog(ChatActivity.currentChatActivity, 0).show();
                        }

                        return true;
                    }

                    // The whisper viewer opens only when the provider has a non-empty media URL
                    // for the message; the touch is consumed either way.
                    String mediaUrl = ChatProviderManager.getMediaUrl(mContext.getContentResolver(), key);
                    if (mediaUrl != null && mediaUrl.length() > 0) {
                        Intent intent = new Intent(mContext, ViewWhisperActivity.class);
                        intent.putExtra("messageId", key);
                        mContext.startActivity(intent);
                    }
                }

                return true;
            }

            return false;
        }
    };

    /**
     * Opens the stored location as a maps directions link through an ACTION_VIEW intent.
     */
    public View.OnClickListener mLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer position = (Integer) v.getTag();
            Cursor cursor = (Cursor) getItem(position);
            if (cursor == null) return;

            String key = cursor.getString(1);
            String textlocation = ChatProviderManager.getMediaUrl(mContext.getContentResolver(), key);
            if (StringUtils.isNotEmpty(textlocation)) {
                // The location stored as the media URL ("lat,lng[,<base64 name>,<base64 url>]") gives
                // the maps link its lat,lng. Locale.ENGLISH keeps the formatting independent of the device language.
                String url = String.format(Locale.ENGLISH, "https://maps.google.com/maps?daddr=%s", textlocation.replaceFirst("^([^,]*,[^,]*),.*$", "$1"));
                // For example, a stored "1.5,2.5,AAA,BBB" gives daddr=1.5,2.5. A bare "1.5,2.5"
                // has no third part, fails the regex and is used whole.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mContext.startActivity(intent);
            }
        }
    };

    /**
     * Tapping a voice message always starts from position 0; seeking to a point goes through the
     * seek bar listener.
     */
    public View.OnClickListener mVoiceClickListener = view -> {
        Integer position = (Integer) view.getTag();
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) return;

        String messageKey = cursor.getString(1);
        String voiceLink = cursor.getString(12);
        playVoice(messageKey, voiceLink, 0);
    };

    /**
     * Toggles playback for a voice message. An empty link does nothing, a link without "/" is
     * treated as a local media file name, and anything else is downloaded first.
     */
    public final void playVoice(final String messageKey, final String voiceLink, int seekPosition) {
        if (TextUtils.isEmpty(voiceLink)) return;

        String currentlyPlayingKey = VoiceRecordManager.getInstance().getPlayingMessage();
        // Tapping the message that is playing stops it; the refresh redraws its row in the stopped
        // state.
        if ((currentlyPlayingKey != null) && currentlyPlayingKey.equals(messageKey)) {
            VoiceRecordManager.getInstance().stopVoice();
            notifyDataSetChanged();
        } else if (!voiceLink.contains("/")) {
            String mediaFilePath = MediaStorage.getInstance().getMediaPath(voiceLink);
            JabberLayer.getInstance().setMessageDisplayed(messageKey);
            VoiceRecordManager.getInstance().playVoice(mediaFilePath, messageKey, seekPosition,
                    () -> notifyDataSetChanged(),
                    () -> notifyDataSetChanged());
        } else {
            // A second tap during a download is ignored, so the same voice message never downloads
            // twice at once.
            if (VoiceRecordManager.getInstance().isDownloading(messageKey)) return;

            // After the download, playback starts only if nothing else is playing, so a voice
            // started in the meantime is not cut off. The file path comes from the URL stored in
            // the provider, not from the original link.
            Runnable downloadSucceedCallback = () -> {
                // check for player avaialbility before play
                if (VoiceRecordManager.getInstance().getPlayingMessage() == null) {
                    String playVoiceUrl = ChatProviderManager.getMediaUrl(mContext.getContentResolver(), messageKey);
                    String mediaFilePath = MediaStorage.getInstance().getMediaPath(playVoiceUrl);
                    JabberLayer.getInstance().setMessageDisplayed(messageKey);
                    VoiceRecordManager.getInstance().playVoice(mediaFilePath, messageKey, seekPosition, () -> notifyDataSetChanged(), () -> notifyDataSetChanged());
                }
            };

            VoiceRecordManager.getInstance().downloadVoice(voiceLink, messageKey,
                    downloadSucceedCallback,
                    () -> notifyDataSetChanged());
        }
    }

    /**
     * Broadcasts the playing message key and time locally under action "item_voice". Nothing is
     * sent while no voice is playing.
     */
    public void showingPlayingTimeTick() {
        String playingMessageKey = VoiceRecordManager.getInstance().getPlayingMessage();
        if (playingMessageKey != null) {
            Intent intent = new Intent("item_voice");
            intent.putExtra("messageKey", playingMessageKey);
            intent.putExtra("playTime", VoiceRecordManager.getInstance().getPlayingTime());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    public void setOnLoadEarlierListener(View.OnClickListener listener) {
        onLoadEarlierListener = listener;
    }

    /**
     * Records a toggle under the row's message key (column 9), read from the position in the check
     * box tag.
     */
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) -> {
        Integer position = (Integer) buttonView.getTag();
        Cursor cursor = (Cursor) getItem(position);
        String key = cursor.getString(9);
        if (checkStates == null) {
            checkStates = new HashMap<>();
        }
        checkStates.put(key, isChecked);
    };

    /**
     * Clears every check state, whether delete mode is being turned on or off. When it is turned
     * on with a key, that one message starts out checked.
     */
    public void setDeleteMode(boolean isDeleteMode, String selectedKey) {
        checkStates.clear();

        this.isDeleteMode = isDeleteMode;
        if (isDeleteMode && !TextUtils.isEmpty(selectedKey)) {
            checkStates.put(selectedKey, true);
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // build the cell states as cheaply and as early as possible
        // cellstates will indicate if cells are headers or regular message items
        cellStates = cursor == null ? null : new int[cursor.getCount()];
        // super.swapCursor notifies observers, so the array has to exist before rows are rebound.
        // A fresh int array is all zeros, so every header decision is recomputed for the new rows.
        return super.swapCursor(cursor);
    }

    /**
     * Opens ForwardActivity for the message whose key is saved under forward_message in the
     * current ChatActivity's preferences. Nothing happens when that value is empty.
     */
    public static class ForwardRunnable implements Runnable {
        public Context context;

        public ForwardRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            SharedPreferences sp = ChatActivity.currentChatActivity.getPreferences(Context.MODE_PRIVATE);
            String forwardMessageKey = sp.getString("forward_message", "");
            if (TextUtils.isEmpty(forwardMessageKey))
                return;

            String messageComment = ChatProviderManager.getMessageBody(context.getContentResolver(), forwardMessageKey);
            int messageType = ChatProviderManager.getMessageType(context.getContentResolver(), forwardMessageKey);
            String mediaUrl = ChatProviderManager.getMediaUrl(context.getContentResolver(), forwardMessageKey);
            String mediaName = ChatProviderManager.getMediaName(context.getContentResolver(), forwardMessageKey);
            long mediaSize = ChatProviderManager.getMediaSize(context.getContentResolver(), forwardMessageKey);
            // The stored width and height are used only when the provider returns at least two
            // values; otherwise both are sent as 0.
            List<Integer> mediaWNH = ChatProviderManager.getMediaSizeWH(context.getContentResolver(), forwardMessageKey);
            int mediaWidth = 0;
            int mediaHeight = 0;
            if (mediaWNH != null && mediaWNH.size() > 1) {
                mediaWidth = mediaWNH.get(0);
                mediaHeight = mediaWNH.get(1);
            }

            String mediaLocalPath = null;
            String gifId = null;
            String gifPath = null;
            // Types 12 and 5 forward their stored media URL unchanged. Other types map it to a
            // local media path, or to "" when it is empty.
            if (messageType != 12 && messageType != 5) {
                mediaLocalPath = TextUtils.isEmpty(mediaUrl) ? "" : MediaStorage.getInstance().getMediaPath(mediaUrl);
                // The GIF id is cut from the media name as in setPictureItem; for example,
                // gif_123.gif gives 123. The GIF path comes from the stored thumbnail string.
                if (mediaName != null && mediaName.contains("gif_")) {
                    String[] gifNameParts = mediaName.split("_");
                    gifId = gifNameParts[1].split("\\.")[0];
                    gifPath = ChatProviderManager.getThumbString(context.getContentResolver(), forwardMessageKey);
                }
            } else {
                mediaLocalPath = mediaUrl;
            }

            Intent intent = new Intent(context, ForwardActivity.class);
            intent.putExtra("messageType", messageType);
            // A GIF forward sends the raw media URL plus the GIF path and id instead of a local
            // path and media name.
            if (TextUtils.isEmpty(gifId)) {
                intent.putExtra("mediaPath", mediaLocalPath);
                intent.putExtra("mediaName", mediaName);
            } else {
                intent.putExtra("mediaPath", mediaUrl);
                intent.putExtra("gifPath", gifPath);
                intent.putExtra("gifId", gifId);
            }
            intent.putExtra("mediaWidth", mediaWidth);
            intent.putExtra("mediaHeight", mediaHeight);
            // The size is sent as a String, so the receiving side has to read it with
            // getStringExtra.
            intent.putExtra("fileSize", String.valueOf(mediaSize));
            intent.putExtra("mediaComment", !TextUtils.isEmpty(messageComment) ? messageComment : "");

            context.startActivity(intent);
        }
    }

    /**
     * Expands the tapped message for good, then rebinds the list so setTextItem or setLikeTextItem
     * shows the full text.
     */
    public View.OnClickListener onReadMoreClickListener = v -> {
        Integer position = (Integer) v.getTag();
        Cursor cursor = (Cursor) getItem(position);
        String messageKey = cursor.getString(9);
        readMoreStates.add(messageKey);
        notifyDataSetChanged();
    };

    /**
     * Takes effect at the next bind of the last row; a null id turns auto-play off.
     */
    public void shouldAutoPlay(String gifId) {
        mGifIdForAutoPlay = gifId;
    }

    /**
     * Changes position 0 between the load-earlier row and a normal message; the change shows once
     * the list is rebound.
     */
    public void setShowingAll(boolean showingAll) {
        isShowingAll = showingAll;
    }
}
