/*
 * Base activity for the app's screens that handles shared lifecycle work. Before the super
 * onCreate it picks a dark theme or one of nine colour themes. On create and on resume it logs in
 * to the chat connection or marks the user online. It also tracks foreground state and adds slide
 * transitions to navigation. It drives a coin economy: the gift and recharge popups call loadData
 * to fill productArray and giftArray, the recharge path then creates a BillingManager whose
 * callbacks enable doBuy and consume purchases, and gifts are sent through SendGiftTask. The
 * doAnimation methods play short emoji overlay animations on a caller's RelativeLayout.
 */
package com.quametro.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.flurry.FlurrySessionManager;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.ColorManager;
import com.quametro.manager.DropdownNotificationHandler;
import com.quametro.manager.GiftManager;
import com.quametro.manager.StickerManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.adapters.RechargeAdapter;
import com.quametro.util.AnimationUtils;
import com.quametro.util.UtilDisplay;
import com.quametro.util.billing.BillingManager;
import com.quametro.util.billing.BillingUpdatesListener;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.PushNotificationUtils;

/**
 * Abstract so that each screen supplies its own layout and may override onUpdatePost. Its public
 * fields are shared between the popup builders, loadData, the billing callbacks and SendGiftTask,
 * so they are written and read in several places.
 */
public abstract class CommonActionBarActivity extends AppCompatActivity {

    /**
     * Recorded by every setContentView overload through wrapContentView. updateUI paints it, and
     * both popups are shown against it, so content must be set before launching a popup.
     */
    public View mRootView;
    /**
     * Kept as a field so that HorizontalAdapter's click handler and the recharge button can close
     * the gift popup before opening the recharge popup.
     */
    public PopupWindow popupSelectGift;
    /**
     * Points at the balance label of whichever popup was opened last, because both launch methods
     * overwrite it. consumeItem and SendGiftTask write the new coin count into it.
     */
    public TextView txtBalance;
    /**
     * Holds at most one dialog, because showProgress dismisses the old one before creating a new
     * one. It is null when nothing is tracked.
     */
    public ProgressDialog mProgressDialog = null;

    /**
     * One dialog reused for every alert: noAvailableProduct replaces its content view each time
     * before showing it.
     */
    public MaterialDialog mMaterialDialog;

    /**
     * A fresh handler is created on each resume and stopped and dropped on pause, so at most one
     * runs while the screen is in front.
     */
    public DropdownNotificationHandler mNotificationHandler;
    /**
     * Passed unchanged to DropdownNotificationHandler.run on every resume. A subclass must assign
     * it and checkMessageOwner before onResume for the new values to reach the handler.
     */
    public String chatId;
    public boolean checkMessageOwner;

    /**
     * Created only in requestPurchase, which loadData calls only on the recharge path. It stays
     * null until product data has loaded at least once with needSku true.
     */
    public BillingManager mPurchaseHelper = null;
    /**
     * Set to true in onServiceStarted and false in onBillingError. onDestroy calls destroy on the
     * manager only while this flag is true.
     */
    public boolean mPurchaseHelperStarted;
    /**
     * Becomes true once SKU details arrive in onPurchaseReady. Until then doBuy returns without
     * doing anything.
     */
    public boolean isAvailableBuy = false;
    /**
     * Filled from the "gifts" key of the JSON that GiftManager returns. HorizontalAdapter reads it
     * when it binds items and when it counts them.
     */
    public JSONArray giftArray;
    /**
     * Filled from the "iapcodes" key. It is also handed to rechargeAdapter, so grid position N and
     * productArray index N name the same product, and doBuy relies on that.
     */
    public JSONArray productArray;

    /**
     * Set by launchSelectGift. loadData(false) notifies it once fresh gift data arrives from
     * loadCoins.
     */
    public HorizontalAdapter giftAdataper;
    /**
     * Set by launchRechargePage. loadData(true), doBuy and onPurchaseReady all use it without a
     * null check, so the recharge popup must be built first.
     */
    public RechargeAdapter rechargeAdapter;
    // facebook share dialog
    public ShareDialog shareDialog;
    /**
     * Created in onCreate and unregistered from LoginManager in onDestroy.
     */
    public CallbackManager callbackManager;

    /**
     * Inflates the layout by hand so that the view passes through setContentView(View) and is
     * recorded as mRootView.
     */
    @Override
    public void setContentView(int layoutResID) {
        View decorView = View.inflate(this, layoutResID, null);
        setContentView(decorView);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() and uses the reverse animation pair of the one in
        // startActivity, so leaving a screen animates the opposite way to opening one.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Dismisses any earlier dialog first so that only one is ever tracked. doBuy passes false so
     * that the user cannot cancel the wait while the purchase flow starts.
     */
    public void showProgress(boolean isCancelable) {

        dismissProgress();

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(isCancelable);
        mProgressDialog.setMessage(getString(R.string.string_please_wait_));
        mProgressDialog.show();
    }

    /**
     * Convenience form that shows a cancellable dialog.
     */
    public void showProgress() {
        showProgress(true);
    }

    /**
     * Does nothing if no dialog is tracked. If dismiss throws, the exception is logged and the
     * field keeps its reference, because the null assignment is skipped, so a later call tries
     * again.
     */
    public void dismissProgress() {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The transition is applied after the launch so that it replaces the default animation for
        // this switch.
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Any exception from the launch is swallowed, for example ActivityNotFoundException when
        // nothing handles the intent. In that case no transition is applied either.
        try {
            super.startActivityForResult(intent, requestCode);
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        } catch (Exception err) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same reverse animation pair as finish().
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Final so that subclasses cannot bypass recording the root view. It returns the view
     * unchanged.
     */
    public final View wrapContentView(View decorView) {
        mRootView = decorView;
        return decorView;
    }

    @Override
    public void setContentView(View decorView) {
        // Routes through the two-argument overload with null parameters, so that every path
        // records mRootView in one place.
        setContentView(decorView, null);
    }

    @Override
    public void setContentView(View decorView, ViewGroup.LayoutParams layoutParams) {
        // The view is recorded before it is attached. A null layoutParams selects the one-argument
        // super call, which applies the platform's default parameters.
        wrapContentView(decorView);
        if (layoutParams != null) {
            super.setContentView(decorView, layoutParams);
        } else {
            super.setContentView(decorView);
        }
    }

    /**
     * Hides the keyboard only when some view holds focus, using that view's window token. With no
     * focused view it does nothing.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Maps ColorManager's index 0–8 to YabbTheme1–YabbTheme9, so index 3 gives YabbTheme4. Any
     * other index leaves the theme untouched. setTheme only affects views inflated afterwards,
     * which is why onCreate calls this before super.onCreate.
     */
    public void changeApplicationTheme() {
        switch (ColorManager.getInstance().getColorIndex()) {
            case 0:
                setTheme(R.style.YabbTheme1);
                break;
            case 1:
                setTheme(R.style.YabbTheme2);
                break;
            case 2:
                setTheme(R.style.YabbTheme3);
                break;
            case 3:
                setTheme(R.style.YabbTheme4);
                break;
            case 4:
                setTheme(R.style.YabbTheme5);
                break;
            case 5:
                setTheme(R.style.YabbTheme6);
                break;
            case 6:
                setTheme(R.style.YabbTheme7);
                break;
            case 7:
                setTheme(R.style.YabbTheme8);
                break;
            case 8:
                setTheme(R.style.YabbTheme9);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate and before any content is inflated. Dark
        // mode also forces night mode for the whole app and skips the colour index entirely.
        if (YabbManager.getInstance().isDarkMode(this)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            setTheme(R.style.YabbDarkTheme);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            changeApplicationTheme();
        }
        super.onCreate(savedInstanceState);

        // A session is opened here and again in onRestart, and closed in onStop, so each visible
        // period of the screen gets one session.
        FlurrySessionManager.initSession(this);

        // init material dialog
        mMaterialDialog = new MaterialDialog(this);
        mMaterialDialog.setCanceledOnTouchOutside(true);

        // facebook callback manager
        callbackManager = CallbackManager.Factory.create();

        // facebook share dialog
        shareDialog = new ShareDialog(this);

        // Also called on every resume, so a connection lost while the screen was hidden is
        // restored when the user returns.
        ensureServiceIsRunning();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Reopens the session that onStop closed. onStart does not open one, which is why
        // onRestart does.
        FlurrySessionManager.initSession(this);
    }

    @Override
    public void onStop() {
        // The session is closed before super.onStop, mirroring onRestart, which opens it after
        // super.onRestart.
        FlurrySessionManager.endSession(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The billing manager is destroyed only if its service actually started. The reference is
        // dropped in either case.
        if (mPurchaseHelper != null && mPurchaseHelperStarted) {
            mPurchaseHelper.destroy();
        }
        mPurchaseHelper = null;

        // unregister facebook callback
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Foreground bookkeeping, undone in onPause in the reverse order relative to super.
        YabbManager.getInstance().activityResumed();
        YabbManager.getInstance().setAppForegroundStatus(this, true);

        // Reapplies the chosen colours on every resume, so a colour change made on another screen
        // shows when the user comes back here.
        updateUI();

        // Built with the current chatId and checkMessageOwner values.
        mNotificationHandler = new DropdownNotificationHandler();
        mNotificationHandler.run(this, chatId, checkMessageOwner);

        ensureServiceIsRunning();
    }

    @Override
    public void onPause() {
        // Stopped before super.onPause and cleared so that the next resume starts a new handler
        // instead of reusing a stopped one.
        if (mNotificationHandler != null) {
            mNotificationHandler.stop();
            mNotificationHandler = null;
        }

        super.onPause();
        YabbManager.getInstance().activityPaused();
        YabbManager.getInstance().setAppForegroundStatus(this, false);
    }

    /**
     * In dark mode it returns at once and leaves the dark theme's own colours. Otherwise the
     * toolbar colour goes to the action bar and status bar, and the background colour goes to
     * mRootView if content has been set.
     */
    public final void updateUI() {
        if (YabbManager.getInstance().isDarkMode(this)) {
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getSelectedToolbarColor()));
        }

        if (mRootView != null) {
            mRootView.setBackgroundColor(ColorManager.getInstance().getSelectedBackgroundColor());
        }
        getWindow().setStatusBarColor(ColorManager.getInstance().getSelectedToolbarColor());
    }

    /**
     * Does nothing on screens that have no support action bar.
     */
    public void showActionBar(boolean show) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            if (show)
                supportActionBar.show();
            else
                supportActionBar.hide();
        }

    }

    /**
     * Initialises YabbManager, loads the stored profile if the user is not yet registered, and
     * then, only when both id and password are non-empty, either logs in or announces presence.
     * With an empty id or password it stops after the profile step.
     */
    public final void ensureServiceIsRunning() {
        YabbManager.getInstance().init(this);

        // load user info
        User mUser = User.get();
        // The credentials check below reads this same mUser object after load returns.
        if (!mUser.isRegistered()) {
            // try to load user profile
            UserManager.load(this, mUser);
        }

        // login xmpp server with available account
        if (mUser.getId() != null
                && mUser.getId().length() > 0 && mUser.getPass() != null && mUser.getPass().length() > 0) {
            JabberLayer xmppService = JabberLayer.getInstance();
            if (!xmppService.isConnected()) {
                try {
                    // Sticker preparation comes before login. An IOException is only logged, and
                    // login still goes ahead.
                    StickerManager.getInstance(this).prepareStickerPack(this);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                xmppService.login(this, mUser.getId(), mUser.getPass());
            } else {
                // say online
                xmppService.sayOnline();
            }
        }
    }

    /**
     * Builds the bottom recharge popup with the current balance and a product grid. Tapping an
     * item selects it and calls doBuy, and loadData(true) then fills the grid and starts billing.
     * A RuntimeException anywhere during setup is logged and the method returns.
     */
    public void launchRechargePage() {
        try {
            LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View rootView = mLayoutInflater.inflate(R.layout.popup_menu_recharge, null, false);

            // The fourth argument makes the popup focusable. Together with outside-touchable and a
            // non-null background, which older Android versions need for outside-touch dismissal,
            // a tap outside the popup closes it.
            final PopupWindow popupRules = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupRules.setOutsideTouchable(true);
            popupRules.setTouchable(true);
            popupRules.setBackgroundDrawable(new BitmapDrawable());
            popupRules.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
            popupRules.setAnimationStyle(R.style.animationName); // add animation

            txtBalance = rootView.findViewById(R.id.txt_balance);
            // Shows the locally stored coin amount until a purchase or gift updates it.
            txtBalance.setText(String.valueOf(GiftManager.getInstance(this).getCoinAmount()));

            ImageButton closeButton = rootView.findViewById(R.id.btn_close);
            closeButton.setOnClickListener(v -> {
                try {
                    popupRules.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });

            // grid view
            GridView mGridBalance = rootView.findViewById(R.id.grid_balance);
            rechargeAdapter = new RechargeAdapter(this, mGridBalance);
            mGridBalance.setAdapter(rechargeAdapter);
            mGridBalance.setOnItemClickListener((parent, view, position, id) -> {
                // The selection must be stored before doBuy, because doBuy reads getSelectedItem
                // to index productArray.
                rechargeAdapter.setSelectedItem(position);
                doBuy();
            });

            // true tells loadData to hand the products to the recharge grid and then start
            // billing.
            loadData(true);

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a bottom popup listing gifts for the given post, the current balance and a recharge
     * button. loadData(false) refreshes the gift list without touching billing.
     */
    public void launchSelectGift(Post post) {
        try {
            LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View rootView = mLayoutInflater.inflate(R.layout.popup_menu_gift, null, false);

            popupSelectGift = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupSelectGift.setOutsideTouchable(true);
            popupSelectGift.setTouchable(true);
            popupSelectGift.setBackgroundDrawable(new BitmapDrawable());
            popupSelectGift.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
            popupSelectGift.setAnimationStyle(R.style.animationName); // add animation

            txtBalance = rootView.findViewById(R.id.txt_balance);
            txtBalance.setText(String.valueOf(GiftManager.getInstance(this).getCoinAmount()));

            ImageButton closeButton = rootView.findViewById(R.id.btn_close);
            closeButton.setOnClickListener(v -> {
                try {
                    popupSelectGift.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });

            Button btnRecharge = rootView.findViewById(R.id.btnRecharge);
            btnRecharge.setOnClickListener(v -> {
                // The gift popup is closed before the recharge popup opens, so only one bottom
                // popup is on screen at a time.
                popupSelectGift.dismiss();
                launchRechargePage();
            });

            RecyclerView gridGifts = rootView.findViewById(R.id.layoutGift);
            // The adapter reads giftArray when it binds and counts items, so the list shows
            // existing data at once and shows new data after loadData notifies it.
            giftAdataper = new HorizontalAdapter(this, post);
            gridGifts.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            gridGifts.setAdapter(giftAdataper);

            // false skips the recharge grid and billing setup.
            loadData(false);

        } catch (RuntimeException e) {

            e.printStackTrace();
        }
    }

    /**
     * Hook called by SendGiftTask before the gift request is sent. It does nothing here.
     */
    public void onUpdatePost(Post post, int index) {
        // overridden by subclasses

    }

    private void doBuy() {
        // All three are needed: a billing manager, SKU details already received, and the product
        // list. Otherwise the tap is ignored.
        if (mPurchaseHelper == null || !isAvailableBuy || productArray == null)
            return;

        // The non-cancellable progress dialog stays up until a billing callback, consumeItem or
        // the catch block dismisses it.
        showProgress(false);

        try {
            // For example, a tap on grid position 2 reads productArray[2] and looks up its "ref"
            // among the loaded SKU details. The purchase flow starts only when details exist for
            // that ref.
            JSONObject object = productArray.getJSONObject(rechargeAdapter.getSelectedItem());

            String productId = object.getString("ref");

            SkuDetails productDetails = mPurchaseHelper.getSkuDetail(productId);
            if (productDetails != null) {
                mPurchaseHelper.initiatePurchaseFlow(this, productDetails);
            }

        } catch (JSONException | RuntimeException e) {

            e.printStackTrace();
            dismissProgress();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses updateVersion when GiftManager reports that an update is needed, and loadCoins
     * otherwise. Both hand back a JSON object or null, and null opens the retry dialog, which
     * calls loadData again with the same flag. productArray is assigned before giftArray, so if
     * "gifts" is missing, the products still update but the gifts keep their old value and the
     * JSONException is ignored.
     */
    public void loadData(boolean needSku) {
        if (GiftManager.getInstance(this).isNeedUpdate()) {
            GiftManager.getInstance(this).updateVersion(jObj -> {
                if (jObj == null) {
                    noAvailableProduct(needSku);
                    return;
                }

                try {
                    productArray = jObj.getJSONArray("iapcodes");
                    giftArray = jObj.getJSONArray("gifts");
                    // On the recharge path the grid gets the products first, and then billing
                    // starts so that SKU details can be matched to them.
                    if (needSku) {
                        rechargeAdapter.setData(productArray);
                        requestPurchase();
                    }
                } catch (JSONException ignored) {
                }
            });
        } else {
            GiftManager.getInstance(this).loadCoins(jsonObject -> {
                if (jsonObject == null) {
                    noAvailableProduct(needSku);
                    return;
                }

                try {
                    productArray = jsonObject.getJSONArray("iapcodes");
                    giftArray = jsonObject.getJSONArray("gifts");
                    if (needSku) {
                        rechargeAdapter.setData(productArray);
                        requestPurchase();
                    } else {
                        // Only this branch refreshes the gift list.
                        giftAdataper.notifyDataSetChanged();
                    }
                } catch (JSONException ignored) {
                }
            });
        }
    }

    /**
     * The parameter carries loadData's needSku flag through to the retry button. The message is
     * two strings separated by a blank line.
     */
    public final void noAvailableProduct(boolean reloadproduct) {
        View alertView = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null);

        String alertText = getResources().getString(R.string.string_no_connection) + "\n\n";
        alertText += getResources().getString(R.string.string_no_internet_try_again);
        ((TextView) alertView.findViewById(R.id.txtMessage)).setText(alertText);

        Button btnCancel = alertView.findViewById(R.id.btnNotNow);
        btnCancel.setText(R.string.string_cancel);
        btnCancel.setOnClickListener(v -> mMaterialDialog.dismiss());

        Button btnGoto = alertView.findViewById(R.id.btnContinue);
        btnGoto.setText(R.string.string_retry);
        btnGoto.setOnClickListener(v -> {
            mMaterialDialog.dismiss();
            // The dialog is closed before retrying, because a failing retry calls this method
            // again and reuses the same dialog.
            loadData(reloadproduct);
        });

        mMaterialDialog.setView(alertView);
        mMaterialDialog.show();
    }

    ///////////// buy product

    private void requestPurchase() {
        // Billing is set up only when PushNotificationUtils.isAvailable returns true. Otherwise no
        // new BillingManager is created here.
        if (!PushNotificationUtils.isAvailable(this))
            return;

        // Each call creates a new manager and stores it in mPurchaseHelper. Its callbacks drive
        // the rest of the purchase path: service started, then query products, then SKU details
        // ready, then purchase, then consume.
        mPurchaseHelper = new BillingManager(this, new BillingUpdatesListener() {
            @Override
            public void onBillingError(String errorMessage) {
                // Clearing the flag means onDestroy will not call destroy on a manager whose
                // service failed. The progress dialog is closed in case a purchase was waiting.
                mPurchaseHelperStarted = false;
                dismissProgress();
                if (!TextUtils.isEmpty(errorMessage))
                    Toast.makeText(CommonActionBarActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onServiceStarted() {
                mPurchaseHelperStarted = true;
                // Product queries are possible only once the service is connected.
                getProductItems();
            }

            @Override
            public void onPurchaseReady(Map<String, SkuDetails> skuDetailsMap) {
                isAvailableBuy = true;
                // The adapter can now match each product row to its store details, and doBuy is
                // unblocked.
                rechargeAdapter.setSku(skuDetailsMap);
            }

            @Override
            public void onPurchased(Purchase purchase) {
                consumeItem(purchase);
            }
        });
    }

    /**
     * Collects the "ref" of every product, skipping entries that fail to parse, and queries them
     * as in-app products. For example, [{ref:"x"}, {}, {ref:"z"}] yields ["x", "z"]. An empty or
     * missing product list returns without a query.
     */
    private void getProductItems() {
        if (productArray == null || productArray.length() == 0)
            return;

        ArrayList<String> skuList = new ArrayList<>();

        for (int i = 0; i < productArray.length(); i++) {
            try {
                JSONObject object = productArray.getJSONObject(i);
                String productId = object.getString("ref");

                skuList.add(productId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // A RuntimeException from the query is ignored, and isAvailableBuy then stays
            // unchanged.
            mPurchaseHelper.querySkuDetails(skuList, BillingClient.SkuType.INAPP);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * The purchase is consumed first, and only a successful consumption sends it to the server
     * through topUp with its SKU, original JSON and signature. The balance label updates only when
     * the server replies with a non-null object. The progress dialog is dismissed at the end of
     * every branch.
     */
    private void consumeItem(Purchase purchase) {
        try {
            mPurchaseHelper.handleConsumablePurchasesAsync(purchase, (billingResult, outToken) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    GiftManager.getInstance(this).topUp(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), jsonObject -> {
                        dismissProgress();
                        if (jsonObject != null) {
                            // The label shows GiftManager's stored amount after topUp has run, not
                            // a value computed here.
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
     * Holds the activity through a WeakReference so that the task does not keep a closed screen in
     * memory. Each phase checks that the activity still exists and is not finishing before
     * touching it. The work runs onUpdatePost, then Connect.setGift in the background, then the
     * local coin update and a broadcast.
     */
    public static class SendGiftTask extends AsyncTask<Void, Void, Post> {
        public WeakReference<CommonActionBarActivity> activityReference;
        public Post mPost;
        public int mCoin;
        public int mPid;
        public int mIndex;

        /**
         * pid identifies the gift sent to the server, coins is its price, and index is the item
         * position passed on to onUpdatePost.
         */
        public SendGiftTask(CommonActionBarActivity context, Post post, int pid, int coins, int index) {
            activityReference = new WeakReference<>(context);
            mPost = post;
            mPid = pid;
            mCoin = coins;
            mIndex = index;
        }

        @Override
        public void onPreExecute() {
            CommonActionBarActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.onUpdatePost(mPost, mIndex);
        }

        @Override
        public Post doInBackground(Void... params) {
            CommonActionBarActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            Connect mConnect = Connect.getInstance(activity);

            // A null result from setGift means failure, and onPostExecute then changes nothing.
            return mConnect.setGift(mPost.postID, mPid);
        }

        @Override
        public void onPostExecute(Post post) {
            CommonActionBarActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (post != null) {
                // The balance is reduced locally by the gift's price rather than re-read from the
                // server. For example, 50 coins minus a 20-coin gift stores 30.
                int coins = GiftManager.getInstance(activity).getCoinAmount() - mCoin;
                GiftManager.getInstance(activity).setCoinAmount(coins);
                activity.txtBalance.setText(String.valueOf(GiftManager.getInstance(activity).getCoinAmount()));

                Intent updateIntent = new Intent();
                // Receivers registered through LocalBroadcastManager for the "UpdatePost" action
                // get the updated post under the Post class's canonical name as the extra key.
                updateIntent.setAction("UpdatePost");
                updateIntent.putExtra(Post.class.getCanonicalName(), post);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(updateIntent);
                // The vibration runs only on success, after the broadcast.
                YabbManager.getInstance().playVibrate(activity);
            }
        }
    }

    public void facebookLogin() {
        // Asks for the public_profile and email read permissions.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    /**
     * An inner, non-static class, so it reads the activity's giftArray and popupSelectGift
     * directly. Its item count follows giftArray.
     */
    public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.GiftHolder> {

        public Context context;
        public Post mPost;

        public HorizontalAdapter(Context context, Post post) {
            this.context = context;
            mPost = post;
        }

        @NonNull
        @Override
        public GiftHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_gift, viewGroup, false);
            return new GiftHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull GiftHolder holder, @SuppressLint("RecyclerView") int position) {
            // Each gift image is set to a quarter of the width returned by UtilDisplay.size, so a
            // 1080-pixel width gives 270-pixel images.
            Point point = UtilDisplay.size(context);

            ConstraintLayout.LayoutParams mParams = new ConstraintLayout.LayoutParams(point.x / 4, ConstraintLayout.LayoutParams.MATCH_PARENT);
            holder.giftImage.setLayoutParams(mParams);

            // Stays null if the entry cannot be read, and a tap on that item then does nothing.
            JSONObject object = null;
            try {
                object = giftArray.getJSONObject(position);

                // Loads the image at its original size with no animation or transformation, and
                // allows the memory cache.
                RequestOptions requestOptions = new RequestOptions()
                        .skipMemoryCache(false)
                        .override(Target.SIZE_ORIGINAL)
                        .dontAnimate()
                        .dontTransform();

                // A RuntimeException from Glide is ignored so that the coin label is still filled
                // in.
                try {
                    Glide.with(context).asDrawable().clone()
                            .load(imageUrl(object.getString("thumb")))
                            .apply(requestOptions)
                            .into(holder.giftImage);
                } catch (RuntimeException ignored) {

                }

                // For example, a "coins" value of 25 shows as "25 coins".
                holder.txtCoins.setText(String.format("%s coins", object.getString("coins")));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A copy the lambda can capture, since object is reassigned above.
            JSONObject finalObject = object;
            holder.giftImage.setOnClickListener(v -> {
                if (finalObject == null)
                    return;

                AnimationUtils.zoomInOutAnimation(holder.giftImage, 300, 1, 1.3f, 1, 1.3f);

                try {
                    // A balance lower than the price closes the gift popup and opens the recharge
                    // popup. A balance equal to or above the price sends the gift. For example, a
                    // balance of 10 against a 25-coin gift opens recharge.
                    if (GiftManager.getInstance(context).getCoinAmount() < finalObject.getInt("coins")) {
                        popupSelectGift.dismiss();
                        launchRechargePage();
                    } else {

                        // The item position is passed as the index that SendGiftTask hands to
                        // onUpdatePost.
                        SendGiftTask asyncTask = new SendGiftTask(CommonActionBarActivity.this, mPost, finalObject.getInt("pid"), finalObject.getInt("coins"), position);
                        asyncTask.execute();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns zero until loadData has filled giftArray.
            if (giftArray == null)
                return 0;
            return giftArray.length();
        }

        /**
         * Caches the image and coin label of one gift item so that binding does not search the
         * view tree again.
         */
        public class GiftHolder extends RecyclerView.ViewHolder {

            public ImageView giftImage;
            public TextView txtCoins;

            public GiftHolder(@NonNull View itemView) {
                super(itemView);
                giftImage = itemView.findViewById(R.id.imgGift);
                txtCoins = itemView.findViewById(R.id.txtCoins);
            }
        }

        public final String imageUrl(String path) {
            if (path.startsWith("http://") || path.startsWith("https://"))
                return path;
            return String.format("https://%s%s", context.getString(R.string.end_xmpp), path);
        }
    }

    /**
     * Adds an 80 dp image at the left edge, 430 dp above point.y, and starts a Z rotation on it.
     * After 300 ms it slides the image to the horizontal centre, at half the width minus 40 dp,
     * which is half the image's width. At the end it swaps the drawable, fades the image while
     * scaling it fivefold, and removes it.
     */
    public void doAnimation0(RelativeLayout parentLayout) {
        Point point = UtilDisplay.size(this);

        ImageView ringAnimationImage = new ImageView(this);
        ringAnimationImage.setX(UtilDisplay.dp2px(0, this));
        ringAnimationImage.setY(point.y - UtilDisplay.dp2px(430, this));
        ringAnimationImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ringAnimationImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f365));
        parentLayout.addView(ringAnimationImage, new RelativeLayout.LayoutParams(UtilDisplay.dp2px(80, this), UtilDisplay.dp2px(80, this)));

        // The returned animator is kept so that the spin can be stopped when the slide ends.
        Animator mAnimator = AnimationUtils.rotateZAnimation(ringAnimationImage, 300, 4, 360);

        ringAnimationImage.animate().setStartDelay(300).setDuration(300)
                .translationX(point.x / 2 - UtilDisplay.dp2px(40, this))
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Stops the spin before the second phase starts.
                        mAnimator.cancel();

                        ringAnimationImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f36d));

                        // animate() returns the same animator object for this view, so the start
                        // delay set earlier carries over to this phase, and this listener replaces
                        // the slide listener.
                        ringAnimationImage.animate().setDuration(1000).alpha(0).scaleX(5).scaleY(5)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // The view is removed only after the fade ends.
                                        parentLayout.removeView(ringAnimationImage);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();

    }

    /**
     * Adds an 80 dp image at the right edge. setY stores the offset in translationY, so animating
     * translationY to point.y minus 400 dp raises the image from 280 dp to 400 dp above point.y, a
     * rise of 120 dp. It then pulses and fades out.
     */
    public void doAnimation1(RelativeLayout parentLayout) {
        Point point = UtilDisplay.size(this);

        ImageView animationImage = new ImageView(this);
        animationImage.setX(point.x - UtilDisplay.dp2px(80, this));
        animationImage.setY(point.y - UtilDisplay.dp2px(280, this));
        animationImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        animationImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f339));
        parentLayout.addView(animationImage, new RelativeLayout.LayoutParams(UtilDisplay.dp2px(80, this), UtilDisplay.dp2px(80, this)));

        animationImage.animate().setDuration(300).translationY(point.y - UtilDisplay.dp2px(400, this))
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        AnimationUtils.zoomInOutAnimation(animationImage, 600, 1, 1.3f, 1, 1.3f);

                        // Started as soon as the rise ends, so the pulse and the fade-out delay
                        // run at the same time.
                        removeAnimationImage(parentLayout, animationImage);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
    }

    /**
     * Lays out four equal images in a row with 10 dp gaps. For example, with a 1080-pixel width
     * and 30-pixel padding, each image is (1080 − 150) / 4 = 232 pixels wide and they sit at x =
     * 30, 292, 554 and 816. Each one rises 90 dp, 300 ms after the previous one, and then fades
     * out.
     */
    public void doAnimation2(RelativeLayout parentLayout) {
        float padding = UtilDisplay.dp2px(10, this);

        for (int i = 0; i < 4; i++) {
            // The size is the same on every pass, so reading it inside the loop only repeats the
            // call.
            Point point = UtilDisplay.size(this);
            int imgWidth = (int) ((point.x - padding * (4 + 1)) / 4);

            ImageView animationImage = new ImageView(this);
            animationImage.setX((int) (padding + (imgWidth + padding) * i));
            animationImage.setY(point.y - UtilDisplay.dp2px(280, this));
            animationImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            animationImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f369));
            parentLayout.addView(animationImage, new RelativeLayout.LayoutParams(imgWidth, imgWidth));

            // The i * 300 delay staggers the rises: 0, 300, 600 and 900 ms.
            animationImage.animate().setStartDelay(i * 300).setDuration(300).translationY(point.y - UtilDisplay.dp2px(370, this))
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            removeAnimationImage(parentLayout, animationImage);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
        }
    }

    /**
     * Starts 80 dp beyond the left edge and spins while crossing to point.x plus 40 dp over one
     * second, which is past the right edge. It then stops the spin, tilts by −45 degrees, waits
     * 500 ms, slides back to 70 dp inside the right edge and fades out.
     */
    public void doAnimation3(RelativeLayout parentLayout) {
        Point point = UtilDisplay.size(this);

        ImageView animationImage = new ImageView(this);
        animationImage.setX(-UtilDisplay.dp2px(80, this));
        animationImage.setY(point.y - UtilDisplay.dp2px(370, this));
        animationImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        animationImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f43b));
        parentLayout.addView(animationImage, new RelativeLayout.LayoutParams(UtilDisplay.dp2px(80, this), UtilDisplay.dp2px(80, this)));

        Animator mAnimator = AnimationUtils.rotateZAnimation(animationImage, 200, 5, 360);

        animationImage.animate().setDuration(1000).translationX(point.x + UtilDisplay.dp2px(40, this))
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Stops the spin so that the tilt below starts from a known rotation.
                        mAnimator.cancel();

                        AnimationUtils.rotateZAnimation(animationImage, 100, 1, -45);

                        animationImage.animate().setStartDelay(500).setDuration(300).translationX(point.x - UtilDisplay.dp2px(70, CommonActionBarActivity.this))
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        removeAnimationImage(parentLayout, animationImage);

                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();

    }

    /**
     * Places a 60 dp image at the left and a 40 dp image at the right, both 280 dp above point.y,
     * and runs them through the movement steps named in the step comments. The third argument of
     * each AnimationUtils call rises by 300 per step, from 0 to 1800.
     */
    public void doAnimation5(RelativeLayout parentLayout) {
        Point point = UtilDisplay.size(this);

        ImageView imgCat = new ImageView(this);
        imgCat.setX(0);
        imgCat.setY(point.y - UtilDisplay.dp2px(280, this));
        imgCat.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgCat.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f408));
        parentLayout.addView(imgCat, new RelativeLayout.LayoutParams(UtilDisplay.dp2px(60, this), UtilDisplay.dp2px(60, this)));

        ImageView imgMouse = new ImageView(this);
        imgMouse.setX(point.x - UtilDisplay.dp2px(40, this));
        imgMouse.setY(point.y - UtilDisplay.dp2px(280, this));
        imgMouse.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgMouse.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f401));
        parentLayout.addView(imgMouse, new RelativeLayout.LayoutParams(UtilDisplay.dp2px(40, this), UtilDisplay.dp2px(40, this)));

        // move up mouse
        AnimationUtils.moveYAnimation(imgMouse, 300, 0, point.y - UtilDisplay.dp2px(330, this));

        // move up cat
        AnimationUtils.moveYAnimation(imgCat, 300, 300, point.y - UtilDisplay.dp2px(350, this));

        // move mouse left
        AnimationUtils.moveXYAnimation(imgMouse, 300, 600, 0, point.y - UtilDisplay.dp2px(400, this));

        // move cat right
        AnimationUtils.moveXYAnimation(imgCat, 300, 900, point.x - UtilDisplay.dp2px(60, this), point.y - UtilDisplay.dp2px(400, this));

        // move mouse to center
        AnimationUtils.moveXYAnimation(imgMouse, 300, 1200, point.x / 2 - UtilDisplay.dp2px(20, this), point.y - UtilDisplay.dp2px(430, this));

        // rotate mouse
        AnimationUtils.rotateYAnimation(imgMouse, 100, 3, 1500, 360);

        // move mouse up
        AnimationUtils.moveYAnimation(imgMouse, 300, 1800, -UtilDisplay.dp2px(100, this));

        // An animation with only a start delay and no property change acts as a timer. 2100 is the
        // last mouse step's 1800 plus 300, and when it ends the mouse image is removed and the
        // cat's final moves begin.
        imgMouse.animate().setStartDelay(2100).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The mouse is removed first, and the cat's steps below restart their numbering
                // from 0.
                parentLayout.removeView(imgMouse);

                // move cat left
                AnimationUtils.moveXYAnimation(imgCat, 300, 0, point.x / 2 - UtilDisplay.dp2px(30, CommonActionBarActivity.this),
                        point.y - UtilDisplay.dp2px(430, CommonActionBarActivity.this));

                // rotate cat
                AnimationUtils.rotateYAnimation(imgCat, 100, 3, 300, 360);

                // move cat up
                AnimationUtils.moveYAnimation(imgCat, 300, 600, -UtilDisplay.dp2px(100, CommonActionBarActivity.this));

                // A second delay-only animation on the mouse's animator whose end removes the cat.
                // The 900 follows the cat's last step value of 600 plus 300.
                imgMouse.animate().setStartDelay(900).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        parentLayout.removeView(imgCat);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    /**
     * Centres an 80 dp image 380 dp above point.y and rotates it around the Y axis. Over two
     * seconds it doubles in size and rises to 480 dp above point.y, then the rotation is stopped
     * and the image fades out.
     */
    public void doAnimation9(RelativeLayout parentLayout) {
        Point point = UtilDisplay.size(this);

        ImageView animationImage = new ImageView(this);
        animationImage.setX(point.x / 2 - UtilDisplay.dp2px(40, this));
        animationImage.setY(point.y - UtilDisplay.dp2px(380, this));
        animationImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        animationImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f451));
        parentLayout.addView(animationImage, new RelativeLayout.LayoutParams(UtilDisplay.dp2px(80, this), UtilDisplay.dp2px(80, this)));

        Animator mAnimator = AnimationUtils.rotateYAnimation(animationImage, 500, 4, 0, 360);

        animationImage.animate().setDuration(2000).scaleX(2).scaleY(2).translationY(point.y - UtilDisplay.dp2px(480, this))
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mAnimator.cancel();

                        removeAnimationImage(parentLayout, animationImage);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
    }

    /**
     * Waits one second, fades the view to transparent over one second, and then removes it from
     * the layout. Setting a new listener replaces any earlier one on the view's animator, so
     * callers can call this from inside their own end listener without that listener firing again.
     */
    public final void removeAnimationImage(final RelativeLayout parentLayout, final View animationImage) {
        animationImage.animate().setStartDelay(1000).setDuration(1000).alpha(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                parentLayout.removeView(animationImage);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }
}
