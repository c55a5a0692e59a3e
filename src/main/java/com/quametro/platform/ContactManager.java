/*
 * Keeps an in-memory copy of the device address book, saves it to two Kryo cache files, and turns
 * changes in the address book into lists of contacts to sync. gotContactBookInfo holds contacts
 * keyed by contact id, and versionInfo holds each id's last-updated timestamp.
 * isContactBookChanged compares current timestamps with versionInfo to fill updatedContact and
 * deletedContact. syncContactbook uses those lists to rebuild changed entries and return the
 * changed contacts. A friends list can be written to the app's own friends table and used to build
 * a contact list with friends removed. Shared static state is guarded by mObject, and file access
 * by the class lock.
 */
package com.quametro.platform;

import android.Manifest;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.SparseArray;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.quametro.api.ApiUtils;
import com.quametro.api.SyncableContact;
import com.quametro.api.domain.Friend;
import com.quametro.api.domain.ImportData;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.InternalDatabaseHelper;
import com.quametro.ui.ContactPreviewActivity;
import com.quametro.util.PermissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Has only static members, so every caller shares one cache and one pair of change lists; methods
 * that change them take mObject first and then, through the load and save helpers, the class lock.
 */
public class ContactManager {

	/**
	 * Address-book cache keyed by contact id; null means not yet loaded, and an empty array means
	 * loaded with no contacts.
	 */
	public static SparseArray<SyncableContact> gotContactBookInfo;

	/**
	 * Built lazily, or rebuilt by makeContactInfosWithoutFriends; it is not cleared when
	 * gotContactBookInfo changes.
	 */
	public static ArrayList<SyncableContact> contactBookInfoWithoutFriends;

	/**
	 * Contact id to last-updated timestamp string, as seen at the last isContactBookChanged call;
	 * persisted in contactbook2.cache.
	 */
	public static SparseArray<String> versionInfo = new SparseArray<>();

	/**
	 * Ids that were in versionInfo but are gone from the provider; filled by isContactBookChanged
	 * and used up by syncContactbook.
	 */
	public static List<Integer> deletedContact = new ArrayList<>();

	/**
	 * Ids that are new or have a changed timestamp, plus any forced id; filled by
	 * isContactBookChanged.
	 */
	public static List<Integer> updatedContact = new ArrayList<>();

	/**
	 * Contact id to report as updated on the next isContactBookChanged call whatever its timestamp
	 * says; -1 means none, and it is reset there after use.
	 */
	public static int forceUpdatedContactId = -1;

	/**
	 * Guards the static caches and change lists; deleteContactBookCacheInfo locks it before the
	 * class lock, in the same order used when syncContactbook reaches the class-locked file
	 * helpers.
	 */
	public static final Object mObject = new Object();

	/**
	 * With leaveData true, only the in-memory cache is dropped and the next read reloads from the
	 * files; with false, both cache files are deleted as well, so the next syncContactbook starts
	 * from scratch.
	 */
	public static void deleteContactBookCacheInfo(Context context, boolean leaveData) {
		synchronized (mObject) {
			synchronized (ContactManager.class) {
				String filename1 = context.getFilesDir() + "/contactbook1.cache";
				String filename2 = context.getFilesDir() + "/contactbook2.cache";
				// Delete failures are swallowed; a file that stays behind is read again by
				// loadContactBookInfoFromFile.
				if (!leaveData) {
					try {
						File file = new File(filename1);
						file.delete();
						file = new File(filename2);
						file.delete();
					} catch (Exception e) {
					}
				}
				// contactBookInfoWithoutFriends is left as it was.
				ContactManager.gotContactBookInfo = null;
				ContactManager.versionInfo.clear();
			}
		}
	}

	/**
	 * Returns a new list on each call, so callers may change it without touching the cache; the
	 * contact objects themselves are shared.
	 */
	public static ArrayList<SyncableContact> getContactBookInfo(Context context) {
		synchronized (mObject) {
			if (ContactManager.gotContactBookInfo == null)
				ContactManager.loadContactBookInfoFromFile(context);
			ArrayList<SyncableContact> contacts = new ArrayList<>();
			if (ContactManager.gotContactBookInfo != null && ContactManager.gotContactBookInfo.size() > 0) {
				for (int id = 0; id < ContactManager.gotContactBookInfo.size(); id++) {
					int key = ContactManager.gotContactBookInfo.keyAt(id);
					SyncableContact contact_book = ContactManager.gotContactBookInfo.get(key);
					// Contacts that have only emails are left out of this list.
					if (contact_book.phones.size() > 0) {
						contacts.add(contact_book);
					}
				}
			}
			return contacts;
		}
	}

	/**
	 * The null check runs outside the lock, so a list built once is returned again without
	 * locking. Unlike getContactBookInfo, it includes contacts without phones and is not sorted
	 * unless makeContactInfosWithoutFriends built it.
	 */
	public static ArrayList<SyncableContact> getContactBookInfoWithoutFriends(Context context) {
		if (ContactManager.contactBookInfoWithoutFriends == null) {
			synchronized (mObject) {
				if (ContactManager.gotContactBookInfo == null) {
					ContactManager.loadContactBookInfoFromFile(context);
				}
				// If loading failed, the field stays null and null is returned.
				if (ContactManager.gotContactBookInfo != null) {
					ArrayList<SyncableContact> contacts = new ArrayList<>();
					for (int id = 0; id < ContactManager.gotContactBookInfo.size(); id++) {
						int key = ContactManager.gotContactBookInfo.keyAt(id);
						contacts.add(ContactManager.gotContactBookInfo.get(key));
					}
					ContactManager.contactBookInfoWithoutFriends = contacts;
				}
			}
		}
		return ContactManager.contactBookInfoWithoutFriends;
	}

	/**
	 * Rebuilds gotContactBookInfo from three provider queries: contacts first, then phone rows and
	 * email rows joined to them by CONTACT_ID. It takes no lock itself, and syncContactbook calls
	 * it while holding mObject. Without permission the cache is left empty, not null.
	 */
	public static void getFreshContactInfo(Context context, ContentResolver contentResovler) {

		if (ContactManager.gotContactBookInfo == null) {
			ContactManager.gotContactBookInfo = new SparseArray<>();
		} else {
			ContactManager.gotContactBookInfo.clear();
		}

		if (PermissionUtils.hasPermissions(context, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			String[] projection = new String[] {
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME
			};
			Cursor people = contentResovler.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
			if (people != null) {
				// A zero count skips the loop, because moveToFirst would fail on an empty cursor.
				if (people.getCount() > 0) {
					people.moveToFirst();
					do {
						try {
							// Each row is read in its own try, so one bad row is skipped and the
							// loop still goes on.
							int cursor_id = people.getInt(people.getColumnIndex("_id"));
							String cursor_displayName = people.getString(people.getColumnIndex("display_name"));
							ArrayList<String> cursor_phones = new ArrayList<>();
							ArrayList<Integer> cursor_types = new ArrayList<>();
							ArrayList<String> cursor_emails = new ArrayList<>();
							// Phone, type and email lists start empty and are filled by the next
							// two queries, so this query must run first.
							SyncableContact contact_book = new SyncableContact(cursor_id, cursor_displayName, cursor_phones, cursor_types, cursor_emails);
							ContactManager.gotContactBookInfo.put(cursor_id, contact_book);
						} catch (Exception e) {
						}
					} while (people.moveToNext());
				}
				people.close();
			}

			String[] projectionPhone = new String[] {
					Phone.CONTACT_ID,
					Phone.NUMBER,
					Phone.TYPE
			};
			Cursor phones = contentResovler.query(Phone.CONTENT_URI, projectionPhone, null, null, null);
			if (phones != null) {
				if (phones.getCount() > 0) {
					phones.moveToFirst();
					do {
						try {
							int id = phones.getInt(phones.getColumnIndex(Phone.CONTACT_ID));
							String phone = phones.getString(phones.getColumnIndex(Phone.NUMBER));
							int type = phones.getInt(phones.getColumnIndex(Phone.TYPE));
							// In a do-while, continue jumps to the moveToNext condition, so
							// skipped rows still move the cursor on.
							if (phone == null || phone.isEmpty()) {
								continue;
							}
							// Spaces are removed before normalizing, so the stored form matches
							// what friend phones are compared against in
							// makeContactInfosWithoutFriends.
							phone = ApiUtils.normalizePhone(phone.replace(" ", ""));
							SyncableContact contact_book = ContactManager.gotContactBookInfo.get(id);
							// Phone rows whose contact id was not found by the first query are
							// dropped.
							if (contact_book != null) {
								contact_book.phones.add(phone);
								// types is kept parallel to phones: the same index holds the
								// provider TYPE of that number.
								contact_book.types.add(type);
								ContactManager.gotContactBookInfo.put(id, contact_book);
							}
						} catch (Exception e) {
						}
					} while (phones.moveToNext());
				}
				phones.close();
			}

			String[] projectionEmail = new String[] {
					Email.CONTACT_ID,
					Email.ADDRESS
			};
			Cursor emails = contentResovler.query(Email.CONTENT_URI, projectionEmail, null, null, null);
			if (emails != null) {
				if (emails.getCount() > 0) {
					emails.moveToFirst();
					do {
						try {
							int id = emails.getInt(emails.getColumnIndex(Email.CONTACT_ID));
							String email = emails.getString(emails.getColumnIndex(Email.ADDRESS));
							if (email == null || email.isEmpty()) {
								continue;
							}
							// Emails are added without normalizing and without a type list.
							SyncableContact contact_book = ContactManager.gotContactBookInfo.get(id);
							if (contact_book != null) {
								contact_book.emails.add(email);
								ContactManager.gotContactBookInfo.put(id, contact_book);
							}
						} catch (Exception e) {
						}
					} while (emails.moveToNext());
				}
				emails.close();
			}

		}
	}

	/**
	 * Returns the contact's photo directory URI only if the contact has at least one Data row with
	 * the photo MIME type; otherwise, and on missing permission or a query error, it returns null.
	 */
	public static Uri getPhotoUri(Context context, int contactId) {
		if (!PermissionUtils.hasPermissions(context, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			return null;
		}
		try {
			ContentResolver contentResolver = context.getContentResolver();
			// The filter is built by string concatenation; contactId is an int, so only digits
			// enter the SQL.
			Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
					ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND "                 
							+ ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					cursor.close();
					return null; // no photo
				}
			} else {
				return null; // error in cursor process
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// The URI has the form contacts/<id>/photo, which the platform resolves to the stored
		// thumbnail.
		Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	/**
	 * Uses PhoneLookup, which lets the provider do its own number matching, so formatting
	 * differences in the given phone need not block a match.
	 */
	public static boolean hasContactWithPhone(Context context, String phone) {
		if (!PermissionUtils.hasPermissions(context, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			return false;
		}
		boolean hasContact = false;
		Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(personUri, new String[] { ContactsContract.Data.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				hasContact = true;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return hasContact;
	}

	/**
	 * Takes one snapshot of id to last-updated timestamp for every contact and diffs it against
	 * versionInfo. Example: versionInfo {1:"100", 2:"200"} and provider {1:"100", 2:"250",
	 * 3:"300"} give updatedContact [2, 3] and deletedContact []; with provider {1:"100"} only,
	 * deletedContact is [2]. The snapshot then replaces versionInfo, so a second call with no
	 * edits returns false.
	 */
	public static boolean isContactBookChanged(Context context) {
		if (!PermissionUtils.hasPermissions(context, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			return false;
		}
		synchronized (mObject) {
			ContentResolver contentResovler = context.getContentResolver();
			SparseArray<String> registeredVersion = new SparseArray<>();
			// Loads the cache when needed so that versionInfo is filled from contactbook2.cache
			// before the diff; otherwise every contact would look new.
			if (ContactManager.gotContactBookInfo == null) {
				ContactManager.loadContactBookInfoFromFile(context);
			}
			String[] columns = new String[] {
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP
			};
			// Both lists are reset on each call, so any result not yet used by syncContactbook is
			// lost.
			ContactManager.deletedContact.clear();
			ContactManager.updatedContact.clear();
			try {
				// If the query fails, registeredVersion stays empty; then every saved id is
				// reported as deleted and versionInfo becomes empty.
				Cursor people = contentResovler.query(ContactsContract.Contacts.CONTENT_URI, columns, null, null, ContactsContract.Contacts._ID);
				if (people != null) {
					people.moveToFirst();
					while (!people.isAfterLast()) {
						registeredVersion.put(people.getInt(people.getColumnIndex(ContactsContract.Contacts._ID)),
								people.getString(people.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)));
						people.moveToNext();
					}
					people.close();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			try {
				for (int i = 0; i < registeredVersion.size(); i++) {
					int key = registeredVersion.keyAt(i);
					// An id with no saved version counts as updated; on a first run every contact
					// is reported this way.
					if (ContactManager.versionInfo.get(key) == null) {
						ContactManager.updatedContact.add(key);
					} else if (!registeredVersion.get(key).equals(ContactManager.versionInfo.get(key))) {
						ContactManager.updatedContact.add(key);
					}
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			try {
				for (int j = 0; j < ContactManager.versionInfo.size(); j++) {
					int key = ContactManager.versionInfo.keyAt(j);
					if (registeredVersion.get(key) == null) {
						ContactManager.deletedContact.add(key);
					}
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// The snapshot is saved here even when the comparisons above threw, so entries not
			// reached in that pass are not reported again.
			ContactManager.versionInfo = registeredVersion;
			if (ContactManager.forceUpdatedContactId >= 0) {
				try {
					boolean isHit = false;
					// The forced id is added only if it is not already listed, so it appears once.
					for (Integer value : ContactManager.updatedContact) {
						if (value.equals(ContactManager.forceUpdatedContactId)) {
							isHit = true;
							break;
						}
					}
					if (!isHit) {
						ContactManager.updatedContact.add(ContactManager.forceUpdatedContactId);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			ContactManager.forceUpdatedContactId = -1;
			if (!ContactManager.deletedContact.isEmpty() || !ContactManager.updatedContact.isEmpty()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Reads (id, contact) pairs from contactbook1.cache into gotContactBookInfo and (id,
	 * timestamp) pairs from contactbook2.cache into versionInfo. Each file is read until a read
	 * fails, which ends the pairs. A missing contacts file leaves gotContactBookInfo null, which
	 * tells callers to rebuild from the provider.
	 */
	public static void loadContactBookInfoFromFile(Context context) {
		synchronized (ContactManager.class) {

			String filename1 = context.getFilesDir() + "/contactbook1.cache";
			String filename2 = context.getFilesDir() + "/contactbook2.cache";
			Kryo kryo = new Kryo();
			Input input;
			try {
				input = new Input(new FileInputStream(filename1));
				// The cache is reset only after the file opens, so a missing file does not clear
				// an existing cache before it is set to null below.
				if (ContactManager.gotContactBookInfo == null) {
					ContactManager.gotContactBookInfo = new SparseArray<>();
				} else {
					ContactManager.gotContactBookInfo.clear();
				}
				while (true) {
					Integer key = null;
					try {
						// A failed key read, including end of input, gives null and ends the loop.
						key = kryo.readObject(input, Integer.class);
					} catch (Exception e) {
					}
					if (key != null) {
						SyncableContact contact_book = null;
						try {
							contact_book = kryo.readObject(input, SyncableContact.class);
						} catch (Exception e) {
							e.printStackTrace();
							String msg = e.getMessage();
							if (!TextUtils.isEmpty(msg)) {
								// This failure makes the whole cache null and returns early, so
								// the versions file is not read and versionInfo keeps whatever it
								// held.
								if (msg.contains("java.lang.IllegalArgumentException")) {
									ContactManager.gotContactBookInfo = null;
									input.close();
									return;
								}
							}
						}
						// A contact that failed to read for any other reason also ends the loop,
						// keeping the pairs read so far.
						if (contact_book != null) {
							ContactManager.gotContactBookInfo.put(key, contact_book);
							continue;
						}
					}
					input.close();
					break;
				}
			} catch (Exception e) {
				ContactManager.gotContactBookInfo = null;
			}
			try {
				input = new Input(new FileInputStream(filename2));
				// versionInfo is cleared only once the versions file has opened; a missing file
				// clears it in the catch below.
				ContactManager.versionInfo.clear();
				while (true) {
					Integer key = null;
					try {
						key = kryo.readObject(input, Integer.class);
					} catch (Exception e) {
					}
					if (key != null) {
						String value = null;
						try {
							value = kryo.readObject(input, String.class);
						} catch (Exception e) {
						}
						if (value != null) {
							ContactManager.versionInfo.put(key, value);
							continue;
						}
					}
					input.close();
					break;
				}
			} catch (Exception e) {
				ContactManager.versionInfo.clear();
			}
		}
	}

	/**
	 * Column list for lookupContactDisplayName; index 0 is the display name.
	 */
	public interface DisplayNameQuery {
		String[] PROJECTION = {
				ContactsContract.Contacts.DISPLAY_NAME
		};
	}
	/**
	 * Returns the display name of the first PhoneLookup match for the number, or null if there is
	 * none or permission is missing.
	 */
	public static String lookupContactDisplayName(Context context, String number) {
		if (!PermissionUtils.hasPermissions(context, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			return null;
		}
		String displayName = null;
		Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		ContentResolver contentResovler = context.getContentResolver();
		Cursor cursor = contentResovler.query(personUri, DisplayNameQuery.PROJECTION, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					displayName = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		return displayName;
	}

	/**
	 * Column list for lookupContactId; index 0 is the contact id.
	 */
	public interface ContactIdQuery {
		String[] PROJECTION = {
				ContactsContract.Contacts._ID
		};
	}
	/**
	 * Returns the id of the first PhoneLookup match, or 0 when there is no match or no permission.
	 */
	public static long lookupContactId(Context context, String number) {
		if (!PermissionUtils.hasPermissions(context, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			return 0;
		}
		long contactId = 0;
		Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		ContentResolver contentResovler = context.getContentResolver();
		Cursor cursor = contentResovler.query(personUri, ContactIdQuery.PROJECTION, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					contactId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return contactId;
	}

	/**
	 * Builds contactBookInfoWithoutFriends from the cache minus every contact with a phone string
	 * equal to any friend's phone, sorted by name. Example: a cache {5:[A], 7:[B,C]} and friends
	 * with phones [C] leave only contact 5. The match is exact string equality, so a friend phone
	 * must be in the same normalized form as the cached ones.
	 */
	public static void makeContactInfosWithoutFriends(Context context, Friend[] friends) {
		ArrayList<SyncableContact> contacts = new ArrayList<>();
		synchronized (mObject) {
			if (ContactManager.gotContactBookInfo == null) {
				ContactManager.loadContactBookInfoFromFile(context);
			}
			if (ContactManager.gotContactBookInfo != null) {
				// The loop reads the original and removes from the clone, so removals do not shift
				// the index being walked.
				SparseArray<SyncableContact> clone = ContactManager.gotContactBookInfo.clone();
				// With no friends, the clone is copied as it stands; the list is still replaced
				// and sorted.
				if (friends.length > 0) {
					for (int i = 0; i < ContactManager.gotContactBookInfo.size(); ++i) {
						int id = ContactManager.gotContactBookInfo.keyAt(i);
						SyncableContact contactBook = ContactManager.gotContactBookInfo.get(id);
						if (contactBook.phones != null) {
							if (contactBook.phones.size() > 0) {
								for (Friend friend : friends) {
									if (contactBook.phones.contains(friend.phone)) {
										clone.remove(id);
										break;
									}
								}
							}
						}
					}
				}
				for (int i = 0; i < clone.size(); ++i) {
					contacts.add(clone.get(clone.keyAt(i)));
				}
				ContactManager.contactBookInfoWithoutFriends = contacts;
				Collections.sort(ContactManager.contactBookInfoWithoutFriends, SyncableContact.Comparators.NAME);
			}
		}
	}

	/**
	 * Turns the server's friend list into SyncableContact rows, fills the friends table through
	 * syncPlatformContacts, then rebuilds the list without friends. Each friend's name comes from
	 * the matching device contact if one is found, else the server name, else the userid.
	 */
	public static void makeFriendTable(Context context, ImportData data) {
		try {
			long id;
			String name, phone;
			Collection<SyncableContact> friends = new ArrayList<>();
			for (Friend f : data.data.friends) {
				phone = f.phone;
				name = lookupContactDisplayName(context, phone);
				id = lookupContactId(context, phone);
				// The contact id of a friend with no device contact is stored as 0.
				if (id <= 0) {
					id = 0;
				}
				if (name == null || name.length() == 0) {
					name = f.name;
				}
				if (TextUtils.isEmpty(name)) {
					name = f.userid;
				}
				List<String> phones = new ArrayList<>();
				phones.add(phone);
				List<Integer> phoneTypes = new ArrayList<>();
				// Each friend row carries exactly one phone, with type value 2 paired to it so
				// that phones and types stay the same length.
				phoneTypes.add(2);
				
				// The long id is cast to int to fit the SyncableContact constructor.
				SyncableContact contact = new SyncableContact((int) id, name, phones, phoneTypes);
				friends.add(contact);
			}
			ContactManager.syncPlatformContacts(context, friends);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs even if building the table failed, since it uses the server friends directly and
		// not the table.
		ContactManager.makeContactInfosWithoutFriends(context, data.data.friends);
	}

	/**
	 * Holds the class lock, which loadContactBookInfoFromFile also uses, so a load never sees a
	 * half-written file from this method. Writes alternate id and object records in the order the
	 * loader reads them.
	 */
	public static synchronized void saveContactBookInfoToFile(Context context) {
		String filename1 = context.getFilesDir() + "/contactbook1.cache";
		String filename2 = context.getFilesDir() + "/contactbook2.cache";
		try {
			Kryo kryo = new Kryo();
			Output output;
			// With an empty or null cache, contactbook1.cache is left as it was, while the
			// versions file below is always rewritten.
			if (ContactManager.gotContactBookInfo != null && ContactManager.gotContactBookInfo.size() > 0) {
				output = new Output(new FileOutputStream(filename1));
				for (int i = 0; i < ContactManager.gotContactBookInfo.size(); i++) {
					int id = ContactManager.gotContactBookInfo.keyAt(i);
					SyncableContact contact_book = ContactManager.gotContactBookInfo.get(id);
					// A pair that fails to write is skipped with a stack trace, but any bytes
					// already written stay in the stream.
					if (contact_book == null) {
						continue;
					}
					try {
						kryo.writeObject(output, id);
						kryo.writeObject(output, contact_book);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				output.close();
			}

			output = new Output(new FileOutputStream(filename2));
			for (int i = 0; i < ContactManager.versionInfo.size(); i++) {
				int id = ContactManager.versionInfo.keyAt(i);
				String value = ContactManager.versionInfo.get(id);
				if (value == null) {
					continue;
				}
				kryo.writeObject(output, id);
				kryo.writeObject(output, value);
			}
			output.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Returns the contacts to send for a sync. Deleted contacts have phones set to null and their
	 * old numbers in deletePhones; updated contacts are rebuilt from the provider, with
	 * deletePhones set to numbers that are gone. On the first run with no saved cache, every
	 * contact is returned and no deletions are reported. Without permission an empty collection is
	 * returned.
	 */
	public static Collection<SyncableContact> syncContactbook(Context context) {

		Collection<SyncableContact> out = new ArrayList<>();

		if (!PermissionUtils.hasPermissions(context, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			return out;
		}

		synchronized (mObject) {
			ContentResolver contentResovler = context.getContentResolver();
			if (ContactManager.gotContactBookInfo == null) {
				loadContactBookInfoFromFile(context);
				// No file either: build the cache fresh, record all versions with
				// isContactBookChanged, save both files, and return everything.
				if (ContactManager.gotContactBookInfo == null) {
					getFreshContactInfo(context, contentResovler);
					// Clearing first is not enough on its own, because isContactBookChanged fills
					// the lists again; they are only cleared at the end after a later call.
					ContactManager.deletedContact.clear();
					ContactManager.updatedContact.clear();
					isContactBookChanged(context);
					saveContactBookInfoToFile(context);
					Collection<SyncableContact> data = new ArrayList<>();
					if (ContactManager.gotContactBookInfo != null && ContactManager.gotContactBookInfo.size() > 0) {
						for (int i = 0; i < ContactManager.gotContactBookInfo.size(); i++) {
							int key = ContactManager.gotContactBookInfo.keyAt(i);
							SyncableContact contact_book = ContactManager.gotContactBookInfo.get(key);
							data.add(contact_book);
						}
					}
					return data;
				} else {
					// If the cache is already in memory, this call is skipped and the lists filled
					// by the last isContactBookChanged call are used.
					isContactBookChanged(context);
				}
			}

			// A deleted contact is sent with deletePhones set to its last known numbers and phones
			// set to null.
			for (Integer value : ContactManager.deletedContact) {
				SyncableContact contact_book = ContactManager.gotContactBookInfo.get(value);
				if (contact_book != null) {
					if (contact_book.phones != null) {
						contact_book.deletePhones = contact_book.phones;
					}
					contact_book.phones = null;
					out.add(contact_book);
				}
				ContactManager.gotContactBookInfo.remove(value);
			}

			// Keeps the old entries of updated contacts so that removed numbers can be worked out
			// after the rebuild.
			SparseArray<SyncableContact> otherCache = new SparseArray<>();
			for (Integer value : ContactManager.updatedContact) {
				SyncableContact contact_book = ContactManager.gotContactBookInfo.get(value);
				if (contact_book != null) {
					otherCache.put(value, contact_book);
				}
				ContactManager.gotContactBookInfo.remove(value);
			}

			for (Integer value : ContactManager.updatedContact) {
				List<String> phoneList = new ArrayList<>();
				List<Integer> typeList = new ArrayList<>();
				List<String> emailList = new ArrayList<>();
				String display_name = "";

				String contactID = value.toString();

				// Each updated id is queried one by one with its own contact, email and phone
				// queries.
				Cursor people = contentResovler.query(ContactsContract.Contacts.CONTENT_URI,
						new String[] {
								ContactsContract.Contacts._ID,
								ContactsContract.Contacts.DISPLAY_NAME,
								ContactsContract.Contacts.HAS_PHONE_NUMBER
						},
						ContactsContract.Contacts._ID + " = ?",
						new String[] { contactID }, null);
				if (people != null) {
					if (people.getCount() > 0) {
						people.moveToFirst();

						display_name = people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						String contact_id = people
								.getString(people.getColumnIndex(ContactsContract.Contacts._ID));

						// emails
						Cursor emails = contentResovler.query(Email.CONTENT_URI,
								new String[] {
										Email.CONTACT_ID,
										Email.ADDRESS
								},
								Email.CONTACT_ID + " = " + contact_id,
								null, null);
						while (emails != null && emails.moveToNext()) {
							String email_this = emails.getString(emails.getColumnIndex(Email.ADDRESS));
							if (TextUtils.isEmpty(email_this) == false) {
								emailList.add(email_this);
							}
						}
						if (emails != null) {
							emails.close();
						}

						// The phone query runs only when HAS_PHONE_NUMBER is above zero.
						if (Integer.parseInt(people.getString(people.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
							Cursor phones = contentResovler.query(
									Phone.CONTENT_URI,
									new String[] {
											Phone.CONTACT_ID,
											Phone.NUMBER,
											Phone.TYPE
									},
									Phone.CONTACT_ID + " = ?",
									new String[] { contact_id }, null);
							while (phones != null && phones.moveToNext()) {
								String phone_this = phones.getString(phones.getColumnIndex(Phone.NUMBER));
								if (TextUtils.isEmpty(phone_this) == false) {
									// These numbers go through normalizePhone without the space
									// removal used in getFreshContactInfo.
									phone_this = ApiUtils.normalizePhone(phone_this);
									phoneList.add(phone_this);
									int type_this = phones.getInt(phones.getColumnIndex(Phone.TYPE));
									typeList.add(type_this);
								}
							}
							if (phones != null) {
								phones.close();
							}
						}
					}
					people.close();
					SyncableContact contact_book = new SyncableContact(
							value, display_name, phoneList, typeList, emailList);
					// A contact with neither phones nor emails is not put back in the cache and is
					// not sent, so it drops out of the cache.
					if (ContactManager.gotContactBookInfo != null && (phoneList.size() != 0 || emailList.size() != 0)) {
						ContactManager.gotContactBookInfo.put(value, contact_book);
						SyncableContact oldContact = otherCache.get(value);
						if (oldContact != null) {
							// Old phones minus current phones. Example: old [A, B] and new [B, C]
							// give deletePhones [A]. This works on the old contact's own list,
							// which has already left the cache.
							contact_book.deletePhones = oldContact.phones;
							for (String key : contact_book.phones) {
								contact_book.deletePhones.remove(key);
							}
						}
						out.add(contact_book);
					}
				}
			}
			// After any deletion both files are removed and then written again from the cache. If
			// the cache is now empty, nothing is written back and the next load rebuilds from
			// scratch.
			if (ContactManager.deletedContact.size() > 0 || ContactManager.updatedContact.size() > 0) {
				if (ContactManager.deletedContact.size() > 0) {
					String filename1 = context.getFilesDir() + "/contactbook1.cache";
					String filename2 = context.getFilesDir() + "/contactbook2.cache";
					try {
						File file = new File(filename1);
						file.delete();
						file = new File(filename2);
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (ContactManager.gotContactBookInfo != null && ContactManager.gotContactBookInfo.size() > 0) {
					saveContactBookInfoToFile(context);
				}
			}
			// Clearing the lists here keeps the same change from being returned again by a later
			// call.
			updatedContact.clear();
			deletedContact.clear();
		}
		return out;
	}

	/**
	 * Replaces the whole friends table: it deletes every row through the content provider, then
	 * bulk-inserts one row per friend in a single transaction on the internal database. Then it
	 * tells ChatProviderManager to preload friends.
	 */
	@SuppressWarnings("deprecation")
	public static void syncPlatformContacts(Context context, Collection<SyncableContact> friends) {
		if (!PermissionUtils.hasPermissions(context, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			return;
		}

		synchronized (mObject) {
			ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("com.quametro.provider");
			SQLiteDatabase db = new InternalDatabaseHelper(context).getWritableDatabase();
			// InsertHelper is deprecated, hence the annotation; it compiles one insert and rebinds
			// it for each row.
			DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(db, "friends");
			try {
				client.delete(ChatContract.Friends.CONTENT_URI, null, null);

				String phones;

				final Locale current = Locale.getDefault();

				final int colContactId = inserter.getColumnIndex("contact_id");
				final int colName = inserter.getColumnIndex("display_name");
				final int colLookupKey = inserter.getColumnIndex("lookup_key");
				final int colPhone = inserter.getColumnIndex("phone");
				final int colUserId = inserter.getColumnIndex("userid");
				final int colRawPhone = inserter.getColumnIndex("raw_phone");
				final int colBlocked = inserter.getColumnIndex("blocked");
				final int colFriend = inserter.getColumnIndex("friend");

				db.beginTransaction();
				for (SyncableContact friend : friends) {
					// A friend with several phones is stored as one comma-joined string in both
					// phone columns.
					phones = TextUtils.join(",", friend.phones);
					// userid is the joined phones with every plus sign removed, for example
					// "+15550100" becomes "15550100".
					String systemid = phones.replace("+","");
					inserter.prepareForInsert();
					try {
						inserter.bind(colContactId, friend.contactId);
						inserter.bind(colName, friend.name);
						// lookup_key is the upper-cased name in the device's default locale.
						inserter.bind(colLookupKey, friend.name.toUpperCase(current));
						inserter.bind(colPhone, phones);
						inserter.bind(colUserId, systemid);
						inserter.bind(colRawPhone, phones);
						inserter.bind(colBlocked, 0);
						inserter.bind(colFriend, 1);
						
						
						// A row that fails to bind or insert is logged and skipped, and the
						// transaction still goes on.
						inserter.execute();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
				// Reached only if the whole loop ran; if an exception skips it, endTransaction in
				// finally rolls back every insert.
				db.setTransactionSuccessful();

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				inserter.close();
				db.endTransaction();
				db.close();
				if (client != null)
					client.release();
			}
			// Runs even after a failed table rebuild.
			ChatProviderManager.preloadFriends(context);
		}
	}

	/**
	 * Adds each given number and email as Data rows under the raw contact insertPos, in one batch
	 * sent to the contacts provider. If the batch succeeds, insertPos is saved as
	 * forceUpdatedContactId so that the next change check reports it as updated.
	 */
	public static void addNumber(Context context, int insertPos, ArrayList<ContactPreviewActivity.PHONE_NUMBER> numbers, ArrayList<String> addresses) {
		if (!PermissionUtils.hasPermissions(context, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			return;
		}

		ContentResolver resolver = context.getContentResolver();
		ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

		for (ContactPreviewActivity.PHONE_NUMBER number : numbers) {
			operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, insertPos)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number.number)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, number.type)
					.build());

		}

		for (String address : addresses) {
			operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, insertPos)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, address)
					.build());
		}

		try {
			// applyBatch applies the operations in list order; a failure is logged, and the forced
			// id is not set.
			resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
			forceUpdatedContactId = insertPos;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Single-number form: adds one phone row of type TYPE_OTHER to raw contact insertPos and marks
	 * it for the next change check on success.
	 */
	public static void addNumber(Context context, int insertPos, String number) {
		if (!PermissionUtils.hasPermissions(context, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			return;
		}
		
		ContentResolver resolver = context.getContentResolver();
		ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

		operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, insertPos)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
				.build());

		try {
			resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
			forceUpdatedContactId = insertPos;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}
}
