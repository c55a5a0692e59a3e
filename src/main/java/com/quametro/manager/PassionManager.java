/*
 * Downloads, caches and versions a JSON array of passions. loadPassions answers from the in-memory
 * array when it is non-empty; otherwise it starts an HttpAsyncTask that reads passions.json from
 * the app's files directory and falls back to the network through GET. checkVersion compares a
 * caller-supplied version with the stored one and sets the passions_need_update preference. While
 * that flag is set, loadPassions forces a download, and a successful GET moves the pending version
 * into passions_version and clears the flag. Results reach callers only through
 * OnResponseListener.
 */
package com.quametro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quametro.R;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

public class PassionManager {
    public static PassionManager _instance;
    public Context mContext;
    /**
     * Null until a file read or download succeeds; reset to null when an update is pending.
     */
    public JSONArray mPassions;

    public PassionManager(Context context){
        mContext = context;
    }

    public static PassionManager getInstance(Context context){
        if(_instance == null){
            _instance = new PassionManager(context);
        }
        return _instance;
    }

    /**
     * Does blocking network and file I/O and is run from HttpAsyncTask.doInBackground; connect and
     * read timeouts are both 60000 ms. The body is parsed before anything is written, so an
     * invalid response throws JSONException and leaves the file and version untouched. A response
     * without a content stream returns null and saves nothing.
     */
    public final JSONArray GET(String url) throws IOException, JSONException {
        HttpClient client = new DefaultHttpClient();
        if (client.getParams() != null){
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 60000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 60000);
        }
        HttpGet getRequest = new HttpGet(url);
        String result;
        try {
            HttpResponse httpResponse = client.execute(getRequest);
            InputStream inputStream = httpResponse.getEntity().getContent();
            if(inputStream == null)
                return null;
            try {
                result = convertInputStreamToString(inputStream);
            } finally {
                inputStream.close();
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
        mPassions = new JSONArray(result);

        //save file
        String filePath = mContext.getFilesDir().getAbsolutePath() + "/passions.json";
        try {
            // Only RuntimeException is caught here and turned into a null result; an IOException
            // from the writer propagates to the caller.
            Writer bufferWriter = new BufferedWriter(new FileWriter(new File(filePath)));
            try {
                bufferWriter.write(result);
            } finally {
                bufferWriter.close();
            }
        } catch (RuntimeException e) {
            return null;
        }

        //save version
        SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sPreferences.edit();
        String lastVersion = sPreferences.getString("passions_need_update", "");
        if(!TextUtils.isEmpty(lastVersion)){
            editor.putString("passions_version", lastVersion);
            editor.remove("passions_need_update");
            editor.apply();
        }

        return mPassions;
    }

    /**
     * Null or empty versions are ignored. Example: with stored "3" and passions.json present, an
     * argument of "4" sets passions_need_update to "4", and "3" removes it.
     */
    public void checkVersion(String version){
        if(TextUtils.isEmpty(version)){
            return;
        }

        SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String storedVersion = sPreferences.getString("passions_version", "");
        // not exist
        if(TextUtils.isEmpty(storedVersion)) {
            // On first run the version is stored and also marked pending, so the first
            // loadPassions downloads.
            SharedPreferences.Editor editor = sPreferences.edit();
            editor.putString("passions_version", version);
            editor.putString("passions_need_update", version);
            editor.apply();
            return;
        }

        // file json dont exist
        String filePath = mContext.getFilesDir().getAbsolutePath() + "/passions.json";
        File file = new File(filePath);
        // A missing cache file forces a download even when the stored version matches.
        if(!file.exists()){
            SharedPreferences.Editor editor = sPreferences.edit();
            editor.putString("passions_need_update", version);
            editor.apply();
            return;
        }

        // update version
        if(storedVersion.equals(version)){
            SharedPreferences.Editor editor = sPreferences.edit();
            editor.remove("passions_need_update");
            editor.apply();
        }else {
            SharedPreferences.Editor editor = sPreferences.edit();
            editor.putString("passions_need_update", version);
            editor.apply();
        }
    }

    /**
     * Joins lines without their line breaks; in JSON these are only whitespace between tokens.
     */
    public final String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        return result;
    }

    public final boolean isNeedUpdate(){
        SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String version = sPreferences.getString("passions_need_update", "");
        return !TextUtils.isEmpty(version);
    }

    /**
     * A pending update discards the in-memory copy and downloads directly. Otherwise a non-empty
     * cached array is delivered synchronously on the caller's thread, and a null or empty one
     * falls through to the task, which tries the file first.
     */
    public void loadPassions(OnResponseListener dataListener){
        if(isNeedUpdate()){
            mPassions = null;
            updateVersion(dataListener);
            return;
        }

        if(mPassions!=null) {
            if (mPassions.length() > 0) {
                if (dataListener != null)
                    dataListener.onResponse(mPassions);
                return;
            }
        }

        Resources res = mContext.getResources();
        String url = res.getString(R.string.passions_url);
        new HttpAsyncTask(this, dataListener, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public final void updateVersion(OnResponseListener dataListener){
        Resources res = mContext.getResources();
        String url = res.getString(R.string.passions_url);
        new HttpAsyncTask(this, dataListener, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Holds the manager weakly; once it is collected the task yields null and the listener is not
     * called. needUpdate true skips the cached file.
     */
    public static class HttpAsyncTask extends AsyncTask<String, Void, JSONArray> {
        public WeakReference<PassionManager> activityReference;
        public boolean needUpdate;
        public OnResponseListener dataListener;

        // only retain a weak reference to the manager
        public HttpAsyncTask(PassionManager passionManager, OnResponseListener dataListener, boolean needUpdate) {
            this.activityReference = new WeakReference<>(passionManager);
            this.dataListener = dataListener;
            this.needUpdate = needUpdate;
        }

        @Override
        public JSONArray doInBackground(String... urls) {
            PassionManager passionManager = activityReference.get();
            if(passionManager == null)
                return null;

            // A read or parse failure on the cached file falls through to the network fetch
            // instead of ending the task.
            if(!needUpdate){
                String fPath = passionManager.mContext.getFilesDir().getAbsolutePath() + "/passions.json";
                File file = new File(fPath);
                if(file.exists()) {
                    try {
                        InputStream inputStream = new FileInputStream(file);
                        int size = inputStream.available();
                        byte[] buffer = new byte[size];
                        inputStream.read(buffer);
                        inputStream.close();
                        String json = new String(buffer, StandardCharsets.UTF_8);
                        passionManager.mPassions = new JSONArray(json);
                        return passionManager.mPassions;
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            JSONArray listPassion = null;
            try {
                listPassion = passionManager.GET(urls[0]);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return null;
            }
            return listPassion;

        }

        /**
         * Runs on the main thread. A null result, from a failed download or a collected manager,
         * is dropped, so the listener hears nothing on failure.
         */
        @Override
        public void onPostExecute(JSONArray result) {
            PassionManager passionManager = activityReference.get();
            if (passionManager == null) {
                return;
            }
            if(result != null) {
                if (dataListener != null)
                    dataListener.onResponse(result);
            }
        }
    }

    public interface OnResponseListener {
        void onResponse(JSONArray response);
    }

}
