/*
 * Parses a vCard reply through VCardInfoProvider and reads the nickname, the photo bytes and a
 * plain field. The expected avatar type is image/jpg, although the reply's TYPE says image/png.
 */
package com.quametro.jabber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;

// A contact's vCard: JabberLayer reads the nickname and the avatar bytes (getVcard, loadAvatar).
public class VCardInfoProviderTest {

    @Test
    public void vCardReplyGivesNicknameAvatarAndFields() throws Exception {
        ProviderManager.addIQProvider("vCard", "vcard-temp", new VCardInfoProvider());
        VCard vCard = PacketParserUtils.parseStanza("<iq xmlns='jabber:client' type='result' id='v1' from='42@chat.example'>"
                + "<vCard xmlns='vcard-temp'><NICKNAME>Ann</NICKNAME>"
                + "<PHOTO><TYPE>image/png</TYPE><BINVAL>AQID</BINVAL></PHOTO><FN>Ann Lee</FN></vCard></iq>");

        assertEquals("Ann", vCard.getNickName());
        // BINVAL is Base64, and the assertion expects its decoded bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, vCard.getAvatar());
        assertEquals("image/jpg", vCard.getAvatarMimeType());
        assertEquals("Ann Lee", vCard.getField("FN"));
    }
}
