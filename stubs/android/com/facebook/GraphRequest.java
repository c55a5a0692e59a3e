// Stand-in for the Facebook SDK (login, Graph "me", share dialogs; not usable here): a user who cancels unless LoginManager.setAccount was called.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** Only the "me" request: answers the fields asked for from the account the token belongs to. */
public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) { this.parameters = parameters; }

    public void executeAsync() {
        JSONObject me = null;
        if (accessToken != null && accessToken.me != null) {
            String fields = parameters.getString("fields");
            if (fields == null) {
                me = accessToken.me;
            } else {
                me = new JSONObject();
                for (String field : fields.split(",")) {
                    String name = field.trim().split("[.{]")[0]; // "picture.type(large)" asks for "picture"
                    Object value = accessToken.me.opt(name);
                    try {
                        if (value != null) me.put(name, value);
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        final JSONObject object = me;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(object, new GraphResponse(object)));
    }
}
