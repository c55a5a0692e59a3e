/*
 * Base activity that records its content view, colours its background, and adds coin-based gift
 * sending and coin recharge on top of the screen. Every setContentView overload routes through
 * wrapContentView, so mRootView is both the view updateUI recolours and the anchor for both
 * popups. The recharge path runs launchRechargePage, then loadData(true), then requestPurchase;
 * the billing service start leads to getProductItems and SKU details, a grid click leads to doBuy,
 * and a completed purchase leads to consumeItem and a server top-up. The gift path runs
 * launchSelectGift, then loadData(false), then HorizontalAdapter, which either redirects to
 * recharge or runs SendGiftTask. Both paths share productArray, giftArray, txtBalance and
 * mPurchaseHelper, and a set of emoji overlay animations plays on a caller-supplied
 * RelativeLayout.
 */
package com.quametro.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.flurry.FlurrySessionManager;
import com.quametro.manager.ColorManager;
import com.quametro.manager.DropdownNotificationHandler;
import com.quametro.manager.GiftManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.adapters.RechargeAdapter;
import com.quametro.util.AnimationUtils;
import com.quametro.util.UtilDisplay;
import com.quametro.util.billing.BillingManager;
import com.quametro.util.billing.BillingUpdatesListener;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.PushNotificationUtils;

@SuppressLint("Registered")
public class CommonFragmentActivity extends FragmentActivity {
    /**
     * Built once in onCreate and reused; noAvailableProduct replaces its content view on each
     * call.
     */
    public me.drakeet.materialdialog.MaterialDialog mMaterialDialog;
    /**
     * Replaced by every showProgress call, then dismissed by the billing callbacks, doBuy and
     * consumeItem.
     */
    public ProgressDialog mProgressDialog;
    /**
     * Exists only between onResume and onPause: it is created fresh on each resume and stopped and
     * cleared on each pause.
     */
    public DropdownNotificationHandler mNotificationHandler;

	/**
	 * Content view recorded by wrapContentView; updateUI colours it and both popups are shown at
	 * its bottom.
	 */
	public View mRootView;

	/**
	 * Read only in onResume, so a value set before resuming reaches the notification handler
	 * created there.
	 */
	public String chatId;
	public boolean checkMessageOwner;

	/**
	 * Kept in a field so the gift adapter's click listener and the recharge button can dismiss it
	 * before opening the recharge popup.
	 */
	public PopupWindow popupSelectGift;
	public HorizontalAdapter giftAdataper;
	/**
	 * Filled by loadData from the "gifts" key; HorizontalAdapter reads it for both its count and
	 * its binding.
	 */
	public JSONArray giftArray;

	/**
	 * Filled from the "iapcodes" key; its order must match the recharge grid, because doBuy
	 * indexes it with the grid's selected position.
	 */
	public JSONArray productArray;

	/**
	 * A new instance is made by each requestPurchase call; doBuy returns early while it is null.
	 */
	public BillingManager mPurchaseHelper = null;
	/**
	 * Set true only by onServiceStarted and false by onBillingError; onDestroy releases the helper
	 * only when it is true.
	 */
	public boolean mPurchaseHelperStarted;
	/**
	 * Set once SKU details arrive; until then a grid click reaches doBuy and silently does
	 * nothing.
	 */
	public boolean isAvailableBuy = false;
	public RechargeAdapter rechargeAdapter;
	/**
	 * Points at the balance label of whichever popup was opened last, because both launch methods
	 * overwrite it.
	 */
	public TextView txtBalance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The session opened here is closed in onStop.
		FlurrySessionManager.initSession(this);
		mMaterialDialog = new me.drakeet.materialdialog.MaterialDialog(this);
		mMaterialDialog.setCanceledOnTouchOutside(true);
	}


	@Override
	public void setContentView(int resId) {
		// Inflated with no parent and handed to the View overload, so this overload also passes
		// through wrapContentView.
		View view = View.inflate(this, resId, null);
		setContentView(view);
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, null);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// wrapContentView returns the view unchanged; the call matters only because it records
		// mRootView.
		View finalView = wrapContentView(view);

		if (params != null) {
			super.setContentView(finalView, params);
		} else {
			super.setContentView(finalView);
		}
	}

	/**
	 * Final, so subclasses cannot skip recording the root that popups and updateUI depend on.
	 */
	public final View wrapContentView(View root) {
		mRootView = root;
		return root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * If called before any showProgress, the field is still null and the resulting
	 * NullPointerException is caught here, like any other runtime failure from dismiss.
	 */
	public void dismissProgress() {
		try {
			mProgressDialog.dismiss();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismissing first keeps at most one of this activity's progress dialogs open. doBuy passes
	 * false so the user cannot back out while a purchase is in flight.
	 */
	public void showProgress(boolean ableToCancel) {
		dismissProgress();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(ableToCancel);
		mProgressDialog.setMessage(getString(R.string.string_loading__));
		mProgressDialog.show();
	}

	public final void updateUI() {
		// The background is applied only once a content view exists; before setContentView nothing
		// is coloured.
		int channelColorIndex = ColorManager.getInstance().getColorIndex();

		if (mRootView != null) {
			mRootView.setBackgroundColor(ColorManager.getInstance()
					.getBackgroundColor(channelColorIndex));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The helper is released only if its service actually started. Clearing the field
		// afterwards makes a later doBuy return early.
		if(mPurchaseHelper != null && mPurchaseHelperStarted){
			mPurchaseHelper.destroy();
		}
		mPurchaseHelper = null;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Repeated on every resume, so a colour change made on another screen shows when the user
		// returns.
		updateUI();
		// Built fresh each time, because onPause drops the previous handler.
		mNotificationHandler = new DropdownNotificationHandler();
		mNotificationHandler.run(this, chatId, checkMessageOwner);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// A restart always follows onStop, which ended the session, so a new one is opened for the
		// visible period.
		FlurrySessionManager.initSession(this);
	}

	@Override
	public void onStop() {
		// Ends the session started in onCreate or onRestart.
		FlurrySessionManager.endSession(this);
		super.onStop();
	}

	@Override
	public void onPause() {
		// Relies on onResume having created the handler, which the activity lifecycle orders
		// before every pause.
		mNotificationHandler.stop();
	    mNotificationHandler = null;
	    super.onPause();
	}

	/**
	 * Places an 80dp image at the left edge, 350dp above the bottom, spins it, and after 300 ms
	 * slides it to the horizontal centre. The target is width / 2 - 40dp: with a 1080 px width at
	 * 3x density that is 540 - 120 = 420 px, so the 240 px image spans 420 to 660, centred on 540.
	 * It then swaps the drawable and fades while growing fivefold.
	 */
	public void doAnimation0(RelativeLayout parent) {
		Point fsize = UtilDisplay.size(this);
		final ImageView aniImage = new ImageView(this);
		aniImage.setX(UtilDisplay.dp2px(0, this));
		aniImage.setY(fsize.y - UtilDisplay.dp2px(350, this));
		aniImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		aniImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f365));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UtilDisplay.dp2px(80, this), UtilDisplay.dp2px(80, this));
		parent.addView(aniImage, params);

		// Kept in a variable so the spin can be cancelled when the slide ends.
		final Animator animator = AnimationUtils.rotateZAnimation(aniImage, 300, 4, 360);
		aniImage.animate().setStartDelay(300).setDuration(300).translationX(fsize.x / 2 - UtilDisplay.dp2px(40, this)).setListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Stops the spin before the drawable swap so the second stage starts upright.
					animator.cancel();
					aniImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f36d));
					// Over 1 s the image fades to alpha 0 and scales to 5x; it is removed only
					// after it is invisible.
					aniImage.animate().setDuration(1000).alpha(0).scaleX(5).scaleY(5).setListener(new Animator.AnimatorListener() {

								@Override
								public void onAnimationStart(Animator animation) {
								}

								@Override
								public void onAnimationRepeat(Animator animation) {
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									parent.removeView(aniImage);


								}

								@Override
								public void onAnimationCancel(Animator animation) {
								}
							}).start();

				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			}).start();

	}

	/**
	 * Places an 80dp image at the right edge (x = width - 80dp), 200dp above the bottom. setY
	 * works through translation, so animating translationY to height - 320dp lifts it 120dp when
	 * the parent places it at its top-left; it then pulses and fades out.
	 */
	public void doAnimation1(RelativeLayout parent) {
		Point fsize = UtilDisplay.size(this);
		final ImageView aniImage = new ImageView(this);
		aniImage.setX(fsize.x - UtilDisplay.dp2px(80, this));
		aniImage.setY(fsize.y - UtilDisplay.dp2px(200, this));
		aniImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		aniImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f339));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UtilDisplay.dp2px(80, this), UtilDisplay.dp2px(80, this));
		parent.addView(aniImage, params);

		aniImage.animate().setDuration(300).translationY(fsize.y - UtilDisplay.dp2px(320, this)).setListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The pulse starts, and removeAnimationImage waits 1 s before fading, which
					// lets the pulse play first.
					AnimationUtils.zoomInOutAnimation(aniImage, 600, 1, 1.3f, 1, 1.3f);
					removeAnimationImage(parent, aniImage);

				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			}).start();

	}

	/**
	 * Lays out four square images in one row with equal gaps: five paddings (left, three between,
	 * right) are taken from the width and the rest is split four ways. With a 1080 px width and 30
	 * px padding: rowWidth = 930, imageSize = 232, x = 30, 292, 554, 816.
	 */
	public void doAnimation2(RelativeLayout parent) {
		// Converted once; the loop reuses it for both the gaps and the row width.
		float deafultPadding = UtilDisplay.dp2px(10, this);
		for(int i = 0; i < 4; i++) {
			Point fsize = UtilDisplay.size(this);
			float rowWidth = fsize.x - 5 * deafultPadding;
			int imageSize =(int) (rowWidth / 4);
			final ImageView aniImage = new ImageView(this);
			final int imageX = (int) (i * (imageSize + deafultPadding) + deafultPadding);
			aniImage.setX(imageX);
			aniImage.setY(fsize.y - UtilDisplay.dp2px(200, this));
			aniImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			aniImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f369));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageSize, imageSize);
			parent.addView(aniImage, params);

			
			// Each image starts 300 ms after the previous one (0, 300, 600, 900 ms) and rises
			// 90dp, from 200dp to 290dp above the bottom, before fading out.
			aniImage.animate().setStartDelay(i * 300).setDuration(300).translationY(fsize.y - UtilDisplay.dp2px(290, this)).setListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							removeAnimationImage(parent, aniImage);

						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}
					}).start();

		}

	}

	/**
	 * Starts fully off-screen at x = -80dp, 290dp above the bottom. It spins while crossing the
	 * screen for 1 s to width + 40dp, which is again off-screen to the right. It then tilts -45
	 * degrees and, after 500 ms, slides back to width - 70dp, so 70dp of its 80dp show before it
	 * fades.
	 */
	public void doAnimation3(RelativeLayout parent) {
		final Point fsize = UtilDisplay.size(this);
		final ImageView aniImage = new ImageView(this);
		aniImage.setX(-UtilDisplay.dp2px(80, this));
		aniImage.setY(fsize.y - UtilDisplay.dp2px(290, this));
		aniImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		aniImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f43b));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UtilDisplay.dp2px(80, this), UtilDisplay.dp2px(80, this));
		parent.addView(aniImage, params);

		final Animator animator = AnimationUtils.rotateZAnimation(aniImage, 200, 5, 360);
		aniImage.animate().setDuration(1000).translationX(fsize.x + UtilDisplay.dp2px(40, this)).setListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Ends the crossing spin so that only the single tilt applies.
					animator.cancel();
					
					// The returned animator is not kept, because this tilt is never cancelled.
					AnimationUtils.rotateZAnimation(aniImage, 100, 1, -45);
					aniImage.animate().setStartDelay(500).setDuration(300).translationX(fsize.x - UtilDisplay.dp2px(70, CommonFragmentActivity.this)).setListener(new Animator.AnimatorListener() {

								@Override
								public void onAnimationStart(Animator animation) {
								}

								@Override
								public void onAnimationRepeat(Animator animation) {
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									removeAnimationImage(parent, aniImage);

								}

								@Override
								public void onAnimationCancel(Animator animation) {
								}
							}).start();

				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			}).start();

	}

	/**
	 * Stages a chase between a 60dp image starting at the left and a 40dp image starting at the
	 * right, both 200dp above the bottom. The targets passed to AnimationUtils are screen
	 * positions: width / 2 - 20dp centres the 40dp image and width / 2 - 30dp centres the 60dp
	 * one, and -100dp places an image above the top edge.
	 */
	public void doAnimation5(RelativeLayout parent) {
		final Point fsize = UtilDisplay.size(this);

		final ImageView catImage = new ImageView(this);
		catImage.setX(0);
		catImage.setY(fsize.y - UtilDisplay.dp2px(200, this));
		catImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		catImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f408));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UtilDisplay.dp2px(60, this), UtilDisplay.dp2px(60, this));
		parent.addView(catImage, params);

		final ImageView mouseImage = new ImageView(this);
		mouseImage.setX(fsize.x - UtilDisplay.dp2px(40, this));
		mouseImage.setY(fsize.y - UtilDisplay.dp2px(200, this));
		mouseImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mouseImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f401));
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(UtilDisplay.dp2px(40, this), UtilDisplay.dp2px(40, this));
		parent.addView(mouseImage, params2);

		AnimationUtils.moveYAnimation(mouseImage, 300, 0, fsize.y - UtilDisplay.dp2px(250, this));
		AnimationUtils.moveYAnimation(catImage, 300, 300, fsize.y - UtilDisplay.dp2px(270, this));

		AnimationUtils.moveXYAnimation(mouseImage, 300, 600, 0, fsize.y - UtilDisplay.dp2px(320, this));
		AnimationUtils.moveXYAnimation(catImage, 300, 900, fsize.x - UtilDisplay.dp2px(60, this), fsize.y - UtilDisplay.dp2px(320, this));

		AnimationUtils.moveXYAnimation(mouseImage, 300, 1200, fsize.x / 2 - UtilDisplay.dp2px(20, this), fsize.y - UtilDisplay.dp2px(350, this));
		AnimationUtils.rotateYAnimation(mouseImage, 100, 3, 1500, 360);
		AnimationUtils.moveYAnimation(mouseImage, 300, 1800, -UtilDisplay.dp2px(100, this));
		// An animator with no property changes serves only as a timer; its end callback fires
		// after the 2100 ms start delay and starts the second act.
		mouseImage.animate().setStartDelay(2100).setListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// The smaller image leaves, and the larger one repeats its route:
							// centre, spin, then off the top.
							parent.removeView(mouseImage);
							AnimationUtils.moveXYAnimation(catImage, 300, 0, fsize.x / 2 - UtilDisplay.dp2px(30, CommonFragmentActivity.this), fsize.y - UtilDisplay.dp2px(350, CommonFragmentActivity.this));
							AnimationUtils.rotateYAnimation(catImage, 100, 3, 300, 360);
							AnimationUtils.moveYAnimation(catImage, 300, 600, -UtilDisplay.dp2px(100, CommonFragmentActivity.this));
							// A second timer of 900 ms, after the three 300 ms steps queued above,
							// removes the larger image.
							mouseImage.animate().setStartDelay(900).setListener(new Animator.AnimatorListener() {

										@Override
										public void onAnimationStart(Animator animation) {
										}

										@Override
										public void onAnimationRepeat(Animator animation) {
										}

										@Override
										public void onAnimationEnd(Animator animation) {
											parent.removeView(catImage);

										}

										@Override
										public void onAnimationCancel(Animator animation) {
										}
									}).start();

						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}
					}).start();

	}

	/**
	 * Centres an 80dp image (x = width / 2 - 40dp) 300dp above the bottom. It spins while, over 2
	 * s, it doubles in size and rises 100dp to 400dp above the bottom; the spin is then cancelled
	 * and the image fades.
	 */
	public void doAnimation9(RelativeLayout parent) {
		Point fsize = UtilDisplay.size(this);
		final ImageView aniImage = new ImageView(this);
		aniImage.setX(fsize.x / 2 - UtilDisplay.dp2px(40, this));
		aniImage.setY(fsize.y - UtilDisplay.dp2px(300, this));
		aniImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		aniImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f451));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UtilDisplay.dp2px(80, this), UtilDisplay.dp2px(80, this));
		parent.addView(aniImage, params);

		final Animator animator = AnimationUtils.rotateYAnimation(aniImage, 500, 4, 0, 360);
		aniImage.animate().setDuration(2000).scaleX(2).scaleY(2).translationY(fsize.y - UtilDisplay.dp2px(400, this)).setListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					animator.cancel();
					removeAnimationImage(parent, aniImage);

				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			}).start();

	}

	/**
	 * Shared exit for the animations: it waits 1 s, fades to alpha 0 over 1 s, then detaches the
	 * view so overlay images do not build up in the parent.
	 */
	public final void removeAnimationImage(final RelativeLayout parent, final View aniImage) {
		aniImage.animate().setStartDelay(1000).setDuration(1000).alpha(0).setListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					parent.removeView(aniImage);

				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			}).start();

	}

	/**
	 * Shows a full-width bottom popup with the coin balance and a grid of coin packs, then starts
	 * loading the product data. Any RuntimeException while building or showing it is logged and
	 * the popup step is abandoned.
	 */
	public void launchRechargePage() {
		try {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View popView = layoutInflater.inflate(R.layout.popup_menu_recharge, null, false);
			final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

			popupWindow.setOutsideTouchable(true);
			popupWindow.setTouchable(true);
			// A background drawable goes with setOutsideTouchable so that touches outside the
			// popup can dismiss it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
			popupWindow.setAnimationStyle(R.style.animationName);
			// Repoints the shared balance label at this popup, so later top-ups update the
			// recharge view.
			txtBalance = (TextView) popView.findViewById(R.id.txt_balance);
			txtBalance.setText(String.valueOf(GiftManager.getInstance(this).getCoinAmount()));
			ImageButton btnClose = (ImageButton) popView.findViewById(R.id.btn_close);
			btnClose.setOnClickListener(v -> {
                try {
                    popupWindow.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });
			GridView gridBalance = (GridView) popView.findViewById(R.id.grid_balance);
			rechargeAdapter = new RechargeAdapter(this, gridBalance);
			gridBalance.setAdapter(rechargeAdapter);

			// Selecting a pack buys it at once; doBuy is a no-op until billing has reported SKU
			// details.
			gridBalance.setOnItemClickListener((parent, view, position, id) -> {
                rechargeAdapter.setSelectedItem(position);
                doBuy();
            });
			
			// true routes the loaded data into rechargeAdapter and the billing setup, which only
			// this popup builds.
			loadData(true);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the gift picker for a post as a full-width bottom popup with a horizontal gift list
	 * and the current balance. The recharge button swaps this popup for the recharge one.
	 */
	public void launchSelectGift(Post post) {
		
		try {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View popView = layoutInflater.inflate(R.layout.popup_menu_gift, null, false);
			popupSelectGift = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

			popupSelectGift.setOutsideTouchable(true);
			popupSelectGift.setTouchable(true);
			popupSelectGift.setBackgroundDrawable(new BitmapDrawable());
			popupSelectGift.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
			popupSelectGift.setAnimationStyle(R.style.animationName);
			txtBalance = (TextView) popView.findViewById(R.id.txt_balance);
			txtBalance.setText(String.valueOf(GiftManager.getInstance(this).getCoinAmount()));
			ImageButton btnClose = (ImageButton) popView.findViewById(R.id.btn_close);
			btnClose.setOnClickListener(v -> {
                try {
                    popupSelectGift.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });
			Button btnRecharge = (Button) popView.findViewById(R.id.btnRecharge);
			btnRecharge.setOnClickListener(v -> {
                popupSelectGift.dismiss();
                launchRechargePage();
            });

			RecyclerView layoutGift = (RecyclerView) popView.findViewById(R.id.layoutGift);  
			// Gets the post so that a tapped gift can be sent to it through SendGiftTask.
			giftAdataper = new HorizontalAdapter(this, post);
			// 0 = horizontal orientation
			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
			layoutGift.setLayoutManager(linearLayoutManager);
			layoutGift.setAdapter(giftAdataper);
			
			// false only refreshes the gift list; billing is not started from this popup.
			loadData(false);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Fetches the gift and product JSON through one of two GiftManager calls, chosen by
	 * isNeedUpdate; both callbacks handle the same shape. A null reply opens the retry dialog.
	 * Otherwise both arrays are stored, and the flag picks the consumer: the recharge adapter plus
	 * billing setup, or a refresh of the gift list. The flag must match the popup that is open,
	 * because each branch uses the adapter that only that popup creates.
	 */
	public void loadData(boolean needProductDetail) {
		if (GiftManager.getInstance(this).isNeedUpdate()) {
			GiftManager.getInstance(this).updateVersion(jobj -> {
                if(jobj == null) {
                    noAvailableProduct(needProductDetail);
                    return;
                }

                try {
                    // productArray is assigned before giftArray, so a reply without "gifts" still
                    // replaces productArray before the JSONException is swallowed.
                    productArray = jobj.getJSONArray("iapcodes");
                    giftArray = jobj.getJSONArray("gifts");
                    if(needProductDetail) {
                        rechargeAdapter.setData(productArray);
                        requestPurchase();
                    } else {
                         giftAdataper.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                }
            });

		} else {
			GiftManager.getInstance(this).loadCoins(jobj -> {
                if(jobj == null){
                    noAvailableProduct(needProductDetail);
                    return;

                }
                try {
                    productArray = jobj.getJSONArray("iapcodes");
                    giftArray = jobj.getJSONArray("gifts");
                    if(needProductDetail) {
                        rechargeAdapter.setData(productArray);
                        requestPurchase();
                    } else {
                         giftAdataper.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                }
            });
		}
	}

	/**
	 * Reuses the permission dialog layout to show a no-connection message. Retry calls loadData
	 * again with the same flag, so the user can keep retrying until data arrives.
	 */
	public final void noAvailableProduct(boolean needProductDetail) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.dialog_permission, null);

		String message = getResources().getString(R.string.string_no_connection) + "\n\n";
		message += getResources().getString(R.string.string_no_internet_try_again);

		TextView textContent = (TextView) dialogView.findViewById(R.id.txtMessage);
		textContent.setText(message);

		Button btnNotNow = (Button) dialogView.findViewById(R.id.btnNotNow);
		btnNotNow.setText(R.string.string_cancel);
		btnNotNow.setOnClickListener(v -> mMaterialDialog.dismiss());

		Button btnContinue = (Button) dialogView
				.findViewById(R.id.btnContinue);
		btnContinue.setText(R.string.string_retry);
		btnContinue.setOnClickListener(v -> {
            mMaterialDialog.dismiss();
            loadData(needProductDetail);
        });

		mMaterialDialog.setView(dialogView);
		mMaterialDialog.show();
	}

	/**
	 * Empty hook that SendGiftTask calls on the UI thread with the post and its adapter position
	 * before the network request; overriding classes can react to a gift being sent.
	 */
	public void onUpdatePost(Post post, int adapterIndex) {}

	public final void requestPurchase(){
		if(!PushNotificationUtils.isAvailable(this)){
			// required services not available
			return;
		}
		// Each call builds a new helper. Its callbacks form a chain: a started service requests
		// product details, arriving details enable buying, and a purchase is consumed.
		mPurchaseHelper = new BillingManager(this, new BillingUpdatesListener() {

			@Override
			public void onBillingError(String errorMessage) {
				// Clearing the flag keeps onDestroy from releasing a helper whose service never
				// started. The progress dialog is closed because the failed flow will not reach
				// consumeItem.
				mPurchaseHelperStarted = false;
				dismissProgress();
				if(!TextUtils.isEmpty(errorMessage)){
					Toast.makeText(CommonFragmentActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onPurchaseReady(Map<String, SkuDetails> skuDetailsMap) {
				isAvailableBuy = true;
				// The adapter can now pair each grid entry with its store details.
				rechargeAdapter.setSku(skuDetailsMap);
			}

			@Override
			public void onServiceStarted() {
				mPurchaseHelperStarted = true;
				getProductItems();
			}

			@Override
			public void onPurchased(Purchase purchase) {
				 consumeItem(purchase);
			}


		});
	}

	/**
	 * Collects the "ref" of each product and asks the billing helper for in-app SKU details.
	 * Entries without a ref are logged and skipped, so [{"ref":"a"},{"x":1},{"ref":"b"}] yields
	 * ["a","b"]. With a null or empty productArray no query is made, isAvailableBuy stays false,
	 * and doBuy keeps returning early.
	 */
	public final void getProductItems() {
		if(productArray != null && productArray.length() != 0) {
			ArrayList<String> skuList = new ArrayList<>();
			for (int i = 0; i< productArray.length(); i++) {
				try {
					String ref = productArray.getJSONObject(i).getString("ref");
					skuList.add(ref);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			try {
				mPurchaseHelper.querySkuDetails(skuList, "inapp");
			} catch (RuntimeException e) {
			}
		}
	}

	/**
	 * Starts the store purchase for the selected pack, but only once the helper exists, details
	 * have arrived and products are loaded. The non-cancelable progress stays open on success
	 * until onBillingError or consumeItem closes it.
	 */
	public final void doBuy() {
		if(mPurchaseHelper == null) {
			return;
		}

		if(!isAvailableBuy) {
			return;
		}

		if(productArray == null) {
			return;
		}

		showProgress(false);

		try {
			int selectedItem = rechargeAdapter.getSelectedItem();

			// The grid position indexes productArray directly, which holds because the adapter was
			// given that same array.
			String ref = productArray.getJSONObject(selectedItem).getString("ref");


			SkuDetails skuDetails = mPurchaseHelper.getSkuDetail(ref);

			// No details for this ref means the store did not return it; the progress is closed
			// and nothing else happens.
			if(skuDetails != null) {
				mPurchaseHelper.initiatePurchaseFlow(this, skuDetails);
			} else {
				dismissProgress();
			}
		} catch (JSONException | RuntimeException e) {
			e.printStackTrace();
			dismissProgress();
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Consumes the purchase so it can be bought again, then reports the SKU, original JSON and
	 * signature to the server through topUp. Each outcome closes the progress dialog, and the
	 * balance label changes only when the server returns a non-null reply.
	 */
	public final void consumeItem(final Purchase purchase){

	    try {
            mPurchaseHelper.handleConsumablePurchasesAsync(purchase, (billingResult, purchaseToken) -> {
                // response code 0 means success
                if(billingResult.getResponseCode() == 0) {
                    GiftManager.getInstance(this).topUp(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), jsonObject -> {
                        dismissProgress();
                        if(jsonObject != null) {
                            txtBalance.setText(String.valueOf(GiftManager.getInstance(this).getCoinAmount()));
                        }
                    });
                } else {
                    dismissProgress();
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
            dismissProgress();
        }
	}



	/**
	 * A non-static inner class, so it reads the activity's giftArray and can dismiss the gift
	 * popup and open the recharge popup directly.
	 */
	public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.GiftHolder> {
		public Context context;
        public Post mPost;

		public class GiftHolder extends RecyclerView.ViewHolder {
			public ImageView giftImage;
			public TextView txtCoins;

			public GiftHolder(View view) {
				super(view);
				giftImage = view.findViewById(R.id.imgGift);
				txtCoins = view.findViewById(R.id.txtCoins);
			}

		}

		public HorizontalAdapter(Context context, Post post ){
			this.context = context;
			mPost = post;
		}

		public final String imageUrl(String source) {
			if (!source.startsWith("http://") && !source.startsWith("https://")){
                source = String.format("https://%s%s", context.getString(R.string.end_xmpp), source);
            }
			return source;
		}

		@Override
		public int getItemCount() {
			// Shows nothing until loadData has filled the array; notifyDataSetChanged then makes
			// the list re-read it.
			if(giftArray == null) {
				return 0;
			}
			return giftArray.length();
		}

		@Override
		public HorizontalAdapter.GiftHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_gift, parent, false);
			return new GiftHolder(view);
		}

		@Override
		public void onBindViewHolder(HorizontalAdapter.GiftHolder holder, @SuppressLint("RecyclerView") final int pos) {
			Point size = UtilDisplay.size(context);
			// Each gift image is a quarter of the screen width, for example 270 px on a 1080 px
			// screen, so about four are visible at once.
			ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(size.x / 4, ViewGroup.LayoutParams.MATCH_PARENT);
			holder.giftImage.setLayoutParams(lp);

			JSONObject jobj = null;

			try {
				jobj = giftArray.getJSONObject(pos);
				// Integer.MIN_VALUE keeps the original image size
				RequestOptions requestOptions = new RequestOptions()
						.skipMemoryCache(false)
						.override(Integer.MIN_VALUE).dontAnimate().dontTransform();

				// An image-loading failure is ignored so that the coin caption below is still set.
				try {
				    Glide
							.with(context)
							.asDrawable()
							.clone()
							.load(imageUrl(jobj.getString("thumb"))).apply(requestOptions)
							.into(holder.giftImage);
				} catch (RuntimeException ignored) {

				}

				holder.txtCoins.setText(String.format("%s coins", jobj.getString("coins")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// A final copy for the listener; it stays null when the JSON read failed, and the
			// listener then ignores taps.
			JSONObject finalJobj = jobj;
			holder.giftImage.setOnClickListener(view -> {
				if(finalJobj == null) {
					return;
				}
				AnimationUtils.zoomInOutAnimation(holder.giftImage, 300, 1, 1.3f, 1, 1.3f);
				try {
					int coins = GiftManager.getInstance(context).getCoinAmount();
					// If the balance is below the gift's price, the picker closes and the recharge
					// popup opens; otherwise the gift is sent with its pid, price and list
					// position.
					if( coins < finalJobj.getInt("coins")) {
						popupSelectGift.dismiss();
						launchRechargePage();
					} else {
						new SendGiftTask(CommonFragmentActivity.this, mPost, finalJobj.getInt("pid"), finalJobj.getInt("coins"), pos).execute();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			});

		}



	}

	/**
	 * Sends a gift without holding the activity strongly. Every stage re-reads the reference and
	 * stops if the activity is gone or finishing. onPreExecute and onPostExecute run on the UI
	 * thread and doInBackground runs off it, as AsyncTask defines.
	 */
	public static class SendGiftTask extends AsyncTask<Void, Void, Post> {
		public WeakReference<CommonFragmentActivity> activityReference;
		public Post mPost;
        public int mPid;
        public int mCoin;
        public int mIndex;

		// only retain a weak reference to the activity
		public SendGiftTask(CommonFragmentActivity context, Post post, int pid, int coin, int index) {
			activityReference = new WeakReference<>(context);
			mPost = post;
			mPid = pid;
			mCoin = coin;
			mIndex = index;
		}


		@Override
		public void onPreExecute() {
			CommonFragmentActivity activity = activityReference.get();
			if(activity == null || activity.isFinishing()) {
				return;
			}
			activity.onUpdatePost(mPost, mIndex);
		}


		@Override
		public Post doInBackground(Void... params) {
			CommonFragmentActivity activity = activityReference.get();
			if(activity == null || activity.isFinishing()) {
				return null;
			}
			// The server call takes the post's ID and the gift pid; a null result means nothing
			// changes locally.
			return Connect.getInstance(activity).setGift(mPost.postID, mPid);
		}


		@Override
		public void onPostExecute(Post result) {
			CommonFragmentActivity activity = activityReference.get();
			if(activity == null || activity.isFinishing()) {
				return;
			}

			if(result != null) {
				// The price is deducted from the locally held balance rather than re-read from the
				// server; for example, 500 coins minus a 120-coin gift stores 380.
				int selCoins = GiftManager.getInstance(activity).getCoinAmount() - mCoin;
				GiftManager.getInstance(activity).setCoinAmount(selCoins);

				activity.txtBalance.setText(String.valueOf(GiftManager.getInstance(activity).getCoinAmount()));

				// send UpdatePost broadcast with the updated post
				Intent intent = new Intent();
				intent.setAction("UpdatePost");
				// Receivers must read the extra under this same key, the Post class's full name.
				intent.putExtra("com.quametro.connect.Post", result);
				androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

				// Vibrates only after a successful send, as feedback for the completed gift.
				YabbManager.getInstance().playVibrate(activity);
			}
		}
	}
}
