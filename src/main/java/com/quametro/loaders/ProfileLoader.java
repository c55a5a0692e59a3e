/*
 * Fetches one WeLikeUser by ID through the shared Connect instance in the background and passes it
 * to the listener on the UI thread. The listener must be set before execute, since it is called
 * without a null check.
 */
package com.quametro.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;

public class ProfileLoader extends AsyncTask<Void, Void, WeLikeUser> {
    public Connect mSharedConnect;
    public LoadFinishedListener mListenerLoadFinished;
    public Context mContext;
    public String mUserId;

    public ProfileLoader(Context context, String UserID) {
        mContext = context;
        mSharedConnect = Connect.getInstance(context);
        mUserId = UserID;
    }

    public void setListenerLoadFinished(LoadFinishedListener listenerLoadFinished) {
        this.mListenerLoadFinished = listenerLoadFinished;
    }

    @Override
    public WeLikeUser doInBackground(Void... voids) {
        // Whatever Connect returns, null included, goes to the listener unchanged.
        return mSharedConnect.getUser(mUserId);
    }

    @Override
    public void onPostExecute(WeLikeUser user) {
        mListenerLoadFinished.OnLoadFinished(user);
    }

    public interface LoadFinishedListener {
        public void OnLoadFinished(WeLikeUser weLikeUser);
    }
}
