/*
 * Text payload with a body and a reply id; the three-argument form sets replyId to null, and both
 * forms replace the generated key.
 */
package com.quametro.api.data;

public class OutgoingMessage extends Outgoing {
	public String body, replyId;

	public OutgoingMessage(String chatid, String key, String body, String replyId) {
		this.chatid = chatid;
		this.key = key;
		this.body = body;
		this.replyId = replyId;
	} // OutgoingMessage

	public OutgoingMessage(String chatid, String key, String body) {
		this.chatid = chatid;
		this.key = key;
		this.body = body;
		this.replyId = null;
	} // OutgoingMessage

} // class
