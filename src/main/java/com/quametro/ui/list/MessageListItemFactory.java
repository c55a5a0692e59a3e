/*
 * Creates message rows, passing dateVisible through to each new item.
 */
package com.quametro.ui.list;

import android.content.Context;

public interface MessageListItemFactory {

    MessageListItem newItem(Context context, boolean dateVisible);

}
