/*
 * Builds an Import by hand from a JSON string using org.json and wraps it in a Serializable
 * holder. The constructor reads each key in its own try block, so a missing or wrongly typed key
 * leaves only that field at its default of null or 0 while parsing goes on. The data object, the
 * config object and the jlog key are read without such a guard. If any of them is missing, the
 * outer catch ends parsing at that point and keeps whatever was already filled.
 */
package com.quametro.api.domain;

import com.quametro.connect.WeLikeUser;
import com.quametro.models.FriendInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportBySerializable implements Serializable {

    public Import anImport;

    /**
     * Never throws for bad input: a string that is not valid JSON yields an Import whose data is
     * null and whose error fields are untouched.
     */
    public ImportBySerializable(String json) {
        // Created before parsing starts, so getImportBySerializable never returns null, even when
        // the string is not valid JSON.
        anImport = new Import();
        try {
            JSONObject mainJsonObject = new JSONObject(json);
            try {
                anImport.setErrorCode(mainJsonObject.getInt("errorcode"));
            } catch (JSONException ignore) {
            }
            try {
                anImport.error = mainJsonObject.getString("error");
            } catch (JSONException ignore) {
            }
            // No guard here: without a data object the outer catch runs, and anImport.data stays
            // null because it is assigned only on the next line.
            JSONObject jsonObject = mainJsonObject.getJSONObject("data");
            anImport.data = new Import.Data();
            try {
                anImport.data.dialcodes_version = jsonObject.getString("dialcodes_version");
            } catch (JSONException ignore) {
            }
            try {
                anImport.data.yabboutrates_version = jsonObject.getString("yabboutrates_version");
            } catch (JSONException ignore) {
            }
            try {
                anImport.data.coins_version = jsonObject.getString("coins_version");
            } catch (JSONException ignore) {
            }
            try {
                anImport.data.tinder_version = jsonObject.getString("tinder_version");
            } catch (JSONException ignore) {
            }
            try {
                anImport.data.passions_version = jsonObject.getString("passions_version");
            } catch (JSONException ignore) {
            }
            try {
                anImport.data.ver = jsonObject.getString("ver");
            } catch (JSONException ignore) {
            }
            try {
                anImport.data.promo = jsonObject.getString("promo");
            } catch (JSONException ignore) {
            }
            try {
                anImport.data.url = jsonObject.getString("url");
            } catch (JSONException ignore) {
            }
            try {
                anImport.data.txtver = jsonObject.getString("txtver");
            } catch (JSONException ignore) {
            }
            try {
                anImport.data.irate = jsonObject.getInt("irate");
            } catch (JSONException ignore) {
            }
            try {
                anImport.data.iscor = jsonObject.getInt("iscor");
            } catch (JSONException ignore) {
            }
            try {
                anImport.data.notifcount = jsonObject.getInt("notifcount");
            } catch (JSONException ignore) {
            }
            // A missing statuses object leaves the map null, while an empty object gives an empty
            // map. An entry that is not an object is skipped, and the remaining entries still
            // load.
            try {
                JSONObject statuses = jsonObject.getJSONObject("statuses");
                anImport.data.statuses = new HashMap<>();
                Iterator it = statuses.keys();
                while (it.hasNext()) {
                    String userid = (String)it.next();
                    try {
                        JSONObject status = statuses.getJSONObject(userid);
                        anImport.data.statuses.put(userid, new WeLikeUser(status));
                    } catch (JSONException ignore) {
                    }
                }
            } catch (JSONException ignore) {
            }
            // The requests and requested maps follow the same pattern, with each entry wrapped in
            // a FriendInfo and keyed by user id.
            try {
                JSONObject friends = jsonObject.getJSONObject("requests");
                anImport.data.requests = new HashMap<>();
                Iterator it = friends.keys();
                while (it.hasNext()) {
                    String userid = (String)it.next();
                    try {
                        JSONObject friendsItem = friends.getJSONObject(userid);
                        anImport.data.requests.put(userid, new FriendInfo(friendsItem));
                    } catch (JSONException ignore) {
                    }
                }
            } catch (JSONException ignore) {
            }
            try {
                JSONObject friends = jsonObject.getJSONObject("requested");
                anImport.data.requested = new HashMap<>();
                Iterator it = friends.keys();
                while (it.hasNext()) {
                    String userid = (String)it.next();
                    try {
                        JSONObject friendsItem = friends.getJSONObject(userid);
                        anImport.data.requested.put(userid, new FriendInfo(friendsItem));
                    } catch (JSONException ignore) {
                    }
                }
            } catch (JSONException ignore) {
            }
            // If config is missing, the outer catch stops parsing here, so data.config stays null
            // while every data field above is already set.
            JSONObject config = jsonObject.getJSONObject("config");
            anImport.data.config = new Config();
            try {
                anImport.data.config.is_avatar_required = config.getInt("is_avatar_required");
            } catch (JSONException ignore) {
            }
            try {
                anImport.data.config.instagram_message = config.getString("instagram_message");
            } catch (JSONException ignore) {
            }
            try {
                anImport.data.config.xlog = config.getInt("xlog");
            } catch (JSONException ignore) {
            }

            // Only jlog is read without a guard. When it is absent or not an int, the outer catch
            // fires after is_avatar_required, instagram_message and xlog are set, leaving jlog
            // unset.
            anImport.data.config.jlog = config.getInt("jlog");

        }
        catch (JSONException e) {
            // do nothing
        }
    }

    /**
     * Returns the same Import instance on every call, not a copy.
     */
    public Import getImportBySerializable() {
        return anImport;
    }
}
