/*
 * Checks that the two message extensions write their XML and parse back from an incoming message.
 * The first two tests only serialize hand-filled objects. The last test parses a whole group
 * message through the providers registered once for the class.
 */
package com.quametro.jabber;

import static org.junit.Assert.assertEquals;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.BeforeClass;
import org.junit.Test;

// Message extensions: <remove/> deletes a message for everyone (sendDeleteMessage / onDeleteMessage),
// <reference/> marks a mention in a group message (checkMentionsTo / checkMentionsFrom).
public class MessageExtensionsTest {

    @BeforeClass
    public static void registerProviders() {
        // Providers are keyed by element name and namespace. Without them, getExtension below
        // would not give these classes.
        ProviderManager.addExtensionProvider("reference", "urn:xmpp:reference:0", new ReferenceExtension.Provider());
        ProviderManager.addExtensionProvider("remove", "urn:xmpp:message-delete:0", new RemoveExtension.Provider());
    }

    @Test
    public void removeWritesTheDeletedMessageId() {
        RemoveExtension remove = new RemoveExtension();
        remove.id = "msg-17";
        assertEquals("<remove xmlns='urn:xmpp:message-delete:0' id='msg-17'/>", remove.toXML().toString());
    }

    @Test
    public void referenceWritesTheMention() {
        ReferenceExtension reference = new ReferenceExtension();
        // begin and end are kept as strings and written as they are.
        reference.begin = "4";
        reference.end = "6";
        reference.type = "mention";
        reference.uri = "xmpp:42@chat.example";
        assertEquals("<reference xmlns='urn:xmpp:reference:0' begin='4' end='6' type='mention' uri='xmpp:42@chat.example'/>",
                reference.toXML().toString());
    }

    @Test
    public void incomingMessageGivesRemoveAndReference() throws Exception {
        // The mention spans "42" in the body "hi @42": begin 4 is the character after the @ at
        // index 3, and end 6 is the body's length.
        Message message = PacketParserUtils.parseStanza("<message xmlns='jabber:client' type='groupchat' id='m2'"
                + " from='+1-m2@conference.chat.example/7'><body>hi @42</body>"
                + "<reference xmlns='urn:xmpp:reference:0' begin='4' end='6' type='mention' uri='xmpp:42@chat.example'/>"
                + "<remove xmlns='urn:xmpp:message-delete:0' id='msg-17'/></message>");

        // getExtension looks the extension up by element and namespace and gives the type the
        // provider built.
        RemoveExtension remove = message.getExtension("remove", "urn:xmpp:message-delete:0");
        assertEquals("msg-17", remove.id);

        ReferenceExtension reference = message.getExtension("reference", "urn:xmpp:reference:0");
        assertEquals("4", reference.begin);
        assertEquals("6", reference.end);
        assertEquals("mention", reference.type);
        assertEquals("xmpp:42@chat.example", reference.uri);
    }
}
