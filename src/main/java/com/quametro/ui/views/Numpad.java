/*
 * Inflates the numpad layout into itself and pushes settings down to its nested children. The
 * Numpad styleable attribute decides whether Digit children play DTMF. These flags are pushed to
 * the digits on onFinishInflate, and setAddressWidget is forwarded to each AddressAware child
 * found in the tree.
 */
package com.quametro.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quametro.R;

import java.util.ArrayList;
import java.util.Collection;

public class Numpad extends LinearLayout implements AddressAware {
	public boolean mPlayDtmf;

	public Numpad(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Numpad);
		// Index 0 of the styleable is read with a default of 1, so DTMF is on when the attribute
		// is missing or equals 1, and off for any other value.
		mPlayDtmf = 1 == a.getInt(0, 1);
		a.recycle();

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.numpad, this);

		setLongClickable(true);
	}

	@Override
	public final void onFinishInflate() {
		for (Digit digit : retrieveChildren(this, Digit.class)) {
			digit.setPlayDtmf(mPlayDtmf);
		}
		
		super.onFinishInflate();
	}

	/**
	 * Walks the tree depth first and collects leaf views of the given type in child order. A
	 * ViewGroup is only descended into and never collected itself, even when it matches clazz.
	 */
	public final <T> Collection<T> retrieveChildren(ViewGroup container, Class<T> clazz) {
		Collection<T> children = new ArrayList<T>();

		for (int i = 0; i < container.getChildCount(); i++) {
			View view = container.getChildAt(i);

			if (view instanceof ViewGroup) {
				children.addAll(retrieveChildren((ViewGroup) view, clazz));
			} else if (clazz.isInstance(view)) {
				children.add(clazz.cast(view));
			}
		}

		return children;
	}

	@Override
	public void setAddressWidget(AddressText address) {
		for (AddressAware aware : retrieveChildren(this, AddressAware.class)) {
			aware.setAddressWidget(address);
		}
	}
	
	/**
	 * Only the field changes here; Digit children keep the value pushed to them in
	 * onFinishInflate.
	 */
	public void setPlayDtmf(boolean playDtmf) {
		this.mPlayDtmf = playDtmf;
	}
}
