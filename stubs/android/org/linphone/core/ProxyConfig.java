// Stand-in for the liblinphone SDK's ProxyConfig: one SIP account (identity and the domain it registers with).
package org.linphone.core;

public class ProxyConfig {
    private final Address identity;
    private final String password;

    public ProxyConfig(Address identity, String password) {
        this.identity = identity;
        this.password = password;
    }

    public Address getIdentityAddress() {
        return identity;
    }

    public String getDomain() {
        return identity.getDomain();
    }

    public String getPassword() {
        return password;
    }
}
