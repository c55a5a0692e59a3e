/*
 * Renders one chat message as a list row and is rebound to different messages over its life. The
 * constructor inflates an incoming or outgoing bubble layout, caches its child views and installs
 * the long-press menu, press dimming and avatar handlers. Binding sets mType, mMsgKey and the
 * delivery state, then calls one content setter; each setter first clears every content part
 * through initElementVisibility and then shows only its own kind. mDeleted, the whisper cover
 * state and the text view's content are read by later setters, so setStatus comes before
 * setMessage and setReplyMessageId comes after it. Two local broadcast receivers and a 500 ms
 * countdown timer run only while the row is attached, and they act on whatever message key is
 * current. User actions such as delete, like, reply and forward leave the row as local broadcasts
 * or callbacks carrying that key.
 */
package com.quametro.ui.list;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.AppHelper;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.WeLikeUser;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.ColorManager;
import com.quametro.manager.ContactsCacheManager;
import com.quametro.manager.YabbManager;
import com.quametro.models.Mention;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.TimeBombManager;
import com.quametro.ui.ChatActivity;
import com.quametro.ui.MyProfileActivity;
import com.quametro.ui.PersonActivity;
import com.quametro.ui.views.PostListItemInChat;
import com.quametro.ui.views.TagClick;
import com.quametro.ui.views.TagSelectingTextview;
import com.quametro.ui.widget.AspectRatioImageView;
import com.quametro.util.FileUtils;
import com.quametro.util.StringUtils;
import com.quametro.util.TextViewAwesome;
import com.quametro.util.UtilDisplay;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

import pl.droidsonroids.gif.GifDrawable;

import static java.lang.Math.floor;

/**
 * Implements TagClick so the clickable spans built in setMessage call back into this row. It
 * implements OnClickListener so that one onClick method receives clicks from the reply, text,
 * image, GIF, voice, contact and file views and can intercept GIF clicks before passing them on.
 */
public class MessageListItem extends LinearLayout implements TagClick, View.OnClickListener {
    /**
     * Callbacks reach the owner through the public mListener field, and each call is skipped when
     * that field is null. onFinishedAnimatedGif fires from stopAnimating, and the other two fire
     * from the tag and user spans in the message text.
     */
    public interface MessageListItemListener {
        void onFinishedAnimatedGif();

        void onTagClicked(String tag);

        void onUserClicked(String user);
    }

    /**
     * Set only by setStatus, which makes it true for state 9. setMessage, setReplyMessageId and
     * the long-press menu all read it, so setStatus must run before them if a deleted message is
     * to show as deleted.
     */
    public boolean mDeleted = false;
    /**
     * Fixed by the second constructor and used to choose the layout. Views that exist in only one
     * layout, such as txtName for incoming rows and txtStatus for outgoing rows, stay null on the
     * other side.
     */
    public boolean mIncoming;
    /**
     * When true, setMessage gives the text its full measured height and keeps the read-more button
     * hidden. It must therefore be set before setMessage runs.
     */
    public boolean readMore = false;

    /**
     * Message kind code set by setType. Almost every method branches on it, so it has to be set
     * before the content setters, setStatus, the long-press menu and the whisper methods run for a
     * row.
     */
    public int mType;
    public Context mContext;
    /**
     * Key of the message now bound. Both receivers compare broadcast keys against it, the timer
     * handler looks up countdown values with it, and the delete, like, reply, forward and resend
     * actions send it out.
     */
    public String mMsgKey = null;
    /**
     * When null, an avatar click opens the current user's own profile. Otherwise it is the other
     * user's id, which is also used with a leading plus as the key into the contacts cache.
     */
    public String mUserId = null;
    /**
     * GIF playback state, cleared together by initElementVisibility. onClick treats a GIF view
     * click as play or stop only while mGifID is non-null.
     */
    public String mGifID = null;
    public GifDrawable mGifDrawable = null;
    public boolean mGifAnimating = false;
    public MessageListItemListener mListener;
    public Button btnReadMore;
    /**
     * Last upload percentage received for this row. setStatus restores the progress bar to it when
     * the row is redrawn in a still-sending state.
     */
    public int uploadProgress = 0;

    public LinearLayout messageWrapper;

    /**
     * Outer click handler stored by setOnMessageClickListener. onClick forwards to it, and all
     * clicks are dropped while it is null.
     */
    public OnClickListener clickListener;

    public CircleImageView avatar;
    public AspectRatioImageView image;
    public TextView txtHeader;
    public TextView txtComment;
    public TextView txtMessage;
    public LinearLayout layoutReply;
    public TextView txtReplyName;
    public TextView txtReplyMessage;
    /**
     * Runs after forwardMe has saved the message key. While it is null, forwardMe does nothing at
     * all.
     */
    public Runnable forwardAction = null;
    /**
     * Builds the spannable message text with clickable tags and mentions. This row is passed to it
     * as the TagClick callback.
     */
    public TagSelectingTextview mTagTextView = new TagSelectingTextview();

    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    public View.OnClickListener onReadMoreClickListener;

    /**
     * The span callbacks only convert the CharSequence to a String and forward it. A null listener
     * silently drops the click.
     */
    @Override
    public void clickedTag(CharSequence tag) {
        if (mListener != null) {
            mListener.onTagClicked(tag.toString());
        }
    }

    @Override
    public void clickedUser(CharSequence user) {
        if (mListener != null) {
            mListener.onUserClicked(user.toString());
        }
    }

    /**
     * Stored here instead of being set on the button. The button's own listener, installed in the
     * constructor, reads this field at click time, so it can be replaced on any rebind.
     */
    public void setOnReadMoreClickListener(View.OnClickListener readmoreClickListener) {
        onReadMoreClickListener = readmoreClickListener;
    }

    public void setForwardAction(Runnable action) {
        forwardAction = action;
    }

    /**
     * Maps a status code to a display string. Codes 0 and 7 share a case and show the sending text
     * only while JabberLayer.getInstance().isActive() is true, otherwise a plain ellipsis. Codes
     * 3, 8, 9 and any other unlisted value give an empty string.
     */
    public final String fromMessageStatus(int status) {
        switch (status) {
            case 1:
                return mContext.getString(R.string.string__sent__);
            case 2:
                return mContext.getString(R.string.string__delivered_);
            case 4:
                return mContext.getString(R.string.string__seen_);
            case 7:
            case 0:
                if (JabberLayer.getInstance().isActive()) {
                    return mContext.getString(R.string.string_sending_);
                }
                return "...";
            case 5:
                return mContext.getString(R.string.string_failed);
            case 6:
                return mContext.getString(R.string.string_cancelled);
            default:
                break;
        }
        return "";
    }

    // area for message
    public ImageView markWink;
    /**
     * Shown only by setPictureMessage, and only for type 9 when a like comment is given.
     */
    public TextViewAwesome likeComment;
    public TextView txtTimeout;
    public TextView txtTimestamp;
    /**
     * Selection checkbox, hidden at construction. While it is visible the long-press menu refuses
     * to open and text presses do not dim the bubble.
     */
    public CheckBox check;
    public ImageButton buttonLike;
    /**
     * Spinner for incoming downloads. setStatus shows it in state 8, and downloadGifProgrss sets
     * its percentage.
     */
    public ProgressBar downloadingThumb;
    public ProgressBar progressUploading;
    /**
     * Retry button that may be absent from a layout, so every use is null-checked. setStatus shows
     * it for failure states and wires it to listenerResend.
     */
    public ImageButton btnOperation;
    public TextView txtStatus;
    public TextView txtName;

    /**
     * One shared-post view for each postRefType 0, 1 and 2. They are hidden at construction and
     * shown only by setPostMessage.
     */
    public PostListItemInChat picturePostListItem;
    public PostListItemInChat linkPostListItem;
    public PostListItemInChat videoPostListItem;

    public RelativeLayout imageFrame;
    public GifImageView animImage;
    public ImageView iconVideoPlay;
    public TextView labelMediaSize;
    public ImageView markYoutube;

    /**
     * Visible while the row is a whisper bubble. onAttachedToWindow uses this visibility to decide
     * whether to restart the countdown timer.
     */
    public RelativeLayout layoutWhisperTime;
    public ImageView imageViewWhisperTime;
    public TextView txtWhisperTime;
    /**
     * Its visibility is the whole incoming-whisper cover state. isIncomingWhisper reads it, and
     * the content setters then blank text, captions and images, or substitute placeholders.
     */
    public LinearLayout layoutWhisperExplain;
    public TextView txtWhisperExplain;

    public LinearLayout voiceMemoFrame;
    public ImageView voicePlayMark;
    public TextView txtVoiceDuration;
    public ProgressBar progressVoiceDownloading;
    /**
     * In idle voice state its maximum is the clip length. During playback its progress follows the
     * play broadcasts.
     */
    public SeekBar audioSeekBar;

    public LinearLayout contactFrame;
    public TextView txtContactName;

    public RelativeLayout layoutFile;
    public TextViewAwesome fileType;
    public TextView txtFileName;
    public TextView txtFileSize;
    public ProgressBar fileUploadProgress;

    /**
     * Set by setMessage. It is used for the admin-chat check in the long-press menu and as the
     * source of the fallback name in reply previews.
     */
    public String mChatId;
    /**
     * Non-null only while a countdown timer is running. startWhisperTimer and stopWhisperTimer
     * maintain that invariant, and onAttachedToWindow relies on it.
     */
    public Timer mTimerWhisperCount;
    /**
     * Both receivers are created once in the constructor and are registered only while the view is
     * attached.
     */
    private BroadcastReceiver playVoiceReceiver;
    private BroadcastReceiver uploadProgressReceiver;
    /**
     * On incoming rows, a click retries the thumbnail download for types 1, 2 and 5 or the map
     * download for type 3; other incoming types do nothing. On outgoing rows it asks JabberLayer
     * to resend the media message. mMsgKey and mType are read at click time, so the listener
     * follows rebinding.
     */
    public OnClickListener listenerResend = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mIncoming) {
                if (mType == 1 ||
                        mType == 2 ||
                        mType == 5) {
                    JabberLayer.getInstance().tryDownloadThumb(mMsgKey, null, mType);
                } else if (mType == 3) {
                    JabberLayer.getInstance().tryDownloadMap(mMsgKey, null);
                }
            } else {
                JabberLayer.getInstance().resendMediaMessage(mMsgKey);
            }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, which is the view's
     * thread. Each timer tick rereads the remaining seconds and the started flag from
     * TimeBombManager for the current key and redraws, so a rebound row counts down its new
     * message.
     */
    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int timeout = TimeBombManager.getInstance(mContext).getWhisperTimeout(mMsgKey);
            boolean started = TimeBombManager.getInstance(mContext).isStarted(mMsgKey);
            setWhisperContent(timeout, started);
        }
    };

    /**
     * Used by the second constructor. On its own it inflates nothing and leaves every view field
     * null.
     */
    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates the chosen bubble and builds the two receivers, which are registered later on
     * attach. It then looks up and configures the child views and installs the long-click, touch
     * and avatar handlers. Layouts lacking an optional view are tolerated only where a null check
     * follows.
     */
    @SuppressLint("ClickableViewAccessibility")
    public MessageListItem(Context context, boolean mIncoming) {
        this(context, null);
        this.mContext = context;
        this.mIncoming = mIncoming;

        // Passing true attaches the inflated bubble directly under this LinearLayout.
        LayoutInflater.from(context).inflate(mIncoming ? R.layout.item_incoming_message : R.layout.item_outgoing_message, this, true);

        //play voice message action
        playVoiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String messageKey = intent.getStringExtra("messageKey");
                // playTime travels as a long extra and is narrowed to int here.
                int playTime = (int) intent.getLongExtra("playTime", 0);
                // Both receivers stay registered while the view is attached, even as the row is
                // rebound to other messages. They therefore act only when the broadcast key
                // matches the current mMsgKey. A missing playTime extra arrives as 0.
                if (messageKey.equals(mMsgKey)) {
                    // State 2 draws the stop icon and moves the seek bar to playTime. Because
                    // setVoiceMessage starts with initElementVisibility, every other part of the
                    // row is reset too.
                    setVoiceMessage(2, playTime);
                }
            }
        };

        //update upload progress for photo message
        uploadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String messageKey = intent.getStringExtra("messageKey");
                // Progress is a percentage: 100 hides the bar and any other value shows it. Only
                // types 1 and 2 drive progressUploading and only type 12 drives
                // fileUploadProgress. Other types leave uploadProgress unchanged.
                int progress = intent.getIntExtra("progress", 0);
                if (messageKey.equals(mMsgKey)) {
                    if (mType == 1 || mType == 2) {
                        uploadProgress = progress;
                        if (progress == 100) {
                            progressUploading.setVisibility(View.GONE);
                        } else {
                            progressUploading.setVisibility(View.VISIBLE);
                        }
                        progressUploading.setProgress(progress);
                    }
                    if (mType == 12) {
                        uploadProgress = progress;
                        if (progress == 100) {
                            fileUploadProgress.setVisibility(View.GONE);
                        } else {
                            fileUploadProgress.setVisibility(View.VISIBLE);
                        }
                        fileUploadProgress.setProgress(progress);
                    }

                }
            }
        };

        // The bubble container. Content setters size it and set its background, and setPostMessage
        // hides it.
        messageWrapper = (LinearLayout) findViewById(R.id.message_wrapper);

        picturePostListItem = findViewById(R.id.item_picturepost_chat);
        linkPostListItem = findViewById(R.id.item_linkpost_chat);
        videoPostListItem = findViewById(R.id.item_videopost_chat);

        // Hidden at once, so a shared post appears only after setPostMessage makes one of these
        // visible.
        picturePostListItem.setVisibility(GONE);
        linkPostListItem.setVisibility(GONE);
        videoPostListItem.setVisibility(GONE);

        avatar = (CircleImageView) findViewById(R.id.avatar);
        image = (AspectRatioImageView) findViewById(R.id.image);
        txtHeader = (TextView) findViewById(R.id.section_header);
        txtComment = (TextView) findViewById(R.id.photo_comment);
        txtMessage = (TextView) findViewById(R.id.message);
        btnReadMore = findViewById(R.id.btnReadMore);
        // Delegates to onReadMoreClickListener at click time, so the listener can be set or
        // replaced after construction.
        btnReadMore.setOnClickListener(view -> {
            if (onReadMoreClickListener != null) {
                onReadMoreClickListener.onClick(view);
            }
        });
        layoutReply = (LinearLayout) findViewById(R.id.reply_layout);
        txtReplyName = (TextView) findViewById(R.id.replyName);
        txtReplyMessage = (TextView) findViewById(R.id.replyMessage);
        txtTimestamp = (TextView) findViewById(R.id.timestamp);
        txtTimeout = (TextView) findViewById(R.id.textTimeout);
        markWink = (ImageView) findViewById(R.id.markWink);
        likeComment = (TextViewAwesome) findViewById(R.id.like_comment);

        // Optional in the layouts. A click broadcasts a like request for the current message key.
        buttonLike = (ImageButton) findViewById(R.id.like_button);
        if (buttonLike != null) {
            buttonLike.setOnClickListener(mLikeButtonClickListener);
        }

        // Hidden until the owner enables selection through setCheckVisibility.
        check = (CheckBox) findViewById(R.id.checkDel);
        check.setVisibility(View.GONE);

        downloadingThumb = (ProgressBar) findViewById(R.id.thumb_downloading);
        progressUploading = (ProgressBar) findViewById(R.id.uploading_progress);
        btnOperation = (ImageButton) findViewById(R.id.btn_operation);
        if (btnOperation != null) {
            btnOperation.setVisibility(GONE);
        }

        // The name label exists only in the incoming layout and the status label only in the
        // outgoing one. setName and setStatus branch on mIncoming before touching either label.
        if (mIncoming) {
            txtName = (TextView) findViewById(R.id.name);
        } else {
            txtStatus = (TextView) findViewById(R.id.status);
        }

        imageFrame = (RelativeLayout) findViewById(R.id.imageFrame);
        animImage = (GifImageView) findViewById(R.id.animimage);
        iconVideoPlay = (ImageView) findViewById(R.id.icon_video_play);
        labelMediaSize = (TextView) findViewById(R.id.media_size);
        markYoutube = (ImageView) findViewById(R.id.icon_youtube);

        layoutWhisperTime = (RelativeLayout) findViewById(R.id.whisper_time_frame);
        imageViewWhisperTime = (ImageView) findViewById(R.id.whisper_time_bg);
        txtWhisperTime = (TextView) findViewById(R.id.whisper_time_text);

        layoutWhisperExplain = (LinearLayout) findViewById(R.id.whisper_explain);
        txtWhisperExplain = (TextView) findViewById(R.id.whisper_explain_text);

        voiceMemoFrame = (LinearLayout) findViewById(R.id.voice_memo_frame);
        voicePlayMark = (ImageView) findViewById(R.id.voice_play_mark);
        txtVoiceDuration = (TextView) findViewById(R.id.voice_duration);
        progressVoiceDownloading = (ProgressBar) findViewById(R.id.voice_downloading);
        audioSeekBar = (SeekBar) findViewById(R.id.audioSeekBar);

        contactFrame = (LinearLayout) findViewById(R.id.contact_frame);
        txtContactName = (TextView) findViewById(R.id.contact_name);

        layoutFile = (RelativeLayout) findViewById(R.id.file_frame);
        fileType = (TextViewAwesome) findViewById(R.id.fileType);
        txtFileName = (TextView) findViewById(R.id.txtFileName);
        txtFileSize = (TextView) findViewById(R.id.txtFileSize);
        fileUploadProgress = (ProgressBar) findViewById(R.id.fileUploadProgress);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Bounds come from screen width. On a 1080 px screen, 1080 × 0.30 gives a minimum of 324
        // px and 1080 × 0.70 gives a maximum of 756 px.
        final int minWidth = (int) floor((float) displayMetrics.widthPixels * 0.30f);
        final int maxWidth = (int) floor((float) displayMetrics.widthPixels * 0.70f);
        txtMessage.setMinWidth(minWidth);
        txtMessage.setMaxWidth(maxWidth);
        txtReplyMessage.setMinWidth(minWidth);
        txtReplyMessage.setMaxWidth(maxWidth);
        // The reply preview is capped at 51 dp high, so long quoted text is clipped.
        txtReplyMessage.setMaxHeight(UtilDisplay.dp2px(51, mContext));

        image.set34Ratio(true);

        setOrientation(VERTICAL);

        // Like the read-more button, the checkbox forwards to a field read at event time, which
        // setOnCheckedChangeListener can replace.
        check.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
            }
        });

        // Only types 0, 1, 2, 5 and 12 get a menu. Other types return false, so the event is not
        // consumed. The menu is also refused in selection mode and on an incoming row whose
        // whisper timer frame is showing. Returning true consumes the long press.
        OnLongClickListener longClickListener = view -> {
            if (mType == 0 || mType == 1 || mType == 5 || mType == 2 || mType == 12) {
                if (check.getVisibility() == VISIBLE) {
                    return false;
                }
                if (mIncoming && layoutWhisperTime != null && layoutWhisperTime.getVisibility() == VISIBLE) {
                    return false;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setIcon(R.drawable.ic_logo);
                builder.setTitle(R.string.string_choose_action);
                // The option arrays and the index switch below must stay in step. Index 0 is copy
                // for text rows but delete for media rows.
                String[] options = null;
                if (mType == 0) {
                    if (mDeleted) {
                        options = new String[] { mContext.getString(R.string.string_delete) };
                    } else if (mIncoming) {
                        // In the chat whose id equals AppHelper.getAdminChatId(), reply and like are
                        // dropped. Indexes 3 and 4 are then unreachable.
                        if (mChatId != null && mChatId.equals(AppHelper.getAdminChatId())) {
                            // copy, delete, forward
                            options = new String[] {
                                    mContext.getString(R.string.string_copy),
                                    mContext.getString(R.string.string_delete),
                                    mContext.getString(R.string.string_forward_via_yabb)
                            };
                        } else {
                            // copy, delete, forward, reply, like
                            options = new String[] {
                                    mContext.getString(R.string.string_copy),
                                    mContext.getString(R.string.string_delete),
                                    mContext.getString(R.string.string_forward_via_yabb),
                                    mContext.getString(R.string.string_reply_with_history),
                                    mContext.getString(R.string.string_like)
                            };
                        }
                    } else {
                        // copy, delete, forward, reply
                        options = new String[] {
                                mContext.getString(R.string.string_copy),
                                mContext.getString(R.string.string_delete),
                                mContext.getString(R.string.string_forward_via_yabb),
                                mContext.getString(R.string.string_reply_with_history),
                        };
                    }
                } else if (mType == 1 || mType == 5 || mType == 12) {
                    // delete, forward
                    options = new String[] {
                            mContext.getString(R.string.string_delete),
                            mContext.getString(R.string.string_forward_via_yabb)
                    };
                } else if (mType == 2) {
                    // Type 2 offers forward only once its media is stored locally; otherwise the
                    // menu holds delete alone.
                    if (ChatProviderManager.isMediaDownloaded(mContext.getContentResolver(), mMsgKey)) {
                        // delete, forward
                        options = new String[] {
                                mContext.getString(R.string.string_delete),
                                mContext.getString(R.string.string_forward_via_yabb)
                        };
                    } else {
                        // delete
                        options = new String[] {
                                mContext.getString(R.string.string_delete)
                        };
                    }
                }
                if (options == null) {
                    return true;
                }

                // The callback rereads mType and mDeleted when an option is chosen. A deleted text
                // row deletes whatever the index, since its menu has that single entry. For type
                // 0, indexes 3 and 4 call the reply and like listeners with a null view, which
                // those listeners never read.
                builder.setItems(options, (dialogInterface, selectedIndex) -> {
                    if (mType == 1 || mType == 5 || mType == 2 || mType == 12) {
                        switch (selectedIndex) {
                            case 0:
                                deleteMe();
                                break;
                            case 1:
                                forwardMe();
                                break;
                        }
                    } else if (mType == 0) {
                        if (mDeleted) {
                            deleteMe();
                        } else {
                            switch (selectedIndex) {
                                case 0:
                                    copyMe();
                                    break;
                                case 1:
                                    deleteMe();
                                    break;
                                case 2:
                                    forwardMe();
                                    break;
                                case 3:
                                    mReplyButtonClickListener.onClick(null);
                                    break;
                                case 4:
                                    mLikeButtonClickListener.onClick(null);
                                    break;
                            }
                        }
                    }
                });
                builder.show();
                return true;
            }
            return false;
        };

        // dim the bubble while it is pressed
        OnTouchListener touchListener = (view, event) -> {
            // Only visible text outside selection mode dims. Returning false leaves the event to
            // the click and long-click handlers.
            if (txtMessage.getVisibility() == VISIBLE && check.getVisibility() != VISIBLE) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        messageWrapper.setAlpha(0.5f);
                    } catch (Exception e) {
                    }
                } else {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        try {
                            messageWrapper.setAlpha(1f);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return false;
        };

        // The same menu is attached to the wrapper and to each content view, so a long press on
        // any of them opens it.
        messageWrapper.setOnLongClickListener(longClickListener);
        txtMessage.setOnLongClickListener(longClickListener);
        image.setOnLongClickListener(longClickListener);
        animImage.setOnLongClickListener(longClickListener);
        layoutFile.setOnLongClickListener(longClickListener);
        layoutReply.setOnLongClickListener(longClickListener);
        messageWrapper.setOnTouchListener(touchListener);
        txtMessage.setOnTouchListener(touchListener);

        // With no mUserId, the current user's own profile opens. Otherwise the id is given a
        // single leading plus (123 becomes +123, +123 stays as it is) and looked up in the
        // contacts cache. A hit passes the cached user to the person screen, and a miss opens it
        // with the id alone.
        avatar.setOnClickListener(view -> {
            if (mUserId == null) {
                Connect connect = Connect.getInstance(mContext);
                WeLikeUser user = connect.getCurrentUser();
                Intent i = new Intent(mContext, MyProfileActivity.class);
                i.putExtra("userID", user.userID);
                mContext.startActivity(i);
            } else {
                Intent intent = new Intent(mContext, PersonActivity.class);

                intent.putExtra("userID", mUserId);

                String userPhone = "";
                if (mUserId.startsWith("+")) {
                    userPhone = mUserId;
                } else {
                    userPhone = "+" + mUserId;
                }

                Map<String, WeLikeUser> chatUsersCache = ContactsCacheManager.loadCacheInfo(getContext(), false);
                if (chatUsersCache.size() > 0) {
                    if (chatUsersCache.containsKey(userPhone)) {
                        intent.putExtra("user", chatUsersCache.get(userPhone));
                    }
                }

                mContext.startActivity(intent);
            }
        });
    }

    /**
     * true paints every listed text white. false paints names, body and file names black, and the
     * timestamp and file size a lighter gray. Each view is null-checked because some exist in only
     * one layout.
     */
    public final void changeTextColor(boolean mode) {
        if (mode) {
            // true - text color with white
            if (txtName != null) {
                txtName.setTextColor(mContext.getResources().getColor(R.color.white));
            }
            if (txtMessage != null) {
                txtMessage.setTextColor(mContext.getResources().getColor(R.color.white));
            }
            if (txtComment != null) {
                txtComment.setTextColor(mContext.getResources().getColor(R.color.white));
            }
            if (txtVoiceDuration != null) {
                txtVoiceDuration.setTextColor(mContext.getResources().getColor(R.color.white));
            }
            if (txtContactName != null) {
                txtContactName.setTextColor(mContext.getResources().getColor(R.color.white));
            }
            if (txtTimestamp != null) {
                txtTimestamp.setTextColor(mContext.getResources().getColor(R.color.white));
            }
            if (txtFileName != null) {
                txtFileName.setTextColor(mContext.getResources().getColor(R.color.white));
            }
            if (txtFileSize != null) {
                txtFileSize.setTextColor(mContext.getResources().getColor(R.color.white));
            }
        } else {
            // false - text color with black
            if (txtName != null) {
                txtName.setTextColor(mContext.getResources().getColor(R.color.black));
            }
            if (txtMessage != null) {
                txtMessage.setTextColor(mContext.getResources().getColor(R.color.black));
            }
            if (txtComment != null) {
                txtComment.setTextColor(mContext.getResources().getColor(R.color.black));
            }
            if (txtVoiceDuration != null) {
                txtVoiceDuration.setTextColor(mContext.getResources().getColor(R.color.black));
            }
            if (txtContactName != null) {
                txtContactName.setTextColor(mContext.getResources().getColor(R.color.black));
            }
            if (txtTimestamp != null) {
                txtTimestamp.setTextColor(mContext.getResources().getColor(R.color.little_dark_gray));
            }
            if (txtFileName != null) {
                txtFileName.setTextColor(mContext.getResources().getColor(R.color.black));
            }
            if (txtFileSize != null) {
                txtFileSize.setTextColor(mContext.getResources().getColor(R.color.little_dark_gray));
            }
        }
    }

    /**
     * Resets the wrapper, image, GIF, text and reply views to plain wrap or fill parameters. This
     * undoes the fixed sizes that setAnimateMessage and setGifMessage install, which
     * initElementVisibility leaves alone.
     */
    public void initLayoutParam() {
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageWrapper.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        image.setLayoutParams(params2);

        params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        animImage.setLayoutParams(params2);

        layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        txtMessage.setLayoutParams(layoutParams);

        layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        txtReplyMessage.setLayoutParams(layoutParams);
    }

    /**
     * Every content setter calls this first, so a recycled row shows nothing from its previous
     * message. It hides and clears all content parts and the GIF state. It leaves the whisper
     * frames, status, avatar, header, name, timestamp, download spinner and retry button as they
     * were.
     */
    public void initElementVisibility() {
        if (txtMessage != null) {
            txtMessage.setText(null);
            txtMessage.setVisibility(GONE);
        }

        if (btnReadMore != null) {
            btnReadMore.setVisibility(GONE);
        }

        if (layoutReply != null) {
            txtReplyName.setText(null);
            txtReplyMessage.setText(null);

            layoutReply.setVisibility(GONE);
        }

        if (imageFrame != null) {
            imageFrame.setVisibility(GONE);
        }

        if (image != null) {
            image.setImageDrawable(null);
            image.setVisibility(GONE);
        }

        if (animImage != null) {
            animImage.setImageDrawable(null);
            animImage.setVisibility(GONE);
        }

        if (voiceMemoFrame != null) {
            voiceMemoFrame.setVisibility(GONE);
        }

        if (audioSeekBar != null) {
            audioSeekBar.setVisibility(GONE);
        }

        if (txtComment != null) {
            txtComment.setText(null);
            txtComment.setVisibility(GONE);
        }

        if (txtTimeout != null) {
            txtTimeout.setText(null);
            txtTimeout.setVisibility(GONE);
        }

        if (markWink != null) {
            markWink.setVisibility(GONE);
        }

        if (progressUploading != null) {
            progressUploading.setVisibility(GONE);
        }

        if (contactFrame != null) {
            contactFrame.setVisibility(GONE);
        }

        if (markYoutube != null) {
            markYoutube.setVisibility(GONE);
        }

        iconVideoPlay.setVisibility(GONE);

        if (labelMediaSize != null) {
            labelMediaSize.setVisibility(GONE);
        }

        if (buttonLike != null) {
            buttonLike.setVisibility(GONE);
        }

        if (likeComment != null) {
            likeComment.setVisibility(GONE);
        }

        if (picturePostListItem != null) {
            picturePostListItem.setVisibility(GONE);
        }

        if (linkPostListItem != null) {
            linkPostListItem.setVisibility(GONE);
        }

        if (videoPostListItem != null) {
            videoPostListItem.setVisibility(GONE);
        }

        if (voicePlayMark != null) {
            voicePlayMark.setVisibility(GONE);
        }

        if (txtVoiceDuration != null) {
            txtVoiceDuration.setVisibility(GONE);
        }

        if (progressVoiceDownloading != null) {
            progressVoiceDownloading.setVisibility(GONE);
        }

        if (layoutFile != null) {
            layoutFile.setVisibility(GONE);
        }

        if (fileUploadProgress != null) {
            fileUploadProgress.setVisibility(GONE);
        }

        // Clearing mGifID makes onClick treat later GIF view clicks as ordinary clicks until
        // setGifMessage sets it again.
        mGifID = null;
        mGifDrawable = null;
        mGifAnimating = false;
    }

    /**
     * Changing the key at once redirects both receivers and the timer handler to the new message.
     * setMessage also uses the key to load mentions, so the key must be set first.
     */
    public void setMessageKey(String messageKey) {
        mMsgKey = messageKey;
    }

    public String getMessageKey() {
        return mMsgKey;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    /**
     * Registers both receivers with the process-local broadcast manager for the item_voice and
     * upload_process actions. A detached row had its timer stopped, so a whisper countdown that is
     * still showing restarts here.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (playVoiceReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(playVoiceReceiver, new IntentFilter("item_voice"));
        }
        if (uploadProgressReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(uploadProgressReceiver, new IntentFilter("upload_process"));
        }
        if (layoutWhisperTime != null && layoutWhisperTime.getVisibility() == VISIBLE && mTimerWhisperCount == null) {
            startWhisperTimer();
        }
    }

    /**
     * Unregisters both receivers before the superclass call, and stops the timer so that nothing
     * keeps updating a row that has left the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (playVoiceReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(playVoiceReceiver);
        }
        if (uploadProgressReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(uploadProgressReceiver);
        }
        stopWhisperTimer();
        super.onDetachedFromWindow();
    }

    /**
     * Ticks at once and then every 500 ms, replacing any Timer already running. The Timer runs on
     * its own background thread, so the task only posts to mHandler. The view update happens on
     * the thread that owns the views.
     */
    private void startWhisperTimer() {
        stopWhisperTimer();
        mTimerWhisperCount = new Timer();
        mTimerWhisperCount.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, 500);
    }

    /**
     * cancel stops future ticks, purge drops the cancelled task, and nulling the field tells later
     * callers that no timer runs. Calling it when no timer exists does nothing.
     */
    private void stopWhisperTimer() {
        if (mTimerWhisperCount != null) {
            mTimerWhisperCount.cancel();
            mTimerWhisperCount.purge();
            mTimerWhisperCount = null;
        }
    }

    /**
     * Applies a delivery state and sets mDeleted for state 9, so it must be called before
     * setMessage and setReplyMessageId. Incoming rows of types 1 to 4 show only the download
     * spinner in state 8 or the retry button in state 5. Outgoing rows get the status text and
     * color, the retry button and the upload bars.
     */
    @SuppressLint("RtlHardcoded")
    public void setStatus(int state) {
        mDeleted = state == 9;

        if (mIncoming) {
            if (downloadingThumb != null) {
                downloadingThumb.setVisibility(View.GONE);
            }

            if (btnOperation != null) {
                btnOperation.setVisibility(View.GONE);
            }

            if (mType == 1 || mType == 2 || mType == 4 || mType == 3) {
                if (state == 8) {
                    if (downloadingThumb != null) {
                        downloadingThumb.setVisibility(View.VISIBLE);
                    }
                }
                if (state == 5) {
                    if (btnOperation != null) {
                        btnOperation.setVisibility(View.VISIBLE);

                        btnOperation.setOnClickListener(listenerResend);
                    }
                }
            }
        } else {
            // The status line can be switched off through the enable-message-status preference,
            // which defaults to on.
            if (!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("enable-message-status", true)) {
                txtStatus.setVisibility(View.GONE);
            } else {
                txtStatus.setVisibility(View.VISIBLE);
            }

            txtStatus.setText(fromMessageStatus(state));

            // State 5 shows in red. All other states use a gray chosen by dark mode.
            if (state == 5) {
                txtStatus.setTextColor(Color.RED);
            } else {
                if (YabbManager.getInstance().isDarkMode(mContext)) {
                    txtStatus.setTextColor(mContext.getResources().getColor(R.color.light_gray));
                } else {
                    txtStatus.setTextColor(mContext.getResources().getColor(R.color.gray));
                }
            }

            if (layoutWhisperTime != null && layoutWhisperTime.getVisibility() == VISIBLE
                    && state == 1
                    && mIncoming) {
                setWhisperTimeout(TimeBombManager.getInstance(mContext).getWhisperTimeout(mMsgKey),
                        TimeBombManager.getInstance(mContext).isStarted(mMsgKey));
                TimeBombManager.getInstance(mContext).start(mMsgKey);
            }

            // The retry button is hidden first, then shown again only for outgoing types 1, 2, 4
            // and 12 in states 5 or 6.
            if (btnOperation != null) {
                btnOperation.setVisibility(View.GONE);

                if ((mType == 1
                        || mType == 2
                        || mType == 4
                        || mType == 12)
                        && (state == 5 || state == 6)) {
                    btnOperation.setVisibility(View.VISIBLE);
                    btnOperation.setImageDrawable(getResources().getDrawable(R.drawable.btn_reload));
                    btnOperation.setOnClickListener(listenerResend);
                }
            }

            // States 0 and 7 count as still sending. The matching bar shows and is restored from
            // uploadProgress, the last percentage this row received. Any other state hides the
            // bar.
            if (state == 7 || state == 0) {
                if (mType == 1 || mType == 2) {
                    if (progressUploading != null) {
                        progressUploading.setProgress(uploadProgress);
                        progressUploading.setVisibility(VISIBLE);
                    }
                }
                if (mType == 12) {
                    if (fileUploadProgress != null) {
                        fileUploadProgress.setProgress(uploadProgress);
                        fileUploadProgress.setVisibility(VISIBLE);
                    }
                }
            } else {
                if (mType == 1 || mType == 2) {
                    if (progressUploading != null) {
                        progressUploading.setVisibility(GONE);
                    }
                }
                if (mType == 12) {
                    if (fileUploadProgress != null) {
                        fileUploadProgress.setVisibility(GONE);
                    }
                }
            }
        }
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * Returns early when the layout has no header. The text is set even when the header is hidden.
     */
    public void setHeader(boolean show, String header) {
        if (txtHeader == null) {
            return;
        }
        txtHeader.setVisibility(show ? VISIBLE : GONE);
        txtHeader.setText(header);
    }

    /**
     * Does nothing on outgoing rows, where txtName is null.
     */
    public void setName(boolean show, String name) {
        if (mIncoming) {
            txtName.setText(StringUtils.firstCapitalName(name));
            txtName.setVisibility(show ? VISIBLE : GONE);
        }
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public void setChecked(boolean chk) {
        check.setChecked(chk);
    }

    public void setCheckVisibility(int visible) {
        check.setVisibility(visible);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    /**
     * Binds a text message. After resetting the row it picks one of four renderings: an italic
     * deleted notice, empty text, a single emoji drawn 75 dp square, or formatted text with
     * clickable tags and, in group chats, mentions. Long text is capped at 1140 dp unless readMore
     * is set.
     */
    public void setMessage(String aMessage, String chatId) {
        mChatId = chatId;

        initElementVisibility();

        txtMessage.setVisibility(View.VISIBLE);
        messageWrapper.setVisibility(View.VISIBLE);

        String messageStr = aMessage;
        // An incoming whisper shows empty text until it is opened.
        if (isIncomingWhisper()) {
            messageStr = "";
        }
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(UtilDisplay.dp2px(10, mContext), UtilDisplay.dp2px(5, mContext),
                UtilDisplay.dp2px(10, mContext), UtilDisplay.dp2px(5, mContext));
        if (mDeleted) {
            if (isIncoming()) {
                txtMessage.setText(R.string.string_deleted_this_message);
            } else {
                txtMessage.setText(R.string.string_you_deleted_this_message);
            }

            if (YabbManager.getInstance().isDarkMode(mContext)) {
                txtMessage.setTextColor(mContext.getResources().getColor(R.color.gray));
            } else {
                txtMessage.setTextColor(mContext.getResources().getColor(R.color.little_dark_gray));
            }
            txtMessage.setTypeface(null, Typeface.ITALIC);
            txtMessage.setLayoutParams(layoutParams);
        } else {
            // The typeface is reset to NORMAL here because a recycled row may still carry the
            // italic from a deleted message.
            txtMessage.setTypeface(null, Typeface.NORMAL);
            if (TextUtils.isEmpty(messageStr)) {
                txtMessage.setText(messageStr);
                txtMessage.setLayoutParams(layoutParams);
            } else if (Emoji.isEmojiCharacter(getContext(), messageStr)) {
                int emojiWidth = UtilDisplay.dp2px(75, mContext);
                int emojiHeight = UtilDisplay.dp2px(75, mContext);

                layoutParams = new LayoutParams(emojiWidth, emojiHeight);
                layoutParams.setMargins(UtilDisplay.dp2px(10, mContext), UtilDisplay.dp2px(5, mContext),
                        UtilDisplay.dp2px(50, mContext), UtilDisplay.dp2px(5, mContext));

                txtMessage.setText(Emoji.emojifyWithContainerWidthForOnlyOneEmoji(getContext(),
                        new SpannableStringBuilder(messageStr), emojiWidth));
                txtMessage.setLayoutParams(layoutParams);
            } else {
                // The movement method lets the clickable spans receive taps.
                txtMessage.setMovementMethod(LinkMovementMethod.getInstance()); //clickable

                CharSequence formatedMessage = Emoji.emojify(getContext(), messageStr);
                // Mentions are looked up only in group chats, using chatId and mMsgKey. When none
                // are found, plain tag spans are used. Both paths use the same link color.
                if (JabberLayer.getInstance().isGroupChat(chatId)) {
                    List<Mention> mentions = ChatProviderManager.getMentions(mContext.getContentResolver(), chatId, mMsgKey);
                    if (mentions != null && mentions.size() > 0) {
                        txtMessage.setText(mTagTextView.addClickablePartWithMention(mContext,
                                String.valueOf(formatedMessage), mentions,
                                this, 1, "#5BCFF2"), TextView.BufferType.SPANNABLE);
                    } else {
                        txtMessage.setText(mTagTextView.addClickablePart(String.valueOf(formatedMessage),
                                this, 1, "#5BCFF2"), TextView.BufferType.SPANNABLE);
                    }
                } else {
                    txtMessage.setText(mTagTextView.addClickablePart(String.valueOf(formatedMessage), this, 1,
                            "#5BCFF2"), TextView.BufferType.SPANNABLE);
                }

                txtMessage.setLayoutParams(layoutParams);

                // The height is measured at the text view's maximum width, which the constructor
                // set to 70% of the screen.
                int textHeight = StringUtils.getHeight(mContext, String.valueOf(formatedMessage),
                        (int) txtMessage.getTextSize(), txtMessage.getMaxWidth());

                // readMore forces full height. Otherwise a text below the limit keeps its measured
                // height, and a taller one is clipped to the limit with the read-more button
                // shown. For example, if the limit comes to 2280 px, a 3000 px text is clipped to
                // 2280 px, while a 2000 px text keeps 2000 px.
                if (readMore || (!readMore && textHeight < UtilDisplay.dp2px(1140, mContext))) {
                    txtMessage.setHeight(textHeight);
                } else {
                    btnReadMore.setVisibility(View.VISIBLE);
                    txtMessage.setHeight(UtilDisplay.dp2px(1140, mContext));
                }
            }
        }
        // The wrapper gets a 15 dp bottom margin that spaces it from the next row. The media,
        // voice, contact and file setters apply the same margin.
        layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(0, mContext),
                UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(15, mContext));
        messageWrapper.setLayoutParams(layoutParams);
    }

    public void setReadMore(boolean readmore) {
        readMore = readmore;
    }

    /**
     * Builds a reply preview from the text view's current content, so it must run after
     * setMessage. Nothing shows when the row is deleted or when makeReplyString returns the text
     * unchanged.
     */
    public void setReplyMessageId(String msgId, String senderName) {
        // A null or empty id returns early and leaves the reply layout as initElementVisibility
        // left it, hidden.
        if (msgId == null || msgId.isEmpty()) {
            return;
        }

        String mainText = txtMessage.getText().toString();
        String replyText = ChatProviderManager.makeReplyString(mContext, msgId, senderName, mainText);

        if (layoutReply != null) {
            try {
                if (mDeleted || mainText.equals(replyText)) {
                    layoutReply.setVisibility(View.GONE);
                    return;
                }
            } catch (RuntimeException e) {
                layoutReply.setVisibility(View.GONE);
                return;
            }

            layoutReply.setVisibility(View.VISIBLE);
            // The reply name takes the current toolbar color from ColorManager.
            txtReplyName.setTextColor(ColorManager.getInstance().getSelectedToolbarColor());
            txtReplyMessage.setTextColor(mContext.getResources().getColor(R.color.little_dark_gray));

            // The labels are filled only when the reply string has at least two lines and its
            // first line contains ": ". Otherwise the layout shows with the labels as the last
            // reset left them. Because split cuts at every separator, a first line of "name: hi:
            // all" gives the name "name" and the message "hi" only.
            if (!TextUtils.isEmpty(replyText)) {
                String[] messages = replyText.split("\n");
                if (messages.length > 1) {
                    String replyTextOnly = messages[0];
                    messages = replyTextOnly.split(": ");
                    if (messages.length > 1) {
                        String name = messages[0];
                        String message = messages[1];

                        // An empty name, as when the first line starts with ": ", falls back to
                        // the chat's name.
                        if (TextUtils.isEmpty(name)) {
                            name = ChatProviderManager.getChatName(mContext.getContentResolver(), mChatId);
                        }

                        txtReplyName.setText(StringUtils.firstCapitalName(name));
                        txtReplyMessage.setText(message);
                    }
                }
            }
        }
    }

    /**
     * Tags each clickable or seekable part with the row position. The outer listeners receive
     * those views rather than this row.
     */
    public void setMessageTag(int position) {
        if (txtMessage != null) {
            txtMessage.setTag(position);
        }
        if (layoutReply != null) {
            layoutReply.setTag(position);
        }
        if (image != null) {
            image.setTag(position);
        }
        if (animImage != null) {
            animImage.setTag(position);
        }
        if (voiceMemoFrame != null) {
            voiceMemoFrame.setTag(position);
        }
        if (audioSeekBar != null) {
            audioSeekBar.setTag(position);
        }
        if (layoutFile != null) {
            layoutFile.setTag(position);
        }

        if (check != null) {
            check.setTag(position);
        }
        if (btnReadMore != null) {
            btnReadMore.setTag(position);
        }
    }

    public void setTimestamp(String time) {
        if (txtTimestamp != null) {
            txtTimestamp.setText(time);
        }
    }

    /**
     * Shows a formatted size only when the size is positive, and hides the label on an incoming
     * whisper.
     */
    public void setMediaSize(long size) {
        if (isIncomingWhisper()) {
            labelMediaSize.setVisibility(GONE);
            return;
        }

        if (labelMediaSize != null) {
            if (size > 0) {
                labelMediaSize.setVisibility(VISIBLE);
                labelMediaSize.setText(FileUtils.getFileSizeWithFormat(size));
            } else {
                labelMediaSize.setVisibility(GONE);
            }
        }
    }

    /**
     * Every part is routed through this row's onClick rather than straight to the outer listener,
     * so clicks on the GIF view can be intercepted for play and stop.
     */
    public void setOnMessageClickListener(OnClickListener messageClickListener) {
        clickListener = messageClickListener;
        layoutReply.setOnClickListener(this);
        txtMessage.setOnClickListener(this);
        image.setOnClickListener(this);
        animImage.setOnClickListener(this);
        if (voiceMemoFrame != null) {
            voiceMemoFrame.setOnClickListener(this);
        }
        if (contactFrame != null) {
            contactFrame.setOnClickListener(this);
        }
        if (layoutFile != null) {
            layoutFile.setOnClickListener(this);
        }
    }

    /**
     * For a GifImageView with a GIF bound, a click while idle starts playback without notifying
     * the outer listener. A click while playing notifies the listener and then stops playback.
     * Clicks on all other views go straight to the listener.
     */
    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            if ((view instanceof GifImageView) && mGifID != null) {
                if (isAnimating()) {
                    clickListener.onClick(view);
                    stopAnimating();
                } else {
                    startAnimating();
                }
            } else {
                clickListener.onClick(view);
            }
        }
    }

    /**
     * Shared by several media types. Type 5 adds the play icon and the icon_youtube mark, type 9
     * shows the like comment, and type 3 makes the caption clickable. Width and height greater
     * than zero rescale the bitmap to exactly that size; otherwise the drawable is used as given
     * and must be a BitmapDrawable.
     */
    public void setPictureMessage(Drawable draw, String comment, String likeComment, int width, int height) {
        initElementVisibility();

        messageWrapper.setVisibility(VISIBLE);
        if (mType == 5) {
            iconVideoPlay.setVisibility(VISIBLE);
            iconVideoPlay.setImageDrawable(getResources().getDrawable(R.drawable.icon_video_play));

            if (markYoutube != null) {
                markYoutube.setVisibility(VISIBLE);
            }
        }
        if (imageFrame != null) {
            imageFrame.setVisibility(VISIBLE);
        }

        if (image != null) {
            image.setVisibility(VISIBLE);
        }

        BitmapDrawable imageDrawable = null;
        // A covered incoming whisper shows a placeholder image at the requested size and an empty
        // caption.
        if (isIncomingWhisper()) {
            Bitmap imageBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.whisper_fake_image)).getBitmap();
            if (width > 0 && height > 0) {
                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, true);
                imageDrawable = new BitmapDrawable(getResources(), imageBitmap);
            } else {
                imageDrawable = new BitmapDrawable(getResources(), imageBitmap);
            }
            comment = "";
        } else {
            if (width > 0 && height > 0) {
                Bitmap bitmap = ((BitmapDrawable) draw).getBitmap();
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                imageDrawable = new BitmapDrawable(getResources(), bitmap);
            } else {
                imageDrawable = (BitmapDrawable) draw;
            }

            if (!TextUtils.isEmpty(comment)) {
                txtComment.setVisibility(VISIBLE);
            }
        }

        if (mType == 9) {
            if (!TextUtils.isEmpty(likeComment)) {
                this.likeComment.setVisibility(VISIBLE);
                this.likeComment.setText(likeComment);
            }
        }

        txtComment.setText(comment);
        txtComment.setClickable(false);

        if (mType == 3) {
            txtComment.setMovementMethod(LinkMovementMethod.getInstance()); //clickable
            txtComment.setClickable(true);
        }

        LayoutParams layoutParams;
        image.set34Ratio(true);
        image.setImageDrawable(imageDrawable);

        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int maxWidth = (int) floor((float) displayMetrics.widthPixels * 0.65f);

        Bitmap bitmap = imageDrawable.getBitmap();
        // Images wider than they are tall leave the 3:4 ratio mode. For example, an 800 × 600
        // bitmap gives 600 / 800 = 0.75, which is below 1.
        if (bitmap != null) {
            float hwRatio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
            if (hwRatio < 1.0f) {
                image.set34Ratio(false);
            }
        }

        // Only incoming type 1 offers the like button, and not while covered. Incoming bubbles
        // always get white text, and outgoing bubbles get white text only in dark mode.
        if (mIncoming) {
            if (mType == 1 && !isIncomingWhisper()) {
                buttonLike.setVisibility(VISIBLE);
            }

            if (YabbManager.getInstance().isDarkMode(mContext)) {
                messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleLeftDarkBackground());
            } else {
                messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
            }
            changeTextColor(true);
        } else {
            if (YabbManager.getInstance().isDarkMode(mContext)) {
                messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleRightDarkBackground());
                changeTextColor(true);
            } else {
                messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleRightBackground());
                changeTextColor(false);
            }
        }

        // The bubble is 65% of screen width, so 702 px on a 1080 px screen.
        layoutParams = new LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(0, mContext),
                UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(15, mContext));
        messageWrapper.setLayoutParams(layoutParams);
    }

    /**
     * Same flow as setPictureMessage, but the play icon always shows and the image keeps the 3:4
     * ratio mode. Frames whose height divided by width is below 0.8 get a wider 70% bubble. For
     * example, 1280 × 720 gives 0.5625, so the bubble is 756 px instead of 702 px on a 1080 px
     * screen.
     */
    public void setVideoMessage(Drawable draw, String comment, int width, int height) {
        initElementVisibility();

        messageWrapper.setVisibility(VISIBLE);
        if (imageFrame != null) {
            imageFrame.setVisibility(VISIBLE);
        }

        if (image != null) {
            image.setVisibility(VISIBLE);
        }

        iconVideoPlay.setVisibility(VISIBLE);
        iconVideoPlay.setImageDrawable(getResources().getDrawable(R.drawable.icon_video_play));

        BitmapDrawable imageDrawable = null;
        if (isIncomingWhisper()) {
            Bitmap imageBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.whisper_fake_image)).getBitmap();
            if (width > 0 && height > 0) {
                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, true);
                imageDrawable = new BitmapDrawable(getResources(), imageBitmap);
            } else {
                imageDrawable = new BitmapDrawable(getResources(), imageBitmap);
            }
            comment = "";
        } else {
            if (width > 0 && height > 0) {
                Bitmap bitmap = ((BitmapDrawable) draw).getBitmap();
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                imageDrawable = new BitmapDrawable(getResources(), bitmap);
            } else {
                imageDrawable = (BitmapDrawable) draw;
            }

            if (!TextUtils.isEmpty(comment)) {
                txtComment.setVisibility(VISIBLE);
            }
        }

        txtComment.setText(comment);
        txtComment.setClickable(false);

        LayoutParams layoutParams;
        image.set34Ratio(true);
        image.setImageDrawable(imageDrawable);

        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int maxWidth = (int) floor((float) displayMetrics.widthPixels * 0.65f);

        Bitmap bitmap = imageDrawable.getBitmap();

        if (bitmap != null) {
            float hwRatio = (float) bitmap.getHeight() / (float) bitmap.getWidth();
            if (hwRatio < 0.8) {
                maxWidth = (int) floor((float) displayMetrics.widthPixels * 0.70f);
            }
        }

        if (mIncoming) {
            // The size label is made visible here, and its text is whatever setMediaSize last set.
            labelMediaSize.setVisibility(VISIBLE);

            if (YabbManager.getInstance().isDarkMode(mContext)) {
                messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleLeftDarkBackground());
            } else {
                messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
            }

            changeTextColor(true);
        } else {
            if (YabbManager.getInstance().isDarkMode(mContext)) {
                messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleRightDarkBackground());
                changeTextColor(true);
            } else {
                messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleRightBackground());
                changeTextColor(false);
            }
        }

        layoutParams = new LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(0, mContext),
                UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(15, mContext));
        messageWrapper.setLayoutParams(layoutParams);
    }

    /**
     * Shows a drawable at a fixed square pinned to the bottom and to the sender's side, with no
     * bubble background. An AnimationDrawable is started at once. The image's new layout params
     * persist past initElementVisibility until initLayoutParam resets them.
     */
    public void setAnimateMessage(Drawable draw, int type) {
        initElementVisibility();

        messageWrapper.setVisibility(VISIBLE);
        if (isIncomingWhisper()) {
            draw = mContext.getResources().getDrawable(R.drawable.whisper_fake_animation);
        }

        image.set34Ratio(true);
        image.setImageDrawable(draw);

        if (draw instanceof AnimationDrawable) {
            ((AnimationDrawable) draw).start();
        }

        Resources resources = mContext.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float density = displayMetrics.density;
        LayoutParams layoutParams;
        RelativeLayout.LayoutParams imageLayoutParams;
        // Converted with rounding. At density 1.5, 135 dp gives (int)(202.5 + 0.5) = 203 px and
        // 120 dp gives 180 px.
        if (type == 0) {
            imageLayoutParams = new RelativeLayout.LayoutParams((int) (135 * density + 0.5f), (int) (135 * density + 0.5f));
        } else {
            imageLayoutParams = new RelativeLayout.LayoutParams((int) (120 * density + 0.5f), (int) (120 * density + 0.5f));
        }

        if (mIncoming) {
            imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        image.setLayoutParams(imageLayoutParams);

        // 40% of screen width, so 432 px on a 1080 px screen.
        int maxWidth = (int) floor((float) getResources().getDisplayMetrics().widthPixels * 0.4f);
        layoutParams = new LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageWrapper.setLayoutParams(layoutParams);

        messageWrapper.setBackground(null);
        // With no bubble behind it, the timestamp uses the light-background gray on both sides.
        txtTimestamp.setTextColor(getResources().getColor(R.color.little_dark_gray));
        if (imageFrame != null) {
            imageFrame.setVisibility(VISIBLE);
        }
        if (image != null) {
            image.setVisibility(VISIBLE);
        }
    }

    /**
     * A BitmapDrawable is shown as a still image. Any other drawable is cast to GifDrawable and kept for
     * playback on click.
     */
    public void setGifMessage(Drawable draw, String gifId, String comment, int width, int height) {
        initElementVisibility();

        if (isIncomingWhisper()) {
            comment = "";
        }

        messageWrapper.setVisibility(VISIBLE);
        if (imageFrame != null) {
            imageFrame.setVisibility(VISIBLE);
        }
        if (animImage != null) {
            animImage.setVisibility(VISIBLE);
        }

        if (iconVideoPlay != null) {
            iconVideoPlay.setImageDrawable(getResources().getDrawable(R.drawable.icon_gif_play));
            iconVideoPlay.setVisibility(VISIBLE);
        }

        if (!TextUtils.isEmpty(comment)) {
            txtComment.setVisibility(VISIBLE);
            txtComment.setText(comment);
            txtComment.setClickable(false);
        }

        LayoutParams layoutParams;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int maxWidth = (int) floor((float) displayMetrics.widthPixels * 0.65f);

        // The view height keeps the unscaled bitmap's proportions at 65% width, in integer math.
        // For example, with a 702 px width and a 400 × 300 bitmap, 702 × 300 / 400 gives 526.
        if (draw instanceof BitmapDrawable) {
            Bitmap bitmap = null;
            BitmapDrawable imageDrawable = null;

            if (width > 0 && height > 0) {
                bitmap = ((BitmapDrawable) draw).getBitmap();
                imageDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
            } else {
                imageDrawable = (BitmapDrawable) draw;
                bitmap = imageDrawable.getBitmap();
            }
            int resizedHeight = (maxWidth * bitmap.getHeight()) / bitmap.getWidth();
            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(maxWidth, resizedHeight);
            animImage.setLayoutParams(imageLayoutParams);

            animImage.setImageDrawable(imageDrawable);
        } else {
            // Only here do mGifDrawable and mGifID become non-null, which enables play-on-click.
            // When the animation listener is called with 2, stopAnimating restores the still
            // frame.
            mGifDrawable = (GifDrawable) draw;
            mGifID = gifId;
            if (mGifDrawable != null) {
                mGifDrawable.setLoopCount(3);
                mGifDrawable.addAnimationListener(state -> {
                    if (state == 2) {
                        stopAnimating();
                    }
                });

                // The bitmap from seekToFrameAndGet(0) is shown until the first click, and is also used to size
                // the view.
                Bitmap prevFrameBitmap = mGifDrawable.seekToFrameAndGet(0);
                if (prevFrameBitmap != null) {
                    // Same sizing rule as the bitmap branch, applied to the first frame's size.
                    int resizedHeight = (maxWidth * prevFrameBitmap.getHeight()) / prevFrameBitmap.getWidth();
                    RelativeLayout.LayoutParams imageLayoutParams =
                            new RelativeLayout.LayoutParams(maxWidth, resizedHeight);
                    animImage.setLayoutParams(imageLayoutParams);
                    animImage.setImageDrawable(new BitmapDrawable(getResources(), prevFrameBitmap));
                }
            }
        }

        if (mIncoming) {
            if (YabbManager.getInstance().isDarkMode(mContext)) {
                messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleLeftDarkBackground());
            } else {
                messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
            }
            changeTextColor(true);
        } else {
            if (YabbManager.getInstance().isDarkMode(mContext)) {
                messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleRightDarkBackground());
                changeTextColor(true);
            } else {
                messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleRightBackground());
                changeTextColor(false);
            }
        }

        layoutParams = new LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(0, mContext),
                UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(15, mContext));
        messageWrapper.setLayoutParams(layoutParams);
    }

    /**
     * The percentage is computed in double and then truncated. For example, 3 of 8 bytes gives 37.
     */
    public void downloadGifProgrss(boolean visible, long downloaded, long total) {
        if (downloadingThumb != null) {
            downloadingThumb.setVisibility(visible ? VISIBLE : GONE);
            downloadingThumb.setProgress((int) (100.0 * downloaded / total));
        }
    }

    /**
     * voicePlayed 0 is idle: play icon, and the seek bar reset to 0 with playTime as its maximum.
     * 2 is playing: stop icon, with the bar moved to playTime. 1 only shows the download spinner.
     * Incoming bubbles and outgoing whisper bubbles get white icons. A covered incoming whisper
     * shows just the empty frame.
     */
    public void setVoiceMessage(int voicePlayed, int playTime) {
        initElementVisibility();

        messageWrapper.setVisibility(View.VISIBLE);
        voiceMemoFrame.setVisibility(VISIBLE);

        if (isIncomingWhisper()) {
            return;
        }

        if (voicePlayed == 0) {
            audioSeekBar.setVisibility(VISIBLE);
            voicePlayMark.setVisibility(VISIBLE);

            if (mIncoming) {
                voicePlayMark.setImageResource(R.drawable.voice_play_white);
            } else {
                if (layoutWhisperTime.getVisibility() == VISIBLE) {
                    voicePlayMark.setImageResource(R.drawable.voice_play_white);
                } else {
                    voicePlayMark.setImageResource(R.drawable.voice_play);
                }
            }

            audioSeekBar.setProgress(0);
            audioSeekBar.setMax(playTime);
        } else if (voicePlayed == 2) {
            audioSeekBar.setVisibility(VISIBLE);
            voicePlayMark.setVisibility(VISIBLE);

            if (mIncoming) {
                voicePlayMark.setImageResource(R.drawable.voice_stop_white);
            } else {
                if (layoutWhisperTime.getVisibility() == VISIBLE) {
                    voicePlayMark.setImageResource(R.drawable.voice_stop_white);
                } else {
                    voicePlayMark.setImageResource(R.drawable.voice_stop);
                }
            }

            audioSeekBar.setProgress(playTime);
        } else if (voicePlayed == 1) {
            if (progressVoiceDownloading != null) {
                if (progressVoiceDownloading.getVisibility() != VISIBLE) {
                    progressVoiceDownloading.setVisibility(VISIBLE);
                }
            }
        }

        //time show
        int totalMinute = playTime / 60;
        int totalSeconds = playTime % 60;

        txtVoiceDuration.setVisibility(VISIBLE);
        txtVoiceDuration.setText(String.format(Locale.getDefault(), "%02d:%02d", totalMinute, totalSeconds));

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int maxWidth = (int) floor((float) displayMetrics.widthPixels * 0.5f);

        LayoutParams layoutParams = new LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(0, mContext),
                UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(15, mContext));
        messageWrapper.setLayoutParams(layoutParams);
    }

    public void setOnSeekListner(SeekBar.OnSeekBarChangeListener seeker) {
        if (audioSeekBar != null) {
            audioSeekBar.setOnSeekBarChangeListener(seeker);
        }
    }

    /**
     * A covered incoming whisper shows the contact frame with an empty name.
     */
    public void setContactInfo(String contactName) {
        initElementVisibility();

        messageWrapper.setVisibility(View.VISIBLE);
        contactFrame.setVisibility(VISIBLE);

        String contactNameStr = contactName;
        if (isIncomingWhisper()) {
            contactNameStr = "";
        }
        txtContactName.setText(contactNameStr);

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(0, mContext),
                UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(15, mContext));
        messageWrapper.setLayoutParams(layoutParams);
    }

    /**
     * The bubble is half the screen wide, and the file type icon is chosen from the file name. The
     * final layout params carry the 15 dp bottom margin.
     */
    public void setFileMessage(String fileName, long fileSize, String fileComment) {
        initElementVisibility();

        messageWrapper.setVisibility(VISIBLE);
        layoutFile.setVisibility(VISIBLE);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int maxWidth = (int) floor((float) displayMetrics.widthPixels * 0.5f);
        LayoutParams layoutParams = new LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageWrapper.setLayoutParams(layoutParams);

        StringUtils.setImageForFileType(mContext, fileType, fileName);
        txtFileName.setText(fileName);
        txtFileSize.setText(FileUtils.getFileSizeWithFormat(fileSize));

        if (!TextUtils.isEmpty(fileComment)) {
            txtComment.setVisibility(VISIBLE);
            txtComment.setText(fileComment);
        }

        layoutParams = new LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(0, mContext),
                UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(15, mContext));
        messageWrapper.setLayoutParams(layoutParams);
    }

    public boolean isAnimating() {
        return mGifAnimating;
    }

    /**
     * reset restarts the GIF from its first frame before it replaces the still bitmap. The play
     * icon stays hidden while it runs.
     */
    public void startAnimating() {
        if (mGifDrawable != null) {
            mGifDrawable.reset();
            animImage.setImageDrawable(mGifDrawable);
            iconVideoPlay.setVisibility(GONE);
            mGifAnimating = true;
        }
    }

    /**
     * Puts the bitmap from seekToFrameAndGet(0) back in place of the running drawable, shows the play icon again
     * and notifies the listener.
     */
    public void stopAnimating() {
        // Does nothing until setGifMessage has kept a GifDrawable.
        if (mGifDrawable != null) {
            Bitmap prevFrameBitmap = mGifDrawable.seekToFrameAndGet(0);
            animImage.setImageDrawable(new BitmapDrawable(getResources(), prevFrameBitmap));
            iconVideoPlay.setVisibility(VISIBLE);
            mGifAnimating = false;
            if (mListener != null) {
                mListener.onFinishedAnimatedGif();
            }
        }
    }

    /**
     * Broadcasts select_like_message with the key under likeTo. The view argument is never read,
     * which lets the long-press menu call it with null.
     */
    public OnClickListener mLikeButtonClickListener = view -> {
        Intent intent = new Intent("select_like_message");
        intent.putExtra("likeTo", mMsgKey);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    };

    /**
     * Broadcasts select_reply_message with the key under replyTo, in the same way as the like
     * listener.
     */
    public OnClickListener mReplyButtonClickListener = view -> {
        Intent intent = new Intent("select_reply_message");
        intent.putExtra("replyTo", mMsgKey);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    };

    public void setAvatarTag(String phone) {
        avatar.setTag(phone);
    }

    /**
     * Returns the tag as a String, or null when no tag has been set.
     */
    public String getAvatarTag() {
        if (avatar.getTag() == null) {
            return null;
        }
        return avatar.getTag().toString();
    }

    /**
     * A null drawable leaves the previous avatar in place.
     */
    public void setAvatar(Drawable avatarDrawable) {
        if (avatarDrawable != null) {
            avatar.setImageDrawable(avatarDrawable);
        }
    }

    public void setAvatar(Bitmap avatar) {
        if (avatar != null) {
            this.avatar.setImageBitmap(avatar);
        }
    }

    /**
     * Only broadcasts item_delete_me with the key under messageId; the row itself changes nothing.
     */
    public void deleteMe() {
        Intent deleteIntent = new Intent("item_delete_me");
        deleteIntent.putExtra("messageId", mMsgKey);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(deleteIntent);
    }

    /**
     * Casts the static ChatActivity.currentChatActivity, so a chat activity must be current. For
     * types 0, 1, 2, 5 and 12, the key is stored under forward_message in that activity's private
     * preferences. apply updates the in-memory preferences at once, so forwardAction can read the
     * key immediately.
     */
    public void forwardMe() {
        if (forwardAction != null) {
            ChatActivity activity = (ChatActivity) ChatActivity.currentChatActivity;
            SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            if (mType == 0 || mType == 1
                    || mType == 5 || mType == 2
                    || mType == 12) {
                editor.putString("forward_message", mMsgKey);
            }
            editor.apply();
            forwardAction.run();
        }
    }

    /**
     * Copies the text as currently displayed, with the label Copied Text. Nothing happens when no
     * clipboard service is returned.
     */
    public void copyMe() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", txtMessage.getText());
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Reads only the explain layout's visibility, which only setIncomingWhisperContent changes.
     * The answer therefore reflects the last whisper call on this row, not the message now being
     * bound.
     */
    public boolean isIncomingWhisper() {
        return layoutWhisperExplain != null && layoutWhisperExplain.getVisibility() == VISIBLE;
    }

    /**
     * Decides whether an incoming message is covered by a hint; outgoing rows return at once.
     * Types 8 and 9 are always uncovered. Types 0, 10 and 11 are covered only while secs is 0 or
     * more and the countdown has not started, and type 4 is never covered. Types 1, 2, 3, 5 and 7
     * stay covered whenever secs is 0 or more. Other types keep their previous state.
     */
    public void setIncomingWhisperContent(int secs, boolean started) {
        if (!mIncoming) {
            return;
        }

        if (mType == 8 || mType == 9) {
            layoutWhisperExplain.setVisibility(GONE);
            return;
        }

        if (mType == 0 || mType == 10
                || mType == 4 || mType == 11) {
            if (secs >= 0 && !started && mType != 4) {
                layoutWhisperExplain.setVisibility(VISIBLE);
            } else {
                layoutWhisperExplain.setVisibility(GONE);
            }
        } else if (mType == 1
                || mType == 2
                || mType == 3
                || mType == 5
                || mType == 7) {
            if (secs >= 0) {
                layoutWhisperExplain.setVisibility(VISIBLE);
            } else {
                layoutWhisperExplain.setVisibility(GONE);
            }
        }

        // The hint text follows the type even when the cover is hidden. Types without a case keep
        // the previous text.
        switch (mType) {
            case 0:
                txtWhisperExplain.setText(R.string.string_touch_to_view);
                break;
            case 1:
                txtWhisperExplain.setText(R.string.string_hold_to_view);
                break;
            case 2:
                txtWhisperExplain.setText(R.string.string_hold_to_view);
                break;
            case 3:
                txtWhisperExplain.setText(R.string.string_touch_to_view);
                break;
            case 4:
                txtWhisperExplain.setText(R.string.string_touch_to_listen);
                break;
            case 5:
                txtWhisperExplain.setText(R.string.string_touch_to_view);
                break;
            case 7:
                txtWhisperExplain.setText(R.string.string_touch_to_view);
                break;
            case 10:
                txtWhisperExplain.setText(R.string.string_touch_to_view);
                break;
            case 11:
                txtWhisperExplain.setText(R.string.string_touch_to_comment);
                break;
            default:
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setWhisperImageTouchListener(View.OnTouchListener listener) {
        if (image != null) {
            image.setOnTouchListener(listener);
        }
    }

    /**
     * Before the countdown starts, it shows the not-started badge without digits. Once started, it
     * shows the seconds on one background above 5 and on another at 5 or below, so 6 and 5 look
     * different. It then recomputes the incoming cover. The timer handler calls this every 500 ms.
     */
    public final void setWhisperContent(int secs, boolean started) {
        if (!started) {
            imageViewWhisperTime.setImageResource(R.drawable.whisper_not_started);
            txtWhisperTime.setVisibility(GONE);
        } else {
            if (secs > 5) {
                imageViewWhisperTime.setImageResource(R.drawable.whisper_time_back1);
            } else {
                imageViewWhisperTime.setImageResource(R.drawable.whisper_time_back2);
            }

            txtWhisperTime.setVisibility(VISIBLE);
            txtWhisperTime.setText(String.valueOf(secs));
        }

        setIncomingWhisperContent(secs, started);
    }

    /**
     * A secs value of 0 or more turns the bubble into a whisper bubble and starts a Timer. It
     * ticks at once and then every 500 ms, replacing any Timer already running. A negative secs
     * restores the normal bubble and cancels and clears mTimerWhisperCount.
     */
    public void setWhisperTimeout(int secs, boolean started) {
        if (secs >= 0) {
            // A whisper bubble always uses white text, whatever its side or theme.
            messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleWhisperBackground());
            changeTextColor(true);

            layoutWhisperTime.setVisibility(VISIBLE);
            setWhisperContent(secs, started);

            startWhisperTimer();
        } else {
            // Restores the side and theme background. The read-more text is blue in all cases
            // except an incoming light bubble, where it is white.
            if (mIncoming) {
                if (YabbManager.getInstance().isDarkMode(mContext)) {
                    btnReadMore.setTextColor(mContext.getResources().getColor(R.color.blue));
                    messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleLeftDarkBackground());
                } else {
                    btnReadMore.setTextColor(mContext.getResources().getColor(R.color.white));
                    messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
                }
                changeTextColor(true);
            } else {
                if (YabbManager.getInstance().isDarkMode(mContext)) {
                    btnReadMore.setTextColor(mContext.getResources().getColor(R.color.blue));
                    messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleRightDarkBackground());
                    changeTextColor(true);
                } else {
                    btnReadMore.setTextColor(mContext.getResources().getColor(R.color.blue));
                    messageWrapper.setBackgroundResource(ColorManager.getInstance().bubbleRightBackground());
                    changeTextColor(false);
                }
            }

            layoutWhisperTime.setVisibility(GONE);

            stopWhisperTimer();

            // With negative secs, this uncovers every type that setIncomingWhisperContent can
            // cover, since each covering branch requires secs of 0 or more.
            setWhisperContent(secs, started);
        }
    }

    /**
     * A negative value hides both the mark and the count. Zero shows the closed-eye mark, and a
     * positive value shows the open eye. The count is padded to two characters, so 5 shows as " 5"
     * and 120 as "120".
     */
    public void setTimeout(int secs) {
        if (secs < 0) {
            if (markWink != null) {
                markWink.setVisibility(GONE);
            }

            if (txtTimeout != null) {
                txtTimeout.setVisibility(View.GONE);
            }
        } else {
            if (markWink != null) {
                markWink.setVisibility(View.VISIBLE);
                if (secs > 0) {
                    markWink.setImageResource(R.drawable.eye_opened_small);
                } else {
                    markWink.setImageResource(R.drawable.eye_closed_small);
                }
            }

            if (txtTimeout != null) {
                txtTimeout.setVisibility(View.VISIBLE);
                txtTimeout.setText(String.format(Locale.getDefault(), "%2d", secs));
            }
        }
    }


    /**
     * Shows one of three post views by postRefType 0, 1 or 2 and hides the bubble wrapper; any
     * other postRefType shows nothing. The chosen post view, not the wrapper, gets the side and
     * theme background. Its existing layout params are edited in place to add the 15 dp bottom
     * margin.
     */
    public void setPostMessage(Post post) {
        initElementVisibility();

        messageWrapper.setVisibility(GONE);

        if (post.postRefType == 0) {
            picturePostListItem.setPost(post);
            picturePostListItem.setVisibility(VISIBLE);

            if (mIncoming) {
                if (YabbManager.getInstance().isDarkMode(mContext)) {
                    picturePostListItem.setBackgroundResource(ColorManager.getInstance().bubbleLeftDarkBackground());
                } else {
                    picturePostListItem.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
                }
            } else {
                if (YabbManager.getInstance().isDarkMode(mContext)) {
                    picturePostListItem.setBackgroundResource(ColorManager.getInstance().bubbleRightDarkBackground());
                } else {
                    picturePostListItem.setBackgroundResource(ColorManager.getInstance().bubbleRightBackground());
                }
            }

            LayoutParams layoutParams = (LayoutParams) picturePostListItem.getLayoutParams();
            layoutParams.setMargins(UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(0, mContext),
                    UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(15, mContext));
            picturePostListItem.setLayoutParams(layoutParams);
        } else if (post.postRefType == 1) {
            linkPostListItem.setPost(post);
            linkPostListItem.setVisibility(VISIBLE);

            if (mIncoming) {
                if (YabbManager.getInstance().isDarkMode(mContext)) {
                    linkPostListItem.setBackgroundResource(ColorManager.getInstance().bubbleLeftDarkBackground());
                } else {
                    linkPostListItem.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
                }
            } else {
                if (YabbManager.getInstance().isDarkMode(mContext)) {
                    linkPostListItem.setBackgroundResource(ColorManager.getInstance().bubbleRightDarkBackground());
                } else {
                    linkPostListItem.setBackgroundResource(ColorManager.getInstance().bubbleRightBackground());
                }
            }

            LayoutParams layoutParams = (LayoutParams) linkPostListItem.getLayoutParams();
            layoutParams.setMargins(UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(0, mContext),
                    UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(15, mContext));
            linkPostListItem.setLayoutParams(layoutParams);
        } else if (post.postRefType == 2) {
            videoPostListItem.setPost(post);
            videoPostListItem.setVisibility(VISIBLE);

            if (mIncoming) {
                if (YabbManager.getInstance().isDarkMode(mContext)) {
                    videoPostListItem.setBackgroundResource(ColorManager.getInstance().bubbleLeftDarkBackground());
                } else {
                    videoPostListItem.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
                }
            } else {
                if (YabbManager.getInstance().isDarkMode(mContext)) {
                    videoPostListItem.setBackgroundResource(ColorManager.getInstance().bubbleRightDarkBackground());
                } else {
                    videoPostListItem.setBackgroundResource(ColorManager.getInstance().bubbleRightBackground());
                }
            }

            LayoutParams layoutParams = (LayoutParams) videoPostListItem.getLayoutParams();
            layoutParams.setMargins(UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(0, mContext),
                    UtilDisplay.dp2px(0, mContext), UtilDisplay.dp2px(15, mContext));
            videoPostListItem.setLayoutParams(layoutParams);
        }

        messageWrapper.setBackground(null);
    }
}
