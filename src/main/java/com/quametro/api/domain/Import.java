/*
 * Describes the response to an import call. It holds version strings for several server-side
 * catalogs, a few counters, status and friend-request maps keyed by user id, and a Config object,
 * alongside the BaseResponse fields.
 */
package com.quametro.api.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quametro.connect.WeLikeUser;
import com.quametro.models.FriendInfo;

import java.util.Map;

@JsonIgnoreProperties ({"ver", "promo", "url", "txtver"})
public class Import extends BaseResponse {
    public Data data;

    public static class Data {
        public String dialcodes_version;
        public String yabboutrates_version;
        public String coins_version;
        public String tinder_version;
        public String passions_version;
        public String ver;
        public String promo;
        public String url;
        public String txtver;
        public int irate;
        public int iscor;
        public int notifcount;
        /**
         * The keys of these maps are the JSON object keys, which ImportBySerializable treats as
         * user ids.
         */
        public Map<String, WeLikeUser> statuses;
        public Map<String, FriendInfo> requests;
        public Map<String, FriendInfo> requested;
        public Config config;

    }

}
