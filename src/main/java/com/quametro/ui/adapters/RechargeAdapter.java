/*
 * Shows purchasable coin packs in a grid, highlighting one selected cell and showing each pack's
 * store price. setData supplies the packs, setSku a map of billing SkuDetails keyed by each pack's
 * ref, and setSelectedItem moves the highlight; each of these setters triggers a redraw. Cells can
 * be drawn before prices arrive and show "?" until then.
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
import android.widget.TextView;

import com.quametro.R;
import com.quametro.util.UtilDisplay;

import com.android.billingclient.api.SkuDetails;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeAdapter extends BaseAdapter {
    public Context mContext;

    public JSONArray mArrData;
    public GridView mGridView;
    /**
     * Starts at 0, so the first pack is highlighted until another is chosen.
     */
    public int selectedItem = 0;
    public Map<String, SkuDetails> skuDetailsMap;

    public RechargeAdapter(Context context, GridView gv) {
        mContext = context;
        mGridView = gv;
        mArrData = null;
    }

    public void setData(JSONArray data) {
        mArrData = data;
        notifyDataSetChanged();
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    public void setSku(Map<String, SkuDetails> skuDetails) {
        this.skuDetailsMap = skuDetails;
        notifyDataSetChanged();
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
        // Cell width is one column minus 20 px; for example, 1080 px over 3 columns gives 360 - 20
        // = 340. The height is fixed separately at 90 dp.
        int dWidth = (mGridView.getMeasuredWidth() / mGridView.getNumColumns()), desiredWidth;
        desiredWidth = dWidth - 20;

        View v = convertView;
        RechargeHolder holder;

        if (convertView == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.list_item_recharge, null, false);
            holder = new RechargeHolder(v);
            v.setTag(holder);

            // Size is applied only on first inflation; recycled cells keep it.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(desiredWidth, desiredWidth);
            params.width = desiredWidth;
            params.height = UtilDisplay.dp2px(90.0F, mContext);
            v.setLayoutParams(params);
        } else {
            holder = (RechargeHolder) v.getTag();
        }

        // The background is set on every bind because a recycled cell may have been the
        // highlighted one.
        if (selectedItem == position)
            v.setBackground(mContext.getResources().getDrawable(R.drawable.rounned_corner_buy_active));
        else
            v.setBackground(mContext.getResources().getDrawable(R.drawable.rounned_corner_buy));

        try {
            JSONObject jObject = mArrData.getJSONObject(position);
            String pid = jObject.getString("ref");
            // The coin count is the second underscore-separated part of ref, so "coins_500" shows
            // 500. The full ref is also the key into the SKU map.
            String [] coins = pid.split("_");

            holder.txtCoins.setText(coins[1]);
            SkuDetails skuDetails = skuDetailsMap == null ? null : skuDetailsMap.get(pid);
            if (skuDetails == null)
                holder.txtPrice.setText("?");
            else
                holder.txtPrice.setText(skuDetails.getPrice());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return v;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public static class RechargeHolder {
        public TextView txtCoins;
        public TextView txtPrice;

        public RechargeHolder(View v) {
            txtCoins = (TextView) v.findViewById(R.id.txtCoins);
            txtPrice = (TextView) v.findViewById(R.id.txtPrice);
        }
    }
}
