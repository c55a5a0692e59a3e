/*
 * Callbacks for a tapped tag or a tapped user name.
 */
package com.quametro.ui.views;

public interface TagClick {
    void clickedTag(CharSequence tag);
    void clickedUser(CharSequence user);
}
