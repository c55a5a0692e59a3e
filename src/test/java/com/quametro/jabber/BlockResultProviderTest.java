package com.quametro.jabber;

import static org.junit.Assert.assertEquals;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;

// A block or unblock push from the server (which makes JabberLayer ask for the block list again,
// a no-op while offline) is told apart by its element name.
public class BlockResultProviderTest {

    @Test
    public void blockAndUnblockPushesKeepTheirElement() throws Exception {
        ProviderManager.addIQProvider("block", "urn:xmpp:blocking", new BlockResultProvider());
        ProviderManager.addIQProvider("unblock", "urn:xmpp:blocking", new BlockResultProvider());
        for (String element : new String[] {"block", "unblock"}) {
            IQ push = PacketParserUtils.parseStanza("<iq xmlns='jabber:client' type='set' id='p1'><" + element
                    + " xmlns='urn:xmpp:blocking'><item jid='7@chat.example'/></" + element + "></iq>");
            assertEquals(element, push.getChildElementName());
            assertEquals("urn:xmpp:blocking", push.getChildElementNamespace());
        }
    }
}
