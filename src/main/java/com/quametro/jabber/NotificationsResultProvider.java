package com.quametro.jabber;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.manager.NotificationManager;

import java.io.IOException;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

public class NotificationsResultProvider extends IQProvider<NotificationsIQ> {
    public Context mContext;
    public NotificationsResultProvider(Context context) {
        this.mContext = context;
    }

    @Override
    public NotificationsIQ parse(XmlPullParser parser, int depth, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException {
        NotificationsIQ notificationsIQ = new NotificationsIQ("notifications");
        // Everything before the closing query tag is ignored; count is read at that end tag.
        while (true) {
            switch (parser.next()) {
                case END_ELEMENT:
                    if (parser.getName().equals("query")) {
                        // Throws NumberFormatException when count is absent or not an integer.
                        int count = Integer.parseInt(parser.getAttributeValue("","count"));
                        // Stored before the intent goes out, so receivers read the new count.
                        NotificationManager.getInstance(mContext).setUnreadNotificationCount(count);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.quametro.UpdateUnreadNotifCount"));
                        return notificationsIQ;
                    }
            }
        }
    }
}
