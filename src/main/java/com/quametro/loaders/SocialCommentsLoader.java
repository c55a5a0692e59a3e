/*
 * Loads one page of comments for a post under a parent comment ID from the shared Connect instance
 * and hands that page to a listener together with the parent ID. The page number and page size are
 * fixed at construction, and the listener must be set before execute because it is called without
 * a null check.
 */
package com.quametro.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.quametro.connect.Comment;
import com.quametro.connect.Connect;

import java.util.List;

public class SocialCommentsLoader extends AsyncTask<Void, Void, Void> {
    public LoadFinishedListener mListenerLoadFinished;
    public Connect mSharedConnect;
    public List<Comment> mComments;
    public int mPostID, mParentID, mCommentPage, mCountPerPage;
    public Context mContext;

    public SocialCommentsLoader(Context context, int postID, int parentID, int commentPage, int countPerPage) {
        mContext = context;
        mSharedConnect = Connect.getInstance(context);
        mCommentPage = commentPage;
        mPostID = postID;
        mParentID = parentID;
        mCountPerPage = countPerPage;
    }

    public void setListenerLoadFinished(LoadFinishedListener listenerLoadFinished) {
        this.mListenerLoadFinished = listenerLoadFinished;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // The result is kept in mComments so that onPostExecute can hand it over on the UI thread.
        mComments = mSharedConnect.getComments(mPostID, mParentID, mCommentPage, mCountPerPage);
        return null;
    }

    @Override
    public void onPostExecute(Void voids) {
        // The parent ID travels with the list, so a caller running several of these loaders can
        // tell which parent each page belongs to.
        mListenerLoadFinished.OnLoadFinished(mParentID, mComments);
    }

    public interface LoadFinishedListener {
        public void OnLoadFinished(int id, List<Comment> comments);
    }
}
