/*
 * Exposes a displayed name string and a CharSequence text to callers.
 */
package com.quametro.ui.views;

public interface AddressType {
	String getDisplayedName();

	CharSequence getText();
}
