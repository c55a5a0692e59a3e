// Stand-in for the liblinphone SDK's CoreListener: told of each call state change.
package org.linphone.core;

public interface CoreListener {
    void onCallStateChanged(Core core, Call call, Call.State state, String message);
}
