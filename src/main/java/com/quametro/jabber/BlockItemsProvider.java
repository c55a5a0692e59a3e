/*
 * Parses a block list into a BlockItemsIQ named blocklist, keeping the jid attribute of each item
 * in document order.
 */
package com.quametro.jabber;

import java.io.IOException;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

public class BlockItemsProvider extends IQProvider<BlockItemsIQ> {
    @Override
    public BlockItemsIQ parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException {
        BlockItemsIQ blockItemsIQ = new BlockItemsIQ("blocklist");
        String blockedJid = "";

        while (true) {
            // Text and other events fall through; only the closing blocklist tag ends the loop.
            switch (parser.next()) {
                case START_ELEMENT:
                    if (parser.getName().equals("item")) {
                        blockedJid = parser.getAttributeValue("", "jid");
                    }
                    break;
                case END_ELEMENT:
                    if (parser.getName().equals("item")) {
                        // The jid saved at the start tag is added at the end tag, which the pull
                        // parser also reports for self-closing items; items a then b give [a, b].
                        blockItemsIQ.addItem(blockedJid);
                    }
                    if (parser.getName().equals("blocklist")) {
                        return blockItemsIQ;
                    }
                    break;
            }
        }
    }
}
