/*
 * Backs the profile's own-posts list by binding a ListView to a TimelineAdapter over a post list
 * held here, and shows a label when that list is empty. setData, updatePostItem and removePostItem
 * edit the list in place and refresh the adapter. They treat entries with a non-empty
 * postGroupData as groups whose members are searched too. processForRemove asks the server to
 * delete a post in a background task. On success it drops the post from the adapter and announces
 * the removal through a local broadcast.
 */
package com.quametro.ui.views;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.ui.ProfileActivityWeLike;
import com.quametro.ui.adapters.TimelineAdapter;
import com.quametro.ui.fragments.TimelinePreloader;

import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ViewProfilePost {

    public Context 						mContext				= null;
	public TextView 						mTextViewNoItems		= null;	

    /**
     * The adapter shares this list, so edits here appear only after notifyDataSetChanged.
     */
    public ArrayList<Post> 				mArrData 				= new ArrayList<>();
    public TimelineAdapter 				mTimelineAdapter		= null; 
    
    public ViewProfilePost(Context context, FrameLayout frLayout, PostListItem.PostItemListener listener)
    {
    	mContext = context;
    	
		mTextViewNoItems = (TextView) frLayout.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_STSTUS_POST);
		ListView lstView = (ListView) frLayout.findViewById(R.id.ID_LSTVIEW_PROFILE_WELIKE_POST);
		
		// Create an instance of Timeline adapter
        mTimelineAdapter = new TimelineAdapter(mContext, mArrData);
        mTimelineAdapter.setPostItemListener(listener);
        lstView.setAdapter(mTimelineAdapter);
        
        TimelinePreloader preloader = new TimelinePreloader<>(Glide.with(context), mTimelineAdapter, mTimelineAdapter, 10);
        // The context must be a ProfileActivityWeLike or this cast throws ClassCastException.
        preloader.setParentScrollListener((ProfileActivityWeLike)context);
        lstView.setOnScrollListener(preloader);
    }
    
    public void setData(ArrayList<Post> datas, boolean isUpdated)
    {
    	if(datas == null) {
    		return;
    	}
    	
        // isUpdated replaces the current list with the batch; otherwise the batch is appended. A
        // null batch is ignored, and a list that ends up empty shows the label.
        if(isUpdated) {
        	mArrData.clear();
        }
        
        mArrData.addAll(datas);
        mTimelineAdapter.notifyDataSetChanged();
        
        if(mArrData.size() == 0) {
			mTextViewNoItems.setVisibility(View.VISIBLE);
		}
		else {
			mTextViewNoItems.setVisibility(View.GONE);
		} 
    }
    
    public void updatePostItem(final Post updatedPost)
	{
		for(int index = 0; index < mArrData.size(); index++)
		{	
			Post post = mArrData.get(index);
			// A group is checked at its head and then at each member, and the outer loop keeps
			// going after a group match. A plain entry stops the scan at its first match.
			if(post.postGroupData.size() != 0) 
			{
				if(post.postID == updatedPost.postID) {
					post.copyDatasFromPost(updatedPost);
					mTimelineAdapter.notifyDataSetChanged();
				}
				
				for(int i = 0; i < post.postGroupData.size(); i++)
				{
					Post grpPost = post.postGroupData.get(i);
					if(grpPost.postID == updatedPost.postID) {
						grpPost.copyDatasFromPost(updatedPost);
						mTimelineAdapter.notifyDataSetChanged();
						break;
					}
				}
			}				
			else if(post.postID == updatedPost.postID)
			{
				post.copyDatasFromPost(updatedPost);
				mTimelineAdapter.notifyDataSetChanged();
				break;
			}
		}
	}    
 
    public void removePostItem(final Post removablePost)
	{
		for(int index = 0; index < mArrData.size(); index++)
		{	
			Post post = mArrData.get(index);
			if(post.postGroupData.size() != 0) 
			{				
				if(post.postID == removablePost.postID) 
				{
					final int gSize = post.postGroupData.size();
					// With two members the entry becomes member 1 alone. With more, member 1's
					// data moves into the head and member 0 is removed, so a group of four becomes
					// three.
					if(gSize == 2) 
					{
						Post tmpPost = post.postGroupData.get(1);
						mArrData.set(index, tmpPost);
					}
					else 
					{
						post.copyDatasFromPost(post.postGroupData.get(1));
						post.postGroupData.remove(0);
					}
					mTimelineAdapter.notifyDataSetChanged();					 
					break;
				}			
				else 
				{
					// Index 0 is skipped because the head branch handles it. A group left with one
					// member is emptied so it is later treated as a plain post.
					for(int i = 1; i < post.postGroupData.size(); i++)
					{
						Post gPost = post.postGroupData.get(i);
						if(removablePost.postID == gPost.postID)
						{
							post.postGroupData.remove(i);
							if(post.postGroupData.size() == 1) {
								post.postGroupData.clear();
							}
							mTimelineAdapter.notifyDataSetChanged();	
							break;
						}
					}
				}				
			}			
			else if(post.postID == removablePost.postID)
			{
				mArrData.remove(index);
				mTimelineAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
    
    public void processForRemove(Post post)
    {
    	RemovePostTask removePostTask = new RemovePostTask(ViewProfilePost.this, post);
    	removePostTask.execute();
    }
    
    /**
     * A weak reference lets the view be collected while the request runs. Once it is gone, the
     * background step returns false and the result step returns early.
     */
    public static class RemovePostTask extends AsyncTask<Void, Void, Boolean> 
    {
      public WeakReference<ViewProfilePost> 	activityReference;
      public Post 							 	post;
      
      public RemovePostTask(ViewProfilePost context, Post removablePost) {
    	  activityReference  = new WeakReference<>(context);
    	  post = removablePost;
      }

      @Override
      public Boolean doInBackground(Void... voids)
      {
         ViewProfilePost activity = activityReference.get();
         if (activity == null) {
        	 return false;
         }
         try 
         {
        	 // A RuntimeException from the request is printed and reported as false, leaving the
        	 // list unchanged.
        	 return Connect.getInstance(activity.mContext).removePost(post.postID, true); 
         }
         catch (RuntimeException e) 
         {
				e.printStackTrace();
				return false;
         }
      }

      @Override
      public void onPostExecute(Boolean result) 
      {
         ViewProfilePost activity = activityReference.get();
         if (activity == null) {
             return;
         }
         // This step runs on the UI thread. The post is also sent as a "RemovePost" broadcast so
         // other timelines can remove it.
         if(result)
 		 {
        	// Remove the post from the list
  			activity.mTimelineAdapter.remove(post);
  			activity.mTimelineAdapter.notifyDataSetChanged();

			// Inform to other timeline through broadcast
			Intent intent = new Intent();
			intent.setAction("RemovePost");
			intent.putExtra("com.quametro.connect.Post", post);

			LocalBroadcastManager.getInstance(activity.mContext).sendBroadcast(intent);
 		 }
      }
    }
}
