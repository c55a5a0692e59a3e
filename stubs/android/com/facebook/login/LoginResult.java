// Stand-in for the Facebook SDK (login, Graph "me", share dialogs; not usable here): a user who cancels unless LoginManager.setAccount was called.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;
    LoginResult(AccessToken accessToken) { this.accessToken = accessToken; }
    public AccessToken getAccessToken() { return accessToken; }
}
