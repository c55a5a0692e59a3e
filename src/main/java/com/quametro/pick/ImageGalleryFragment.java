/*
 * Shows a grid of images or videos from one album, loaded through a MediaStore loader, and turns
 * taps into selections reported to an ImageGallerySelectedListener. onCreate reads its settings
 * from the hosting activity's Intent and starts the loader. onCreateView builds the
 * ThumbnilAdapter and the views that onLoadFinished later fills. The Intent action chooses single
 * or multiple pick. In multiple mode a grid item click opens FullImagePickerActivity, whose
 * returned list replaces the adapter's selection, while the adapter's own callback toggles items.
 * When data loads, selection marks are copied from the static
 * ImageFolderGalleryFragment.mCurrentSelectedImages list.
 */
package com.quametro.pick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.quametro.R;
import com.quametro.manager.ColorManager;
import com.quametro.manager.YabbManager;
import com.quametro.pick.utils.GridViewPreloader;
import com.quametro.pick.utils.MediaStoreData;
import com.quametro.pick.utils.MediaStoreDataLoader;
import com.quametro.pick.utils.MediaStoreDataLoaderQ;
import com.quametro.ui.UiUtils;
import com.quametro.util.FileUtils;
import com.quametro.util.UtilDisplay;
import com.quametro.util.VersionUtils;

import com.bumptech.glide.RequestManager;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<MediaStoreData>>{

    public ThumbnilAdapter thumbnilAdapter;

    public LinearLayout layoutTool;
    public ImageView imgNoMedia;

    public String action;
    public boolean isVideo = false;
    public boolean isSocial = false;
    /**
     * Number of grid columns. It is set to 4 in onCreate and used both for setNumColumns and for
     * the thumbnail size.
     */
    public float colCount;

    /**
     * One dialog reused by every selectResolution call; each call replaces its content view.
     */
    public me.drakeet.materialdialog.MaterialDialog mMaterialDialog;

    /**
     * Album filter given to the loader and forwarded to FullImagePickerActivity.
     */
    public String bucketName;

    /**
     * onSend and onUpdated come from the full-screen viewer's result, chosen by its needSend flag.
     * onSelected and onUnSelected come from taps accepted in the grid.
     */
    public interface ImageGallerySelectedListener{
        void onSend();
        void onUpdated();
        void onSelected(MediaStoreData data);
        void onUnSelected(MediaStoreData data);
    }

    /**
     * May stay null, so every call site checks it before notifying.
     */
    public ImageGallerySelectedListener selectedListener;

    /**
     * Works only after onCreateView has created the adapter.
     */
    public List<MediaStoreData> getSelected(){
        return thumbnilAdapter.getSelected();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code used for FullImagePickerActivity. The returned list replaces
        // the adapter's selection.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            // needSend decides whether the listener is asked to send at once or only to refresh.
            ArrayList<MediaStoreData> current = data.getParcelableArrayListExtra("data");
            thumbnilAdapter.updateSelect(current);
            boolean needSend = data.getBooleanExtra("needSend", false);
            if(selectedListener != null){
                if(needSend)
                    selectedListener.onSend();
                else
                    selectedListener.onUpdated();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity().getIntent() != null) {
            action = getActivity().getIntent().getAction();
            // If these extras are missing, isVideo and isSocial stay false and bucketName is null.
            isVideo = getActivity().getIntent().getBooleanExtra("isVideo", false);
            isSocial = getActivity().getIntent().getBooleanExtra("isSocial", false);
            bucketName = getActivity().getIntent().getStringExtra("bucketName");
            colCount = 4.0f;
        }


        mMaterialDialog = new me.drakeet.materialdialog.MaterialDialog(getActivity());
        mMaterialDialog.setCanceledOnTouchOutside(true);

        // The loader starts before the view exists. Its results go to onLoadFinished, which uses
        // the adapter and views created in onCreateView.
        LoaderManager.getInstance(this).initLoader(R.id.loader_id_media_store_data, null, this);
    }

    @Override
    public Loader<List<MediaStoreData>> onCreateLoader(int id, Bundle args) {
        // When VersionUtils.hasQ() is true the Q loader is used. Both loaders get the same video
        // flag and album filter.
        if (VersionUtils.hasQ()) {
            return new MediaStoreDataLoaderQ(
                    getActivity(), isVideo, bucketName);
        }

        return new MediaStoreDataLoader(getActivity(), isVideo, bucketName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.gallery, container, false);

        int usableWidth;

        Point point = UtilDisplay.size(getActivity());
        // The shorter screen side is used, so the thumbnail size is the same in either
        // orientation.
        usableWidth = Math.min(point.x, point.y);
        int paddingTiny = getResources().getDimensionPixelSize(R.dimen.padding_tiny);
        // The width left after the gaps between columns is split evenly. A 1080 px side with 4 px
        // padding and 4 columns gives (1080 - 4*3) / 4 = 267 px.
        int thumbnailSize = Math.round((usableWidth - paddingTiny*(colCount-1)) / colCount);

        RequestManager glide = com.bumptech.glide.Glide.with(this);

        thumbnilAdapter = new ThumbnilAdapter(getActivity(), isVideo, glide,
                thumbnailSize, (view1, position) -> {

            // This is the adapter's own click callback. In multiple mode it toggles the item
            // (longTouched false); in single mode it runs the single-pick checks.
            if(thumbnilAdapter.isMultiplePick()){
                onMultiItemClicked(view1, position, false);
            }else{
                onSingleItemClicked(view1, position);
            }

        });

        layoutTool = view.findViewById(R.id.layoutTool);

        // The toolbar background follows dark mode, and the whole toolbar is hidden for social
        // picks.
        if(YabbManager.getInstance().isDarkMode(getActivity())){
            layoutTool.setBackgroundColor(getResources().getColor(R.color.surface));
        }else {
            layoutTool.setBackgroundColor(ColorManager.getInstance().getSelectedToolbarColor());
        }
        layoutTool.setVisibility(isSocial ? View.GONE : View.VISIBLE);

        ImageButton buttonImageBack = view.findViewById(R.id.btnResolution);
        buttonImageBack.setOnClickListener(v -> selectResolution());

        GridView gridView = view.findViewById(R.id.gridGallery);

        gridView.setNumColumns((int) colCount);
        gridView.setFastScrollEnabled(false);
        gridView.setAdapter(thumbnilAdapter);
        gridView.setTranscriptMode(GridView.TRANSCRIPT_MODE_DISABLED);
        // Scroll events drive Glide preloading with the same RequestManager the adapter uses.
        gridView.setOnScrollListener(new GridViewPreloader<>(glide,
                thumbnilAdapter,
                thumbnilAdapter,
                1));

        // Only these two actions set up the grid. Any other action leaves no item click listener
        // and does not touch the adapter's pick mode. In multiple mode a grid item click takes the
        // longTouched path.
        if (action.equalsIgnoreCase("yabb.ACTION_MULTIPLE_PICK")){
            gridView.setOnItemClickListener(mItemMulClickListener);
            thumbnilAdapter.setMultiplePick(true);
        }else  if (action.equalsIgnoreCase("yabb.ACTION_PICK")) {
            gridView.setOnItemClickListener(mItemSingleClickListener);
            thumbnilAdapter.setMultiplePick(false);
        }

        imgNoMedia = view.findViewById(R.id.imgNoMedia);
        // Hidden until onLoadFinished receives an empty list.
        imgNoMedia.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroy() {
        // The adapter is cleared before the base class tears the fragment down.
        thumbnilAdapter.clear();
        super.onDestroy();
    }

    /**
     * With longTouched true it opens FullImagePickerActivity at the tapped position with a copy of
     * the current selection, and the answer comes back in onActivityResult under code 1000.
     * Otherwise the item is toggled first. Each check below undoes a rejected tap by toggling
     * again, which leaves the selection as it was.
     */
    public void onMultiItemClicked(View view, int position, boolean longTouched) {
        if(longTouched) {
            List<MediaStoreData> current = thumbnilAdapter.getSelected();
            ArrayList<MediaStoreData> currentMediaStoreData = new ArrayList<>(current);
            Intent fullIntent = new Intent(getActivity(), FullImagePickerActivity.class);
            fullIntent.putParcelableArrayListExtra("data", currentMediaStoreData);
            fullIntent.putExtra("current", position);
            fullIntent.putExtra("isVideo", isVideo);
            fullIntent.putExtra("bucketName", bucketName);
            startActivityForResult(fullIntent, 1000);
        }else {
            thumbnilAdapter.changeSelection(view, position);
            MediaStoreData item = thumbnilAdapter.itemAtPosition(position);
            // Unsupported files, judged by the uri path, are toggled back without any message.
            if(thumbnilAdapter.isUnSupported(item.uri.getPath())){
                thumbnilAdapter.changeSelection(view, position);
                return;
            }

            List<MediaStoreData> currentMediaStoreData = thumbnilAdapter.getSelected();
            // The count already includes this tap, so at most 16 items stay selected and the 17th
            // is toggled back.
            if(currentMediaStoreData.size() > 16) {
                //Reached the photo selection limit
                thumbnilAdapter.changeSelection(view, position);
                UiUtils.toast(getActivity(), R.string.string_reached_photo_selection_limit);
                return;
            }

            // In video mode, while the selection is not empty, a file over 104857600 bytes (100 ×
            // 1024 × 1024) is toggled back and an error dialog is shown.
            if(isVideo && currentMediaStoreData.size() > 0 && item.size > 104857600){
                thumbnilAdapter.changeSelection(view, position);
                new AlertDialog.Builder(getContext())
                        .setTitle(getContext().getString(R.string.string_error))
                        .setMessage(String.format(getContext().getResources().getString(R.string.string_video_size_over_error),
                                FileUtils.getMegabyteFromByte(104857600L)))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }

            if(selectedListener != null){
                // isSeleted holds the state after the toggle, so the listener learns whether the
                // tap added or removed the item.
                if(item.isSeleted) {
                    selectedListener.onSelected(item);
                }else{
                    selectedListener.onUnSelected(item);
                }
            }
        }

    }

    /**
     * In multiple mode, grid clicks pass longTouched true, which opens the viewer instead of
     * toggling.
     */
    public AdapterView.OnItemClickListener mItemMulClickListener = (parent, view, position, id) -> onMultiItemClicked(view, position, true);
    public AdapterView.OnItemClickListener mItemSingleClickListener = (parent, view, position, id) -> onSingleItemClicked(view, position);

    /**
     * Uses the same toggle-then-undo pattern as the multiple path but has no 16-item limit. Every
     * accepted tap is reported as onSelected, whatever the item's selected flag is afterwards.
     */
    public void onSingleItemClicked(View v, int position) {
        thumbnilAdapter.changeSelection(v, position);
        MediaStoreData item = thumbnilAdapter.itemAtPosition(position);
        if(thumbnilAdapter.isUnSupported(item.uri.getPath())){
            thumbnilAdapter.changeSelection(v, position);
            return;
        }

        List<MediaStoreData> currentMediaStoreData = thumbnilAdapter.getSelected();
        if(isVideo && currentMediaStoreData.size() > 0 && item.size > 104857600){
            thumbnilAdapter.changeSelection(v, position);
            new AlertDialog.Builder(getContext())
                    .setTitle(getContext().getString(R.string.string_error))
                    .setMessage(String.format(getContext().getResources().getString(R.string.string_video_size_over_error),
                            FileUtils.getMegabyteFromByte(104857600L)))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        if(selectedListener != null){
            selectedListener.onSelected(item);
        }
    }

    /**
     * Opens a dialog with the saved image and video resolutions already checked, using 800 and
     * 2000 when nothing has been saved. A saved value that matches no button leaves that group
     * unchecked.
     */
    public final void selectResolution(){
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_resolution, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int imageResolution = prefs.getInt("image_resolution", 800);

        final RadioGroup imageGroup  = view.findViewById(R.id.imageGroup);
        if(imageResolution == 800) imageGroup.check(R.id.radioImage1);
        if(imageResolution == 1024) imageGroup.check(R.id.radioImage2);
        if(imageResolution == -1) imageGroup.check(R.id.radioImage3);

        int videoResolution = prefs.getInt("video_resolution", 2000);
        final RadioGroup videoGroup  = view.findViewById(R.id.videoGroup);
        if(videoResolution == 2000) videoGroup.check(R.id.radioVideo1);
        if(videoResolution == 4000) videoGroup.check(R.id.radioVideo2);

        Button buttonOK = view.findViewById(R.id.btnOK);
        buttonOK.setOnClickListener(v1 -> {
            // Each group's checked button is saved as its fixed value. If no button is checked,
            // getCheckedRadioButtonId returns -1, which matches none, so the stored value stays as
            // it was.
            int imageId = imageGroup.getCheckedRadioButtonId();
            if(imageId == R.id.radioImage1) prefs.edit().putInt("image_resolution", 800).apply();
            if(imageId == R.id.radioImage2) prefs.edit().putInt("image_resolution", 1024).apply();
            if(imageId == R.id.radioImage3) prefs.edit().putInt("image_resolution", -1).apply();

            int videoId = videoGroup.getCheckedRadioButtonId();
            if(videoId == R.id.radioVideo1) prefs.edit().putInt("video_resolution", 2000).apply();
            if(videoId == R.id.radioVideo2) prefs.edit().putInt("video_resolution", 4000).apply();
            // The preferences are already saved with apply(). A RuntimeException from dismiss() is
            // swallowed so the click does not crash.
            try {
                mMaterialDialog.dismiss();
            } catch (RuntimeException ignored) {
            }

        });

        mMaterialDialog.setView(view);
        mMaterialDialog.show();
    }

    public void setSelectedListener(ImageGallerySelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    @Override
    public void onLoadFinished(Loader<List<MediaStoreData>> loader, List<MediaStoreData> data) {
        // An empty result shows the no-media image.
        if(data.size() == 0){
            imgNoMedia.setVisibility(View.VISIBLE);
        }
        // Items whose rowId matches an entry in the shared selection are marked selected before
        // they reach the adapter, so selections made elsewhere show in this grid. The inner loop
        // stops at the first match.
        if(ImageFolderGalleryFragment.mCurrentSelectedImages.size() > 0) {
            for (MediaStoreData n_item : data) {
                for (MediaStoreData selected_item : ImageFolderGalleryFragment.mCurrentSelectedImages) {
                    if (n_item.rowId == selected_item.rowId) {
                        n_item.isSeleted = true;
                        break;
                    }
                }
            }
        }
        thumbnilAdapter.addAll(data);
    }

    @Override
    public void onLoaderReset(Loader<List<MediaStoreData>> loader) {

    }
}
