/*
 * Base row for contact lists: it inflates a layout into itself, leaves subclasses to find and
 * arrange the child views, and offers setters for name, header letter, avatar and presence. The
 * constructor calls findChildren before adjustChildren, so adjustChildren can rely on the fields
 * found there.
 */
package com.quametro.ui.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quametro.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

public abstract class ContactListItem extends RelativeLayout {

    public Context context;

    public TextView header;

    public CircleImageView image;

    public TextView displayName;

    public TextView status;

    public String displayNameString;

    /**
     * The abstract methods run inside this super constructor, before subclass field initializers.
     * Subclass fields assigned in findChildren must therefore have no initializers, or those
     * initializers would overwrite them.
     */
    public ContactListItem(Context context, int layoutId) {
        super(context);
        LayoutInflater.from(context).inflate(layoutId, this, true);
        this.context = context;
        findChildren();
        adjustChildren();
    }

    public abstract void adjustChildren();

    public abstract void findChildren();

    public Object getImageTag() {
        return image.getTag();
    }

    public void setDisplayName(String name) {
        displayNameString = name;
        displayName.setText(StringUtils.getSpannableString(name));
    }

    public void setDisplayNameColor(int color) {
        displayName.setTextColor(color);
    }

    /**
     * The header shows the upper-cased first letter of the last name given to setDisplayName, so
     * that call must come first; with no name, the header keeps its previous text.
     */
    public void setHeaderVisible(boolean visible) {
        header.setVisibility(visible ? VISIBLE : GONE);
        if (visible && !TextUtils.isEmpty(displayNameString)) {
            String headerText = displayNameString.substring(0, 1).toUpperCase(Locale.getDefault());
            header.setText(headerText);
        }
    }

    public void setImage(Uri image) {
        this.image.setImageURI(image);
    }

    public void setImageDrawable(Drawable image) {
        this.image.setImageDrawable(image);
    }

    public void setImageTag(Object tag) {
        image.setTag(tag);
    }

    public void setStatus(Presence presence, String description) {
        status.setText(description);
        displayPresenceIcon(presence);
    }

    public void setImage(Bitmap bm) {
        image.setImageBitmap(bm);
    }

    public abstract void displayPresenceIcon(Presence presence);

    public enum Presence {
        NONE,
        ONLINE,
        OFFLINE;

        /**
         * 0 maps to OFFLINE and any other value maps to ONLINE; NONE is never returned.
         */
        public static Presence fromInt(int presence) {
            if(presence == 0){
                return OFFLINE;
            }else{
                return ONLINE;
            }
        }
    }

}
