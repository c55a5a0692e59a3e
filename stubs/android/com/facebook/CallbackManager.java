// Stand-in for the Facebook SDK (login, Graph "me", share dialogs; not usable here): a user who cancels unless LoginManager.setAccount was called.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/** The activity or fragment that asked hands its results here; they reach the callbacks registered with this manager. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() { return new CallbackManagerImpl(); }
    }
}
