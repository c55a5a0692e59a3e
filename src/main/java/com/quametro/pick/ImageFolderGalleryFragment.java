/*
 * Lists the device's image or video folders (buckets) with a thumbnail and item count, headed by
 * an "All" entry, and opens ImagePickerActivity for the folder chosen. onCreate reads the action,
 * isVideo and isSocial extras. onCreateView inflates the list once, runs init to query MediaStore
 * and fill the adapter, then launches the picker on "All" at once if any media exists. The picker
 * is started from the host activity, so results go there, with request code 1001 for videos and
 * 1000 for images.
 */
package com.quametro.pick;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quametro.R;
import com.quametro.pick.utils.BucketEntry;
import com.quametro.pick.utils.MediaStoreData;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class ImageFolderGalleryFragment extends Fragment {
    /**
     * Column order matters: init reads index 0 as the bucket id, 1 as the display name and 2 as
     * the file path.
     */
    public static final String[] IMAGE_PROJECTION_BUCKET = {
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATA};
    public static final String[] VIDEO_PROJECTION_BUCKET = {
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Video.VideoColumns.DATA};
    /**
     * Static and reset to a new empty list in each onCreate, so all instances share the latest
     * list.
     */
    public static ArrayList<MediaStoreData> mCurrentSelectedImages;
    public Cursor mCursor;
    public FolderAdapter folderAdapter;
    public ListView mListView;
    public String action;
    public View mView;
    public boolean isVideo = false;
    public boolean isSocial = false;

    /**
     * {@link FolderAdapter} displays a list of Folder presents in user's Gallery.
     */
    public static class FolderAdapter extends ArrayAdapter<BucketEntry> {
        public LayoutInflater mInflater;

        public FolderAdapter(Context context) {
            super(context, R.layout.list_item_comment);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            BucketEntry entry = getItem(position);

            // Inflates only when no recycled row is passed in. Otherwise it reuses the holder
            // stored in the row's tag and skips the findViewById lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_folder, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (entry != null) {
                viewHolder.folderNameTextView.setText(entry.bucketName);
                viewHolder.imageCountTextView.setText(String.valueOf(entry.bucketCount));

                // A fixed 120×120 center-cropped thumbnail with no animation, so recycled rows do
                // not flash while scrolling.
                RequestOptions options = new RequestOptions()
                        .skipMemoryCache(false)
                        .override(120, 120)
                        .dontAnimate()
                        .centerCrop();
                // A RuntimeException from Glide is swallowed, so the row still shows its name and
                // count without a thumbnail.
                try {
                    Glide.with(getContext())
                            .load(entry.bucketUrl)
                            .apply(options)
                            .into(viewHolder.folderImageView);
                } catch (RuntimeException ignored) {
                }
            }
            return convertView;
        }

        /**
         * Replaces every entry. ArrayAdapter's clear and addAll each notify the list by default.
         */
        public void setData(ArrayList<BucketEntry> result) {
            clear();
            addAll(result);
        }

    }

    /**
     * Holder for the list items.
     */
    public static class ViewHolder {
        public ImageView folderImageView;
        public TextView folderNameTextView;
        public TextView imageCountTextView;

        public ViewHolder(View rootView) {
            folderImageView = rootView.findViewById(R.id.folderImageView);
            folderNameTextView = rootView.findViewById(R.id.folderNameTextView);
            imageCountTextView = rootView.findViewById(R.id.imageCountTextView);
        }
    }

    /**
     * Groups the query rows into one BucketEntry per folder with a count of its items. It then
     * puts an "All" entry first, carrying the total count and the newest item's path. The list is
     * only attached to mListView when at least one row exists.
     */
    public final void init() {
        String[] projection = isVideo ? VIDEO_PROJECTION_BUCKET : IMAGE_PROJECTION_BUCKET;
        Uri mediaUri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Sorted newest first, so the row kept for each folder, and used as its thumbnail, is that
        // folder's newest item.
        mCursor = getActivity().getContentResolver().query(mediaUri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        /*collect buckets and count all items */
        int allImagesCount = 0;
        ArrayList<BucketEntry> bucketEntries = new ArrayList<>();
        try {
        while (mCursor.moveToNext()) {
            // Each row either adds a new entry, keeping this row's path as the folder thumbnail,
            // or raises the count of the equal entry already present. contains and indexOf scan
            // the list, which costs about rows × folders comparisons.
            BucketEntry bucketEntry = new BucketEntry(mCursor.getInt(0), mCursor.getString(1), mCursor.getString(2));
            if (!bucketEntries.contains(bucketEntry))
                bucketEntries.add(bucketEntry);
            else {
                int index = bucketEntries.indexOf(bucketEntry);
                bucketEntries.get(index).bucketCount++;
            }
            // Counts every row, so the "All" total equals the cursor's row count.
            allImagesCount++;
        }
        // Guards bucketEntries.get(0). With no rows there is no first folder, so no adapter is set
        // and folderAdapter stays null.
        if (mCursor.getCount() > 0) {
            /*folder adapter */
            folderAdapter = new FolderAdapter(getContext());
            // Takes the first folder's path, which comes from the newest row overall.
            BucketEntry allImages = new BucketEntry(0, getActivity().getResources().getString(R.string.string_all), bucketEntries.get(0).bucketUrl);
            allImages.bucketCount = allImagesCount;
            // Inserted at index 0 so "All" heads the list. Clicking row 0 sends its localized name
            // as bucketName.
            bucketEntries.add(0, allImages);
            folderAdapter.setData(bucketEntries);
            mListView.setAdapter(folderAdapter);
        }
        }finally {
            // Closes the cursor even if reading a row throws. mCursor still refers to the closed
            // cursor afterwards.
            mCursor.close();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras come from the host activity's intent and are passed on unchanged to
        // ImagePickerActivity.
        if (getActivity().getIntent() != null) {
            action = getActivity().getIntent().getAction();
            isVideo = getActivity().getIntent().getBooleanExtra("isVideo", false);
            isSocial = getActivity().getIntent().getBooleanExtra("isSocial", false);
        }
        mCurrentSelectedImages = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and queries only the first time. Later calls detach the kept view from its old
        // parent, so it can be returned again without an already-has-parent error.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_gallery_view, container, false);
            mListView = mView.findViewById(R.id.listView);
            mListView.setDivider(null);
            mListView.setDividerHeight(0);
            mListView.setOnItemClickListener(mOnItemClickListener);
            init();
            // Opens the picker on "All" straight away whenever init found media, with the same
            // extras a click on the "All" row would send.
            if (folderAdapter != null && folderAdapter.getCount() > 0) {
                Intent intent = new Intent(getContext(), ImagePickerActivity.class);
                intent.setAction(action);
                intent.putExtra("isVideo", isVideo);
                intent.putExtra("isSocial", isSocial);
                intent.putExtra("bucketName", getActivity().getResources().getString(R.string.string_all));
                // Started from the activity, so the result arrives in the activity's
                // onActivityResult, not this fragment's.
                getActivity().startActivityForResult(intent, isVideo ? 1001 : 1000);
            }
        } else if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        return mView;
    }

    @Override
    public void onDestroy() {
        // folderAdapter is null when init found no media.
        if (folderAdapter != null)
            folderAdapter.clear();
        if (mCurrentSelectedImages.size() > 0) {
            mCurrentSelectedImages.clear();
        }
        super.onDestroy();
    }

    public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position maps straight to an adapter item, and position 0 is the "All" entry.
            if (folderAdapter != null && folderAdapter.getCount() > 0) {
                Intent intent = new Intent(getContext(), ImagePickerActivity.class);
                intent.setAction(action);
                intent.putExtra("isVideo", isVideo);
                intent.putExtra("isSocial", isSocial);
                intent.putExtra("bucketName", folderAdapter.getItem(position).bucketName);
                getActivity().startActivityForResult(intent, isVideo ? 1001 : 1000);
            }
        }
    };

}
