package com.quametro.jabber;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.quametro.api.ApiUtils;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.domain.Friend;
import com.quametro.api.domain.ImportData;
import com.quametro.api.domain.Post;
import com.quametro.api.domain.Posted;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.VCardCacheManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.AvatarLoaderService;
import com.quametro.util.VersionUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.blocking.element.BlockListIQ;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.omemo.OmemoManager;
import org.jivesoftware.smackx.omemo.OmemoMessage;
import org.jivesoftware.smackx.omemo.exceptions.CannotEstablishOmemoSessionException;
import org.jivesoftware.smackx.omemo.exceptions.CorruptedOmemoKeyException;
import org.jivesoftware.smackx.omemo.exceptions.CryptoFailedException;
import org.jivesoftware.smackx.omemo.exceptions.NoOmemoSupportException;
import org.jivesoftware.smackx.omemo.exceptions.UndecidedOmemoIdentityException;
import org.jivesoftware.smackx.omemo.internal.OmemoDevice;
import org.jivesoftware.smackx.omemo.listener.OmemoMessageListener;
import org.jivesoftware.smackx.omemo.listener.OmemoMucMessageListener;
import org.jivesoftware.smackx.pubsub.PubSubException;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.json.JSONException;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;

/**
 * Connects Smack callbacks (roster, one-to-one chat, group chat, OMEMO) to the content provider
 * and to local broadcasts. mContext is static, so every instance shares the last context assigned.
 */
public class JabberLayer  implements RosterListener
		, ChatManagerListener
		, InvitationListener
		, ChatMessageListener
		, SubjectUpdatedListener
		, ParticipantStatusListener
		, InvitationRejectionListener
		, OmemoMessageListener
		, OmemoMucMessageListener
{
	/**
	 * Core and maximum are both 8, so at most 8 tasks run at once. The queue is unbounded, so
	 * execute never rejects; extra tasks wait in the queue instead of adding threads.
	 */
	public final ThreadPoolExecutor mJabberThreadPool = new ThreadPoolExecutor(
			8, 8, 1L, KEEP_ALIVE_TIME_UNIT,
			new LinkedBlockingQueue<Runnable>());

    public XMPPTCPConnection mConnection;
    public static Context mContext;
    public Roster mRoster = null;
    public ArrayList<RosterEntry> arrRoster = new ArrayList<>();
    /**
     * Keyed by room id. Callers here synchronize on the map itself, except restoreGroupChatInfo.
     */
    public final HashMap<String,MultiUserChat> groupChatHash = new HashMap<>();
	public final ArrayList<String> pendingGroupChatHash = new ArrayList<>();
	/**
	 * Keyed by the stanza id that requestNewMessage returns.
	 */
	public final HashMap<String,Message> sendMessageHash = new HashMap<>();
	public final ArrayList<Message> recvMessageHash = new ArrayList<>();
    public ImportData im = new ImportData();
	public OmemoManager omemoManager;

    @Override
	public void presenceChanged(Presence presence){ onPresenceChanged(presence); }

    @Override
    public void processMessage(Chat chat, Message message)
	{
		boolean omemoEncrypted = false;

		// Messages carrying the OMEMO encrypted element are dropped on this path; only plain
		// bodies reach onMessageReceived.
		if (message.hasExtension("encrypted", "eu.siacs.conversations.axolotl"))
		{
			omemoEncrypted = true;
		}

		String text;

		if (omemoEncrypted)
		{
			return;
		}
		else
		{
			text = message.getBody();
		}

		onMessageReceived(message,text);
	}

    /**
     * Does nothing until the roster is loaded and non-empty, so an empty roster keeps the previous
     * arrRoster and im. Synchronized so two roster callbacks cannot interleave a rebuild.
     */
    public synchronized void onRosterToArr()
	{
        if (mRoster == null || mRoster.isLoaded() == false)
		{
			return;
		}

        Collection<RosterEntry> entries = mRoster.getEntries();
        if (entries.size() == 0)
		{
			return;
		}

        arrRoster = new ArrayList<>();
        for (final RosterEntry entry : entries) {
            // This entry is kept out of both arrRoster and the friend data built from it.
            if (entry.getUser().equals("112@service.example") == false) {
                arrRoster.add(entry);
            }
        }

        im.data = new ImportData.Data();
        // Sized from the filtered list, so index i never runs past it.
        im.data.friends = new Friend[arrRoster.size()];
        im.data.origin = null;
        int i = 0;
        for (RosterEntry entry : arrRoster) {
            final String JID = entry.getUser();
            String userID = ApiUtils.getUserId(JID);
            Friend friend = new Friend();
            friend.userid = userID;
            friend.phone = getPhoneNo(entry.getJid().toString());
            friend.name = entry.getName();
            im.data.friends[i] = friend;
            i++;
        }
        this.updateInviteFriends();
        this.updateFriendTable();

        // If we never loaded the avatars then load them all at first
        if (!PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("need_preload_avatar", false))
		{
            Intent intent = new Intent(mContext, AvatarLoaderService.class);
            // From Android O, a background start must use startForegroundService, and the service
            // must then promote itself to the foreground.
            if (VersionUtils.hasO()) {
                mContext.startForegroundService(intent);
            } else {
                mContext.startService(intent);
            }

            SharedPreferences.Editor edit = PreferenceManager
                    .getDefaultSharedPreferences(mContext).edit();
            edit.putBoolean("need_preload_avatar", true);
            edit.apply();
        }
    }

	public final void onSentMessage(String jid, String msgId, boolean encrypt)
	{
		Post post = new Post();
		post.error = "";
		post.errorcode = 1;
		post.data = new Post.Data();
		post.data.posted = new Posted[1];
		post.data.posted[0] = new Posted();
		long posttime = System.currentTimeMillis();
		// The message id serves as both the key and the message id of the single posted row.
		post.data.posted[0].key = msgId;
		post.data.posted[0].messageid = msgId;

		ChatProviderManager.postMessages(mContext.getContentResolver(), post.data.posted);
	}

	public final void onSubjectUpdated(final String subject, final String jid)
	{
		String chatId = XmppStringUtils.f(jid);
		ChatProviderManager.setChatName(mContext.getContentResolver(), chatId, subject);
	}

	/**
	 * A failed device-list refresh is only logged; the devices already known are used instead.
	 */
	public final void prepareSession(final BareJid contact)
	{
		try
		{
			omemoManager.requestDeviceListUpdateFor(contact);
		}
		catch (InterruptedException | PubSubException.NotALeafNodeException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | SmackException.NoResponseException | RuntimeException e)
		{
			e.printStackTrace();
		}

		Set<OmemoDevice> omemoDevices = omemoManager.getDevicesOf(contact);
		if (omemoDevices.size() == 0)
		{
			return;
		}

		// Stop at the first device that already has a fingerprint
		for (OmemoDevice omemoDevice : omemoDevices)
		{
			CharSequence omemoDeviceFingerprint = null;
			try
			{
				omemoDeviceFingerprint = omemoManager.getFingerprint(omemoDevice);
			}
			catch (SmackException.NotLoggedInException | CorruptedOmemoKeyException | InterruptedException | SmackException.NotConnectedException | CannotEstablishOmemoSessionException | SmackException.NoResponseException e)
			{
				e.printStackTrace();
				continue;
			}

			if (TextUtils.isEmpty(omemoDeviceFingerprint))
			{
				continue;
			}

			break;
		}
	}

	public void refreshMemberListOnGroupChat(final String chatID)
	{
		if (isActive() == false)
		{
			return;
		}

		if (this.isGroupChat(chatID) == false)
		{
			return;
		}

		final DiscoverItems di = new DiscoverItems();
		di.setTo(chatID);
		di.setType(IQ.Type.get);
		String pid = di.getStanzaId();
		// The filter accepts every DiscoverItems, so replies to other requests are told apart by
		// stanza id.
		StanzaListener spl = new StanzaListener() {
			@Override
			public void processStanza(Stanza packet) {
				if (packet.getStanzaId().equals(pid))
				{
					if (packet instanceof DiscoverItems)
					{
						DiscoverItems items = (DiscoverItems) packet;
						List<DiscoverItems.Item> li = items.getItems();
						int i = 0;
						// Loads the stored user when not registered, so getPhone is available for
						// the filter below.
						User user = User.get();
						if (user.isRegistered() == false)
						{
							UserManager.load(mContext, user);
						}
						// Every member except the current user
						String phones[] = new String[li.size()-1];
						for (DiscoverItems.Item ii : li)
						{
							final String CHAT_ME = XmppStringUtils.i(ii.getEntityID().toString());
							// Any member whose value contains the user's phone is skipped, not
							// only exact matches.
							if (CHAT_ME.contains(user.getPhone()) == false)
							{
								// Values get a leading "+" when they lack one, e.g. "15551234"
								// becomes "+15551234".
								if (CHAT_ME.startsWith("+"))
									phones[i++] = CHAT_ME;
								else
									phones[i++] = "+" + CHAT_ME;
							}
						}
						ChatProviderManager.updateChats(mContext.getContentResolver(), makeChatFromPhones(phones, chatID));
					}
				}
			}
		};

		try
		{
			// The listener is added before sending, so a fast reply cannot arrive unobserved.
			mConnection.addAsyncStanzaListener(spl,
					new StanzaFilter() {
						public boolean accept(Stanza pac) {
							if (pac instanceof DiscoverItems)
								return true;
							return false;
						}
					});

			mConnection.sendStanza(di);
		}
		catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public void requestBlockList()
	{
		if (isActive() == false)
		{
			return;
		}

		IQ iq = new BlockListIQ();
		iq.setType(IQ.Type.get);
		try
		{
			mConnection.sendStanza(iq);
		}
		catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public void requestGetVCardInfo(final String jid)
	{
		Runnable run = new Runnable() {
			@Override
			public void run() {
				// Cache first. A fetched vCard is written to the cache even when the fetch
				// returned null.
				VCard vcard = VCardCacheManager.getVCard(jid);
				if (vcard == null)
				{
					vcard = getVcard(jid);
					VCardCacheManager.setVCard(jid, vcard);
				}

				if (vcard == null)
				{
					return;
				}

				String currentHash = AvatarsManager.getInstance(mContext).getHash(jid);
				boolean needLoadAvatar = true;

				// The avatar is stored again only when no hash is known or the known hash differs
				// from the vCard's.
				if (currentHash != null && currentHash.equals(vcard.getAvatarHash()))
				{
					needLoadAvatar = false;
				}

				if (needLoadAvatar && vcard.getAvatar() != null)
				{
					String hashKey = jid;
					// One-to-one contacts are keyed with every "+" removed, e.g. "+123@host"
					// becomes "123@host". Room ids are kept as given.
					if (isGroupChat(jid) == false)
					{
						hashKey = jid.replace("+","");
					}
					AvatarsManager.getInstance(mContext).setAvatar(hashKey, vcard.getAvatar(), vcard.getAvatarHash(), vcard.getNickName());
				}
			}
		};

		mJabberThreadPool.execute(run);
	}

	public void requestGroupChatAdminUserId(final String chatID)
	{
		if (isActive() == false)
		{
			return;
		}

		if (this.isGroupChat(chatID) == false)
		{
			return;
		}

		MultiUserChat chat;
		synchronized (groupChatHash)
		{
			chat = groupChatHash.get(chatID);
		}
		// With no room cached for this id, no request is sent.
		if (chat == null) return;

		// A muc#admin get asking for items whose affiliation is owner.
		IQ iq = new IQ("query", "http://jabber.org/protocol/muc#admin") {
			@Override
			public IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml){
				xml.rightAngleBracket();
				String str = "owner";
				xml.append("<item affiliation='").escape(str).append("'/>");
				return xml;
			}
		};

		iq.setTo(chatID);
		iq.setType(IQ.Type.get);
		String pid = iq.getStanzaId();
		StanzaListener spl = new StanzaListener() {
			@Override
			public void processStanza(Stanza packet) {
				// The filter passes every IQ, so only the reply with this stanza id is handled.
				if (packet.getStanzaId().equals(pid))
				{
					String xml = ((IQ)packet).getChildElementXML().toString();
					// Takes the first single-quoted jid attribute. begInd + 5 skips the five
					// characters of jid=' and the value runs to the next quote, e.g. jid='a@b/c'
					// gives a@b/c.
					int begInd = xml.indexOf("jid='");
					if (begInd >= 0)
					{
						int endInd = xml.indexOf("'", begInd+5);
						// indexOf returns -1 when there is no closing quote; then nothing is
						// broadcast.
						if (endInd > 0)
						{
							String trueID_URI = xml.substring(begInd + 5, endInd);
							Intent intent = new Intent("got_admin_group_chat");
							intent.putExtra("admin", XmppStringUtils.h(trueID_URI));
							LocalBroadcastManager.getInstance(mContext).d(intent);
						}
					}
				}
			}
		};

		try
		{
			mConnection.addAsyncStanzaListener(spl,
					new StanzaFilter() {
						public boolean accept(Stanza pac) {
							if (pac instanceof IQ)
								return true;
							return false;
						}
					});

			mConnection.sendStanza(iq);
		}
		catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public void requestGroupChatPublic(final String chatID)
	{
		if (isActive() == false)
		{
			return;
		}

		if (this.isGroupChat(chatID) == false)
		{
			return;
		}

		// An owner get with an empty query; the room answers with its configuration form.
		IQ iq = new IQ("query", "http://jabber.org/protocol/muc#owner") {
			@Override
			public IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml){
				xml.rightAngleBracket();
				return xml;
			}
		};

		iq.setTo(chatID);
		iq.setType(IQ.Type.get);
		String pid = iq.getStanzaId();
		StanzaListener spl = new StanzaListener() {
			@Override
			public void processStanza(Stanza packet) {
				if (packet.getStanzaId().equals(pid))
				{
					String xml = ((IQ)packet).toString();
					int begInd = xml.indexOf("muc#roomconfig_allowinvites");
					if (begInd >= 0) {
						// Reads exactly one character after "<value>" (7 characters), e.g.
						// "<value>1</value>" gives "1", which means public is true. A "0" gives
						// false.
						begInd = xml.indexOf("<value>", begInd);
						if (begInd >= 0) {
							String value = xml.substring(begInd + 7, begInd + 8);
							Intent intent = new Intent("got_privacy_group_chat");
							intent.putExtra("public", Integer.parseInt(value) != 0);
							LocalBroadcastManager.getInstance(mContext).d(intent);
						}
					}
				}
			}
		};

		try
		{
			mConnection.addAsyncStanzaListener(spl,
					new StanzaFilter() {
						public boolean accept(Stanza pac) {
							if (pac instanceof IQ)
								return true;
							return false;
						}
					});
			mConnection.sendStanza(iq);
		}
		catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the message and records it in sendMessageHash under its stanza id; this method does
	 * not send it. Null data becomes an empty body.
	 */
	public String requestNewMessage(final String toUserID, String data, final String mediaKey, boolean encrypt)
	{
		if (data == null)
		{
			data = "";
		}

		User my = User.get();
		if (my.isRegistered() == false)
		{
			UserManager.load(mContext, my);
		}

		org.jivesoftware.smack.packet.Message smackMessage = new org.jivesoftware.smack.packet.Message();
		boolean isEncryptedChat = false;
		if (encrypt)
		{
			String chatid = my.getChatid();
			// The group path is chosen from the current user's chat id, not from toUserID. OMEMO
			// is used only when the room supports it and toUserID is also a group chat.
			if (!TextUtils.isEmpty(chatid) && this.isGroupChat(chatid))
			{
				synchronized (groupChatHash)
				{
					MultiUserChat chat = groupChatHash.get(chatid);
					if (chat != null)
					{
						try
						{
							if (omemoManager.multiUserChatSupportsOmemo(chat) && this.isGroupChat(toUserID))
							{
								String[] chatParticipantIDs = ChatProviderManager.getChatParticipantsIds(mContext.getContentResolver(), toUserID);
								// Sessions are prepared for every participant before encrypting,
								// so their device lists are requested first.
								for (String chatParticipantID: chatParticipantIDs)
								{
									String jstr = makeJabberId(chatParticipantID);
									BareJid ebj = JidCreate.a(jstr);
									prepareSession(ebj);
								}

								OmemoMessage.Sent omemoMessage = omemoManager.encrypt(chat, data);
								smackMessage = omemoMessage.asMessage(JidCreate.n(chat.getRoom().toString()));
								isEncryptedChat = true;

								checkMentionsTo(data, chatid, smackMessage);
							}
						}
						catch (XmppStringprepException e)
						{
							e.printStackTrace();
						}
						catch (UndecidedOmemoIdentityException | CryptoFailedException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException | SmackException.NoResponseException | NoOmemoSupportException | SmackException.NotLoggedInException e)
						{
							e.printStackTrace();
						}

						// Fall back to a plain message when OMEMO could not be used
						if (isEncryptedChat == false)
						{
							checkMentionsTo(data, chatid, smackMessage);
							smackMessage.setBody(data);
						}
					}
				}
			}
			else
			{
				// One-to-one messages are encrypted only when the contact advertises OMEMO;
				// otherwise the body goes out as plain text.
				String jstr = makeJabberId(toUserID);

				try
				{
					BareJid ebj = JidCreate.a(jstr);
					if (omemoManager.contactSupportsOmemo(ebj))
					{
						prepareSession(ebj);

						OmemoMessage.Sent omemoMessage = omemoManager.encrypt(ebj, data);
						smackMessage = omemoMessage.asMessage(ebj);
						isEncryptedChat = true;
					}
				}
				catch (XmppStringprepException e)
				{
					e.printStackTrace();
					smackMessage.setBody(data);
				}
				catch (CryptoFailedException | UndecidedOmemoIdentityException | InterruptedException | SmackException.NotConnectedException | SmackException.NoResponseException | SmackException.NotLoggedInException | PubSubException.NotALeafNodeException | XMPPException.XMPPErrorException e)
				{
					e.printStackTrace();
					smackMessage.setBody(data);
				}

				// Fall back to a plain message when OMEMO could not be used
				if (isEncryptedChat == false)
				{
					smackMessage.setBody(data);
				}
			}
		}
		else
		{
			String chatid = my.getChatid();
			if (!TextUtils.isEmpty(chatid) && this.isGroupChat(chatid))
			{
				synchronized (groupChatHash)
				{
					MultiUserChat chat = groupChatHash.get(chatid);
					if (chat != null)
					{
						// The room creates the message so that it is addressed to the room.
						// Mentions are added before the body is set.
						smackMessage = chat.createMessage();
						checkMentionsTo(data, chatid, smackMessage);
					}
				}
			}
			smackMessage.setBody(data);
		}

		if (mediaKey != null)
		{
			// mediaKey replaces the generated id, so the map key and the return value both equal
			// mediaKey.
			smackMessage.setStanzaId(mediaKey);
		}

		// Stored in whole seconds, e.g. 1234567890123 ms becomes 1234567890.
		JivePropertiesManager.addProperty(smackMessage, "date", (System.currentTimeMillis() / 1000L));

		MessageEventManager.addNotificationsRequests(smackMessage, false, false, false, false);

		synchronized (sendMessageHash)
		{
			// A repeated stanza id replaces the earlier entry.
			sendMessageHash.put(smackMessage.getStanzaId(), smackMessage);
		}
		return smackMessage.getStanzaId();
	}

	public void resendMediaMessage(String messageID)
	{
		int mediaType = ChatProviderManager.getMessageType(mContext.getContentResolver(), messageID);
		int _msgTimeout = ChatProviderManager.getTimeout(mContext.getContentResolver(), messageID);
		String to = ChatProviderManager.getChatId(mContext.getContentResolver(), messageID);
		String mediaName = ChatProviderManager.getMediaName(mContext.getContentResolver(), messageID);
		String mediaFullUrl = ChatProviderManager.getMediaUrl(mContext.getContentResolver(), messageID);

		if (mediaType == 4)
		{
			uploadMedia(messageID, mediaFullUrl, null, to, _msgTimeout, mediaType);
			ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), messageID, 7);
		}
		else if (mediaType == 12)
		{
			if (mediaName == null) return;
			// Type 12 names hold at least two comma-separated parts; the second part is the URL to
			// upload.
			String splList[] = mediaName.split(",");
			if (splList.length < 2) return;
			mediaFullUrl = splList[1];

			uploadMedia(messageID, mediaFullUrl, null, to, _msgTimeout, mediaType);
			ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), messageID, 7);
		}
		else if (mediaName != null && mediaName.contains("gif_"))
		{
			ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), messageID, 7);

			try {
				sendTextMessage(to, messageID, mediaName, -1, null, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
		{
			if (mediaFullUrl == null || mediaFullUrl.length() <= 0) return;

			// Removes the last extension and appends "-thumb", e.g. "photos/img.jpg" gives
			// "photos/img-thumb".
			String mediaThumbUrl = mediaFullUrl.substring(0, mediaFullUrl.lastIndexOf('.')) + "-thumb";
			uploadMedia(messageID, mediaFullUrl, mediaThumbUrl, to, _msgTimeout, mediaType);
			ChatProviderManager.updateMediaMessageStatus(mContext.getContentResolver(), messageID, 7);
		}
	}

	public void restoreGroupChatInfo(String chatId)
	{
		if (isActive() == false)
		{
			return;
		}

		// Returns at once when the room is already cached, so a room is joined at most once per
		// cache entry.
		MultiUserChat chat = groupChatHash.get(chatId);
		if (chat != null)
		{
			return;
		}

		MultiUserChatManager mucm = MultiUserChatManager.getInstanceFor(mConnection);
		try
		{
			chat = mucm.getMultiUserChat(JidCreate.e(chatId));
			setJustCreatedGroupChatSetting(chat, chatId);
			if (chat.isJoined() == false)
			{
				// Joins using the current user's id as nickname.
				chat.join(Resourcepart.b(ApiUtils.getUserId(getNotNullableMe())));
			}
		}
		catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException | MultiUserChatException.NotAMucServiceException | XmppStringprepException e)
		{
			// Join failures are only logged; queued messages, the pending list and the chat row
			// are still processed.
			e.printStackTrace();
		}

		restoreMessageByChatId(chatId);

		try
		{
			pendingGroupChatHash.remove(chatId);
		}
		catch (RuntimeException e) { }

		com.quametro.api.domain.Chat chatobj = makeChatFromExistingMuc(chat, chatId);
		ChatProviderManager.updateChats(mContext.getContentResolver(), chatobj);
	}

	public void restoreGroupChatInfos(Collection<String> chatIds)
	{
		for (String jsd: chatIds)
		{
			this.restoreGroupChatInfo(jsd);
		}
	}

	public final void restoreMessageByChatId(String chatId)
	{
		if (isActive() == false)
		{
			return;
		}

		// Drains the queue from the head, removing each message after handling it. Every queued
		// message is handled, not only those for chatId; the room lookup only decides whether
		// draining happens at all.
		while (recvMessageHash.size() > 0)
		{
			Message msg;
			synchronized (recvMessageHash)
			{
				msg = recvMessageHash.get(0);
			}

			MultiUserChat chat;
			synchronized (groupChatHash)
			{
				chat = groupChatHash.get(chatId);
				if (chat == null)
				{
					// Stops with the remaining messages still queued.
					return;
				}
			}

			boolean omemoEncrypted = false;

			if (msg.hasExtension("encrypted", "eu.siacs.conversations.axolotl"))
			{
				omemoEncrypted = true;
			}

			// Encrypted messages are removed from the queue without being delivered.
			if (!omemoEncrypted) {
				onMessageReceived(msg, msg.getBody());
			}

			synchronized (recvMessageHash)
			{
				recvMessageHash.remove(msg);
			}
		}
	}

	public void sayAway()
	{
		if (isActive() == false)
		{
			return;
		}

        // Away is sent as an available presence with mode away.
        Presence presence = new Presence(Presence.Type.available);
        presence.setMode(Presence.Mode.away);
        try
        {
            mConnection.sendStanza(presence);
        }
        catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e)
        {
            e.printStackTrace();
        }
    }

	public void sayOffline()
	{
		if (isActive() == false)
		{
			return;
		}

        try
        {
			// A hand-built unavailable presence carrying an extra oor attribute. toString returns
			// the same text as toXML, so logs show exactly what is sent.
			Stanza cac = new Stanza() {
				@Override
				public String toString() {
					return String.format(Locale.getDefault(), "<presence id='%s' type='unavailable' oor='true'></presence>", getStanzaId());
				}

				@Override
				public CharSequence toXML(XmlEnvironment enclosingNamespace) {
					return String.format(Locale.getDefault(), "<presence id='%s' type='unavailable' oor='true'></presence>", getStanzaId());
				}
			};
			mConnection.sendStanza(cac);
        }
        catch (SmackException.NotConnectedException | RuntimeException | InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
