/*
 * A response to a media upload that returns a key and a message id under data.
 */
package com.quametro.api.domain;

public class Putmedia extends BaseResponse {

	public Data data;

	public static class Data {

		public String key;
		public String messageid;

	}
}
