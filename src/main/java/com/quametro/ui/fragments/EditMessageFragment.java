/*
 * Runs a chat message input bar: a text box, a send button that also toggles a voice-memo
 * recorder, and a bottom area that switches between the soft keyboard, attachment buttons, emoji
 * pages, sticker pages and the recorder. The host screen supplies behaviour through setter methods
 * for click listeners and runnables, and this fragment forwards the user's actions to them, after
 * checks such as canChat before sending. bottomPaneType, sendSticker, isWhisperMode, isCommentMode
 * and quickReplyMode are shared state read across many methods, and setBottomPaneType and
 * setMessageInputBarContent rebuild the visible layout from them. Views are bound in onCreateView,
 * while the Handler, text watcher and group-member list are set up later in onActivityCreated.
 * Sticker and emoji pages come from two pager adapters whose contents follow the currently
 * selected category.
 */
package com.quametro.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.joanzapata.iconify.widget.IconButton;
import com.quametro.R;
import com.quametro.api.domain.Sticker;
import com.quametro.api.domain.StickerPack;
import com.quametro.connect.Post;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.StickerManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.ChatActivity;
import com.quametro.ui.ChatBaseActivity;
import com.quametro.ui.QuickReplyActivity;
import com.quametro.ui.StickerShopActivity;
import com.quametro.ui.UiUtils;
import com.quametro.ui.adapters.UserListAdapter;
import com.quametro.ui.list.AnimatedMessage;
import com.quametro.ui.list.ContactListItem;
import com.quametro.ui.list.ContactListItemFactory;
import com.quametro.ui.list.Emoji;
import com.quametro.ui.list.SimpleContactListItem;
import com.quametro.ui.views.EmojiPageFragment;
import com.quametro.ui.views.PostListItemForChat;
import com.quametro.ui.views.StickerGalleryPageFragment;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.PermissionUtils;

import com.race604.drawable.wave.WaveDrawable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class EditMessageFragment extends CommonFragment {


    /**
     * Main-thread Handler created in onActivityCreated; the text watcher posts its typing
     * callbacks through it, so it is null before then and the watcher is attached only after it
     * exists.
     */
    public Handler handler;
    public EditText edit;
    public IconButton chooseImage;
    public IconButton send;
    public View picturesPane;
    public LinearLayout keyboard_second_layout;
    public LinearLayout keyboard_third_layout;
    public LinearLayout keyboard_comment_layout;
    public LinearLayout keyboard_whisper_layout;
    public RelativeLayout custom_keyboard_layout;

    public RelativeLayout layoutWhisperTime;
    public IconButton btnWhisperTime;
    public TextView textWhisperTime;
    public RelativeLayout reply_layout;


    /**
     * Payload of a pending non-text message: empty for none, a sticker or animated tag picked in
     * the sticker pane, or the post marker plus JSON set by SetPostToShare. The send button sends
     * it ahead of typed text whenever it is non-empty; collapse, the preview close button, whisper
     * mode and setSendSticker with an empty string clear it.
     */
    public String sendSticker="";


    public LinearLayout linearlayout_sticker;
    public IconButton stickerImage;
    public ButtonAwesome btn_sticker_add;
    public ButtonAwesome btn_sticker_recent;
    public ImageButton btn_sticker_face;
    public RelativeLayout preview_sticker;
    public ImageView sticker_preview;
    public GifImageView sticker_preview1;
    public PostListItemForChat sticker_preview2;
    public ImageButton stickerPreviewClose;
    public ViewPager stickerViewPager;
    /**
     * Selected sticker category: -1 for recent stickers, 0 for the built-in animated set, and n
     * above 0 for the saved pack at index n-1. StickerPagerAdapter and the sticker click listener
     * both branch on this value, so it must be set before a new adapter is installed.
     */
    public int selected_sticker_item = -1;

    public LinearLayout animated_sticker_layout;
    /**
     * Selected emoji category key, "recent" or one of the keys set by the category tabs in
     * initViews; EmojiPagerAdapter and the emoji click listener read it on every call.
     */
    public String selected_emoji_item="recent";
    public ButtonAwesome btn_emoji_recent;
    public ImageButton btn_emoji_people;
    public ImageButton btn_emoji_nature;
    public ImageButton btn_emoji_food;
    public ImageButton btn_emoji_activity;
    public ImageButton btn_emoji_travel;
    public ImageButton btn_emoji_objects;
    public ImageButton btn_emoji_symbols;
    public ImageButton btn_emoji_flags;
    public ViewPager emojiViewPager;

    public LinearLayout layoutEmoji;
    public RelativeLayout whisper_left_frame;
    public ImageView thumbImageLeft;
    public ImageView thumbImageRight;
    public TextView whisperModeExplain;
    public ImageView whisperModeIcon;
    public ListView member_listview;


    public LinearLayout gallery_buttons;

    public ImageButton btnPickGallery;
    public ImageButton btnTakePicture;
    public ImageButton btnSendVideo;
    public ImageButton btnSendLocation;
    public ImageButton btnSendYoutube;
    public ImageButton btnSendContact;
    public ImageButton btnSendFile;
    public ImageButton btnSendGIF;
    public ImageButton btnSendSticker;
    public ImageButton btnSendEmoji_c;
    public ImageButton btnSendGIF_c;
    public ImageButton btnSendSticker_c;


    public ImageButton btnSendEmoji_w;
    public ImageButton btnSendLocation_w;
    public ImageButton btnSendContact_w;


    public LinearLayout layoutVoiceMemo;
    public ImageButton btnVoiceMemo;

    public TextView txtReplyName;
    public TextView txtReplyMessage;
    public ImageButton btnReplyClose;

    /**
     * Current BOTTOM_PANE_TYPE code. It starts at -1, which matches none of the codes, so the
     * first setBottomPaneType call never takes its early return and isPaneVisible reports true
     * until a type is set.
     */
    public int bottomPaneType = -1;
    /**
     * True from the first insertion of a typing burst until the stop-typing step, so onStartTyping
     * fires once per burst rather than once per keystroke.
     */
    public boolean userIsTyping = false;
    public boolean isWhisperMode = false;


    /**
     * Raw screen X at touch-down and at the latest event of a whisper-bar drag; their difference
     * at release decides whether whisper mode flips.
     */
    public float touchStartX = 0;
    public float prevTouchX = 0;
    /**
     * One-shot flag for the first global layout of the whisper frame, after which its width is
     * known and the input bar is laid out again.
     */
    public boolean oneTimeDrawed = true;

    public boolean paneVisible = false;
    public boolean quickReplyMode = false;
    /**
     * Last keyboard visibility reported to onScrollUpdateListener, so the callback fires only on a
     * change and not on every layout pass.
     */
    public boolean keyboardShowed = false;
    public boolean isCommentMode = false;

    public String chatId;

    public UserListAdapter memberAdapter;

    public ScrollUpdateListener onScrollUpdateListener;

    /**
     * Host-supplied handlers for the attachment buttons; each button's own listener calls its
     * handler only when it is non-null, so an unset handler leaves that button doing nothing.
     */
    public View.OnClickListener externalPickFromGalleryClickListener = null;
    public View.OnClickListener externalTakePictureClickListener = null;
    public View.OnClickListener externalSendVideoClickListener = null;
    public View.OnClickListener externalSendLocationClickListener = null;
    public View.OnClickListener externalSendYoutubeClickListener = null;
    public View.OnClickListener externalSendContactClickListener = null;
    public View.OnClickListener externalSendFileClickListener = null;
    public View.OnClickListener externalSendGIFClickListener = null;
    public View.OnClickListener externalSendStickerClickListener = null;
    public View.OnClickListener externalSendEmojiClickListener = null;

    /**
     * externalSendClickListener performs the actual send of text or of sendSticker, while
     * externalToolClickListener is called after pane switches and sends in the send, emoji,
     * gallery and text-box listeners.
     */
    public View.OnClickListener externalReplyCloseClickListener = null;
    public View.OnClickListener externalToolClickListener = null;
    public View.OnClickListener externalSendClickListener = null;
    public View.OnClickListener externalWhisperTimeClickListener = null;
    public Post m_postToShare;



    /**
     * Typing and recording hooks supplied by the host; the typing hooks are posted to handler,
     * while the record hooks run directly from the voice-memo button's touch handling.
     */
    public Runnable onStartTyping;
    public Runnable onStopTyping;
    public Runnable procRecordStart;
    public Runnable procRecordStopped;
    public Runnable procRecordCanceled;


    /**
     * Rebuilds the row of sticker-pack tabs from the saved packs, skipping any pack StickerManager
     * reports as not downloaded. Each tab's id is 50000 plus the pack's index in the full saved
     * list, not its position among shown tabs, so the click listener can map back with
     * getSavedStickPacks().get(id - 50000). If the pack at index 1 is skipped, the pack at index 2
     * still gets id 50002 and selects item 3, whose pack is get(2). Each tab is followed by a
     * divider view.
     */
    public void loadStickerPackButtons() {
        // Clearing first means repeated calls do not duplicate tabs.
        linearlayout_sticker.removeAllViews();
        ArrayList<StickerPack> savedStickPacks = StickerManager.getInstance(getActivity()).getSavedStickPacks();
        for(int i=0; i<savedStickPacks.size(); i++) {
            final StickerPack pack = savedStickPacks.get(i);
            if(!StickerManager.getInstance(getActivity()).isDownloadStickerPack(pack))
                continue;

            final float scale = getActivity().getResources().getDisplayMetrics().density;

            ImageButton imageButton = new ImageButton(getActivity(), null, R.style.CustomImageButton);
            imageButton.setTag(pack.packId);
            imageButton.setImageBitmap(StickerManager.getInstance(getActivity()).getStickerPackEmojiThumb(pack));
            imageButton.setBackground(null);
            imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // 40dp converted to pixels and rounded: at density 2.0 this is (int)(80.5) = 80 px
            // square.
            int val = (int)(40*scale + 0.5f);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(val, val);

            linearlayout_sticker.addView(imageButton);
            imageButton.setLayoutParams(layoutParams);
            imageButton.setId(50000 + i);
            imageButton.setOnClickListener(stickerButtonClickListener);

            ImageView vLine = new ImageView(getActivity());
            vLine.setBackgroundColor(Color.parseColor("#b4b4b4"));
            // Divider width of half a dp, rounded: density 2.0 gives (int)(1.5) = 1 px and density
            // 3.0 gives (int)(2.0) = 2 px.
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams((int)(scale/2+0.5f), LinearLayout.LayoutParams.MATCH_PARENT);
            linearlayout_sticker.addView(vLine);
            vLine.setLayoutParams(lineParams);
        }
    }

    /**
     * Simulates a tap on the pack tab whose tag equals strTag, which runs
     * stickerButtonClickListener and rebuilds the pager for that pack. Only ImageButton children
     * are compared, so divider lines are skipped, and no match means nothing happens.
     */
    public void setSelectStickerButton(String strTag) {
        if(linearlayout_sticker!=null) {
            for (int i = 0; i < linearlayout_sticker.getChildCount(); i++) {
                View v = linearlayout_sticker.getChildAt(i);

                if(v instanceof ImageButton) {
                    ImageButton imgBtn = (ImageButton) v;
                    if (imgBtn.getTag().toString().equals(strTag)) {
                        imgBtn.performClick();
                        break;
                    }
                }

            }
        }
    }

    /**
     * Taps the last pack tab. Because every tab is followed by a divider, the last button is the
     * second-to-last child; with an empty row the index is -2, getChildAt returns null and the
     * instanceof test fails, so nothing happens.
     */
    public void setSelectLastStickerButton() {
        if(linearlayout_sticker!=null) {
            int index = linearlayout_sticker.getChildCount()-2;
            View v = linearlayout_sticker.getChildAt(index);

            if(v instanceof ImageButton) {
                ImageButton imgBtn = (ImageButton) v;
                imgBtn.performClick();
            }
        }
    }

    /**
     * Reacts to a tap in a sticker page by filling the preview area and setting sendSticker, with
     * the position read according to the category in selected_sticker_item. The send button
     * switches to its text label at 16sp.
     */
    public StickerGalleryPageFragment.StickerGalleryPageFragmentListener mStickerGalleryFragmentListener = new StickerGalleryPageFragment.StickerGalleryPageFragmentListener() {
        @Override
        public void onStickerClicked(int position) {
            send.setTextSize(16);
            send.setText(R.string.string_send);
            preview_sticker.setVisibility(View.VISIBLE);
            sticker_preview2.setVisibility(View.INVISIBLE);
            // Recent stickers: position is used as an index into the full recent list, whose
            // stored string is both the send payload and the key for the preview drawable. An
            // out-of-range position returns before sendSticker changes.
            if(selected_sticker_item<0) {
                ArrayList<String> recentStickers = StickerManager.getInstance(getActivity()).getRecentSticker();
                if(position>= recentStickers.size())
                    return;

                sendSticker = recentStickers.get(position);
                Drawable drawable;
                try {
                    // When getDrawable throws, setImageDrawable is skipped and the preview keeps
                    // its previous image, while sendSticker already holds the new tag.
                    drawable = AnimatedMessage.getDrawable(getActivity(), sendSticker, true);

                    sticker_preview.setImageDrawable(drawable);
                    // START AnimationDrawable
                    if (drawable instanceof AnimationDrawable) {
                        ((AnimationDrawable) drawable).start();
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sticker_preview.setVisibility(View.VISIBLE);
                sticker_preview1.setVisibility(View.GONE);
            } else if(selected_sticker_item==0) {
                send.setText(R.string.string_send);
                preview_sticker.setVisibility(View.VISIBLE);
                sticker_preview2.setVisibility(View.INVISIBLE);
                sendSticker = AnimatedMessage.getTag(selected_sticker_item*AnimatedMessage.ITEM_COUNT+position);
                Drawable drawable;
                try {
                    // Here the animation is started only when the drawable's class is exactly
                    // AnimationDrawable, while the recent branch uses instanceof and so also
                    // starts subclasses.
                    drawable = AnimatedMessage.getDrawable(getActivity(), sendSticker, true);

                    sticker_preview.setImageDrawable(drawable);
                    // START AnimationDrawable
                    if (drawable!=null && AnimationDrawable.class == drawable.getClass()) {
                        ((AnimationDrawable) drawable).start();
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sticker_preview.setVisibility(View.VISIBLE);
                sticker_preview1.setVisibility(View.GONE);
            }
            else if(selected_sticker_item>0) {
                send.setText(R.string.string_send);
                preview_sticker.setVisibility(View.VISIBLE);
                sticker_preview2.setVisibility(View.INVISIBLE);
                StickerPack pack = StickerManager.getInstance(getActivity()).getSavedStickPacks().get(selected_sticker_item-1);
                Sticker sticker = pack.stickers.get(position);
                sendSticker = String.format("<%s>", sticker.stickerKey);

                File f = StickerManager.getInstance(getActivity()).getStickerImageFile(sticker, true);
                GifDrawable gifFromFile = null;
                try {
                    // If the GIF file cannot be opened, gifFromFile stays null and the GIF preview
                    // is set to no image, while sendSticker keeps the new key.
                    gifFromFile = new GifDrawable(f);
                    sticker_preview1.setImageDrawable(gifFromFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sticker_preview.setVisibility(View.GONE);
                sticker_preview1.setVisibility(View.VISIBLE);
                sticker_preview1.setImageDrawable(gifFromFile);
            }
        }
    };
    /**
     * Selects a downloaded-pack tab: subtracting the 50000 offset gives the pack index and adding
     * one turns it into the selected_sticker_item code, so id 50000 becomes 1 and maps back to
     * pack 0. All tabs are cleared before this one is highlighted, and a fresh adapter makes the
     * pager rebuild its pages for the new category.
     */
    public View.OnClickListener stickerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // pack buttons carry the id 50000 + pack index
            int id = view.getId();
            int curPosition = id - 50000;
            selected_sticker_item =  curPosition+1;
            setStickerMenuBackgroundClear();
            ImageButton btn = (ImageButton)view;

            btn.setBackgroundColor(Color.parseColor("#394357"));
            stickerViewPager.setAdapter(new StickerPagerAdapter(getActivity().getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT));

        }
    };


    /**
     * Resets the three fixed sticker tabs and every pack tab in linearlayout_sticker to a
     * transparent background before one is highlighted; the 00 alpha byte makes the colour fully
     * transparent.
     */
    public final void setStickerMenuBackgroundClear() {
        btn_sticker_add.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        btn_sticker_recent.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        btn_sticker_face.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        int childCount = linearlayout_sticker.getChildCount();
        for(int i=0; i<childCount; i++) {
            View v = linearlayout_sticker.getChildAt(i);
            if(v instanceof ImageButton) {
                ImageButton imgBtn = (ImageButton)v;
                imgBtn.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            }
        }
    }

    /**
     * Same reset for the emoji category tabs; the loop also clears any other ImageButton placed
     * directly inside layoutEmoji.
     */
    public final void setEmojiMenuBackgroundClear() {
        btn_emoji_recent.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        btn_emoji_people.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        btn_emoji_nature.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        btn_emoji_food.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        btn_emoji_activity.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        btn_emoji_travel.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        btn_emoji_objects.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        btn_emoji_symbols.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        btn_emoji_flags.setBackgroundColor(Color.parseColor("#00FFFFFF"));


        int childCount = layoutEmoji.getChildCount();
        for(int i=0; i<childCount; i++) {
            View v = layoutEmoji.getChildAt(i);
            if(v instanceof ImageButton) {
                ImageButton imgBtn = (ImageButton)v;
                imgBtn.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            }
        }
    }

    /**
     * Handles a tap in an emoji page by appending text to the message box; the text watcher then
     * emojifies the box again.
     */
    public EmojiPageFragment.EmojiGalleryPageFragmentListener mEmojiFragmentListener = new EmojiPageFragment.EmojiGalleryPageFragmentListener() {

        @Override
        public void onEmojiClicked(int position) {
            send.setTextSize(16);
            send.setText(R.string.string_send);
            // Recent entries are stored as tag:resId, so the part before the first colon is the
            // tag to insert, and a position past the end inserts nothing. Picks from the recent
            // list are not written back to it.
            if(selected_emoji_item.equals("recent")) {
                final ArrayList<String> emojiList = Emoji.getRecentEmojis(getActivity());
                if(position<emojiList.size()) {
                    String tag = emojiList.get(position);
                    String snackTag = tag.split(":")[0];
                    edit.getEditableText().append(snackTag);
                }

            }
            else {
                send.setText(R.string.string_send);
                // Category emojis append their tag and then record tag and resource id joined by a
                // colon, e.g. tag T with id 42 is stored as T:42, the form the recent branch
                // splits again.
                String tag = Emoji.getTag(selected_emoji_item, position);
                edit.getEditableText().append(tag);
                int resId = Emoji.getResourceId(selected_emoji_item, position);
                String tag_resId = String.format(Locale.getDefault(), "%s:%d", tag, resId);

                Emoji.setRecentEmoji(getActivity(), tag_resId);
            }
        }
    };

    /**
     * Any value other than NONE reports visible, including the initial -1.
     */
    public boolean isPaneVisible() {
        if (bottomPaneType == BOTTOM_PANE_TYPE.NONE)
            return false;
        else
            return true;
    }

    /**
     * Drops any pending sticker or post payload, hides the preview and the mention list, and
     * closes the bottom pane. It returns early while the fragment is not added, since the pane
     * switch needs the activity.
     */
    public void collapse() {
        if (!isAdded()) {
            return;
        }

        sendSticker = "";
        preview_sticker.setVisibility(View.GONE);
        member_listview.setVisibility(View.GONE);

        setBottomPaneType(BOTTOM_PANE_TYPE.NONE);
    }

    /**
     * Decides what the send button does from the current state: a pending sendSticker is sent
     * first, otherwise non-empty text is sent, and an empty box toggles between the voice-memo
     * pane and the keyboard. Outside comment mode, the host activity's canChat can block the
     * action.
     */
    public View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isCommentMode) {
                if (getActivity() == null) return;

                // The class checks use exact equality, so the canChat gate applies only when the
                // activity is exactly ChatBaseActivity, ChatActivity or QuickReplyActivity; any
                // other activity passes through.
                if ((getActivity().getClass().equals(ChatBaseActivity.class) || getActivity().getClass().equals(ChatActivity.class)) && !((ChatBaseActivity) getActivity()).canChat(false)) return;

                if (getActivity().getClass().equals(QuickReplyActivity.class) && !((QuickReplyActivity) getActivity()).canChat()) return;

            }

            // A pending payload takes priority over typed text. sendSticker is not reset on this
            // path; only the text box is cleared and the button label recalculated.
            if ((sendSticker!=null && !sendSticker.isEmpty())) {
                if (externalSendClickListener != null)
                    externalSendClickListener.onClick(v);
                if(externalToolClickListener!=null) {
                    externalToolClickListener.onClick(v);
                }
                edit.setText(null);
                setSendButtonType();
            } else {
                // An empty box turns the button into a voice-memo toggle, which quick reply and
                // comment mode ignore.
                if (edit.getText().toString().isEmpty()) {
                    if (quickReplyMode)
                        return;

                    if (isCommentMode) return;

                    // A tap while the recorder pane is open returns to the keyboard, matching the
                    // keyboard icon setBottomPaneType shows on the send button in that pane.
                    if(bottomPaneType == BOTTOM_PANE_TYPE.VOICE_MEMO) {
                        setBottomPaneType(BOTTOM_PANE_TYPE.KEYBOARD);
                        if(externalToolClickListener!=null) {
                            externalToolClickListener.onClick(v);
                        }
                        return;
                    }

                    // Without RECORD_AUDIO the permission is requested with request code 8 and the
                    // pane stays unchanged, so the user taps again after granting.
                    if (!PermissionUtils.hasPermissions(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                        PermissionUtils.requestPermissions(getActivity(), 8, Manifest.permission.RECORD_AUDIO);
                        return;
                    }

                    setBottomPaneType(BOTTOM_PANE_TYPE.VOICE_MEMO);
                    if(externalToolClickListener!=null) {
                        externalToolClickListener.onClick(v);
                    }
                } else {
                    // The host listener runs before the box is cleared, so it can still read the
                    // text through getMessage; clearing first would leave it an empty message.
                    if(externalSendClickListener!=null) {
                        externalSendClickListener.onClick(v);
                    }
                    if(externalToolClickListener!=null) {
                        externalToolClickListener.onClick(v);
                    }

                    edit.setText(null);
                    setSendButtonType();
                }
            }
        }
    };



    public EditText getMessageEditText() {
        return edit;
    }
    /**
     * Returns the text exactly as typed, untrimmed and possibly empty.
     */
    public String getMessage() {
        String message = edit.getText().toString();
        return message;
    }



    /**
     * Stages a post for sending. A null post only clears m_postToShare and leaves the preview as
     * it was. Otherwise the post preview is shown alone, and sendSticker becomes the literal
     * marker <POST_ITEM> followed by the post's chat JSON, which the send button then sends like a
     * sticker. The bottom pane is closed.
     */
    public void SetPostToShare(Post post) {
        m_postToShare = post;
        if(m_postToShare==null) return;
        preview_sticker.setVisibility(View.VISIBLE);
        sticker_preview.setVisibility(View.INVISIBLE);
        sticker_preview1.setVisibility(View.INVISIBLE);
        sticker_preview2.setVisibility(View.VISIBLE);
        sticker_preview2.setPost(m_postToShare);
        sendSticker = "<POST_ITEM>";
        sendSticker += m_postToShare.ToJsonStringForChat();

        setBottomPaneType(BOTTOM_PANE_TYPE.NONE);
    }

    /**
     * Watches the message box to emojify text, track typing state, refresh the send label and, in
     * group chats, show the member list for @-mentions.
     */
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String word = "";
            String lastChar = "";

            // Runs over the whole editable on every change, not only the changed range.
            Emoji.emojifyWithoutCache(getActivity(), edit.getEditableText());

            // Any insertion starts a burst once and moves the stop deadline to 3000 ms after the
            // latest insertion, e.g. keys at 0 ms and 1000 ms stop at 4000 ms; a change that only
            // deletes ends the burst at once.
            if(count>0) {
                if (!userIsTyping) {
                    userIsTyping = true;
                    if (onStartTyping != null) {
                        handler.post(onStartTyping);
                    }
                }

                // Removing the earlier post is what restarts the 3 s timer; without it each
                // keystroke would queue its own stop.
                handler.removeCallbacks(internalOnStopTyping);
                handler.postDelayed(internalOnStopTyping, 3000);
            } else {
                internalOnStopTyping.run();
            }

            setSendButtonType();

            // Mention handling continues for group chats, and also when chatId is null because the
            // check is skipped then.
            if(chatId!=null) {
                if (!JabberLayer.getInstance().isGroupChat(chatId))
                    return;
            }

            // Works out the changed text. For an insert it is the inserted run, e.g. typing @
            // after "hi " gives start 3, count 1 and word "@"; at start 0 it is everything after
            // the first before characters. Deletions and same-length replacements take the text
            // from one character before the change to the end, or nothing at position 0.
            if(count>before) { //insert

                if(start==0)
                    word = s.toString().substring(before);
                else
                    word = s.toString().substring(start, start+count);
            } else { //delete

                if(start==0) {
                    word = "";
                }
                else {
                    word = s.toString().substring(start-1);
                }
            }

            // show the group member list when an '@' was just entered
            if (word.equals("") || !Character.isLetterOrDigit(word.charAt(0))) {
                // The list is shown only when word is exactly one @; lastChar stays empty in this
                // method, so the inner test passes whenever it is reached. Any other word,
                // including a pasted "@name", hides the list.
                if(word.equals("@")) {
                    if(word.equals("") || lastChar.equals("") || lastChar.equals("@")) {
                        member_listview.setVisibility(View.VISIBLE);
                    } else {
                        member_listview.setVisibility(View.GONE);
                    }
                } else {
                    member_listview.setVisibility(View.GONE);
                }
            } else {
                member_listview.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Ends a typing burst: onStopTyping is posted only if a burst was active, so repeated
     * deletions do not send repeated stop events. It runs directly on deletions and through the 3
     * s delayed post.
     */
    public Runnable internalOnStopTyping = new Runnable() {
        @Override
        public void run() {
            if (userIsTyping && onStopTyping != null) {
                handler.post(onStopTyping);
            }

            userIsTyping = false;
        }
    };

    /**
     * Order matters: initViews fills the view fields that initListeners, setMessageInputBarContent
     * and loadStickerPackButtons use. The whisper frame has no width yet at this point, so its
     * margins are computed again after the first layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.edit_message_fragment, container, false);

        initViews(root);
        initListeners();
        setMessageInputBarContent();

        loadStickerPackButtons();

        return root;
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void initViews(View root) {
        // Visible window frame, used below to make the emoji and attachment rows exactly as wide
        // as the visible display area.
        Rect rect = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        linearlayout_sticker = (LinearLayout) root.findViewById(R.id.linearlayout_sticker);
        edit = (EditText) root.findViewById(R.id.edit_message);
        chooseImage = (IconButton) root.findViewById(R.id.button_paste_image);
        stickerImage = (IconButton) root.findViewById(R.id.button_emoji_image);
        send = (IconButton) root.findViewById(R.id.button_send);
        picturesPane = root.findViewById(R.id.pictures_pane);

        layoutVoiceMemo = (LinearLayout) root.findViewById(R.id.layout_voice_memo);
        btnVoiceMemo = (ImageButton) root.findViewById(R.id.button_voice_memo);

        btnVoiceMemo.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.voice_message_normal));

        // Press-and-hold recording: touch-down swaps in an animated wave icon and starts
        // recording, release inside the button stops and keeps the memo, and release outside
        // cancels it. Returning false lets the button's own touch handling run as well.
        btnVoiceMemo.setOnTouchListener((view, motionEvent) -> {
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                WaveDrawable voiceMemoDrawable = new WaveDrawable(getActivity().getResources().getDrawable(R.drawable.voice_message_selected));
                btnVoiceMemo.setImageDrawable(voiceMemoDrawable);
                voiceMemoDrawable.setWaveAmplitude(20);
                voiceMemoDrawable.setWaveLength(200);
                // setLevel takes the standard Drawable range of 0 to 10000, so 6000 is 60 percent.
                voiceMemoDrawable.setLevel(6000);
                voiceMemoDrawable.setWaveSpeed(10);
                voiceMemoDrawable.setIndeterminate(false);

                onRecordStarted();
            } else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                btnVoiceMemo.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btn_voice_memo));
                float cx = motionEvent.getX();
                float cy = motionEvent.getY();
                // The bounds are exclusive: a release exactly on an edge, such as x == 0, counts
                // as outside and cancels.
                if(cx>0 && cx<view.getWidth() && cy>0 && cy<view.getHeight())
                    onRecordStopped();
                else
                    onRecordCanceled();
            } else if(motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                btnVoiceMemo.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btn_voice_memo));
                onRecordCanceled();
            }
            return false;
        });

        // The recorder pane starts hidden; setBottomPaneType(VOICE_MEMO) is what shows it.
        layoutVoiceMemo.setVisibility(View.GONE);


        gallery_buttons = (LinearLayout) root.findViewById(R.id.gallery_buttons);
        keyboard_second_layout = (LinearLayout) root.findViewById(R.id.keyboard_second_layout);
        keyboard_third_layout = (LinearLayout) root.findViewById(R.id.keyboard_third_layout);
        keyboard_comment_layout = (LinearLayout) root.findViewById(R.id.keyboard_comment_layout);
        keyboard_whisper_layout = (LinearLayout) root.findViewById(R.id.keyboard_whisper_layout);

        btnPickGallery = (ImageButton) root.findViewById(R.id.gallery_pop);
        btnTakePicture = (ImageButton) root.findViewById(R.id.gallery_take);
        btnSendVideo = (ImageButton) root.findViewById(R.id.gallery_video);
        btnSendLocation = (ImageButton) root.findViewById(R.id.gallery_location);
        btnSendYoutube = (ImageButton) root.findViewById(R.id.gallery_youtube);
        btnSendContact = (ImageButton) root.findViewById(R.id.gallery_contact);
        btnSendFile = (ImageButton) root.findViewById(R.id.gallery_file);
        btnSendGIF = (ImageButton) root.findViewById(R.id.gallery_gif);
        btnSendSticker = (ImageButton) root.findViewById(R.id.gallery_sticker);
        btnSendEmoji_c = (ImageButton) root.findViewById(R.id.gallery_emoticon_c);
        btnSendSticker_c = (ImageButton) root.findViewById(R.id.gallery_sticker_c);
        btnSendGIF_c = (ImageButton) root.findViewById(R.id.gallery_gif_c);

        btnSendEmoji_w = (ImageButton) root.findViewById(R.id.gallery_emoticon_w);
        btnSendLocation_w = (ImageButton) root.findViewById(R.id.gallery_location_w);
        btnSendContact_w = (ImageButton) root.findViewById(R.id.gallery_contact_w);

        layoutEmoji = (LinearLayout) root.findViewById(R.id.emoji_layout);

        // Widths are set in pixels from the visible frame captured above.
        ViewGroup.LayoutParams layoutParams = layoutEmoji.getLayoutParams();
        layoutParams.width = rect.width();
        layoutEmoji.setLayoutParams(layoutParams);


        ViewGroup.LayoutParams layoutParams1 = gallery_buttons.getLayoutParams();
        layoutParams1.width = rect.width();
        gallery_buttons.setLayoutParams(layoutParams1);


        btnWhisperTime = (IconButton) root.findViewById(R.id.button_whisper_time);
        layoutWhisperTime = (RelativeLayout) root.findViewById(R.id.layout_whisper_time);
        textWhisperTime = (TextView) root.findViewById(R.id.text_whisper_time);


        btnWhisperTime.setOnClickListener(v -> {
            if (externalWhisperTimeClickListener != null)
                externalWhisperTimeClickListener.onClick(v);
        });


        reply_layout = (RelativeLayout)root.findViewById(R.id.reply_layout);
        txtReplyName = (TextView)root.findViewById(R.id.txtReplyName);
        txtReplyMessage = (TextView)root.findViewById(R.id.txtReplyMessage);
        btnReplyClose = (ImageButton)root.findViewById(R.id.btnReplyClose);
        // Closing the reply bar clears both texts before hiding it, then calls the host listener
        // when one is set.
        btnReplyClose.setOnClickListener(v -> {
            txtReplyName.setText("");
            txtReplyMessage.setText("");
            reply_layout.setVisibility(View.GONE);
            if (externalReplyCloseClickListener != null)
                externalReplyCloseClickListener.onClick(v);
        });

        custom_keyboard_layout = (RelativeLayout) root.findViewById(R.id.custom_keyboard_layout);
        whisper_left_frame = (RelativeLayout) root.findViewById(R.id.whisper_left_frame);

        // Dragging this frame sideways toggles whisper mode; see leftWhisperFrameTouchListener and
        // onWhisperBarTouchUp.
        whisper_left_frame.setOnTouchListener(leftWhisperFrameTouchListener);

        thumbImageLeft = (ImageView) root.findViewById(R.id.left_frame_thumb_image);
        thumbImageRight = (ImageView) root.findViewById(R.id.right_frame_thumb_image);
        whisperModeExplain = (TextView) root.findViewById(R.id.whisper_mode_text);
        whisperModeIcon = (ImageView) root.findViewById(R.id.whisper_mode_icon);



        ViewTreeObserver vto = whisper_left_frame.getViewTreeObserver();
        // Runs on every layout pass, but oneTimeDrawed limits the work to the first one, once the
        // frame has been measured and its width can feed the slide margins.
        vto.addOnGlobalLayoutListener(() -> {
            if(!oneTimeDrawed)
                return;

            setMessageInputBarContent();

            oneTimeDrawed = false;
        });

        emojiViewPager = (ViewPager) root.findViewById(R.id.viewpager_emoji);
        btn_emoji_recent = (ButtonAwesome) root.findViewById(R.id.btn_emoji_recent);
        btn_emoji_people = (ImageButton) root.findViewById(R.id.btn_emoji_people);
        btn_emoji_nature = (ImageButton) root.findViewById(R.id.btn_emoji_nature);
        btn_emoji_food = (ImageButton) root.findViewById(R.id.btn_emoji_food);
        btn_emoji_activity = (ImageButton) root.findViewById(R.id.btn_emoji_activity);
        btn_emoji_travel = (ImageButton) root.findViewById(R.id.btn_emoji_travel);
        btn_emoji_objects = (ImageButton) root.findViewById(R.id.btn_emoji_objects);
        btn_emoji_symbols = (ImageButton) root.findViewById(R.id.btn_emoji_symbols);
        btn_emoji_flags = (ImageButton) root.findViewById(R.id.btn_emoji_flags);

        // Initial emoji pager for the "recent" category, which selected_emoji_item starts as.
        EmojiPagerAdapter emojiPagerAdapter = new EmojiPagerAdapter(getActivity().getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        emojiViewPager.setAdapter(emojiPagerAdapter);

        setEmojiMenuBackgroundClear();
        btn_emoji_recent.setBackgroundColor(Color.parseColor("#394357"));
        btn_emoji_recent.setTextSize(30f);
        btn_emoji_recent.setText(R.string.fa_clock_o);

        // Each category tab stores its key first and then installs a new adapter; the adapter
        // reads selected_emoji_item when the pager asks for counts and pages, so these two steps
        // must stay in this order. The other tabs below repeat this pattern with their own keys.
        btn_emoji_recent.setOnClickListener(v -> {
            selected_emoji_item = "recent";
            setEmojiMenuBackgroundClear();
            btn_emoji_recent.setBackgroundColor(Color.parseColor("#394357"));
            EmojiPagerAdapter emojiPagerAdapter_recent = new EmojiPagerAdapter(getActivity().getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            emojiViewPager.setAdapter(emojiPagerAdapter_recent);
        });


        btn_emoji_people.setImageResource(R.drawable.emo_1f600);
        btn_emoji_people.setOnClickListener(v -> {
            selected_emoji_item = "people";
            setEmojiMenuBackgroundClear();
            btn_emoji_people.setBackgroundColor(Color.parseColor("#394357"));
            EmojiPagerAdapter emojiPagerAdapter_people = new EmojiPagerAdapter(getActivity().getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            emojiViewPager.setAdapter(emojiPagerAdapter_people);

        });

        btn_emoji_nature.setImageResource(R.drawable.emo_1f431);
        btn_emoji_nature.setOnClickListener(v -> {
            selected_emoji_item = "nature";
            setEmojiMenuBackgroundClear();
            btn_emoji_nature.setBackgroundColor(Color.parseColor("#394357"));
            EmojiPagerAdapter emojiPagerAdapter_nature = new EmojiPagerAdapter(getActivity().getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            emojiViewPager.setAdapter(emojiPagerAdapter_nature);


        });

        btn_emoji_food.setImageResource(R.drawable.emo_1f34f);
        btn_emoji_food.setOnClickListener(v -> {
            selected_emoji_item = "food";
            setEmojiMenuBackgroundClear();
            btn_emoji_food.setBackgroundColor(Color.parseColor("#394357"));
            EmojiPagerAdapter emojiPagerAdapter_food = new EmojiPagerAdapter(getActivity().getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            emojiViewPager.setAdapter(emojiPagerAdapter_food);


        });


        btn_emoji_activity.setImageResource(R.drawable.emo_26bd);
        btn_emoji_activity.setOnClickListener(v -> {
            selected_emoji_item = "activity";
            setEmojiMenuBackgroundClear();
            btn_emoji_activity.setBackgroundColor(Color.parseColor("#394357"));
            EmojiPagerAdapter emojiPagerAdapter_activity = new EmojiPagerAdapter(getActivity().getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            emojiViewPager.setAdapter(emojiPagerAdapter_activity);


        });

        btn_emoji_travel.setImageResource(R.drawable.emo_1f697);
        btn_emoji_travel.setOnClickListener(v -> {
            selected_emoji_item = "travel";
            setEmojiMenuBackgroundClear();
            btn_emoji_travel.setBackgroundColor(Color.parseColor("#394357"));
            EmojiPagerAdapter emojiPagerAdapter_travel = new EmojiPagerAdapter(getActivity().getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            emojiViewPager.setAdapter(emojiPagerAdapter_travel);


        });
        btn_emoji_objects.setImageResource(R.drawable.emo_231a);
        btn_emoji_objects.setOnClickListener(v -> {
            selected_emoji_item = "objects";
            setEmojiMenuBackgroundClear();
            btn_emoji_objects.setBackgroundColor(Color.parseColor("#394357"));
            EmojiPagerAdapter emojiPagerAdapter_objects = new EmojiPagerAdapter(getActivity().getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            emojiViewPager.setAdapter(emojiPagerAdapter_objects);


        });
        btn_emoji_symbols.setImageResource(R.drawable.emo_2764);
        btn_emoji_symbols.setOnClickListener(v -> {
            selected_emoji_item = "symbols";
            setEmojiMenuBackgroundClear();
            btn_emoji_symbols.setBackgroundColor(Color.parseColor("#394357"));
            EmojiPagerAdapter emojiPagerAdapter_symbols = new EmojiPagerAdapter(getActivity().getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            emojiViewPager.setAdapter(emojiPagerAdapter_symbols);


        });
        btn_emoji_flags.setImageResource(R.drawable.emo_1f1e6_1f1fa);
        btn_emoji_flags.setOnClickListener(v -> {
            selected_emoji_item = "flags";
            setEmojiMenuBackgroundClear();
            btn_emoji_flags.setBackgroundColor(Color.parseColor("#394357"));
            EmojiPagerAdapter emojiPagerAdapter_flags = new EmojiPagerAdapter(getActivity().getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            emojiViewPager.setAdapter(emojiPagerAdapter_flags);


        });


        preview_sticker = (RelativeLayout) root.findViewById(R.id.preview_sticker);
        sticker_preview = (ImageView) root.findViewById(R.id.img_sticker_preview);
        sticker_preview1 = (GifImageView) root.findViewById(R.id.img_sticker_preview1);
        sticker_preview2 = (PostListItemForChat) root.findViewById(R.id.item_post_preview);

        stickerPreviewClose = (ImageButton) root.findViewById(R.id.btn_close_preview);
        // Discards the pending sticker or post payload along with its preview; m_postToShare
        // itself stays set.
        stickerPreviewClose.setOnClickListener(v -> {
            preview_sticker.setVisibility(View.GONE);
            sendSticker = "";
        });

        animated_sticker_layout = (LinearLayout) root.findViewById(R.id.animated_sticker_layout);

        stickerViewPager = (ViewPager) root.findViewById(R.id.viewpager_sticker);

        btn_sticker_add = (ButtonAwesome) root.findViewById(R.id.btn_sticker_add);
        // Opens the sticker shop through the activity with request code 108, so the result is
        // delivered to the activity rather than to this fragment.
        btn_sticker_add.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), StickerShopActivity.class);
            getActivity().startActivityForResult(intent, 108);
        });

        btn_sticker_recent = (ButtonAwesome) root.findViewById(R.id.btn_sticker_recent);
        btn_sticker_face = (ImageButton) root.findViewById(R.id.btn_sticker_face);

        setStickerMenuBackgroundClear();
        btn_sticker_add.setTextSize(30f);
        btn_sticker_add.setText(R.string.fa_plus);
        btn_sticker_recent.setBackgroundColor(Color.parseColor("#394357"));
        btn_sticker_recent.setTextSize(30f);
        // Initial sticker pager for the recent category, matching the starting value of -1 in
        // selected_sticker_item.
        final StickerPagerAdapter stickerPagerAdapter = new StickerPagerAdapter(getActivity().getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        stickerViewPager.setAdapter(stickerPagerAdapter);
        btn_sticker_recent.setText(R.string.fa_clock_o);
        // Recent tab: code -1 must be set before the new adapter is created, since getCount reads
        // it.
        btn_sticker_recent.setOnClickListener(view -> {
            selected_sticker_item = -1;
            setStickerMenuBackgroundClear();
            btn_sticker_recent.setBackgroundColor(Color.parseColor("#394357"));
            final StickerPagerAdapter stickerPagerAdapter_recent = new StickerPagerAdapter(getActivity().getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            stickerViewPager.setAdapter(stickerPagerAdapter_recent);

        });

        btn_sticker_face.setImageDrawable(getResources().getDrawable(R.drawable.icon_smiley));
        // Built-in animated set: code 0 gives StickerPagerAdapter exactly two pages.
        btn_sticker_face.setOnClickListener(view -> {
            selected_sticker_item = 0;
            setStickerMenuBackgroundClear();
            btn_sticker_face.setBackgroundColor(Color.parseColor("#394357"));
            final StickerPagerAdapter stickerPagerAdapter_face = new StickerPagerAdapter(getActivity().getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            stickerViewPager.setAdapter(stickerPagerAdapter_face);

        });

        // The mention list starts hidden; it gets an adapter only in group chats, in
        // onActivityCreated.
        member_listview = (ListView) root.findViewById(R.id.member_listview);
        member_listview.setDivider(null);
        member_listview.setVisibility(View.GONE);

    }

    /**
     * Recomputes the input bar's layout from isWhisperMode, quickReplyMode and isCommentMode, and
     * runs again whenever whisper mode changes. In normal mode it also opens the keyboard pane
     * when no pane is shown and no post is pending. In whisper mode it clears any pending sticker
     * payload and hides the preview.
     */
    public final void setMessageInputBarContent() {
        ViewGroup.MarginLayoutParams linearParams =(ViewGroup.MarginLayoutParams) stickerImage.getLayoutParams();
        if(isWhisperMode) {
            linearParams.leftMargin = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
                    .getDisplayMetrics());
            stickerImage.setVisibility(View.GONE);
            sendSticker = "";
        } else {
            linearParams.leftMargin = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 25, getResources() .getDisplayMetrics());

            if(!quickReplyMode)
                stickerImage.setVisibility(View.VISIBLE);
            else
                stickerImage.setVisibility(View.GONE);

            if(m_postToShare==null && bottomPaneType==BOTTOM_PANE_TYPE.NONE) {
                setBottomPaneType(BOTTOM_PANE_TYPE.KEYBOARD);
            }

        }
        if(!quickReplyMode)
            stickerImage.setLayoutParams(linearParams);

        ViewGroup.MarginLayoutParams sendBtnParams = (ViewGroup.MarginLayoutParams)send.getLayoutParams();
        if(!isWhisperMode)
            sendBtnParams.rightMargin = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 0, getResources()
                    .getDisplayMetrics());
        else
            sendBtnParams.rightMargin = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 25, getResources()
                    .getDisplayMetrics());
        send.setLayoutParams(sendBtnParams);



        ViewGroup.MarginLayoutParams frameParams =(ViewGroup.MarginLayoutParams) whisper_left_frame.getLayoutParams();
        // Slides the whisper frame so only a 25dp strip stays in view. With a 400 px frame at
        // density 2, 25dp is 50 px, so whisper mode sets left 350 and right -350 and normal mode
        // sets left -350 and right 350. The nested assignment sets one margin and gives the other
        // its negation, keeping the frame's width unchanged.
        if(isWhisperMode) {
            frameParams.rightMargin = -(frameParams.leftMargin = whisper_left_frame.getWidth() - (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 25, getResources()
                    .getDisplayMetrics()));
        } else {
            frameParams.leftMargin = -(frameParams.rightMargin = whisper_left_frame.getWidth() - (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 25, getResources()
                    .getDisplayMetrics()));
        }

        whisper_left_frame.setLayoutParams(frameParams);


        if(!isWhisperMode) {
            custom_keyboard_layout.setBackgroundResource(R.color.tab_background);
            whisper_left_frame.setBackgroundResource(R.color.tab_background);
            layoutWhisperTime.setVisibility(View.GONE);
            thumbImageLeft.setVisibility(View.VISIBLE);
            thumbImageRight.setVisibility(View.GONE);
            whisperModeExplain.setText(R.string.string_whisper_mode);
            whisperModeIcon.setImageResource(R.drawable.whisper_mode);
            whisperModeExplain.setTextColor(getResources().getColor(R.color.light_gray));

            edit.setBackgroundResource(R.drawable.editbox_background);
            edit.setTextColor(getResources().getColor(R.color.black));

            // Comment mode swaps the two tool rows for the comment row; the third row uses
            // INVISIBLE, so it still takes up its space.
            if(!isCommentMode) {
                keyboard_comment_layout.setVisibility(View.GONE);
                keyboard_second_layout.setVisibility(View.VISIBLE);
                keyboard_third_layout.setVisibility(View.VISIBLE);
            } else {
                keyboard_comment_layout.setVisibility(View.VISIBLE);
                keyboard_second_layout.setVisibility(View.GONE);
                keyboard_third_layout.setVisibility(View.INVISIBLE);
            }
            keyboard_whisper_layout.setVisibility(View.GONE);
        } else {
            custom_keyboard_layout.setBackgroundResource(R.color.dark_gray);
            whisper_left_frame.setBackgroundResource(R.color.dark_gray);
            layoutWhisperTime.setVisibility(View.VISIBLE);
            thumbImageLeft.setVisibility(View.GONE);
            thumbImageRight.setVisibility(View.VISIBLE);
            whisperModeExplain.setText(R.string.string_normal_mode);
            whisperModeIcon.setImageResource(R.drawable.normal_mode);
            whisperModeExplain.setTextColor(getResources().getColor(R.color.light_gray));
            edit.setBackgroundResource(R.drawable.editbox_whisper_background);
            edit.setTextColor(getResources().getColor(R.color.white));

            keyboard_comment_layout.setVisibility(View.GONE);
            keyboard_second_layout.setVisibility(View.GONE);
            keyboard_third_layout.setVisibility(View.INVISIBLE);
            keyboard_whisper_layout.setVisibility(View.VISIBLE);

            preview_sticker.setVisibility(View.GONE);
        }
        // Padding is applied last because setBackgroundResource above can replace the view's
        // padding with the background drawable's own; 7dp at density 2 is 14 px on each side.
        int padding = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 7, getResources()
                        .getDisplayMetrics());
        edit.setPadding(padding, padding, padding, padding);

    }

    public String getSendSticker() {return sendSticker;}

    @SuppressLint("SetTextI18n")
    public void setWhisperTimeText(int time) {
        // Shows the number as plain text, e.g. 10 becomes "10".
        textWhisperTime.setText("" + time);
    }

    public void setWhisperTimeVisibility(boolean visibility) {
        if(visibility)
            layoutWhisperTime.setVisibility(View.VISIBLE);
        else
            layoutWhisperTime.setVisibility(View.GONE);
    }

    public void setRecordStartProc(Runnable procRecordStart) {
        this.procRecordStart = procRecordStart;
    }
    public void setRecordStoppedProc(Runnable procRecordStopped) {
        this.procRecordStopped = procRecordStopped;
    }
    public void setRecordCanceledProc(Runnable procRecordCanceled) {
        this.procRecordCanceled = procRecordCanceled;
    }

    public void onRecordStarted() {
        if (procRecordStart != null) {
            procRecordStart.run();
        }
    }

    /**
     * Disables the button for 1000 ms, then runs the stopped hook and enables it again, so a new
     * press cannot start while the stop is pending. With no hook set nothing happens, not even the
     * disable.
     */
    public void onRecordStopped() {
        if (procRecordStopped != null) {
            btnVoiceMemo.setEnabled(false);
            // new Handler() binds to the calling thread's looper, the main thread here since this
            // runs from a touch event.
            new Handler().postDelayed(() -> {
                procRecordStopped.run();
                btnVoiceMemo.setEnabled(true);
            }, 1000);
        }
    }

    public void onRecordCanceled() {
        if (procRecordCanceled != null) {
            procRecordCanceled.run();
        }
    }

    /**
     * Wires the bar's own buttons. Outside comment mode, the emoji and gallery toggles cast the
     * activity to ChatBaseActivity for the canChat check, so the host there must be one; the
     * attachment buttons simply forward to the host handlers.
     */
    public final void initListeners() {

        send.setOnClickListener(sendClickListener);

        stickerImage.setOnClickListener(v -> {
            if (!isCommentMode) {
                if (getActivity() == null) return;

                if (!((ChatBaseActivity) getActivity()).canChat(false)) return;
            }

            // The emoji button only opens the emoji pane; tapping the text box is what returns to
            // the keyboard.
            setBottomPaneType(BOTTOM_PANE_TYPE.EMOJI);

            if(externalToolClickListener!=null) {
                externalToolClickListener.onClick(v);
            }
        });

        chooseImage.setOnClickListener(v -> {
            if (!isCommentMode) {
                if (getActivity() == null) return;

                if (!((ChatBaseActivity) getActivity()).canChat(false)) return;
            }

            // The gallery button toggles: a second tap returns to the keyboard.
            if (bottomPaneType == BOTTOM_PANE_TYPE.GALLERY) {
                setBottomPaneType(BOTTOM_PANE_TYPE.KEYBOARD);
            } else {
                setBottomPaneType(BOTTOM_PANE_TYPE.GALLERY);
            }

            if(externalToolClickListener!=null) {
                externalToolClickListener.onClick(v);
            }
        });

        // Tapping the text box restores the keyboard pane if another pane was showing.
        edit.setOnClickListener(v -> {
            if(bottomPaneType!=BOTTOM_PANE_TYPE.KEYBOARD)
                setBottomPaneType(BOTTOM_PANE_TYPE.KEYBOARD);
            if(externalToolClickListener!=null) {
                externalToolClickListener.onClick(v);
            }
        });

         btnPickGallery.setOnClickListener(v -> {
            if(externalPickFromGalleryClickListener!=null) {
                externalPickFromGalleryClickListener.onClick(v);
            }
        });
        btnTakePicture.setOnClickListener(v -> {
            if(externalTakePictureClickListener!=null) {
                externalTakePictureClickListener.onClick(v);
            }
        });
        btnSendVideo.setOnClickListener(v -> {
            if(externalSendVideoClickListener!=null) {
                externalSendVideoClickListener.onClick(v);
            }
        });
        btnSendLocation.setOnClickListener(v -> {
            if(externalSendLocationClickListener!=null) {
                externalSendLocationClickListener.onClick(v);
            }
        });
        btnSendYoutube.setOnClickListener(v -> {
            if(externalSendYoutubeClickListener!=null) {
                externalSendYoutubeClickListener.onClick(v);
            }
        });
        btnSendContact.setOnClickListener(v -> {
            if(externalSendContactClickListener!=null) {
                externalSendContactClickListener.onClick(v);
            }
        });
        btnSendFile.setOnClickListener(v -> {
            if(externalSendFileClickListener!=null) {
                externalSendFileClickListener.onClick(v);
            }
        });
        btnSendGIF.setOnClickListener(v -> {
            if(externalSendGIFClickListener!=null) {
                externalSendGIFClickListener.onClick(v);
            }
        });
        btnSendSticker.setOnClickListener(v -> {
            if(externalSendStickerClickListener!=null) {
                externalSendStickerClickListener.onClick(v);
            }
        });
        // The comment and whisper rows reuse the same host handlers as the main row, so one
        // handler serves each action in every mode.
        btnSendEmoji_c.setOnClickListener(v -> {
            if(externalSendEmojiClickListener!=null) {
                externalSendEmojiClickListener.onClick(v);
            }
        });
        btnSendGIF_c.setOnClickListener(v -> {
            if(externalSendGIFClickListener!=null) {
                externalSendGIFClickListener.onClick(v);
            }
        });
        btnSendSticker_c.setOnClickListener(v -> {
            if(externalSendStickerClickListener!=null) {
                externalSendStickerClickListener.onClick(v);
            }
        });

        btnSendEmoji_w.setOnClickListener(v -> {
            if(externalSendEmojiClickListener!=null) {
                externalSendEmojiClickListener.onClick(v);
            }
        });
        btnSendLocation_w.setOnClickListener(v -> {
            if(externalSendLocationClickListener!=null) {
                externalSendLocationClickListener.onClick(v);
            }
        });
        btnSendContact_w.setOnClickListener(v -> {
            if(externalSendContactClickListener!=null) {
                externalSendContactClickListener.onClick(v);
            }
        });
    }

    /**
     * Drags the whisper frame sideways with the finger and decides on release. Every event is
     * consumed by returning true, which keeps the move and up events coming to this listener.
     */
    public View.OnTouchListener leftWhisperFrameTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = event.getRawX();
                    prevTouchX = touchStartX;
                    return true;
                case MotionEvent.ACTION_MOVE:

                    RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams)whisper_left_frame.getLayoutParams();
                    buttonLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    buttonLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    int leftMargin = 0;
                    int rightMargin = 0;
                    int topMargin = (int)TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 0, getResources()
                            .getDisplayMetrics());
                    int bottomMargin = (int)TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 0, getResources()
                            .getDisplayMetrics());

                    // Shifts both margins by the finger's movement since the previous event,
                    // keeping their sum and so the frame width fixed: moving 30 px right adds 30
                    // to the left margin and subtracts 30 from the right.
                    leftMargin = (int)(buttonLayoutParams.leftMargin+(event.getRawX()-prevTouchX));
                    rightMargin = (int)(buttonLayoutParams.rightMargin-(event.getRawX()-prevTouchX));
                    buttonLayoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                    whisper_left_frame.setLayoutParams(buttonLayoutParams);
                    prevTouchX = event.getRawX();
                    return true;
                case MotionEvent.ACTION_UP:
                    prevTouchX = event.getRawX();
                    onWhisperBarTouchUp();
                    return true;
            }
            return true;
        }
    };

    /**
     * Flips whisper mode when the drag covered more than half the frame width in the opening
     * direction, right in normal mode and left in whisper mode, hence the sign flip. With a 400 px
     * frame a 250 px drag flips it and a 150 px drag snaps back, because setWhisperMode with the
     * unchanged value recomputes the resting margins.
     */
    public final void onWhisperBarTouchUp() {
        float distance = prevTouchX - touchStartX;
        if(isWhisperMode)
            distance = -distance;

        if(distance > whisper_left_frame.getWidth()/2) {
            setWhisperMode(!isWhisperMode);

            // The app-local broadcast carries the new state under the extra "enabled", read after
            // isWhisperMode has been updated.
            Intent intent = new Intent("changed_whisper_mode");
            intent.putExtra("enabled", isWhisperMode);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
        else
            setWhisperMode(isWhisperMode);
    }

    /**
     * Sets the send button label: the text label at 16sp when the box has non-blank text, a post
     * is staged, or quick-reply or comment mode is on, and otherwise a 25sp microphone icon for
     * the voice-memo toggle. Text of only whitespace counts as empty here.
     */
    public final void setSendButtonType() {
        send.setTextSize(16);
        if(edit.getEditableText().toString().trim().length() > 0)
            send.setText(R.string.string_send);
        else if(m_postToShare != null)
            send.setText(R.string.string_send);
        else if(quickReplyMode)
            send.setText(R.string.string_send);
        else if(isCommentMode) {
            send.setText(R.string.string_send);
        } else {
            send.setTextSize(25);
            // The braced name is Iconify markup that the IconButton renders as an icon glyph.
            send.setText("{fa-microphone}");
        }
    }
    public void setSendButtonEnabled(boolean enabled) {
        send.setEnabled(enabled);
    }

    public void setPictureSelectionVisible(boolean checked) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The chat id comes from the host activity's intent and is null when the "chat-id" extra
        // is missing, which skips the group mention setup below.
        chatId = getActivity().getIntent().getStringExtra("chat-id");
        // The Handler must exist before the text watcher is attached next, since the watcher posts
        // through it.
        handler = new Handler(getActivity().getMainLooper());

        //noinspection ConstantConditions
        edit.addTextChangedListener(textWatcher);
        setSendButtonType();

        // Handles the keyboard's action key. Empty text consumes the action and does nothing;
        // IME_ACTION_SEND, set in onResume when the preference is on, runs the same gating and
        // send as the send button but without the sticker payload or tool listener. Other actions
        // return false so default handling continues.
        edit.setOnEditorActionListener((v, actionId, event) -> {
            if(edit.getText().toString().isEmpty()) {
                return true;
            }
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                if (!isCommentMode) {
                    if (getActivity() == null) return true;

                    if ((getActivity().getClass().equals(ChatBaseActivity.class) || getActivity().getClass().equals(ChatActivity.class)) && !((ChatBaseActivity) getActivity()).canChat(false)) return true;

                    if (getActivity().getClass().equals(QuickReplyActivity.class) && !((QuickReplyActivity) getActivity()).canChat()) return true;
                }

                if(externalSendClickListener!=null) {
                    externalSendClickListener.onClick(v);
                }

                edit.setText(null);
                setSendButtonType();
                return true;
            }
            return false;
        });

        // Reports keyboard show and hide to onScrollUpdateListener only on transitions, tracked by
        // keyboardShowed; with no listener set, keyboardShowed is not updated.
        edit.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (isKeyboardShown(edit.getRootView())) {
                if(onScrollUpdateListener!=null && !keyboardShowed) {
                    onScrollUpdateListener.onEditButtonStateChanged();
                    keyboardShowed = true;
                }
            } else {
                if(onScrollUpdateListener!=null && keyboardShowed) {
                    onScrollUpdateListener.onEditButtonStateChanged();
                    keyboardShowed = false;
                }
            }
        });

        // With focus already in the box the pane type is set directly rather than through
        // setBottomPaneType, so no keyboard or pane changes are made.
        if(edit.hasFocus()) {
            bottomPaneType = BOTTOM_PANE_TYPE.KEYBOARD;
        }

        if(chatId!=null) {
            if (JabberLayer.getInstance().isGroupChat(chatId)) {
                memberAdapter = new UserListAdapter(getActivity(), new ItemFactory());
                member_listview.setAdapter(memberAdapter);
                // Inserts the chosen member's nickname and a space at the cursor and moves the
                // cursor after them. Text "hi @" with the cursor at 4 and nickname bob becomes "hi
                // @bob " with the cursor at 8, keeping any text after the cursor.
                member_listview.setOnItemClickListener((adapterView, view, i, l) -> {
                    UserListAdapter.UserInfo userInfo = memberAdapter.getItem(i);
                    if (userInfo == null) return;
                    String nickName = userInfo.nickName;
                    int selectionStartPos = edit.getSelectionStart();
                    String text = edit.getText().toString();
                    String textAfterCursor = (String) text.subSequence(selectionStartPos, text.length());
                    String newMessage = edit.getText().toString().substring(0, selectionStartPos) + nickName + " ";
                    int newPos = newMessage.length();
                    newMessage = newMessage + textAfterCursor;

                    edit.setText(newMessage);
                    edit.setSelection(newPos);
                });

                // Member ids are loaded off the main thread; the adapter is filled there and
                // refreshed when the task completes.
                new loadGroupMembers(this).execute();
            }
        }
    }

    /**
     * Treats the keyboard as shown when the visible window frame ends more than 128dp above the
     * root view's bottom; at density 3.0 the threshold is 384 px.
     */
    public final boolean isKeyboardShown(View rootView) {
        final int softKeyboardHeight = 128;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }

    @Override
    public void onResume() {
        // Read on every resume, so a preference change applies when the screen returns.
        // Single-line with IME_ACTION_SEND turns the enter key into a send through the editor
        // action listener; otherwise enter inserts a new line.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean enterIsSend = preferences.getBoolean("enable-send-keyboard", false);
        if (enterIsSend) {
            edit.setSingleLine(true);
            edit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        } else {
            edit.setSingleLine(false);
            edit.setImeOptions(EditorInfo.IME_ACTION_NONE);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // When paneVisible is set, leaving the screen focuses the box and closes the bottom pane.
        super.onStop();
        if(paneVisible) {
            edit.requestFocus();
            setBottomPaneType(BOTTOM_PANE_TYPE.NONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setOnScrollUpdateListener(ScrollUpdateListener listener) {
        this.onScrollUpdateListener = listener;
    }

    public void setOnSendClickListener(View.OnClickListener listener) {
        externalSendClickListener = listener;
    }

    public void setPaneInvisible() {
        setBottomPaneType(BOTTOM_PANE_TYPE.NONE);
    }

    public void setOnStartTyping(Runnable proc) {
        this.onStartTyping = proc;
    }

    public void setOnStopTyping(Runnable proc) {
        this.onStopTyping = proc;
    }

    public void setOnToolClickListener(View.OnClickListener listener) {
        externalToolClickListener = listener;
    }

    public void setOnWhisperTimeClickListener(View.OnClickListener listener) {
        externalWhisperTimeClickListener = listener;
    }

    public void setOnReplyCloseClickListener(View.OnClickListener listener) {
        externalReplyCloseClickListener = listener;
    }

    /**
     * Shows the reply bar only when both nickname and message are non-empty; null or empty for
     * either hides it and leaves the old texts in place.
     */
    public void setReplyMessage(String nickname, String message) {

        if(TextUtils.isEmpty(nickname) || TextUtils.isEmpty(message))
        {
            reply_layout.setVisibility(View.GONE);
        }
        else
        {
            reply_layout.setVisibility(View.VISIBLE);
            txtReplyName.setText(nickname);
            txtReplyMessage.setText(message);
        }
    }

    public void setOnPickFromGalleryClickListener(View.OnClickListener listener) {
        externalPickFromGalleryClickListener = listener;
    }
    public void setOnTakePictureClickListener(View.OnClickListener listener) {
        externalTakePictureClickListener = listener;
    }
    public void setOnSendVideoClickListener(View.OnClickListener listener) {
        externalSendVideoClickListener = listener;
    }
    public void setOnSendLocationClickListener(View.OnClickListener listener) {
        externalSendLocationClickListener = listener;
    }
    public void setOnSendYoutubeClickListener(View.OnClickListener listener) {
        externalSendYoutubeClickListener = listener;
    }
    public void setOnSendContactClickListener(View.OnClickListener listener) {
        externalSendContactClickListener = listener;
    }
    public void setOnSendFileClickListener(View.OnClickListener listener) {
        externalSendFileClickListener = listener;
    }
    public void setOnSendGIFClickListener(View.OnClickListener listener) {
        externalSendGIFClickListener = listener;
    }
    public void setOnSendStickerClickListener(View.OnClickListener listener) {
        externalSendStickerClickListener = listener;
    }
    public void setOnSendEmojiClickListener(View.OnClickListener listener) {
        externalSendEmojiClickListener = listener;
    }



    /**
     * Stores the mode and re-lays out the bar; unlike a drag in onWhisperBarTouchUp, it sends no
     * broadcast.
     */
    public void setWhisperMode(boolean enabled) {
        isWhisperMode = enabled;
        setMessageInputBarContent();
    }

    /**
     * Turning comment mode on forces normal mode, whose re-layout shows the comment row, and
     * disables the whisper drag. Turning it off only restores the standard rows, without
     * re-running setMessageInputBarContent.
     */
    public void setCommentMode(boolean isCommentMode) {
        this.isCommentMode = isCommentMode;
        if (isCommentMode) {
            send.setTextSize(16);
            send.setText(R.string.string_send);
            setWhisperMode(false);
            setWhisperEnable(false);
        } else {
            keyboard_second_layout.setVisibility(View.VISIBLE);
            keyboard_third_layout.setVisibility(View.VISIBLE);
            keyboard_comment_layout.setVisibility(View.GONE);
            keyboard_whisper_layout.setVisibility(View.GONE);
        }
    }

    public void setAnimationsButtonEnabled(boolean enabled) {
    }

    public void setGalleryButtonEnabled(boolean enabled) {
    }

    /**
     * A non-empty message goes into the text box, not into sendSticker; only an empty one clears
     * the payload, hides the preview and rebuilds the sticker pager for the current category.
     */
    public void setSendSticker(String message) {
        if(!message.isEmpty())
            edit.setText(message);
        else {
            sendSticker = message;
            preview_sticker.setVisibility(View.GONE);
            final StickerPagerAdapter stickerPagerAdapter_gallery = new StickerPagerAdapter(getActivity().getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            stickerViewPager.setAdapter(stickerPagerAdapter_gallery);
        }
    }

    /**
     * Pages stickers eight to a page for the category in selected_sticker_item, which every call
     * reads, so a new adapter is installed after that value changes.
     */
    public class StickerPagerAdapter extends FragmentStatePagerAdapter {



        public StickerPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            // The page count is the ceiling of size / 8: 16 recent stickers give 2 pages, 17 give
            // 3 and none give 0.
            if(selected_sticker_item==-1) {
                ArrayList<String> recentStickers = StickerManager.getInstance(getActivity()).getRecentSticker();
                if(recentStickers.size()%8==0)
                    return recentStickers.size() / 8;
                else
                    return recentStickers.size()/8 + 1;
            } else if(selected_sticker_item==0) {
                // The built-in set has two pages; the page fragment gets only sticker_type 0 and
                // the page number for them.
                return 2;
            } else {
                ArrayList<StickerPack> stickerPacks = StickerManager.getInstance(getActivity()).getSavedStickPacks();
                StickerPack pack = stickerPacks.get(selected_sticker_item - 1);
                if(pack.stickers.size()%8==0)
                    return pack.stickers.size() / 8;
                else
                    return pack.stickers.size()/8 + 1;
            }
        }


        @Override
        public Fragment getItem(int position) {
            if(selected_sticker_item==-1) {
                ArrayList<String> recentStickers = StickerManager.getInstance(getActivity()).getRecentSticker();

                StickerGalleryPageFragment stickerGalleryPageFragment = new StickerGalleryPageFragment();
                stickerGalleryPageFragment.listener = mStickerGalleryFragmentListener;
                Bundle bundle = new Bundle();
                bundle.putInt("sticker_type", selected_sticker_item);

                // Slice for this page, clipped to the list end: page 2 of 17 stickers covers index
                // 16 alone.
                int end = (position+1)*8;
                if(end >= recentStickers.size())
                    end = recentStickers.size();

                ArrayList<String> gallery = new ArrayList<>();
                for(int i=position*8; i<end; i++)
                    gallery.add(recentStickers.get(i));

                bundle.putSerializable("stickers", gallery);
                bundle.putInt("sticker_page", position);
                stickerGalleryPageFragment.setArguments(bundle);
                return stickerGalleryPageFragment;
            } else if(selected_sticker_item==0) {
                StickerGalleryPageFragment stickerGalleryPageFragment = new StickerGalleryPageFragment();
                stickerGalleryPageFragment.listener = mStickerGalleryFragmentListener;
                Bundle bundle = new Bundle();
                bundle.putInt("sticker_type", selected_sticker_item);
                bundle.putInt("sticker_page", position);
                stickerGalleryPageFragment.setArguments(bundle);
                return stickerGalleryPageFragment;
            } else {
                ArrayList<StickerPack> stickerPacks = StickerManager.getInstance(getActivity()).getSavedStickPacks();
                StickerGalleryPageFragment stickerGalleryPageFragment = new StickerGalleryPageFragment();
                stickerGalleryPageFragment.listener = mStickerGalleryFragmentListener;
                Bundle bundle = new Bundle();

                int end = (position+1)*8;
                ArrayList<Sticker> array = new ArrayList<>();
                if(end >= stickerPacks.get(selected_sticker_item-1).stickers.size())
                    end = stickerPacks.get(selected_sticker_item-1).stickers.size();
                for(int i=position*8; i<end; i++)
                    array.add(stickerPacks.get(selected_sticker_item-1).stickers.get(i));

                // Pack pages carry Sticker objects under "stickers", while recent pages carry tag
                // strings under the same key, with sticker_type telling them apart.
                bundle.putSerializable("stickers", array);
                bundle.putInt("sticker_type", selected_sticker_item);

                bundle.putInt("sticker_page", position);
                stickerGalleryPageFragment.setArguments(bundle);

                return stickerGalleryPageFragment;
            }


        }
    }


    /**
     * Pages emojis eighteen to a page for the category in selected_emoji_item, which every call
     * reads.
     */
    public class EmojiPagerAdapter extends FragmentStatePagerAdapter {



        public EmojiPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            if(selected_emoji_item.equals("recent")) {
                // Without an activity the recent list cannot be read, so the pager gets zero
                // pages.
                if(getActivity()==null) return 0;
                final ArrayList<String> recent_emoji = Emoji.getRecentEmojis(getActivity());
                // Ceiling of size / 18: 36 entries give 2 pages and 37 give 3.
                if (recent_emoji.size() % 18 == 0)
                    return recent_emoji.size() / 18;
                else
                    return recent_emoji.size() / 18 + 1;
            } else {
                final String[] emoji = Emoji.getTags(selected_emoji_item);

                if(emoji.length%18==0)
                    return emoji.length/18;
                else
                    return emoji.length/18 + 1;
            }
        }


        @Override
        public Fragment getItem(int position) {
            if(selected_emoji_item.equals("recent")) {
                final ArrayList<String> emojiList = Emoji.getRecentEmojis(getActivity());
                EmojiPageFragment emojiPageFragment = new EmojiPageFragment();
                emojiPageFragment.listener = mEmojiFragmentListener;
                Bundle bundle = new Bundle();
                bundle.putString("emoji_type", selected_emoji_item);
                // The recent page gets its slice of tag:resId strings, e.g. page 1 of 20 entries
                // holds indexes 18 and 19.
                int end = (position+1)*18;
                if(end >= emojiList.size())
                    end = emojiList.size();

                ArrayList<String> emoji = new ArrayList<>();
                for(int i=position*18; i<end; i++)
                    emoji.add(emojiList.get(i));
                bundle.putSerializable("emojis", emoji);
                bundle.putInt("emoji_page", position);
                emojiPageFragment.setArguments(bundle);
                return emojiPageFragment;

            } else {
                // Category pages pass only the key and page number; no slice is computed here.
                EmojiPageFragment emojiPageFragment = new EmojiPageFragment();
                emojiPageFragment.listener = mEmojiFragmentListener;
                Bundle bundle = new Bundle();
                bundle.putString("emoji_type", selected_emoji_item);
                bundle.putInt("emoji_page", position);
                emojiPageFragment.setArguments(bundle);
                return emojiPageFragment;
            }


        }
    }

    /**
     * Numeric pane codes are stored in bottomPaneType.
     */
    public interface BOTTOM_PANE_TYPE {
        /**
         * NONE hides the pane, KEYBOARD shows the soft keyboard instead of the pane, and each
         * other code shows one pane child in setBottomPaneType.
         */
        final int NONE = 0;
        final int GALLERY = 1;
        final int KEYBOARD = 2;
        final int VOICE_MEMO = 3;
        final int STICKER = 4;
        final int EMOJI = 5;
    }

    /**
     * Switches the bottom area to a pane type. Unless it returns early, it hides the soft
     * keyboard, updates the button labels and which pane children are visible, and 100 ms later
     * shows or hides the pane container. A repeat call for the current type is ignored only while
     * the container is on screen.
     */
    public void setBottomPaneType(int type) {

        // isShown also requires every ancestor to be visible, not just the pane itself.
        if(bottomPaneType == type && picturesPane.isShown())
            return;

        UiUtils.hideOnScreenKeyboard(getActivity(), edit);

        bottomPaneType = type;

        // NONE and KEYBOARD share this label reset; NONE also hides the container at once, since
        // the delayed step below skips NONE.
        if(type == BOTTOM_PANE_TYPE.NONE || type == BOTTOM_PANE_TYPE.KEYBOARD) {
            setSendButtonType();
        chooseImage.setTextSize(25);
        chooseImage.setText("{fa-plus-circle}");
        if(type == BOTTOM_PANE_TYPE.NONE)
            picturesPane.setVisibility(View.GONE);
        }

        switch(type) {
            case BOTTOM_PANE_TYPE.NONE:
                break;

            case BOTTOM_PANE_TYPE.GALLERY:
            {
                setSendButtonType();
                chooseImage.setTextSize(25);
                chooseImage.setText("{fa-keyboard-o}");

                gallery_buttons.setVisibility(View.VISIBLE);
                layoutEmoji.setVisibility(View.GONE);
                animated_sticker_layout.setVisibility(View.GONE);
                stickerViewPager.setVisibility(View.GONE);
                layoutVoiceMemo.setVisibility(View.GONE);
                break;
            }

            // The keyboard pane hides the container and reopens the keyboard hidden above.
            case BOTTOM_PANE_TYPE.KEYBOARD:
            {
                picturesPane.setVisibility(View.GONE);
                UiUtils.showOnScreenKeyboard(getActivity(), edit);
                break;
            }

            // In the recorder pane the send button shows a keyboard icon, and sendClickListener
            // treats a tap on it as a return to the keyboard.
            case BOTTOM_PANE_TYPE.VOICE_MEMO:
            {
                send.setTextSize(25);
                send.setText("{fa-keyboard-o}");
                chooseImage.setTextSize(25);
                chooseImage.setText("{fa-plus-circle}");

                gallery_buttons.setVisibility(View.GONE);
                layoutEmoji.setVisibility(View.GONE);
                animated_sticker_layout.setVisibility(View.GONE);
                stickerViewPager.setVisibility(View.GONE);
                layoutVoiceMemo.setVisibility(View.VISIBLE);
                break;
            }

            // Shows the pack tab row and sticker pager, with the send label depending on comment
            // mode.
            case BOTTOM_PANE_TYPE.STICKER:
            {
                chooseImage.setTextSize(25);
                chooseImage.setText("{fa-plus-circle}");

                if(isCommentMode) {
                    send.setTextSize(16);
                    send.setText(R.string.string_send);
                } else {
                    send.setTextSize(25);
                    send.setText("{fa-microphone}");
                }

                gallery_buttons.setVisibility(View.GONE);
                layoutEmoji.setVisibility(View.GONE);
                animated_sticker_layout.setVisibility(View.VISIBLE);
                stickerViewPager.setVisibility(View.VISIBLE);
                layoutVoiceMemo.setVisibility(View.GONE);
                break;
            }

            case BOTTOM_PANE_TYPE.EMOJI: {
                chooseImage.setTextSize(25);
                chooseImage.setText("{fa-keyboard-o}");

                if(isCommentMode) {
                    send.setTextSize(16);
                    send.setText(R.string.string_send);
                } else {
                    send.setTextSize(25);
                    send.setText("{fa-microphone}");
                }

                gallery_buttons.setVisibility(View.GONE);
                layoutEmoji.setVisibility(View.VISIBLE);
                animated_sticker_layout.setVisibility(View.GONE);
                stickerViewPager.setVisibility(View.GONE);
                layoutVoiceMemo.setVisibility(View.GONE);
                break;
            }
        }

        // The delayed step runs after the keyboard hide request; for any pane but KEYBOARD it
        // shows the container and, on a later message-queue turn, notifies onScrollUpdateListener
        // once the pane is visible.
        if(type!=BOTTOM_PANE_TYPE.NONE) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if(type == BOTTOM_PANE_TYPE.KEYBOARD) {
                        picturesPane.setVisibility(View.GONE);
                    } else {
                        picturesPane.setVisibility(View.VISIBLE);
                        picturesPane.post(new Runnable() {
                            @Override
                            public void run() {
                                if (onScrollUpdateListener != null) {
                                    onScrollUpdateListener.onEditButtonStateChanged();
                                }
                            }
                        });
                    }
                }
            };

            Handler handler = new Handler();
            handler.postDelayed(r, 100);
        }
    }

    /**
     * Quick reply hides the whisper frame and gallery toggle; passing false clears the flag but
     * does not show them again.
     */
    public void setQuickReplyModeEnable(boolean enable) {
        quickReplyMode = enable;
        if(quickReplyMode) {
            whisper_left_frame.setVisibility(View.GONE);
            chooseImage.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the text and, 100 ms later, moves the cursor to its end, e.g. "hello" puts it at 5.
     * A null message fails in that delayed step.
     */
    public void setMessage(String message, boolean showKeyBoard) {
        edit.setText(message);

        if(showKeyBoard)
            UiUtils.showOnScreenKeyboard(getActivity(), edit);

        Handler handler = new Handler();
        handler.postDelayed(() -> edit.setSelection(message.length()), 100);
    }

    /**
     * A disabled view does not pass touches to its OnTouchListener, so this turns the whisper drag
     * off or on.
     */
    public void setWhisperEnable(boolean enabled) {
        if(enabled) {
            whisper_left_frame.setEnabled(true);
        } else {
            whisper_left_frame.setEnabled(false);
        }
    }

    /**
     * Loads group member ids for the mention list in the background. It holds the fragment through
     * a WeakReference so the task does not keep it alive, and skips its work when the fragment or
     * its activity is gone.
     */
    public static class loadGroupMembers extends AsyncTask<Void, Void, Void> {
        public WeakReference<EditMessageFragment> activityReference;
        public loadGroupMembers(EditMessageFragment context) {
            activityReference = new WeakReference<>(context);
        }
        @Override
        public Void doInBackground(Void... voids) {
            EditMessageFragment ref = activityReference.get();
            if(ref == null || ref.getActivity() == null) {
                return null;
            }

            List<String> memberIds =
                    ChatProviderManager.getChatParticipantsIds(ref.getActivity().getContentResolver(), ref.chatId);
            // The adapter receives and sorts the ids here; onPostExecute then refreshes the list
            // on the main thread.
            ref.memberAdapter.setAndSortedNames(memberIds);
            return null;
        }
        @Override
        public void onPostExecute(Void result) {
            EditMessageFragment ref = activityReference.get();
            if(ref == null)
                return;
            ref.memberAdapter.updateList();
        }
    }
    /**
     * Supplies a plain contact row view for each member in the mention list; its private
     * constructor is still reachable from the enclosing fragment.
     */
    public static class ItemFactory implements ContactListItemFactory {
        private ItemFactory() {}

        @Override
        public ContactListItem newItem(Context context) {
            return new SimpleContactListItem(context);
        }
    }

    /**
     * Host callback fired on keyboard show and hide transitions and after a non-keyboard pane
     * appears.
     */
    public interface ScrollUpdateListener {
        public void onEditButtonStateChanged();
    }

}
