/*
 * Pairs a message id with a key, as listed in the posted array of a Post response.
 */
package com.quametro.api.domain;

public class Posted {

	public String messageid;
	public String key;
	
}
