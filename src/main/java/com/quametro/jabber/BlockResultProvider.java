/*
 * Parses block or unblock IQs from the blocking namespace into an IQ that keeps only the element
 * name, after first asking JabberLayer for a fresh block list.
 */
package com.quametro.jabber;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

public class BlockResultProvider extends IQProvider<IQ> {
    @Override
    public IQ parse(XmlPullParser parser, int depth, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException {
        // The request goes out on every parse, before the stanza body is read.
        JabberLayer.getInstance().requestBlockList();
        IQ iq;

        // Skip ahead to the closing "block" or "unblock" element
        while (true) {
            while (parser.next() != XmlPullParser.Event.END_ELEMENT);
            // Each pass stops at the next end tag; for a block holding one item the first stop is
            // the item's end tag, which reaches the continue below, and the second is the closing
            // block tag.
            if (parser.getName().equals("block")) {
                // These IQs write an empty child element (also when echoed in an error reply);
                // only the element name tells block from unblock.
                iq = new IQ("block", "urn:xmpp:blocking") {
                    @Override
                    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                        xml.setEmptyElement();
                        return xml;
                    }
                };
            } else if (parser.getName().equals("unblock")) {
                iq = new IQ("unblock", "urn:xmpp:blocking") {
                    @Override
                    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                        xml.setEmptyElement();
                        return xml;
                    }
                };
            } else {
                // Any other end tag restarts the skip.
                continue;
            }
            return iq;
        }
    }
}
