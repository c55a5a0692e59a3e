/*
 * Builds one row of the recent-chat list: a checkbox, a round avatar, the chat name and, for group
 * chats, a small grid of participant avatars. The constructor inflates the row layout, takes its
 * four children by position, wires the grid to the inner ImageAdapter and then arranges the
 * children with setupLayout. ImageAdapter reads participant_icons from the enclosing row, so
 * setParticipantUserIds replaces that list and redraws the grid.
 */
package com.quametro.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.manager.AvatarsManager;
import com.quametro.util.UtilDisplay;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class RecentChatListItem extends RelativeLayout {
    public CircleImageView icon;
    public TextView name;
    public CheckBox checkBox;
    public GridView participants;
    public Context context;

    public List<String> participant_icons;

    public RecentChatListItem(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Children are taken by index, so the inflated layout must place icon, name, grid and
        // checkbox directly under this row, in that order.
        inflater.inflate(R.layout.recent_chat_list_item, this, true);
        icon = (CircleImageView) this.getChildAt(0);
        name = (TextView) this.getChildAt(1);
        participants = (GridView) this.getChildAt(2);
        checkBox = (CheckBox) this.getChildAt(3);
        participants.setAdapter(new ImageAdapter(context));
        // The grid is made unfocusable, unclickable and disabled so that taps reach the list row
        // that owns the checkbox.
        participants.setFocusable(false);
        participants.setFocusableInTouchMode(false);
        participants.setClickable(false);
        participants.setEnabled(false);
        setupLayout();
    }

    public String getIconTag() {
        // Returns the tag set by setIconTag, which the avatar callbacks compare with the id of the
        // finished load.
        return icon.getTag().toString();
    }

    public void setCheckBox(boolean checked) {
        checkBox.setChecked(checked);
    }

    public void setIcon(Bitmap ic) {
        icon.setImageBitmap(ic);
    }

    public void setIconTag(String tag) {
        icon.setTag(tag);
    }

    public void setName(String text) {
        name.setText(text);
    }

    public void setParticipantUserIds(List<String> ids) {
        // The list is kept by reference, and invalidateViews makes the grid rebuild its cells from
        // it.
        participant_icons = ids;
        participants.invalidateViews();
    }

    public void setPrivate(boolean isPrivate) {
        // Private chats hide the participant grid with GONE, so it takes no space in the row.
        participants.setVisibility(
                isPrivate ? View.GONE : View.VISIBLE
        );
    }

    /**
     * The checkbox sits at the start, vertically centred, with 10dp on every side. The avatar sits
     * right of the checkbox, the name right of the avatar, and the grid below the name and right
     * of the avatar. The ids used by RIGHT_OF and BELOW come from the inflated layout.
     */
    public final void setupLayout() {
        int iconId = icon.getId();
        int checkId = checkBox.getId();
        RelativeLayout.LayoutParams params;

        params = (RelativeLayout.LayoutParams) checkBox.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        params.setMargins(UtilDisplay.dp2px(10f, context)
                , UtilDisplay.dp2px(10f, context)
                , UtilDisplay.dp2px(10f, context)
                , UtilDisplay.dp2px(10f, context)
        );

        params = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, checkId);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.setMargins(UtilDisplay.dp2px(0f, context)
                , UtilDisplay.dp2px(10f, context)
                , UtilDisplay.dp2px(10f, context)
                , UtilDisplay.dp2px(10f, context)
        );


        params = (RelativeLayout.LayoutParams) name.getLayoutParams();
        params.addRule(RelativeLayout.RIGHT_OF, iconId);
        params.setMargins(0, UtilDisplay.dp2px(5f, context), UtilDisplay.dp2px(5f, context), 0);

        params = (RelativeLayout.LayoutParams) participants.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, name.getId());
        params.addRule(RelativeLayout.RIGHT_OF, iconId);
        params.setMargins(0, UtilDisplay.dp2px(5f, context), UtilDisplay.dp2px(5f, context), 0);

    }

    public class ImageAdapter extends BaseAdapter {
        public Context mContext;

        public ImageAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // With no participant list set yet, the grid is empty.
            return participant_icons == null ? 0 : participant_icons.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new AbsListView.LayoutParams(UtilDisplay.dp2px(16f, mContext)
                        , UtilDisplay.dp2px(16f, mContext)));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // Cells are 16dp square, while this padding is in raw pixels.
                imageView.setPadding(2, 2, 2, 2);
            } else {
                imageView = (ImageView) convertView;
            }
            // The tag drops every '+', but the avatar request uses the id unchanged, and the
            // callback sets the bitmap only when its id equals this tag. The empty avatar is set
            // first so a recycled cell does not show a previous participant.
            String iconTag = participant_icons.get(position).replace("+", "");
            imageView.setTag(iconTag);
            imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.empty_avatar));
            ImageView targetView = imageView;
            AvatarsManager.getInstance(mContext).getAvatar(participant_icons.get(position), -1, false, (userId1, size, bmp) -> {
                if (targetView.getTag() != null) {
                    if (targetView.getTag().equals(userId1)) {
                        if (bmp != null)
                            targetView.setImageBitmap(bmp);
                    }
                }
            });

            // Focus is turned off on the parent grid each time a cell is built.
            GridView gdContacts = (GridView) parent;
            gdContacts.setFocusable(false);
            gdContacts.setFocusableInTouchMode(false);
            return imageView;
        }
    }
}
