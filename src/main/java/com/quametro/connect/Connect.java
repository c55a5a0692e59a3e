/*
 * Wraps a social backend's HTTP API for the app. Each public method builds form or multipart
 * fields, sends them to an endpoint name appended to a base URL from resources, and turns the JSON
 * reply into model objects, lists, booleans or null. Most calls are synchronous and go through
 * getJSONObject, which posts URL-encoded pairs with the api_key header, waits up to 60 seconds and
 * returns null on any network or parse failure; uploads build their own multipart posts the same
 * way. Account and payment calls instead go asynchronously to a second endpoint, carry headers
 * from User, and report through the caller's handler. Shared state is the singleton's current
 * user, whose userID goes with most requests, and the API key set through SetApiKey.
 */
package com.quametro.connect;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.YabbEncryptor;
import com.quametro.api.domain.Gif;
import com.quametro.api.domain.Hashtag;
import com.quametro.api.domain.Notification;
import com.quametro.api.domain.StickerPack;
import com.quametro.manager.NotificationManager;
import com.quametro.util.BitmapUtils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.MIME;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;
import cz.msebera.android.httpclient.util.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one shared client per process through getInstance. Its public fields are read and replaced
 * directly by callers as well as by the methods here, so nothing guards their consistency beyond
 * the null fallbacks in the constructor and getCurrentUser.
 */
public class Connect {
    /**
     * The signed-in user whose userID is sent as the caller on nearly every backend request. It is
     * non-null after construction, because the constructor falls back to an empty user. It is
     * replaced by getUserAndSetToCurrent and setUser, and setUser accepts null, so code that reads
     * mCurrentUser.userID directly relies on callers never passing null there.
     */
    public WeLikeUser mCurrentUser;
    /**
     * Lazily created by getInstance and never cleared, so it lives for the rest of the process
     * once built.
     */
    public static Connect mSharedInstance;
    /**
     * Static, so every construction overwrites it for all instances. Endpoint names such as
     * "getPost" are concatenated onto it with no separator, so the resource string must itself end
     * with whatever separator the server expects.
     */
    public static String mStrUrl;
    /**
     * Stays null until SetApiKey is called. Every synchronous post and every upload copies its
     * current value into an "api_key" header at request time, so setting it later changes only
     * requests sent after that point.
     */
    public String mStrApiKey;
    /**
     * Holds the application context when built through getInstance. It is used to read resources,
     * to load the stored user, and as the context for the asynchronous and upload clients.
     */
    public android.content.Context mContext;

    /**
     * Reads the base URL first, because the static field must be set before any request method
     * builds a URL. It then restores the user saved on disk, or starts with an empty user so
     * mCurrentUser is never null after construction.
     */
    public Connect(Context context) {
        mContext = context;
        mStrUrl = mContext.getResources().getString(R.string.welike_end_point);
        WeLikeUser user = WeLikeUser.loadFromDisk(context);
        if (user != null) {
            mCurrentUser = user;
        } else {
            mCurrentUser = new WeLikeUser();
        }
    }

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance and ignore it. Wrapping with getApplicationContext keeps the static instance from
     * holding on to an Activity passed in by a caller.
     */
    public static Connect getInstance(Context context) {
        if (mSharedInstance == null) {
            mSharedInstance = new Connect(context.getApplicationContext());
        }
        return mSharedInstance;
    }

    public void SetApiKey(String apiKey) {
        mStrApiKey = apiKey;
    }

    /**
     * Posts the pairs as a UTF-8 form body to strUrl and parses the whole reply as a JSON array.
     * It blocks the calling thread for up to 60 seconds to connect and 60 seconds per read, so it
     * must run off Android's main thread. On an I/O error, a non-array body or a parse error it
     * prints the trace and returns null, so null means "failed" and an empty array means "no
     * data".
     */
    public final JSONArray getJSONArrayObject(String strUrl, List<NameValuePair> reqParams) {

        org.json.JSONArray jsonArray = null;

        HttpResponse httpResponse;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Both limits are in milliseconds: 60000 is one minute for opening the connection and one
        // minute of silence while reading.
        if (httpClient.getParams() != null) {
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000); //Timeout Limit
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        }

        HttpPost httpPost = new HttpPost(strUrl);
        httpPost.addHeader("api_key", mStrApiKey);

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(reqParams, "UTF-8"));
            httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            final String response = EntityUtils.toString(httpEntity);
            jsonArray = new JSONArray(response);

        } catch (IOException | ParseException | JSONException e1) {
            e1.printStackTrace();
        } finally {
            // Runs on both success and failure, so the per-call client and its connections are
            // closed before the result is returned.
            httpClient.close(); // releases resources
        }

        return jsonArray;
    }

    /**
     * Same flow as getJSONArrayObject, but it expects an object body and is the single path that
     * almost every synchronous endpoint method here goes through. A null result covers network
     * failure, timeouts, and a reply that is not a JSON object, such as an HTML error page.
     * Callers therefore treat null as failure and check for "item", "items" or "status" keys on
     * success.
     */
    public org.json.JSONObject getJSONObject(String url, List<NameValuePair> params) {
        HttpResponse httpResponse;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        if (httpClient.getParams() != null) {
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000); //Timeout Limit
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        }

        org.json.JSONObject jsonObject = null;

        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("api_key", mStrApiKey);

        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            httpPost.setEntity(entity);
            httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            final String response = EntityUtils.toString(httpEntity);
            jsonObject = new org.json.JSONObject(response);

        } catch (IOException | ParseException | JSONException e1) {
            e1.printStackTrace();
        } finally {
            httpClient.close(); // releases resources
        }

        return jsonObject;
    }

    /**
     * Sends a plain GET with no api_key header and no form body, for full URLs built by the caller
     * such as the GIF search. Failures of any kind print a trace and return null.
     */
    public JSONObject getJSONObject(String url) {
        HttpResponse httpResponse;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        if (httpClient.getParams() != null) {
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000); //Timeout Limit
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        }

        org.json.JSONObject jsonObject = null;

        HttpGet httpGet = new HttpGet(url);

        try {
            httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            final String response = EntityUtils.toString(httpEntity);
            jsonObject = new org.json.JSONObject(response);

        } catch (IOException | ParseException | JSONException e1) {
            e1.printStackTrace();
        } finally {
            httpClient.close(); // releases resources
        }

        return jsonObject;
    }

    /**
     * Queries the same searchUsers endpoint as searchUsers, but always with an empty search term,
     * so the filters decide the results. A null forUserID is sent as an empty string. For example
     * take 20, sex 1, ages 18 to 30 sends take=20, sex=1, agemin=18, agemax=30. The list is empty
     * when the request fails or the reply has no "items".
     */
    public ArrayList<WeLikeUser> findUserProfile(String forUserID, int take, int sex, int age_min, int age_max, boolean getNew) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("searchTerm", ""));
        nameValuePairs.add(new BasicNameValuePair("forUserID", (forUserID != null) ? forUserID : ""));
        nameValuePairs.add(new BasicNameValuePair("take", String.valueOf(take)));
        nameValuePairs.add(new BasicNameValuePair("sex", String.valueOf(sex)));
        nameValuePairs.add(new BasicNameValuePair("agemin", String.valueOf(age_min)));
        nameValuePairs.add(new BasicNameValuePair("agemax", String.valueOf(age_max)));

        // "page" is sent only when getNew is true, as -1. Otherwise the request carries no page
        // field at all and the server's default applies.
        if (getNew) {
            nameValuePairs.add(new BasicNameValuePair("page", "-1"));
        }

        org.json.JSONObject jsonObject;

        ArrayList<WeLikeUser> lists = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "searchUsers", nameValuePairs)) != null) {

            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    // A JSONException at item i ends the loop, and the items before it stay in the
                    // list. With five items where the third is malformed, two users are returned.
                    for (int i = 0; i < items.length(); i++) {
                        lists.add(new WeLikeUser(items.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return lists;
    }

    /**
     * Returns true only when the reply contains an "item" key. A failed request or a reply without
     * "item" both give false, so the caller cannot tell a network error from a rejected follow.
     */
    public boolean followUser(String followingID) {

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("followingID", String.valueOf(followingID)));

        org.json.JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "setFollow", nameValuePairs)) != null) {

            if (jsonObject.has("item")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fire-and-forget: the method returns at once and the result arrives later on handler. It
     * targets the R.string.end_point server, not mStrUrl, and identifies the user by phone plus
     * the X-Model and X-Powered-By headers rather than by userID and api_key.
     */
    public void getBalance(AsyncHttpResponseHandler handler) {

        User user = User.get();
        // Loads the stored account only when the shared User is not yet registered, so the phone
        // and header values below come from disk on the first use.
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("X-Model", user.getXModel());
        httpClient.addHeader("X-Powered-By", user.getXPoweredBy());
        httpClient.setTimeout(60000);

        RequestParams params = new RequestParams();
        params.put("cmd", "profile");
        params.put("phone", String.valueOf(user.getPhone()));
        params.put("get", "pinbalance");
        params.put("json", 1);
        params.put("nogzip", 1);
        httpClient.post(mContext, mContext.getString(R.string.end_point), params, handler);

    }

    /**
     * Fetches one page of comments for postID. A parentID above zero asks for the replies under
     * that comment, while zero or less asks for top-level comments. The list is empty on failure.
     */
    public ArrayList<Comment> getComments(int postID, int parentID, int getNextPage, int countPerPage) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("postID", String.valueOf(postID)));
        nameValuePairs.add(new BasicNameValuePair("parentID", String.valueOf(parentID)));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(getNextPage)));
        nameValuePairs.add(new BasicNameValuePair("take", String.valueOf(countPerPage)));

        // Replies are requested with order -1 and top-level comments with order 1. For example
        // parentID 42 sends order=-1, and parentID 0 sends order=1.
        if (parentID > 0) {
            nameValuePairs.add(new BasicNameValuePair("order", String.valueOf(-1)));
        } else {
            nameValuePairs.add(new BasicNameValuePair("order", String.valueOf(1)));
        }

        org.json.JSONObject jsonObject;

        ArrayList<Comment> lists = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "getComments", nameValuePairs)) != null) {

            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        lists.add(new Comment(items.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return lists;
    }

    /**
     * Recreates an empty user if something has set mCurrentUser to null, for example
     * setUser(null), so this getter itself never returns null.
     */
    public WeLikeUser getCurrentUser() {
        if (mCurrentUser == null) {
            mCurrentUser = new WeLikeUser();
        }
        return mCurrentUser;
    }

    /**
     * Each entry in "items" wraps the profile under a "user" key, so the user is read from that
     * nested object rather than from the item itself. A null forUserId is passed as is to
     * BasicNameValuePair.
     */
    public ArrayList<WeLikeUser> getFollowers(String _forUserId, int page, int offset) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("forUserID", _forUserId));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
        nameValuePairs.add(new BasicNameValuePair("take", String.valueOf(offset)));

        org.json.JSONObject jsonObject;

        ArrayList<WeLikeUser> lists = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "getFollowers", nameValuePairs)) != null) {

            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        lists.add(new WeLikeUser(item.getJSONObject("user")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The request failed: null, unlike an empty page, lets the caller retry.
            return null;
        }

        return lists;
    }

    /**
     * Mirrors getFollowers against the getFollowing endpoint, including the null-versus-empty
     * distinction between a failed request and an empty page.
     */
    public ArrayList<WeLikeUser> getFollowing(String _forUserId, int page, int offset) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("forUserID", _forUserId));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
        nameValuePairs.add(new BasicNameValuePair("take", String.valueOf(offset)));

        org.json.JSONObject jsonObject;

        ArrayList<WeLikeUser> lists = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "getFollowing", nameValuePairs)) != null) {

            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        lists.add(new WeLikeUser(item.getJSONObject("user")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The request failed: null, unlike an empty page, lets the caller retry.
            return null;
        }

        return lists;
    }

    /**
     * Unlike getFollowers and getFollowing, a failed request here still yields an empty list, so
     * callers cannot tell a network error from a user with no friends.
     */
    public ArrayList<WeLikeUser> getFriends(String _forUserId, int page, int offset) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("forUserID", _forUserId));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
        nameValuePairs.add(new BasicNameValuePair("take", String.valueOf(offset)));

        org.json.JSONObject jsonObject;

        ArrayList<WeLikeUser> lists = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "getFriends", nameValuePairs)) != null) {

            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        lists.add(new WeLikeUser(item.getJSONObject("user")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return lists;
    }

    /**
     * A non-empty keyword is URL-encoded and sent to the GIF search URL; a null or empty keyword
     * switches to the trending URL instead. For example "happy cat" becomes q=happy+cat. limit
     * fills %d and pos is inserted as text, so a null pos appears as "null" in the URL. The result
     * is null on failure, otherwise a Gif built from the whole reply.
     */
    public Gif getGifByKeyword(String keyword, int limit, String pos) {
        Gif gifObject = null;
        if (keyword != null && keyword.length() > 0) {
            try {
                // Encoding keeps spaces, ampersands and other reserved characters in the keyword
                // from breaking the query string.
                keyword = URLEncoder.encode(keyword, "utf-8");
                String strUrl = String.format(Locale.getDefault(),
                        "https://api.tenor.com/v1/search?key=%s&q=%s&limit=%d&pos=%s",
                        "YOUR_TENOR_API_KEY",
                        keyword,
                        limit,
                        pos);
                JSONObject jsonObject = getJSONObject(strUrl);

                if (jsonObject != null) {
                    gifObject = new Gif(jsonObject);
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // Same request as the search branch minus the q parameter, so the external API returns
            // trending GIFs.
            String strUrl = String.format(Locale.getDefault(),
                    "https://api.tenor.com/v1/trending?key=%s&limit=%d&pos=%s",
                    "YOUR_TENOR_API_KEY",
                    limit,
                    pos);
            JSONObject jsonObject = getJSONObject(strUrl);

            if (jsonObject != null) {
                gifObject = new Gif(jsonObject);
            }

        }

        return gifObject;
    }

    /**
     * Chooses one filter: an empty or null forUserID asks for gifts on postID, and any other value
     * asks for gifts to that user, in which case postID is not sent at all. It returns the raw
     * "items" array, or null when the request fails or the key is missing.
     */
    public JSONArray getGifts(int postID, String forUserID, int take) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("userID", mCurrentUser.userID));

        if (TextUtils.isEmpty(forUserID)) {
            params.add(new BasicNameValuePair("postID", String.valueOf(postID)));
        } else {
            params.add(new BasicNameValuePair("forUserID", forUserID));
        }

        params.add(new BasicNameValuePair("take", String.valueOf(take)));

        JSONObject jsonObject = getJSONObject(mStrUrl + "getGifts", params);

        if (jsonObject != null && jsonObject.has("items")) {
            try {
                return jsonObject.getJSONArray("items");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Looks up hashtags matching keyword through the getWords endpoint, one page of size offset at
     * a time. The list is empty on failure.
     */
    public ArrayList<Hashtag> getHashtagByKeyword(String keyword, int page, int offset) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("word", keyword));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
        nameValuePairs.add(new BasicNameValuePair("take", String.valueOf(offset)));

        org.json.JSONObject jsonObject;

        ArrayList<Hashtag> lists = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "getWords", nameValuePairs)) != null) {

            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        lists.add(new Hashtag(items.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return lists;
    }

    /**
     * Same request and parsing as getTimeline, but against the getLikeline endpoint. Each item
     * becomes a Post, and a parse error at item i keeps only the posts before it.
     */
    public ArrayList<Post> getLikeline(String forUserID, int getNextPage, int takeQty) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("forUserID", forUserID));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(getNextPage)));
        nameValuePairs.add(new BasicNameValuePair("take", String.valueOf(takeQty)));

        org.json.JSONObject jsonObject;

        ArrayList<Post> posts = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "getLikeline", nameValuePairs)) != null) {

            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        posts.add(new Post(items.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return posts;
    }

    /**
     * Pages through the getTinder endpoint, reading each user from the item's nested "user"
     * object. A failed request gives an empty list.
     */
    public ArrayList<WeLikeUser> getLikers(String _forUserId, int page, int offset) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("forUserID", _forUserId));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
        nameValuePairs.add(new BasicNameValuePair("take", String.valueOf(offset)));

        org.json.JSONObject jsonObject;

        ArrayList<WeLikeUser> lists = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "getTinder", nameValuePairs)) != null) {

            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        lists.add(new WeLikeUser(item.getJSONObject("user")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return lists;
    }

    /**
     * Returns one page of Like entries for postID. Failures give an empty list, and a parse error
     * part way through keeps the likes already parsed.
     */
    public ArrayList<Like> getLikes(int postID, int page, int take) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("postID", String.valueOf(postID)));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
        nameValuePairs.add(new BasicNameValuePair("take", String.valueOf(take)));

        org.json.JSONObject jsonObject;

        ArrayList<Like> likes = new ArrayList<>();
        if ((jsonObject = getJSONObject(mStrUrl + "getLikes", nameValuePairs)) != null) {
            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        likes.add(new Like(items.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return likes;
    }

    /**
     * Fetches the whole notification list with no paging, because only userID is sent.
     */
    public ArrayList<Notification> getNotifications() {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));

        org.json.JSONObject jsonObject;

        ArrayList<Notification> lists = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "getNotifications", nameValuePairs)) != null) {
            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    // Saves the raw items text through NotificationManager before parsing, so that
                    // copy is kept even if a later item fails to parse and the returned list comes
                    // back short.
                    NotificationManager.getInstance(mContext).saveNotifications(items.toString());
                    for (int i = 0; i < items.length(); i++) {
                        lists.add(new Notification(items.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return lists;
    }

    /**
     * Returns null when the request fails, when the reply lacks "item", or when that value is not
     * a JSON object.
     */
    public Post getPostInfoByID(String postID) {

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("postID", postID));

        org.json.JSONObject jsonObject;
        Post post = null;

        if ((jsonObject = getJSONObject(mStrUrl + "getPost", nameValuePairs)) != null) {

            if (jsonObject.has("item")) {
                try {
                    JSONObject item = jsonObject.getJSONObject("item");
                    post = new Post(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return post;
    }

    /**
     * Fetches the pack list from its own resource URL as a JSON array, posting an empty form with
     * the api_key header. A pack whose defaultSticker field equals 1 is left out, and a pack that
     * fails to parse is skipped while the loop continues.
     */
    public ArrayList<StickerPack> getStickerPacks() {
        ArrayList<StickerPack> stickerPacks = new ArrayList<>();

        JSONArray jsonArray = getJSONArrayObject(mContext.getString(R.string.sticker_pack_url), new ArrayList<>());

        if (jsonArray != null && jsonArray.length() > 0) {

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject;

                try {
                    jsonObject = jsonArray.getJSONObject(i);
                    StickerPack stickerPack = new StickerPack(jsonObject);

                    if (stickerPack.defaultSticker != 1) {
                        stickerPacks.add(stickerPack);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return stickerPacks;
    }

    /**
     * Loads one page of posts from getTimeline for forUserID. getTimelineFriend and
     * getTimelineNearby reuse the same endpoint and vary only forUserID.
     */
    public ArrayList<Post> getTimeline(String forUserID, int getNextPage, int takeQty) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("forUserID", forUserID));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(getNextPage)));
        nameValuePairs.add(new BasicNameValuePair("take", String.valueOf(takeQty)));

        JSONObject jsonObject;
        ArrayList<Post> posts = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "getTimeline", nameValuePairs)) != null) {
            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        posts.add(new Post(items.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return posts;
    }

    /**
     * Unlike the other timeline calls this sends no page number, only take and word, so repeated
     * calls ask the server for the same first slice.
     */
    public ArrayList<Post> getTimelineByHashtag(String word, int page, int take) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("take", String.valueOf(take)));
        nameValuePairs.add(new BasicNameValuePair("word", word));

        org.json.JSONObject jsonObject;
        ArrayList<Post> posts = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "getPostsByWord", nameValuePairs)) != null) {
            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        // The per-item catch skips only the bad entry and keeps going. With five
                        // items where the third is malformed, four posts are returned, not two as
                        // in the other timeline methods.
                        try {
                            posts.add(new Post(items.getJSONObject(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return posts;
    }

    /**
     * Pages relative to basePostID instead of by page number, with direction passed through
     * unchanged to the server.
     */
    public ArrayList<Post> getTimelineByPost(String forUserID, int take, int basePostID, int direction) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("forUserID", forUserID));
        nameValuePairs.add(new BasicNameValuePair("take", String.valueOf(take)));
        nameValuePairs.add(new BasicNameValuePair("direction", String.valueOf(direction)));
        nameValuePairs.add(new BasicNameValuePair("basePostID", String.valueOf(basePostID)));

        org.json.JSONObject jsonObject;
        ArrayList<Post> posts = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "getTimelineByPost", nameValuePairs)) != null) {
            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        posts.add(new Post(items.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return posts;
    }

    /**
     * Sends an empty forUserID to getTimeline; that empty value is what separates this feed from a
     * single user's timeline.
     */
    public ArrayList<Post> getTimelineFriend(int getNextPage, int takeQty) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("forUserID", ""));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(getNextPage)));
        nameValuePairs.add(new BasicNameValuePair("take", String.valueOf(takeQty)));

        org.json.JSONObject jsonObject;

        ArrayList<Post> posts = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "getTimeline", nameValuePairs)) != null) {

            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        posts.add(new Post(items.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return posts;
    }

    public ArrayList<Post> getTimelineNearby(int getNextPage, int takeQty, int distance) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        // Encodes the distance as forUserID with a leading minus sign on the same getTimeline
        // endpoint. For example distance 50 sends forUserID=-50; a negative distance such as -5
        // would produce "--5".
        nameValuePairs.add(new BasicNameValuePair("forUserID", "-" + distance));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(getNextPage)));
        nameValuePairs.add(new BasicNameValuePair("take", String.valueOf(takeQty)));

        org.json.JSONObject jsonObject;

        ArrayList<Post> posts = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "getTimeline", nameValuePairs)) != null) {

            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        posts.add(new Post(items.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return posts;
    }

    /**
     * Calls getPopularUsers but parses every item as a Post, so the caller gets posts rather than
     * WeLikeUser objects.
     */
    public ArrayList<Post> getTimelineUsers(int getNextPage, int takeQty) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(getNextPage)));
        nameValuePairs.add(new BasicNameValuePair("take", String.valueOf(takeQty)));

        org.json.JSONObject jsonObject;

        ArrayList<Post> posts = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "getPopularUsers", nameValuePairs)) != null) {

            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        posts.add(new Post(items.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return posts;
    }

    /**
     * When the request fails, jsonObject is null and the has call throws; the broad catch turns
     * that, and any parse error, into a null result. Null is also returned when the reply has no
     * "item".
     */
    public WeLikeUser getUser(String forUserID) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("forUserID", forUserID));

        org.json.JSONObject jsonObject;
        WeLikeUser targetUser;

        jsonObject = getJSONObject(mStrUrl + "getProfile", nameValuePairs);
        try {
            if (jsonObject.has("item")) {
                targetUser = new WeLikeUser(jsonObject.getJSONObject("item"));
            } else {
                targetUser = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            targetUser = null;
        }
        return targetUser;
    }

    /**
     * Sends userID as both caller and target, so it fetches that account's own profile and then
     * replaces mCurrentUser with it. The new user is not written to disk here. If the request
     * fails or parsing throws before the assignment, mCurrentUser keeps its previous value.
     */
    public WeLikeUser getUserAndSetToCurrent(String userID) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", userID));
        nameValuePairs.add(new BasicNameValuePair("forUserID", userID));

        org.json.JSONObject jsonObject;
        WeLikeUser targetUser;

        jsonObject = getJSONObject(mStrUrl + "getProfile", nameValuePairs);
        try {
            if (jsonObject.has("item")) {
                mCurrentUser = new WeLikeUser(jsonObject.getJSONObject("item"));

                // A birth date is not always in the server reply, so it is copied from the copy
                // saved on disk when the fresh profile lacks one. Without this step a refresh
                // would drop a locally known birth date.
                if (mCurrentUser.userBirth == null) {
                    WeLikeUser olderUser = WeLikeUser.loadFromDisk(mContext);

                    if (olderUser != null && olderUser.userBirth != null) {
                        mCurrentUser.userBirth = olderUser.userBirth;
                    }
                }

                targetUser = mCurrentUser;
            } else {
                targetUser = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            targetUser = null;
        }
        return targetUser;
    }

    /**
     * Returns whether the reply contains "item"; a failed request and a rejected like both give
     * false.
     */
    public boolean likePost(int postID) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("postID", String.valueOf(postID)));

        org.json.JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "setLike", nameValuePairs)) != null) {

            return jsonObject.has("item");
        }

        return false;
    }

    /**
     * An empty or null value returns at once without sending anything and without ever calling
     * handler, so a caller waiting on the handler would wait forever. key is sent as the field
     * name, so the caller chooses which request action is performed.
     */
    public void manageFriendRequest(String key, String value, AsyncHttpResponseHandler handler) {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("X-Model", user.getXModel());
        httpClient.addHeader("X-Powered-By", user.getXPoweredBy());
        httpClient.setTimeout(60000);

        RequestParams params = new RequestParams();
        params.put("cmd", "reqs");
        params.put("phone", String.valueOf(user.getPhone()));
        params.put(key, value);
        params.put("json", 1);
        httpClient.post(mContext, mContext.getString(R.string.end_point), params, handler);
    }

    /**
     * Compresses the bitmap with BitmapUtils and posts it with the title and userID as multipart
     * to sendPost. A null image or a null compression result returns null before any network use.
     * The server's "item" becomes the new Post, and any other outcome gives null.
     */
    public Post postPhoto(String title, Bitmap image) {
        if (image == null) {
            return null;
        }

        HttpResponse httpResponse;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        if (httpClient.getParams() != null) {
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000); //Timeout Limit
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        }

        Post newPost;
        JSONObject jsonObject;

        byte[] data = BitmapUtils.compress(image);
        if (data == null) {
            return null;
        }

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // The part is always named image.jpg with a generic binary type, whatever BitmapUtils
        // produced.
        builder.addBinaryBody("postImage", data, ContentType.DEFAULT_BINARY, "image.jpg");
        // The title part is declared as UTF-8 so non-ASCII captions survive; the userID part uses
        // the builder's default text type.
        builder.addTextBody("postTitle",
                title,
                ContentType.create("text/plain", MIME.UTF8_CHARSET));
        builder.addTextBody("userID", mCurrentUser.userID);

        HttpPost httpPost = new HttpPost(mStrUrl + "sendPost");
        httpPost.addHeader("api_key", mStrApiKey);
        try {
            httpPost.setEntity(builder.build());
            httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            jsonObject = new JSONObject(EntityUtils.toString(httpEntity));
            if (jsonObject.has("item")) {
                try {
                    newPost = new Post(jsonObject.getJSONObject("item"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    newPost = null;
                }
            } else {
                newPost = null;
            }
        } catch (IOException | ParseException | JSONException e) {
            e.printStackTrace();
            newPost = null;
        } finally {
            httpClient.close(); // releases resources
        }
        return newPost;
    }

    /**
     * Queues the upload with the background upload service and returns its upload ID at once, so
     * success or failure is reported by that service, not here. Local files are deleted only after
     * a successful upload. The URL is read from the same resource as mStrUrl, but directly.
     */
    public String postPhotos(String title, ArrayList<String> uriList) {
        String request = mContext.getResources().getString(R.string.welike_end_point) + "sendPost";
        MultipartUploadRequest multipart;

        multipart = new MultipartUploadRequest(mContext, request).setMethod("POST").setAutoDeleteFilesAfterSuccessfulUpload(true);
        multipart.addHeader("api_key", mStrApiKey);
        multipart.addParameter("userID", mCurrentUser.userID);
        multipart.addParameter("postTitle", title);

        // Fields are numbered from 1, and the counter advances only when a file is accepted, so
        // skipped paths leave no gaps. For example paths A, a missing B, and C upload as
        // postImage1 = A and postImage2 = C.
        int i = 1;
        for (String path : uriList) {
            try {
                multipart.addFileToUpload(path, "postImage" + i, "image.jpg");
                i++;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return multipart.startUpload();
    }

    /**
     * Reads the whole video into memory, uploads it as multipart to sendVideo with the title,
     * userID and an optional location, and returns the created Post or null. The array length
     * comes from an int cast of the file size, so the file must fit in memory and in an int.
     */
    public Post postVideo(String title, String path, LatLng location) {

        File videoFile = new File(path);
        Post newPost;
        JSONObject jsonObject;
        byte[] byteArray = new byte[(int) videoFile.length()];

        BufferedInputStream bufferedInputStream;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(videoFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // A single read call fills byteArray, and the stream is closed right after, before any
            // network work starts.
            bufferedInputStream.read(byteArray, 0, byteArray.length);
            bufferedInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }


        HttpResponse httpResponse;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        if (httpClient.getParams() != null) {
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000); //Timeout Limit
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        }

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody("postImage", byteArray, ContentType.DEFAULT_BINARY, videoFile.getName());
        builder.addTextBody("postTitle",
                title,
                ContentType.create("text/plain", MIME.UTF8_CHARSET));
        builder.addTextBody("userID", mCurrentUser.userID);
        // Longitude and latitude are sent only together and only when a location is given;
        // otherwise the post carries no coordinates.
        if (location != null) {
            builder.addTextBody("postLong", String.valueOf(location.longitude));
            builder.addTextBody("postLat", String.valueOf(location.latitude));
        }
        HttpPost httpPost = new HttpPost(mStrUrl + "sendVideo");
        httpPost.addHeader("api_key", mStrApiKey);
        try {
            httpPost.setEntity(builder.build());
            httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();

            // The local file is deleted once the server has responded, before the reply is parsed.
            // A reply without "item" or with bad JSON therefore still consumes the file, while a
            // connection failure thrown by execute leaves it in place.
            videoFile.delete();

            jsonObject = new JSONObject(EntityUtils.toString(httpEntity));
            if (jsonObject.has("item")) {
                try {
                    newPost = new Post(jsonObject.getJSONObject("item"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    newPost = null;
                }
            } else {
                newPost = null;
            }
        } catch (IOException | ParseException | JSONException e) {
            e.printStackTrace();
            newPost = null;
        } finally {
            httpClient.close(); // releases resources
        }
        return newPost;
    }

    /**
     * Queues a background upload under the caller's uploadId, so the caller can match progress
     * events to this request; the return value of startUpload is discarded. Every file uses the
     * same field name postImage and keeps its own file name. Paths that are not found are skipped.
     */
    public void postVideos(String uploadId, String title, ArrayList<String> uriList, LatLng location) {
        String request = mContext.getResources().getString(R.string.welike_end_point) + "sendVideo";
        MultipartUploadRequest multipart;

        multipart = new MultipartUploadRequest(mContext, request).setMethod("POST").setUploadID(uploadId).setAutoDeleteFilesAfterSuccessfulUpload(true);
        multipart.addHeader("api_key", mStrApiKey);
        multipart.addParameter("userID", mCurrentUser.userID);
        multipart.addParameter("postTitle", title);
        if (location != null) {
            multipart.addParameter("postLong", String.valueOf(location.longitude));
            multipart.addParameter("postLat", String.valueOf(location.latitude));
        }

        for (String path : uriList) {
            try {
                multipart.addFileToUpload(path, "postImage", new File(path).getName());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        multipart.startUpload();
    }

    /**
     * Returns true only when the reply has a "status" key whose string value is "OK"; a failed
     * request gives false. The has check runs first, so the string lookup is never made for a
     * missing key.
     */
    public boolean removeComment(int commentId) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("commentID", String.valueOf(commentId)));

        org.json.JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "removeComment", nameValuePairs)) != null) {
            return jsonObject.has("status") &&
                    BaseObject.getStringFromJSONObject(jsonObject, "status").equals("OK");
        }

        return false;
    }

    /**
     * Same status check as removeComment, against removeCommentLike.
     */
    public boolean removeCommentLike(int commentId) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("commentID", String.valueOf(commentId)));

        org.json.JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "removeCommentLike", nameValuePairs)) != null) {
            return jsonObject.has("status") &&
                    BaseObject.getStringFromJSONObject(jsonObject, "status").equals("OK");
        }

        return false;
    }

    /**
     * Deletes one notification by its notifId. removeNotificationsForPost uses the same endpoint
     * keyed by postID instead.
     */
    public boolean removeNotification(Notification toBeRemoved) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("notifID", toBeRemoved.notifId));

        org.json.JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "removeNotifications", nameValuePairs)) != null) {
            return jsonObject.has("status") &&
                    BaseObject.getStringFromJSONObject(jsonObject, "status").equals("OK");
        }

        return false;
    }

    /**
     * Sends postID rather than notifID to removeNotifications, asking the server to clear every
     * notification tied to that post.
     */
    public boolean removeNotificationsForPost(String postId) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("postID", postId));

        org.json.JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "removeNotifications", nameValuePairs)) != null) {
            return jsonObject.has("status") &&
                    BaseObject.getStringFromJSONObject(jsonObject, "status").equals("OK");
        }

        return false;
    }

    /**
     * When reloadIsNeeded is true the request also carries all=1; otherwise only userID and postID
     * are sent. Success again means status "OK".
     */
    public boolean removePost(int postId, boolean reloadIsNeeded) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("postID", String.valueOf(postId)));
        if (reloadIsNeeded) {
            nameValuePairs.add(new BasicNameValuePair("all", "1"));
        }

        org.json.JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "removePost", nameValuePairs)) != null) {
            return jsonObject.has("status") &&
                    BaseObject.getStringFromJSONObject(jsonObject, "status").equals("OK");
        }

        return false;
    }

    /**
     * Reports the post through setSpam, passing reasonType unchanged as reasonID.
     */
    public boolean reportPost(int postId, int reasonType) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("postID", String.valueOf(postId)));
        nameValuePairs.add(new BasicNameValuePair("reasonID", String.valueOf(reasonType)));

        org.json.JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "setSpam", nameValuePairs)) != null) {
            return jsonObject.has("status") &&
                    BaseObject.getStringFromJSONObject(jsonObject, "status").equals("OK");
        }

        return false;
    }

    /**
     * Free-text search on the searchUsers endpoint with only userID and searchTerm, so none of
     * findUserProfile's filters apply. Items are parsed directly as users, and failures give an
     * empty list.
     */
    public ArrayList<WeLikeUser> searchUsers(String keyword) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("searchTerm", keyword));

        org.json.JSONObject jsonObject;

        ArrayList<WeLikeUser> users = new ArrayList<>();

        if ((jsonObject = getJSONObject(mStrUrl + "searchUsers", nameValuePairs)) != null) {

            if (jsonObject.has("items")) {
                try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        users.add(new WeLikeUser(items.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return users;
    }

    /**
     * commentId is sent as parentID, so zero or less posts a top-level comment and a positive id
     * posts a reply under that comment. It returns null on failure or when "item" is missing; the
     * Comment is built from whatever BaseObject.getJSONFromJSONObject returns for "item".
     */
    public Comment sendComment(int postId, int commentId, String commentTxt) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("postID", String.valueOf(postId)));
        nameValuePairs.add(new BasicNameValuePair("parentID", String.valueOf(commentId)));
        nameValuePairs.add(new BasicNameValuePair("commentText", commentTxt));

        org.json.JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "setComment", nameValuePairs)) != null) {
            if (jsonObject.has("item")) {
                JSONObject item = BaseObject.getJSONFromJSONObject(jsonObject, "item");
                return new Comment(item);
            }
        }

        return null;
    }

    /**
     * Same as sendComment plus an "animation" field passed through unchanged.
     */
    public Comment sendCommentAnimation(int postId, int commentId, String text, String animation) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("postID", String.valueOf(postId)));
        nameValuePairs.add(new BasicNameValuePair("parentID", String.valueOf(commentId)));
        nameValuePairs.add(new BasicNameValuePair("commentText", text));
        nameValuePairs.add(new BasicNameValuePair("animation", animation));

        JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "setComment", nameValuePairs)) != null) {
            if (jsonObject.has("item")) {
                JSONObject item = BaseObject.getJSONFromJSONObject(jsonObject, "item");
                return new Comment(item);
            }
        }

        return null;
    }

    /**
     * Sends a GIF comment as multipart to setComment, with the GIF metadata as text fields. A null
     * or empty gifId returns null before any client is created. Only commentText and
     * commentCaption are declared as UTF-8; the GIF fields use the builder's default text type.
     */
    public Comment sendCommentGif(int postId,
                                  int commentId,
                                  String gifId,
                                  String gifUrl,
                                  String gifThumb,
                                  String gifWidth,
                                  String gifHeight,
                                  String commentText,
                                  String commentCaption) {
        if (gifId == null || gifId.equals("")) {
            return null;
        }

        HttpResponse httpResponse;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        if (httpClient.getParams() != null) {
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000); //Timeout Limit
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        }

        JSONObject jsonObject;
        Comment comment;


        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("gifThumb", gifThumb);
        builder.addTextBody("gifURL", gifUrl);
        builder.addTextBody("gifWidth", gifWidth);
        builder.addTextBody("gifHeight", gifHeight);
        builder.addTextBody("gifID", gifId);
        builder.addTextBody("commentText",
                commentText,
                ContentType.create("text/plain", MIME.UTF8_CHARSET));
        builder.addTextBody("commentCaption",
                commentCaption,
                ContentType.create("text/plain", MIME.UTF8_CHARSET));
        builder.addTextBody("userID", mCurrentUser.userID);
        builder.addTextBody("postID", String.valueOf(postId));
        builder.addTextBody("parentID", String.valueOf(commentId));

        HttpPost httpPost = new HttpPost(mStrUrl + "setComment");
        httpPost.addHeader("api_key", mStrApiKey);
        try {
            httpPost.setEntity(builder.build());
            httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();

            // Parses the full reply and keeps only "item". A reply without it, or any network or
            // JSON error, leaves comment null.
            jsonObject = new org.json.JSONObject(EntityUtils.toString(httpEntity));
            if (jsonObject.has("item")) {
                try {
                    comment = new Comment(jsonObject.getJSONObject("item"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    comment = null;
                }
            } else {
                comment = null;
            }
        } catch (IOException | ParseException | JSONException e1) {
            e1.printStackTrace();
            comment = null;
        } finally {
            httpClient.close(); // releases resources
        }

        return comment;
    }

    /**
     * Like postPhoto, but the image goes in a commentImage part to setComment with the text,
     * caption and threading ids. A null image or a failed compression returns null before any
     * network use.
     */
    public Comment sendCommentPhoto(int postId, int commentId, String commentText, String commentCaption, Bitmap image) {
        if (image == null) {
            return null;
        }

        HttpResponse httpResponse;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        if (httpClient.getParams() != null) {
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000); //Timeout Limit
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        }

        Comment comment;
        JSONObject jsonObject;

        byte[] data = BitmapUtils.compress(image);
        if (data == null) {
            return null;
        }
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody("commentImage", data, ContentType.DEFAULT_BINARY, "image.jpg");
        builder.addTextBody("commentText",
                commentText,
                ContentType.create("text/plain", MIME.UTF8_CHARSET));
        builder.addTextBody("commentCaption",
                commentCaption,
                ContentType.create("text/plain", MIME.UTF8_CHARSET));
        builder.addTextBody("userID", mCurrentUser.userID);
        builder.addTextBody("postID", String.valueOf(postId));
        builder.addTextBody("parentID", String.valueOf(commentId));

        HttpPost httpPost = new HttpPost(mStrUrl + "setComment");
        httpPost.addHeader("api_key", mStrApiKey);
        try {
            httpPost.setEntity(builder.build());
            httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            jsonObject = new org.json.JSONObject(EntityUtils.toString(httpEntity));
            if (jsonObject.has("item")) {
                try {
                    comment = new Comment(jsonObject.getJSONObject("item"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    comment = null;
                }
            } else {
                comment = null;
            }
        } catch (IOException | ParseException | JSONException e) {
            e.printStackTrace();
            comment = null;
        } finally {
            httpClient.close(); // releases resources
        }
        return comment;
    }

    /**
     * Reads the whole video file into memory, returning null if it is missing or unreadable, then
     * posts it as a commentVideo part to setComment.
     */
    public Comment sendCommentVideo(int postId, int commentId, String path, String commentText, String commentCaption) {

        HttpResponse httpResponse;
        Comment comment;
        JSONObject jsonObject;

        File videoFile = new File(path);
        byte[] byteArray = new byte[(int) videoFile.length()];

        BufferedInputStream bufferedInputStream;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(videoFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        try {
            bufferedInputStream.read(byteArray, 0, byteArray.length);
            bufferedInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();
        if (httpClient.getParams() != null) {
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000); //Timeout Limit
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        }

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody("commentVideo",
                byteArray,
                ContentType.DEFAULT_BINARY,
                videoFile.getName());
        builder.addTextBody("userID", mCurrentUser.userID);
        builder.addTextBody("postID", String.valueOf(postId));
        builder.addTextBody("parentID", String.valueOf(commentId));
        builder.addTextBody("commentText",
                commentText,
                ContentType.create("text/plain", MIME.UTF8_CHARSET));
        builder.addTextBody("commentCaption",
                commentCaption,
                ContentType.create("text/plain", MIME.UTF8_CHARSET));

        HttpPost httpPost = new HttpPost(mStrUrl + "setComment");
        httpPost.addHeader("api_key", mStrApiKey);
        try {
            httpPost.setEntity(builder.build());
            httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();

            // As in postVideo, the file is deleted once the response arrives, before parsing, so a
            // rejected reply still removes it.
            videoFile.delete();

            jsonObject = new org.json.JSONObject(EntityUtils.toString(httpEntity));
            if (jsonObject.has("item")) {
                try {
                    comment = new Comment(jsonObject.getJSONObject("item"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    comment = null;
                }
            } else {
                comment = null;
            }
        } catch (IOException | ParseException | JSONException e1) {
            e1.printStackTrace();
            comment = null;
        } finally {
            httpClient.close(); // releases resources
        }

        return comment;
    }

    /**
     * Returns null on failure or when the reply lacks "item"; otherwise the Post is constructed
     * from the entire reply object, not from the "item" sub-object that other methods use.
     */
    public Post sendLinkPost(String url, String title) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("postURL", url));
        nameValuePairs.add(new BasicNameValuePair("postTitle", title));

        JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "sendWeb", nameValuePairs)) != null) {
            if (jsonObject.has("item")) {
                return new Post(jsonObject);
            }
        }

        return null;
    }

    /**
     * Posts one image to sendPost, optionally tied to a group through groupByID. Callers uploading
     * several images pass the same groupId on each call. The image is not checked for null here
     * before compression.
     */
    public Post sendMultiPost(String title, Bitmap image, int groupId) {

        HttpResponse httpResponse;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        if (httpClient.getParams() != null) {
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000); //Timeout Limit
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        }

        Post newPost;
        JSONObject jsonObject;

        byte[] data = BitmapUtils.compress(image);
        if (data == null) {
            return null;
        }
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody("postImage", data, ContentType.DEFAULT_BINARY, "image.jpg");
        builder.addTextBody("postTitle", title, ContentType.create("text/plain", MIME.UTF8_CHARSET));
        builder.addTextBody("userID", mCurrentUser.userID);
        // -1 means the post belongs to no group
        if (groupId != -1) {
            builder.addTextBody("groupByID", String.valueOf(groupId));
        }

        HttpPost httpPost = new HttpPost(mStrUrl + "sendPost");
        httpPost.addHeader("api_key", mStrApiKey);
        try {
            httpPost.setEntity(builder.build());
            httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            jsonObject = new org.json.JSONObject(EntityUtils.toString(httpEntity));
            if (jsonObject.has("item")) {
                try {
                    newPost = new Post(jsonObject.getJSONObject("item"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    newPost = null;
                }
            } else {
                newPost = null;
            }
        } catch (IOException | ParseException | JSONException e1) {
            e1.printStackTrace();
            newPost = null;
        } finally {
            httpClient.close(); // releases resources
        }

        return newPost;
    }

    /**
     * Likes a comment; the result is true only on status "OK".
     */
    public boolean setCommentLike(int commentId) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("commentID", String.valueOf(commentId)));

        org.json.JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "setCommentLike", nameValuePairs)) != null) {
            return jsonObject.has("status") &&
                    BaseObject.getStringFromJSONObject(jsonObject, "status").equals("OK");
        }

        return false;
    }

    /**
     * The reply nests the updated post under item.post, so the Post is read two levels down. A
     * missing level or a failed request gives null. giftID is sent as "pid".
     */
    public Post setGift(int postID, int giftID) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(mCurrentUser.userID)));
        nameValuePairs.add(new BasicNameValuePair("postID", String.valueOf(postID)));
        nameValuePairs.add(new BasicNameValuePair("pid", String.valueOf(giftID)));

        JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "setGift", nameValuePairs)) != null) {
            if (jsonObject.has("item")) {
                try {
                    JSONObject item = jsonObject.getJSONObject("item");
                    JSONObject post = item.getJSONObject("post");
                    return new Post(post);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * liked is sent as an integer flag under "liked" to the setTinder endpoint. Success means
     * status "OK".
     */
    public boolean setTinder(String userID, int liked) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("forUserID", userID));
        nameValuePairs.add(new BasicNameValuePair("liked", String.valueOf(liked)));

        org.json.JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "setTinder", nameValuePairs)) != null) {
            return jsonObject.has("status") &&
                    BaseObject.getStringFromJSONObject(jsonObject, "status").equals("OK");
        }

        return false;
    }

    /**
     * Replaces the current user without any check or disk write; passing null makes later reads of
     * mCurrentUser.userID throw until getCurrentUser or another setter restores a user.
     */
    public void setUser(WeLikeUser currentUser) {
        mCurrentUser = currentUser;
    }

    /**
     * Sends a multipart body with only text fields, postID and userID, to sharePost. The reply's
     * "item" becomes the new shared Post, and any failure returns null.
     */
    public Post sharePost(int postID) {
        HttpResponse httpResponse;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        if (httpClient.getParams() != null) {
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000); //Timeout Limit
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        }

        Post newPost;
        org.json.JSONObject jsonObject;

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("postID", String.valueOf(postID));
        builder.addTextBody("userID", mCurrentUser.userID);

        HttpPost httpPost = new HttpPost(mStrUrl + "sharePost");
        httpPost.addHeader("api_key", mStrApiKey);
        try {
            httpPost.setEntity(builder.build());
            httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            jsonObject = new org.json.JSONObject(EntityUtils.toString(httpEntity));
            if (jsonObject.has("item")) {
                try {
                    newPost = new Post(jsonObject.getJSONObject("item"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    newPost = null;
                }
            } else {
                newPost = null;
            }
        } catch (IOException | ParseException | JSONException e) {
            e.printStackTrace();
            newPost = null;
        } finally {
            httpClient.close(); // releases resources
        }
        return newPost;

    }

    /**
     * Passes the purchase product id with its signed data and signature to the end_point server
     * under cmd "coinsbuy". The method returns at once and handler receives the outcome.
     */
    public void toUpCoin(String productID, String signedData, String signatureData, AsyncHttpResponseHandler handler) {
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("X-Model", user.getXModel());
        httpClient.addHeader("X-Powered-By", user.getXPoweredBy());
        httpClient.setTimeout(60000);

        RequestParams params = new RequestParams();
        params.put("cmd", "coinsbuy");
        params.put("phone", String.valueOf(user.getPhone()));
        params.put("coinid", productID);
        params.put("signed_data", signedData);
        params.put("signature", signatureData);
        params.put("json", 1);
        params.put("nogzip", 1);
        httpClient.post(mContext, mContext.getString(R.string.end_point), params, handler);
    }

    /**
     * Same purchase flow under cmd "yabbout", with the product id sent as "voipid".
     */
    public void toUpCredit(String productID, String signedData, String signatureData, AsyncHttpResponseHandler handler) {
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("X-Model", user.getXModel());
        httpClient.addHeader("X-Powered-By", user.getXPoweredBy());
        httpClient.setTimeout(60000);

        RequestParams params = new RequestParams();
        params.put("cmd", "yabbout");
        params.put("phone", String.valueOf(user.getPhone()));
        params.put("voipid", productID);
        params.put("signed_data", signedData);
        params.put("signature", signatureData);
        params.put("json", 1);
        params.put("nogzip", 1);
        httpClient.post(mContext, mContext.getString(R.string.end_point), params, handler);
    }

    /**
     * Same purchase flow under cmd "tinder", with the id sent as "tinderid".
     */
    public void toUpSubscription(String toUpId, String signedData, String signatureData, AsyncHttpResponseHandler handler) {
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("X-Model", user.getXModel());
        httpClient.addHeader("X-Powered-By", user.getXPoweredBy());
        httpClient.setTimeout(60000);

        RequestParams params = new RequestParams();
        params.put("cmd", "tinder");
        params.put("phone", String.valueOf(user.getPhone()));
        params.put("tinderid", toUpId);
        params.put("signed_data", signedData);
        params.put("signature", signatureData);
        params.put("json", 1);
        params.put("nogzip", 1);
        httpClient.post(mContext, mContext.getString(R.string.end_point), params, handler);
    }

    /**
     * Sends the target as followingID to removeFollow. String.valueOf turns a null id into the
     * text "null" rather than failing.
     */
    public boolean unfollowUser(String unfollowingID) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("followingID", String.valueOf(unfollowingID)));

        org.json.JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "removeFollow", nameValuePairs)) != null) {
            return jsonObject.has("status") &&
                    BaseObject.getStringFromJSONObject(jsonObject, "status").equals("OK");
        }

        return false;
    }

    /**
     * Removes the like through removeLike; true only on status "OK".
     */
    public boolean unlikePost(int postID) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("postID", String.valueOf(postID)));

        org.json.JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "removeLike", nameValuePairs)) != null) {
            return jsonObject.has("status") &&
                    BaseObject.getStringFromJSONObject(jsonObject, "status").equals("OK");
        }

        return false;
    }

    /**
     * Uploads the compressed image to sendPost with avatar=1 and returns the user object found
     * under item.user. The result is not stored in mCurrentUser, so callers must call setUser if
     * they want the new avatar to show as current.
     */
    public WeLikeUser updateAvatar(Bitmap image) {
        if (image == null) {
            return null;
        }

        HttpResponse httpResponse;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        if (httpClient.getParams() != null) {
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 60000); //Timeout Limit
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
        }

        WeLikeUser newUser;
        org.json.JSONObject jsonObject;

        byte[] data = BitmapUtils.compress(image);
        if (data == null) {
            return null;
        }

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody("postImage", data, ContentType.DEFAULT_BINARY, "image.jpg");
        builder.addTextBody("userID", mCurrentUser.userID);
        builder.addTextBody("avatar", "1");

        HttpPost httpPost = new HttpPost(mStrUrl + "sendPost");
        httpPost.addHeader("api_key", mStrApiKey);
        try {
            httpPost.setEntity(builder.build());
            httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            jsonObject = new org.json.JSONObject(EntityUtils.toString(httpEntity));
            if (jsonObject.has("item")) {
                try {
                    JSONObject item = jsonObject.getJSONObject("item");
                    JSONObject user = item.getJSONObject("user");
                    newUser = new WeLikeUser(user);
                } catch (JSONException e) {
                    e.printStackTrace();
                    newUser = null;
                }
            } else {
                newUser = null;
            }
        } catch (IOException | ParseException | JSONException e1) {
            e1.printStackTrace();
            newUser = null;
        } finally {
            httpClient.close(); // releases resources
        }

        return newUser;
    }

    /**
     * Requests the balance under cmd "yabbout" with no product fields, unlike toUpCredit, which
     * uses the same cmd to buy.
     */
    public void updateBalance(AsyncHttpResponseHandler handler) {

        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("X-Model", user.getXModel());
        httpClient.addHeader("X-Powered-By", user.getXPoweredBy());
        httpClient.setTimeout(60000);

        RequestParams params = new RequestParams();
        params.put("cmd", "yabbout");
        params.put("phone", String.valueOf(user.getPhone()));
        params.put("json", 1);
        params.put("nogzip", 1);
        httpClient.post(mContext, mContext.getString(R.string.end_point), params, handler);
    }

    /**
     * Asks the end_point server for the coin balance through cmd "profile" with get=coins; the
     * reply arrives on handler.
     */
    public void updateCoinBalance(AsyncHttpResponseHandler handler) {
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("X-Model", user.getXModel());
        httpClient.addHeader("X-Powered-By", user.getXPoweredBy());
        httpClient.setTimeout(60000);

        RequestParams params = new RequestParams();
        params.put("cmd", "profile");
        params.put("phone", String.valueOf(user.getPhone()));
        params.put("get", "coins");
        params.put("json", 1);
        params.put("nogzip", 1);
        httpClient.post(mContext, mContext.getString(R.string.end_point), params, handler);
    }

    /**
     * Sends a new title for postId to updatePost and returns the updated Post, or null on any
     * failure.
     */
    public Post updatePostCaption(int postId, String title) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("userID", mCurrentUser.userID));
        nameValuePairs.add(new BasicNameValuePair("postID", String.valueOf(postId)));
        nameValuePairs.add(new BasicNameValuePair("postTitle", title));

        org.json.JSONObject jsonObject;

        if ((jsonObject = getJSONObject(mStrUrl + "updatePost", nameValuePairs)) != null) {
            if (jsonObject.has("item")) {
                try {
                    return new Post(jsonObject.getJSONObject("item"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Asks for the subscription state through cmd "profile" with get=tinder; the reply arrives on
     * handler.
     */
    public void updateSubscription(AsyncHttpResponseHandler handler) {
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("X-Model", user.getXModel());
        httpClient.addHeader("X-Powered-By", user.getXPoweredBy());
        httpClient.setTimeout(60000);

        RequestParams params = new RequestParams();
        params.put("cmd", "profile");
        params.put("phone", String.valueOf(user.getPhone()));
        params.put("get", "tinder");
        params.put("json", 1);
        params.put("nogzip", 1);
        httpClient.post(mContext, mContext.getString(R.string.end_point), params, handler);
    }

    /**
     * Uploads the local chat database file as the "sync" part. If the file cannot be opened, the
     * trace is printed and the request is still sent without the file.
     */
    public void uploadChatDatabase(String hash, File databaseFile, AsyncHttpResponseHandler responseHandler) {
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("X-Model", user.getXModel());
        httpClient.addHeader("X-Powered-By", user.getXPoweredBy());
        httpClient.setTimeout(60000);

        RequestParams params = new RequestParams();
        params.put("cmd", "profile");

        try {
            params.put("sync", databaseFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The hash is sent only when it is non-null and non-empty.
        if (hash != null && hash.length() > 0) {
            params.put("hash", hash);
        }

        // The "phone" field here carries mCurrentUser.userID rather than user.getPhone() as the
        // other end_point calls do.
        params.put("phone", String.valueOf(mCurrentUser.userID));

        httpClient.post(mContext, mContext.getString(R.string.end_point), params, responseHandler);
    }

    /**
     * Uses GET instead of POST, and handler receives the body as a file. X-Powered-By is the hash
     * passed through YabbEncryptor.encrypt rather than the user's value. If encryption throws a
     * RuntimeException, the header is sent as an empty string.
     */
    public void downloadChatDatabase(String userId, String hash, FileAsyncHttpResponseHandler responseHandler) {
        User user = User.get();
        if (!user.isRegistered()) {
            UserManager.load(mContext, user);
        }

        String xPoweredBy = "";

        try {
            xPoweredBy = YabbEncryptor.encrypt(hash);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.addHeader("X-Model", user.getXModel());
        httpClient.addHeader("X-Powered-By", xPoweredBy);
        httpClient.setTimeout(60000);

        RequestParams params = new RequestParams();
        params.put("cmd", "profile");
        params.put("get", "sync");
        params.put("phone", String.valueOf(userId));
        params.put("json", 1);
        httpClient.get(mContext.getString(R.string.end_point), params, responseHandler);
    }
}
