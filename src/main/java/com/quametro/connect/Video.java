/*
 * Holds a video's URL and size read from JSON; the size is read as an int and widened to long.
 */
package com.quametro.connect;

import org.json.JSONObject;

public class Video extends BaseObject {

	public String videoURL;
	public long videoSize;
	public Video(JSONObject json){
		
		videoURL = getStringFromJSONObject(json, "videoURL");
		videoSize = getIntFromJSONObject(json, "videoSize");
		int videoLength = getIntFromJSONObject(json, "videoLength");
	}
}
