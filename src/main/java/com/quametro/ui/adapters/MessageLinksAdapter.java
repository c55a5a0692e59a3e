/*
 * Lists the web links found in message bodies, one item per link rather than per cursor row, under
 * month headers. buildSections walks the whole cursor, fills mObjectList with a LinkMessage for
 * each link, recording the row it came from, and returns the header positions. getItemCount,
 * getItem and the position overrides then index that list instead of the cursor. Selection is kept
 * by message ID, and taps on an item's view-message control go to an OnLinkClickListener set from
 * outside.
 */
package com.quametro.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quametro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageLinksAdapter extends SectionCursorRecyclerViewAdapter<MessageLinksAdapter.ViewHolder> {
    public static Bitmap defaultThumbnailBitmap;
    /**
     * Replaced as a whole by each buildSections run. Its order, not the cursor's, defines item
     * positions, and several entries can point at the same row.
     */
    public ArrayList<LinkMessage> mObjectList = new ArrayList<LinkMessage>();
    public ArrayList<String> mSelectedMessageIDs = new ArrayList<String>();
    public Resources mResources;
    /**
     * May be null; view-message taps are ignored until setOnLinkClickListener is called.
     */
    public OnLinkClickListener mLinkClickListener;

    public MessageLinksAdapter(Context context, RecyclerView recyclerView, Cursor cursor, SectionCursorRecyclerViewAdapter.LoadMoreListener loadMoreListener) {
        super(context, recyclerView, cursor, loadMoreListener);
        mResources = context.getResources();
        if (defaultThumbnailBitmap == null) {
            defaultThumbnailBitmap = BitmapFactory.decodeResource(mResources, R.drawable.unknown_thumb);
        }
    }

    /**
     * Keys are adapter positions. A header goes before the first link of each new section, at that
     * link's index plus the number of headers already placed. With row 0 holding two links in
     * section A and row 1 one link in section B, A lands at 0 and B at 2 + 1 = 3, giving A, link,
     * link, B, link. Rows without links add neither items nor a header.
     */
    @Override
    public SortedMap<Integer, Object> buildSections(Cursor cursor) {
        SortedMap<Integer, Object> sections = new TreeMap<Integer, Object>();
        ArrayList<LinkMessage> tempList = new ArrayList<LinkMessage>();
        int cursorIndex = 0;

        // Reads from wherever the cursor currently sits; rows at or before that position are not
        // visited.
        while (cursor != null && cursor.moveToNext()) {
            Object section = getSectionFromCursor(cursor);
            for (String linkString : getLinksFromCusor(cursor)){
                LinkMessage message = new LinkMessage();
                message.link = linkString;
                message.cursorPosition = cursorIndex;
                tempList.add(message);
                int index = tempList.size() - 1;

                // containsValue compares with Section.equals, so a title already placed is never
                // added again, even if it recurs after another month.
                if (!sections.containsValue(section))
                    sections.put(index + sections.size(), section);
            }
            // Counts cursor rows, not links, so every link from one message records the same
            // cursorPosition.
            cursorIndex += 1;
        }

        mObjectList = tempList;
        return sections;
    }

    public void clearSelections() {
        mSelectedMessageIDs.clear();
        notifyDataSetChanged();
    }

    /**
     * Moves the adapter's shared cursor itself and returns it, so later reads see this link's row.
     * An out-of-range row throws rather than returning a cursor left elsewhere.
     */
    public Cursor getCursor(LinkMessage linkMessage){
        if (getCursor().moveToPosition(linkMessage.cursorPosition))
            return getCursor();
        else
            throw new IllegalStateException("couldn't move cursor to position " + linkMessage.cursorPosition);
    }

    @Override
    public int getCursorPositionWithoutSections(int position) {
        int index = super.getCursorPositionWithoutSections(position);
        LinkMessage linkMessage =  mObjectList.get(index);
        return linkMessage.cursorPosition;
    }

    @Override
    public Object getItem(int position) {
        if (isSection(position))
            return mSections.get(position);
        else {
            int adjustedPosition = super.getCursorPositionWithoutSections(position);
            return mObjectList.get(adjustedPosition);
        }
    }

    @Override
    public int getItemCount() {
        if (mDataValid && hasOpenCursor())
            return mObjectList.size() + mSections.size();
        else
            return 0;
    }

    /**
     * Splits the body on single spaces and tests each whole token, because the pattern is anchored
     * at both ends, so each token adds at most one link. For the body see site.com now the result
     * is site.com, while site.com, with a trailing comma fails to match. A null or empty body
     * gives an empty list.
     */
    public final ArrayList<String> getLinksFromCusor(Cursor cursor) {
        ArrayList<String> links = new ArrayList<>();
        String message = cursor.getString(3);

        if (message != null && message.length() > 0) {
            // Accepts an optional scheme, dot- or dash-joined letter and digit labels, a final
            // label of two to five letters, an optional port of up to five digits and an optional
            // path. Matching ignores case.
            Pattern pattern = Pattern.compile("^((ftp|http|https|gopher|telnet|file|unsure):\\/\\/)?[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,5}(:[0-9]{1,5})?(\\/.*)?$", Pattern.CASE_INSENSITIVE);
            String[] tokens = message.split(" ");

            for (String tmp : tokens) {
                Matcher m = pattern.matcher(tmp);

                while (m.find()) {
                    links.add(m.group(0));
                }
            }
        }

        return links;
    }

    /**
     * Same month bucketing as the gallery adapter; buildSections calls it once for every row it
     * visits.
     */
    @Override
    public Object getSectionFromCursor(Cursor cursor) {
        Section section = null;
        long timestamp = cursor.getLong(7);
        Calendar calendarThisYear = Calendar.getInstance();
        Calendar calendarThisMonth = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        int thisYear = calendarThisYear.get(Calendar.YEAR);
        int thisMonth = calendarThisMonth.get(Calendar.MONTH);
        calendar.setTimeInMillis(timestamp);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        section = new Section(null);

        if (year == thisYear) {
            if (month == thisMonth)
                section.title = getContext().getString(R.string.string_this_month);
            else
                section.title = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        } else {
            section.title = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + year;
        }

        return section;
    }

    /**
     * Returns the live list, so the caller sees later toggles and can change what the next bind
     * shows.
     */
    public ArrayList<String> getSelections() {
        return mSelectedMessageIDs;
    }

    public void setOnLinkClickListener(OnLinkClickListener linkClickListener){
        mLinkClickListener = linkClickListener;
    }

    /**
     * Does not notify the adapter; the caller must refresh the item for its overlay to change.
     */
    public void toggleSelection(String messageID) {
        if (mSelectedMessageIDs.contains(messageID)) {
            mSelectedMessageIDs.remove(messageID);
        } else {
            mSelectedMessageIDs.add(messageID);
        }
    }

    /**
     * Uses the base mapping, not the override above, so the value is an index into mObjectList;
     * messageID is read from the cursor passed in.
     */
    @Override
    public void onBindItemViewHolder(MessageLinksAdapter.ViewHolder viewHolder, Cursor cursor, final int position) {
        int cursorPosition = super.getCursorPositionWithoutSections(position);
        LinkMessage linkMessage  = mObjectList.get(cursorPosition);
        String messageID = cursor.getString(1);
        String message = cursor.getString(3);
        String link = linkMessage.link;

        if (link != null && link.length() > 0) {
            String singleLink = link.trim();

            try{
                Uri uri = Uri.parse(singleLink);
                // The link line shows the full parsed URI and the title shows only its host. On
                // any exception, both lines show the trimmed raw link.
                String scheme = uri.toString();
                String domainName = uri.getHost();

                viewHolder.linkTextView.setText(scheme);
                viewHolder.titleTextView.setText(domainName);
            }catch(Exception ex){
                viewHolder.linkTextView.setText(singleLink);
                viewHolder.titleTextView.setText(singleLink);
            }
        }else{
            viewHolder.linkTextView.setText("");
            viewHolder.titleTextView.setText("");
        }

        viewHolder.messageTextView.setText(getContext().getString(R.string.string_view_message));
        // Runs after the text is set so that the shown URL becomes tappable.
        Linkify.addLinks(viewHolder.linkTextView, Linkify.WEB_URLS);
        viewHolder.selectionView.setVisibility(mSelectedMessageIDs.contains(messageID) ? View.VISIBLE : View.GONE);

        // The lambda captures the adapter position from bind time, and that is what the listener
        // receives.
        viewHolder.viewMessageView.setOnClickListener(view -> {
            if( mLinkClickListener != null)
                mLinkClickListener.onViewMessageClicked(view, position);
        });
    }

    @Override
    public void onBindSectionViewHolder(ViewHolder viewHolder, Object object) {
        Section section = (Section) object;
        viewHolder.titleTextView.setText(section.getTitle());
    }

    @Override
    public MessageLinksAdapter.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.message_gallery_link_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Replaces the titleTextView that the constructor bound to textview_name with the header
     * layout's textview_title, which onBindSectionViewHolder then fills.
     */
    @Override
    public MessageLinksAdapter.ViewHolder onCreateSectionViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.message_gallery_common_section, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.titleTextView = (TextView) view.findViewById(R.id.textview_title);
        return viewHolder;
    }

    /**
     * One extracted link plus the cursor row of the message it came from.
     */
    public class LinkMessage {
        public String link;
        public int cursorPosition;
    }

    public interface OnLinkClickListener {
        void onViewMessageClicked(View view, int position);
    }

    /**
     * Two Sections are equal when their titles are equal, which is what the containsValue check in
     * buildSections relies on.
     */
    public static class Section {
        public CharSequence title;

        public Section(CharSequence title) {
            this.title = title;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Section)) {
                return false;
            } else {
                Section section = (Section) object;
                return getTitle().equals(section.getTitle());
            }
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    /**
     * One holder class serves both link items and headers; views are looked up once in the
     * constructor.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView linkTextView;
        public TextView titleTextView;
        public TextView messageTextView;
        public View viewLinkView;
        public View viewMessageView;
        public View selectionView;

        public ViewHolder(View view) {
            super(view);
            linkTextView = (TextView) view.findViewById(R.id.textview_link);
            titleTextView = (TextView) view.findViewById(R.id.textview_name);
            messageTextView = (TextView) view.findViewById(R.id.textview_message);
            viewLinkView = (View) view.findViewById(R.id.view_visit_link);
            viewMessageView = (View) view.findViewById(R.id.view_view_message);
            selectionView = (View) view.findViewById(R.id.viewSelectionOverlay);
        }
    }
}
