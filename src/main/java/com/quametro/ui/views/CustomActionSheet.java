/*
 * Builds a bottom-sheet action menu from a layout. init inflates the layout and pins the sheet
 * open, and each setter fills one part: the title, the cancel row or the option rows. Option rows
 * are built in code, each with its position stored as a view tag. Clicks on them, or on the cancel
 * row, go to whatever ActionSheetListener is set at click time, so setListener may run before or
 * after the setters. The cancel row only gets a click handler from setCancelButtonTitle.
 */
package com.quametro.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.quametro.R;
import com.quametro.util.UtilDisplay;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class CustomActionSheet extends BottomSheetDialog {
	
	public interface ActionSheetListener {
		public void onCancel(CustomActionSheet actionSheet);
		public void onOtherButtonClick(CustomActionSheet actionSheet, int index);
	}
	
	public Context mContext;
	public View sheetView;
	public ActionSheetListener mListener;
	
	public CustomActionSheet(Context context) {
		super(context);
		init(context);
	}
	
	@SuppressLint("InflateParams")
	public final void init(Context context) {
		mContext = context;
		sheetView = getLayoutInflater().inflate(R.layout.dialog_bottom_action, null);
		setContentView(sheetView);
		// Any failure in this block, such as a missing design_bottom_sheet view, is swallowed, and
		// the dialog keeps its default sheet behaviour.
		try {
					FrameLayout bottomSheet = (FrameLayout) findViewById(R.id.design_bottom_sheet);
					// Clearing the frame's background leaves only the inflated layout's own
					// background visible.
					bottomSheet.setBackground(null);

					final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
					// 3 = expanded
					behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
					// A peek height of 0 leaves no visible collapsed height.
					behavior.setPeekHeight(0);
					// for BottomSheet drag direction
					behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
						
						@Override
						public void onStateChanged(View bottomSheet, int newState) {
							// 1 = dragging; keep the sheet expanded
							if(newState == BottomSheetBehavior.STATE_DRAGGING) {
								// The sheet snaps back to expanded as soon as a drag starts, so
								// the user cannot drag it down.
								behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
							}
						}
						
						@Override
						public void onSlide(View bottomSheet, float slideOffset) {
						}
					});
		} catch (Exception ignored) { }
	}
	
	/**
	 * 设置取消按钮的标题
	 * 
	 * @param noticeText
	 */
	public void setCancelButtonTitle(String noticeText) {
		LinearLayout cancelButton = (LinearLayout) sheetView.findViewById(R.id.btnActionCancel);
		TextView textView = (TextView) sheetView.findViewById(R.id.txtActionCancel);
		textView.setText(noticeText);
		cancelButton.setOnClickListener(evt->{
			if(mListener != null) {
				mListener.onCancel(CustomActionSheet.this);
			}
		});
	}
	
	public void setListener(ActionSheetListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * 设置按钮文本
	 * 
	 * @param otherButtonTitles
	 */
	public void setOtherButtonTitles(String... otherButtonTitles) {
		LinearLayout actionSheetContent = (LinearLayout) sheetView.findViewById(R.id.otherAction);
		int index = 0;
		// Each call appends rows after any added earlier and numbers them from 0 again. The index
		// passed to onOtherButtonClick is therefore the row's position within this call's titles.
		for(String title : otherButtonTitles) {
			LinearLayout itemButton = new LinearLayout(mContext);
			itemButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			itemButton.setTag(index);
			itemButton.setOrientation(LinearLayout.VERTICAL);
			itemButton.setPadding(UtilDisplay.dp2px(15, mContext), UtilDisplay.dp2px(15, mContext), UtilDisplay.dp2px(15, mContext), UtilDisplay.dp2px(15, mContext));
			itemButton.setClickable(true);
			itemButton.setOnClickListener(view->{
				if(mListener != null) {
					// The Integer tag set above is unboxed to recover the row's index.
					mListener.onOtherButtonClick(CustomActionSheet.this, (int) view.getTag());
				}
			});
			
			TextView textView = new TextView(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			textView.setLayoutParams(params);
			textView.setText(title);
			textView.setTextColor(mContext.getResources().getColor(R.color.actionsheet_title));
			textView.setTextSize(16);
			itemButton.addView(textView);
			
			actionSheetContent.addView(itemButton);
			
			// Separators go only between rows: three titles give separators after rows 0 and 1,
			// and none after the last.
			if(index < otherButtonTitles.length - 1) {
				View line = new View(mContext);
				line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UtilDisplay.dp2px(0.2f, mContext)));
				line.setBackgroundColor(mContext.getResources().getColor(R.color.line_separator));
				actionSheetContent.addView(line);
			}
			
			index++;
		}
	}
	
	/**
	 * 设置标题
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		LinearLayout titleContainer = (LinearLayout) sheetView.findViewById(R.id.titleAction);
		TextView titleTextView = (TextView) sheetView.findViewById(R.id.txtTitle);
		View titleLine = (View) sheetView.findViewById(R.id.titleLine);
		// A null or empty title hides both the title container and its divider and clears the
		// text.
		if(!TextUtils.isEmpty(title)) {
			titleContainer.setVisibility(View.VISIBLE);
			titleLine.setVisibility(View.VISIBLE);
			titleTextView.setText(title);
			
		} else {
			titleContainer.setVisibility(View.GONE);
			titleLine.setVisibility(View.GONE);
			titleTextView.setText(null);
		}
	}
	
	@Override
	public void show() {
		super.show();
	}
}
