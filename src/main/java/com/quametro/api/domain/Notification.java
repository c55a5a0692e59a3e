/*
 * Models one notification that is read from and written back to an org.json object. The
 * constructor reads each key in its own try block. When a key is missing or has the wrong type, it
 * prints the stack trace and leaves that field at its default while the later keys still load.
 * toJSONObject maps the fields back to the JSON key names the constructor reads.
 */
package com.quametro.api.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {

    public String notifId;
    /**
     * Holds the raw notifdate value as a long, in whatever unit the server sends.
     */
    public long dateTimeStamp;
    public String objectId;
    public int objectType;
    public String objectText;
    public String objectImage;
    public String userId;
    public String text;
    /**
     * Boxed so it stays null rather than 0 when objsid is absent; the long that getLong returns is
     * auto-boxed.
     */
    public Long objsid;

    public Notification(JSONObject json) {
        try {
            notifId = json.getString("notifid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            dateTimeStamp = json.getLong("notifdate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            objectId = json.getString("objid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            objectType = json.getInt("objtype");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            objectText = json.getString("objtext");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            objectImage = json.getString("objimg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            userId = json.getString("userid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            text = json.getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            objsid = json.getLong("objsid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        // Passing a null String field to put removes that key in org.json, so text fields that are
        // absent are left out of the result rather than written as null.
        try {
            obj.put("notifdate", dateTimeStamp);
            obj.put("notifid", notifId);
            obj.put("objid", objectId);
            obj.put("objtype", objectType);
            obj.put("objtext", objectText);
            obj.put("objimg", objectImage);
            obj.put("userid", userId);
            obj.put("text", text);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null rather than a partly filled object if any put throws.
            return null;
        }
        return obj;
    }
}
