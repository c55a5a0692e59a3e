/*
 * Binds a list of BadgeItem records to rows inflated from list_item_badge, showing each badge's
 * title, description, optional comment and a remote image. The constructor stores the same list
 * object it hands to ArrayAdapter, so the adapter's count and the rows that getView builds by
 * position come from one list. Rows are recycled through a ViewHolder kept in each view's tag, so
 * child lookups run once per inflated row.
 */
package com.quametro.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.api.domain.BadgeItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class BadgeListAdapter extends ArrayAdapter<BadgeItem> {
	public final LayoutInflater mInflater;

	/**
	 * Caches the four child views of a row so that a recycled row skips findViewById.
	 */
	public static class ViewHolder {
		public ImageView badgeImageView;
		public TextView badgeTitleTextView;
		public TextView badgeDescTextView;
		public TextView badgeCommentTextView;

		public ViewHolder(View view) {
			badgeImageView = (ImageView) view.findViewById(R.id.imageview_badge);
			badgeTitleTextView = (TextView) view.findViewById(R.id.textview_title);
			badgeDescTextView = (TextView) view.findViewById(R.id.textview_desc);
			badgeCommentTextView = (TextView) view.findViewById(R.id.textview_comment);
		}
	}

	public ArrayList<BadgeItem> mBadgeList;

	public BadgeListAdapter(final Context context, final ArrayList<BadgeItem> objects) {
		super(context, R.layout.list_item_badge, objects);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mBadgeList = objects;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View v = convertView;
		final ViewHolder holder;
		// A null convertView means there is no row to reuse, so one is inflated and given a new
		// holder; otherwise the holder tagged onto it earlier is read back.
		if (convertView == null) {
			v = mInflater.inflate(R.layout.list_item_badge, null);
			holder = new ViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		final BadgeItem i = mBadgeList.get(position);

		holder.badgeTitleTextView.setText(i.leveltitle);
		holder.badgeDescTextView.setText(i.leveldesc);

		final String levelcomment = i.levelcomment;
		// A null or empty comment hides the view with GONE, which also frees its space; because
		// rows are recycled, the other branch must set VISIBLE again.
		if (levelcomment != null && !levelcomment.isEmpty()) {
			holder.badgeCommentTextView.setText(i.levelcomment);
			holder.badgeCommentTextView.setVisibility(TextView.VISIBLE);
		} else {
			holder.badgeCommentTextView.setVisibility(TextView.GONE);
		}


		final RequestOptions options =
				new RequestOptions().skipMemoryCache(false).override(140, 140).centerCrop().dontAnimate();
		// A RuntimeException from Glide is dropped, and the row is still returned without a new
		// image request.
		try {
			Glide.with(getContext()).load("https://"+getContext().getString(R.string.end_xmpp) + i.levelimg).apply(options).into(
					holder.badgeImageView);
		} catch (RuntimeException ignored) {
		}

		return v;
	}
}
