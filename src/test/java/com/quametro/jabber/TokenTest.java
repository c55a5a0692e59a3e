package com.quametro.jabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;

// The token for the file server's Basic auth: JabberLayer.tokenFetch sends TokenIQ and keeps the
// token of the TokenIQ reply that carries the request's id.
public class TokenTest {

    @Test
    public void requestIsAnEmptyTokenQuery() {
        TokenIQ request = new TokenIQ();
        String xml = request.toXML().toString();
        assertTrue(xml, xml.startsWith("<iq xmlns='jabber:client' id='" + request.getStanzaId() + "' type='get'>"));
        assertTrue(xml, xml.endsWith("<query xmlns='urn:tmp:token'></query></iq>"));
    }

    @Test
    public void replyGivesTheTokenValue() throws Exception {
        ProviderManager.addIQProvider("value", "jabber:client", new TokenProvider());
        Stanza reply = PacketParserUtils.parseStanza(
                "<iq xmlns='jabber:client' type='result' id='tk1' from='chat.example'><value>a1b2c3</value></iq>");
        assertEquals("tk1", reply.getStanzaId());
        assertEquals("a1b2c3", ((TokenIQ) reply).getToken());
    }
}
