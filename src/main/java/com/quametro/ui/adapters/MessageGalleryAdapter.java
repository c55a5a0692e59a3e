/*
 * Binds a cursor of media messages into a RecyclerView grid split under month headers, using a
 * section-aware base adapter that asks getSectionFromCursor for each row's header and then calls
 * the create and bind pairs for header and item holders. Each item's thumbnail comes from the
 * thumbnail and media_name columns, through MediaStorage or AnimatedMessage. Its overlay icons
 * follow the type column. Selection is a list of message IDs that toggleSelection and
 * clearSelections edit and every item bind reads, so callers refresh the view after toggling.
 */
package com.quametro.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.ui.list.AnimatedMessage;
import com.quametro.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;

public class MessageGalleryAdapter extends SectionCursorRecyclerViewAdapter<MessageGalleryAdapter.ViewHolder> {
    /**
     * Decoded from the unknown_thumb resource by the first adapter constructed, then shared by
     * every later instance, because it is static and only filled while still null.
     */
    public static Bitmap defaultThumbnailBitmap;
    /**
     * The numeric indexes read below match this order: 1 is messageid, 3 body, 5 thumbnail, 6
     * type, 7 timestamp, 8 status, 11 media_size and 13 media_name.
     */
    public static final String[] PROJECTION = new String[]{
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
            "media_width",
            "media_height",
        };
    /**
     * Holds message IDs, not adapter positions, so a selection stays with its message when rows
     * shift. toggleSelection keeps each ID at most once.
     */
    public ArrayList<String> mSelectedMessageIDs = new ArrayList<String>();
    public Resources mResources;

    public MessageGalleryAdapter(Context context, RecyclerView recyclerView, Cursor cursor, SectionCursorRecyclerViewAdapter.LoadMoreListener loadMoreListener) {
        super(context, recyclerView, cursor, loadMoreListener);
        mResources = context.getResources();
        if(defaultThumbnailBitmap == null){
            defaultThumbnailBitmap = BitmapFactory.decodeResource(mResources, R.drawable.unknown_thumb);
        }
    }

    /**
     * notifyDataSetChanged rebinds every row, which is what hides the overlays again;
     * toggleSelection does not notify on its own.
     */
    public void clearSelections() {
        mSelectedMessageIDs.clear();
        notifyDataSetChanged();
    }

    /**
     * Buckets a row by its timestamp against the current clock. The same month and year gives the
     * this-month string, and the same year in another month gives the full month name in the
     * default locale. Any other year gives the month name, a space and the year number. A fresh
     * Section is built on every call, so equality rests on the title alone.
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

        if(year == thisYear){
            if(month == thisMonth)
                section.title = getContext().getString(R.string.string_this_month);
            else
                section.title = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        }else{
            section.title = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + year;
        }

        return section;
    }

    /**
     * Returns the live list, so later toggles show through it, and changes made by the caller
     * alter what the next bind shows.
     */
    public ArrayList<String> getSelections(){
        return mSelectedMessageIDs;
    }

    /**
     * Does not notify the adapter; the caller must refresh the affected item for its selection
     * overlay to change.
     */
    public void toggleSelection(String messageID) {
        if(mSelectedMessageIDs.contains(messageID)){
            mSelectedMessageIDs.remove(messageID);
        }else{
            mSelectedMessageIDs.add(messageID);
        }
    }

    /**
     * Every path below sets the image and the visibility of each overlay view, because holders are
     * recycled and would otherwise keep the previous row's picture, icons or selection state.
     */
    @Override
    public void onBindItemViewHolder(MessageGalleryAdapter.ViewHolder viewHolder, Cursor cursor, final int position) {
        String messageID = cursor.getString(1);
        String thumbFile = cursor.getString(5);
        int smsStatus = cursor.getInt(8);
        int smsType = cursor.getInt(6);
        String mediaName = cursor.getString(13);

        if(thumbFile != null){
            // Thumbnails starting with http are not fetched here. Either the first frame of a
            // local GIF or a cached bitmap is shown instead.
            if(thumbFile.startsWith("http")){
                if(mediaName != null && mediaName.contains("gif_")){
                    // Takes the text after the first underscore up to its first dot as the
                    // animation key; for the media name gif_abc.gif the key is abc.
                    String animatedKey = mediaName.split("_")[1].split("\\.")[0];
                    GifDrawable drawable = null;
                    try {
                        // On IOException the drawable stays null and the image view is
                        // cleared.
                        drawable = (GifDrawable) AnimatedMessage.getDrawable(getContext(), animatedKey);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if(drawable != null){
                        // Frame 0 is copied out as a Bitmap and shown as a still image; the gif
                        // play icon set further down marks the item as animated.
                        Bitmap bitmap = drawable.seekToFrameAndGet(0);
                        Drawable newDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
                        viewHolder.imageView.setImageDrawable(newDrawable);
                    }else{
                        viewHolder.imageView.setImageDrawable(null);
                    }
                }else{
                    // Builds the cache key from the URL's last path segment, with .jpg and .mp4
                    // removed and -thumb appended, so a thumbnail ending in /b123.mp4 looks up
                    // b123-thumb.
                    String file = thumbFile.substring(thumbFile.lastIndexOf("/") + 1).replace(".jpg", "").replace(".mp4", "") + "-thumb";
                    Bitmap bMap = MediaStorage.getInstance().getBitmap(file);
                    Drawable newDrawable = new BitmapDrawable(mResources, bMap);
                    viewHolder.imageView.setImageDrawable(newDrawable);
                }
            }else{
                // A value without the http prefix is used directly as the MediaStorage key; a miss
                // clears the image rather than leaving a recycled one in place.
                Bitmap bMap = MediaStorage.getInstance().getBitmap(thumbFile);
                if(bMap != null){
                    Drawable newDrawable = new BitmapDrawable(mResources, bMap);
                    viewHolder.imageView.setImageDrawable(newDrawable);
                }else{
                    viewHolder.imageView.setImageDrawable(null);
                }
            }
        }else{
            viewHolder.imageView.setImageDrawable(null);
        }

        //Show the progress bar while the media is downloading
        if(smsStatus == 8)
            viewHolder.downloadingView.setVisibility(View.VISIBLE);
        else
            viewHolder.downloadingView.setVisibility(View.GONE);

        //Check for video
        if(smsType == 1 || smsType == 9){
            // Types 1 and 9 share this branch. A gif_ media name shows the gif play icon;
            // otherwise the play icon is hidden, although its drawable is still set.
            if(mediaName != null && mediaName.contains("gif_")){
                viewHolder.youtubeIconView.setVisibility(View.GONE);
                viewHolder.durationView.setVisibility(View.INVISIBLE);

                viewHolder.videoIconView.setVisibility(View.VISIBLE);
                viewHolder.videoIconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_gif_play));
            }else{
                viewHolder.videoIconView.setVisibility(View.GONE);
                viewHolder.youtubeIconView.setVisibility(View.GONE);
                viewHolder.durationView.setVisibility(View.INVISIBLE);

                viewHolder.videoIconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_video_play));
            }

            viewHolder.selectionView.setVisibility(mSelectedMessageIDs.contains(messageID) ? View.VISIBLE : View.GONE);
        }else if(smsType == 5){
            // Type 5 is the only case that shows the youtube badge, together with the play icon.
            viewHolder.videoIconView.setVisibility(View.VISIBLE);
            viewHolder.videoIconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_video_play));
            viewHolder.youtubeIconView.setVisibility(View.VISIBLE);
            viewHolder.durationView.setVisibility(View.INVISIBLE);
            viewHolder.selectionView.setVisibility(mSelectedMessageIDs.contains(messageID) ? View.VISIBLE : View.GONE);
        }else if(smsType == 2){
            viewHolder.youtubeIconView.setVisibility(View.GONE);
            viewHolder.durationView.setVisibility(View.VISIBLE);
            // For type 2, the duration view shows media_size from column 11, formatted as a file
            // size rather than a time.
            viewHolder.durationView.setText(FileUtils.getFileSizeWithFormat(cursor.getLong(11)));

            viewHolder.videoIconView.setVisibility(View.VISIBLE);
            viewHolder.videoIconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_video_play));
            viewHolder.selectionView.setVisibility(mSelectedMessageIDs.contains(messageID) ? View.VISIBLE : View.GONE);
        }else{
            viewHolder.videoIconView.setVisibility(View.GONE);
            viewHolder.youtubeIconView.setVisibility(View.GONE);
            viewHolder.durationView.setVisibility(View.INVISIBLE);
            viewHolder.selectionView.setVisibility(mSelectedMessageIDs.contains(messageID) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBindSectionViewHolder(ViewHolder viewHolder, Object object) {
        Section section = (Section) object;
        viewHolder.titleView.setText(section.getTitle());
    }

    @Override
    public MessageGalleryAdapter.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.message_gallery_common_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * The ViewHolder constructor never sets titleView, so it is assigned here and is non-null only
     * on header holders made by this method.
     */
    @Override
    public MessageGalleryAdapter.ViewHolder onCreateSectionViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.message_gallery_common_section, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.titleView = (TextView) view.findViewById(R.id.textview_title);
        return viewHolder;
    }

    /**
     * Header key: two Sections are equal when their titles are equal, so rows from the same month
     * produce equal keys even though each is a new object.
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
     * One holder class serves both items and headers; item views are looked up once in the
     * constructor so binding does not search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageView videoIconView;
        public ImageView youtubeIconView;
        public TextView titleView;
        public TextView durationView;
        public ProgressBar downloadingView;
        public View selectionView;

        public ViewHolder(View view) {
            super(view);
            durationView = (TextView) view.findViewById(R.id.textview_duration);
            imageView = (ImageView) view.findViewById(R.id.imageview);
            videoIconView = (ImageView) view.findViewById(R.id.icon_video_play);
            youtubeIconView = (ImageView) view.findViewById(R.id.icon_youtube);
            downloadingView = (ProgressBar) view.findViewById(R.id.thumb_downloading);
            selectionView = (View) view.findViewById(R.id.viewSelectionOverlay);
        }
    }
}
