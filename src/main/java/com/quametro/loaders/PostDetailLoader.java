/*
 * Fetches a single Post by ID through the shared Connect instance in the background and passes it
 * to the listener on the UI thread. The listener must be set before execute, since it is called
 * without a null check.
 */
package com.quametro.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.quametro.connect.Connect;
import com.quametro.connect.Post;

public class PostDetailLoader extends AsyncTask<Void, Void, Post> {
    public Connect mSharedConnect;
    public LoadFinishedListener mListenerLoadFinished;
    public Context mContext;
    public String mPostId;

    public PostDetailLoader(Context context, String postID) {
        mContext = context;
        mSharedConnect = Connect.getInstance(context);
        mPostId = postID;
    }

    public void setListenerLoadFinished(LoadFinishedListener listenerLoadFinished) {
        this.mListenerLoadFinished = listenerLoadFinished;
    }

    @Override
    public Post doInBackground(Void... voids) {
        // Whatever Connect returns, null included, goes to the listener unchanged.
        return mSharedConnect.getPostInfoByID(mPostId);
    }

    @Override
    public void onPostExecute(Post post) {
        mListenerLoadFinished.OnLoadFinished(post);
    }

    public interface LoadFinishedListener {
        public void OnLoadFinished(Post post);
    }
}
