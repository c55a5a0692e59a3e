/*
 * Shows a device contact's photo, name and phone numbers, and lets the user send an invitation by
 * SMS or email. onCreate reads the contact id, creates the cursor Adapter and calls initViews,
 * which fills the static parts and wires the buttons; it then starts a CursorLoader that feeds the
 * contact's phone rows into the adapter. The SMS button stays visible only while the loaded cursor
 * has rows. With one phone or one email, the invite goes straight to inviteBySms or inviteByEmail.
 * With several, a dialog offers a Spinner whose selected position indexes either the adapter
 * cursor or mEmails. Tapping a phone row in the list also invites by SMS.
 */
package com.quametro.ui;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.manager.YabbManager;
import com.quametro.util.ButtonAwesome;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ContactDetails extends CommonActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Phone._ID is included because CursorAdapter requires an "_id" column in its cursor.
	 */
	public static final String[] PHONES_PROJECTION = new String[] {
			Phone._ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL
	};

	/**
	 * Starts with no cursor, and the loader callbacks swap cursors in and out. The same instance
	 * backs both the phone list and the spinner in the SMS dialog.
	 */
	public static class Adapter extends CursorAdapter {

		public Resources mResources;
		public LayoutInflater mInflater;

		public Adapter(Context context) {
			// Flags of 0 turn off automatic requery, since the loader supplies fresh cursors.
			super(context, null, 0);
			mResources = context.getResources();
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Holder holder = (Holder) view.getTag();
			String phone = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER));
			holder.number.setText(phone);
			holder.type.setText(typeToString(context, cursor));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.item_contact_phone, parent, false);
			view.setTag(new Holder(view));
			return view;
		}

		/**
		 * Phone.getTypeLabel is given the string_other text as the label, so a custom-typed number
		 * shows that text; the stored LABEL column is not read here.
		 */
		public final String typeToString(Context context, Cursor cursor) {
			int type = cursor.getInt(cursor.getColumnIndexOrThrow(Phone.TYPE));
			return Phone.getTypeLabel(mResources, type, context.getString(R.string.string_other)).toString();
		}

	}

	public static class Holder {

		public TextView type;
		public TextView number;

		public Holder(View view) {
			type = (TextView) view.findViewById(R.id.phone_type);
			number = (TextView) view.findViewById(R.id.phone_number);
		}

	}

	/**
	 * The spinner's adapter is mAdapter, so the selected position is also a row index in the
	 * adapter's cursor.
	 */
	public class InviteBySmsClickListener implements DialogInterface.OnClickListener {

		public Spinner mSpinner;

		public InviteBySmsClickListener(Spinner spinner) {
			mSpinner = spinner;
		}

		@Override
		public void onClick(DialogInterface dlg, int which) {
			Cursor cursor = mAdapter.getCursor();
			cursor.moveToPosition(mSpinner.getSelectedItemPosition());
			String phone = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER));

			inviteBySms(phone);
		}

	}

	/**
	 * The spinner is built over mEmails, so its selected position indexes that same list.
	 */
	public class InviteByEmailClickListener implements DialogInterface.OnClickListener {

		public Spinner mSpinner;

		public InviteByEmailClickListener(Spinner spinner) {
			mSpinner = spinner;
		}

		@Override
		public void onClick(DialogInterface dlg, int which) {
			String email = mEmails.get(mSpinner.getSelectedItemPosition());

			inviteByEmail(email);
		}

	}

	public Adapter mAdapter;
	/**
	 * Stays -1 when the intent has no "contact-id" extra, and every query below then filters on
	 * -1.
	 */
	public int mContactId;
	public ButtonAwesome mButtonInviteBySms;
	public List<String> mEmails;

	/**
	 * Collects every email data row of the contact, sorted by address ascending, and keeps
	 * duplicates. A null cursor gives an empty list, and try-with-resources closes the cursor.
	 */
	public final List<String> getContactsEmails() {
		Uri emailUru = Email.CONTENT_URI;
		String selection = CommonDataKinds.Email.CONTACT_ID +"=?";
		String[] selectionArgs = new String[] { String.valueOf(mContactId) };
		String sortOrder = Email.DATA + " ASC";
		List<String> res  = new ArrayList<String>();

		try (Cursor cursor = getContentResolver().query(emailUru, null, selection, selectionArgs, sortOrder)) {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String email = cursor.getString(cursor.getColumnIndexOrThrow(Email.DATA));
					res.add(email);
				}
			}
		}

		return res;
	}

	/**
	 * Queries only to learn whether the contact has a Photo data row. It returns null when there
	 * is none, when the cursor is null, or when the query throws.
	 */
	public final Uri getPhotoUri() {
		try {
			Cursor cursor = getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					null,
					ContactsContract.Data.CONTACT_ID + "=" + mContactId + " AND "
							+ ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
							+ "'", null, null);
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
		Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
	    return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	/**
	 * This needs setContentView and mAdapter to be set first, because it attaches mAdapter to the
	 * list. The email query runs synchronously here.
	 */
	public final void initViews() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_custom);
			View v = actionBar.getCustomView();
	        TextView title = v.findViewById(R.id.txtTitle);
	        title.setText(getString(R.string.string_user_details).toUpperCase());
	        Space span = v.findViewById(R.id.span);
	        span.setVisibility(View.VISIBLE);
		}

		CircleImageView avatar = (CircleImageView) findViewById(R.id.avatar);
		ListView listView = (ListView) findViewById(R.id.list);
		TextView name = (TextView) findViewById(R.id.name);
		mButtonInviteBySms = (ButtonAwesome) findViewById(R.id.button_invite_by_sms);
		Button inviteByEmail = (ButtonAwesome) findViewById(R.id.button_invite_by_email);
		name.setText(getIntent().getStringExtra("name"));

		Uri photoUri = getPhotoUri();
		if (photoUri != null) {
			avatar.setImageURI(photoUri);
		} else {
			avatar.setImageResource(R.drawable.empty_avatar);
		}

		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(mPhoneItemClickListener);

		mEmails = getContactsEmails();
		// The email button is hidden when there are no addresses, and its listener is attached
		// only when there is at least one.
		if (mEmails.size() == 0) {
			inviteByEmail.setVisibility(View.GONE);
		} else {
			inviteByEmail.setOnClickListener(mInviteByEmailClickListener);
		}

		// The SMS listener is always attached, and onLoadFinished decides whether the button is
		// visible.
		mButtonInviteBySms.setOnClickListener(mInviteBySmsClickListener);
	}

	public final void inviteByEmail(String email) {
		// The subject and body are URI-encoded, but the address is inserted into the mailto URI as
		// it stands.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + email
				+ "?subject=" + Uri.encode(getString(R.string.string_invitation_yabb))
				+ "&body=" + Uri.encode(getString(R.string.string_ivite_email_long))));
		try {
			startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.string_choose_email_client)));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(this, getResources().getString(R.string.string_fail_invitation), Toast.LENGTH_SHORT).show();
		}
	}

	public final void inviteBySms(String phone) {
		// Keeps only "+" and digits, so "+1 (555) 010-2000" becomes "+15550102000".
		phone = phone.replaceAll("[^+0-9]", "");
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
    // The number goes both in the "address" extra and in the smsto data URI.
    smsIntent.putExtra("address", phone);
		smsIntent.putExtra("sms_body", getResources().getString(R.string.string_using_yabb_messenger));
    smsIntent.setData(Uri.parse("smsto:" + Uri.encode(phone)));
    try {
      startActivity(smsIntent);
    } catch (android.content.ActivityNotFoundException ex) {
      Toast.makeText(this, getResources().getString(R.string.string_fail_invitation), Toast.LENGTH_SHORT).show();
    }

	}

	public OnClickListener mInviteByEmailClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A single address skips the chooser dialog.
			if (mEmails.size() == 1) {
				inviteByEmail(mEmails.get(0));
				return;
			}

			Spinner spinner = new Spinner(ContactDetails.this);
			spinner.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			spinner.setAdapter(new ArrayAdapter<>(ContactDetails.this, android.R.layout.simple_spinner_item, mEmails));

			new AlertDialog.Builder(ContactDetails.this)
					.setPositiveButton(R.string.string_invite, new InviteByEmailClickListener(spinner))
					.setNegativeButton(R.string.string_cancel, null)
					.setTitle(R.string.string_invite_by_email)
					.setView(spinner)
					.show();
		}
	};

	public OnClickListener mInviteBySmsClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A single phone row skips the dialog. The button is shown only when onLoadFinished
			// got a non-empty cursor, so the cursor has a first row here.
			if (mAdapter.getCount() == 1) {
				Cursor cursor = mAdapter.getCursor();
				cursor.moveToFirst();
				String phone = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER));
				inviteBySms(phone);
				return;
			}

			Spinner spinner = new Spinner(ContactDetails.this);
			spinner.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// The spinner shares mAdapter, so its rows are built by the same newView and bindView
			// as the list.
			spinner.setAdapter(mAdapter);
			new AlertDialog.Builder(ContactDetails.this)
					.setPositiveButton(R.string.string_invite, new InviteBySmsClickListener(spinner))
					.setNegativeButton(R.string.string_cancel, null)
					.setTitle(R.string.string_invite_by_sms)
					.setView(spinner)
					.show();
		}
	};

	public AdapterView.OnItemClickListener mPhoneItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Cursor cursor = mAdapter.getCursor();
			// The list has no header row, so the list position is the cursor row.
			cursor.moveToPosition(position);
			String phone = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER));
			inviteBySms(phone);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_details);
		// The key here is "contact-id", not the "contactId" used by ContactDetailActvity.
		mContactId = getIntent().getIntExtra("contact-id", -1);
		mAdapter = new Adapter(this);

		// initViews runs before the loader starts, so the SMS button exists when onLoadFinished
		// changes its visibility.
		initViews();
		// Loader id 0 is the only loader, and initLoader reuses an existing loader with that id.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, Phone.CONTENT_URI, PHONES_PROJECTION,
				Phone.CONTACT_ID + "=?", new String[] { String.valueOf(mContactId) }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor, because the loader owns the cursors it
		// delivers.
		mAdapter.swapCursor(data);
		// A null, closed or empty result hides the SMS button, which keeps the single-phone path
		// in mInviteBySmsClickListener from reading an empty cursor.
		if (data == null || data.isClosed() || data.getCount() == 0) {
			mButtonInviteBySms.setVisibility(View.GONE);
		} else {
			mButtonInviteBySms.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader releases its cursor.
		mAdapter.swapCursor(null);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
		}
		// Returns true for every menu item, including ones not handled here.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The tracker may be null, and this screen reports its own name, distinct from
		// ContactDetailActvity's.
		FirebaseAnalytics mTracker = YabbManager.getTracker();
		if (mTracker != null) {
			mTracker.setCurrentScreen(this, "Contact Detail (invite) Screen", null);
		}
	}
}
