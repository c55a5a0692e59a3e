/*
 * Payload with a video id, a thumbnail and its size, a thumbnail URL and a comment; the
 * constructor copies each argument, which replaces the generated key.
 */
package com.quametro.api.data;

public class OutgoingYoutube extends Outgoing {

	public String thumb, comment, videoId, thumbUrl;
	public int thumbHeight,thumbWidth;

	public OutgoingYoutube(String chatid, String key, String thumb,
			String comment, String videoId, String thumbUrl, int thumbWidth, int thumbHeight) {
		this.key = key;
		this.chatid = chatid;
		this.thumb = thumb;
		this.comment = comment;
		this.videoId = videoId;
		this.thumbUrl = thumbUrl;
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
	} // OutgoingYoutube

} // Class
