/*
 * Badge level entry, built from a JSONObject or left empty, that sorts by levelid.
 */
package com.quametro.api.domain;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BadgeItem  implements Serializable,Comparable<BadgeItem> {
	
	public String leveltitle;
	public String leveldesc;
	public String levelimg;
	public String levelcomment;
	public int levelok;
	public int levelid;
	/**
	 * The empty constructor sets the strings to "" rather than null; the ints stay 0.
	 */
	public BadgeItem() {
		leveltitle = "";
		leveldesc = "";
		levelimg = "";
		levelcomment = "";
	}
	
@Override
public int compareTo(BadgeItem another) {
	     // Ascending by levelid: ids 3 and 7 give -4, so 3 sorts first.
	     return levelid - another.levelid;
}
		
	// Each key is optional; a missing or mistyped one is skipped
	public BadgeItem(JSONObject json) {
		// This constructor does not call the empty one, so a missing string key leaves that field
		// null rather than "", and a missing int key leaves it 0.
		try {
			this.leveltitle = json.getString("leveltitle");
		}catch (JSONException e) {
		}
		try {
			this.leveldesc = json.getString("leveldesc");
		}catch (JSONException e) {
		}
		try {
			this.levelok = json.getInt("levelok");
		}catch (JSONException e) {
		}
		try {
			this.levelid = json.getInt("levelid");
		}catch (JSONException e) {
		}
		try {
			this.levelcomment = json.getString("levelcomment");
		}catch (JSONException e) {
		}
		try {
			this.levelimg = json.getString("levelimg");
		}catch (JSONException e) {
		}
		
		
	} // JSONObject
} // class
