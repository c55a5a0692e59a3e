/*
 * Response whose data carries a message id and a media name.
 */
package com.quametro.api.domain;

public class Getmedia extends BaseResponse {
	public Data data;

	public static class Data {
		public String messageid, mediaName;
	} // Data
} // class
