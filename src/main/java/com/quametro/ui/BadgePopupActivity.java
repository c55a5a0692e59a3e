/*
 * Shows a popup for one badge passed as a serialized "new_badge" extra. onCreate inflates the
 * layout, then initUI binds the title, description and image views and makes a tap on the root
 * view close the popup with RESULT_OK, and then initData fills those views. initUI has to run
 * first because initData writes into the fields that initUI assigns.
 */
package com.quametro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quametro.R;
import com.quametro.api.domain.BadgeItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class BadgePopupActivity extends AppCompatActivity
{
	public ImageView		mImageViewBadge;
	public TextView		mTextViewBadge;
	public TextView		mTextViewTitle;

	public final void initData()
	{
		Intent intent = getIntent();

		// When the extra is missing, the method returns and the views keep whatever the layout
		// gives them.
		BadgeItem item = (BadgeItem) intent.getSerializableExtra("new_badge");
		if (item == null)
			return;

		// A levelok of 1 picks the new-badge title. Any other value, such as 0, shows the
		// next-level title instead.
		if (item.levelok == 1) //last one's completed
		{
			mTextViewTitle.setText(getString(R.string.string_you_got_new_badge));
		}
		else
		{
			mTextViewTitle.setText(getString(R.string.string_next_level));
		}

		mTextViewBadge.setText(item.leveltitle);

		RequestOptions options = new RequestOptions().skipMemoryCache(false).dontAnimate().centerCrop();
		try {

			// levelimg is appended directly after the host string resource, with no separator
			// added here.
			String imageUrl = "https://" + getString(R.string.end_xmpp) + item.levelimg;
			Glide.with(BadgePopupActivity.this)
					.asBitmap()
					.load(imageUrl)
					.apply(options)
					.into(mImageViewBadge);
		}
		catch (RuntimeException runtimeException) {
		}
	}

	public final void initUI()
	{
		mTextViewTitle	= findViewById( R.id.textview_title);
		mTextViewBadge	= findViewById( R.id.textview_desc);
		mImageViewBadge	= findViewById( R.id.imageview_badge);

		findViewById(R.id.activity_badge_popup).setOnClickListener((View view) -> {
			setResult(RESULT_OK);
			finish();
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_badge_popup);

		initUI();
		initData();
	}
}
