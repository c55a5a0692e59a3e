package com.quametro.jabber;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Leaving a group chat (JabberLayer.leaveChat, type 0) first sends this unavailable presence to
// the room, addressed to the own nickname.
public class ExitPresenceStanzaTest {

    @Test
    public void exitPresenceGoesToOwnNickInRoom() {
        JabberLayer.loginUser = "42";
        ExitPresenceStanza exit = new ExitPresenceStanza(JabberLayer.getInstance(), "-7-abc@conference.chat.example");
        assertEquals("<presence to='-7-abc@conference.chat.example/42' id='" + exit.getStanzaId()
                + "' type='unavailable' exit='true'></presence>", exit.toXML().toString());
    }
}
