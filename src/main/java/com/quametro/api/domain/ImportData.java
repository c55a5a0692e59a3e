/*
 * A response holding a friends array and an origin string under data, alongside the BaseResponse
 * fields.
 */
package com.quametro.api.domain;

public class ImportData extends BaseResponse {

    public Data data;

    public static class Data {
        public Friend[] friends;
        public String origin;
    }

}
