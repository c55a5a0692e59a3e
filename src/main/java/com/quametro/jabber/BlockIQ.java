/*
 * Builds an IQ whose caller-chosen child element holds one item naming a bare JID, written as an
 * escaped jid attribute.
 */
package com.quametro.jabber;

import org.jivesoftware.smack.packet.IQ;

import org.jxmpp.jid.BareJid;

public class BlockIQ extends IQ {

    public BareJid bareJid;

    //Constrcutors
    public BlockIQ(String childElementName, String childElementNamespace, BareJid bareJid) {
        super(childElementName, childElementNamespace);
        this.bareJid = bareJid;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag so the item is written as a child rather than leaving an empty
        // element.
        xml.rightAngleBracket();
        xml.append("<item jid='").escape(bareJid.toString()).append("'/>");
        return xml;
    }
}
