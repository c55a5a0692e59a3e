/*
 * Defines an IQ with a caller-named child element in the notifications namespace, always
 * serialized as an empty element.
 */
package com.quametro.jabber;

import org.jivesoftware.smack.packet.IQ;

public class NotificationsIQ extends IQ {
    //Constrcutors
    public NotificationsIQ(String childElementName) {
        super(childElementName, "jabber:iq:notifications");
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        xml.setEmptyElement();
        return xml;
    }
}
