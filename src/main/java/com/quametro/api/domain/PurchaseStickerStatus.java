/*
 * A response to a sticker purchase, holding a password string under data alongside the shared
 * BaseResponse fields.
 */
package com.quametro.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = PurchaseStickerStatus.class)
public class PurchaseStickerStatus extends BaseResponse {

    public Data data;

    public static class Data {
        public String password;
    }
}
