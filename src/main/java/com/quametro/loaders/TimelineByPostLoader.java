/*
 * Loads up to 10 posts from the same author around a given post, in the chosen direction, on a
 * background thread. The listener gets a start call before the work, then the posts together with
 * the same direction value, so one listener can tell which side of the post the results belong to.
 * It must be set through SetListenerLoadFinished before execute.
 */
package com.quametro.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.quametro.connect.Connect;
import com.quametro.connect.Post;

import java.util.List;

public class TimelineByPostLoader extends AsyncTask<Void, Void, Void> {

    public interface LoadFinishedListener {
        public void OnLoadStarted();
        public void OnLoadFinished(List<Post> posts, int direction);
    }

    public Context mContext;

    public LoadFinishedListener mListenerLoadFinished;

    public Connect mSharedConnect;

    public List<Post> mPosts;

    public int direction;

    public Post postData;

    /**
     * post and its postUser must not be null, because doInBackground reads the author's user id
     * from them.
     */
    public TimelineByPostLoader(Context context, Post post ,  int direction){
        this.mContext = context;
        this.mSharedConnect = Connect.getInstance(context);
        this.postData = post;
        this.direction = direction;
    }

    @Override
    public void onPreExecute() {
        //Before running code in separate thread
        mListenerLoadFinished.OnLoadStarted();
    }


    public void SetListenerLoadFinished(LoadFinishedListener listener){
        this.mListenerLoadFinished = listener;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Arguments are the author's user id, a count of 10, the anchor post id, and the direction
        // unchanged.
        mPosts = mSharedConnect.getTimelineByPost(postData.postUser.userID,10,postData.postID, direction);
        return null;
    }

    @Override
    public void onPostExecute(Void _args){

        mListenerLoadFinished.OnLoadFinished(mPosts, direction);
    }


}
