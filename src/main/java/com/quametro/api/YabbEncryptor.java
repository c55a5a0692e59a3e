package com.quametro.api;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes the values that travel in the X-Powered-By and X-Model headers (and the api_key of the
 * social API): URL-safe Base64 of the UTF-8 text, without padding or line breaks, so that the value
 * is a valid header token.
 */
public final class YabbEncryptor {

    private YabbEncryptor() {
    }

    /** The header form of the value; a null value throws NullPointerException. */
    public static String encrypt(String value) {
        byte[] data = value.getBytes(Charset.forName("UTF-8"));
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
