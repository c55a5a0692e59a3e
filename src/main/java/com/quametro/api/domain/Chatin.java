/*
 * Response whose data is one Chat, with error fields from BaseResponse.
 */
package com.quametro.api.domain;

public class Chatin extends BaseResponse {
	public Chat data;
}// chatin
