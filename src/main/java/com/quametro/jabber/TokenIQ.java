/*
 * Carries a token; one constructor makes a query child in a token namespace, the other a
 * caller-named child in jabber:client.
 */
package com.quametro.jabber;

import org.jivesoftware.smack.packet.IQ;

public class TokenIQ extends IQ {

    /**
     * Set by TokenProvider from the text of the value element.
     */
    public String token;

    public TokenIQ() {
        super("query", "urn:tmp:token");
    }

    public TokenIQ(String childElementName) {
        super(childElementName, "jabber:client");
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Only closes the opening tag; no content is written.
        xml.rightAngleBracket();
        return xml;
    }

    public String getToken() {
        return token;
    }
}
