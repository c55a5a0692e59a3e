/*
 * Records a mentioned user id with begin and end values, all kept as strings and blank by default.
 */
package com.quametro.models;

public class Mention {
	public String begin;
	public String end;
	public String userId;

	public Mention() {
		this.begin = "";
		this.end = "";
		this.userId = "";
	}
}
