/*
 * Sends a post's current postTitle to Connect as its new caption on a background thread, then
 * gives the listener the post that Connect returns. The post passed in must not be null, and the
 * listener must be set before execute.
 */
package com.quametro.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.quametro.connect.Connect;
import com.quametro.connect.Post;

public class UpdateCaptionLoader  extends AsyncTask<Void, Void, Void> {

    public interface LoadFinishedListener {
        public void OnLoadFinished(Post post);
    }

    public Context mContext;

    public LoadFinishedListener mListenerLoadFinished;

    public Connect mSharedConnect;

    public Post mPost;

    public UpdateCaptionLoader(Context context, Post post){
        this.mContext = context;
        this.mSharedConnect = Connect.getInstance(context);
        this.mPost = post;
    }


    public void setListenerLoadFinished(LoadFinishedListener listener){
        this.mListenerLoadFinished = listener;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // mPost is replaced by Connect's returned post, so the listener receives that object
        // rather than the one given to the constructor.
        mPost = mSharedConnect.updatePostCaption(mPost.postID,mPost.postTitle);
        return null;
    }

    @Override
    public void onPostExecute(Void _args){
        mListenerLoadFinished.OnLoadFinished(mPost);
    }


}
