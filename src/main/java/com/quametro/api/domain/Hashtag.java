/*
 * Reads the tag title and count from the tag and total keys; a failure is printed and leaves later
 * fields unset.
 */
package com.quametro.api.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class Hashtag {
	
	public String tag_title;
	public int tag_count;
		
	public Hashtag (JSONObject json) {
		try {
			this.tag_title = json.getString("tag");
			this.tag_count = json.getInt("total");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}//Hashtag	
}//Hashtag
