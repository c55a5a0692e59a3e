// Stand-in for the Facebook SDK (login, Graph "me", share dialogs; not usable here): a user who cancels unless LoginManager.setAccount was called.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;
    GraphResponse(JSONObject object) { this.object = object; }
    public JSONObject getJSONObject() { return object; }
}
