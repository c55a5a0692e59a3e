/*
 * Shows profile posts as a thumbnail grid and opens a tapped post in the viewer chosen by its
 * postRefType. setData hands a new list to the adapter and toggles the empty-state label.
 */
package com.quametro.ui.views;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.connect.Post;
import com.quametro.ui.FullScreenActivity;
import com.quametro.ui.VideoPlayerActivity;
import com.quametro.ui.WebViewActivity;
import com.quametro.ui.adapters.GalleryThumbAdapter;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;

public class ViewProfileThumb {

    public Context 				mContext				= null;
    public TextView 				mTxtViewNoItems			= null;	

    public GalleryThumbAdapter 	mThumbAdapter			= null;	
    
    public ViewProfileThumb(Context context, FrameLayout frLayout)
    {
    	mContext = context;
    	
		mTxtViewNoItems = (TextView) frLayout.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_STSTUS_THUMB);
		
        GridViewWithHeaderAndFooter grdView = (GridViewWithHeaderAndFooter) frLayout.findViewById(R.id.ID_GRDVIEW_PROFILE_WELIKE_THUMB);

        // Create an instance of the gallery thumbnail adapter
        mThumbAdapter = new GalleryThumbAdapter(mContext, grdView);
        grdView.setAdapter(mThumbAdapter);
        
        // Open the post according to its reference type: 1 web, 0 image, 2 video
        grdView.setOnItemClickListener((parent, view, position, itemId) -> 
        {
			// postRefType 1 opens the web view, 0 the full-screen image viewer and 2 the video
			// player; any other value makes the tap do nothing.
			Post post = (Post) mThumbAdapter.getItem(position);
			final int refType = post.postRefType;
			if(refType == 1)
			{
				Intent intent = new Intent(mContext, WebViewActivity.class);
        		intent.putExtra(WebViewActivity.KEY_WEBURL, post.webUrl);
				mContext.startActivity(intent);
			}
			else if(refType == 0)
			{
				// The image viewer gets the tapped post plus a copy of its group, which is an
				// empty list when postGroupData is null.
				ArrayList<Post> posts 	= new ArrayList<>();
				ArrayList<Post> galleryPosts = post.postGroupData;
				if(galleryPosts != null) {
					posts.addAll(galleryPosts);
				}
				Intent intent = new Intent(mContext, FullScreenActivity.class);
				intent.putExtra("com.quametro.connect.Post", post);
				intent.putExtra("posts", posts);
				mContext.startActivity(intent);
			}
			else if(refType == 2)
			{
				Intent intent = new Intent(mContext, VideoPlayerActivity.class);
				intent.putExtra("video_path", post.videoUrl);
				intent.putExtra("thumb_path", post.postImagePath);
				mContext.startActivity(intent);
			}
		});
    }
    
    public void setData(List<Post> arrData)
    {
		// arrData must not be null. The label shows only for an empty list and is set before the
		// adapter receives the data.
		if (arrData.size() == 0) {
			mTxtViewNoItems.setVisibility(View.VISIBLE);
		} else {
			mTxtViewNoItems.setVisibility(View.GONE);
		}
		mThumbAdapter.setData(arrData);
    }
}
