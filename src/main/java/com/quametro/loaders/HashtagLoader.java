/*
 * Fetches one page of hashtags matching a keyword on a background thread and hands the list to a
 * listener on the UI thread. The constructor captures the shared Connect instance, doInBackground
 * stores the result in mTags, and onPostExecute passes it on, so setListenerLoadFinished must be
 * called before execute.
 */
package com.quametro.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.quametro.api.domain.Hashtag;
import com.quametro.connect.Connect;

import java.util.List;

public class HashtagLoader extends AsyncTask<Void, Void, Void> {
    public Connect mSharedConnect;
    public LoadFinishedListener mListenerLoadFinished;

    public List<Hashtag> mTags;
    public int mPage;
    public String mKeyword;
    public Context mContext;

    public HashtagLoader(Context context, String Keyword, int page) {
        mContext = context;
        mKeyword = Keyword;
        mSharedConnect = Connect.getInstance(context);
        mPage = page;
    }

    public void setListenerLoadFinished(LoadFinishedListener listenerLoadFinished) {
        this.mListenerLoadFinished = listenerLoadFinished;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Each request asks for a fixed 100 hashtags for the given page.
        mTags = mSharedConnect.getHashtagByKeyword(mKeyword, mPage, 100);
        return null;
    }

    @Override
    public void onPostExecute(Void voids) {
        mListenerLoadFinished.OnLoadFinished(mTags);
    }

    public interface LoadFinishedListener {
        public void OnLoadFinished(List<Hashtag> list);
    }
}
