// Stand-in for Google Sign-In (play-services-auth; needs the Play services APK): a user who cancels unless GoogleSignInApi.setAccount was called.
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/** The client behind the stand-in APIs added to the real GoogleApiClient: it connects at once, needing no service. */
public final class StandInClient implements Api.Client {
    private final GoogleApiClient.ConnectionCallbacks callbacks;
    private final Handler handler;
    private boolean connected;

    private StandInClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
        this.handler = new Handler(looper);
    }

    /** A real Api object whose client is a StandInClient. */
    public static <O extends Api.ApiOptions> Api<O> api(String name) {
        return new Api<O>(name, new Api.AbstractClientBuilder<StandInClient, O>() {
            @Override
            public StandInClient buildClient(Context context, Looper looper, ClientSettings settings, O options,
                                             GoogleApiClient.ConnectionCallbacks callbacks,
                                             GoogleApiClient.OnConnectionFailedListener failedListener) {
                return new StandInClient(looper, callbacks);
            }
        }, new Api.ClientKey<StandInClient>());
    }

    /** The binding succeeds at once; reported on the GoogleApiClient's looper, as a bound service would. */
    @Override public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
        handler.post(() -> progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS));
    }
    @Override public void disconnect() { connected = false; }
    @Override public boolean isConnected() { return connected; }
    @Override public boolean isConnecting() { return false; }
    /** The (absent) service is "obtained": the client is connected. */
    @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
        handler.post(() -> {
            connected = true;
            callbacks.onConnected(null);
        });
    }
    @Override public boolean requiresSignIn() { return false; }
    @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
    @Override public boolean requiresAccount() { return false; }
    @Override public boolean requiresGooglePlayServices() { return false; }
    @Override public boolean providesSignIn() { return false; }
    @Override public Intent getSignInIntent() { return null; }
    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
    @Override public IBinder getServiceBrokerBinder() { return null; }
    @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
    @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
    @Override public int getMinApkVersion() { return 0; }
    @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
}
