// Stand-in for Google+ (play-services-plus; not served, the service is gone): its account is the one set with GoogleSignInApi.setAccount.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.StandInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
    public static final Api<Api.ApiOptions.NoOptions> API = StandInClient.api("Plus.API");
    public static final Account AccountApi = new Account();

    private Plus() { }

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            GoogleSignInAccount account = GoogleSignInApi.getAccount();
            if (account == null) throw new IllegalStateException("No signed-in account");
            return account.getEmail();
        }
    }
}
