/*
 * A page that shows one photo, built by one of two factories: from a URL, which goes into the
 * arguments bundle, or from a bitmap, which goes into a field. onCreateView uses the bitmap if one
 * is set and otherwise loads the URL with Glide into a GestureImageView.
 */
package com.quametro.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quametro.R;
import com.quametro.animation.GestureImageView;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.RequestOptions;

public class PhotoSwipeFragment extends Fragment {

    public PhotoSwipeFragment() {}

    public static PhotoSwipeFragment newInstance(String photoUrl) {
        PhotoSwipeFragment fragment = new PhotoSwipeFragment();
        Bundle args = new Bundle(1);
        args.putString("EXTRA_PHOTO_URL", photoUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public static PhotoSwipeFragment newInstance(Bitmap photoBitmap) {
        PhotoSwipeFragment fragment = new PhotoSwipeFragment();
        // The bitmap lives only in a field, not in the arguments, so a fragment instance rebuilt
        // through the empty constructor has neither and shows no image.
        fragment.mBitmap = photoBitmap;
        return fragment;
    }

    public Bitmap mBitmap = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_photo_swipe, container, false);

        GestureImageView imgPhoto = view.findViewById(R.id.img_photo);
        // A bitmap takes priority over the arguments, so a URL is never loaded when a bitmap is
        // set.
        if (mBitmap != null) {
            imgPhoto.setImageBitmap(mBitmap);
        } else if (getArguments() != null) {
            String photoUrl = getArguments().getString("EXTRA_PHOTO_URL");

            // Leaves the memory cache enabled and turns off the load animation and Glide's
            // transformations.
            RequestOptions requestOptions = new RequestOptions()
                            .skipMemoryCache(false)
                            .dontAnimate()
                            .dontTransform();

            // A RuntimeException from Glide is swallowed and leaves the image empty.
            try {
                Glide.with(this)
                        .load(photoUrl)
                        .apply(requestOptions)
                        .into(imgPhoto);
            } catch (RuntimeException e) {
            }
        }

        return view;
    }
}
