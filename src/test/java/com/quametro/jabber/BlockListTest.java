/*
 * Checks the XMPP blocking IQs without a server. A BlockIQ serialized as "block" and as "unblock"
 * must end with that child element holding one item for the given JID. A blocklist result parsed
 * through the registered BlockItemsProvider must become a BlockItemsIQ whose items keep their
 * document order.
 */
package com.quametro.jabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;

// Blocking (urn:xmpp:blocking): blockUser/unblockUser send BlockIQ; the block list reply is read
// by JabberLayer's packet listener through BlockItemsIQ.getItems().
public class BlockListTest {

    @Test
    public void blockAndUnblockCarryTheJid() throws Exception {
        for (String element : new String[] {"block", "unblock"}) {
            BlockIQ iq = new BlockIQ(element, "urn:xmpp:blocking", JidCreate.bareFrom("42@chat.example"));
            iq.setType(IQ.Type.set);
            String xml = iq.toXML().toString();
            // Matching only the end leaves out the id and other attributes Smack writes before
            // type; the XML doubles as the failure message.
            assertTrue(xml, xml.endsWith("type='set'><" + element + " xmlns='urn:xmpp:blocking'><item jid='42@chat.example'/></" + element + "></iq>"));
        }
    }

    @Test
    public void blockListReplyGivesTheBlockedJids() throws Exception {
        // Without this provider parseStanza would not build a BlockItemsIQ, and the cast below
        // would fail.
        ProviderManager.addIQProvider("blocklist", "urn:xmpp:blocking", new BlockItemsProvider());
        Stanza reply = PacketParserUtils.parseStanza("<iq xmlns='jabber:client' type='result' id='bl1'>"
                + "<blocklist xmlns='urn:xmpp:blocking'><item jid='7@chat.example'/><item jid='9@chat.example'/></blocklist></iq>");
        assertEquals(Arrays.asList("7@chat.example", "9@chat.example"), ((BlockItemsIQ) reply).getItems());
    }
}
