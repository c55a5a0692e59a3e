/*
 * A response to a location post that carries only the BaseResponse fields and is read by Jackson
 * as this class.
 */
package com.quametro.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = PostLocation.class)
public class PostLocation extends BaseResponse {
}
