/*
 * File payload with media name, media, body and size; the caller's key overrides the one that
 * Outgoing generates.
 */
package com.quametro.api.data;

public class OutgoingFile extends Outgoing {
	public String mediaName, media, body;
	public long size;

	public OutgoingFile(String chatid, String key, String mediaName, String media,
			String body, long size) {
		this.chatid = chatid;
		this.key = key;
		this.mediaName = mediaName;
		this.media = media;
		this.body = body;
		this.size = size;
	} // OutgoingFile

} // Class
