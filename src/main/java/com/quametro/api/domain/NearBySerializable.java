package com.quametro.api.domain;

import com.quametro.connect.WeLikeUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The people-nearby reply (type 18), parsed from its raw body: the users under "data", given as an
 * array of user objects or as an object keyed by user id (the body may also be that array alone).
 * Bad JSON gives an empty list.
 */
public class NearBySerializable implements Serializable {

    private final ArrayList<WeLikeUser> users = new ArrayList<>();

    public NearBySerializable(String body) {
        try {
            Object root = new JSONTokener(body).nextValue();
            Object data = root instanceof JSONObject ? ((JSONObject) root).opt("data") : root;
            if (data instanceof JSONArray) {
                JSONArray array = (JSONArray) data;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject user = array.optJSONObject(i);
                    if (user != null) {
                        users.add(new WeLikeUser(user));
                    }
                }
            } else if (data instanceof JSONObject) {
                JSONObject map = (JSONObject) data;
                Iterator<String> keys = map.keys();
                while (keys.hasNext()) {
                    JSONObject user = map.optJSONObject(keys.next());
                    if (user != null) {
                        users.add(new WeLikeUser(user));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The users nearby, in the reply's order. */
    public ArrayList<WeLikeUser> getNearBySerializable() {
        return users;
    }
}
