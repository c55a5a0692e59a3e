/*
 * Backs the liked-posts list on the profile screen by binding a ListView to a TimelineAdapter over
 * this object's own post list, and keeps an empty-state label in step with that list. Entries with
 * a non-empty postGroupData are groups, so searches look at the head and at its members.
 * processForRemove deletes a post on the server in a background RemovePostTask. On success that
 * task drops the post from the adapter and broadcasts the removal.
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

public class ViewProfileLike {

    public Context 						mContext					= null;
	public TextView 						mTextViewNoItems			= null;	

    /**
     * The adapter is built over this same list instance, so each change here needs
     * notifyDataSetChanged before the ListView shows it.
     */
    public ArrayList<Post> 				mArrData 					= new ArrayList<>();
    public TimelineAdapter 				mTimelineAdapter			= null;    

    public ViewProfileLike(Context context, FrameLayout frLayout, PostListItem.PostItemListener listener)
    {
    	mContext = context;
    	
		mTextViewNoItems = (TextView) frLayout.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_STSTUS_LIKE);
		ListView lstView = (ListView) frLayout.findViewById(R.id.ID_LSTVIEW_PROFILE_WELIKE_LIKE);
		
		// Create an instance of Timeline adapter
        mTimelineAdapter = new TimelineAdapter(mContext, mArrData);
        mTimelineAdapter.setPostItemListener(listener);
        
        lstView.setAdapter(mTimelineAdapter);
               
        TimelinePreloader preloader = new TimelinePreloader<>(Glide.with(context), mTimelineAdapter, mTimelineAdapter, 10);
        // The context must be a ProfileActivityWeLike or this cast throws ClassCastException.
        preloader.setParentScrollListener((ProfileActivityWeLike)context);
        lstView.setOnScrollListener(preloader);
    }
    
    public void setData(ArrayList<Post> datas, boolean clearOld)
    {
    	if(datas == null) {
    		return;
    	}
    	
        // With clearOld the batch replaces the list; otherwise it is appended. A null batch
        // changes nothing, while clearing with an empty batch shows the label.
        if(clearOld) {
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
			// For a group, both the head and its members are matched, and there is no outer break,
			// so later entries are still scanned. A plain entry ends the scan at its first match.
			if(post.postGroupData.size() != 0) 
			{
				if(post.postID == updatedPost.postID) {
					post.copyDatasFromPost(updatedPost);
					mTimelineAdapter.notifyDataSetChanged();
				}
				for(int i = 0; i < post.postGroupData.size(); i++)
				{
					Post gPost = post.postGroupData.get(i);
					if(gPost.postID == updatedPost.postID) {
						gPost.copyDatasFromPost(updatedPost);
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
					// With two members, the list entry is replaced by member 1, leaving a single
					// post. With more, the head takes member 1's data and member 0 is dropped, so
					// three members shrink to two.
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
					// The loop starts at 1 because member 0 is covered by the head branch. When
					// one member is left the group is cleared, so later calls treat the entry as a
					// plain post.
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
		RemovePostTask removePostTask = new RemovePostTask(ViewProfileLike.this, post);
		removePostTask.execute();
    }
    
    /**
     * Static and holding only a weak reference, so a pending task does not keep the view alive. If
     * the view is gone, both steps do nothing.
     */
    public static class RemovePostTask extends AsyncTask<Void, Void, Boolean> 
    {
      public WeakReference<ViewProfileLike> activityReference;
      public Post 							 post;
      
      public RemovePostTask(ViewProfileLike context, Post removablePost) {
    	  activityReference  = new WeakReference<>(context);
    	  post 			 = removablePost;
      }

      @Override
      public Boolean doInBackground(Void... voids)
      {
         ViewProfileLike activity = activityReference.get();
         if (activity == null) {
        	 return false;
         }
         try 
         {
        	 // A RuntimeException from the request is printed and counted as failure.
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
         ViewProfileLike activity = activityReference.get();
         if (activity == null) {
             return;
         }
         // This step runs on the UI thread. The "RemovePost" broadcast carries the post so other
         // timelines can drop it too.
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
