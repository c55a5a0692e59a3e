/*
 * Raw response body; the protocol handler stores it unparsed instead of binding JSON.
 */
package com.quametro.api.domain;

public class BadgeData extends BaseResponse {
	public String body;

} // class
