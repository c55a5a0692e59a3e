/*
 * Contact record bound by Jackson that ignores unknown keys; origin is Base64-decoded as it is
 * read.
 */
package com.quametro.api.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.quametro.util.Base64Utils;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Friend {

	public String userid, name, phone, isfriend, origin, online, lastSeen,
			blocked;

	/**
	 * This exposes lastSeen under the JSON name lstdate.
	 */
	@JsonProperty("lstdate")
	public String getLastSeen() {
		return lastSeen;
	} // getLastSeen
	
	@JsonSetter("origin")
	public void setOrigin(String json) {
		this.origin = Base64Utils.decode(json);
	} // setOrigin
	
	
} // class
