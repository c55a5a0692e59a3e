package com.quametro.connect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A post of the social API, read from its JSON (the keys are the field names). postRefType 0 is a
 * photo (postGroupData holds the photos of a group), 1 a link (web*), 2 a video (videoUrl).
 * Its class name is also the intent-extra key under which a post travels.
 */
public class Post extends BaseObject {

    private static final long serialVersionUID = 1L;

    public int postID;
    public int postRefType;
    public String postTitle;
    public String postImagePath;
    public String postThumbPath;
    public int postWidth;
    public int postHeight;
    public String videoUrl;
    public String webUrl;
    public String webImage;
    public String webTitle;
    public String webDomain;
    public String webDescription;
    public String timeAgo;
    public WeLikeUser postUser;
    /** The user who shared the post, when isShared. */
    public WeLikeUser sharedUser;
    public boolean isShared;
    public boolean likedThisPost;
    public int postLikesCount;
    public int postCommentsCount;
    public int postSharesCount;
    public int totalGifts;
    /** Display state: 1 once the whole title is shown. */
    public int noSeeMore;
    public ArrayList<Post> postGroupData = new ArrayList<>();

    public Post() {
    }

    /** Reads the post's fields; missing keys keep their defaults. */
    public Post(JSONObject json) {
        postID = getIntFromJSONObject(json, "postID");
        postRefType = getIntFromJSONObject(json, "postRefType");
        postTitle = getStringFromJSONObject(json, "postTitle");
        postImagePath = getStringFromJSONObject(json, "postImagePath");
        postThumbPath = getStringFromJSONObject(json, "postThumbPath");
        postWidth = getIntFromJSONObject(json, "postWidth");
        postHeight = getIntFromJSONObject(json, "postHeight");
        videoUrl = getStringFromJSONObject(json, "videoUrl");
        webUrl = getStringFromJSONObject(json, "webUrl");
        webImage = getStringFromJSONObject(json, "webImage");
        webTitle = getStringFromJSONObject(json, "webTitle");
        webDomain = getStringFromJSONObject(json, "webDomain");
        webDescription = getStringFromJSONObject(json, "webDescription");
        timeAgo = getStringFromJSONObject(json, "timeAgo");
        postUser = new WeLikeUser(getJSONFromJSONObject(json, "postUser"));
        JSONObject shared = getJSONFromJSONObject(json, "sharedUser");
        sharedUser = shared != null ? new WeLikeUser(shared) : null;
        isShared = getBooleanFromJSONObject(json, "isShared");
        likedThisPost = getBooleanFromJSONObject(json, "likedThisPost");
        postLikesCount = getIntFromJSONObject(json, "postLikesCount");
        postCommentsCount = getIntFromJSONObject(json, "postCommentsCount");
        postSharesCount = getIntFromJSONObject(json, "postSharesCount");
        totalGifts = getIntFromJSONObject(json, "totalGifts");
        JSONArray group = json != null ? json.optJSONArray("postGroupData") : null;
        if (group != null) {
            for (int i = 0; i < group.length(); i++) {
                JSONObject item = group.optJSONObject(i);
                if (item != null) {
                    postGroupData.add(new Post(item));
                }
            }
        }
    }

    /** A post from the JSON that ToJsonStringForChat wrote into a chat message. */
    public static Post FromJsonForChat(JSONObject json) {
        return new Post(json);
    }

    /** The JSON that a chat message carries to show this post (read back by FromJsonForChat). */
    public String ToJsonStringForChat() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("postID", postID);
        json.put("postRefType", postRefType);
        json.put("postTitle", postTitle);
        json.put("postImagePath", postImagePath);
        json.put("postThumbPath", postThumbPath);
        json.put("postWidth", postWidth);
        json.put("postHeight", postHeight);
        json.put("videoUrl", videoUrl);
        json.put("webUrl", webUrl);
        json.put("webImage", webImage);
        json.put("webTitle", webTitle);
        json.put("webDomain", webDomain);
        json.put("webDescription", webDescription);
        json.put("timeAgo", timeAgo);
        json.put("postUser", userJson(postUser));
        json.put("sharedUser", userJson(sharedUser));
        json.put("isShared", isShared);
        json.put("likedThisPost", likedThisPost);
        json.put("postLikesCount", postLikesCount);
        json.put("postCommentsCount", postCommentsCount);
        json.put("postSharesCount", postSharesCount);
        json.put("totalGifts", totalGifts);
        JSONArray group = new JSONArray();
        if (postGroupData != null) {
            for (Post item : postGroupData) {
                group.put(item.toJson());
            }
        }
        json.put("postGroupData", group);
        return json;
    }

    /** The user fields that a post shows; null for no user. */
    private static JSONObject userJson(WeLikeUser user) throws JSONException {
        if (user == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("userID", user.userID);
        json.put("userFullName", user.userFullName);
        json.put("userUsername", user.userUsername);
        json.put("userAvatarPath", user.userAvatarPath);
        json.put("noPrivate", user.noPrivate);
        return json;
    }

    /**
     * Takes over the other post's data (as updated on a detail screen). This post keeps its own
     * group list, so a group row updated from one of its photos stays a group.
     */
    public void copyDatasFromPost(Post other) {
        postID = other.postID;
        postRefType = other.postRefType;
        postTitle = other.postTitle;
        postImagePath = other.postImagePath;
        postThumbPath = other.postThumbPath;
        postWidth = other.postWidth;
        postHeight = other.postHeight;
        videoUrl = other.videoUrl;
        webUrl = other.webUrl;
        webImage = other.webImage;
        webTitle = other.webTitle;
        webDomain = other.webDomain;
        webDescription = other.webDescription;
        timeAgo = other.timeAgo;
        postUser = other.postUser;
        sharedUser = other.sharedUser;
        isShared = other.isShared;
        likedThisPost = other.likedThisPost;
        postLikesCount = other.postLikesCount;
        postCommentsCount = other.postCommentsCount;
        postSharesCount = other.postSharesCount;
        totalGifts = other.totalGifts;
        noSeeMore = other.noSeeMore;
    }
}
