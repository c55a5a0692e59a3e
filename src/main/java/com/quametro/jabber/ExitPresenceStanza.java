/*
 * Produces an unavailable presence with an extra exit attribute, addressed to the chat ID with the
 * logged-in user's name as resource.
 */
package com.quametro.jabber;

import java.util.Locale;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XmlEnvironment;

public class ExitPresenceStanza extends Stanza {
    public final String chatId;

    public ExitPresenceStanza(JabberLayer jabberLayer, String chatId) {
        this.chatId = chatId;
    }

    @Override
    public String getElementName() {
        return "presence";
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        // Written as a fixed format string; chat C and login user U give to='C/U'. toString
        // returns the same text.
        return String.format(Locale.getDefault(), "<presence to='%s/%s' id='%s' type='unavailable' exit='true'></presence>", chatId, JabberLayer.loginUser, getStanzaId());
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "<presence to='%s/%s' id='%s' type='unavailable' exit='true'></presence>", chatId, JabberLayer.loginUser, getStanzaId());
    }
}
