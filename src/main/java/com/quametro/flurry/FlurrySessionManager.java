/*
 * Starts and ends a FlurryAgent analytics session for a Context, with logging off, uncaught
 * exceptions captured and the API key read from string resources.
 */
package com.quametro.flurry;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.quametro.R;

public class FlurrySessionManager {
	
	public static void endSession(Context context)
	{
		FlurryAgent.onEndSession(context);
	}
	
	public static void initSession(Context context)
	{
		new FlurryAgent.Builder().withLogEnabled(false)
		.withLogLevel(2)
		.withCaptureUncaughtExceptions(true)
		.build(context, context.getResources().getString(R.string.flurry_api_key));
	}

}
