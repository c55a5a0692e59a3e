/*
 * Fetches the list of sticker packs from Connect on a background thread and hands it to the
 * listener on the main thread. The listener must be set before execute, because onPostExecute
 * calls it without a null check.
 */
package com.quametro.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.quametro.api.domain.StickerPack;
import com.quametro.connect.Connect;

import java.util.ArrayList;
import java.util.List;

public class StickerPackLoader extends AsyncTask<Void, Void, Void> {

    public interface LoadFinishedListener {
        public void OnLoadFinished(List<StickerPack> stickerPacks);
    }

    public Context mContext;

    public LoadFinishedListener mListenerLoadFinished;

    public Connect mSharedConnect;

    public ArrayList<StickerPack> mStickerPacks;

    public StickerPackLoader(Context context){
        this.mContext = context;
        this.mSharedConnect = Connect.getInstance(context);

    }


    public void setListenerLoadFinished(LoadFinishedListener listener){
        this.mListenerLoadFinished = listener;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // The task's result type is Void, so the list is passed from the background step to
        // onPostExecute through this field.
        mStickerPacks = mSharedConnect.getStickerPacks();
        return null;
    }

    @Override
    public void onPostExecute(Void _args){

        mListenerLoadFinished.OnLoadFinished(mStickerPacks);
    }


}
