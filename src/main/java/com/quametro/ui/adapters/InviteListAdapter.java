/*
 * Shows SyncableContact rows with an alphabet section index, optional letter headers, an avatar
 * looked up by contact id, and an invite button. setData works out section letters and start
 * positions from the incoming list before adding it. getView binds each row through a ViewHolder.
 * The flags set by setHeadersVisible and setInviteMode change how rows bound afterwards are drawn.
 */
package com.quametro.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quametro.R;
import com.quametro.api.SyncableContact;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.ColorManager;
import com.quametro.manager.YabbManager;
import com.quametro.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class InviteListAdapter extends ArrayAdapter<SyncableContact> implements SectionIndexer {
    public String[] sections;
    public int[] sectionPositions;

    public Context mContext;
    public final LayoutInflater mInflater;

    public boolean headersVisible;
    /**
     * Holds the letter of the last row that showed a header. getView compares against it in call
     * order, not by position.
     */
    public String prevHeader = "";
    public boolean inviteMode = true;

    public InviteListAdapter(Context context) {
        super(context, R.layout.list_item_invite);
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        defaultAvatarDrawable = ContextCompat.getDrawable(context,R.drawable.empty_avatar);
    }

    public Drawable defaultAvatarDrawable;
    /**
     * Passed to AvatarsManager.getAvatar for every bound row.
     */
    public boolean scrolling = false;

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        SyncableContact item = this.getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_invite, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // set default avatar
        holder.avatarImageView.setImageDrawable(defaultAvatarDrawable);

        // display photo
        if(item!=null) {
            // The callback compares this tag with Objects.equals, so a bitmap arriving after the
            // view is rebound to another contact is dropped.
            holder.avatarImageView.setTag(item.contactId);
        }
        if (item != null) {
            // An empty user id is passed, so the lookup goes by contact id alone.
            AvatarsManager.getInstance(getContext()).getAvatar("",item.contactId,scrolling, (userId, contactId, bitmap) -> {
                // set bitmap
                if (bitmap != null && Objects.equals(holder.avatarImageView.getTag(), item.contactId)) {
                    holder.avatarImageView.setImageBitmap(bitmap);
                }
            });
        }

        String title = item != null ? item.name : null;

        holder.nameTextView.setText(StringUtils.getSpannableString(StringUtils.firstCapitalName(title)));
        // Hidden first because a recycled row may still be showing a header from its last bind.
        holder.headerTextView.setVisibility(View.GONE);

        // header
        if (headersVisible && !TextUtils.isEmpty(title)) {
            // Example: "  bob" becomes "  BOB", then "BOB" after trim, and the header is "B".
            String currentHeader = title.toUpperCase(Locale.getDefault()).trim().substring(0,1);
            if (!prevHeader.equals(currentHeader)) {
                holder.headerTextView.setVisibility(View.VISIBLE);
                holder.headerTextView.setText(currentHeader);
                prevHeader = currentHeader;
            }
        }

        // In dark mode the invite button gets a fixed dark background; otherwise it uses
        // ColorManager's round background.
        if (YabbManager.getInstance().isDarkMode(mContext)) {
            holder.inviteButton.setBackgroundResource(R.drawable.btn_round_style_dark);
        } else {
            holder.inviteButton.setBackgroundResource(ColorManager.getInstance().roundBackground());
        }

        // Rows bound while inviteMode is false have their invite button hidden.
        if (!inviteMode) {
            holder.inviteButton.setVisibility(View.GONE);
        }
        return convertView;
    }

    // View Holder pattern is implemented.
    public static class ViewHolder  {
        public TextView headerTextView;
        public TextView nameTextView;
        public TextView inviteButton;
        public CircleImageView avatarImageView;

        public ViewHolder(View root) {
            headerTextView = root.findViewById(R.id.text_header);
            nameTextView = root.findViewById(R.id.text_name);
            inviteButton = root.findViewById(R.id.txt_invite);
            avatarImageView = root.findViewById(R.id.image_invite);
        }
    }


    /**
     * Clears first, then scans names to build the index before adding, so each index i is the
     * row's list position. Example: names Adam, Alice, Bob give sections ["A","B"] and positions
     * [0,2], with letters from getFirstCharForLastName. With null data the index arrays are left
     * as they were.
     */
    public void setData(ArrayList<SyncableContact> data) {
        clear();
        if (data != null) {
            // section
            char currentSection;
            char firstLetter;
            // initialize list
            List<String> sections;
            List<Integer> positions;
            int size = data.size();
            sections = new ArrayList<String>(size);
            positions = new ArrayList<Integer>(size);
            currentSection = 0;
            for (int i = 0; i < size; i++) {
                final SyncableContact contact = data.get(i);
                // end of list parsing
                if(contact==null) break;
                String displayName = contact.name;
                // A null name is skipped and does not change the current section.
                if(displayName!=null) {
                    firstLetter = StringUtils.getFirstCharForLastName(displayName);
                    firstLetter = Character.toUpperCase(firstLetter);

                    if (firstLetter != currentSection) {
                        currentSection = firstLetter;
                        (sections).add(String.valueOf(currentSection));
                        (positions).add(i);
                    }
                }
            }
            this.sections = new String[(sections).size()];
            (sections).toArray(this.sections);

            sectionPositions = new int[(positions).size()];
            for (int i = 0; i < (positions).size(); i++) {
                sectionPositions[i] = (positions).get(i);
            }
            // addAll adds every element, including any after the first null that stopped the scan.
            addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // A null index or an index past the end gives position 0.
        if (sectionPositions == null || sectionIndex >= sectionPositions.length) {
            return 0;
        }
        return sectionPositions[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    public void setHeadersVisible(boolean value) {
        // show header list
        headersVisible = value;
    }
    public void setInviteMode(boolean inviteMode) {
        this.inviteMode = inviteMode;
    }
}
