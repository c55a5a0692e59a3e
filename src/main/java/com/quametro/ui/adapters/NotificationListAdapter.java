/*
 * Binds notification records to swipeable rows that reveal hide and more actions, turning parts of
 * each message into tappable spans. generateView inflates a row and stores a ViewHolder as its
 * tag, and fillValues reads that tag back to fill the avatar, text, time and background for a
 * position. getNotificationString builds the styled text, and getTagSpannableString adds hashtag
 * spans to that same builder. A custom touch listener routes taps to those spans. Each user action
 * goes to the optional listener field, which may stay null.
 */
package com.quametro.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.quametro.R;
import com.quametro.api.domain.Notification;
import com.quametro.manager.NotificationManager;
import com.quametro.manager.YabbManager;
import com.quametro.util.DateTimeUtils;
import com.quametro.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationListAdapter extends BaseSwipeAdapter {
    public Context mContext;
    public ArrayList<Notification> mNotificationList;
    public final LayoutInflater mInflater;
    /**
     * Receives avatar, name, tag, hide and more callbacks. Every call site checks it for null, so
     * leaving it unset just makes those taps do nothing.
     */
    public NotificationListAdapterListener listener;

    public NotificationListAdapter(Context context, ArrayList<Notification> notificationList) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mNotificationList = notificationList;
    }

    @Override
    public int getCount() {
        return mNotificationList.size();
    }

    @Override
    public Object getItem(int position) {
        return mNotificationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.list_item_notification, null);
        // Only a rightward swipe opens the row; the other three directions stay disabled.
        SwipeLayout swipeLayout = (SwipeLayout)v.findViewById(getSwipeLayoutResourceId(position));
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);

        ViewHolder viewHolder = new ViewHolder(v);
        // fillValues casts this tag back to a ViewHolder, so a row must carry it before it is
        // bound.
        v.setTag(viewHolder);
        return v;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void fillValues(int position, View convertView) {
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        Notification notification = mNotificationList.get(position);
        // Clearing any pending load and the old bitmap first keeps a reused row from showing the
        // previous notification's avatar, including when this notification has no image.
        Glide.with(mContext).clear(viewHolder.notifImageView);
        viewHolder.notifImageView.setImageBitmap(null);
        if (StringUtils.isNotEmpty(notification.objectImage)) {
            String avatarUrl = !notification.objectImage.contains("http://") && !notification.objectImage.contains("https://")
                    ? "https://" + notification.objectImage : notification.objectImage;
            // Images are downscaled to 120x120 and center-cropped, with the empty avatar shown
            // until the load finishes.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.empty_avatar)
                    .skipMemoryCache(false)
                    .override(120, 120)
                    .centerCrop()
                    .dontAnimate();

            try {
                Glide.with(mContext).load(avatarUrl).apply(options).into(viewHolder.notifImageView);
            } catch (RuntimeException e) {
            }
        }

        SpannableStringBuilder notificationText = getNotificationString(notification);

        viewHolder.notifTextTextView.setText(notificationText);
        // The touch point is mapped to a character offset, and any clickable span there gets the
        // tap. Touches that miss a span return false, so the swipe layout can still handle them.
        viewHolder.notifTextTextView.setOnTouchListener((v, e) -> {
            TextView widget = (TextView) v;
            // Wraps the displayed text so getSpans can search the spans set in
            // getNotificationString.
            Spannable buffer = Spannable.Factory.getInstance().newSpannable(widget.getText());
            int action = e.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) e.getX();
                int y = (int) e.getY();

                // Converts view coordinates to layout coordinates by removing padding, then adding
                // the scroll offset. For example, a touch at x=50 with 16 px left padding and no
                // scroll maps to x=34.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // A zero-width query returns the spans covering this offset; when spans overlap,
                // only the first one is used.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    // DOWN on a span is consumed without acting so the matching UP arrives here;
                    // the click fires only on UP.
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    }
                    return true;
                } else {
                    return false;
                }

            }

            return false;
        });

        viewHolder.notifImageView.setOnClickListener(v -> {
            if (listener != null)
                listener.onAvatarClicked(notification);
        });

        viewHolder.notifTimeStampTextView.setText(DateTimeUtils.timeAgo(notification.dateTimeStamp));
        viewHolder.relativeLayoutHide.setOnClickListener(v -> {
            if (listener != null)
                listener.onHideButtonClicked(notification);
        });

        // Rows with objectType 3 or 4 hide the more button. Both branches are needed because views
        // are reused and would otherwise keep the last visibility.
        if (notification.objectType == 3 ||
                notification.objectType == 4) {
            viewHolder.relativeLayoutMore.setVisibility(View.GONE);
        } else {
            viewHolder.relativeLayoutMore.setVisibility(View.VISIBLE);
        }

        viewHolder.relativeLayoutMore.setOnClickListener(v -> {
            if (listener != null)
                listener.onMoreButtonClicked(notification);
        });

        // Notifications newer than the last seen one are highlighted
        int notifId = 0;
        // A null or empty id stays 0, so such rows are highlighted only if the stored last id is
        // below zero.
        if (notification.notifId != null && !notification.notifId.isEmpty())
            notifId = Integer.parseInt(notification.notifId);

        if (notifId > NotificationManager.getInstance(mContext).getLastNotificationId()) {
            // The highlight color follows dark mode. The transparent branch resets reused rows so
            // an old highlight does not carry over.
            if (YabbManager.getInstance().isDarkMode(mContext))
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.surface));
            else
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.light_gray));
        } else {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are never enabled as list items; all interaction goes through the listeners set on
        // child views.
        return false;
    }

    /**
     * Builds the row text from notification.text. The second comma-separated field becomes a bold
     * clickable name, and for objectType 4 the text after "followed" does too. Quoted objectText
     * is then appended, and hashtags are styled last.
     */
    public final SpannableStringBuilder getNotificationString(Notification notification) {
        String userName = "";
        String message = notification.text;

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(message);
        // Needs at least three fields. For "a,bob,liked" the fields are a, bob and liked, so the
        // span runs from 2 to 5 and covers bob. The commas stay in the shown text.
        String[] name_message = message.split(",");
        if (name_message.length > 2) {
            userName = name_message.clone()[1];
            // The +1 skips the comma that ends the first field.
            int startSpanText = name_message[0].length() + 1;
            final String strUserName = userName;
            int endSpanText = startSpanText + userName.length();

            spannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null)
                        listener.onUserNameClicked(notification, strUserName);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setFakeBoldText(true);
                    ds.setUnderlineText(false);
                    if (YabbManager.getInstance().isDarkMode(mContext)) {
                        ds.setColor(mContext.getResources().getColor(R.color.white));
                    } else {
                        ds.setColor(Color.BLACK);
                    }
                }
            }, startSpanText, endSpanText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            if (notification.objectType == 4) {
                // For "x,bob,followed al" the split gives "x,bob," and " al". The span then runs
                // from 14 to 17 and covers " al", including its leading space.
                String[] name_follow = message.split("followed");
                if (name_follow.length > 1) {
                    final String strUserName2 = name_follow.clone()[1];
                    // 10 - 2 is the 8 characters of "followed", so the second name span starts
                    // right after that word.
                    int start2 = 10 - 2 + name_follow[0].length();
                    int end2 = start2 + strUserName2.length();
                    spannableStringBuilder.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null)
                                listener.onUserNameClicked(notification, strUserName2);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setFakeBoldText(true);
                            ds.setUnderlineText(false);
                            if (YabbManager.getInstance().isDarkMode(mContext)) {
                                ds.setColor(mContext.getResources().getColor(R.color.white));
                            } else {
                                ds.setColor(Color.BLACK);
                            }
                        }
                    }, start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        if (StringUtils.isNotEmpty(notification.objectText)) {
            // This is appended after the name spans are set, and exclusive spans do not grow, so
            // the quoted text stays plain unless it holds hashtags.
            spannableStringBuilder.append(String.format(" \"%s\"", notification.objectText));
        }

        // Runs last so hashtags inside the appended objectText are linked as well.
        spannableStringBuilder = getTagSpannableString(spannableStringBuilder, "#5BCFF2");

        return spannableStringBuilder;
    }

    /**
     * Marks every # followed by letters, digits, underscores or hyphens as a clickable span in the
     * given color. It changes the passed builder in place and returns that same object.
     */
    public final SpannableStringBuilder getTagSpannableString(SpannableStringBuilder spannableStringBuilder, String color) {
        SpannableStringBuilder output = spannableStringBuilder;

        String text = spannableStringBuilder.toString();

        final String tagPatternString = "(#[a-zA-Z0-9_-]+)";
        final Pattern tagPattern = Pattern.compile(tagPatternString);

        Matcher matcher = tagPattern.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            // Captured per match so each span reports its own tag, leading # included.
            final CharSequence tag = text.subSequence(start, end);

            output.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null)
                        listener.onTagClicked(tag.toString());
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // The color string is parsed on every draw. super is not called, so only the
                    // color and underline are set here.
                    ds.setColor(Color.parseColor(color));
                    ds.setUnderlineText(false);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return output;
    }

    /**
     * Holds the row's child views, looked up once when generateView inflates the row.
     */
    public static class ViewHolder {
        public CircleImageView notifImageView;
        public TextView notifTextTextView;
        public TextView notifTimeStampTextView;
        public RelativeLayout relativeLayoutHide;
        public RelativeLayout relativeLayoutMore;

        public ViewHolder(View v) {
            notifImageView = (CircleImageView) v.findViewById(R.id.imageview_notif);
            notifTextTextView = (TextView) v.findViewById(R.id.textview_notif);
            notifTimeStampTextView = (TextView) v.findViewById(R.id.textview_timstamp);
            relativeLayoutHide = (RelativeLayout) v.findViewById(R.id.relativelayout_hide);
            relativeLayoutMore = (RelativeLayout) v.findViewById(R.id.relativelayout_more);
        }
    }

    public interface NotificationListAdapterListener {
        void onTagClicked(String tagName);

        /**
         * Receives the name text cut from the message, not a separate identifier.
         */
        void onUserNameClicked(Notification notification, String userID);

        void onHideButtonClicked(Notification notification);

        void onMoreButtonClicked(Notification notification);

        void onAvatarClicked(Notification notification);
    }
}
