package com.quametro;

import com.quametro.ui.fragments.SocialFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppHelper
{
	public static AppHelper m_instance = null;

	private static long s_lastMillis = 0;

	public AppHelper()
	{
		m_instance = null;
	}

	public static AppHelper getInstance()
	{
		if ( m_instance == null )
		{
			m_instance = new AppHelper();
		}
		return m_instance;
	}

	public void setSocialFragment( SocialFragment socialFragment )
	{
	}

	public static String GetUniqueFileName( int type )
	{
		long millis;
		synchronized ( AppHelper.class )
		{
			millis = Math.max( Calendar.getInstance().getTimeInMillis(), s_lastMillis + 1 );
			s_lastMillis = millis;
		}
		Date now = new Date( millis );
		// Names have millisecond resolution and each call takes a later millisecond than the last,
		// so no two calls return the same name.
		SimpleDateFormat sdf = new SimpleDateFormat( "yyMMdd_HHmmss_SSS", Locale.getDefault() );
		String time = sdf.format( now );
		// type 2 is a video, anything else an image
		if ( type == 2 )
		{
			return "video_" + time + ".mp4";
		}
		else
		{
			return "img_" + time + ".jpg";
		}
	}

	public static String getAdminChatId() { return "112"; }
}
