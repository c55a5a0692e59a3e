/*
 * Shows a subscription purchase screen with four promotional pages in a pager, three plan tiles
 * (12, 6 and 1 month) and Continue and Cancel buttons. onCreate builds the pager, highlights the 6
 * month tile, blanks the prices and calls loadData. loadData fetches the product list from
 * SubscriptionManager, and requestPurchase then creates a BillingManager whose listener queries
 * SKU details, fills in the prices and enables buying. A completed purchase is acknowledged and
 * reported through topUp before the screen closes. buy() needs productArray, isAvailableBuy and
 * mPurchaseHelper all set before it starts a purchase.
 */
package com.quametro.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.viewpagerindicator.CirclePageIndicator;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.SubscriptionManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.fragments.SubscriptionAdsFragment;
import com.quametro.util.UtilDisplay;
import com.quametro.util.billing.BillingManager;
import com.quametro.util.billing.BillingUpdatesListener;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.drakeet.materialdialog.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.linphone.PushNotificationUtils;

public class SubscriptionActivity extends AppCompatActivity implements View.OnClickListener {
	
	public LinearLayout layout12month;
	public LinearLayout layout6month;
	public LinearLayout layout1month;
	public TextView txt12PriceMonth;
	public TextView txt12Save;
	public TextView txt12Price;
	public TextView txt6PriceMonth;
	public TextView txt6Save;
	public TextView txt6Price;
	public TextView txt1PriceMonth;
	public TextView txt1Price;
	public Button btnContinue;
	public Button btnCancel;
	public CirclePageIndicator indicator;
	public SubscriptionAdsFragment ads1;
	public SubscriptionAdsFragment ads2;
	public SubscriptionAdsFragment ads3;
	public SubscriptionAdsFragment ads4;
	
	public Timer timerAds;
	public Timer superLikesTimer;
	
	public ProgressDialog mProgressDialog;
	
	/**
	 * Index of the highlighted tile: 0 is 12 months, 1 is 6 months, 2 is 1 month. Java starts it
	 * at 0, so the first selecteSubscription(1) in onCreate moves the highlight instead of calling
	 * buy().
	 */
	public int selectedSubscription;
	/**
	 * Taken from the intent extra, with true as the default; true rotates the pages on a timer,
	 * false parks the pager on the third page.
	 */
	public boolean doAnimation;
	/**
	 * Set in onPurchaseReady once SKU details arrive; until then buy() does nothing.
	 */
	public boolean isAvailableBuy = false;
	/**
	 * The iapcodes array from the server. updateInfo expects the refs at indexes 0, 1 and 2 to
	 * contain 1, 6 and 12, and buy() indexes it with 2 - selectedSubscription.
	 */
	public JSONArray productArray = null;
	public MaterialDialog mMaterialDialog;
	
	public BillingManager mPurchaseHelper;
	/**
	 * Seconds left on the super likes countdown; the LoadUserTask timer lowers it by one each
	 * second until it goes below zero.
	 */
	public int superLikesAlso;
	/**
	 * True from onServiceStarted until onBillingError; onDestroy calls destroy() on the billing
	 * manager only while this is set.
	 */
	public boolean mPurchaseHelperStarted;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_subscription);
		
		doAnimation = getIntent().getBooleanExtra("doAnimation", true);
		
		// Must follow setContentView, because it looks up the pager and indicator views by id.
		setupSubscriptionAds();
		
		layout12month = findViewById(R.id.layout12month);
		layout12month.setOnClickListener(this);
		layout6month = findViewById(R.id.layout6month);
		layout6month.setOnClickListener(this);
		layout1month = findViewById(R.id.layout1month);
		layout1month.setOnClickListener(this);
		txt12PriceMonth = findViewById(R.id.txt12PriceMonth);
		txt12Save = findViewById(R.id.txt12Save);
		txt12Price = findViewById(R.id.txt12Price);
		txt6PriceMonth = findViewById(R.id.txt6PriceMonth);
		txt6Save = findViewById(R.id.txt6Save);
		txt6Price = findViewById(R.id.txt6Price);
		txt1PriceMonth = findViewById(R.id.txt1PriceMonth);
		txt1Price = findViewById(R.id.txt1Price);
		
		btnContinue = findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(this);
		btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		TextView txtLink = findViewById(R.id.txtLink);
		// LinkMovementMethod is what makes the anchor in the HTML set below respond to taps.
		txtLink.setMovementMethod(LinkMovementMethod.getInstance());
		
		String strNote = "By tapping Continue, your payment will be charged to your Google Play account, and your subscription will automatically renew for the same package length at the same price until you cancel in settings in the Google Play store. By tapping Continue, you agree to our ";
		
		txtLink.setText(strNote);
		
		// The plain note is wrapped in HTML: a bold heading line, then the note with a link after
		// it. Html.fromHtml turns the anchor into a clickable span.
		strNote = String.format(Locale.getDefault(), "<html><header><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no'></header><body><div style=\"text-align: center; color: white; font-weight: bold; font-size: 14px\">%s</div><div style=\"text-align: center; color: white; font-size: 12px\">%s <a href=\"https://www.app-legal.example/terms-and-privacy\">%s</a>.</div></body></html>",
			"Recurring billing, cancel anytime",
			strNote,
			"Terms and Privacy");
		
		txtLink.setText(Html.fromHtml(strNote));
		
		mMaterialDialog = new MaterialDialog(this);
		mMaterialDialog.setCanceledOnTouchOutside(true);
		
		// selectedSubscription is still 0 here, so asking for 1 highlights the 6 month tile rather
		// than calling buy().
		selecteSubscription(1);
		
		// Clears every price label until SKU details arrive.
		updateInfo(null);
		
		loadData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The tracker may be null, so the screen view is logged only when one exists.
		FirebaseAnalytics tracker = YabbManager.getTracker();
		if (tracker != null) {
			tracker.setCurrentScreen(this, "Subscription Screen", null);
		}
	}
	
	/**
	 * Returns early with no user, leaving ads1–ads4 null and not starting LoadUserTask.
	 * onPostExecute writes to those fragments, so the task must start only after they exist.
	 */
	public final void setupSubscriptionAds() {
		// Uses the user saved on disk when none is held in memory.
		WeLikeUser currentUser = Connect.getInstance(this).getCurrentUser();
		if (currentUser == null)
			currentUser = WeLikeUser.loadFromDisk(this);
		
		if (currentUser == null)
			return;
		
		ads1 = SubscriptionAdsFragment.newInstance(0);
		ads1.strHelp = getString(R.string.string_see_who_likes_you);
		
		// Without a positive count the detail text stays empty; LoadUserTask may fill it in later.
		if (currentUser.tinderCount > 0) {
			ads1.strDetail = String.format(Locale.getDefault(), "%d %s", currentUser.tinderCount, getString(R.string.string_people_already_like_you));
		} else
			ads1.strDetail = "";
		
		ads2 = SubscriptionAdsFragment.newInstance(1);
		ads2.strHelp = getString(R.string.string_unlimited_likes);
		ads2.strDetail = getString(R.string.string_swipe_right_left_as_much_as_you_want);
		
		ads3 = SubscriptionAdsFragment.newInstance(2);
		// With no positive limit ads3 gets no strHelp here; LoadUserTask may set it later.
		if (currentUser.superLikesLimit > 0) {
			ads3.strHelp = String.format(Locale.getDefault(), "%d %s", currentUser.superLikesLimit, getString(R.string.string_super_lies_per_day));
		}
		
		ads4 = SubscriptionAdsFragment.newInstance(3);
		ads4.strHelp = getString(R.string.string_unlimited_rewinds);
		ads4.strDetail = getString(R.string.string_go_back_and_swipe_again);
		
		// With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen reaches the resumed
		// state.
		MyPagerAdapter mAdapter = new MyPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		ViewPager mPager = findViewById(R.id.viewpager);
		mPager.setAdapter(mAdapter);
		
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mPager);
		
		// Radius is 5 dp converted to pixels, for example 10 px at density 2.0.
		final float density = getResources().getDisplayMetrics().density;
		indicator.setRadius(5 * density);
		indicator.setPageColor(0xffC2C2C2);
		indicator.setFillColor(0xff44BCE9);
		indicator.setStrokeColor(0xff000000);
		indicator.setStrokeWidth(0);
		
		if (doAnimation) {
			// Timer tasks run on the Timer's own thread, not the UI thread, so the page change is
			// passed to UtilDisplay.dispatch.
			TimerTask rotateAdsTask = new TimerTask() {
				@Override
				public void run() {
					if (isFinishing())
						return;
					
					UtilDisplay.dispatch(() -> {
						// Wraps after the last of the four pages: from page 3 the next page is 0.
						int nextIndex = indicator.getCurrentPage() + 1;
						if (nextIndex > 3) {
							nextIndex = 0;
						}
						
						indicator.setCurrentItem(nextIndex);
					});
				}
			};
			timerAds = new Timer();
			// First turn after 2 seconds, then every 2 seconds until onDestroy cancels timerAds.
			timerAds.schedule(rotateAdsTask, 2000, 2000);
		} else {
			// Without animation the pager stays on the third page, which shows ads3.
			indicator.setCurrentItem(2);
		}
		
		// Fetches a fresh user in the background to update the ad texts, which were built here
		// from the cached user.
		new LoadUserTask(this).execute();
	}
	
	/**
	 * Acknowledges the purchase, then reports its SKU, original JSON and signature through topUp.
	 * The topUp callback closes the screen whatever its result holds. The progress dialog is
	 * dismissed after topUp, on a non-zero response and on a RuntimeException.
	 */
	public final void consumeItem(final Purchase purchase) {
		try {
			mPurchaseHelper.acknowledgeNonConsumablePurchasesAsync(purchase, billingResult -> {
				// Response code 0 is BillingClient.BillingResponseCode.OK.
				if (billingResult.getResponseCode() == 0) {
					SubscriptionManager.getInstance(SubscriptionActivity.this).topUp(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), result -> {
						//Success
						dismissProgress();
						finish();
					});
				} else {
					//Failed
					dismissProgress();
				}
			});
		} catch (RuntimeException re) {
			re.printStackTrace();
			dismissProgress();
		}
	}
	
	/**
	 * Does nothing until billing exists, SKU details have arrived and the product list is loaded.
	 * The progress dialog shown here cannot be cancelled by the user; consumeItem, onBillingError
	 * and the catch blocks below dismiss it.
	 */
	public final void buy() {
		if (mPurchaseHelper != null && isAvailableBuy && productArray != null) {
			showProgress(false);
			
			try {
				// products are listed 1, 6, 12 months while the selection index runs 12, 6, 1 months
				String strCode = productArray.getJSONObject(2 - selectedSubscription).getString("ref");
				// With selection 0 (12 months) the ref comes from index 2. When no details are
				// known for that ref, no purchase flow starts.
				SkuDetails skuDetails = mPurchaseHelper.getSkuDetail(strCode);
				if (skuDetails != null) {
					mPurchaseHelper.initiatePurchaseFlow(SubscriptionActivity.this, skuDetails);
				}
			} catch (JSONException error) {
				error.printStackTrace();
				dismissProgress();
				Toast.makeText(SubscriptionActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
			} catch (RuntimeException re) {
				re.printStackTrace();
				dismissProgress();
				Toast.makeText(SubscriptionActivity.this, re.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Tapping the tile that is already selected acts like Continue and calls buy(). Otherwise all
	 * three tiles get the plain background and only the chosen one gets the active background.
	 */
	public final void selecteSubscription(int which) {
		if (selectedSubscription == which) {
			buy();
			return;
		}
		
		selectedSubscription = which;
		
		layout12month.setBackground(getResources().getDrawable(R.drawable.layout_roundbg));
		layout6month.setBackground(getResources().getDrawable(R.drawable.layout_roundbg));
		layout1month.setBackground(getResources().getDrawable(R.drawable.layout_roundbg));
		
		if (selectedSubscription == 0) {
			layout12month.setBackground(getResources().getDrawable(R.drawable.layout_roundbg_active));
		}
		if (selectedSubscription == 1) {
			layout6month.setBackground(getResources().getDrawable(R.drawable.layout_roundbg_active));
		}
		if (selectedSubscription == 2) {
			layout1month.setBackground(getResources().getDrawable(R.drawable.layout_roundbg_active));
		}
	}
	
	/**
	 * Fills the price labels from SKU details keyed by product ref, and clears them all when the
	 * map is null. A plan is shown only if its ref contains the expected month count and details
	 * exist for it. Prices are whole units, because dividing the micros by 1,000,000 truncates:
	 * 4,990,000 micros becomes 4.
	 */
	public final void updateInfo(Map<String, SkuDetails> detailMap) {
		if (detailMap == null) {
			txt12PriceMonth.setText("");
			txt12Save.setText("");
			txt12Price.setText("");
			
			txt6PriceMonth.setText("");
			txt6Save.setText("");
			txt6Price.setText("");
			
			txt1PriceMonth.setText("");
			txt1Price.setText("");
			return;
		}
		
		// Stays 1 when the monthly plan has no details, and the 6 and 12 month savings are then
		// measured against 1.
		long price1M = 1;
		
		try {
			String strRef = productArray.getJSONObject(0).getString("ref");
			if (!TextUtils.isEmpty(strRef) && strRef.contains("1")) {
				SkuDetails sku1M = detailMap.get(strRef);
				if (sku1M != null) {
					price1M = sku1M.getPriceAmountMicros() / 1000000;
					
					// Keeps the text of getPrice() before the first occurrence of price1M's digits. "X4.99"
					// split on "4" gives "X". If getPrice() starts with those digits the result is "",
					// and if they are absent the whole string is kept.
					String currency = sku1M.getPrice().split(String.valueOf(price1M))[0];
					
					String strInfo = String.format(Locale.getDefault(), "%s%d/mo", currency, price1M);
					txt1PriceMonth.setText(strInfo);
					txt1Price.setText(sku1M.getPrice());
				}
			}
			
			strRef = productArray.getJSONObject(1).getString("ref");
			if (!TextUtils.isEmpty(strRef) && strRef.contains("6")) {
				SkuDetails sku6M = detailMap.get(strRef);
				if (sku6M != null) {
					long price6M = sku6M.getPriceAmountMicros() / 1000000;
					
					String currency = sku6M.getPrice().split(String.valueOf(price6M))[0];
					
					// Integer division: a 6 month price of 29 gives 4 per month.
					price6M = price6M / 6;
					
					String strInfo = String.format(Locale.getDefault(), "%s%d/mo", currency, price6M);
					txt6PriceMonth.setText(strInfo);
					// The discount is measured against the 1 month figure. With price1M 10 and price6M
					// 5: (1 - 0.5) * 100 = 50.
					int discount = (int) ((1.0f - (float) price6M / (float) price1M) * 100);
					strInfo = String.format(Locale.getDefault(), "%s %d%s", getString(R.string.string_save).toUpperCase(), discount, "%");
					txt6Save.setText(strInfo);
					txt6Price.setText(sku6M.getPrice());
				}
			}
			
			strRef = productArray.getJSONObject(2).getString("ref");
			if (!TextUtils.isEmpty(strRef) && strRef.contains("12")) {
				SkuDetails sku12M = detailMap.get(strRef);
				if (sku12M != null) {
					long price12M = sku12M.getPriceAmountMicros() / 1000000;
					
					String currency = sku12M.getPrice().split(String.valueOf(price12M))[0];
					
					price12M = price12M / 12;
					
					String strInfo = String.format(Locale.getDefault(), "%s%d/mo", currency, price12M);
					txt12PriceMonth.setText(strInfo);
					// For example, a 12 month price of 59 gives 59 / 12 = 4 per month; with
					// price1M at 9 the saving is (1 - 4/9) * 100 = 55.6, cast to 55.
					int discount = (int) ((1.0f - (float) price12M / (float) price1M) * 100);
					strInfo = String.format(Locale.getDefault(), "%s %d%s", getString(R.string.string_save).toUpperCase(), discount, "%");
					txt12Save.setText(strInfo);
					txt12Price.setText(sku12M.getPrice());
				}
			}
		} catch (JSONException error) {
			// A JSON error, such as fewer than three products or a missing ref, stops the filling
			// there; labels already set keep their text.
			error.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View view) {
		// The tiles map to selection indexes 12 months to 0, 6 months to 1 and 1 month to 2, the
		// same order selecteSubscription highlights.
		if (view == layout12month) {
			selecteSubscription(0);
		}
		
		if (view == layout6month) {
			selecteSubscription(1);
		}
		
		if (view == layout1month) {
			selecteSubscription(2);
		}
		
		if (view == btnContinue) {
			buy();
		}
		
		if (view == btnCancel) {
			finish();
		}
	}
	
	/**
	 * Shows a progress dialog the user can cancel and asks SubscriptionManager for the product
	 * list. A null reply opens the retry dialog; otherwise the iapcodes array is stored and
	 * billing is set up. A JSON error leaves productArray as it was and billing is not set up.
	 */
	public final void loadData() {
		showProgress(true);
		SubscriptionManager.getInstance(this).loadSubscription(object -> {
			dismissProgress();
			
			if (object == null) {
				noAvailableProduct();
				return;
			}
			
			try {
				productArray = object.getJSONArray("iapcodes");
				requestPurchase();
			} catch (JSONException ignored) {
			}
		});
	}
	
	/**
	 * Reuses the dialog_permission layout as a retry prompt: Cancel closes the screen and Retry
	 * calls loadData again. A RuntimeException while building or showing the dialog is dropped,
	 * and then no prompt appears.
	 */
	public final void noAvailableProduct() {
		try {
			LayoutInflater mInflater = LayoutInflater.from(this);
			View alertLayout = mInflater.inflate(R.layout.dialog_permission, null);
			
			String strDetail = getResources().getString(R.string.string_no_connection) + "\n\n";
			strDetail += getResources().getString(R.string.string_no_internet_try_again);
			
			TextView edtMessage = alertLayout.findViewById(R.id.txtMessage);
			edtMessage.setText(strDetail);
			
			Button btnNot = alertLayout.findViewById(R.id.btnNotNow);
			btnNot.setText(R.string.string_cancel);
			btnNot.setOnClickListener(view -> {
				mMaterialDialog.dismiss();
				finish();
			});
			
			Button btnContinue = alertLayout.findViewById(R.id.btnContinue);
			btnContinue.setText(R.string.string_retry);
			btnContinue.setOnClickListener(view -> {
				mMaterialDialog.dismiss();
				loadData();
			});
			
			mMaterialDialog.setView(alertLayout);
			mMaterialDialog.show();
		} catch (RuntimeException re) {
		}
	}
	
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Collects the ref of each product and queries their details as subscriptions ("subs"). An
	 * entry without a ref is skipped, and nothing is queried when the list is null or empty.
	 */
	public final void getProductItems() {
		if (productArray == null || productArray.length() == 0)
			return;
		
		ArrayList<String> skuList = new ArrayList<>();
		int size = productArray.length();
		for (int i = 0; i < size; i++) {
			String strRef;
			try {
				strRef = productArray.getJSONObject(i).getString("ref");
				skuList.add(strRef);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			mPurchaseHelper.querySkuDetails(skuList, "subs");
		} catch (RuntimeException ignore) {
		}
	}
	
	/**
	 * Builds the BillingManager whose listener drives the rest of the flow: service start queries
	 * the SKUs, ready details enable buying and fill in the prices, a purchase is acknowledged,
	 * and an error clears the started flag and hides progress. When
	 * PushNotificationUtils.isAvailable is false, no manager is created and buy() stays a no-op.
	 */
	public final void requestPurchase() {
		if (!PushNotificationUtils.isAvailable(this)) {
			dismissProgress();
			return;
		}
		
		mPurchaseHelper = new BillingManager(this, new BillingUpdatesListener() {
			@Override
			public void onServiceStarted() {
				mPurchaseHelperStarted = true;
				getProductItems();
			}
			
			@Override
			public void onPurchased(Purchase purchase) {
				consumeItem(purchase);
			}
			
			@Override
			public void onPurchaseReady(Map<String, SkuDetails> detailMap) {
				isAvailableBuy = true;
				updateInfo(detailMap);
			}
			
			@Override
			public void onBillingError(String error) {
				// Marks the service as stopped, so onDestroy skips destroy().
				mPurchaseHelperStarted = false;
				
				dismissProgress();
				if (!TextUtils.isEmpty(error)) {
					Toast.makeText(SubscriptionActivity.this, error, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Both timers are cancelled so their tasks stop updating views after the activity is
		// destroyed.
		if (timerAds != null) {
			timerAds.cancel();
			timerAds.purge();
			timerAds = null;
		}
		
		if (superLikesTimer != null) {
			superLikesTimer.cancel();
			superLikesTimer.purge();
			superLikesTimer = null;
		}
		
		// destroy() runs only if the service started; the reference is cleared either way.
		if (mPurchaseHelper != null && mPurchaseHelperStarted) {
			mPurchaseHelper.destroy();
		}
		
		mPurchaseHelper = null;
	}
	
	/**
	 * Closes any open dialog first, so mProgressDialog holds at most one. cancelable decides
	 * whether the back key dismisses it.
	 */
	public void showProgress(boolean cancelable) {
		dismissProgress();
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(cancelable);
		mProgressDialog.setMessage(getString(R.string.string_please_wait_));
		mProgressDialog.show();
	}
	
	/**
	 * Does nothing when no dialog is open. If dismiss throws, the exception is printed and
	 * mProgressDialog keeps its old value.
	 */
	public void dismissProgress() {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (RuntimeException re) {
			re.printStackTrace();
		}
	}
	
	/**
	 * Loads the current user off the UI thread, then on the UI thread updates the ads1 and ads3
	 * texts. A positive superLikesAlso starts a countdown on ads3 that ticks once a second, shown
	 * as hours : minutes : seconds.
	 */
	public static class LoadUserTask extends AsyncTask<Void, Void, WeLikeUser> {
		
		/**
		 * get() returns null once the activity has been collected; both callbacks check for that
		 * and for isFinishing.
		 */
		public WeakReference<SubscriptionActivity> activityReference;
		
		// only retain a weak reference to the activity
		public LoadUserTask(SubscriptionActivity context) {
			activityReference = new WeakReference<>(context);
		}
		
		@Override
		public WeLikeUser doInBackground(Void... voids) {
			SubscriptionActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing())
				return null;
			
			// An unregistered user is first loaded through UserManager, then fetched by id and set
			// as the current user on Connect.
			User user = User.get();
			if (!user.isRegistered())
				UserManager.load(activity, user);
			
			return Connect.getInstance(activity).getUserAndSetToCurrent(user.getId());
		}
		
		@Override
		public void onPostExecute(WeLikeUser currentUser) {
			SubscriptionActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing())
				return;
			
			// With no user, the texts built in setupSubscriptionAds stay and the fragments are not
			// refreshed.
			if (currentUser == null)
				return;
			
			if (currentUser.tinderCount > 0) {
				activity.ads1.strDetail = String.format(Locale.getDefault(), "%d %s", currentUser.tinderCount, activity.getString(R.string.string_people_already_like_you));
			}
			
			if (currentUser.superLikesLimit > 0) {
				activity.ads3.strHelp = String.format(Locale.getDefault(), "%d %s", currentUser.superLikesLimit, activity.getString(R.string.string_super_lies_per_day));
			}
			
			// A positive superLikesAlso replaces the per-day text set just above with the
			// out-of-likes message.
			if (currentUser.superLikesAlso > 0) {
				activity.ads3.strHelp = activity.getString(R.string.string_out_of_super_likes);
				
				activity.superLikesAlso = currentUser.superLikesAlso;
			}
			
			if (currentUser.superLikesAlso > 0) {
				activity.ads3.strHelp = activity.getString(R.string.string_out_of_super_likes);
				
				activity.superLikesAlso = currentUser.superLikesAlso;
				TimerTask countdownTask = new TimerTask() {
					@Override
					public void run() {
						// Runs on the Timer thread; the count and the fragment are changed inside
						// runOnUiThread, so both happen on the UI thread.
						if (activity.isFinishing())
							return;
						
						try {
							activity.runOnUiThread(() -> {
								activity.superLikesAlso--;
								// Once the count goes below zero, the per-day text returns if the
								// user has a positive limit, the time line is cleared and the
								// timer stops itself.
								if (activity.superLikesAlso < 0) {
									WeLikeUser currentUser1 = Connect.getInstance(activity).getCurrentUser();
									if (currentUser1 == null)
										currentUser1 = WeLikeUser.loadFromDisk(activity);
									if (currentUser1 != null) {
										if (currentUser1.superLikesLimit > 0) {
											activity.ads3.strHelp = String.format(Locale.getDefault(), "%d %s", currentUser1.superLikesLimit, activity.getString(R.string.string_super_lies_per_day));
										}
									}
									
									activity.ads3.strDetail = "";
									activity.ads3.updateUI();
									
									if (activity.superLikesTimer != null) {
										activity.superLikesTimer.cancel();
										activity.superLikesTimer.purge();
										activity.superLikesTimer = null;
									}
								} else {
									int hours, min, sec;
									// For example, 3725 seconds: 3725 / 3600 = 1 hour, 125 / 60 =
									// 2 minutes and 125 % 60 = 5 seconds, shown as 01 : 02 : 05.
									hours = activity.superLikesAlso / 3600;
									min = (activity.superLikesAlso % 3600) / 60;
									sec = (activity.superLikesAlso % 3600) % 60;
									
									activity.ads3.strDetail = String.format(Locale.getDefault(), "%02d : %02d : %02d", hours, min, sec);
									activity.ads3.updateUI();
								}
							});
						} catch (RuntimeException ignore) {
						}
					}
				};
				activity.superLikesTimer = new Timer();
				// First tick after one second, then one each second; onDestroy also cancels this
				// timer.
				activity.superLikesTimer.schedule(countdownTask, 1000, 1000);
			}
			
			// Refreshes the two fragments whose text depends on the user; the ads2 and ads4 texts
			// do not.
			activity.ads1.updateUI();
			
			activity.ads3.updateUI();
		}
	}
	
	/**
	 * Serves the four fragments built in setupSubscriptionAds by position; any position other than
	 * 1 to 3 gets ads1. As an inner class it reads the activity's fields, which must be set before
	 * the pager asks for items.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {
		
		
		public MyPagerAdapter(FragmentManager fm, int behavior) {
			super(fm, behavior);
		}
		
		@Override
		public int getCount() {
			return 4;
		}
		
		@Override
		public Fragment getItem(int position) {
			if (position == 1)
				return ads2;
			else if (position == 2)
				return ads3;
			else if (position == 3)
				return ads4;
			
			return ads1;
		}
	}
}
