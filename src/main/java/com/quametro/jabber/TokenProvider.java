package com.quametro.jabber;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.xml.XmlPullParser;

public class TokenProvider extends IQProvider<TokenIQ> {
    @Override
    public TokenIQ parse(XmlPullParser parser, int depth, XmlEnvironment xmlEnvironment) {
        TokenIQ tokenIQ = new TokenIQ("value");
        // Consumes no events; the token is whatever text the current event holds.
        tokenIQ.token = parser.getText();
        return tokenIQ;
    }
}
