/*
 * Holds a friend's user id, name and avatar as strings. They are either blank from the no-argument
 * constructor or read from a JSON object's "userid", "username" and "avatar" keys through the
 * inherited getStringFromJSONObject helper.
 */
package com.quametro.models;

import com.quametro.connect.BaseObject;

import java.io.Serializable;

import org.json.JSONObject;

public class FriendInfo extends BaseObject implements Serializable {
	public String userId;
	public String username;
	public String avatar;

	/**
	 * Blank strings rather than null, so the fields can be read without null checks.
	 */
	public FriendInfo() {
		this.userId = "";
		this.username = "";
		this.avatar = "";
	}

	public FriendInfo(JSONObject object) {
		this.userId = getStringFromJSONObject(object, "userid");
		this.username = getStringFromJSONObject(object, "username");
		getStringFromJSONObject(object, "status");
		getStringFromJSONObject(object, "hidden");
		getStringFromJSONObject(object, "origin");
		this.avatar = getStringFromJSONObject(object, "avatar");
		getStringFromJSONObject(object, "origin");
	}
}
