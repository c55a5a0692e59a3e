/*
 * Parses a sticker pack and its stickers from an org.json object into a Serializable model. Each
 * key is checked with has before it is read, and each read has its own try block. A missing key is
 * therefore skipped silently, while a wrongly typed one only prints a stack trace. isPaidSticker
 * then classifies the pack from the parsed price.
 */
package com.quametro.api.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerPack implements Serializable {
    public int defaultSticker;
    public String packId;
    public String name;
    public String description;
    public String skuId;// from sticker_pack_iapref
    public float price;// from sticker_pack_price
    /**
     * Starts as an empty string rather than null, and the constructor never sets it.
     */
    public String priceStr = "";
    /**
     * Created up front, so stickers is empty, never null, when the JSON has no stickers key.
     */
    public ArrayList<Sticker> stickers = new ArrayList<Sticker>();
    public String password;

    public StickerPack(JSONObject json) {
        try {
            if (json.has("default")) {
                this.defaultSticker = json.getInt("default");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (json.has("sticker_pack_id")) {
                this.packId = json.getString("sticker_pack_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (json.has("sticker_pack_iapref")) {
                // Stored in lower case, so ABC_Pack becomes abc_pack.
                this.skuId = json.getString("sticker_pack_iapref").toLowerCase();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (json.has("sticker_pack_name")) {
                this.name = json.getString("sticker_pack_name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (json.has("sticker_pack_slogan")) {
                json.getString("sticker_pack_slogan");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (json.has("sticker_pack_description")) {
                this.description = json.getString("sticker_pack_description");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (json.has("sticker_pack_price")) {
                // The price arrives as a string and is parsed, so "0.99" gives 0.99f. Without the
                // key, price stays 0, which isPaidSticker treats as free.
                this.price = Float.parseFloat(json.getString("sticker_pack_price"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Runs after sticker_pack_id has been read, so each Sticker receives the pack id. If
            // that key was missing, the stickers get a null pack id.
            if (json.has("stickers")) {
                JSONArray stix = json.getJSONArray("stickers");
                for (int i = 0; i < stix.length(); i++) {
                    // An element that is not an object throws out of the loop, so the stickers
                    // before it are kept and the later ones are dropped.
                    JSONObject stickerData = stix.getJSONObject(i);
                    Sticker sticker = new Sticker(packId, stickerData);
                    stickers.add(sticker);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for a price above zero, so a price of 0 or a missing price counts as free.
     */
    public boolean isPaidSticker() {
        return price > 0;
    }
}
