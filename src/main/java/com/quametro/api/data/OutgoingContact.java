/*
 * Contact payload; the implicit super() first draws a generated key, which the caller's key then
 * replaces.
 */
package com.quametro.api.data;

public class OutgoingContact extends Outgoing {

	public String name, dataXML;

	public OutgoingContact(String chatid, String key, String name, String dataXML) {
		this.chatid = chatid;
		this.key = key;
		this.name = name;
		this.dataXML = dataXML;
	} // OutgoingContact

} // Class
