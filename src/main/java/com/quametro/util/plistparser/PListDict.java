package com.quametro.util.plistparser;

import java.util.HashMap;

/**
 * A &lt;dict&gt; of a property list: its keys and their values (String, Long, Double, Boolean,
 * byte[], a List or a nested PListDict).
 */
public class PListDict extends HashMap<String, Object> {

    /** The value of key as text (numbers and booleans in their plist form); null when absent or a container. */
    public String getString(String key) {
        Object value = get(key);
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return null;
    }
}
