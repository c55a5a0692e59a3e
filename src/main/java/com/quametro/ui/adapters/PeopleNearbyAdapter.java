/*
 * Lists nearby people with avatar, name, distance and a status line, reusing row views through a
 * ViewHolder kept in each view's tag. Tapping a row's social icon opens PersonActivity for that
 * person, passing the item's phone value under the userID extra.
 */
package com.quametro.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quametro.R;
import com.quametro.ui.PersonActivity;
import com.quametro.ui.list.PeopleNearbyItem;
import com.quametro.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class PeopleNearbyAdapter extends BaseAdapter {
    public Context mContext;
    public ArrayList<PeopleNearbyItem> data;
    public LayoutInflater infalter;

    public Drawable defaultAvatarDrawable;

    public PeopleNearbyAdapter(Context context, ArrayList<PeopleNearbyItem> arrayList) {
        mContext = context;
        data = arrayList;
        infalter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Loaded once and reused both as the Glide placeholder and as the fallback for rows with
        // no avatar.
        defaultAvatarDrawable = ContextCompat.getDrawable(mContext, R.drawable.empty_avatar);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder viewholder;

        // A new row is inflated only when no recycled view is offered; otherwise its holder is
        // read back from the tag.
        if (convertView == null) {
            vi = infalter.inflate(R.layout.people_nearby_list_item, null);

            viewholder = new ViewHolder(vi);
            vi.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) vi.getTag();
        }

        // Social Icon Button Clicked
        viewholder.socialIcon.setOnClickListener(v -> {
            //show person page here
            Intent intent = new Intent(mContext, PersonActivity.class);
            // The captured position is looked up again at click time, so the list must still hold
            // an item at that index when the icon is tapped.
            intent.putExtra("userID", data.get(position).phone);
            mContext.startActivity(intent);
        });

        PeopleNearbyItem rowItem = data.get(position);

        String picUrl = rowItem.avatar;
        if (StringUtils.isNotEmpty(picUrl)) {
            if (!picUrl.contains("http://") && !picUrl.contains("https://")) {
                picUrl = "https://" + picUrl;
            }

            // Loads are downscaled to 60x60 and center-cropped, without a fade-in.
            RequestOptions options = new RequestOptions()
                    .placeholder(defaultAvatarDrawable)
                    .skipMemoryCache(false)
                    .override(60, 60)
                    .dontAnimate()
                    .centerCrop();

            try {
                Glide.with(mContext).load(picUrl).apply(options).into(viewholder.avatar);
            } catch (RuntimeException e) {
            }

        } else {
            // Clearing first cancels any load still pending for a recycled view, so it cannot
            // later replace the default avatar set next.
            try {
                Glide.with(mContext).clear(viewholder.avatar);
            } catch (RuntimeException e) {
            }
            viewholder.avatar.setImageDrawable(defaultAvatarDrawable);
        }

        if (TextUtils.isEmpty(rowItem.name)) {
            viewholder.name.setText(mContext.getString(R.string.string_unknown));
        } else {
            // An empty name shows the unknown string; any other name is passed through
            // firstCapitalName.
            viewholder.name.setText(StringUtils.firstCapitalName(rowItem.name));
        }
        viewholder.within.setText(StringUtils.formattedDistance(mContext, rowItem.within));

        // whatsup must be non-null here. INVISIBLE rather than GONE keeps the row the same height
        // whether or not a status is shown.
        if (!rowItem.whatsup.isEmpty()) {
            viewholder.whatsup.setVisibility(View.VISIBLE);
            viewholder.whatsup.setText(rowItem.whatsup);
        } else {
            viewholder.whatsup.setVisibility(View.INVISIBLE);
        }

        return vi;
    }

    public static class ViewHolder {
        public CircleImageView avatar;
        public TextView name;

        public TextView within;
        public TextView whatsup;
        public ImageView socialIcon;

        public ViewHolder(View vi) {
            avatar = (CircleImageView) vi.findViewById(R.id.calls_avatar);
            name = (TextView) vi.findViewById(R.id.calls_name);

            within = (TextView) vi.findViewById(R.id.people_nearby_within);
            whatsup = (TextView) vi.findViewById(R.id.people_nearby_whatsup);
            socialIcon = (ImageView) vi.findViewById(R.id.people_nearby_socialicon);
        }
    }

}
