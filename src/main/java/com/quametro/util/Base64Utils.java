package com.quametro.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 (no line breaks) of bytes and of UTF-8 text, as the chat protocol and the API carry them.
 */
public final class Base64Utils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Base64Utils() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String encode(String text) {
        return encode(text.getBytes(UTF_8));
    }

    /** The UTF-8 text that the Base64 string carries; null for null. */
    public static String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(Base64.decode(encoded, Base64.DEFAULT), UTF_8);
    }
}
