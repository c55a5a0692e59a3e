/*
 * Pairs a blocking-namespace IQ with JID strings added through addItem; serializing always writes
 * an empty child element, never the items.
 */
package com.quametro.jabber;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

public class BlockItemsIQ extends IQ {

    public ArrayList<String> items = new ArrayList<String>();

    //Constrcutors
    public BlockItemsIQ(String childElementName) {
        super(childElementName, "urn:xmpp:blocking");
    }

    public void addItem(String item) {
        items.add(item);
    }

    /**
     * Returns the same list object, so changes made by callers show up in this IQ.
     */
    public ArrayList<String> getItems() {
        return items;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        xml.setEmptyElement();
        return xml;
    }
}
