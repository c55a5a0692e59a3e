package com.quametro.api.domain;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = BaseResponse.class)
public class BaseResponse {
	public String error;
	/**
	 * Only direct assignment keeps 0. A value parsed from JSON is never 0.
	 */
	public int errorcode;

	// an errorcode of 0 is stored as 1
	@JsonSetter("errorcode")
	public void setErrorCode(int error) {
		errorcode = error == 0 ? 1 : error;
	} // setErrorCode
} // class
