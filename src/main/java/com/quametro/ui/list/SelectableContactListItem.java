/*
 * Contact row with a checkbox, inflated from selectable_contact_list_item and checkable through
 * that box. findChildren finds views by child index, so the layout must keep this order: header,
 * avatar, a LinearLayout holding name and status, then the checkbox. adjustChildren then lines
 * them up left to right under the header.
 */
package com.quametro.ui.list;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.util.UtilDisplay;

import de.hdodenhof.circleimageview.CircleImageView;

public class SelectableContactListItem extends ContactListItem implements Checkable {

    public LinearLayout content;

    public CheckBox checkBox;

    public SelectableContactListItem(Context context) {
        super(context, R.layout.selectable_contact_list_item);
    }

    /**
     * Places the checkbox under the header at the start edge, the avatar to its right, and the
     * name block to the right of the avatar with bottoms aligned; the margins are 10 dp.
     */
    @Override
    public void adjustChildren() {
        int imageId = image.getId();
        int headerId = header.getId();
        int checkBoxId = checkBox.getId();

        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) checkBox.getLayoutParams();
        params.addRule(BELOW, headerId);
        params.addRule(ALIGN_PARENT_START);
        params.setMargins(UtilDisplay.dp2px(10, context), UtilDisplay.dp2px(10, context),
                UtilDisplay.dp2px(10, context), UtilDisplay.dp2px(10, context));

        params = (RelativeLayout.LayoutParams) image.getLayoutParams();
        params.addRule(RIGHT_OF, checkBoxId);
        params.addRule(BELOW, headerId);
        params.setMargins(0, UtilDisplay.dp2px(10, context), UtilDisplay.dp2px(10, context),
                UtilDisplay.dp2px(10, context));

        params = (RelativeLayout.LayoutParams) content.getLayoutParams();
        params.addRule(RIGHT_OF, imageId);
        params.addRule(ALIGN_BOTTOM, imageId);

    }

    /**
     * NONE leaves icon at 0, which clears the status view's left drawable. The status view is
     * hidden for every presence value.
     */
    @Override
    public void displayPresenceIcon(Presence presence) {
        int icon = 0;
        switch (presence) {
            case ONLINE:
                icon = R.drawable.presence_online;
                break;
            case OFFLINE:
                icon = R.drawable.presence_offline;
                break;
        }

        status.setVisibility(GONE);

        status.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    @Override
    public void findChildren() {
        header = (TextView) getChildAt(0);
        image = (CircleImageView) getChildAt(1);
        content = (LinearLayout) getChildAt(2);
        displayName = (TextView) content.getChildAt(0);
        status = (TextView) content.getChildAt(1);
        checkBox = (CheckBox) getChildAt(3);
    }

    /**
     * The checked state lives only in the checkbox, so list selection reads and writes it
     * directly.
     */
    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public void toggle() {
        checkBox.toggle();
    }
}
