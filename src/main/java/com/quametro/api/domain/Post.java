/*
 * A response carrying new messages, confirmed ids, typing states and posted acknowledgements under
 * data.
 */
package com.quametro.api.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Post extends BaseResponse {

	public Data data;

	public static class Data {
		/**
		 * The JSON key is new, which is a Java keyword, so it is mapped onto newMessages.
		 */
		@JsonProperty("new")
		public ConversationMessage[] newMessages;

		public String[] confirmed;
		public Typing[] typing;
		public Posted[] posted;

	}


}
