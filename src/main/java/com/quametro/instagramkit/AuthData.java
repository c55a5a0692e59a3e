package com.quametro.instagramkit;

/**
 * What an Instagram authorization asks for: the app user's id, the Instagram app id and the
 * redirect URI registered for that app.
 */
public class AuthData {
    public final String userId;
    public final String appId;
    public final String redirectUri;

    public AuthData(String userId, String appId, String redirectUri) {
        this.userId = userId;
        this.appId = appId;
        this.redirectUri = redirectUri;
    }
}
