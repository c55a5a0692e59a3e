/*
 * Like payload that keeps only the chat id and the caller's key.
 */
package com.quametro.api.data;

public class OutgoingLikeMessage extends Outgoing {
	public OutgoingLikeMessage(String chatid, String key, String body) {
		this.chatid = chatid;
		this.key = key;
	}

} // OutgoingLikeMessage
