/*
 * Shows one contact's name, photo and phone numbers, all handed over in the launching intent, and
 * starts a call when a phone row is tapped. onCreate copies the intent extras into the public
 * fields, which ContactAdapter then reads: row 0 is the header, and row i shows phone i-1. A tap
 * on a phone row goes to doCall. doCall checks the PIN and the credit through CreditManager,
 * rewrites a local number into "+" international form, validates it, and opens CallActivity only
 * when a Linphone core exists.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.manager.CreditManager;
import com.quametro.manager.YabbManager;
import com.quametro.platform.ContactManager;
import com.quametro.util.PhoneNumberIsoUtils;
import com.quametro.util.StringUtils;
import com.quametro.util.VersionUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Locale;

import org.linphone.LinphoneManager;

public class ContactDetailActvity extends CommonActionBarActivity {

  /**
   * Stays -1 when the intent carries no "contactId" extra. It is used for the photo lookup and is
   * forwarded to CallActivity.
   */
  public int contactId;
  public String userName;
  /**
   * userPhones and phoneTypes are parallel lists, so index k of each describes the same number. A
   * phone row reads both at i-1, so phoneTypes must be at least as long as userPhones.
   */
  public ArrayList<String> userPhones;
  public ArrayList<Integer> phoneTypes;


  /**
   * Shows a toast and stops when there is no PIN or no positive credit, and the PIN check comes
   * first. An empty or invalid number, or a missing core, ends the call attempt without any
   * message.
   */
  public final void doCall(String number) {
    String pinString = CreditManager.getInstance(this).getPIN();
    float creditAmount = CreditManager.getInstance(this).getCreditAmount();
    if (TextUtils.isEmpty(pinString)) {
        Toast.makeText(this, R.string.string_you_have_no_valid_pin, Toast.LENGTH_LONG).show();
    } else if (creditAmount <= 0) {
        Toast.makeText(this, R.string.string_you_have_no_credit, Toast.LENGTH_LONG).show();
    } else {
      if (TextUtils.isEmpty(number)) {
        return;
      }

      // Local numbers get the international prefix of the current country
      if (!number.startsWith("+")) {
        // The prefix comes from the IsoInfo idd value first, and from the device locale's country
        // only when that value is empty.
        String countryToIDPrefix = null;
        PhoneNumberIsoUtils.IsoInfo isoInfo = PhoneNumberIsoUtils.getIsoInfo(this);
        if (isoInfo != null) {
          countryToIDPrefix = isoInfo.idd;
        }

        if (TextUtils.isEmpty(countryToIDPrefix)) {
          String country;
          // Configuration.getLocales exists from Nougat on, and older releases only have the
          // single locale field.
          if (VersionUtils.hasNougat()) {
            country = getResources().getConfiguration().getLocales().get(0).getCountry();
          } else {
            country = getResources().getConfiguration().locale.getCountry();
          }
          countryToIDPrefix = PhoneNumberIsoUtils.getNddCodeFromCountryCode(country.toUpperCase());
        }
        // Long.valueOf drops leading zeros, so "0612345678" with prefix "33" becomes
        // "+33612345678". Spaces, dashes or brackets make it throw NumberFormatException, and the
        // item click listener in onCreate catches that.
        number = "+" + countryToIDPrefix + String.format(Locale.ROOT, "%d", Long.valueOf(number));
      }
      if (!PhoneNumberIsoUtils.isPhoneNumberValid(number)) {
        return;
      }
      // The intent carries the final number, so CallActivity receives the "+" form.
      if (LinphoneManager.getCore() != null) {
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("phone", number);
        intent.putExtra("contactId", contactId);
        intent.putExtra("username", userName);
        intent.putExtra("dialerMode", true);
        startActivity(intent);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contactdetail);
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
    
    // The extra keys here are "contactId", "name", "phones" and "types". A missing list extra
    // yields null, and the adapter then shows only the header.
    contactId = getIntent().getIntExtra("contactId", -1);
    userName = getIntent().getStringExtra("name");
    userPhones = getIntent().getStringArrayListExtra("phones");
    phoneTypes = getIntent().getIntegerArrayListExtra("types");
    
    ListView listView = (ListView)findViewById(R.id.listView);
    listView.setDivider(null);
    listView.setDividerHeight(0);
    listView.setAdapter(new ContactAdapter());
    // Position 0 is the header row, so a tap there is ignored and position i maps to phone i-1.
    listView.setOnItemClickListener((adapterView, view, i, l) -> {
      if (i == 0) {
        return;
      }
      try {
        doCall(userPhones.get(i - 1));
      }
      catch (RuntimeException e) {
        e.printStackTrace();
      }
    });
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      default:
    }
    // Returns true for every item, including ones not handled here.
    return true;
  }


  /**
   * One row layout holds both the header and the phone views. getView shows one group and hides
   * the other, so this holder carries references to both.
   */
  public static class ViewHolder {

    public ConstraintLayout layoutHeader;
    public CircleImageView imgAvatar;
    public TextView txtName;

    public ConstraintLayout layoutPhone;
    public TextView lineTop, lineMiddle, lineBottom;
    public TextView txtPhoneKind, txtPhone;
    

    public ViewHolder(View convertView) {
      layoutHeader = convertView.findViewById(R.id.contact_header);
      imgAvatar = convertView.findViewById(R.id.imgAvatar);
      txtName = convertView.findViewById(R.id.txtName);

      layoutPhone = convertView.findViewById(R.id.contact_phone);
      lineTop = convertView.findViewById(R.id.lineTop);
      lineMiddle = convertView.findViewById(R.id.lineMiddle);
      lineBottom = convertView.findViewById(R.id.lineBottom);
      txtPhoneKind = convertView.findViewById(R.id.txtPhoneKind);
      txtPhone = convertView.findViewById(R.id.txtPhone);
      
    }
  }

  public class ContactAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      // The extra 1 is the header row, so 3 phones give 4 rows.
      if (userPhones == null) {
        return 1;
      }
      return userPhones.size() + 1;
    }

    @Override
    public Object getItem(int i) {
      return i;
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
      ViewHolder holder;
      
      // Reuses a recycled row and its holder from the view tag instead of inflating again.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.list_item_contact_detail, null);
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder)convertView.getTag();
      }

      if (i == 0) {
        holder.layoutHeader.setVisibility(View.VISIBLE);
        holder.layoutPhone.setVisibility(View.GONE);
        holder.txtName.setText(StringUtils.firstCapitalName(userName));

        Uri photoUri = ContactManager.getPhotoUri(ContactDetailActvity.this, contactId);
        if (photoUri != null) {
          holder.imgAvatar.setImageURI(photoUri);
        } else {
          holder.imgAvatar.setImageDrawable(getResources().getDrawable(R.drawable.empty_big_avatar));
        }
      } else {
        // All three separator lines are cleared first because rows are recycled and may still show
        // another row's lines.
        holder.layoutHeader.setVisibility(View.GONE);
        holder.layoutPhone.setVisibility(View.VISIBLE);
        holder.lineTop.setVisibility(View.GONE);
        holder.lineMiddle.setVisibility(View.GONE);
        holder.lineBottom.setVisibility(View.GONE);

        // With 3 phones, row 1 gets the top and middle lines, row 2 the middle line, and row 3 (i
        // == size) the bottom line. A single phone gets the top and bottom lines.
        if (i == 1) {
          holder.lineTop.setVisibility(View.VISIBLE);
        }
        if (i == userPhones.size()) {
          holder.lineBottom.setVisibility(View.VISIBLE);
        } else {
          holder.lineMiddle.setVisibility(View.VISIBLE);
        }
        // getTypeLabelResource maps the ContactsContract phone type integer to a string resource
        // id.
        holder.txtPhoneKind.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneTypes.get(i - 1)));
        holder.txtPhone.setText(userPhones.get(i - 1));
      }
      return convertView;
    }
  }
  
  @Override
	public void onResume() {
		super.onResume();

		// The tracker may be null, and the screen name is reported again on each resume.
		FirebaseAnalytics mTracker = YabbManager.getTracker();
		if (mTracker != null) {
			mTracker.setCurrentScreen(this, "Contact Detail (yabbout) Screen", null);
		}
	}
}
