/*
 * Voice payload with a media name; seconds stays 0 unless the four-argument constructor supplies
 * it, and the caller's key replaces the generated one.
 */
package com.quametro.api.data;

public class OutgoingVoice extends Outgoing {
	public String mediaName;
	public long seconds; 

	public OutgoingVoice(String chatid, String key, String mediaName) {
		this.chatid = chatid;
		this.key = key;
		this.mediaName = mediaName;

	} // OutgoingVoice

	public OutgoingVoice(String chatid, String key, String mediaName, long seconds) {
		this.chatid = chatid;
		this.key = key;
		this.mediaName = mediaName;
	    this.seconds = seconds;
	} // with duration

} // Class
