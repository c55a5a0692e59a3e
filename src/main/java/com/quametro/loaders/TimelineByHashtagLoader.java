/*
 * Loads one page of posts for a hashtag on a background thread. The listener is told when loading
 * starts and is given the posts when it ends. setListenerLoadFinished must be called before
 * execute, since onPreExecute and onPostExecute both call the listener without a null check.
 */
package com.quametro.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.quametro.connect.Connect;
import com.quametro.connect.Post;

import java.util.List;

public class TimelineByHashtagLoader extends AsyncTask<Void, Void, Void> {

    public interface LoadFinishedListener {
        public void OnLoadStarted();
        public void OnLoadFinished(List<Post> posts);
    }

    public Context mContext;

    public LoadFinishedListener mListenerLoadFinished;

    public Connect mSharedConnect;

    public List<Post> mPosts;

    public String mHashTag;

    public int mPage;

    public TimelineByHashtagLoader(Context context, String hashtag,  int page){
        this.mContext = context;
        this.mSharedConnect = Connect.getInstance(context);
        this.mHashTag = hashtag;
        this.mPage = page;


    }

    @Override
    public void onPreExecute() {
        //Before running code in separate thread
        mListenerLoadFinished.OnLoadStarted();
    }

    public void setListenerLoadFinished(LoadFinishedListener listener){
        this.mListenerLoadFinished = listener;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Each request asks for 20 posts, and mPage selects which page.
        mPosts = mSharedConnect.getTimelineByHashtag(mHashTag,mPage,20);
        return null;
    }

    @Override
    public void onPostExecute(Void _args){

        // The list is passed on exactly as Connect returned it, with no retry when it is empty.
        mListenerLoadFinished.OnLoadFinished(mPosts);
    }


}
