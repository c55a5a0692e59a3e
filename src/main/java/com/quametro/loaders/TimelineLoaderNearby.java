/*
 * Loads one page of the nearby timeline, 10 posts per page, on a background thread and hands it to
 * the listener on the main thread. The listener must be set with SetListenerLoadFinished before
 * execute, because onPostExecute calls it without a null check.
 */
package com.quametro.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.quametro.connect.Connect;
import com.quametro.connect.Post;

import java.util.List;

public class TimelineLoaderNearby extends AsyncTask<Void, Void, Void>
{
    public interface LoadFinishedListener {
        public void OnLoadFinished(List<Post> posts);
    }

    public Context mContext;

    public LoadFinishedListener mListenerLoadFinished;

    public Connect mSharedConnect;


    public List<Post> mPosts;
    public int mPostPage;

    public TimelineLoaderNearby(Context context, int postpage){
        this.mContext = context;
        this.mSharedConnect = Connect.getInstance(context);
        this.mPostPage = postpage;
    }

    public void SetListenerLoadFinished(LoadFinishedListener listener){
        this.mListenerLoadFinished = listener;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // The page number, a page size of 10 and the fixed value 10000 are passed to Connect.
        mPosts = mSharedConnect.getTimelineNearby(mPostPage,10,10000);
        // An empty first result triggers exactly one repeat of the same request; a second empty
        // list goes to the listener unchanged.
        if(mPosts.size()==0)
        {
            mPosts=mSharedConnect.getTimelineNearby(mPostPage,10,10000);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void _args){

        mListenerLoadFinished.OnLoadFinished(mPosts);
    }


}
