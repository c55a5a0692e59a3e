/*
 * An image button that edits an AddressText it is bound to. A click deletes the character just
 * before the cursor, a long click clears all the text, and the button is enabled only while the
 * text is non-empty. setAddressWidget must be called before any click, since both click handlers
 * use the address field directly.
 */
package com.quametro.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class EraseButton extends AppCompatImageView implements AddressAware,  View.OnClickListener, View.OnLongClickListener, TextWatcher {
    public AddressText address;

    public EraseButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    @Override
    public void setAddressWidget(AddressText address) {
        this.address = address;
        // Registering this object as a TextWatcher lets afterTextChanged keep the enabled state in
        // step with the text.
        address.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        if (address.getText().length() > 0) {
            // A value of -1 means there is no selection, so deletion then happens at the end of
            // the text. With a range selected, only the character before the selection start is
            // removed; for example, with "abc" and the cursor at 2, "b" is deleted.
            int pos = address.getSelectionStart();
            if (pos == -1) {
                pos = address.getEditableText().length();
            }
            if (pos > 0) {
                address.getEditableText().delete(pos - 1, pos);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        address.getEditableText().clear();
        // Returning true consumes the long press, so no ordinary click, and with it no
        // single-character delete, follows the clear.
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        setEnabled(s.length() > 0);
    }
}
