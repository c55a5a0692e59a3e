/*
 * Static helpers for text and display in a chat app. They split full names into a first part and a
 * last part and style or initial them, turn the distance from the device's stored location into
 * localized labels, and measure text height. They also join values, rewrite @mentions into display
 * names, and pick a file-type glyph and colour. getSpannableString and getFirstCharForLastName
 * both build on getSplitNames. getDistance reads the position held by LocationService and passes
 * the metres to one of the two distance formatters.
 */
package com.quametro.util;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.LocationService;
import com.quametro.models.Mention;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.widget.CustomTypefaceSpan;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StringUtils {

    /**
     * Null, blank, whitespace-only and the literal "null" in any case all count as empty, so "  "
     * and "NULL" both return true.
     */
    public static boolean isEmpty(final String str) {
        return !isNotEmpty(str);
    }

    public static boolean isNotEmpty(final String string) {
        return (string != null && (string.trim().length() > 0) && !string.equalsIgnoreCase("null"));
    }

    /**
     * Only the first character is upper-cased and the rest is kept as is, so "mARY" becomes "MARY"
     * while "ann lee" becomes "Ann lee"; null or "" gives "".
     */
    public static String firstCapitalName(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        StringBuilder sb = new StringBuilder(str);
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        return sb.toString();
    }

    /**
     * Returns {firstPart, lastPart} after splitting on single spaces; a last token starting with
     * "(" is treated as an organization tag and joined with the token before it. Example: "Ann Lee
     * (Acme)" gives {"Ann", "Lee (Acme)"}, "Ann Lee" gives {"Ann", "Lee"}, and a single word "Ann"
     * gives {"", "Ann"}.
     */
    public static String[] getSplitNames(String string) {
        String space = " ";

        String text = string.trim();
        String[] strings = text.split(space);
        String lastName = strings[strings.length - 1];

        boolean lastNameIsAnOrganization = false;
        if (lastName.startsWith("(")) {
            if (strings.length > 1) {
                lastName = String.format("%s %s", strings[strings.length - 2], strings[strings.length - 1]);
            }
            lastNameIsAnOrganization = true;
        }

        StringBuilder firstNameBuilder = new StringBuilder();
        // Two tokens belong to the last part when an organization tag is present, so that many are
        // held back from the first part.
        int splitLength = lastNameIsAnOrganization ? 2 : 1;
        // With only one token, or one word plus a tag, the first part stays "".
        if (strings.length > splitLength) {
            for (int i = 0; i < strings.length - splitLength; i++) {
                firstNameBuilder.append(space);
                firstNameBuilder.append(strings[i]);
            }
            // Each token was appended with a leading space, so trimming drops the one before the
            // first token.
            firstNameBuilder = new StringBuilder(firstNameBuilder.toString().trim());
        }

        return new String[]{firstNameBuilder.toString(), lastName};
    }

    /**
     * Renders the first part of a name in the regular face and the last part in bold, using the
     * split from getSplitNames on the trimmed text.
     */
    public static SpannableString getSpannableString(String string) {
        if (isEmpty(string)) {
            return new SpannableString("");
        }
        String text = string.trim();
        SpannableString name = new SpannableString(text);

        String[] names = getSplitNames(text);
        Typeface typeMedium = Typeface.defaultFromStyle(Typeface.BOLD);
        Typeface typeRegular = Typeface.defaultFromStyle(Typeface.NORMAL);
        CustomTypefaceSpan sfm = new CustomTypefaceSpan("Sans-serif", typeMedium);
        CustomTypefaceSpan sfr = new CustomTypefaceSpan("Sans-serif", typeRegular);

        if (isNotEmpty(names[0])) {
            name.setSpan(sfr, 0, names[0].length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // The bold span starts one past the first part so the separating space is skipped. For
            // "John Smith", 0 to 4 is regular and 5 to 10 is bold.
            name.setSpan(sfm, names[0].length() + 1, name.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            // With no first part the whole text is the last part and is all bold.
            name.setSpan(sfm, 0, name.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return name;
    }

    /**
     * Picks the initial shown for a contact: the first letter or digit of the upper-cased last
     * part. "Ann Lee (Acme)" gives 'L', and "(Acme)" skips the parenthesis and gives 'A'.
     */
    public static char getFirstCharForLastName(String name) {

        String[] names = getSplitNames(name);
        String lastName = names[1].toUpperCase(Locale.getDefault()).trim();

        for (int i = 0; i < lastName.length(); i++) {
            char ch = lastName.charAt(i);
            if (!Character.isWhitespace(ch) && Character.isLetterOrDigit(ch)) {
                return ch;
            }
        }

        // Char 0 means the last part held no letter or digit, for example "()".
        return 0;
    }

    /**
     * Measures the straight-line metres from the device position held by LocationService to the
     * given point. A short name picks the "away" labels and otherwise the "within" labels. Returns
     * null when no device position is known yet.
     */
    public static String getDistance(final Context context, double lat, double lng, boolean isShortName) {

        LatLng myLocation = LocationService.getInstance().getMyLocation();
        if (myLocation != null) {
            double myLatitude = myLocation.latitude;
            double myLongitude = myLocation.longitude;
            Location location1 = new Location("A");
            location1.setLatitude(myLatitude);
            location1.setLongitude(myLongitude);

            Location location2 = new Location("B");
            location2.setLatitude(lat);
            location2.setLongitude(lng);

            float calculatedDistance = location1.distanceTo(location2);
            return isShortName ? String.valueOf(StringUtils.formattedDistance1(context, calculatedDistance))
                    : String.valueOf(StringUtils.formattedDistance(context, calculatedDistance));
        }

        return null;
    }

    /**
     * Maps metres to a bucketed "within" label: under 1 gives "", then under 100, under 500 and
     * under 1000 each get a fixed string, and anything further gets a whole-kilometre count.
     */
    public static String formattedDistance(final Context context, double distance) {

        String distanceStr = "";

        if (distance < 1) {
            return distanceStr;
        } else if (distance < 100) {
            distanceStr = context.getString(R.string.string_within_100m);
        } else if (distance < 500) {
            distanceStr = context.getString(R.string.string_within_500m);
        } else if (distance < 1000) {
            distanceStr = context.getString(R.string.string_within_1km);
        } else {
            // The cast applies to distance before the division, so whole metres are
            // integer-divided and round down: 2500.7 becomes 2500 / 1000 = 2.
            int distanceInt = (int) distance / 1000;
            distanceStr = String.format(context.getString(R.string.string_within_km), distanceInt);
        }

        return distanceStr;
    }

    /**
     * Same buckets and kilometre rounding as formattedDistance, but with the "away" string
     * resources used for short labels.
     */
    public static String formattedDistance1(final Context context, double distance) {

        String distanceStr = "";

        if (distance < 1) {
            return distanceStr;
        } else if (distance < 100) {
            distanceStr = context.getString(R.string.string_100m_away);
        } else if (distance < 500) {
            distanceStr = context.getString(R.string.string_500m_away);
        } else if (distance < 1000) {
            distanceStr = context.getString(R.string.string_1km_away);
        } else {
            int distanceInt = (int) distance / 1000;
            distanceStr = String.format(context.getString(R.string.string_km_away), distanceInt);
        }

        return distanceStr;
    }

    /**
     * Lays out a detached TextView at the given pixel text size, capped at deviceWidth and with
     * unbounded height, and returns the height the wrapped text needs without adding any view to
     * the screen.
     */
    public static int getHeight(Context context, String text, int textSize, int deviceWidth) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec, heightMeasureSpec);

        return textView.getMeasuredHeight();
    }

    /**
     * Null-aware inequality: exactly one null gives true, both null gives false, and two non-null
     * strings compare with equals.
     */
    public static boolean areDifferent(String str1, String str2) {
        return (str1 == null ^ str2 == null) || (str1 != null && !str1.equals(str2));
    }

    /**
     * Puts the delimiter between elements only, so {1, 2, 3} with "," gives "1,2,3" and an empty
     * array gives "".
     */
    public static String join(String delimiter, long[] array) {
        int len = array.length - 1;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i <= len; i++) {
            b.append(array[i]);
            if (i != len) {
                b.append(delimiter);
            }
        }
        return b.toString();
    }

    /**
     * Null elements are skipped along with empty ones, so ["a", null, "", "b"] joined on "," gives
     * "a,b".
     */
    public static String join(final String on, final Collection<String> strings) {
        StringBuilder buffer = new StringBuilder();
        Iterator<String> iterator = strings.iterator();
        // The delimiter follows only a non-empty element; empty elements are skipped
        boolean appended = false;
        while (iterator.hasNext()) {
            String str = iterator.next();
            if (str == null || str.length() <= 0) {
                continue;
            }
            if (appended) {
                buffer.append(on);
            }
            buffer.append(str);
            appended = true;
        }
        return buffer.toString();
    }

    public static Map<String, Map<String, String>> parsedMentionString(Context context, String message, List<Mention> mentions) {
        Map<String, Map<String, String>> result = new HashMap<>();
        Map<String, String> mentionDict = new HashMap<>();
        Map<String, String> messageDict = new HashMap<>();

        String userId = User.get().getId();
        String newMessageText = message;
        for (Mention mention : mentions) {
            String mentionedUserId = mention.userId;
            // Offsets are read as decimal strings and always cut the original message, not the
            // rewritten text, so earlier replacements never shift later mentions.
            int beginIndex = Integer.parseInt(mention.begin);
            int endIndex = Integer.parseInt(mention.end);
            boolean isMe = mentionedUserId.equals(userId);

            try {
                if (isMe) {
                    String nickName = JabberLayer.getInstance().getMyNickName();
                    if (!TextUtils.isEmpty(nickName)) {
                        String string = String.format(Locale.getDefault(), "@%s", message.substring(beginIndex, endIndex));
                        // replace changes every occurrence, so after the first mention of a name
                        // is rewritten, later mentions of that same "@name" no longer match and
                        // are passed over.
                        if (newMessageText.contains(string)) {
                            String replaceString = String.format(Locale.getDefault(), "@%s", nickName);
                            newMessageText = newMessageText.replace(string, replaceString);
                            // Only the first replacement recorded for each user id is kept.
                            if (mentionDict.get(userId) == null) {
                                mentionDict.put(userId, replaceString);
                            }
                        }
                    }
                } else {
                    String string = String.format(Locale.getDefault(), "@%s", message.substring(beginIndex, endIndex));
                    if (newMessageText.contains(string)) {
                        // The contact name is looked up through the content resolver and wins over
                        // the chat nickname.
                        String displayName = ChatProviderManager.getFriendNameByPhone(context.getContentResolver(), mentionedUserId);
                        if (TextUtils.isEmpty(displayName)) {
                            displayName = JabberLayer.getInstance().getNickNameByPhone(mentionedUserId);
                        }
                        String replaceString = String.format(Locale.getDefault(), "@%s", displayName);
                        newMessageText = newMessageText.replace(string, replaceString);
                        if (mentionDict.get(mentionedUserId) == null) {
                            mentionDict.put(mentionedUserId, replaceString);
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Skip mentions that cannot be resolved
            }
        }
        messageDict.put("new", newMessageText);
        result.put("mentions", mentionDict);
        result.put("message", messageDict);

        return result;
    }

    /**
     * The extension is whatever follows the last dot and is lower-cased; a name without a dot is
     * used whole. The branches are tested in order and the first match sets the view's colour and
     * glyph text, with a generic file glyph as the fallback.
     */
    public static void setImageForFileType(Context context, TextView textView, String fileName) {

        String fileExtension = fileName.split("\\.")[fileName.split("\\.").length - 1];
        fileExtension = fileExtension.toLowerCase();

        if (fileExtension.equals("xls") || fileExtension.equals("xlsx")) {
            textView.setTextColor(context.getResources().getColor(R.color.file_excel));
            textView.setText(context.getResources().getString(R.string.fa_file_excel_o));
        } else if (fileExtension.equals("doc") || fileExtension.equals("docx")) {
            textView.setTextColor(context.getResources().getColor(R.color.file_word));
            textView.setText(context.getResources().getString(R.string.fa_file_word_o));
        } else if (fileExtension.equals("ppt") || fileExtension.equals("pptx")) {
            textView.setTextColor(context.getResources().getColor(R.color.file_ppt));
            textView.setText(context.getResources().getString(R.string.fa_file_powerpoint_o));
        } else if (fileExtension.equals("pdf")) {
            textView.setTextColor(context.getResources().getColor(R.color.file_pdf));
            textView.setText(context.getResources().getString(R.string.fa_file_pdf_o));
        } else if (containTxtFormat(fileExtension)) {
            textView.setTextColor(context.getResources().getColor(R.color.file_code));
            textView.setText(context.getResources().getString(R.string.fa_file_code_o));
        } else if (fileExtension.equals("zip") || fileExtension.equals("rar") || fileExtension.equals("gz") || fileExtension.equals("7z")) {
            textView.setTextColor(context.getResources().getColor(R.color.file_zip));
            textView.setText(context.getResources().getString(R.string.fa_file_zip_o));
        } else if (fileExtension.equals("txt") || fileExtension.equals("log") || fileExtension.equals("rtf")) {
            textView.setTextColor(context.getResources().getColor(R.color.file_text));
            textView.setText(context.getResources().getString(R.string.fa_file_text_o));
        } else if (fileExtension.equals("png") || fileExtension.equals("jpg") || fileExtension.equals("jpeg") || fileExtension.equals("bmp") || fileExtension.equals("gif")) {
            textView.setTextColor(context.getResources().getColor(R.color.file_default));
            textView.setText(context.getResources().getString(R.string.fa_file_picture_o));
        } else if (fileExtension.equals("mp3") || fileExtension.equals("wav") || fileExtension.equals("m4a") || fileExtension.equals("caf") || fileExtension.equals("flac")) {
            textView.setTextColor(context.getResources().getColor(R.color.file_default));
            textView.setText(context.getResources().getString(R.string.fa_file_audio_o));
        } else if (fileExtension.equals("mp4") || fileExtension.equals("avi") || fileExtension.equals("vob") || fileExtension.equals("mpeg")) {
            textView.setTextColor(context.getResources().getColor(R.color.file_default));
            textView.setText(context.getResources().getString(R.string.fa_file_video_o));
        } else {
            textView.setTextColor(context.getResources().getColor(R.color.file_default));
            textView.setText(context.getResources().getString(R.string.fa_file));
        }
    }

    /**
     * Exact, case-sensitive lookup, so callers pass an already lower-cased extension, as
     * setImageForFileType does.
     */
    public static boolean containTxtFormat(String fileExtension) {

        List<String> array = Arrays.asList("plist", "xml", "html", "htm", "asp", "asa", "aspx", "asax", "shtml", "cpp", "cxx", "c", "h", "rc",
                "pl", "pm", "cgi", "php", "java", "m", "mm", "jsp", "js", "vbs", "vb", "css", "cs", "py", "rb", "erb", "rhtml", "text", "markdown", "md", "json", "ini");
        return array.contains(fileExtension);
    }
}
