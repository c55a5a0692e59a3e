/*
 * Holds one sticker parsed from JSON together with the id of its pack. The pack id is supplied by
 * the caller rather than read from the sticker object.
 */
package com.quametro.api.domain;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Sticker implements Serializable {
    public String stickerId;
    public String stickerPackId;
    public String stickerKey;

    public Sticker(String stickerPackId, JSONObject json) {
        this.stickerPackId = stickerPackId;
        // Each key is read in its own try block. A missing key prints a stack trace and leaves
        // that field null, while the later keys still load.
        try {
            this.stickerId = json.getString("sticker_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.getString("sticker_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.stickerKey = json.getString("sticker_key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
