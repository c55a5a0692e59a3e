/*
 * The email step of a registration flow: it holds an email field, a register button and a progress
 * view, and passes register clicks on to a listener set by the host. All three views are bound in
 * onCreateView, so getEmail, setEmail and the show methods need the view to exist first.
 */
package com.quametro.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quametro.R;
import com.quametro.ui.UiUtils;
import com.quametro.util.ButtonAwesome;

public class RegisterEmailFragment extends Fragment {

    public EditText editEmail;
    public ButtonAwesome buttonRegister;
    public View progress;
    public View.OnClickListener externalRegisterListener = null;

    public RegisterEmailFragment() {}

    public String getEmail() {
        String email = editEmail.getText().toString();
        return email.replace(" ", "");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        editEmail.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_email_register, container, false);

        editEmail = view.findViewById(R.id.edit_email);
        progress = view.findViewById(R.id.progress);

        buttonRegister = view.findViewById(R.id.button_register);
        // Hides the keyboard first, then calls the host's listener if one is set; with none set, a
        // click only hides the keyboard.
        buttonRegister.setOnClickListener(v -> {
            UiUtils.hideOnScreenKeyboard(getActivity(), editEmail);

            if (externalRegisterListener != null)
                externalRegisterListener.onClick(v);
        });

        return view;
    }

    public void setEmail(String email) {
        editEmail.setText(email);
    }

    /**
     * Can be set before or after the view exists, because the click handler reads the field at
     * click time.
     */
    public void setOnRegisterClickListener(View.OnClickListener listener) {
        externalRegisterListener = listener;
    }

    /**
     * Showing progress also hides the button, but hiding progress leaves the button as it is; the
     * host must call showRegisterButton(true) to bring it back.
     */
    public void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            showRegisterButton(!show);
        }
    }

    public void showRegisterButton(boolean show) {
        buttonRegister.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
