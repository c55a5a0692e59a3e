// Stand-in for the liblinphone SDK's Address (the SIP engine is native code, not served): a parsed sip:user@domain.
package org.linphone.core;

public class Address {
    private final String username;
    private final String domain;

    public Address(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    /** Reads "sip:user@domain", "user@domain" or a bare user name (then the given default domain). */
    public static Address parse(String uri, String defaultDomain) {
        String s = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = s.indexOf('@');
        return at < 0 ? new Address(s, defaultDomain) : new Address(s.substring(0, at), s.substring(at + 1));
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public String asStringUriOnly() {
        return "sip:" + username + "@" + domain;
    }

    @Override
    public String toString() {
        return asStringUriOnly();
    }
}
