/*
 * Shows badge images as square cells of a GridView, with the data supplied later through setData.
 * Until then the list is null and getCount reports zero. Each cell's side comes from the grid's
 * measured width and column count. An image request is made only for cells in or just after the
 * visible range; other cells have any pending load cleared and their image removed.
 */
package com.quametro.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.quametro.R;
import com.quametro.api.domain.BadgeItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class BadgeThumbAdapter extends BaseAdapter{ 
	
	public Context mContext;

	public GridView mGridView;

	public List<BadgeItem> mArrData;



	public BadgeThumbAdapter(Context c, GridView pGridView){
		mContext = c;
		mGridView = pGridView;
		mArrData = null;
	}

	@Override
	public int getCount(){
		return (mArrData == null) ? 0 : mArrData.size();
	}

	@Override
	public Object getItem(int position){
		return (mArrData == null) ? null : mArrData.get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// The side is the column width minus 2 pixels, using integer division: for a grid 362 wide
		// with 3 columns, w is 362 / 3 - 2 = 118.
		final int w = (mGridView.getMeasuredWidth() / mGridView.getNumColumns()) - 2;

		if (position >= mArrData.size()){
			return null;
		}

		View imageView = convertView;
		if (imageView==null){
			imageView = new ImageView(mContext);
		}

		BadgeItem data = mArrData.get(position);
		final AbsListView.LayoutParams params = new AbsListView.LayoutParams(w, w);
		params.width = w;
		params.height = w;
		imageView.setLayoutParams(params);

		// Only load images for cells that are on screen or just below it
		if (position >= mGridView.getFirstVisiblePosition() && position <= (mGridView.getLastVisiblePosition() + 1)){

			final RequestOptions options =
					new RequestOptions().skipMemoryCache(false).override(w, w).centerCrop().dontAnimate();
			try {
				Glide.with(mContext).load("https://" + mContext.getString(R.string.end_xmpp) + data.levelimg).apply(options).into(
						(ImageView) imageView);
			} catch (RuntimeException ignored) {

			}
		} else {
			// A recycled cell may still hold a load started for an earlier position, so that
			// request is cancelled before the image is blanked.
			Glide.with(mContext).clear(imageView);
			((ImageView) imageView).setImageDrawable(null);
		}

		return imageView;
	}

	/**
	 * Stores the given list reference as is and asks the grid to rebind its cells.
	 */
	public void setData(List<BadgeItem> arrData){
		mArrData = arrData;
		notifyDataSetChanged();
	}
}
