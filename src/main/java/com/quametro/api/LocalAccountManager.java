/*
 * Creates and looks up the app's Android account type, and resets the stored user data either on
 * logout or when registration is dropped.
 */
package com.quametro.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LocalAccountManager {
    private static final String ACCOUNT_TYPE = "com.quametro";

    public static Account createAccount(final Context context,
                                         final String username) {
        final Account account = new Account(username, ACCOUNT_TYPE);
        final AccountManager accountManager = AccountManager.get(context);
        // addAccountExplicitly stores no password or extras and returns false when the account
        // cannot be added, for instance when it already exists. On success, the result is the
        // first account of this type, looked up again.
        return accountManager.addAccountExplicitly(account, null, null)
                ? getExactAccount(accountManager)
                : null;
    }

    public static Account getExactAccount(final AccountManager accountManager) {
        final Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        // Returns null when no account of this type exists.
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static Account getExistingAccount(final Context context) {
        return getExactAccount(AccountManager.get(context));
    }

    public static void softRemoveAccount(final Context context, final User user,
                                          boolean logout) {

        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Logout only blanks the password and saves; the Android account itself is not removed by
        // either branch.
        if (logout){
            user.setPass("");
            UserManager.save(context, user);

        }else {
            user.clearRegistrationInfo();
            UserManager.save(context, user);
            preferences.edit().remove("last-sync").apply();
            // clear() empties the whole default preference file, including the values save just
            // wrote, so a later load finds none of them.
            preferences.edit().clear().apply();
        }
    }
}
