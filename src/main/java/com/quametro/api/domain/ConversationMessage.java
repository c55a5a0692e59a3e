/*
 * Message record whose direction and status come from userid and the delivery and read markers,
 * both of which default to -1.
 */
package com.quametro.api.domain;

import android.text.TextUtils;

public class ConversationMessage {
	
	public String userid;
	public String message;
	public long date;
	public long sread = -1, sdelivered = -1;
	public String mediaurl;
	public String mthumb;
	public int mtype;
	public String phone;
	public String messageid;
	public String chatid;
	public int timeout=-1;
	public String media_name;
	public long media_size=0;
	public int media_width=0;
	public int media_height=0;
	
	
	public boolean isOutgoing() {
		// A message is outgoing only when userid is exactly "0" and sdelivered is 0 or more; for
		// example, userid "0" with sdelivered -1 counts as incoming.
		return !TextUtils.isEmpty(userid)&&userid.equals("0")&&sdelivered>-1;
	} // isOutgoing

	public int getStatus() {
		if (isOutgoing()) {
			if (sdelivered == 0)
				return 2;
			else
				return 4;
		} // i sent
		else
			return 1; // they sent
	} // getStatus

	/** Outgoing messages, or any message with a positive sread **/
	public boolean isRestored() {
		// Because && binds tighter than ||, an sread above 0 is enough on its own.
		return !TextUtils.isEmpty(userid)&&userid.equals("0")&&sdelivered > -1 || sread > 0;
	} // isRestored
} // class
