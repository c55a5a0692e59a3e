/*
 * Collects a phone number for registration from a country button, a country-code field and a phone
 * field that is formatted as the user types. setCountryAndIdd fills the country button and the
 * code field together. Clicks on the country and register buttons go to listeners the host
 * installs through the two setters. Until those are set, a register click only hides the keyboard.
 * All views are bound in onCreateView, so the getters and setters work only after it has run.
 */
package com.quametro.ui.fragments;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.quametro.R;
import com.quametro.ui.UiUtils;
import com.quametro.util.ButtonAwesome;

public class RegisterFragment extends Fragment {

	public EditText editPhone;
	public EditText editCountryCode;
	public ButtonAwesome buttonRegister;
	public View progress;
	public Button buttonSelectCountry;

	public View.OnClickListener externalSelectCoutryListener = null;
	public View.OnClickListener externalRegisterListener = null;

	/**
	 * Joins the country-code field and the phone field, then keeps only the digits. For example,
	 * "+1" and "(555) 010-2000" give "15550102000"; the "+" that setCountryAndIdd adds is dropped
	 * here.
	 */
	public String getPhone() {

		String phone = editPhone.getText().toString();
		phone = editCountryCode.getText().toString() + phone;
		phone = phone.replaceAll("[^0-9]", "");
		return phone;
	}

	/**
	 * Digits of the phone field alone, without the country code.
	 */
	public String getPhoneNumber() {
		String phone = editPhone.getText().toString();

		phone = phone.replaceAll("[^0-9]", "");
		return phone;
	}

	/**
	 * The soft keyboard is pinned open only when the phone field actually took focus.
	 */
	public void nextFocus() {

		if (editPhone.requestFocus())
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Inserts separators into the number as it is typed; getPhone and getPhoneNumber strip
		// them out again.
		editPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		editPhone.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_register, container,
				false);
		editPhone = (EditText) rootView.findViewById(R.id.edit_phone);
		editCountryCode = (EditText) rootView
				.findViewById(R.id.edit_countrycode);
		progress = rootView.findViewById(R.id.progress);
		buttonSelectCountry = (Button) rootView
				.findViewById(R.id.button_select_country);
		buttonSelectCountry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (externalSelectCoutryListener != null)
					externalSelectCoutryListener.onClick(v);
			}
		});

		buttonRegister = (ButtonAwesome) rootView
				.findViewById(R.id.button_register);
		buttonRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The keyboard is hidden before the host listener runs, whether or not a listener
				// is set.
				UiUtils.hideOnScreenKeyboard(getActivity(), editPhone);
				if (externalRegisterListener != null)
					externalRegisterListener.onClick(v);
			}
		});

		// The phone field gets focus as soon as the views are bound.
		nextFocus();
		return rootView;
	}

	public void setCountryAndIdd(String name, String idd) {

		buttonSelectCountry.setText(name);
		editCountryCode.setText("+" + idd);
	}

	public void setOnRegisterClickListener(View.OnClickListener listener) {

		externalRegisterListener = listener;
	}

	public void setOnSelectCountryClickListener(View.OnClickListener listener) {

		externalSelectCoutryListener = listener;
	}

	public void setPhoneNumber(String phone) {

		editPhone.setText(phone);
	}

	public void showProgress(boolean show) {

		// Showing progress always hides the register button, but hiding progress does not bring
		// the button back; the caller must call showRegisterButton(true) itself.
		progress.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show)
			showRegisterButton(!show);
	}

	public void showRegisterButton(boolean show) {

		buttonRegister.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
