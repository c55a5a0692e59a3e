/*
 * Shows one sticker pack, passed in as a serializable extra, with its preview image, its sticker
 * grid and a download button. The button's label and enabled state follow StickerManager's
 * purchase state for the pack: 0 shows the price, 1 shows download, and 2 shows downloaded and is
 * disabled. A free pack downloads directly when tapped. A paid pack goes through BillingManager:
 * when the service starts, SKU details are queried and onPurchaseReady fills in the price. A tap
 * starts the purchase flow, and onPurchased marks the pack purchased, acknowledges it and reports
 * it through InteractorServiceHelper. A password then arrives in a local SETSTICKERPACKSTATUS
 * broadcast, which starts the download. Leaving through home or back returns whether a pack was
 * downloaded and its id.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.domain.Sticker;
import com.quametro.api.domain.StickerPack;
import com.quametro.loaders.StickerPackDownloader;
import com.quametro.manager.StickerManager;
import com.quametro.manager.YabbManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.ui.adapters.StickerGridAdatper;
import com.quametro.ui.views.CustomWrapHeightGridView;
import com.quametro.ui.widget.DismissablePopupWindow;
import com.quametro.util.billing.BillingManager;
import com.quametro.util.billing.BillingUpdatesListener;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Map;

public class StickerPackDetailActivity extends CommonActionBarActivity {
    /**
     * initData reads the StickerPack from the launching intent under this key.
     */
    private static final String STICKER_PACK_EXTRA = "sticker_pack";

    public StickerPack mStickerPack;
    public Button mBtnDownload;
    public BillingManager mPurchaseHelper;
    public InteractorServiceHelper mInteractorServiceHelper;
    public DismissablePopupWindow mPopupWindow;
    /**
     * Set only in the download success callback and returned to the caller on home or back,
     * together with the downloaded pack id.
     */
    public boolean isDownloadSticker;
    public String mDownloadedStickerId;
    /**
     * Becomes true in onServiceStarted and false on a billing error. onDestroy destroys the
     * billing manager only when it is true.
     */
    public boolean mPurchaseHelperStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sticker_pack_detail);
        // initData must run first, because initUI reads mStickerPack and the button state depends
        // on it.
        initData();
        initUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // For a free pack mPurchaseHelper is never created, so it stays null here.
        if (mPurchaseHelper != null && mPurchaseHelperStarted) mPurchaseHelper.destroy();
        mPurchaseHelper = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public BroadcastReceiver mStickerPackPurchasedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A password reaching a finishing activity is dropped. An empty password shows a
            // network error; any other password is stored on the pack and starts the download.
            if (StickerPackDetailActivity.this.isFinishing()) return;
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if ("com.quametro.SETSTICKERPACKSTATUS".equals(action)) {
                String password = bundle.getString("password");
                if (password.isEmpty()) {
                    dismissProgress();
                    Toast.makeText(StickerPackDetailActivity.this, getString(R.string.string_network_error), Toast.LENGTH_SHORT).show();
                }
                else {
                    mStickerPack.password = password;
                    downloadStickerPack(mStickerPack);
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so the status broadcast is handled only
        // while this screen is in the foreground.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mStickerPackPurchasedReceiver);
    }

    /**
     * The pack is marked purchased locally before the acknowledgement. Response code 0 is the
     * billing library's OK. Only then are the purchase JSON and signature sent on. A non-zero code
     * or a thrown exception just dismisses the progress indicator.
     */
    private void consumeItem_2(final Purchase/*Purchase*/ purchase) {
        StickerManager.getInstance(this).setPurchasedFlagForStickerPack(mStickerPack, true);
        try {
            mPurchaseHelper.acknowledgeNonConsumablePurchasesAsync(purchase, billingResult -> {
                if (billingResult.getResponseCode() == 0) {
                    mInteractorServiceHelper.updateStickerPackStatus(mStickerPack, purchase.getOriginalJson(), purchase.getSignature());
                } else {
                    dismissProgress();
                }
                });

            }
         catch (RuntimeException e1) {
            e1.printStackTrace();
            dismissProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quametro.SETSTICKERPACKSTATUS");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(this.mStickerPackPurchasedReceiver, filter);

        // google analytics
        FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setCurrentScreen(this, "Sticker Pack Detail Screen", null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Both extras are always set, even when nothing was downloaded (false and null). The
            // back handler builds the same result.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("isDownloadSticker", isDownloadSticker);
            returnIntent.putExtra("downloadedStickerId", mDownloadedStickerId);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("isDownloadSticker", isDownloadSticker);
        returnIntent.putExtra("downloadedStickerId", mDownloadedStickerId);
        // The result is set before super.onBackPressed() finishes the activity, so the caller
        // receives it.
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    public View.OnClickListener mDownloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // For a paid pack a tap acts only in purchase state 0; in any other state nothing
            // happens here. A free pack downloads on every tap.
            if (mStickerPack.isPaidSticker()) {
                if (StickerManager.getInstance(StickerPackDetailActivity.this).getStickerPurchasedState(mStickerPack) == 0)
                    purchaseAndDownloadStickerPack(mStickerPack);
            } else {
                downloadStickerPack(mStickerPack);
            }
        }
    };

    public final void purchaseAndDownloadStickerPack(StickerPack stickerPack) {
        showProgress(false);
        // The purchase flow starts only if the SKU details for the pack's skuId have already been
        // fetched. Otherwise nothing follows the progress call.
        final SkuDetails product = mPurchaseHelper.getSkuDetail(stickerPack.skuId);
        if (product != null) {
            mPurchaseHelper.initiatePurchaseFlow(this, product);
        }
    }

    public final void getProductItemsDetail() {
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(mStickerPack.skuId);
        try {
            // It queries "inapp" details for this one sku. A RuntimeException is swallowed, which
            // leaves the price unset.
            mPurchaseHelper.querySkuDetails(productIds, "inapp");
        }
        catch (RuntimeException ignored){

        }
    }

    public final void initData() {
        Bundle bundle = getIntent().getExtras();
        mStickerPack = (StickerPack)bundle.getSerializable(STICKER_PACK_EXTRA);
        // The billing manager and the interactor helper exist only for paid packs. Every path that
        // uses them (purchase, acknowledgement, status update) is reached only from that case.
        if (mStickerPack.isPaidSticker()) {
            mInteractorServiceHelper = new InteractorServiceHelper(this);
            mPurchaseHelper = new BillingManager(this, new BillingUpdatesListener() {

                @Override
                public void onServiceStarted() {
                    mPurchaseHelperStarted = true;
                    // Details, and with them the price, are requested only while the pack is in
                    // purchase state 0.
                    if (StickerManager.getInstance(StickerPackDetailActivity.this).getStickerPurchasedState(mStickerPack) == 0) {
                        getProductItemsDetail();
                    }
                }

                @Override
                public void onBillingError(String billingError) {
                    mPurchaseHelperStarted = false;
                    dismissProgress();
                    if (!TextUtils.isEmpty(billingError)) {
                        Toast.makeText(StickerPackDetailActivity.this, billingError, Toast.LENGTH_LONG).show();
                    }
                }



                @Override
                public void onPurchased(Purchase/*Purchase*/ purchase) {
                    consumeItem_2(purchase);
                }

                @Override
                public void onPurchaseReady(Map<String, SkuDetails> productDetails) {
                    // An existing purchase for the sku marks the pack purchased even when no new
                    // purchase was made. The button is refreshed only when product details are
                    // present.
                    SkuDetails product = mPurchaseHelper.getSkuDetail(mStickerPack.skuId);
                    Purchase/*Purchase*/ purchase = mPurchaseHelper.getPurchase(mStickerPack.skuId);
                    if (purchase != null) {
                        StickerManager.getInstance(StickerPackDetailActivity.this).setPurchasedFlagForStickerPack(mStickerPack, true);
                    }
                    if (product != null) {
                        mStickerPack.priceStr = product.getPrice();
                        updateDownloadButtonState();
                    }
                }


            });
        }
    }

    public final void initUI() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            View custom_actionbar_view = actionBar.getCustomView();
            ((TextView) custom_actionbar_view.findViewById(R.id.txtTitle))
                    .setText(mStickerPack.name);

            Space span = (Space) custom_actionbar_view.findViewById(R.id.span);
            span.setVisibility(View.VISIBLE);
        }

        ImageView stickerPreview = (ImageView)findViewById(R.id.imageview_pack);
        CustomWrapHeightGridView gridview_sticker = (CustomWrapHeightGridView) findViewById(R.id.gridview_sticker);
        TextView stickerName = (TextView)findViewById(R.id.textview_name);
        TextView stickerDetail = (TextView)findViewById(R.id.textview_desc);

        mBtnDownload = ((Button)findViewById(R.id.btnDownload));
        mBtnDownload.setOnClickListener(mDownloadClickListener);
        StickerGridAdatper gridAdatper = new StickerGridAdatper(this, R.layout.grid_item_sticker, mStickerPack.stickers);
        gridview_sticker.setAdapter(gridAdatper);
        // A long press shows the preview popup for that grid position, and cancelling the long
        // press dismisses it.
        gridAdatper.listener = new StickerGridAdatper.StickerAdapterListener() {
            @Override
            public void onItemLongClicked(int position, View anchorView) {
                showStickerPreviewPopup(position, anchorView, true);
            }

            @Override
            public void onItemLongCanceled(int position, View anchorView) {
                showStickerPreviewPopup(position, anchorView, false);
            }
        };

        stickerName.setText(mStickerPack.name);
        stickerDetail.setText(mStickerPack.description);

        RequestOptions options = new RequestOptions()
                .skipMemoryCache(false)
                .dontAnimate()
                .dontTransform();

        try {
            // The preview URL is the sticker_url resource, then "/", the pack id and "/image.jpg".
            // A RuntimeException from Glide is ignored, which leaves the image empty.
            Glide.with(this).load(getResources().getString(R.string.sticker_url) + "/" + mStickerPack.packId + "/image.jpg").apply(options).into(stickerPreview);
        }
        catch (RuntimeException ignored){

        }

        updateDownloadButtonState();
    }

    public final void updateDownloadButtonState() {
        int btn_width_dip = 100;
        // The 100 dp minimum width is converted to pixels; at density 2.0 it becomes 200 px. Every
        // state then uses that width with wrap-content height.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, btn_width_dip, this.getResources().getDisplayMetrics());
        mBtnDownload.setMinimumWidth(width);
        int stickerPurchasedFlag = StickerManager.getInstance(this).getStickerPurchasedState(mStickerPack);
        if (stickerPurchasedFlag == 0) {
            mBtnDownload.setEnabled(true);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            // priceStr comes from the SKU details in onPurchaseReady. Until then the button shows
            // whatever the pack already held.
            mBtnDownload.setText(mStickerPack.priceStr);
            mBtnDownload.setLayoutParams(layoutParams);
        }
        else if (stickerPurchasedFlag == 1) {
            // State 1 does not call setEnabled, so the button keeps its previous enabled state.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            mBtnDownload.setText(getResources().getString(R.string.string_download));
            mBtnDownload.setLayoutParams(layoutParams);
        }
        else if (stickerPurchasedFlag == 2) {
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            mBtnDownload.setLayoutParams(layoutParams);
            mBtnDownload.setEnabled(false);
            mBtnDownload.setText(getResources().getString(R.string.string_downloaded));
        }

        // Returning false leaves every touch unconsumed, so the click listener still receives
        // taps.
        mBtnDownload.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    public final void showStickerPreviewPopup(int position, final View anchorView, boolean isLongClick) {
        if (isLongClick) {
            Sticker sticker = mStickerPack.stickers.get(position);

            final int[] location = new int[2];
            // This check comes after the sticker lookup, so the position must be valid even when
            // there is no anchor.
            if (anchorView == null) return;

            try {
                // 95 dp is converted to pixels with rounding; at density 3.0 that is 285.5, which
                // truncates to 285. The rect's bottom is the cell's top minus that size, so the
                // popup's top-left corner sits one sticker height above the pressed cell.
                int stickerSize = (int)(95 * this.getResources().getDisplayMetrics().density + 0.5f);
                anchorView.getLocationOnScreen(location);
                // popup is placed above the pressed cell
                Rect rect = new Rect(location[0], location[1], location[0] + stickerSize, location[1] - stickerSize);
                mPopupWindow = new DismissablePopupWindow(this, sticker);
                mPopupWindow.showAtLocation(anchorView, Gravity.TOP|Gravity.LEFT, rect.left, rect.bottom);
            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                // Dismisses the last popup shown. If none was ever shown the field is null, and
                // the resulting exception is caught and logged.
                mPopupWindow.dismiss();
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public final void downloadStickerPack(StickerPack stickerPack) {
        // Any purchase progress is dismissed first. The dialog then shows progress from 0 to 100,
        // and values from onLoadProgress are passed straight to it.
        dismissProgress();
        final ProgressDialog progressDlg = new ProgressDialog(this);
        progressDlg.setMessage(String.format(getString(R.string.string_downloading_), stickerPack.name));
        progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDlg.setIndeterminate(false);
        progressDlg.setProgress(0);
        progressDlg.setMax(100);
        progressDlg.show();
        progressDlg.setCancelable(false);
        StickerPackDownloader stickerPackDownloader = new StickerPackDownloader(this, stickerPack);
        stickerPackDownloader.downloadStickerPack(new StickerPackDownloader.StickerPackDownloadListener() {
            @Override
            public void onLoadSuccess(StickerPack stickerPack) {
                try {
                    progressDlg.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                isDownloadSticker = true;
                // On success the pack id is recorded for the result and the button is recomputed
                // from StickerManager's state. A failure only closes the dialog.
                mDownloadedStickerId = stickerPack.packId;

                updateDownloadButtonState();
            }

            @Override
            public void onLoadFailed(StickerPack stickerPack) {
                try {
                    progressDlg.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadProgress(long progress) {
                try {
                    progressDlg.setProgress((int) progress);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
