// Stand-in for the credentials hint picker (play-services-auth; needs the Play services APK): the user cancels unless CredentialsApi.setAccount was called.
package com.google.android.gms.auth.api.credentials;

public class HintRequest {
    private final boolean phoneNumberIdentifierSupported;

    HintRequest(boolean phoneNumberIdentifierSupported) { this.phoneNumberIdentifierSupported = phoneNumberIdentifierSupported; }

    public boolean isPhoneNumberIdentifierSupported() { return phoneNumberIdentifierSupported; }

    public static final class Builder {
        private boolean phoneNumberIdentifierSupported;
        public Builder setPhoneNumberIdentifierSupported(boolean supported) { phoneNumberIdentifierSupported = supported; return this; }
        public HintRequest build() { return new HintRequest(phoneNumberIdentifierSupported); }
    }
}
