/*
 * Settings object bound by Jackson: one string and three int values, each set through an explicit
 * setter. The keys test_value and vcode_len are skipped, and Activation's data nests it.
 */
package com.quametro.api.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonIgnoreProperties({"test_value", "vcode_len"})
@JsonDeserialize(as = Config.class)
public class Config {
	
	public String instagram_message;
	// Missing keys leave these at 0.
	public int is_avatar_required, jlog, xlog;
	@JsonSetter("instagram_message")
	public void setInstagram_message(String imessage) {
		instagram_message = imessage;
	}
	
	@JsonSetter("is_avatar_required")
	public void setIs_avatar_required(int is_avatar_required) {
		this.is_avatar_required = is_avatar_required;
	}
	@JsonSetter("jlog")
	public void setJlog(int jlog) {
		this.jlog = jlog;
	}
	@JsonSetter("xlog")
	public void setXlog(int xlog) {
		this.xlog = xlog;
	}
	
}                                                 // class
