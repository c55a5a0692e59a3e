/*
 * Tracks a subscription count and a remote JSON document. The count lives in the SUBSCRIPTION_KEY
 * preference and is refreshed from the data.tinder field of responses to Connect's update and
 * top-up calls. The document comes from the tinder_url resource and is cached in
 * files/tinder.json. checkVersion compares a reported version with the stored tinder_version and
 * sets tinder_need_update, loadSubscription then either forces a download or reads the cached file
 * first, and a successful GET writes the file and promotes the pending version to current.
 */
package com.quametro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quametro.R;
import com.quametro.connect.Connect;

import cz.msebera.android.httpclient.Header;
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

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionManager {

    /**
     * Lazily created shared instance; it keeps the Context from the first getInstance call.
     */
    public static SubscriptionManager _instance;
    public Context mContext;

    public SubscriptionManager(Context context) {
        mContext = context;
    }

    public static SubscriptionManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new SubscriptionManager(context);
        }

        return _instance;
    }

    /**
     * Returns the stored count, 0 when it was never set.
     */
    public int getSubscription() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        int subscription = sharedPref.getInt("SUBSCRIPTION_KEY", 0);

        return subscription;
    }

    /**
     * A pending version flag forces a network fetch; otherwise the task reads tinder.json first
     * and uses the network only if the file is missing or unreadable. Either way the listener runs
     * on the main thread and only for a non-null result.
     */
    public void loadSubscription(OnResponseListener onResponse) {
        // Check is need to update version

        if (isNeedUpdate()) {
            updateVersion(onResponse);
        } else {
            String url = mContext.getResources().getString(R.string.tinder_url);
            new HttpAsyncTask(this, onResponse, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * True while a version reported by checkVersion has not yet been downloaded by GET.
     */
    public final boolean isNeedUpdate() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String version = sharedPref.getString("tinder_need_update", "");

        return !TextUtils.isEmpty(version);
    }

    /**
     * Decides whether the next load must download. Example: stored tinder_version "3", incoming
     * "4", file present, so tinder_need_update becomes "4"; incoming "3" instead clears the flag.
     * With no stored version the incoming one is recorded as current and also flagged, and with no
     * cached file the flag is set whatever the versions. An empty version changes nothing.
     */
    public void checkVersion(String version) {
        if (TextUtils.isEmpty(version))
            return;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String currentVersion = sharedPref.getString("tinder_version", "");

        if (TextUtils.isEmpty(currentVersion)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("tinder_version", version);

            // Mark for update on the next load
            editor.putString("tinder_need_update", version);
            editor.apply();

            return;
        }

        String filePath = mContext.getFilesDir().getAbsolutePath() + "/tinder.json";
        File tinderFile = new File(filePath);

        if (!tinderFile.exists()) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("tinder_need_update", version);
            editor.apply();

            return;
        }

        if (currentVersion.equals(version)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("tinder_need_update");
            editor.apply();
        } else {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("tinder_need_update", version);
            editor.apply();
        }
    }

    /**
     * Asks the server for the current count through Connect. The body must be an object whose
     * data.tinder holds an integer, e.g. {"data":{"tinder":"5"}} stores 5 and passes the whole
     * object on. Parsing and storing happen only when a listener is given, so with null the
     * response is dropped and the stored count stays as it was; a parse error or failed request
     * yields null.
     */
    public void updateSubscription(OnResponseListener listener) {
        Connect.getInstance(mContext).updateSubscription(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (listener != null) {
                    String json = new String(responseBody);
                    try {
                        JSONObject jsonData = new JSONObject(json);
                        JSONObject data = jsonData.getJSONObject("data");

                        String tinderValue = data.getString("tinder");
                        setSubscription(Integer.parseInt(tinderValue));
                        listener.onResponse(jsonData);
                    } catch (JSONException | NumberFormatException e) {
                        listener.onResponse(null);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (listener != null)
                    listener.onResponse(null);
            }
        });
    }

    /**
     * Negative amounts are stored as 0, e.g. -3 becomes 0.
     */
    public void setSubscription(int amount) {
        if (amount <= 0)
            amount = 0;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("SUBSCRIPTION_KEY", amount);
        editor.apply();
    }

    /**
     * Any empty argument ends the call with a null response and no request. Otherwise the response
     * is handled like updateSubscription: data.tinder becomes the stored count, and only when a
     * listener is present.
     */
    public void topUp(String os, String packageName, String productId, OnResponseListener listener) {
        if (TextUtils.isEmpty(os) || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(productId)) {
            if (listener != null)
                listener.onResponse(null);

            return;
        }

        Connect.getInstance(mContext).toUpSubscription(os, packageName, productId, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (listener != null) {
                    final String json = new String(responseBody);
                    try {
                        JSONObject jsonData = new JSONObject(json);
                        JSONObject data = jsonData.getJSONObject("data");

                        String tinderValue = data.getString("tinder");
                        setSubscription(Integer.parseInt(tinderValue));
                        listener.onResponse(jsonData);
                    } catch (JSONException | NumberFormatException e) {
                        listener.onResponse(null);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (listener != null)
                    listener.onResponse(null);
            }
        });
    }

    /**
     * Goes to the network and skips the cached file, because the task is built with needUpdate
     * true.
     */
    public final void updateVersion(OnResponseListener onResponse) {
        String url = mContext.getResources().getString(R.string.tinder_url);
        new HttpAsyncTask(this, onResponse, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Downloads and parses the document. The body is parsed before the file is written, so a body
     * that is not an object throws JSONException and leaves the old tinder.json in place. After
     * the write the pending tinder_need_update value, if any, becomes tinder_version and the flag
     * is removed, which makes isNeedUpdate false for later loads. Returns null when the entity
     * gives no stream.
     */
    public final JSONObject GET(String url) throws IOException, JSONException {
        InputStream inputStream;
        String result = "";

        // create HttpClient
        HttpClient httpClient = new DefaultHttpClient();

        if (httpClient.getParams() != null) {
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000); //set 60s timeout
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        }

        try {
            // make GET request to the given URL
            HttpResponse httpResponse = httpClient.execute(new HttpGet(url));

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to string
            if (inputStream != null) {
                try {
                    result = convertInputStreamToString(inputStream);
                } finally {
                    inputStream.close();
                }

                JSONObject tinderData = new JSONObject(result);

                // Save json file to local
                String filePath = mContext.getFilesDir().getAbsolutePath() + "/tinder.json";

                // An IOException from the write propagates to the caller and skips the version
                // promotion; only a RuntimeException is turned into a null result.
                try (Writer output = new BufferedWriter(new FileWriter(new File(filePath)))) {
                    output.write(result);
                } catch (RuntimeException e) {
                    return null;
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = sharedPref.edit();

                String needUpdateTinderData = sharedPref.getString("tinder_need_update", "");

                if (!TextUtils.isEmpty(needUpdateTinderData)) {
                    editor.putString("tinder_version", needUpdateTinderData);
                    editor.remove("tinder_need_update");
                    editor.apply();
                }

                return tinderData;
            }

            return null;
        } finally {
            // The connection manager is shut down on every exit path, including the early returns.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Joins the lines without line breaks using the platform default charset, which is enough for
     * parsing the JSON body.
     */
    public final String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            result.append(line);
        }
        return result.toString();
    }

    /**
     * Receives the parsed response object, or null where the calling method reports failure that
     * way.
     */
    public interface OnResponseListener {
        void onResponse(JSONObject responseData);
    }

    public static class HttpAsyncTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Weak so a pending task does not keep the manager alive; a collected manager makes the
         * task return null.
         */
        public WeakReference<SubscriptionManager> activityReference;
        public OnResponseListener dataListener;
        /**
         * When true the cached file is skipped and the document is fetched from the network.
         */
        public boolean needUpdate = false;

        public HttpAsyncTask(SubscriptionManager context, OnResponseListener dataListener, boolean needUpdate) {
            activityReference = new WeakReference<>(context);
            this.dataListener = dataListener;
            this.needUpdate = needUpdate;
        }

        @Override
        public JSONObject doInBackground(String... urls) {
            SubscriptionManager activity = activityReference.get();
            if (activity == null)
                return null;

            if (!needUpdate) {
                // Check local file then load data
                String filePath = activity.mContext.getFilesDir().getAbsolutePath() + "/tinder.json";
                File tinderFile = new File(filePath);

                if (tinderFile.exists()) {
                    // The file is read whole into a buffer sized by available() and decoded as
                    // UTF-8; a read or parse error is printed and the code falls through to a
                    // network fetch.
                    try (InputStream is = new FileInputStream(tinderFile)) {
                        int size = is.available();

                        byte[] buffer = new byte[size];

                        is.read(buffer);
                        is.close();

                        String tinderData = new String(buffer, StandardCharsets.UTF_8);

                        return new JSONObject(tinderData);
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                return activity.GET(urls[0]);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(JSONObject result) {
            SubscriptionManager activity = activityReference.get();

            if (activity == null) return;

            if (result != null) {
                if (dataListener != null)
                    dataListener.onResponse(result);
            }

        }
    }
}
