/*
 * Connects the app's account type to the Android account framework. Adding an account does not
 * create one: it returns an Intent for AuthenticatorActivity that carries the caller's response
 * object, and the framework starts that screen. Feature checks always answer false, and every
 * other operation returns null.
 */
package com.quametro.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Authenticator extends AbstractAccountAuthenticator
{
    /**
     * Kept so that addAccount can build an Intent aimed at this app's activity.
     */
    public Context context;

    public Authenticator(Context context)
    {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        final Intent intent = new Intent(this.context, AuthenticatorActivity.class);
        intent.setAction("com.quametro.CREATE_ACCOUNT");
        intent.putExtra("accountAuthenticatorResponse", response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("intent", intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle bundle = new Bundle();
        // "booleanResult" is AccountManager.KEY_BOOLEAN_RESULT. Answering false reports none of
        // the requested features as present, whatever the features array holds.
        bundle.putBoolean("booleanResult", false);
        return bundle;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }
}
