/*
 * Holds the response to an ID registration call as Jackson reads it. The shared response fields
 * come from BaseResponse and the account profile sits in the nested Data object. Jackson fills
 * Data through the JsonSetter methods. Each of these is bound to one JSON key and copies its value
 * into the public field of the same name. Because the fields are public, other code may also read
 * or set them directly.
 */
package com.quametro.api.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;

/**
 * Tells Jackson to build this concrete class whenever this type is requested.
 */
@JsonDeserialize(as = IdRegistration.class)
public class IdRegistration extends BaseResponse{
    /**
     * Left null when the response has no data key.
     */
    public Data data;

    @JsonIgnoreProperties ({"stickerid", "hidden", "badges"})
    @JsonDeserialize(as = Data.class)
    public static class Data {

        public String id;
        public String nickname;
        // The int fields, such as sex and the now and no flags, keep 0 when their key is absent,
        // so a sent 0 cannot be told apart from a missing key.
        public int sex;
        public String bday;
        public int nearby;
        public int nowlike;
        public int nowcomment;
        public int nowfollow;
        public int nosound;
        public int noprivate;
        public int nosoundgroup;
        public String avatar;
        // Raw lists carry no element type, so Jackson builds each element by its default mapping:
        // strings, numbers, maps or nested lists as the JSON dictates.
        public ArrayList badges;
        public String pass;
        public ArrayList stickerid;
        public String pin;
        public String email;
        public String phone;
        public String myphone;
        public String fbid;
        public String ggid;
        public ArrayList hidden;
        public String origin;
        public int hash;

        // contentAs = String.class asks Jackson to read each element of the raw list as a String,
        // so ["a","b"] arrives as two strings.
        @JsonSetter("stickerid")
        @JsonDeserialize (as = ArrayList.class, contentAs = String.class)
        public void setStickerid(ArrayList stickerid) {
            this.stickerid = stickerid;
        }

        @JsonSetter("badges")
        @JsonDeserialize (as = ArrayList.class)
        public void setBadges(ArrayList badges) {
            this.badges = badges;
        }

        @JsonSetter("hidden")
        @JsonDeserialize(as = ArrayList.class)
        public void setHidden(ArrayList hidden) {
            this.hidden = hidden;
        }

        // Each setter only copies its argument, with no validation or trimming, so whatever the
        // server sends is stored as is.
        @JsonSetter("hash")
        public void setHash(int hash) {
            this.hash = hash;
        }

        @JsonSetter("origin")
        public void setOrigin(String origin) {
            this.origin = origin;
        }

        @JsonSetter("ggid")
        public void setGgid(String ggid) {
            this.ggid = ggid;
        }

        @JsonSetter("fbid")
        public void setFbid(String fbid) {
            this.fbid = fbid;
        }

        @JsonSetter("myphone")
        public void setMyphone(String myphone) {
            this.myphone = myphone;
        }

        @JsonSetter("phone")
        public void setPhone(String phone) {
            this.phone = phone;
        }

        @JsonSetter("email")
        public void setEmail(String email) {
            this.email = email;
        }

        @JsonSetter("pin")
        public void setPin(String pin) {
            this.pin = pin;
        }

        @JsonSetter("pass")
        public void setPass(String pass) {
            this.pass = pass;
        }

        @JsonSetter("avatar")
        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        @JsonSetter("bday")
        public void setBday(String bday) {
            this.bday = bday;
        }

        @JsonSetter("sex")
        public void setSex(int sex) {
            this.sex = sex;
        }

        // Setter order in the class does not matter, because Jackson calls each setter when it
        // meets that key, following the order of the JSON.
        @JsonSetter("id")
        public void setId(String id) {
            this.id = id;
        }

        @JsonSetter("nickname")
        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        @JsonSetter("nearby")
        public void setNearby(int nearby) {
            this.nearby = nearby;
        }

        @JsonSetter("nowlike")
        public void setNowlike(int nowlike) {
            this.nowlike = nowlike;
        }

        @JsonSetter("nowcomment")
        public void setNowcomment(int nowcomment) {
            this.nowcomment = nowcomment;
        }

        @JsonSetter("nowfollow")
        public void setNowfollow(int nowfollow) {
            this.nowfollow = nowfollow;
        }

        @JsonSetter("nosound")
        public void setNosound(int nosound) {
            this.nosound = nosound;
        }

        @JsonSetter("noprivate")
        public void setNoprivate(int noprivate) {
            this.noprivate = noprivate;
        }

        @JsonSetter("nosoundgroup")
        public void setNosoundgroup(int nosoundgroup) {
            this.nosoundgroup = nosoundgroup;
        }

    }
}
