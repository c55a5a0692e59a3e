package com.quametro;

import com.quametro.ui.fragments.SocialFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppHelper
{
	public static AppHelper m_instance = null;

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
		Date now = Calendar.getInstance().getTime();
		// Names have one-second resolution, so two calls of the same kind within one second return
		// the same name.
		SimpleDateFormat sdf = new SimpleDateFormat( "yyMMdd_HHmmss", Locale.getDefault() );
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
