/*
 * Keeps only the user who made a like, parsed from the JSON object's nested "user" entry.
 */
package com.quametro.connect;

import org.json.JSONObject;

public class Like extends BaseObject {

	public WeLikeUser likeUser;
	
	 public Like(JSONObject json){
		
		 getIntFromJSONObject(json, "likeID");
		 JSONObject obj = getJSONFromJSONObject(json, "user");
		 likeUser = new WeLikeUser(obj);
	    	
	}
}
