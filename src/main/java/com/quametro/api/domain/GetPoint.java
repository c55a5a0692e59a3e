/*
 * Response whose data holds one summary string; the fbinvite and email keys are skipped.
 */
package com.quametro.api.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties({"fbinvite","email"})
public class GetPoint extends BaseResponse {
	public Data data;
	
	public static class Data {
		public String summary;
	} // Data
} // class
