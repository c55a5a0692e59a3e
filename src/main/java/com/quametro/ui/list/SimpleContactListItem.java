package com.quametro.ui.list;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * A single contact list item to show just name, status, and image.
 */
public class SimpleContactListItem extends ContactListItem {
	public LinearLayout content;

	// Presence icon is always hidden
	public TextView presenceIcon;
	
	// Invite button and tap listener
	public Button buttonInvite;
	public Context context;
	
	public SimpleContactListItem(Context context) {
		super(context, R.layout.contact_list_item);
		this.context = context;
	}

	@Override
	public void findChildren() {
		// The casts rely on the child order in contact_list_item: header, image, content (name,
		// then status), presence icon, then invite button. Reordering the layout breaks them.
		header = (TextView) getChildAt(0);
		image = (CircleImageView) getChildAt(1);
		content = (LinearLayout) getChildAt(2);
		displayName = (TextView) content.getChildAt(0);
		status = (TextView) content.getChildAt(1);
		presenceIcon = (TextView) getChildAt(3);
		buttonInvite = (Button) getChildAt(4);
		buttonInvite.setOnClickListener((view)->{
			// This is used to get the clicked contact.id
        	Integer data = (Integer) getTag();
            Intent intent = new Intent("invite_contact");
            // The id is sent as a long under "contact_id" in an "invite_contact" intent, so
            // receivers must read a long.
            intent.putExtra("contact_id", data.longValue());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		});
	}

	@Override
	public void adjustChildren() {
		// The image sits under the header on the left and presence under it on the right. Content
		// fills the space between them, bottom-aligned with the image.
		int imageId = image.getId();
		int headerId = header.getId();

		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)image.getLayoutParams();
		imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		imageParams.addRule(RelativeLayout.BELOW, headerId);

		RelativeLayout.LayoutParams presenceParams = (RelativeLayout.LayoutParams)presenceIcon.getLayoutParams();
		presenceParams.addRule(RelativeLayout.BELOW, headerId);
		presenceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams)content.getLayoutParams();
		// Content must appear to the right of image
		contentParams.addRule(RelativeLayout.RIGHT_OF, imageId);
		// Content and image must have same bottom
		contentParams.addRule(RelativeLayout.ALIGN_BOTTOM, imageId);
		// Content must appear to the left of presence
		contentParams.addRule(RelativeLayout.LEFT_OF, presenceIcon.getId());
	}

	@Override
	public void displayPresenceIcon(Presence presence) {
		// The argument is ignored, so no presence state ever shows this icon.
		presenceIcon.setVisibility(View.GONE);
	}
}
