/*
 * Binds a chat whose fields are either nested under data or flat on the object through the
 * top-level setters; both paths fill the same Data. The name is Base64-decoded and private becomes
 * a boolean.
 */
package com.quametro.api.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.quametro.util.Base64Utils;

@JsonIgnoreProperties("editable")
public class Chat {

	/**
	 * Created up front so the flat setters have somewhere to write; a data key replaces it.
	 */
	public Data data = new Data();
	public String error;
	/**
	 * Defaults to 1; a JSON errorcode is copied as is, without BaseResponse's 0-to-1 mapping.
	 */
	public int errorcode = 1;

	// data
	public static class Data {
		public String chatid;
		public String[] phones;
		public @JsonProperty("private") boolean isPrivate;
		public String name;

		@JsonSetter("name") 
		public void setName(String json) {
			name = Base64Utils.decode(json); // Name also has to be decoded
		} // setName

		@JsonSetter("private") 
		public void setPrivate(int json) {
			isPrivate = (json != 0);
		} // setPrivate

		@JsonSetter("phone") 
		public void setSinglePhone(String phone) {
			// A single phone becomes a one-element array; a later phones key replaces the whole
			// array.
			if (phones == null)
				phones = new String[1];
			phones[0] = phone;
		} // setSinglePhone
	} // Data

	@JsonSetter("name") 
	public void setName(String autoName) {
		data.setName(autoName);
	} // setName

	@JsonSetter("phone") 
	public void setPhone(String autoPhone) {
		data.setSinglePhone(autoPhone);
	} // setPhone

	@JsonSetter("chatid") 
	public void setChatid(String chatid) {
		data.chatid = chatid;
	} // setChatid

	@JsonSetter("phones") 
	public void setPhones(String[] phones) {
		data.phones = phones;

	} // setPhones

	@JsonSetter("private") 
	public void setPrivate(int json) {
		data.setPrivate(json);
	} // setPrivate
} // class
