/*
 * Calls JabberLayer's avatar preloader once for each intent it receives. On Android O and later it
 * runs in the foreground with a notification created when the service starts.
 */
package com.quametro.services;

import android.app.IntentService;
import android.content.Intent;

import com.quametro.jabber.JabberLayer;
import com.quametro.util.NotificationChannelService;
import com.quametro.util.VersionUtils;

public class AvatarLoaderService
    extends IntentService
{
	public AvatarLoaderService() {
		super("AvatarLoaderService");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		if (VersionUtils.hasO()) {
			final String channelId = "Avatar Service";
			startForeground(NotificationChannelService.getID(),
					NotificationChannelService.createNotification(this, channelId));
		}
	}

	@Override
	public void onHandleIntent(Intent i) {
		JabberLayer.getInstance().AvatarPreLoader();
	}
}
