/*
 * Loads, caches and stores avatars keyed either by a chat user id or by a platform contact id.
 * getAvatar first answers from avatarCache through getM on the caller's thread. On a miss it
 * starts a LoadImageTask, which tries the cache again, then the chat database, then the contact
 * photo and finally the server, putting any bitmap it finds back into avatarCache. Running tasks
 * are tracked in threadHashMap, which getAvatar, cancelAllLoadAvatarOperation and each task's
 * onPostExecute all lock on. The setAvatar overloads and removeAvatar update the cache together
 * with the chat database or the contacts provider.
 */
package com.quametro.manager;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;

import com.quametro.jabber.JabberLayer;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.list.PlatformUtils;
import com.quametro.util.Base64Utils;
import com.quametro.util.BitmapUtils;
import com.quametro.util.ImageCache;
import com.quametro.util.PermissionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvatarsManager
{
	/**
	 * userId arrives with '+' removed for non-group ids, and avatar is null when no source had
	 * one.
	 */
	public interface OnAvatarLoadedListener
	{
		void onAvatarLoaded(String userId, long contactId, Bitmap avatar);
	}

	/**
	 * Created lazily by getInstance; later calls return this same instance and ignore the Context
	 * they pass.
	 */
	public static AvatarsManager _instance;

	/**
	 * Running tasks keyed by String.valueOf(task.hashCode()); every read and write locks on the
	 * map itself, since tasks remove themselves from onPostExecute.
	 */
	public final HashMap<String, LoadImageTask> threadHashMap;

	public Context mContext;
	public ImageCache avatarCache;

	public static AvatarsManager getInstance(Context context)
	{
		if (_instance == null)
		{
			_instance = new AvatarsManager(context);
		}
		return _instance;
	}

	public AvatarsManager(Context context)
	{
		this.threadHashMap = new HashMap<String, LoadImageTask>();

		this.mContext = context;

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "yabb-jabber-cache");

		avatarCache = new ImageCache(cacheParams);
	}

	/**
	 * Tasks cancelled with cancel(true) get their thread interrupted and never reach
	 * onPostExecute, so their listeners are not called; clearing the map afterwards also drops
	 * finished entries.
	 */
	public void cancelAllLoadAvatarOperation()
	{
		synchronized (threadHashMap)
		{
			for (Map.Entry<String, LoadImageTask> entry : threadHashMap.entrySet())
			{
				LoadImageTask running = entry.getValue();

				if (running.getStatus() != AsyncTask.Status.FINISHED && !running.isCancelled())
				{
					running.cancel(true);
				}
			}

			threadHashMap.clear();
		}
	}

	public void clearCache(boolean diskCache)
	{
		avatarCache.clearCache();
	}

	/**
	 * Reports a cached avatar synchronously and returns; otherwise starts at most one background
	 * load per user or contact. A cache hit with a null listener does not return early, so a task
	 * is still started. With an empty userId and contactId <= 0 nothing happens.
	 */
	public void getAvatar(String userId, final int contactId, boolean cacheOnly, OnAvatarLoadedListener listener)
	{
		if (!TextUtils.isEmpty(userId))
		{
			// Group-chat ids keep their '+' and all others lose every '+', so "+34600" is looked
			// up as "34600"; doInBackground and setAvatar apply the same rule.
			if (!JabberLayer.getInstance().isGroupChat(userId))
			{
				userId = userId.replace("+", "");
			}

			Bitmap avatar = avatarCache.getM(userId);

			if (avatar != null && listener != null)
			{
				listener.onAvatarLoaded(userId, contactId, avatar);
				return;
			}
		}

		if (contactId > 0)
		{
			Bitmap avatar = avatarCache.getM(String.valueOf(contactId));

			if (avatar != null && listener != null)
			{
				listener.onAvatarLoaded(userId, contactId, avatar);
				return;
			}
		}

		if (!TextUtils.isEmpty(userId) || contactId > 0)
		{
			// AsyncTask can not be rebuilt when if is cancelled, so we need allocate new AsyncTask on every request
			synchronized (threadHashMap)
			{
				// Eviction drops whichever task comes first in HashMap iteration order. Tasks are
				// only added at size <= 30, so the map holds at most 31: at 30 a new task makes
				// 31, and the next request evicts one back to 30 before adding.
				if (threadHashMap.size() > 30)
				{
					// Cancel one pending task to make room
					ArrayList<LoadImageTask> copyList = new ArrayList<LoadImageTask>(threadHashMap.values());
					LoadImageTask older = copyList.get(0);

			 		if (older.getStatus() != AsyncTask.Status.FINISHED && !older.isCancelled())
					{
						older.cancel(true);
					}

					threadHashMap.remove(String.valueOf(older.hashCode()));
				}
			}

			synchronized (threadHashMap)
			{
				if (threadHashMap.size() <= 30)
				{
					boolean runningThread = false;
					ArrayList<LoadImageTask> copyList = new ArrayList<LoadImageTask>(threadHashMap.values());

					for (int i = 0; i < copyList.size(); i++)
					{
						LoadImageTask running = copyList.get(i);
						String userRunning = running.getUserId();
						long contactRunning = running.getContactId();

						//check if exist a thread running to download this image
						if ((userRunning != null && userRunning.equals(userId)) || (contactId > 0 && contactRunning == contactId))
						{
							runningThread = true;
							break;
						}
					}

					if (!runningThread)
					{
						LoadImageTask thread = new LoadImageTask(userId, contactId, cacheOnly, listener);
						// Registered before execution so the entry exists when onPostExecute
						// removes it by the same hash key.
						threadHashMap.put(String.valueOf(thread.hashCode()), thread);

						try
						{
							thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						catch (final RuntimeException e)
						{
							e.printStackTrace();
							synchronized (threadHashMap)
							{
								threadHashMap.remove(String.valueOf(thread.hashCode()));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * One avatar load. userId and contactId are mutable because doInBackground strips '+' and may
	 * resolve contactId, and onPostExecute reports these updated values.
	 */
	public class LoadImageTask extends AsyncTask<Void, Void, Bitmap>
	{
		public final Handler mHandler;
		public final OnAvatarLoadedListener mListener;

		public String userId;
		public int contactId;
		public boolean cacheOnly;

		public LoadImageTask(String userId, int contactId, boolean cacheOnly, OnAvatarLoadedListener listener)
		{
			this.userId = userId;
			this.contactId = contactId;
			this.cacheOnly = cacheOnly;
			this.mListener = listener;
			// Handler() binds to the Looper of the thread calling getAvatar, so that thread must
			// have one.
			this.mHandler = new Handler();
		}

		public long getContactId()
		{
			return contactId;
		}

		public String getUserId()
		{
			return userId;
		}

		@Override
		public Bitmap doInBackground(Void... args)
		{
			if (!TextUtils.isEmpty(userId))
			{
				if (!JabberLayer.getInstance().isGroupChat(userId))
				{
					userId = userId.replace("+", "");
				}

				// Repeats the cache lookups with get, now off the calling thread, before any
				// database or provider work.
				Bitmap bitmap = avatarCache.get(userId);
				if (bitmap != null)
				{
					return bitmap;
				}
			}

			if (contactId > 0)
			{
				// try load from cache
				Bitmap bitmap = avatarCache.get(String.valueOf(contactId));

				if (bitmap != null)
				{
					return bitmap;
				}
			}

			// try load avatar database
			if (!TextUtils.isEmpty(userId))
			{
				ContentResolver contentResolver = mContext.getContentResolver();
				List<List<String>> avatarAndHash = ChatProviderManager.getAvatarInfo(contentResolver, userId);

				// In row 0, column 0 holds the Base64 image and column 1 the hash, as getHash
				// reads it; any missing level skips this source.
				if (avatarAndHash != null && avatarAndHash.size() > 0 && avatarAndHash.get(0) != null && avatarAndHash.get(0).size() > 0)
				{
					String avatar = avatarAndHash.get(0).get(0);

					if (avatar != null)
					{
						// A string that is not valid Base64 makes decode throw
						// IllegalArgumentException, which is not caught here; a null bitmap moves
						// on to the next source.
						byte[] avatarBytes = Base64.decode(avatar, Base64.NO_WRAP);
						Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromByteArray(avatarBytes, 256, 256);

						if (bitmap != null)
						{
							avatarCache.put(userId, bitmap);
							return bitmap;
						}
					}
				}
			}

			// try load from platform contact photo
			if (contactId > 0)
			{
				Bitmap photo = PlatformUtils.loadContactPhoto(mContext, contactId);

				if (photo != null)
				{
					avatarCache.put(String.valueOf(contactId), photo);
					return photo;
				}
			}

			// cacheOnly stops after the local sources, so no network request is made.
			if (cacheOnly)
			{
				// do not try to request from the server
				return null;
			}

			// User ids are fetched from the server; otherwise the contacts provider is read, which
			// needs both contact permissions.
			if (!TextUtils.isEmpty(userId))
			{
				// try download from the server
				return JabberLayer.getInstance().loadAvatar(userId);
			}
			else
			{
				if (!PermissionUtils.hasPermissions(mContext, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS))
				{
					return null;
				}
				
				if (contactId <= 0)
				{
					// resolve contact id from the phone
					contactId = 0;
					Uri phoneLookupContentFilterUri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
					Uri personUriLookUp = Uri.withAppendedPath(phoneLookupContentFilterUri, Uri.encode(userId));
					String[] projection = new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID };
					Cursor lookupCursor = mContext.getContentResolver().query(personUriLookUp, projection, null, null, null);
					String contactIdStr = null;
					if (lookupCursor != null)
					{
						while (lookupCursor.moveToNext())
						{
							// When several contacts match, the _ID of the last row wins; an id
							// that does not parse leaves contactId at 0.
							contactIdStr = lookupCursor.getString(lookupCursor.getColumnIndexOrThrow(PhoneLookup._ID));
						}
						lookupCursor.close();
					}
					if (!TextUtils.isEmpty(contactIdStr))
					{
						try
						{
							contactId = Integer.parseInt(contactIdStr);
						}
						catch (NumberFormatException ex)
						{

						}
					}
				}

				// now we can load the photo from contacts
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

				// openContactPhotoInputStream returns null when the contact has no photo, which
				// ends in the final null.
				InputStream inputStreamImg = Contacts.openContactPhotoInputStream(mContext.getContentResolver(), contactUri);

				if (inputStreamImg != null)
				{
					Bitmap photo;
					try
					{
						photo = BitmapFactory.decodeStream(inputStreamImg);
					}
					finally
					{
						try
						{
							inputStreamImg.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}

					if (photo != null)
					{
						avatarCache.put(String.valueOf(contactId), photo);
					}

					return photo;
				}
			}

			return null;
		}

		/**
		 * Runs on the main thread, forwards the result through mHandler and then frees this task's
		 * slot in threadHashMap.
		 */
		@Override
		public void onPostExecute(final Bitmap bitmap)
		{
			if (isCancelled())
			{
				return;
			}

			if (mListener != null)
			{
				// Posting defers the callback to a later pass of the handler's Looper instead of
				// running it inside onPostExecute.
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						mListener.onAvatarLoaded(userId, contactId, bitmap);
					}
				});
			}

			synchronized (threadHashMap)
			{
				threadHashMap.remove(String.valueOf(hashCode()));
			}
		}
	}

	// tries to resolve avatar hash using our database.
	public String getHash(String user)
	{
		ContentResolver contentResolver = mContext.getContentResolver();
		List<List<String>> avatarAndHash = ChatProviderManager.getAvatarInfo(contentResolver, user);

		// Returns column 1 only when exactly one row exists; no rows or several rows give null.
		if (avatarAndHash != null && avatarAndHash.size() == 1)
		{
			return avatarAndHash.get(0).get(1);
		}

		return null;
	}

	/**
	 * The cache key is userId with "+" removed unless it is a group chat, as getAvatar reads it. The database row is
	 * always written, with a null image when image is null.
	 */
	public void setAvatar(String userId, byte[] image, String phone, String hash)
	{
		if (TextUtils.isEmpty(userId))
		{
			return;
		}

		ContentResolver contentResolver = mContext.getContentResolver();
		String cacheKey = JabberLayer.getInstance().isGroupChat(userId) ? userId : userId.replace("+", "");

		if (image != null && image.length > 0)
		{
			Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromByteArray(image, 256, 256);
			if (bitmap != null)
			{
				// Put in cache
				avatarCache.put(cacheKey, bitmap);
			}
		}
		else if (avatarCache.get(cacheKey) != null)
		{
			// Avatar is removed
			avatarCache.remove(cacheKey);
		}

		String encodedImage = image != null ? Base64Utils.encode(image) : null;
		ChatProviderManager.setAvatar(contentResolver, userId, encodedImage, phone, hash);
	}

	public void setAvatar(Bitmap bitmap, long friendId)
	{
		ContentResolver contentResolver = mContext.getContentResolver();

		// Column 0 of the friend row is the contact id; a missing row or a null id returns before
		// anything is written.
		List<List<String>> friendInf = ChatProviderManager.getFriendByFriendId(contentResolver, friendId);

		if (friendInf == null || friendInf.isEmpty())
		{
			return;
		}

		List<String> friendDetail = friendInf.get(0);
		if (friendDetail == null)
		{
			return;
		}

		String contactStr = friendDetail.get(0);
		if (contactStr == null)
		{
			return; // we don't know the friend contact id
		}

		// A non-numeric id makes parseLong throw NumberFormatException out of this method.
		long contactId = Long.parseLong(contactStr);

		if (bitmap != null)
		{
			// Put in cache
			avatarCache.put(String.valueOf(contactId), bitmap);
		}

		// Retrieve contact raw content
		Uri rawContactUri = null;
		Cursor cursor = contentResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.CONTACT_ID + " = " + contactId, null, null);
		if (cursor != null)
		{
			// isAfterLast is true on an empty cursor, so a contact with no raw contact leaves
			// rawContactUri null; otherwise the first raw contact is used.
			if (!cursor.isAfterLast())
			{
				cursor.moveToFirst();
				rawContactUri = RawContacts.CONTENT_URI.buildUpon().appendPath(cursor.getLong(0) + "").build();
			}

			cursor.close();
		}

		if (rawContactUri == null)
		{
			return;
		}

		byte[] bytesImage = null;

		if (bitmap != null)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// JPEG at quality 85; with a null bitmap PHOTO is written as null, which clears the
			// stored photo.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
			bytesImage = stream.toByteArray();
		}

		ContentValues values = new ContentValues();

		// -1 means the raw contact has no photo row yet; a found row is updated, otherwise a new
		// one is inserted.
		int photoRow = -1;
		String where = android.provider.ContactsContract.Data.RAW_CONTACT_ID + " == " + ContentUris.parseId(rawContactUri) + " AND " + Data.MIMETYPE + "=='" + Photo.CONTENT_ITEM_TYPE + "'";
		cursor = mContext.getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI, null, where, null, null);
		if (cursor != null)
		{
			int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
			if (cursor.moveToFirst())
			{
				photoRow = cursor.getInt(idIdx);
			}

			cursor.close();
		}

		values.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(rawContactUri));
		values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
		values.put(Photo.PHOTO, bytesImage);
		values.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);

		if (photoRow >= 0)
		{
			mContext.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + " = " + photoRow, null);
		}
		else
		{
			contentResolver.insert(ContactsContract.Data.CONTENT_URI, values);
		}
	}

	public void removeAvatar(String name, String hash)
	{
		ContentResolver contentResolver = mContext.getContentResolver();
		// The name is used as the cache key exactly as given, without the '+' stripping the other
		// methods apply; the row keeps hash but gets a null avatar and phone.
		avatarCache.remove(name);
		ChatProviderManager.setAvatar(contentResolver, name, null, null, hash);
	}
}
