/*
 * Shows sticker packs in a two-page ViewPager, free packs on page 0 and paid packs on page 1, and
 * connects the paid page to in-app billing. onCreate runs initData, then initUI, then
 * loadStickerPack. initData builds the billing manager and the two list fragments, and initUI
 * builds the pager from those fragments. loadStickerPack loads packs in the background, splits
 * them into mFreePacks and mPaidPacks, and queries SKU details for the paid ones if billing has
 * already started. The billing callback copies prices and purchased flags into the paid packs and
 * refreshes the paid list. Leaving by home or back returns the last recorded download flag and
 * pack id as the activity result.
 */
package com.quametro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.domain.StickerPack;
import com.quametro.loaders.StickerPackLoader;
import com.quametro.manager.ColorManager;
import com.quametro.manager.StickerManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.fragments.StickerPackListFragment;
import com.quametro.util.billing.BillingManager;
import com.quametro.util.billing.BillingUpdatesListener;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StickerShopActivity extends CommonActionBarActivity {

	/**
	 * List fragment for paid packs, shown at pager index 1.
	 */
	public StickerPackListFragment mStickerPaidPackListFragment;
	/**
	 * List fragment for free packs, shown at pager index 0.
	 */
	public StickerPackListFragment mStickerFreePackListFragment;
	
	//true if download a free or paid sticker
	public boolean mIsDownloadSticker;
	/**
	 * Pack id from the latest setStickerPackDownloadFlag call, returned as the
	 * "downloadedStickerId" extra.
	 */
	public String mDownloadedStickerId;
	
	public ViewPager mStickerShopViewPager;
	
	public View mViewBorderPaid;
	
	public View mViewBorderFree;
	
	/**
	 * Order is fixed at free then paid, and onPurchased, the tab click handlers and
	 * updateTabIndicator all rely on index 0 being free.
	 */
	public ArrayList<Fragment> mViewPagerFragments = new ArrayList<Fragment>();
	
	//free sticker packs
	public ArrayList<StickerPack> mFreePacks = new ArrayList<StickerPack>();
	
	//paid sticker packs
	public ArrayList<StickerPack> mPaidPacks = new ArrayList<StickerPack>();
	
	/**
	 * Nulled in onDestroy, so it must not be used after the activity is destroyed.
	 */
	public BillingManager mPurchaseHelper;
	
	/**
	 * Set by onServiceStarted and cleared by onBillingError; it decides whether loading queries
	 * SKUs and whether onDestroy destroys the billing manager.
	 */
	public boolean mPurchaseHelperStarted;
	
	public LinearLayout mTopMenu;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stickershop);
		// Must run before initUI, because the pager adapter is built from mViewPagerFragments,
		// which initData fills.
		initData();
		initUI();
		loadStickerPack();
	}
	
	public final void initData(){
		mPurchaseHelper = new BillingManager(this, new BillingUpdatesListener() {
			
			@Override
			public void onServiceStarted() {
				mPurchaseHelperStarted = true;
			}
			
			@Override
			public void onPurchased(Purchase purchase) {
				// Sends the purchase to the fragment on the visible page: page 0 goes to the free
				// list and any other page goes to the paid list.
				if(mStickerShopViewPager.getCurrentItem()==0){
					mStickerFreePackListFragment.consumeItem(purchase);
				} else {
					mStickerPaidPackListFragment.consumeItem(purchase);
				}
			}
			
			@Override
			public void onPurchaseReady(Map<String, SkuDetails> skuDetailMap) {
				StickerManager.getInstance(StickerShopActivity.this).setSkuMap(skuDetailMap);
				// A pack gets a new priceStr only when SKU details exist for its skuId, otherwise
				// it keeps its current value. A pack is marked purchased only when a purchase
				// exists for it.
				for (int i = 0; i < mPaidPacks.size(); i++) {
					StickerPack stickerPack = mPaidPacks.get(i);
					SkuDetails skuDetails = mPurchaseHelper.getSkuDetail(stickerPack.skuId);
					Purchase purchase = mPurchaseHelper.getPurchase(stickerPack.skuId);
					if(skuDetails!=null) {						
						stickerPack.priceStr = skuDetails.getPrice();
					}
					if(purchase!=null){
						StickerManager.getInstance(StickerShopActivity.this).setPurchasedFlagForStickerPack(stickerPack, true);
					}
				}
				// Refreshes the paid list from mPaidPacks as it stands, which is still empty if
				// the pack loader has not finished.
				mStickerPaidPackListFragment.setStickerPacks(mPaidPacks);
			}

			@Override
			public void onBillingError(String errorMsg) {
				// Clearing the flag makes a later load skip the SKU query and makes onDestroy skip
				// destroy.
				mPurchaseHelperStarted = false;
				dismissProgress();
				if(mStickerFreePackListFragment!=null) {
					mStickerFreePackListFragment.dismiss();
				}
				if(mStickerPaidPackListFragment!=null) {					
					mStickerPaidPackListFragment.dismiss();
				}
				// A null or empty message closes the progress and lists without showing a toast.
				if(!TextUtils.isEmpty(errorMsg)) {
					Toast.makeText(StickerShopActivity.this, errorMsg, Toast.LENGTH_LONG).show();	
				}
			}
		});
		mStickerFreePackListFragment = new StickerPackListFragment();
		Bundle bundle = new Bundle();
		// 0 = free packs
		bundle.putInt("pack_type", 0);
		mStickerFreePackListFragment.setArguments(bundle);
		
		mStickerPaidPackListFragment = new StickerPackListFragment();
		Bundle bundle2 = new Bundle();
		// 1 = paid packs
		bundle2.putInt("pack_type", 1);
		mStickerPaidPackListFragment.setArguments(bundle2);
		
		mViewPagerFragments.add(mStickerFreePackListFragment);
		mViewPagerFragments.add(mStickerPaidPackListFragment);
	}
	
	/**
	 * 
	 * For ui init
	 * 
	 */
	public final void initUI() {
		ActionBar ab = getSupportActionBar();
		if (ab != null) { 
			ab.setDisplayHomeAsUpEnabled(true); 
			ab.setDisplayShowCustomEnabled(true);
			ab.setCustomView(R.layout.actionbar_custom);
			ab.setElevation(0.0f);				
			
			View customView = ab.getCustomView();
			TextView txtTitle = customView.findViewById(R.id.txtTitle);
			// Uppercases with the device's default locale.
			txtTitle.setText(getString(R.string.string_sticker_gallery).toUpperCase());
			Space span = customView.findViewById(R.id.span);
			span.setVisibility(View.VISIBLE);	
		}
		mStickerShopViewPager = (ViewPager) findViewById(R.id.viewpager_sticker);
		StickerShopPageAdapter adapter = new StickerShopPageAdapter(getSupportFragmentManager(), mViewPagerFragments);
		mStickerShopViewPager.setAdapter(adapter);
		// Keeps the tab borders in step with swipes as well as with tab taps.
		mStickerShopViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				updateTabIndicator(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			
			@Override
			public void onPageScrollStateChanged(int state) { }
		});
		initPageIndicator();
		// Highlights the free tab to match the pager's first page.
		updateTabIndicator(0);
	}
	
	public final void initPageIndicator() {
		mViewBorderFree = findViewById(R.id.view_free_border);
		mViewBorderPaid = findViewById(R.id.view_paid_border);
		
		mTopMenu = (LinearLayout)findViewById(R.id.topMenu);
		
		RelativeLayout relativeLayoutFree = (RelativeLayout)findViewById(R.id.relativelayout_free);
		// Tapping a tab header only moves the pager, and the page-change listener then repaints
		// the borders.
		relativeLayoutFree.setOnClickListener(view -> mStickerShopViewPager.setCurrentItem(0));
		
		RelativeLayout relativeLayoutPaid = (RelativeLayout)findViewById(R.id.relativelayout_paid);
		relativeLayoutPaid.setOnClickListener(view -> mStickerShopViewPager.setCurrentItem(1));
	}
	
	public final void updateTabIndicator(int pos) {
		// Any position other than 0 is treated as the paid tab.
		if(pos == 0) {
			mViewBorderFree.setBackgroundColor(getResources().getColor(R.color.white));
			mViewBorderPaid.setBackgroundColor(getResources().getColor(R.color.transparent));
		} else {
			mViewBorderFree.setBackgroundColor(getResources().getColor(R.color.transparent));
			mViewBorderPaid.setBackgroundColor(getResources().getColor(R.color.white));
		}
	}
	
	/**
	 * Load free and paid sticker pack
	 * 
	 */
	public final void loadStickerPack() {
		// Closed by dismissProgress in the load callback, or in onBillingError.
		showProgress();
		StickerPackLoader stPackLoader = new StickerPackLoader(this);
		stPackLoader.setListenerLoadFinished(stickerPacks -> {
			for (int i = 0; i < stickerPacks.size(); i++) {
				StickerPack sp = stickerPacks.get(i);
				// Packs with defaultSticker 2 go into neither list, and the rest are split by
				// isPaidSticker. For example, five loaded packs with one at defaultSticker 2 and
				// two paid give 2 paid and 2 free.
				if(sp.defaultSticker!=2){
					if(sp.isPaidSticker()){
						mPaidPacks.add(sp);
					} else {
						mFreePacks.add(sp);
					}
				}
			}
			// Only fragments already attached receive the lists here.
			if(mStickerPaidPackListFragment!=null&&mStickerPaidPackListFragment.isAdded()) {
				mStickerPaidPackListFragment.setStickerPacks(mPaidPacks);
			}
			if(mStickerFreePackListFragment!=null&&mStickerFreePackListFragment.isAdded()){
				mStickerFreePackListFragment.setStickerPacks(mFreePacks);	
			}
			// SKUs are queried only if billing started before loading finished.
			if(mPurchaseHelperStarted) {
				getProductItems();
			}
			dismissProgress();
		});
		stPackLoader.execute();
	}
	
	/**
	 * Get info for paid stickers
	 */
	private void getProductItems(){
		// With no paid packs, no billing query is made.
		if(mPaidPacks.size()==0){
			return;
		}
		ArrayList<String> productIds = new ArrayList<String>();
		for (int i = 0; i < mPaidPacks.size(); i++) {
			String productId = mPaidPacks.get(i).skuId;
			productIds.add(productId);
		}

		// A RuntimeException from the query is discarded, and the packs stay shown without any
		// update from this query.
		try{
			mPurchaseHelper.querySkuDetails(productIds, "inapp");
		}catch(RuntimeException ignored){
		}
	}

	public BillingManager getPurchaseHelper(){
		return mPurchaseHelper;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to each page fragment that is currently attached, and skips the
		// others.
		for (int i = 0; i < mViewPagerFragments.size(); i++) {
			Fragment fragment = mViewPagerFragments.get(i);
			if(fragment!=null&&fragment.isAdded()){
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	public class StickerShopPageAdapter extends FragmentPagerAdapter {

		public List<Fragment> fragments;
		
		public StickerShopPageAdapter(FragmentManager fm, List<Fragment> fragments) {
			// With this behavior, only the visible page's fragment reaches RESUMED, and the other
			// page stops at STARTED.
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			this.fragments = fragments;
		}

		@Override
		public int getCount() {			
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the prebuilt fragment at that index: 0 is free and 1 is paid.
			return fragments.get(position);
		}
		
		@Override 
		public int getItemPosition(Object object) { 
			// POSITION_NONE makes it possible to reload the PagerAdapter
			return POSITION_NONE; 
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Position 0 is titled free, and every other position is titled paid.
			if(position==0){
				return getString(R.string.string_free);
			}
			return getString(R.string.string_paid);
		}

	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The billing manager is destroyed only if its service reported a start and no billing
		// error has occurred since.
		if(mPurchaseHelper!=null&&mPurchaseHelperStarted){
			mPurchaseHelper.destroy();
		}
		mPurchaseHelper = null;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Dark mode uses the surface color, and otherwise the top menu takes the selected toolbar
		// color from ColorManager.
		if(YabbManager.getInstance().isDarkMode(this)){
			if(mTopMenu!=null) {
				mTopMenu.setBackgroundColor(getResources().getColor(R.color.surface));
			}
		} else {
			if(mTopMenu!=null) {
				mTopMenu.setBackgroundColor(ColorManager.getInstance().getSelectedToolbarColor());	
			}
		}
		FirebaseAnalytics mFirebaseAnalytics=YabbManager.getTracker();
		if(mFirebaseAnalytics!=null)
			mFirebaseAnalytics.setCurrentScreen(this, "Sticker Shop Screen", null /* class override */);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    // Home returns the same result extras as back.
	    switch (item.getItemId()) {
	        case android.R.id.home:    	
	        	Intent intent = new Intent();
	        	intent.putExtra("isDownloadSticker", mIsDownloadSticker);
	        	intent.putExtra("downloadedStickerId", mDownloadedStickerId);
				setResult(Activity.RESULT_OK, intent);
				finish();
		    	break;
	        default:
	    }
	    // Returns true for every item, handled or not.
	    return true;
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
    	intent.putExtra("isDownloadSticker", mIsDownloadSticker);
    	intent.putExtra("downloadedStickerId", mDownloadedStickerId);
		setResult(Activity.RESULT_OK, intent);
		super.onBackPressed();
	}
	
	/**
	 * Each call overwrites the previous one, so only the last pack id and flag are returned as the
	 * result.
	 */
	public void setStickerPackDownloadFlag(String stickerPackId, boolean isDownloadSticker) {
		mIsDownloadSticker = isDownloadSticker;
		mDownloadedStickerId = stickerPackId;
	}
	
}
