/*
 * Keeps the user's coin data. It stores a coin balance in default shared preferences and a coins
 * JSON document downloaded from the coins_url resource, cached as coins.json in the app's files
 * directory. checkVersion compares an offered version with the stored coins_version and sets or
 * clears the pending coins_need_update. GET, after a successful download, writes the cache and
 * promotes the pending version to coins_version. loadCoins prefers the cache while updateVersion
 * always downloads; both run HttpAsyncTask and answer through OnResponseListener. updateBalance
 * and topUp call Connect and store the returned coin count.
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
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftManager {
    public interface OnResponseListener{
        void onResponse(JSONObject json);
    }

    public Context mContext;
    /**
     * The shared instance is created without locking, and the context of the first call is the one
     * kept.
     */
    public static GiftManager _instance;

    public static GiftManager getInstance(Context context){
        if(_instance == null){
            _instance = new GiftManager(context);
        }
        return _instance;
    }

    public GiftManager(Context context){
        mContext = context;
    }


    public int getCoinAmount(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sp.getInt("COINS_AMOUNT",0);
    }

    public void setCoinAmount(int amount){
        // Negative amounts are clamped, so -5 is stored as 0.
        if(amount < 0) amount = 0;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("COINS_AMOUNT",amount);
        editor.apply();
    }

    public void updateVersion(OnResponseListener onResponseListener){
        String url = mContext.getResources().getString(R.string.coins_url);
        new HttpAsyncTask(this,onResponseListener, true).execute(url);
    }

    /**
     * Cases: an empty offer does nothing. With no stored version, the offer becomes both current
     * and pending, so a download follows. A missing cache file marks it pending. An equal version
     * clears the pending mark, and any other version marks it pending.
     */
    public void checkVersion(String newVersion){
        if(TextUtils.isEmpty(newVersion)){
            return;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        String currentVersion = sp.getString("coins_version","");
        if(TextUtils.isEmpty(currentVersion)){
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("coins_version",newVersion);
            editor.putString("coins_need_update",newVersion);
            editor.apply();
            return;
        }
        final String filename = "/coins.json";
        String lfile = mContext.getFilesDir().getAbsolutePath() + filename;
        File tmpFile = new File(lfile);
        if(!tmpFile.exists()){
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("coins_need_update",newVersion);
            editor.apply();
            return;
        }
        if(currentVersion.equals(newVersion)){
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("coins_need_update");
            editor.apply();
            return;
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putString("coins_need_update",newVersion);
        editor.apply();
    }



    /**
     * An update is pending exactly when coins_need_update holds a non-empty string.
     */
    public boolean isNeedUpdate(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        return !TextUtils.isEmpty(sp.getString("coins_need_update",""));
    }




    /**
     * The body is parsed before anything is written, so invalid JSON throws JSONException and
     * leaves the cache and versions as they were. A null content stream returns null. The
     * connection and socket timeouts are 60 seconds each.
     */
    public final JSONObject GET(String url) throws IOException, JSONException {

        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse httpResponse;
        if (httpClient.getParams() != null) {
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        }

        HttpGet httpGet = new HttpGet(url);

        String result;
        try {
            httpResponse = httpClient.execute(httpGet);
            InputStream in = httpResponse.getEntity().getContent();

            if (in != null) {
                try {
                    result = convertInputStreamToString(in);
                } finally {
                    in.close();
                }
            } else
                return null;
        } finally {
            // Runs after both success and failure, so the client's connections are always
            // released.
            httpClient.getConnectionManager().shutdown();
        }

        JSONObject json = new JSONObject(result);



        final String filename = "/coins.json";
        String lfile = mContext.getFilesDir().getAbsolutePath() + filename;


        Writer output;
        try {
            // Overwrites the cached coins.json with the raw body. An IOException here propagates
            // to the caller, while a RuntimeException returns null.
            output = new BufferedWriter(new FileWriter(new File(lfile)));
            try {
                output.write(result);
            } finally {
                output.close();
            }
        }catch (RuntimeException re) {
            return null;
        }


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        // The promotion happens only when a version is pending; otherwise coins_version is left
        // unchanged.
        String newVersion = sp.getString("coins_need_update","");
        if(!TextUtils.isEmpty(newVersion)){
            editor.putString("coins_version",newVersion);
            editor.remove("coins_need_update");
            editor.apply();
        }

        return json;
    }

    public final String convertInputStreamToString(InputStream inputStream) throws IOException {
        // No charset is given, so the platform default is used. readLine strips line breaks, so
        // lines are joined with no separator, which JSON parsing tolerates as whitespace between
        // tokens.
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        StringBuilder result = new StringBuilder();
        while ((line = bufferedReader.readLine()) != null)
            result.append(line);

        return result.toString();
    }

    /**
     * Uses the cached file when it exists and parses, and downloads otherwise.
     */
    public void loadCoins(OnResponseListener onResponseListener){
        String url = mContext.getResources().getString(R.string.coins_url);
        new HttpAsyncTask(this,onResponseListener, false).execute(url);
    }

    public static class HttpAsyncTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * A weak reference keeps the task from holding the manager. If the manager is gone, the
         * task returns null and calls no listener.
         */
        public WeakReference<GiftManager> activityReference;
        public boolean needUpdate;
        public OnResponseListener dataListener;
        public HttpAsyncTask(GiftManager context, OnResponseListener onResponseListener, boolean needUpdate) {
            activityReference = new WeakReference<GiftManager>(context);
            this.dataListener = onResponseListener;
            this.needUpdate = needUpdate;
        }

        @Override
        public JSONObject doInBackground(String... urls) {
            GiftManager context = activityReference.get();
            if (context == null) return null;
            // With needUpdate true, the cache is skipped and the task always downloads.
            if (!needUpdate) {
                final String filename = "/coins.json";
                String lfile = context.mContext.getFilesDir().getAbsolutePath() + filename;
                File tmpFile = new File(lfile);
                if (tmpFile.exists()) {

                    try {
                        InputStream is = new FileInputStream(tmpFile);
                        int size = is.available();

                        // Read the entire file into a local byte buffer.
                        byte[] buffer = new byte[size];
                        is.read(buffer);
                        is.close();

                        // Convert the buffer into a string.
                        String json = new String(buffer, StandardCharsets.UTF_8);
                        return new JSONObject(json);

                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                return context.GET(urls[0]);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(JSONObject result) {
            GiftManager context = activityReference.get();
            if(context == null) return;
            // Any failure produces a null result, and then the listener is not called at all;
            // updateBalance and topUp instead report null.
            if(result != null)
                if(this.dataListener != null)
                    this.dataListener.onResponse(result);
        }
    }

    public void updateBalance(OnResponseListener onResponseListener){
        Connect.getInstance(mContext).updateCoinBalance(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The reply must carry data.coins, read as text and parsed as an int. For example,
                // "120" stores 120, while "12.5" raises NumberFormatException and is reported as
                // null with the balance unchanged.
                if (onResponseListener != null) {
                    // Decoded with the platform default charset.
                    String body = new String(response);
                    try {
                        JSONObject jsonResult = new JSONObject(body);
                        JSONObject data = jsonResult.getJSONObject("data");
                        String coin = data.getString("coins");
                        setCoinAmount(Integer.parseInt(coin));
                        onResponseListener.onResponse(jsonResult);
                    } catch (JSONException | NumberFormatException e) {
                        onResponseListener.onResponse(null);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (onResponseListener != null) {
                    onResponseListener.onResponse(null);
                }
            }
        });
    }

    public void topUp(String phone, String code, String token, OnResponseListener onResponseListener) {
        // Any empty argument is answered with null at once, and no request is sent.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code) || TextUtils.isEmpty(token)) {
            if (onResponseListener != null)
                onResponseListener.onResponse(null);
            return;
        }

        // The reply is handled exactly as in updateBalance: data.coins becomes the stored balance,
        // and a missing or non-integer value reports null.
        Connect.getInstance(mContext).toUpCoin(phone, code, token, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (onResponseListener != null) {
                    String body = new String(response);
                    try {
                        JSONObject jsonResult = new JSONObject(body);
                        JSONObject data = jsonResult.getJSONObject("data");
                        String coin = data.getString("coins");
                        setCoinAmount(Integer.parseInt(coin));
                        onResponseListener.onResponse(jsonResult);
                    } catch (JSONException | NumberFormatException e) {
                        onResponseListener.onResponse(null);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (onResponseListener != null) {
                    onResponseListener.onResponse(null);
                }
            }
        });
    }
}
