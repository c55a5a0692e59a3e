/*
 * Manages calling credit. It caches a rates JSON document, tracks whether that cache is stale, and
 * stores the PIN and credit balance in default shared preferences. checkVersion compares a version
 * reported by the server with the stored one and sets a pending-update flag. loadRates reads that
 * flag and either forces a download through updateVersion or lets HttpAsyncTask serve the cached
 * file, downloading only when that fails. GET downloads the document, writes the file and promotes
 * the pending version to current. topUp, updateBalance and balance call Connect and store the
 * balance that comes back.
 */
package com.quametro.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.HttpGet;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.connect.Connect;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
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
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;

public class CreditManager {
    /**
     * Provides the files directory, resources and preferences. The context given to the first
     * getInstance call is kept for as long as the singleton lives.
     */
    public Context mContext;
    public static CreditManager _instance;

    public interface OnResponseListener {
        void onResponse(JSONObject jsonObject);
    }

    /**
     * Loads the rates JSON on a background thread and passes the result to the listener in
     * onPostExecute. The listener receives null when both the cache and the download fail.
     */
    public static class HttpAsyncTask extends AsyncTask<String, Void, JSONObject>{
        /**
         * Held weakly; if the manager has been collected, doInBackground returns null and
         * onPostExecute skips the listener.
         */
        public WeakReference<CreditManager> activityReference;
        public OnResponseListener dataListener;
        public boolean needUpdate;

        public HttpAsyncTask(CreditManager context, OnResponseListener listener, boolean update){
            activityReference = new WeakReference<>(context);
            dataListener = listener;
            needUpdate = update;
        }

        public JSONObject doInBackground(String... urls){
            CreditManager creditManager = activityReference.get();
            if (creditManager != null) {
                if (!needUpdate) {  //use the cached file unless an update is forced
                    String fileName = creditManager.mContext.getFilesDir().getAbsolutePath() + "/yabbout.json";
                    File yabboutFile = new File(fileName);
                    if (yabboutFile.exists()) {     //Have a cache version
                        try {
                            FileInputStream stream = new FileInputStream(yabboutFile);
                            byte[] buffer = new byte[stream.available()];
                            stream.read(buffer);
                            stream.close();
                            String jsonString = new String(buffer, StandardCharsets.UTF_8);
                            return new JSONObject(jsonString);
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached when an update is forced, when no cache file exists, or when reading or
                // parsing it failed; urls[0] is the rates URL passed to executeOnExecutor.
                try {
                    return creditManager.GET(urls[0]);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public void onPostExecute(JSONObject jsonObject) {
            CreditManager creditManager = activityReference.get();
            if (creditManager == null) {
                return;
            }
            if (dataListener != null) {
                dataListener.onResponse(jsonObject);
            }
        }
    }

    /**
     * Lazily creates one shared instance; later calls ignore their context argument.
     */
    public static CreditManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new CreditManager(context);
        }
        return _instance;
    }

    public CreditManager(Context context) {
        mContext = context;
    }

    /**
     * Downloads url with 60-second connect and read timeouts, reads the body as one string and
     * parses it. The raw text is written to the cache file only after parsing succeeds, so invalid
     * JSON throws JSONException and leaves the previous cache in place. The client's connection
     * manager is shut down in every case.
     */
    public final JSONObject GET(String url) throws IOException, JSONException {
        HttpClient client = new DefaultHttpClient();
        if (client.getParams() != null) {
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 60000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 60000);
        }

        HttpGet httpGet = new HttpGet(url);
        String line;
        try {
            HttpResponse httpResponse = client.execute(httpGet);

            InputStream inputStream;
            inputStream = httpResponse.getEntity().getContent();
            // A missing body yields null, which the task passes on to its listener.
            if (inputStream == null) return null;

            try {
                line = convertInputStreamToString(inputStream);
            } finally {
                inputStream.close();
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
        JSONObject jsonObject = new JSONObject(line);
        String fileName = mContext.getFilesDir().getAbsolutePath() + "/yabbout.json";
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(fileName)));
            try {
                writer.write(line);
            } finally {
                writer.close();
            }
        } catch (RuntimeException e) {
            return null;
        }
        // The download finished, so a pending version recorded by checkVersion becomes the current
        // version and the flag is cleared. isNeedUpdate then returns false, and later loadRates
        // calls use the cache.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = preferences.edit();
        String returnVersion = preferences.getString("yabbout_need_update", "");
        if (!TextUtils.isEmpty(returnVersion)) {
            edit.putString("yabboutrates_version", returnVersion);
            edit.remove("yabbout_need_update");
            edit.apply();
        }
        return jsonObject;
    }

    /**
     * Lines are joined without separators, so "a\nb" becomes "ab". The text is decoded with the
     * default charset.
     */
    public final String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        StringBuilder result = new StringBuilder();
        while ((line = bufferedReader.readLine()) != null) {
            result.append(line);
        }
        return result.toString();
    }

    /**
     * Decides from the version the server reports whether the rates cache is stale. With no stored
     * version, the new one becomes current and is also marked pending, so the first load still
     * downloads. With a stored version but no cache file, it is marked pending. With the same
     * version and the file present, the flag is cleared. With a different version, it is marked
     * pending, and the current version stays until GET succeeds.
     */
    public void checkVersion(String returnVersion) {
        if (TextUtils.isEmpty(returnVersion)) return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String currentVersion = preferences.getString("yabboutrates_version", "");
        if (TextUtils.isEmpty(currentVersion)) {   //no version
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("yabboutrates_version", returnVersion);
            edit.putString("yabbout_need_update", returnVersion);
            edit.apply();
            return;
        }
        String fileName = mContext.getFilesDir().getAbsolutePath() + "/yabbout.json";
        File yabboutFile = new File(fileName);
        if (!yabboutFile.exists()) { //no cache file
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("yabbout_need_update", returnVersion);
            edit.apply();
            return;
        }
        if (currentVersion.equals(returnVersion)) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.remove("yabbout_need_update");
            edit.apply();
            return;
        }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("yabbout_need_update", returnVersion);
        edit.apply();
    }

    /**
     * Returns 0 when no balance has been stored.
     */
    public float getCreditAmount() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getFloat("CREDIT_AMOUNT", 0);
    }

    /**
     * Returns an empty string when no PIN has been stored.
     */
    public String getPIN() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString("YABBOUT_PIN", "");
    }

    /**
     * True while checkVersion has left a pending version that a successful GET has not yet
     * cleared.
     */
    public final boolean isNeedUpdate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String needUpdate = preferences.getString("yabbout_need_update", "");
        return !TextUtils.isEmpty(needUpdate);
    }

    /**
     * A pending version skips the cache and downloads. Otherwise the task returns the cached file
     * and downloads only when the file is missing or unreadable. Both paths run on the shared
     * thread pool, so several loads can run at the same time.
     */
    public void loadRates(OnResponseListener listener) {
        if (isNeedUpdate()) {
            updateVersion(listener);
        } else {
            String yabbout_url = mContext.getResources().getString(R.string.yabbout_url);
            new HttpAsyncTask(this, listener, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, yabbout_url);
        }
    }

    public void setCreditAmount(float amount) {
        // Negative amounts are ignored, so the stored balance stays unchanged.
        if (amount < 0) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("CREDIT_AMOUNT", amount);
        editor.apply();
    }

    public void setPIN(String pin) {
        // A null or empty PIN is ignored, so the stored PIN stays unchanged.
        if (TextUtils.isEmpty(pin)) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("YABBOUT_PIN", pin);
        editor.apply();
    }

    public void topUp(String productId, String serial, String pin, OnResponseListener listener) {
        // A missing product id, serial or PIN reports null to the listener at once, and no request
        // is sent.
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(serial) || TextUtils.isEmpty(pin)) {
            if (listener != null) listener.onResponse(null);
            return;
        }

        Connect.getInstance(mContext).toUpCredit(productId, serial, pin, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // With a null listener the response is not parsed, so neither the PIN nor the
                // balance is stored.
                if (listener != null) {
                    String responseStr = new String(responseBody);
                    try {
                        JSONObject object = new JSONObject(responseStr);
                        // An errorcode of -1 goes to the listener unchanged and nothing is stored.
                        // Any other code is treated as success, and its data block is read.
                        if (object.getInt("errorcode") == -1) {
                            listener.onResponse(object);
                        } else {
                            String pinBalance = object.getJSONObject("data").getString("pinbalance");
                            String yabboutPin = object.getJSONObject("data").getString("pin");
                            // The PIN is saved before the balance is parsed, so a balance that
                            // does not parse leaves the new PIN stored with the old balance and
                            // sends null to the listener.
                            setPIN(yabboutPin);
                            float pin = Float.parseFloat(pinBalance);
                            setCreditAmount(pin);
                            // Reads the stored amount back, so if setCreditAmount refused a
                            // negative balance, the earlier value decides whether the dialer
                            // account is saved.
                            float amount = getCreditAmount();
                            User user = new User();
                            UserManager.load(mContext, user);
                            if (!TextUtils.isEmpty(yabboutPin) && amount > 0) {
                                LinphoneManager manager = LinphoneManager.getInstance();
                                // The dialer account uses the returned PIN as its user name and
                                // the stored user's password.
                                manager.saveDialerAccount(yabboutPin, user.getPass(), "sip.dialer.example");
                            }
                            listener.onResponse(object);
                        }
                    } catch (JSONException | NumberFormatException e) {
                        listener.onResponse(null);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (listener != null) listener.onResponse(null);
            }
        });
    }

    /**
     * Refreshes the stored balance without telling anyone; failures and malformed responses are
     * ignored.
     */
    public void updateBalance() {
        Connect.getInstance(mContext).updateBalance(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String string = new String(responseBody);
                try {
                    JSONObject object = new JSONObject(string);
                    String pinBalance = object.getJSONObject("data").getString("pinbalance");
                    float pin = Float.parseFloat(pinBalance);
                    setCreditAmount(pin);
                } catch (JSONException | NumberFormatException ignore) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Like updateBalance, but it reports to the listener: the parsed response on success, and null
     * on failure or malformed data. With a null listener the balance is not stored.
     */
    public void balance(final OnResponseListener listener) {
        Connect.getInstance(mContext).getBalance(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (listener != null) {
                    String responseStr = new String(responseBody);
                    try {
                        JSONObject object = new JSONObject(responseStr);
                        String pinBalance = object.getJSONObject("data").getString("pinbalance");
                        float pin = Float.parseFloat(pinBalance);
                        setCreditAmount(pin);
                        listener.onResponse(object);
                    } catch (JSONException | NumberFormatException ignore) {
                        listener.onResponse(null);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (listener != null) listener.onResponse(null);
            }
        });
    }

    /**
     * Starts a download that skips the cached file, so GET can refresh it and clear the pending
     * version. loadRates calls this when an update is pending.
     */
    public final void updateVersion(OnResponseListener listener) {
        String yabbout_url = mContext.getResources().getString(R.string.yabbout_url);
        new HttpAsyncTask(this, listener, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, yabbout_url);
    }
}
