/*
 * Shows a preview of one contact as a sectioned list of name, phone numbers and email addresses,
 * read either from the device contacts by the contact_id extra or by parsing the xml_data extra.
 * onCreate picks the source, and getPhoneNumbers and getContactsEmails fill both the list rows and
 * the phoneInfo and emailInfo fields. makeContactInfoXML turns those fields into the same
 * contact_info XML that getPhoneEmailInfos reads back. In send mode a menu item returns the name
 * and XML to the caller. When the contact is creatable, two buttons either open the system insert
 * screen through addNumber, or pick an existing contact and pass the parsed data to ContactManager
 * in onActivityResult.
 */
package com.quametro.ui;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.manager.YabbManager;
import com.quametro.platform.ContactManager;
import com.quametro.services.PostService;
import com.quametro.ui.list.SectionList.EntryAdapter;
import com.quametro.ui.list.SectionList.EntryItem;
import com.quametro.ui.list.SectionList.Item;
import com.quametro.ui.list.SectionList.SectionItem;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.PermissionUtils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContactPreviewActivity extends CommonActionBarActivity {

	/**
	 * Columns fetched for each phone row in getPhoneNumbers; typeToString reads DATA2, which is
	 * the same column that Phone.TYPE names.
	 */
	public static final String[] PHONES_PROJECTION = new String[] {
		Phone._ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL };

	/**
	 * Device contact id from the contact_id extra; it is -1 when the extra is absent, and only
	 * values above zero make onCreate read the device contacts.
	 */
	public int contactId;
	public String contactName;
	/**
	 * Both are set from intent extras in onCreate: the first shows the create and add buttons, and
	 * the second adds the send menu item (the title bar spacer is shown only when it is off).
	 */
	public boolean isContactCreatable = false;
	public boolean isSendMode = false;
	/**
	 * Contact as contact_info XML from the xml_data extra; the create and add buttons parse it
	 * again on each press instead of using the list fields.
	 */
	public String xmlData;
	
	/**
	 * Filled only from device contacts by getPhoneNumbers and getContactsEmails, and turned into
	 * XML by makeContactInfoXML for the send result.
	 */
	public ArrayList<PHONE_NUMBER> phoneInfo;
	public ArrayList<String> emailInfo;
	
	/**
	 * One phone entry: a ContactsContract phone type code and the number as text.
	 */
	public static class PHONE_NUMBER
	{
		public int type;
		public String number;
	}
	
	public ContactPreviewActivity()
	{
		super();
		phoneInfo = new ArrayList<>();
		emailInfo = new ArrayList<>();
	}
	
	/**
	 * Create button: builds the system insert screen from xmlData, whatever the list currently
	 * shows.
	 */
	public OnClickListener createListener = v -> addNumber(ContactPreviewActivity.this, xmlData);
	
	/**
	 * Add button: opens the contact picker; the result returns to onActivityResult under request
	 * code 8.
	 */
	public OnClickListener addListener = v -> {
		if (!PermissionUtils.hasPermissions(ContactPreviewActivity.this, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, 8);	
	};
	
	/**
	 * Maps a label string to a phone type by position, because the two arrays are parallel: the
	 * label at index i gives the type at index i, e.g. "iPhone" at index 1 gives TYPE_MOBILE. A
	 * label that matches nothing gives 0.
	 */
	public static int convertIphoneLabelToType(String label)
	{
		int type = 0;
		String[] labels = {
			"_$!<Mobile>!$_", "iPhone", "_$!<Main>!$_", "_$!<HomeFAX>!$_", "_$!<WorkFAX>!$_", "_$!<OtherFAX>!$_", "_$!<Pager>!$_", 
			"_$!<Home>!$_", "_$!<Work>!$_"
		};
		
		int[] types = new int[] {
			CommonDataKinds.Phone.TYPE_MOBILE, CommonDataKinds.Phone.TYPE_MOBILE, 
				CommonDataKinds.Phone.TYPE_MAIN,
			CommonDataKinds.Phone.TYPE_FAX_HOME, CommonDataKinds.Phone.TYPE_FAX_WORK, 
				CommonDataKinds.Phone.TYPE_OTHER_FAX,
			CommonDataKinds.Phone.TYPE_PAGER,
			CommonDataKinds.Phone.TYPE_HOME, CommonDataKinds.Phone.TYPE_WORK
		};
		
		// type advances together with i, so it always equals i; adding or removing a label needs
		// the matching change in types.
		for (int i = 0; i < labels.length; i++, type++)
			if (labels[i].equals(label))
				return types[type];
		
		return 0;
	}
	
	/**
	 * Clears both lists, parses contact_info XML into them and returns the text of the first name
	 * element. Any failure is swallowed, such as null xmlData, a missing name element or a
	 * non-numeric type attribute. Parsing stops at that point, the lists keep what was added so
	 * far, and the name is null if it had not been read yet.
	 */
	public static String getPhoneEmailInfos(ArrayList<PHONE_NUMBER> phoneInfo, ArrayList<String> emailInfo, String xmlData)
	{
		phoneInfo.clear();
		emailInfo.clear();
		
		String contactName = null;
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// contact data never carries a DTD, so reject any to keep entities out
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlData.getBytes());
			Document document = builder.parse(inputStream);
			// Merges adjacent text nodes under the root before the name text is read.
			document.getDocumentElement().normalize();
			
			contactName = document.getElementsByTagName("name").item(0).getTextContent();

			// Only the first phone_number element is read; each of its item descendants, at any
			// depth, becomes one entry.
			Element element = (Element) document.getElementsByTagName("phone_number").item(0);
			if (element != null) {
				NodeList nodeList = element.getElementsByTagName("item");
				
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					if (node.getNodeType() != Node.ELEMENT_NODE)
						continue;
					
					element = (Element) node;
					
					PHONE_NUMBER info = new PHONE_NUMBER();
					String type = element.getAttribute("type");
					// A numeric type attribute, as makeContactInfoXML writes it, is used directly.
					// Otherwise the label attribute is mapped by convertIphoneLabelToType, e.g. an
					// item with label "_$!<Work>!$_" and no type gives TYPE_WORK.
					if (type == null || type.length() == 0) {
						String label = element.getAttribute("label");
						if (label != null) {
							info.type = convertIphoneLabelToType(label);
						} else 
							info.type = 0;
					} else {
						info.type = Integer.parseInt(type);
					}
					info.number = element.getAttribute("number");
					phoneInfo.add(info);
				}
			}
				
			// Same for the first email element: each item adds its address attribute.
			element = (Element) document.getElementsByTagName("email").item(0);
			if (element != null) {
				NodeList nodeList = element.getElementsByTagName("item");
				
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					if (node.getNodeType() != Node.ELEMENT_NODE)
						continue;
					
					element = (Element) node;
					
					emailInfo.add(element.getAttribute("address"));
				}
			}
		} catch (Exception ex) {
			
		}
		
		return contactName;
	}
	
	/**
	 * Builds a contact_info document from contactName, phoneInfo and emailInfo, in the layout
	 * getPhoneEmailInfos reads back. Every type is written as a number, so the reader takes the
	 * parseInt branch. Empty lists still produce empty phone_number and email elements, and any
	 * failure returns null.
	 */
	public final String makeContactInfoXML()
	{
		String xmlString = null;
		
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	 
			// root elements
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("contact_info");
			doc.appendChild(rootElement);
			
			Element name = doc.createElement("name");
			name.setTextContent(contactName);
			rootElement.appendChild(name);
			
			Element phone = doc.createElement("phone_number");
			rootElement.appendChild(phone);
			
			for (PHONE_NUMBER phoneNumber: phoneInfo) {
				Element item = doc.createElement("item");
				item.setAttribute("type", String.valueOf(phoneNumber.type));
				item.setAttribute("number", phoneNumber.number);
				phone.appendChild(item);
			}
			
			Element email = doc.createElement("email");
			rootElement.appendChild(email);
			for (String address: emailInfo) {
				Element item = doc.createElement("item");
				item.setAttribute("address", address);
				email.appendChild(item);
			}
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// A default Transformer copies the DOM unchanged, so the string is the document as
			// built.
			Transformer transformer = transformerFactory.newTransformer();
			StringWriter stringWriter = new StringWriter();
			StreamResult streamResult = new StreamResult(stringWriter);
			DOMSource domSource = new DOMSource(doc);
			transformer.transform(domSource, streamResult);
			xmlString = stringWriter.toString();
		} catch (Exception ex) {
			
		}
		
		return xmlString;				
	}
	
	/**
	 * Opens the system screen that creates a new contact, prefilled with the parsed name, phones
	 * and emails, each as a Data row with its own MIME type. It does nothing without both contacts
	 * permissions. If parsing fails, the screen opens with whatever was parsed, possibly with no
	 * name.
	 */
	public static void addNumber(Context context, String xmlData)
	{
		if (!PermissionUtils.hasPermissions(context, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			return;
		}
		
		ArrayList<PHONE_NUMBER> phoneInfo = new ArrayList<>();
		ArrayList<String> emailInfo = new ArrayList<>();
		
		String contactName = getPhoneEmailInfos(phoneInfo, emailInfo, xmlData);
		
		Intent intent = new Intent(Intents.Insert.ACTION);
		intent.setType(Contacts.CONTENT_TYPE);	
		intent.putExtra(Intents.Insert.NAME, contactName);

		ArrayList<ContentValues> data = new ArrayList<ContentValues>();

		for (PHONE_NUMBER info: phoneInfo) {
			ContentValues values = new ContentValues();
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, info.number);
			values.put(Phone.TYPE, info.type);
			data.add(values);
		}
		for (String address: emailInfo) {
			ContentValues values = new ContentValues();
			values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
			values.put(Email.DATA1, address);
			data.add(values);
		}
		intent.putParcelableArrayListExtra(Intents.Insert.DATA, data);
		
		intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
		
		context.startActivity(intent);
	}
	
	/**
	 * Reads the email rows of contactId in address order, adding one list row per address under
	 * the internet label. Each address is also appended to emailInfo, so a second call duplicates
	 * the entries.
	 */
	public final void getContactsEmails(ArrayList<Item> items)
	{
		if (!PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			return;
		}
		
		try (Cursor cursor = this.getContentResolver().query(Email.CONTENT_URI, null, 
			Email.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, Email.DATA1 + " ASC")) {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Phone.DATA is the generic data1 column, the same column Email.DATA1 names,
					// so it holds the address here.
					String emailAddr = cursor.getString(cursor.getColumnIndexOrThrow(Phone.DATA));
					items.add(new EntryItem(getString(R.string.string_internet), emailAddr));
					
					emailInfo.add(emailAddr);
				}		
			}
			
			if (cursor != null)
				cursor.close();
		}
	} 

	/**
	 * Reads the phone rows of contactId in provider order, adding a list row labelled by type, and
	 * appends the number and type to phoneInfo for a later send.
	 */
	public final void getPhoneNumbers(ArrayList<Item> items)
	{
		if (!PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
			return;
		}
		
		try (Cursor phones = this.getContentResolver().query(Phone.CONTENT_URI, 
			PHONES_PROJECTION, Phone.CONTACT_ID + "=?", 
			new String[]{String.valueOf(contactId)}, null)) {
			if (phones != null) {
				while (phones.moveToNext()) {
					String number = phones.getString(phones.getColumnIndexOrThrow(Phone.NUMBER));
					
					items.add(new EntryItem(typeToString(this, phones), number));
					
					PHONE_NUMBER info = new PHONE_NUMBER();
					info.number = number;
					info.type = phones.getInt(phones.getColumnIndexOrThrow(Phone.TYPE));
					phoneInfo.add(info);
				}
			}
			
			if (phones != null)
				phones.close();
		}
	}

	/**
	 * Handles the picker started by addListener: takes the picked contact's _ID, parses xmlData
	 * afresh and passes the numbers and emails to ContactManager.addNumber. The sync flag is set
	 * for any OK result that carries a URI, even when the query finds no row.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != RESULT_OK)  {
			return;
		}
		
		switch (requestCode) {
		case 8:
		{
			Uri contactData = data.getData();
			if (contactData == null)
				return;
			
			try (Cursor c = getContentResolver().query(contactData, null, null, null, null)) {
				if (c != null && c.moveToFirst()) {
					int pickedContactId = c.getInt(c.getColumnIndex(ContactsContract.Contacts._ID));
					
					ArrayList<PHONE_NUMBER> phoneInfo = new ArrayList<>();
					ArrayList<String> emailInfo = new ArrayList<>();
					
					getPhoneEmailInfos(phoneInfo, emailInfo, this.xmlData);
					ContactManager.addNumber(this, pickedContactId, phoneInfo, emailInfo);
				}
			}
			
			PostService.setNeedSyncContact(true);
		}
			break;
		}
	}
	
	/**
	 * Reads the extras, sets up the title bar and buttons, then builds the list rows. Device
	 * contacts (contactId > 0) take precedence over xmlData. The xmlData path parses into local
	 * lists, leaving the phoneInfo and emailInfo fields empty, and shows nothing if no name was
	 * parsed. Without both contacts permissions the list stays empty.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_contact_preview);
		
		Intent intent = getIntent();
		contactId = intent.getIntExtra("contact_id", -1);
		contactName = intent.getStringExtra("contact_name");
		
		isContactCreatable = intent.getBooleanExtra("contact_creatable", false);
		isSendMode = intent.getBooleanExtra("send_mode", false);
		
		xmlData = intent.getStringExtra("xml_data");
		
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_custom);
			
			View view = actionBar.getCustomView();
	    	TextView textview = (TextView) view.findViewById(R.id.txtTitle);
	    	textview.setText(getString(R.string.string_preview).toUpperCase());
	    	
	    	if (!isSendMode) {
	    		Space span = (Space) view.findViewById(R.id.span);
	    		span.setVisibility(View.VISIBLE);
	    	}
		}
		
		ListView listView = (ListView) findViewById(R.id.contact_info_listView);
		
		Button btnCreateContact = (ButtonAwesome) findViewById(R.id.button_create_contact);
		Button btnAddContact = (ButtonAwesome) findViewById(R.id.button_add_to_contact);
		
		if (isContactCreatable) {
			btnCreateContact.setVisibility(View.VISIBLE);
			btnAddContact.setVisibility(View.VISIBLE);
			btnCreateContact.setOnClickListener(createListener);
			btnAddContact.setOnClickListener(addListener);
		} else {
			btnCreateContact.setVisibility(View.GONE);
			btnAddContact.setVisibility(View.GONE);
		}
		
		ArrayList<Item> items = new ArrayList<>();
		ArrayList<Item> phones = new ArrayList<>();
		ArrayList<Item> emails = new ArrayList<>();
		
		boolean hasPermission = PermissionUtils.hasPermissions(this, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		
		if (hasPermission) {
			if (contactId > 0) {
				items.add(new SectionItem(getString(R.string.string_name)));
				items.add(new EntryItem(contactName, null));
				getPhoneNumbers(phones);
				getContactsEmails(emails);
			} else if (xmlData != null) {
				ArrayList<PHONE_NUMBER> phoneInfo = new ArrayList<>();
				ArrayList<String> emailInfo = new ArrayList<>();
				
				contactName = getPhoneEmailInfos(phoneInfo, emailInfo, xmlData);
				if (contactName != null) {
					items.add(new SectionItem(getString(R.string.string_name)));
					items.add(new EntryItem(contactName, null));
					
					if (phoneInfo.size() > 0) {
						for (PHONE_NUMBER info: phoneInfo) {
							int type = info.type;
							// getTypeLabel turns the stored code into a localized label, passing
							// the "other" string as the label for the custom type.
							String typeStr = CommonDataKinds.Phone.getTypeLabel(getResources(), 
								type, getString(R.string.string_other)).toString();
							phones.add(new EntryItem(typeStr, info.number));		
						}		
					}
					
					if (emailInfo.size() > 0) {
						for (String address: emailInfo) {
							emails.add(new EntryItem(getString(R.string.string_internet), address));
						}
					}
				}
			}
		}
		
		// Each section header is added only when its section has at least one entry, and it
		// follows the name section.
		if (phones.size() > 0) {
			items.add(new SectionItem(getString(R.string.string_phone_number)));
			items.addAll(phones);
		}
		
		if (emails.size() > 0) {
			items.add(new SectionItem(getString(R.string.string_email)));
			items.addAll(emails);
		}
		
		EntryAdapter adapter = new EntryAdapter(this, items);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Home cancels. Item 5, added by onPrepareOptionsMenu in send mode, returns the name and the
	 * XML built from the fields as the result. Every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
			
		case 5:
		{
			Intent intent = new Intent();
			intent.putExtra("contact_name", contactName);
			intent.putExtra("contact_info_xml", makeContactInfoXML());
			setResult(RESULT_OK, intent);
			finish();
		}
			break;
		}
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The findItem check keeps repeated calls from adding the send item a second time.
		if (isSendMode && menu.findItem(5) == null)
			MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 5, Menu.NONE, R.string.string_send), MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		FirebaseAnalytics tracker = YabbManager.getTracker();
		if (tracker != null)
			tracker.setCurrentScreen(this, "Contact Preview Screen", null);
	}
	
	/**
	 * PostService registration lasts from onStart to onStop, so the two calls stay paired.
	 */
	@Override
	public void onStart() {
		super.onStart();
		PostService.register(this);
	}
	
	@Override
	public void onStop() {
		PostService.unregister();
		super.onStop();
	}
	
	/**
	 * Reads the phone type code from DATA2 of the cursor's current row and turns it into a display
	 * label.
	 */
	public final String typeToString(Context context, Cursor cursor) {
		int type = cursor.getInt(cursor.getColumnIndexOrThrow(Phone.DATA2));
		return CommonDataKinds.Phone.getTypeLabel(this.getResources(),type, context.getString(R.string.string_other)).toString();
	}
}
