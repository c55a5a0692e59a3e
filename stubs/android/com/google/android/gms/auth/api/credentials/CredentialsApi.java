// Stand-in for the credentials hint picker (play-services-auth; needs the Play services APK): the user cancels unless CredentialsApi.setAccount was called.
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;

public class CredentialsApi {
    private static String phoneNumber;

    /** The one switch (for a test or a run): the phone number the user picks; null = the user cancels. */
    public static void setAccount(String pickedPhoneNumber) { phoneNumber = pickedPhoneNumber; }

    /** Opens the stand-in picker, which returns the set number as a Credential or cancels. */
    public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
        Intent intent = new Intent(client.getContext(), SignInHubActivity.class);
        if (phoneNumber != null && request.isPhoneNumberIdentifierSupported())
            intent.putExtra(Credential.EXTRA_KEY, new Credential(phoneNumber));
        return PendingIntent.getActivity(client.getContext(), 2000, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
