package com.quametro.jabber;

import java.io.IOException;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

public class TokenProvider extends IQProvider<TokenIQ> {
    @Override
    public TokenIQ parse(XmlPullParser parser, int depth, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException {
        TokenIQ tokenIQ = new TokenIQ("value");
        // The token is the text of the value element the parser starts on.
        tokenIQ.token = parser.nextText();
        return tokenIQ;
    }
}
