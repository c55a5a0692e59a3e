// Stand-in for the Facebook SDK (login, Graph "me", share dialogs; not usable here): a user who cancels unless LoginManager.setAccount was called.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    /** The Graph "me" fields of the account this token belongs to. */
    final JSONObject me;

    public AccessToken(String token, JSONObject me) {
        this.token = token;
        this.me = me;
    }

    public static AccessToken getCurrentAccessToken() { return current; }
    public static void setCurrentAccessToken(AccessToken accessToken) { current = accessToken; }

    public String getToken() { return token; }
    public String getUserId() { return me.optString("id"); }
    public boolean isExpired() { return false; }
}
