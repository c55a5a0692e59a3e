/*
 * Jackson target for a response whose data object holds an account's profile strings, integer
 * setting flags, three lists and a nested Config. Data binds each key through an explicit
 * JsonSetter, and the error fields come from BaseResponse, whose setter stores an errorcode of 0
 * as 1.
 */
package com.quametro.api.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;

@JsonDeserialize(as = Activation.class)
public class Activation extends BaseResponse {

	/**
	 * This is null when the response has no data key.
	 */
	public Data data;

	/**
	 * Because hidden, stickerid and badges are listed as ignored, binding skips those keys despite
	 * their setters and leaves the lists null.
	 */
	@JsonIgnoreProperties({ "stickerid", "hidden", "badges" })
	@JsonDeserialize(as = Data.class)
	public static class Data {
		// Missing keys leave these null.
		public String id, nickname, phone, avatar, email, pin, pass,
				pinbalance, bday, origin, myphone, fbid, ggid, ig_token;
		// Missing keys leave these at 0; a value Jackson cannot read as an int makes the whole
		// parse throw.
		public int sex, nearby, novcall, noacall, mute, hash, nowlike, coins,
				nosoundgroup, nowfollow, nowcomment, noprivate, nosound,
				novibro, notext, ig_status, tinder;
		// These are raw lists, so their elements come back as whatever Jackson maps the JSON to,
		// such as strings or maps.
		public ArrayList hidden, stickerid, badges;
		// Bound through Config's own setters; a JSON null or a missing key leaves it null.
		public Config config;

		// Each setter copies one key into the field of the same name; the explicit JsonSetter name
		// keeps the binding tied to that key even if the method is renamed.
		@JsonSetter("id")
		public void setId(String id) {
			this.id = id;
		}

		@JsonSetter("nickname")
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		@JsonSetter("phone")
		public void setPhone(String phone) {
			this.phone = phone;
		}

		@JsonSetter("avatar")
		public void setAvatar(String avatar) {
			this.avatar = avatar;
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

		@JsonSetter("pinbalance")
		public void setPinbalance(String pinbalance) {
			this.pinbalance = pinbalance;
		}

		@JsonSetter("bday")
		public void setBday(String bday) {
			this.bday = bday;
		}

		@JsonSetter("myphone")
		public void setMyphone(String myphone) {
			this.myphone = myphone;
		}

		@JsonSetter("origin")
		public void setOrigin(String origin) {
			this.origin = origin;
		}

		@JsonSetter("sex")
		public void setSex(int sex) {
			this.sex = sex;
		}

		@JsonSetter("fbid")
		public void setFbid(String fbid) {
			this.fbid = fbid;
		}

		@JsonSetter("ggid")
		public void setGgid(String ggid) {
			this.ggid = ggid;
		}

		@JsonSetter("nearby")
		public void setNearby(int nearby) {
			this.nearby = nearby;
		}

		@JsonSetter("noacall")
		public void setNoacall(int noacall) {
			this.noacall = noacall;
		}

		@JsonSetter("novcall")
		public void setNovcall(int novcall) {
			this.novcall = novcall;
		}

		@JsonSetter("mute")
		public void setMute(int mute) {
			this.mute = mute;
		}

		@JsonSetter("hash")
		public void setHash(int hash) {
			this.hash = hash;
		}

		@JsonSetter("nowlike")
		public void setNowlike(int nowlike) {
			this.nowlike = nowlike;
		}

		@JsonSetter("coins")
		public void setCoins(int coins) {
			this.coins = coins;
		}

		@JsonSetter("nosoundgroup")
		public void setNosoundgroup(int nosoundgroup) {
			this.nosoundgroup = nosoundgroup;
		}

		@JsonSetter("nowfollow")
		public void setNowfollow(int nowfollow) {
			this.nowfollow = nowfollow;
		}

		@JsonSetter("nowcomment")
		public void setNowcomment(int nowcomment) {
			this.nowcomment = nowcomment;
		}

		@JsonSetter("noprivate")
		public void setNoprivate(int noprivate) {
			this.noprivate = noprivate;
		}

		@JsonSetter("hidden")
		@JsonDeserialize(as = ArrayList.class)
		public void setHidden(ArrayList hidden) {
			this.hidden = hidden;
		}

		// contentAs asks Jackson to read each element as a String.
		@JsonSetter("stickerid")
		@JsonDeserialize(contentAs = String.class, as = ArrayList.class)
		public void setStickerid(ArrayList stickerid) {
			this.stickerid = stickerid;
		}

		@JsonSetter("badges")
		@JsonDeserialize(as = ArrayList.class)
		public void setBadges(ArrayList badges) {
			this.badges = badges;
		}

		@JsonSetter("config")
		public void setConfig(Config config) {
			this.config = config;
		}

		@JsonSetter("nosound")
		public void setNosound(int nosound) {
			this.nosound = nosound;
		}

		@JsonSetter("novibro")
		public void setNovibro(int novibro) {
			this.novibro = novibro;
		}

		@JsonSetter("notext")
		public void setNotext(int notext) {
			this.notext = notext;
		}

		// The parameter names here differ from the fields, but the JsonSetter key decides the
		// binding.
		@JsonSetter("ig_status")
		public void setIg_status(int status) {
			this.ig_status = status;
		}

		@JsonSetter("ig_token")
		public void setIg_token(String token) {
			this.ig_token = token;
		}

		@JsonSetter("tinder")
		public void setTinder(int tinder) {
			this.tinder = tinder;
		}
	} // Data

} // Class
