/*
 * Lists sticker packs in a shop and takes each pack through purchase, server status update and
 * download. Tapping a row opens the detail activity. The adapter's action downloads free packs,
 * starts the billing flow for unbought paid packs, and sends the stored purchase again for packs
 * already bought. consumeItem marks the matching pack as purchased, acknowledges the purchase,
 * then asks InteractorServiceHelper to update the status. With list type 1, a local broadcast
 * carrying the pack password then starts the download of mSelectedStickerPack. The host activity
 * must be a StickerShopActivity, which supplies the billing helper and stores download flags.
 */
package com.quametro.ui.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quametro.R;
import com.quametro.api.domain.StickerPack;
import com.quametro.loaders.StickerPackDownloader;
import com.quametro.manager.StickerManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.ui.StickerPackDetailActivity;
import com.quametro.ui.StickerShopActivity;
import com.quametro.ui.adapters.StickerShopAdatper;
import com.quametro.util.billing.BillingManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

public class StickerPackListFragment extends CommonFragment
{

	/**
	 * The pack last tapped or bought; the broadcast receiver downloads this pack, so it has to be
	 * set before the status broadcast arrives.
	 */
	public StickerPack mSelectedStickerPack;
	public ArrayList<StickerPack> mStickerPacks = new ArrayList<StickerPack>();

	public StickerShopAdatper mStickerShopAdapter;

	/**
	 * Set once any pack finishes downloading; nothing here sets it back to false.
	 */
	public boolean isDownloadSticker = false;

	/**
	 * Type 1 turns on the options menu and the purchase receiver, and hides packs with no price;
	 * other values show every pack.
	 */
	public int mPackListType = 0;
	
    public InteractorServiceHelper mInteractorServiceHelper;
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	
	
	
	public AdapterView.OnItemClickListener mListViewStickerShopClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
		{
			// The position indexes mStickerPacks directly, because the adapter is backed by that
			// same list.
			mSelectedStickerPack = mStickerPacks.get(position);
			Intent intent = new Intent(getActivity(), StickerPackDetailActivity.class);
			intent.putExtra("sticker_pack", mSelectedStickerPack);
			// Request code 100 is the one onActivityResult handles to pick up download results.
			startActivityForResult(intent, 100);
		}
	};

	public BroadcastReceiver mStickerPackPurchasedReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts arriving after the fragment is detached are ignored, since getActivity
			// and getString need an attached fragment.
			if (isAdded() == false)
				return;
			
			String action = intent.getAction();
			Bundle data = intent.getExtras();

			if ("com.quametro.SETSTICKERPACKSTATUS".equals(action))
			{
				String strPassword = data.getString("password");
				
				// An empty password means the status update failed: the progress closes and a
				// network error toast is shown.
				if(strPassword.isEmpty())
				{
					dismissProgress();
					Toast.makeText(getActivity(),  getString(R.string.string_network_error), Toast.LENGTH_SHORT).show();
				}
				else
				{
					mSelectedStickerPack.password = strPassword;
					
					downloadStickerPack(mSelectedStickerPack);
				}

			}
		}
	};

	/**
	 * Finds the pack whose skuId matches getSku(). If none matches, only the progress is closed.
	 */
	public void consumeItem(Purchase consumePurchase)
	{
		// The cast assumes the host is a StickerShopActivity.
		BillingManager purchaseHelper = ((StickerShopActivity)getActivity()).getPurchaseHelper();

		StickerPack consumeStickerPack = null;
		for(StickerPack stickerPack : mStickerPacks)
		{
			if(stickerPack.skuId.equals(consumePurchase.getSku()))
			{
				consumeStickerPack = stickerPack;
				break;
			}
		}
		
		if(consumeStickerPack == null)
		{
			dismissProgress();
			return;
		}
		
		final StickerPack _consumeStickerPack = consumeStickerPack;
		// The purchased flag is set before acknowledging, and neither outcome below changes it.
		StickerManager.getInstance(getContext()).setPurchasedFlagForStickerPack(consumeStickerPack, true);
		
		try
		{
			purchaseHelper.acknowledgeNonConsumablePurchasesAsync(consumePurchase, result ->
				{
                    // 0 is the billing library's OK code; only then is the server sent the
                    // purchase JSON and signature, and any other code just closes the progress.
                    if (result.getResponseCode() == 0)
					{
                    	mInteractorServiceHelper.updateStickerPackStatus(_consumeStickerPack, 
														    			consumePurchase.getOriginalJson(), consumePurchase.getSignature());
                    }
                    else
					{
                    	dismissProgress();
                    }
				});
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
			dismissProgress();
		}
	}
	
	public void dismiss()
	{
		dismissProgress();
	}
	
	/**
	 * Closes any earlier progress, then shows a non-cancelable horizontal dialog with max 100,
	 * which the downloader's progress callbacks feed.
	 */
	public final void downloadStickerPack(final StickerPack pack)
	{
		if(isAdded() == false)
			return;
		
		dismissProgress();
		
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(String.format(getString(R.string.string_downloading_), pack.name));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();
		progressDialog.setCancelable(false);
		
		StickerPackDownloader downloader = new StickerPackDownloader(getActivity(), pack);
		downloader.downloadStickerPack(new StickerPackDownloader.StickerPackDownloadListener() {
			@Override
			public void onLoadSuccess(StickerPack pack) {
				if(isAdded() == false)
					return;
				
				try
				{
					// The dismiss is guarded so that a failure while closing the dialog does not
					// stop the flag update below.
					progressDialog.dismiss();
				}
				catch(RuntimeException e)
				{
					e.printStackTrace();
				}

				// Records the download with the activity, then redraws the rows.
				isDownloadSticker = true;
				((StickerShopActivity)getActivity()).setStickerPackDownloadFlag(pack.packId, isDownloadSticker);
				mStickerShopAdapter.notifyDataSetChanged();
			}

			@Override
			public void onLoadProgress(long progress) {
				try
				{
					// The long progress is narrowed to int for the dialog.
					progressDialog.setProgress((int) progress);
				}
				catch(RuntimeException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onLoadFailed(StickerPack pack) {
				// Unlike success, failure skips the isAdded check and sets no flag; it only closes
				// the dialog and redraws.
				try
				{
					progressDialog.dismiss();
				}
				catch(RuntimeException e)
				{
					e.printStackTrace();
				}
				
				mStickerShopAdapter.notifyDataSetChanged();
			}
		});
	}

	public final void initData() {
        mInteractorServiceHelper = new InteractorServiceHelper(getContext());
		// Arguments must be present; pack_type defaults to 0 when missing.
		Bundle bundle = getArguments();
		mPackListType = bundle.getInt("pack_type", 0);
		if (mPackListType == 1) {
			setHasOptionsMenu(true);
		} else {
			setHasOptionsMenu(false);
		}

	}

	public final void initUI(View rootView) {
		ListView listView = rootView.findViewById(R.id.listview_stickershop);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		mStickerShopAdapter = new StickerShopAdatper(getActivity(), R.layout.list_item_stickerpack, mStickerPacks);
		// For a paid pack already bought, billing's stored purchase is sent again; if billing has
		// no purchase for the sku, nothing happens.
		mStickerShopAdapter.listener = pack -> {
				mSelectedStickerPack = pack;
				
				if(pack.isPaidSticker())
				{
					if(StickerManager.getInstance(getActivity()).isPurchasedForStickerPack(pack) == false)
					{
						purchaseAndDownloadStickerPack(pack);
					}
					else
					{
						 BillingManager purchaseHelper = ((StickerShopActivity)getActivity()).getPurchaseHelper();
						 Purchase purchase = purchaseHelper.getPurchase(pack.skuId);
					     if(purchase != null)
					     {
					    	 mInteractorServiceHelper.updateStickerPackStatus(pack, 
					    			 												purchase.getOriginalJson(), purchase.getSignature());
					     }
					}
				}
				else
				{
					downloadStickerPack(pack);
				}
		};

		listView.setAdapter(mStickerShopAdapter);
		listView.setOnItemClickListener(mListViewStickerShopClickListener);
	}

	public final void purchaseAndDownloadStickerPack(StickerPack pack)
	{
		// The progress is shown first, and this method does not close it, even when no SkuDetails
		// exist for the sku.
		showProgress(false);
		
		BillingManager purchaseHelper = ((StickerShopActivity)getActivity()).getPurchaseHelper();
		SkuDetails skuDetails = purchaseHelper.getSkuDetail(pack.skuId);
		if(skuDetails != null)
		{
			purchaseHelper.initiatePurchaseFlow(getActivity(), skuDetails);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (isAdded() == false)
			return;
		
		StickerShopActivity activity = (StickerShopActivity) getActivity();

		switch (requestCode) {
		case 100:
			// Data is null when the detail activity ends without a result intent; the rows are
			// redrawn either way.
			if (data != null) {
				// This local shadows the field; only a true value updates the field and the
				// activity's flag for the returned id.
				boolean isDownloadSticker = data.getBooleanExtra(
						"isDownloadSticker", false);
				String downloadedStickerId = data
						.getStringExtra("downloadedStickerId");
				
				if(isDownloadSticker)
				{
					this.isDownloadSticker = true;
					activity.setStickerPackDownloadFlag(downloadedStickerId, true);
				}
			}
			mStickerShopAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_sticker_pack_list, container, false);

		// initData runs first so mInteractorServiceHelper exists before the adapter listener set
		// in initUI can fire.
		initData();
		initUI(rootView);

		return rootView;
	}

	
	@Override
	public void onPause()
	{
		super.onPause();
		if (mPackListType == 1) {
		// Registered in onResume and unregistered here under the same type test, so the receiver
		// listens only while the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStickerPackPurchasedReceiver);
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (mPackListType == 1) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.quametro.SETSTICKERPACKSTATUS");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStickerPackPurchasedReceiver, filter);
		}
	}


	public void setStickerPacks(ArrayList<StickerPack> stickerPacks)
	{
		// Does nothing when the fragment is detached. The list is refilled in place because the
		// adapter holds that same list. Example: three packs where the second has no price give
		// two rows for type 1 and three otherwise.
		if(isAdded() == false)
			return;
		
		mStickerPacks.clear();
		for(int i = 0; i < stickerPacks.size(); i++) {
			StickerPack tempPack = stickerPacks.get(i);
			if (mPackListType == 1) {
				  if (tempPack.priceStr == null || tempPack.priceStr.length() == 0 ) {
					    continue;
				  }
			}
			mStickerPacks.add(stickerPacks.get(i));
		}
		mStickerShopAdapter.notifyDataSetChanged();
	}
}
