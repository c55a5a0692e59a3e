/*
 * Location payload with a body, a location string and a thumbnail with its width and height; the
 * given key replaces the generated one.
 */
package com.quametro.api.data;

public class OutgoingLocation extends Outgoing {

	public String body, thumb;
	public String location;
	public int thumbWidth, thumbHeight;

	public OutgoingLocation(String chatid, String key, String body, String location,
			String thumb, int thumbWidth, int thumbHeight) {
		this.chatid = chatid;
		this.key = key;
		this.body = body;
		this.location = location;
		this.thumb = thumb;
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
	} // OutgoingLocation

} // class
