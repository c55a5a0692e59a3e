package com.quametro.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.quametro.models.Mention;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the #tags (and, in chats and comments, the @names) of a text into coloured clickable
 * spans that report the tapped tag or user to a TagClick. The text view must use
 * LinkMovementMethod for the taps to arrive.
 */
public class TagSelectingTextview {

    /** Mode of a post text: only #tags are clickable. */
    public static final int MODE_POST = 0;
    /** Mode of a chat message or comment: #tags and @names are clickable. */
    public static final int MODE_CHAT = 1;

    private static final Pattern TAG = Pattern.compile("#[\\p{L}\\p{N}_]+");
    private static final Pattern USER = Pattern.compile("@[\\p{L}\\p{N}_.]+");

    public CharSequence addClickablePart(String text, TagClick listener, int mode, String color) {
        SpannableString spannable = new SpannableString(text);
        int spanColor = Color.parseColor(color);
        Matcher tags = TAG.matcher(text);
        while (tags.find()) {
            spannable.setSpan(new TagSpan(listener, tags.group(), false, spanColor),
                    tags.start(), tags.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (mode == MODE_CHAT) {
            Matcher users = USER.matcher(text);
            while (users.find()) {
                spannable.setSpan(new TagSpan(listener, users.group().substring(1), true, spanColor),
                        users.start(), users.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /**
     * As addClickablePart, and each stored mention (a begin/end character range of the text)
     * reports its user id.
     */
    public CharSequence addClickablePartWithMention(Context context, String text, List<Mention> mentions,
                                                    TagClick listener, int mode, String color) {
        SpannableString spannable = new SpannableString(addClickablePart(text, listener, mode, color));
        int spanColor = Color.parseColor(color);
        for (Mention mention : mentions) {
            try {
                int begin = Integer.parseInt(mention.begin);
                int end = Integer.parseInt(mention.end);
                if (begin >= 0 && begin < end && end <= text.length()) {
                    spannable.setSpan(new TagSpan(listener, mention.userId, true, spanColor),
                            begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return spannable;
    }

    private static class TagSpan extends ClickableSpan {
        private final TagClick listener;
        private final String value;
        private final boolean user;
        private final int color;

        TagSpan(TagClick listener, String value, boolean user, int color) {
            this.listener = listener;
            this.value = value;
            this.user = user;
            this.color = color;
        }

        @Override
        public void onClick(View widget) {
            if (listener == null) {
                return;
            }
            if (user) {
                listener.clickedUser(value);
            } else {
                listener.clickedTag(value);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(false);
        }
    }
}
