/*
 * Walks one vCard element with a pull parser until the end tag at its starting depth: NICKNAME
 * goes to nextText, PHOTO to parsePhoto, and other direct-child text is stored under the last
 * start tag name. parsePhoto stops on the PHOTO end tag, so parse resumes after it.
 */
package com.quametro.jabber;

import java.io.IOException;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Parses incoming VCard IQ packets, reading the nickname, the photo and the
 * top-level text fields.
 */
public class VCardInfoProvider extends IQProvider<VCard> {

    /**
     * Expects the parser on a PHOTO start tag and leaves it on the matching end tag; a PHOTO
     * without BINVAL sets no avatar.
     */
    public final void parsePhoto(final XmlPullParser parser, final VCard card)
            throws XmlPullParserException, IOException {
        XmlPullParser.Event eventType;
        String avatarData = null;
        final int initialDepth = parser.getDepth();
        do {
            eventType = parser.next();
            if (eventType == XmlPullParser.Event.START_ELEMENT) {
                switch (parser.getName()) {
                    case "TYPE":
                        // TYPE text is dropped; the avatar is always stored as image/jpg.
                        parser.nextText();
                        break;
                    case "BINVAL":
                        avatarData = parser.nextText();
                        break;
                }
            } else if (eventType == XmlPullParser.Event.END_ELEMENT) {
                if (parser.getDepth() == initialDepth) {
                    if (avatarData == null) {
                        return;
                    }
                    card.setAvatar(avatarData, "image/jpg");
                    return;
                }
            }
        } while (true);
    }

    @Override
    public VCard parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
            throws IOException, XmlPullParserException {
        VCard vCard = new VCard();

        boolean done = false;

        // Holds the last start tag name seen, at any depth.
        String field = null;
        while (!done) {
            XmlPullParser.Event eventType = parser.next();
            if (eventType == XmlPullParser.Event.START_ELEMENT) {
                field = parser.getName();

                if (field.equals("NICKNAME")) {
                    String nickName = parser.nextText();
                    vCard.setNickName(nickName);
                }
                else if (field.equals("PHOTO")) {
                    parsePhoto(parser, vCard);
                }
            }
            else if (eventType == XmlPullParser.Event.TEXT_CHARACTERS) {
                // Only text one level below vCard is stored: with vCard at depth 1, FN text is at
                // depth 2 and kept, but text inside N's children is at depth 3 and skipped.
                if (initialDepth + 1 == parser.getDepth()) {
                    vCard.setField(field, parser.getText());
                }
            }
            else if (eventType == XmlPullParser.Event.END_ELEMENT) {
                if (parser.getDepth() == initialDepth) {
                    done = true;
                }
            }
        }

        return vCard;
    }
}
