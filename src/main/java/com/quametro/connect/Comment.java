/*
 * Builds a comment from a server JSON object by filling the common fields, then the media fields
 * picked by refType, and parsing a nested first reply with this same constructor. getContactName
 * gives a display name, and compareTo orders comments by commentID.
 */
package com.quametro.connect;

import android.text.TextUtils;

import com.quametro.providers.ChatProviderManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends BaseObject implements Comparable<Comment>{
	public int commentID;
	public int parentID;
	public int postID;
	public String commentText;
	public String commentDate;
	public int childs;
	public String commentImage;
	public String commentThumb;
	public int commentWidth;
	public int commentHeight;
	public String commentCaption;
	public int gifID;
	public Video data;
	public String animation;
	public int totalLikes;
	public boolean isLiked;
	public WeLikeUser user;
	public Comment firstComment;
	public boolean isFirstReply;
	public int refType;
	public int mReplyPage;
	
	 public Comment(){
		    	
	    }
	public Comment(JSONObject json){
		commentID = getIntFromJSONObject(json, "commentID");
		parentID = getIntFromJSONObject(json, "parentID");
		postID = getIntFromJSONObject(json, "postID");
		
		String sUserid = getStringFromJSONObject(json, "userID");
		commentText = getStringFromJSONObject(json, "commentText");
		commentDate = getStringFromJSONObject(json, "commentDate");
		totalLikes = getIntFromJSONObject(json, "totalLikes");
		boolean removed = getBooleanFromJSONObject(json, "removed");
		childs = getIntFromJSONObject(json, "childs");
		isLiked = getBooleanFromJSONObject(json, "isLiked");
		user = new WeLikeUser(getJSONFromJSONObject(json, "user"));
		String timeAgo = getStringFromJSONObject(json, "timeAgo");
		
		refType = getIntFromJSONObject(json, "refType");
		// refType picks the media fields. 1 reads the image fields plus gifID from the nested
		// "data" object, 2 reads the same image fields and builds a Video from "data", and 3 reads
		// only animation. Any other value leaves all of these at their defaults.
		if(refType==1){
			commentImage = getStringFromJSONObject(json, "commentImage");
			commentThumb = getStringFromJSONObject(json, "commentThumb");
			commentWidth = getIntFromJSONObject(json, "commentWidth");
			commentHeight = getIntFromJSONObject(json, "commentHeight");
			commentCaption = getStringFromJSONObject(json, "commentCaption");
			JSONObject obj = getJSONFromJSONObject(json, "data");
			gifID = getIntFromJSONObject(obj, "gifID");
		}
		else if(refType==2){
			commentImage = getStringFromJSONObject(json, "commentImage");
			commentThumb = getStringFromJSONObject(json, "commentThumb");
			commentWidth = getIntFromJSONObject(json, "commentWidth");
			commentHeight = getIntFromJSONObject(json, "commentHeight");
			commentCaption = getStringFromJSONObject(json, "commentCaption");
			JSONObject obj = getJSONFromJSONObject(json, "data");
			data = new Video(obj);
		}
		else if(refType==3){
			animation = getStringFromJSONObject(json, "animation");
		}
		// The nested reply is parsed recursively, so it may hold its own firstComment.
		// isFirstReply is set outside the try, so it is true whenever the key exists, even if
		// getJSONObject throws.
		if(json != null && json.has("firstComment")){
			try {
				firstComment = new Comment(json.getJSONObject("firstComment"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			isFirstReply = true;
		}
		
		mReplyPage = 1;
	}
	/**
	 * Looks up a friend name by the user's id first. If that is empty, it falls back to full name,
	 * then username, then userID, and treats the literal text "null" as missing.
	 */
	public String getContactName(){
		 String name = ChatProviderManager.getFriendNameByPhone(null,
				user.userID);
		 if (TextUtils.isEmpty(name)) {
			 if(user.userFullName!=null&&!user.userFullName.equals("null"))
				 name=user.userFullName;
			 else if(user.userUsername!=null&&!user.userUsername.equals("null"))
				 name=user.userUsername;
			 else
				 name=user.userID;
			}
		 return name;
	}
	@Override
	public int compareTo(Comment another) {
		// Compares instead of subtracting, so extreme ids cannot overflow; for example, 5 against
		// 9 returns -1.
		if(commentID>another.commentID)
			return 1;
		else if(commentID<another.commentID)
			return -1;
		else
			return 0;
	}
	
}
