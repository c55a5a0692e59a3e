/*
 * Defines the content URIs routed by ChatProvider's URI matcher, one per table under a single
 * authority, plus the column-alias map used by the joined chats-and-messages query. Each nested
 * class's CONTENT_URI is the authority URI with one path segment appended, such as "chats", and
 * the provider switches on that segment to pick its table.
 */
package com.quametro.providers;

import android.net.Uri;

import java.util.Map;

public final class ChatContract {

	/**
	 * Must carry the same authority string ChatProvider registers its routes under, or URIs built
	 * from it match no route.
	 */
	public static final Uri AUTHORITY_URI = Uri.parse("content://com.quametro.provider");

	public static class Friends {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "friends");
	}

	public static class Avatars {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "avatars");
	}

	public static class MessageIds {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "message_ids");
	}

	public static class Mentions {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "mentions");
	}

	public static class Chats {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "chats");

		/**
		 * Used by the provider's recent-messages query to turn caller column names into qualified
		 * columns of the chats/messages join; each value already carries an AS alias back to its
		 * key.
		 */
		public static final Map<String, String> MESSAGES_PROJECTION_MAP;

		static {
			ProjectionMapBuilder builder = new ProjectionMapBuilder();
			// Both joined tables have _id, so the column is qualified here; an unqualified _id
			// would be ambiguous in the join.
			builder.add("_id", "chats._id");
			builder.add("private", "chats.private");
			builder.add("name", "chats.name");
			builder.add("name_lookup", "chats.name_lookup");
			builder.add("unread", "chats.unread");
			builder.add("phones", "chats.phones");
			builder.add("phone", "messages.phone");
			builder.add("chatid", "messages.chatid");
			builder.add("body", "messages.body");
			builder.add("body_lookup", "messages.body_lookup");
			builder.add("timeout", "messages.timeout");
			builder.add("type", "messages.type");
			builder.add("incoming", "messages.incoming");
			builder.add("timestamp", "messages.timestamp");
			builder.add("media_name", "messages.media_name");
			// An aggregate, not a column: with the provider's GROUP BY chats._id it yields each
			// chat's highest message _id, or null for a chat with no messages.
			builder.add("latest_message", "MAX(messages._id)");
			builder.add("messageid", "messages.messageid");
			builder.add("status", "messages.status");
			builder.add("media_width", "messages.media_width");
			builder.add("media_height", "messages.media_height");
			MESSAGES_PROJECTION_MAP = builder.build();
		}
	}

	public static class Messages {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "messages");
	}
}
