package com.quametro.api.domain;

public class AddChat extends BaseResponse {
	/**
	 * The data key holds a JSON array, and each entry is parsed as a Chat.
	 */
	public Chat[] data;
}// addchat JSON array
