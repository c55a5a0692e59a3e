/*
 * Creates the ContactListItem subclass that a contact list should show.
 */
package com.quametro.ui.list;

import android.content.Context;

public interface ContactListItemFactory {

    ContactListItem newItem(Context context);

}
