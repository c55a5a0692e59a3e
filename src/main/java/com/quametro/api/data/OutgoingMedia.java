/*
 * Media payload with two constructors: one sets a thumbnail, a comment and a timeout but no media
 * data, and the other also fills the media, its name and its size. Both replace the generated key
 * with the caller's.
 */
package com.quametro.api.data;

public class OutgoingMedia extends Outgoing {

	public String thumb, media, comment, mediaName;
	/**
	 * This stays 0 unless the second constructor sets it; that constructor takes an int, which
	 * widens to long here.
	 */
	public long mediaSize = 0;
	public int mtype,timeout, thumbHeight,thumbWidth;

	public OutgoingMedia(String chatid, int mtype, String key, String thumb,
			String comment, int timeout, int thumbWidth, int thumbHeight) {
		this.key = key;
		this.chatid = chatid;
		this.mtype = mtype;
		this.thumb = thumb;
		this.comment = comment;
		this.timeout = timeout;
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
	} // OutgoingMedia

	
	/**
	 * With media data, name and size; timeout is set to -1.
	 */
	public OutgoingMedia(String chatid, int mtype, String key, String thumb,
			String media, String mediaName, int mediaSize, String comment, int thumbWidth, int thumbHeight) {
		this.chatid = chatid;
		this.mtype = mtype;
		this.key = key;
		this.thumb = thumb;
		this.media = media;
		this.mediaName = mediaName;
		this.mediaSize = mediaSize;
		this.comment = comment;
		this.timeout = -1;
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
	} // OutgoingMedia

} // Class
