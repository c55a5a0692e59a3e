/*
 * Shows received gifts in a grid of square cells, each with a thumbnail and a count. setData
 * supplies two JSON arrays: received entries carrying pid, totalGifts and donors, and a gift
 * catalog that getGiftInfo searches by pid to find the thumbnail. Cell size comes from the grid's
 * measured width, so the grid should be laid out before cells are created. Until setData runs, the
 * count is zero and the grid is empty.
 */
package com.quametro.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quametro.R;
import com.quametro.util.ButtonAwesome;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveGiftAdapter extends BaseAdapter {
    public Context mContext;

    public JSONArray mArrData;
    public JSONArray mArrGift;
    public GridView mGridView;
    /**
     * When false, the coin label is drawn at size 12 instead of the layout's own size.
     */
    public boolean mBigMode = true;

    public ReceiveGiftAdapter(Context context, GridView gv) {
        mContext = context;
        mGridView = gv;
        mArrData = null;
        mArrGift = null;
    }

    public void setData(JSONArray data, JSONArray gift) {
        mArrData = data;
        mArrGift = gift;
        notifyDataSetChanged();
    }

    /**
     * Returns one entry's donors with each userID kept once, in first-seen order. A donor without
     * a user object is logged and skipped without recording its userID, so a later donor with that
     * id can still be kept. Returns null if the entry or its donors array cannot be read.
     */
    public JSONArray getDonors(int position) {
        ArrayList<String> donors = new ArrayList<>();
        JSONArray retVal = new JSONArray();
        try {
            JSONObject jsonObject = mArrData.getJSONObject(position);
            JSONArray jsonArray = jsonObject.getJSONArray("donors");

            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject donor = jsonArray.getJSONObject(i);
                String userId = donor.getString("userID");

                try {
                    JSONObject user = donor.getJSONObject("user");
                    if (!donors.contains(userId)) {
                        donors.add(userId);
                        if (user != null)
                            retVal.put(donor);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return retVal;
    }

    /**
     * Linear scan that returns the first catalog entry whose pid matches. Returns null when there
     * is no catalog or no match; entries lacking a pid are logged and passed over.
     */
    public final JSONObject getGiftInfo(String pid) {
        if (mArrGift == null)
            return null;

        JSONObject retVal = null;

        for (int i = 0; i < mArrGift.length(); ++i) {
            try {
                JSONObject jObject = mArrGift.getJSONObject(i);

                if (jObject.getString("pid").equals(pid)) {
                    retVal = jObject;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

    @Override
    public int getCount() {
        if (mArrData == null)
            return 0;
        return mArrData.length();
    }

    @Override
    public Object getItem(int i) {
        if (mArrData == null)
            return null;

        try {
            return mArrData.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each cell is one column wide and square. For example, a 1080 px grid with 4 columns
        // gives 270 px.
        int desiredWidth = (mGridView.getMeasuredWidth() / mGridView.getNumColumns());

        View v = convertView;
        GiftHolder holder;

        if (convertView == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.list_item_receive_gift, null, false);
            holder = new GiftHolder(v);
            v.setTag(holder);

            // These sizes are applied only when a view is first inflated; recycled views keep the
            // size set then.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(desiredWidth, desiredWidth);
            params.width = desiredWidth;
            params.height = desiredWidth;
            v.setLayoutParams(params);

            ConstraintLayout.LayoutParams imageParams = new ConstraintLayout.LayoutParams(desiredWidth, desiredWidth);
            holder.imgGift.setLayoutParams(imageParams);
        } else {
            holder = (GiftHolder) v.getTag();
        }

        try {
            JSONObject objData = mArrData.getJSONObject(position);
            JSONObject objInfo = getGiftInfo(objData.getString("pid"));

            try {
                // Clearing the pending load and the drawable first keeps a reused cell from
                // showing another gift's picture. It also leaves the cell blank when the pid has
                // no catalog entry.
                Glide.with(mContext).clear(holder.imgGift);
            } catch (RuntimeException e) {
            }
            holder.imgGift.setImageDrawable(null);

            if (objInfo != null) {
                RequestOptions options = new RequestOptions()
                        .skipMemoryCache(false)
                        .override(200, 200)
                        .centerCrop()
                        .dontAnimate();

                try {
                    Glide.with(mContext).asDrawable().clone().load(imageUrl(objInfo.getString("thumb"))).apply(options).into(holder.imgGift);
                } catch (RuntimeException e) {
                }
            }

            if (!mBigMode) {
                holder.btnCoins.setTextSize(12);
            }

            // The label is the gift icon string, then " x ", then totalGifts, so a total of 3 ends
            // in "x 3".
            holder.btnCoins.setText(String.format("%s x %s", mContext.getString(R.string.fa_gift), objData.getString("totalGifts")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return v;
    }

    public final String imageUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://") == true)
            return url;

        return String.format("https://%s%s", mContext.getString(R.string.end_xmpp), url);
    }

    /**
     * Nothing is redrawn here, so the change only shows on cells bound afterwards.
     */
    public void setBigMode(boolean value) {
        mBigMode = value;
    }

    public class GiftHolder {
        public ImageView imgGift;
        public ButtonAwesome btnCoins;

        public GiftHolder(View view) {
            imgGift = (ImageView) view.findViewById(R.id.imgGift);
            btnCoins = (ButtonAwesome) view.findViewById(R.id.btnCoins);
        }
    }
}
