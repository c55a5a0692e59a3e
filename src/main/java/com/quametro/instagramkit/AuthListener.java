/*
 * Callback reporting an access token on success or a message on failure.
 */
package com.quametro.instagramkit;

public interface AuthListener {
    void onSuccess(String accessToken);
    void onFailure(String message);
}
