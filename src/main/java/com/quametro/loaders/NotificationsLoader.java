/*
 * Loads the notification list from the shared Connect instance in the background, calling the
 * listener's OnLoadStarted before the fetch and OnLoadFinished with the result afterwards, both on
 * the UI thread. The listener is optional, since each call is skipped when none is set.
 */
package com.quametro.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.quametro.api.domain.Notification;
import com.quametro.connect.Connect;

import java.util.List;

public class NotificationsLoader extends AsyncTask<Void, Void, Void> {
    public Connect mSharedConnect;
    public LoadFinishedListener mListenerLoadFinished;
    public List<Notification> mNotifications;

    public NotificationsLoader(Context context) {
        mSharedConnect = Connect.getInstance(context);
    }

    @Override
    public void onPreExecute() {
        // OnLoadStarted fires only if the listener was set before execute.
        if (mListenerLoadFinished != null) {
            mListenerLoadFinished.OnLoadStarted();
        }
    }

    public void setListenerLoadFinished(LoadFinishedListener listenerLoadFinished) {
        this.mListenerLoadFinished = listenerLoadFinished;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // With no Connect instance the list stays null, and the listener receives null.
        if (mSharedConnect != null) {
            mNotifications = mSharedConnect.getNotifications();
        }
        return null;
    }

    @Override
    public void onPostExecute(Void voids) {
        if (mListenerLoadFinished != null) {
            mListenerLoadFinished.OnLoadFinished(mNotifications);
        }
    }

    public interface LoadFinishedListener {
        public void OnLoadStarted();

        public void OnLoadFinished(List<Notification> list);
    }
}
