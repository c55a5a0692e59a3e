/*
 * Declares the single callback through which an AddressText widget is passed in.
 */
package com.quametro.ui.views;

public interface AddressAware {
	 void setAddressWidget(AddressText address);

}
