/*
 * Renders one comment row as text with clickable tags and emoji, as a still image or video
 * thumbnail, or as a GIF that plays on tap. onFinishInflate binds the child views and must run
 * before any setter, because every setter uses them. The three setComment overloads choose the
 * content. The GIF overload stores gifDrawable and gifID, which onClick, startAnimating and
 * stopAnimating share to swap between frame 0 and the live drawable. Tag and user taps arrive
 * through clickedTag and clickedUser and go to the CommentItemListener, which also hears when GIF
 * playback ends.
 */
package com.quametro.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.ui.views.TagClick;
import com.quametro.ui.views.TagSelectingTextview;
import com.quametro.ui.widget.AspectRatioImageView;
import com.quametro.util.FileUtils;
import com.quametro.util.UtilDisplay;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Acts both as the TagClick target for spans built by mTagTextView and as the OnClickListener on
 * message and image, so it can intercept taps before the outside clickListener sees them.
 */
public class CommentListItem extends LinearLayout implements TagClick, View.OnClickListener {

    public TextView message;

    public AspectRatioImageView image;

    public LinearLayout messageWrapper;

    public TextView timestamp;

    public LinearLayout imageFrame;

    public TextView textCaption;

    public ImageView iconVideoPlay;

    public TextView labelMediaSize;

    /**
     * Receives tag, user and GIF-finished events; every call site checks it for null, so leaving
     * it unset silences those events.
     */
    public CommentItemListener listener;

    public Context context;

    /**
     * Outside click handler; onClick decides whether a given tap reaches it.
     */
    public OnClickListener clickListener;

    /**
     * Last runnable posted to message's queue by postNewAnimationCallback, kept so
     * removeOldAnimationCallback can cancel it before a new one is posted.
     */
    public Runnable animation;

    /**
     * Set from its argument by the GIF overload of setComment and cleared by the bitmap path and
     * the other overloads; while it is non-null, onClick treats image taps as play or stop
     * toggles.
     */
    public String gifID = null;
    /**
     * The GIF being shown; startAnimating and stopAnimating do nothing while it is null.
     */
    public GifDrawable gifDrawable = null;
    /**
     * True from startAnimating until stopAnimating; onClick reads it through isAnimating.
     */
    public boolean gifAnimating = false;

    /**
     * Builds the clickable tag and user spans for plain text and reports taps back through this
     * view's TagClick methods.
     */
    public TagSelectingTextview mTagTextView = new TagSelectingTextview();
    public ProgressBar progressUploading;

    /**
     * Callbacks to the list owner. onFinishedAnimatedGif fires from stopAnimating, both after a
     * stop tap and after the library reports the end of playback.
     */
    public interface CommentItemListener {
        void onFinishedAnimatedGif();
        void onTagClicked(String item);
        void onUserClicked(String item);
    }

    /**
     * Inflation constructor; the view fields stay null until onFinishInflate binds them.
     */
    public CommentListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Forwards a tapped tag span as a String; the tap is ignored when no listener is set.
     */
    @Override
    public void clickedTag(CharSequence itemTag) {
        if(listener != null){
            listener.onTagClicked(itemTag.toString());
        }
    }

    /**
     * Forwards a tapped user-name span in the same way.
     */
    @Override
    public void clickedUser(CharSequence name) {
        if(listener != null){
            listener.onUserClicked(name.toString());
        }
    }

    /**
     * Hides every optional part so a reused row starts blank before a setComment variant reveals
     * its own parts. Each part is null-checked except iconVideoPlay, which the layout must supply.
     * When imageFrame exists, it is hidden instead of image.
     */
    public void initElementVisibility(){
        if(message != null)
            message.setVisibility(GONE);
        if(imageFrame != null)
            imageFrame.setVisibility(GONE);
        else if(image != null)
            image.setVisibility(GONE);
        if(textCaption != null)
            textCaption.setVisibility(GONE);
        if(progressUploading != null)
            progressUploading.setVisibility(GONE);
        iconVideoPlay.setVisibility(GONE);
        if(labelMediaSize != null)
            labelMediaSize.setVisibility(GONE);
    }

    /**
     * Makes the image fill its parent and lets the wrapper and message wrap their content,
     * replacing the fixed sizes the setComment overloads apply.
     */
    public void initLayoutParam() {
        RelativeLayout.LayoutParams cardParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

        image.setLayoutParams(cardParams);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        messageWrapper.setLayoutParams(layoutParams);


        layoutParams =
                new LinearLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        message.setLayoutParams(layoutParams);
    }

    /**
     * Still bitmaps keep the 3:4 ratio. Any other drawable is cast to GifDrawable and shown as its frame 0
     * until tapped. width and height are the source size, used to scale the height to the card
     * width.
     */
    public void setComment(Drawable comment, String gifID, int width, int height) {

        // The card is 70% of the screen width, floored: on a 1080 px wide screen that is 756 px.
        float maxContainerWidth = (float) Math.floor(getResources().getDisplayMetrics().widthPixels * 0.7f);

        int cardWidth = (int) maxContainerWidth;

        // Still-bitmap path: clears all GIF state so onClick stops treating image taps as play
        // toggles.
        if(comment instanceof BitmapDrawable) {
            gifDrawable = null;
            this.gifID = null;
            gifAnimating = false;
            image.set34Ratio(true);
            image.setImageDrawable(comment);
        } else {

            // Any drawable that is not a BitmapDrawable is cast here. A null comment passes the
            // cast and skips the block below, leaving gifDrawable null.
            gifDrawable = (GifDrawable) comment;
            this.gifID = gifID;

            if(gifDrawable != null) {

                image.set34Ratio(false);

                gifDrawable.setLoopCount(3);

                // The listener receives an int from the library; when it equals 2, the view
                // reverts to frame 0 through stopAnimating, which also notifies the listener.
                gifDrawable.addAnimationListener(state -> {
                    if(state == 2)
                        stopAnimating();
                });

                // Shows frame 0 as a still bitmap so nothing plays until a tap calls
                // startAnimating; the ratio stays 1 if the frame comes back null.
                Bitmap bM = gifDrawable.seekToFrameAndGet(0);
                image.setImageDrawable(new BitmapDrawable(getResources(), bM));
                float ratio = 1.0f;
                if(bM != null) {
                    ratio = (float) bM.getWidth() / (bM.getHeight() * 1.0f);
                }

                // Portrait frames narrow the card: a 300x400 frame gives a ratio of 0.75, so a 756
                // px card becomes floor(756 x 0.75) = 567 px. Landscape and square frames keep the
                // full width.
                if(ratio < 1.0f)
                    cardWidth = (int)  Math.floor(cardWidth * ratio);
            }
        }

        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Both the GIF and the bitmap paths get icon_gif_play here whenever the icon view exists.
        if(iconVideoPlay != null){
            iconVideoPlay.setImageDrawable(getResources().getDrawable(R.drawable.icon_gif_play));
            iconVideoPlay.setVisibility(VISIBLE);
        }

        // Height follows the source aspect at the card width. A 300x400 source on a 567 px card
        // scales by 1.89, giving a height of 756. width is the divisor, so it must be the source
        // width in the same units as height.
        if(comment != null) {
            ViewGroup.LayoutParams params = image.getLayoutParams();
            float ratio = (float) cardWidth / (float) width;
            params.width = cardWidth;
            params.height = (int) ((float)height * ratio);
            image.setLayoutParams(params);
        }

        // The wrapper loses its background and takes the card width so it fits the media exactly.
        messageWrapper.setBackground(null);

        LayoutParams containerParams = new LayoutParams(cardWidth, LayoutParams.WRAP_CONTENT);

        messageWrapper.setLayoutParams(containerParams);

        if(comment instanceof AnimationDrawable) {
            removeOldAnimationCallback();
            postNewAnimationCallback(comment);
        }

        if(imageFrame != null)
            imageFrame.setVisibility(VISIBLE);
        if(image != null)
            image.setVisibility(VISIBLE);
    }

    /**
     * Reports whether the live GIF, rather than its still frame, is currently in the image.
     */
    public boolean isAnimating() {
        return gifAnimating;
    }

    /**
     * Swaps the still frame for the GifDrawable drawable itself and hides the play icon. Does nothing
     * until setComment has supplied a GifDrawable.
     */
    public void startAnimating() {
        // reset restarts playback from the first frame, so each tap replays from the beginning
        // instead of resuming.
        if (gifDrawable != null) {
            gifDrawable.reset();
            image.setImageDrawable(gifDrawable);
            iconVideoPlay.setVisibility(View.GONE);
            gifAnimating = true;
        }
    }

    /**
     * Reverses startAnimating: puts frame 0 back as a bitmap, shows the play icon and notifies the
     * listener. It runs on a stop tap and from the listener registered in setComment.
     */
    public void stopAnimating() {
        if (gifDrawable != null) {
            Bitmap bm = gifDrawable.seekToFrameAndGet(0);
            image.setImageDrawable(new BitmapDrawable(getResources(), bm));
            iconVideoPlay.setVisibility(View.VISIBLE);
            gifAnimating = false;

            if (listener != null) {
                listener.onFinishedAnimatedGif();
            }
        }
    }

    /**
     * Media overload for non-GIF content. file_type 3 fixes a square size chosen by chatType,
     * types 1 and 2 scale a bitmap to the card width, and type 2 also shows icon_video_play and
     * the size label. GIF state is always cleared at the end, so image taps go straight to
     * clickListener.
     */
    public void setComment(Drawable comment, int file_type, int chatType) {

        image.setImageDrawable(comment);

        if(file_type == 3){
            // Converts dp to px with rounding: 135 dp at density 2.0 is (int)(270 + 0.5) = 270 px.
            // chatType 0 uses 135 dp and any other value uses 120 dp; both pin the image to the
            // parent's left and bottom.
            float scale = this.context.getResources().getDisplayMetrics().density;
            if(chatType == 0){
                int width = (int) (135 * scale + 0.5f);
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(width, width);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                image.setLayoutParams(layoutParams);
            }else{
                int width = (int) (120 * scale + 0.5f);
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(width, width);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                image.setLayoutParams(layoutParams);
            }
        }

        float maxContainerWidth = (float) Math.floor(getResources().getDisplayMetrics().widthPixels * 0.7f);

        int cardWidth = (int) maxContainerWidth;

        // Types 1 and 2 need a BitmapDrawable, because the cast below throws for anything else.
        if(file_type == 1
                || file_type == 2){
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap bM = ((BitmapDrawable) comment).getBitmap();
            if(bM != null) {
                // A 1000x500 bitmap on a 756 px card scales by 0.756 to a height of 378 px;
                // CENTER_CROP fills that box without distorting the image.
                float ratio = cardWidth / (float) bM.getWidth();
                int newHeight = (int) (bM.getHeight() * ratio);
                ViewGroup.LayoutParams params = image.getLayoutParams();
                params.width = cardWidth;
                params.height = newHeight;
                image.setLayoutParams(params);
            }
        }

        // labelMediaSize is made visible here without text, so setMediaSize must follow to fill it
        // or hide it.
        if(file_type == 2){
            iconVideoPlay.setVisibility(VISIBLE);
            iconVideoPlay.setImageDrawable(getResources().getDrawable(R.drawable.icon_video_play));
            labelMediaSize.setVisibility(VISIBLE);
        }

        messageWrapper.setBackground(null);

        LayoutParams containerParams = new LayoutParams(cardWidth, LayoutParams.WRAP_CONTENT);

        messageWrapper.setLayoutParams(containerParams);

        // Posts the drawable's start to message's queue, cancelling any previous pending start
        // first so only the newest one remains.
        if(comment instanceof AnimationDrawable) {
            removeOldAnimationCallback();
            postNewAnimationCallback(comment);
        }

        if(imageFrame != null)
            imageFrame.setVisibility(VISIBLE);
        if(image != null)
            image.setVisibility(VISIBLE);
        gifID = null;
        gifAnimating = false;
    }

    public void setCommentId(int id) {

    }

    /**
     * Stores the list position on both clickable views so clickListener can tell which row was
     * tapped from the View it receives.
     */
    public void setCommentTag(int position) {
        message.setTag(position);
        image.setTag(position);
    }

    /**
     * Text overload: hides all media parts first, then picks one of three renderings. Null or
     * empty text is set as it is. Text with emoji is emojified, and a single emoji character gets
     * a fixed 75 dp box with a 50 dp right margin. All other text gets clickable tag and user
     * spans.
     */
    public void setComment(String comment) {
        initElementVisibility();
        messageWrapper.setVisibility(VISIBLE);

        LinearLayout.LayoutParams containerParams =
                new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);

        containerParams.setMargins(UtilDisplay.dp2px(10, context), UtilDisplay.dp2px(5, context),
                UtilDisplay.dp2px(10, context), UtilDisplay.dp2px(5, context));

        if(comment == null || comment.isEmpty()){
            message.setText(comment);
            message.setLayoutParams(containerParams);
        }else if(Emoji.containsEmoji(comment)){
            if(Emoji.isEmojiCharacter(this.getContext(), comment)){
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(
                                UtilDisplay.dp2px(75, context),
                                UtilDisplay.dp2px(75, context));
                params.setMargins(UtilDisplay.dp2px(10, context), UtilDisplay.dp2px(5, context),
                        UtilDisplay.dp2px(50, context), UtilDisplay.dp2px(5, context));
                message.setText(Emoji.emojifyWithContainerWidthForOnlyOneEmoji(this.getContext(), new SpannableStringBuilder(comment), params.width));
                message.setLayoutParams(params);
            }else{
                message.setText(Emoji.emojify(this.getContext(), comment));
                message.setLayoutParams(containerParams);
            }
        }else{
            // LinkMovementMethod lets the clickable spans receive taps and call back into
            // clickedTag or clickedUser.
            message.setMovementMethod(LinkMovementMethod.getInstance());
            message.setText((mTagTextView.addClickablePart(
                    String.valueOf(Emoji.emojify(this.getContext(), comment))
                    , this, 1, "#5BCFF2")), TextView.BufferType.SPANNABLE);
            message.setLayoutParams(containerParams);
        }

        // Gives the wrapper wrap-content size with a 15 dp bottom gap, replacing the card-width
        // params a media overload may have left on a reused row.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(UtilDisplay.dp2px(0, context), UtilDisplay.dp2px(0, context),
                UtilDisplay.dp2px(0, context), UtilDisplay.dp2px(15, context));
        messageWrapper.setLayoutParams(layoutParams);

        message.setVisibility(VISIBLE);

        // Clearing gifID stops image taps on a reused row from being treated as GIF toggles.
        gifID = null;
        gifAnimating = false;
    }

    /**
     * Zero or negative sizes hide the label; positive sizes are formatted by FileUtils.
     */
    public void setMediaSize(long size) {

        if(labelMediaSize != null){
            if(size > 0) {
                labelMediaSize.setVisibility(VISIBLE);
                labelMediaSize.setText(FileUtils.getFileSizeWithFormat(size));
            }else
                labelMediaSize.setVisibility(GONE);
        }
    }

    /**
     * Routes message and image clicks through onClick rather than straight to clickListener, so
     * GIF taps can be intercepted.
     */
    public void setOnCommentClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        message.setOnClickListener(this);
        image.setOnClickListener(this);
    }

    /**
     * Image taps on a GIF row toggle playback. A tap while playing reaches clickListener and then
     * stops playback; a tap on the still frame only starts playback and is not forwarded. All
     * other taps go straight to clickListener, and nothing happens when it is unset.
     */
    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            if ((v instanceof AspectRatioImageView) && gifID != null) {
                if (isAnimating()) {
                    clickListener.onClick(v);
                    stopAnimating();
                } else {
                    startAnimating();
                }
            } else {
                clickListener.onClick(v);
            }
        }
    }

    /**
     * Null or empty text hides the caption.
     */
    public void setTextCaption(String text){

        if (text != null && text.length() != 0) {

            textCaption.setVisibility(VISIBLE);
            textCaption.setText(text);

            textCaption.setClickable(false);
        }else
            textCaption.setVisibility(GONE);
    }

    public void setTimestamp(String dateTime) {
        timestamp.setText(dateTime);
    }

    /**
     * Binds the children by id and bounds the message width by the screen width: on a 1080 px
     * screen the minimum is floor(345.6) = 345 px and the maximum is 972 px.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        message = (TextView) findViewById(R.id.message);
        image = (AspectRatioImageView) findViewById(R.id.image);
        messageWrapper = (LinearLayout) findViewById(R.id.message_wrapper);
        timestamp = (TextView) findViewById(R.id.timestamp);
        textCaption = (TextView) findViewById(R.id.photo_comment);
        iconVideoPlay = (ImageView) findViewById(R.id.icon_video_play);
        imageFrame = (LinearLayout) findViewById(R.id.imageFrame);
        labelMediaSize = (TextView) findViewById(R.id.media_size);
        progressUploading = (ProgressBar) findViewById(R.id.uploading_progress);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int min = (int) Math.floor(metrics.widthPixels * 0.32f);
        int max = (int) Math.floor(metrics.widthPixels * 0.9f);
        message.setMinWidth(min);
        message.setMaxWidth(max);

        // 3:4 is the default. Only setComment with a GifDrawable drawable turns it off.
        image.set34Ratio(true);

        setOrientation(LinearLayout.VERTICAL);

        // Shared by the wrapper and the message. It acts only while the message is visible,
        // restores full opacity on down, up and cancel, and returns false so click handling still
        // receives the event.
        OnTouchListener pressHandler = (v, event) -> {
            if (message.getVisibility() == View.VISIBLE) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        messageWrapper.setAlpha(1.0f);

                    } catch (Exception e) {

                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    try {
                        messageWrapper.setAlpha(1.0f);

                    } catch (Exception e) {

                    }
                }
            }
            return false;
        };

        messageWrapper.setOnTouchListener(pressHandler);
        message.setOnTouchListener(pressHandler);
    }

    /**
     * Cancels on message because that is the view postNewAnimationCallback posts to.
     */
    public final void removeOldAnimationCallback() {
        if (animation != null) {
            message.removeCallbacks(animation);
        }
    }

    /**
     * comment must be an AnimationDrawable or the cast throws; callers check with instanceof
     * first.
     */
    public final void postNewAnimationCallback(Drawable comment) {
        AnimationDrawable frameAnimation = (AnimationDrawable) comment;
        // Start the frame animation from the message view's queue
        Runnable run = frameAnimation::start;

        animation = run;
        message.post(run);
    }

    public void setType(int type) {

    }

}
