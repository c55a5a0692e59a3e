package com.quametro.connect;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Base of the social API's models: null-safe readers of reply fields. A null object, a missing key
 * or a value of another type gives the reader's default (0, null or false).
 */
public class BaseObject implements Serializable {

    public BaseObject() {
    }

    /** The value as text (a JSON null reads as "null"); null when absent. */
    public static String getStringFromJSONObject(JSONObject json, String key) {
        if (json == null || !json.has(key)) {
            return null;
        }
        return json.optString(key, null);
    }

    /** The value as an int (numbers and numeric text); 0 when absent or not a number. */
    public static int getIntFromJSONObject(JSONObject json, String key) {
        if (json == null) {
            return 0;
        }
        return json.optInt(key, 0);
    }

    /** The value as a double (numbers and numeric text); 0 when absent or not a number. */
    public static double getDoubleFromJSONObject(JSONObject json, String key) {
        if (json == null) {
            return 0;
        }
        return json.optDouble(key, 0);
    }

    /** true for true, "true", a non-zero number or non-zero numeric text; false otherwise. */
    public static boolean getBooleanFromJSONObject(JSONObject json, String key) {
        if (json == null) {
            return false;
        }
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String text = (String) value;
            if ("true".equalsIgnoreCase(text)) {
                return true;
            }
            try {
                return Double.parseDouble(text) != 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /** The nested object; null when absent or not an object. */
    public static JSONObject getJSONFromJSONObject(JSONObject json, String key) {
        if (json == null) {
            return null;
        }
        return json.optJSONObject(key);
    }
}
