/*
 * Location string; the handler fills data unparsed and sets errorcode 0 directly, bypassing the
 * setter.
 */
package com.quametro.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = GetLocation.class)
public class GetLocation extends BaseResponse {
	public String data;

} // class
