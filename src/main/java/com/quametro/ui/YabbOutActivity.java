/*
 * Shows a screen that loads calling rates and credit packages, lists each country with its rates,
 * and sells the selected package through in-app billing. loadData fetches one response holding
 * "iapcodes" (productArray) and "countries" (countryArray); the header buttons, BalanceAdapter and
 * SearchAdapter all read these arrays. selectedItem picks the package whose price drives every "~
 * N min" and cents-per-minute figure, so changing it needs a header refresh and an adapter notify.
 * Billing runs in order: requestPurchase builds the BillingManager, onServiceStarted queries SKUs,
 * onPurchaseReady enables doBuy, and onPurchased goes through consumeItem to a server top-up.
 * Search toggles between a filtered country list and one country's rates, driven by
 * selectedFilter, isPreview and keyboard visibility.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.manager.ColorManager;
import com.quametro.manager.CreditManager;
import com.quametro.manager.YabbManager;
import com.quametro.util.PhoneNumberIsoUtils;
import com.quametro.util.billing.BillingManager;
import com.quametro.util.billing.BillingUpdatesListener;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.PushNotificationUtils;

public class YabbOutActivity extends CommonActionBarActivity {
    /**
     * Expandable list of all countries: each group is a country, and its children are that
     * country's rate entries.
     */
    public ExpandableListView listView;
    public BalanceAdapter balanceAdapter;

    /**
     * Search results list that replaces listView while the keyboard is up or a country is picked.
     */
    public ListView searchListView;
    public SearchAdapter searchAdapter;

    public View mHeaderView;
    /**
     * Header added to searchListView only while a country is selected; it shows the price, the
     * minutes and a buy button for that country.
     */
    public View mPreviewHeaderView;
    public TextView txtHint;
    public EditText editSearch;
    public Button btnCancel;

    public TextView txtBalance;
    public Button btnBuy1;
    public Button btnBuy2;
    public Button btnBuy3;
    public Button btnBuy;

    /**
     * Index into productArray of the chosen package; the three header buttons set it to 0, 1 or 2,
     * and a finished top-up resets it to 0.
     */
    public int selectedItem = 0;
    /**
     * Becomes true only once the billing listener reports SKU details, and doBuy does nothing
     * until then.
     */
    public boolean isAvailableBuy = false;

    public ConstraintLayout searchLayout;
    /**
     * Parallel lists: the position of a code in iccs is the position of its flag resource in
     * falgs, as searchFlagByCC reads them.
     */
    public List<String> iccs;
    public List<Integer> falgs;

    /**
     * One-shot flag that tells the next performSearch to keep selectedFilter instead of clearing
     * it; set just before the item click changes the search text.
     */
    public boolean isPreview = false;
    public JSONArray countryArray = null;
    public JSONArray productArray = null;
    /**
     * Countries from countryArray that match the current search text, packed from index 0 so a
     * list position maps straight to an entry.
     */
    public JSONArray filteredArray = null;
    /**
     * The country object whose "rates" SearchAdapter shows; null means SearchAdapter shows
     * filteredArray as a country list.
     */
    public JSONObject selectedFilter = null;

    public BillingManager mPurchaseHelper;
    /**
     * Set when the billing service reports it started and cleared on a billing error; onDestroy
     * destroys the helper only when this is true.
     */
    public boolean mPurchaseHelperStarted;


    /**
     * Treats the keyboard as shown when the visible window frame ends more than 128 dp above the
     * root view's bottom. For example, at density 3.0 the limit is 384 px, so a 900 px gap returns
     * true and a 0 px gap returns false.
     */
    public final boolean isKeyboardShown(View rootView) {
        final int softKeyboardHeight = 128;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yabbout);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowCustomEnabled(true);
            ab.setCustomView(R.layout.actionbar_custom);
            View customView = ab.getCustomView();
            ((TextView) customView.findViewById(R.id.txtTitle)).setText(getString(R.string.string_yabbout).toUpperCase());
            ((Space) customView.findViewById(R.id.span)).setVisibility(View.VISIBLE);
        }

        // Starts with an empty array so SearchAdapter.getCount has something to measure before any
        // data arrives.
        filteredArray = new JSONArray();
        iccs = PhoneNumberIsoUtils.getIccList();
        falgs = PhoneNumberIsoUtils.getFlagList();
        searchLayout = findViewById(R.id.searchLayout);

        txtHint = findViewById(R.id.txtHint);
        editSearch = findViewById(R.id.editSearch);
        editSearch.setHint(R.string.string_search_country_to_call);
        // On the keyboard's Done action the keyboard is hidden and the event is reported as
        // handled; other actions pass through unhandled.
        editSearch.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
                handled = true;
            }
            return handled;
        });

        editSearch.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Every edit reruns the search, including edits made in code by the item click and
                // the cancel button, which is how those handlers refresh the list.
                performSearch(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Runs on each layout pass, after onCreate has assigned btnCancel and searchListView. With
        // the keyboard up it swaps in the search list once; with the keyboard down it returns to
        // the country list, unless a country is selected, in which case its rates stay on screen.
        editSearch.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (isKeyboardShown(editSearch.getRootView())) {
                if (searchListView.getVisibility() != View.VISIBLE) {
                    btnCancel.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    searchListView.setVisibility(View.VISIBLE);
                    String str = editSearch.getText().toString();
                    // Fills the search list for the current text as soon as it appears, so it is
                    // not empty before the first edit.
                    performSearch(str);
                }
            } else {
                // Keyboard is hidden
                if (selectedFilter == null) {
                    txtHint.setVisibility(View.GONE);
                    btnCancel.setVisibility(View.GONE);
                    searchListView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        });

        editSearch.clearFocus();

        // Keeps the keyboard closed when the window opens, so the screen starts on listView rather
        // than the search list.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        btnCancel = findViewById(R.id.btnCancel);
        // Clearing selectedFilter before setText("") makes the resulting performSearch rebuild the
        // full country list. Hiding the keyboard then lets the layout listener switch back to
        // listView, because selectedFilter is now null.
        btnCancel.setOnClickListener(v -> {
            selectedFilter = null;
            searchListView.removeHeaderView(mPreviewHeaderView);
            editSearch.setText("");
            txtHint.setVisibility(View.GONE);
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
        });

        searchListView = findViewById(R.id.searchListView);
        searchListView.setDivider(null);
        searchListView.setDividerHeight(0);
        listView = (ExpandableListView) findViewById(R.id.listView);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // Adds the list header before setAdapter, and fills the package buttons with "?" until
        // data loads.
        updateListHeader();

        balanceAdapter = new BalanceAdapter();
        listView.setAdapter(balanceAdapter);

        searchAdapter = new SearchAdapter();
        searchListView.setAdapter(searchAdapter);
        // While a country is selected its rate rows ignore clicks. Otherwise the position indexes
        // filteredArray directly, because the preview header is removed each time selectedFilter
        // is cleared.
        searchListView.setOnItemClickListener((parent, view, position, id) -> {
            if (selectedFilter != null) {
                return;
            }
            // Set before setText below, so the performSearch it triggers clears this flag and
            // keeps the new selection instead of dropping it.
            isPreview = true;
            try {
                selectedFilter = filteredArray.getJSONObject(position);
                updatePreviewListHeader();
                // Putting the country name in the box reruns the search; SearchAdapter then counts
                // and draws the selected country's rates instead of the filtered countries.
                editSearch.setText(selectedFilter.getString("country"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        loadData();
    }

    /**
     * Shows progress while CreditManager loads rates. A null response offers a retry dialog. On
     * success the arrays are stored, the header and list are refreshed, and billing is started. If
     * "iapcodes" or "countries" is missing, the update stops at that point and the retry dialog is
     * not shown.
     */
    public final void loadData() {
        showProgress();
        CreditManager.getInstance(this).loadRates(response -> {
            dismissProgress();
            if (response == null) {
                noAvailableProduct();
                return;
            }

            try {
                productArray = response.getJSONArray("iapcodes");
                countryArray = response.getJSONArray("countries");
                // The search box stays hidden until there is country data to search.
                searchLayout.setVisibility(View.VISIBLE);
                updateListHeader();
                balanceAdapter.notifyDataSetChanged();
                // Billing starts only after productArray is set, because getProductItems reads it
                // once the service starts.
                requestPurchase();
            } catch (JSONException e) {

            }
        });
    }

    /**
     * Builds the no-connection dialog from the permission layout: Cancel closes this screen, and
     * Retry calls loadData again, which can bring this dialog back if the load fails again. A
     * RuntimeException while building or showing the dialog is dropped.
     */
    public final void noAvailableProduct() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.dialog_permission, null);
            String text = getResources().getString(R.string.string_no_connection) + "\n\n";
            text += getResources().getString(R.string.string_no_internet_try_again);
            TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
            txtMessage.setText(text);

            Button btnNotNow = (Button) dialogView.findViewById(R.id.btnNotNow);
            btnNotNow.setText(R.string.string_cancel);
            btnNotNow.setOnClickListener(v -> {
                mMaterialDialog.dismiss();
                finish();
            });
            Button btnContinue = (Button) dialogView.findViewById(R.id.btnContinue);
            btnContinue.setText(R.string.string_retry);
            btnContinue.setOnClickListener(v -> {
                mMaterialDialog.dismiss();
                loadData();
            });
            mMaterialDialog.setView(dialogView);
            mMaterialDialog.show();
        } catch (RuntimeException e) {
        }
    }

    /**
     * Rebuilds filteredArray from countryArray and notifies SearchAdapter. Nothing happens before
     * loadData has stored countries. Unless isPreview is set, any selected country and its preview
     * header are cleared first.
     */
    public final void performSearch(String text) {
        if (countryArray == null) {
            return;
        }
        if (isPreview) {
            isPreview = false;
        } else {
            selectedFilter = null;
            searchListView.removeHeaderView(mPreviewHeaderView);
        }
        filteredArray = new JSONArray();
        // Empty text lists every country in its original order and hides the no-match hint.
        if (TextUtils.isEmpty(text)) {
            try {
                for (int i = 0; i < countryArray.length(); i++) {
                    filteredArray.put(i, countryArray.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            txtHint.setVisibility(View.GONE);
            searchAdapter.notifyDataSetChanged();
            return;
        }

        // j counts matches so they pack from index 0. For example, text "an" keeps each country
        // whose lowercase name contains "an", such as "france" and "japan", at indexes 0, 1 and so
        // on.
        int j = 0;
        try {
            for (int i = 0; i < countryArray.length(); i++) {
                JSONObject obj = countryArray.getJSONObject(i);
                if (obj.getString("country").toLowerCase().contains(text.toLowerCase())) {
                    filteredArray.put(j, obj);
                    j++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No match shows the hint with the typed text, for example "No matches found for xyz".
        if (filteredArray.length() == 0) {
            txtHint.setVisibility(View.VISIBLE);
            txtHint.setText(String.format(Locale.getDefault(), "No matches found for %s", text));
        } else {
            txtHint.setVisibility(View.GONE);
        }
        searchAdapter.notifyDataSetChanged();
        searchListView.scrollTo(0, 0);
    }

    /**
     * Picks the rate used for a country's headline figures. It returns the first entry whose
     * "type" is empty, else the first entry, and null for a null or empty array. For
     * [{type:"Mobile"},{type:""}] it returns the second entry; for [{type:"Mobile"}] it returns
     * the first. An entry without "type" throws, and the method then returns null.
     */
    public JSONObject defaultType(JSONArray array) {
        if (array == null) {
            return null;
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                if (jsonObject.getString("type").equals("")) {
                    return jsonObject;
                }
            }
            if (array.length() > 0) {
                return array.getJSONObject(0);
            }
        } catch (JSONException e) {

        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////
    // In-App Purchase
    //////////////////////////////////////////////////////////////////////

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen's name to analytics when a tracker is available; with no tracker
        // nothing is sent.
        FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setCurrentScreen(this, "YabbOut Screen", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is destroyed only when its service started; the field is nulled in every
        // case, so later billing callbacks find no helper.
        if (mPurchaseHelper != null && mPurchaseHelperStarted) {
            mPurchaseHelper.destroy();
        }
        mPurchaseHelper = null;
    }

    /**
     * Consumes the purchase first, then sends its SKU, JSON and signature to CreditManager.topUp.
     * A response code of 0 is the billing library's OK; any other code just ends the progress that
     * doBuy opened.
     */
    private void consumeItem(Purchase purchase) {
        try {
            mPurchaseHelper.handleConsumablePurchasesAsync(purchase, (responseCode, purchases) -> {
                if (responseCode.getResponseCode() == 0) {
                    CreditManager.getInstance(YabbOutActivity.this).topUp(purchase.getSku(),
                            purchase.getOriginalJson(), purchase.getSignature(), response -> {
                                // Manage consume response
                                dismissProgress();
                                if (response == null) {
                                    return;
                                }
                                try {
                                    // An "errorcode" of -1 shows the server's "error" text in a
                                    // dialog and skips the balance refresh. A response without
                                    // "errorcode" also returns without refreshing.
                                    int errorCode = response.getInt("errorcode");
                                    if (errorCode == -1) {
                                        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(YabbOutActivity.this);
                                        alertDialogBuilder.setIcon(R.drawable.ic_logo);
                                        alertDialogBuilder.setTitle(getString(R.string.app_name));
                                        alertDialogBuilder.setMessage(response.getString("error"));
                                        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                                        alertDialogBuilder.create().show();
                                        return;
                                    }
                                } catch (JSONException e) {
                                    return;
                                }

                                // After a top-up the balance is reread, and the selection goes
                                // back to the first package, which updates the button styles and
                                // every list figure.
                                showBalance();
                                selectedItem = 0;
                                updateSelectedItem();
                                balanceAdapter.notifyDataSetChanged();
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
     * Collects the "ref" of each product as SKU ids and asks billing for their details as in-app
     * items. A product without "ref" is skipped, and an empty or missing productArray sends no
     * query.
     */
    private void getProductItems() {
        if (productArray == null || productArray.length() == 0)
            return;

        ArrayList<String> products = new ArrayList<String>();
        for (int i = 0; i < productArray.length(); i++) {
            try {
                products.add(productArray.getJSONObject(i).getString("ref"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            mPurchaseHelper.querySkuDetails(products, "inapp");
        } catch (RuntimeException e) {
        }
    }

    private void requestPurchase() {
        // When PushNotificationUtils.isAvailable is false, no BillingManager is created, so
        // mPurchaseHelper stays null and doBuy does nothing.
        if (!PushNotificationUtils.isAvailable(YabbOutActivity.this))
            return;

        // The listener callbacks run in this order: onServiceStarted queries SKUs, onPurchaseReady
        // enables buying, and onPurchased hands each purchase to consumeItem.
        mPurchaseHelper = new BillingManager(YabbOutActivity.this, new BillingUpdatesListener() {
            @Override
            public void onBillingError(String errorString) {
                // An error marks the service as not started, so onDestroy skips destroy(), and it
                // ends any progress shown by a purchase.
                mPurchaseHelperStarted = false;
                dismissProgress();
                if (!TextUtils.isEmpty(errorString)) {
                    Toast.makeText(YabbOutActivity.this, errorString, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onPurchaseReady(Map<String, SkuDetails> skuDetails) {
                isAvailableBuy = true;
            }

            @Override
            public void onPurchased(Purchase purchase) {
                consumeItem(purchase);
            }

            @Override
            public void onServiceStarted() {
                mPurchaseHelperStarted = true;
                getProductItems();
            }
        });
    }

    /**
     * Starts the purchase flow for productArray[selectedItem]. It needs a helper, SKU details
     * already reported and loaded products. Progress is shown first and is dismissed by
     * consumeItem or by the catch here.
     */
    private void doBuy() {
        if (mPurchaseHelper == null || !isAvailableBuy || productArray == null)
            return;

        showProgress(false);
        try {
            String sku = productArray.getJSONObject(selectedItem).getString("ref");
            // A null here means the billing query returned no details for this ref, and no
            // purchase flow starts.
            SkuDetails skuDetail = mPurchaseHelper.getSkuDetail(sku);
            if (skuDetail != null) {
                mPurchaseHelper.initiatePurchaseFlow(YabbOutActivity.this, skuDetail);
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            dismissProgress();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Actions
    //////////////////////////////////////////////////////////////////////

    public final void openContacts() {
        Intent intent = new Intent(this, ContactsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the dialer only with a non-empty PIN and a credit amount above zero; otherwise a toast
     * names the missing requirement.
     */
    public final void openDialpad() {
        String pin = CreditManager.getInstance(this).getPIN();
        float credit = CreditManager.getInstance(this).getCreditAmount();
        if (TextUtils.isEmpty(pin)) {
            Toast.makeText(this, R.string.string_you_have_no_valid_pin, Toast.LENGTH_LONG).show();
            return;
        }
        if (credit <= 0) {
            Toast.makeText(this, R.string.string_you_have_no_credit, Toast.LENGTH_LONG).show();
            return;
        } else {
            Intent intent = new Intent(this, DialerActivity.class);
            startActivity(intent);
        }
    }

    //////////////////////////////////////////////////////////////////////
    // View functions
    //////////////////////////////////////////////////////////////////////

    public final void showBalance() {
        float credit = CreditManager.getInstance(this).getCreditAmount();
        if (credit > 0) {
            txtBalance.setText(String.format(Locale.getDefault(), "$%.02f", credit));
        } else {
            txtBalance.setText(R.string.string_nocredit);
        }
    }

    /**
     * Inflates the preview header once and reuses it, then binds it to selectedFilter's default
     * rate and the selected package.
     */
    @SuppressLint("InflateParams")
    public final void updatePreviewListHeader() {
        if (mPreviewHeaderView == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            mPreviewHeaderView = inflater.inflate(R.layout.list_yabbout_preview_header, null, false);
        }

        // Added on each call; the header is removed wherever selectedFilter is cleared, and while
        // a country is selected the item click returns early and does not add it again.
        searchListView.addHeaderView(mPreviewHeaderView);

        TextView txtPrice =
                (TextView) mPreviewHeaderView.findViewById(R.id.txtPrice);
        TextView txtMinutes =
                (TextView) mPreviewHeaderView.findViewById(R.id.txtMinutes);

        Button btnBuy =
                (Button) mPreviewHeaderView.findViewById(R.id.btnBuy);
        btnBuy.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
        btnBuy.setOnClickListener(v -> doBuy());

        if (selectedFilter == null) {
            return;
        }

        try {
            JSONObject rate = defaultType(selectedFilter.getJSONArray("rates"));
            if (rate == null) {
                return;
            }
            // "AAA" is the divisor and "Connect" is taken off the package price before dividing,
            // in both adapters as well as here.
            float minuteCharge = (float) rate.getDouble("AAA");
            float connectCharge = (float) rate.getDouble("Connect");

            if (productArray == null || productArray.length() <= selectedItem) {
                return;
            }
            String purchaseValue =
                    productArray.getJSONObject(selectedItem).getString("price");
            float purchaseAmount = Float.parseFloat(purchaseValue);
            txtPrice.setText(String.format(Locale.getDefault(), "$%s", purchaseValue));
            // Minutes equal (price − Connect) ÷ AAA, truncated to whole minutes. For example,
            // price 10, Connect 1 and AAA 0.25 give 9 ÷ 0.25 = 36, shown as "~ 36 min".
            int minutes = (int) ((purchaseAmount - connectCharge) / minuteCharge);
            txtMinutes.setText(String.format(Locale.getDefault(), "~ %d min", minutes));
            btnBuy.setText(String.format(Locale.getDefault(), "%s $%s",
                    getString(R.string.string_buy), purchaseValue));
        } catch (JSONException e) {
        }
    }

    /**
     * Binds the listView header: balance, contact and dialpad shortcuts, the three package buttons
     * and the buy button. It runs once from onCreate and again after data loads.
     */
    @SuppressLint("InflateParams")
    public final void updateListHeader() {
        // Only the first call inflates and adds the header; later calls rebind the same view, so
        // the header is never added twice.
        if (mHeaderView == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            mHeaderView = inflater.inflate(R.layout.list_yabbout_header, null, false);
            listView.addHeaderView(mHeaderView);
        }

        txtBalance = (TextView) mHeaderView.findViewById(R.id.txtBalance);

        // All four entries map to the same toolbar color, so the icon tint stays the same whether
        // the button is enabled or disabled.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{android.R.attr.state_enabled}  // enabled
        };

        int[] colors = new int[]{
                ColorManager.getInstance().getSelectedToolbarColor(),
                ColorManager.getInstance().getSelectedToolbarColor(),
                ColorManager.getInstance().getSelectedToolbarColor(),
                ColorManager.getInstance().getSelectedToolbarColor()
        };
        ColorStateList myColorStateList = new ColorStateList(states, colors);

        ImageButton imgContacts =
                (ImageButton) mHeaderView.findViewById(R.id.imgContacts);
        imgContacts.setImageTintList(myColorStateList);

        imgContacts.setOnClickListener(v -> openContacts());

        Button btnContacts =
                (Button) mHeaderView.findViewById(R.id.btnContacts);
        btnContacts.setOnClickListener(v -> openContacts());

        ImageButton imgDialpad =
                (ImageButton) mHeaderView.findViewById(R.id.imgDialpad);
        imgDialpad.setImageTintList(myColorStateList);
        imgDialpad.setOnClickListener(v -> openDialpad());
        Button btnDialpad =
                (Button) mHeaderView.findViewById(R.id.btnDialpad);
        btnDialpad.setOnClickListener(v -> openDialpad());

        showBalance();

        btnBuy1 = (Button) mHeaderView.findViewById(R.id.btnBuy1);
        btnBuy2 = (Button) mHeaderView.findViewById(R.id.btnBuy2);
        btnBuy3 = (Button) mHeaderView.findViewById(R.id.btnBuy3);
        btnBuy = (Button) mHeaderView.findViewById(R.id.btnBuy);

        // Each package button stores its index, restyles the buttons and redraws the list, so
        // every minute and cents figure follows the new price.
        btnBuy1.setOnClickListener(v -> {
            selectedItem = 0;
            updateSelectedItem();
            balanceAdapter.notifyDataSetChanged();
        });
        btnBuy2.setOnClickListener(v -> {
            selectedItem = 1;
            updateSelectedItem();
            balanceAdapter.notifyDataSetChanged();
        });
        btnBuy3.setOnClickListener(v -> {
            selectedItem = 2;
            updateSelectedItem();
            balanceAdapter.notifyDataSetChanged();
        });
        btnBuy.setOnClickListener(v -> doBuy());

        updateSelectedItem();
    }

    /**
     * Fills the package prices, hides packages that need a PIN the user lacks, and marks the
     * selected button. It runs only when selectedItem is within productArray; otherwise the
     * buttons show "?" and the buy button shows its plain label.
     */
    public final void updateSelectedItem() {
        if (productArray != null && productArray.length() > selectedItem) {
            String pin = CreditManager.getInstance(this).getPIN();

            // Each product sits in its own try, because getJSONObject throws for an index past the
            // end. A missing second or third product therefore hides only that button.
            try {
                String price = productArray.getJSONObject(0).getString("price");
                btnBuy1.setText(String.format(Locale.getDefault(), "$%s", price));
            } catch (JSONException e) {

            }

            try {
                String price = productArray.getJSONObject(1).getString("price");
                btnBuy2.setText(String.format(Locale.getDefault(), "$%s", price));

                // When "nopin" is false, the package is hidden if the PIN is empty or "0". A
                // missing "nopin" throws, and the catch hides the button the same way.
                if (!productArray.getJSONObject(1).getBoolean("nopin")) {
                    if (TextUtils.isEmpty(pin) || pin.equals("0")) {
                        btnBuy2.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                btnBuy2.setVisibility(View.GONE);
            }

            try {
                String price = productArray.getJSONObject(2).getString("price");
                btnBuy3.setText(String.format(Locale.getDefault(), "$%s", price));

                if (!productArray.getJSONObject(2).getBoolean("nopin")) {
                    if (TextUtils.isEmpty(pin) || pin.equals("0")) {
                        btnBuy3.setVisibility(View.GONE);
                    }
                }

                // The buy label is set inside the third product's block, so it changes only when
                // that entry and its "nopin" read without error.
                price = productArray.getJSONObject(selectedItem).getString("price");
                btnBuy.setText(String.format(Locale.getDefault(), "%s $%s",
                        getString(R.string.string_buy), price));
            } catch (JSONException e) {
                e.printStackTrace();
                btnBuy3.setVisibility(View.GONE);
            }
        } else {
            btnBuy1.setText("?");
            btnBuy2.setText("?");
            btnBuy3.setText("?");
            btnBuy.setText(getString(R.string.string_buy));
        }

        if (YabbManager.getInstance().isDarkMode(this)) {
            btnBuy1.setTextColor(getResources().getColor(R.color.white));
            btnBuy2.setTextColor(getResources().getColor(R.color.white));
            btnBuy3.setTextColor(getResources().getColor(R.color.white));
        } else {
            btnBuy1.setTextColor(getResources().getColor(R.color.black));
            btnBuy2.setTextColor(getResources().getColor(R.color.black));
            btnBuy3.setTextColor(getResources().getColor(R.color.black));
        }

        // Every button is reset to the plain style first, so only the selected one keeps the
        // highlight. For example, selectedItem 1 leaves btnBuy2 blue at 22sp on the active
        // background and the other two at 18sp.
        btnBuy1.setTextSize(18.0f);
        btnBuy2.setTextSize(18.0f);
        btnBuy3.setTextSize(18.0f);
        btnBuy1.setBackground(getResources().getDrawable(R.drawable.rounned_corner_buy));
        btnBuy2.setBackground(getResources().getDrawable(R.drawable.rounned_corner_buy));
        btnBuy3.setBackground(getResources().getDrawable(R.drawable.rounned_corner_buy));
        btnBuy.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
        if (selectedItem == 0) {
            btnBuy1.setTextColor(getResources().getColor(R.color.blue));
            btnBuy1.setTextSize(22.0f);
            btnBuy1.setBackground(getResources().getDrawable(R.drawable.rounned_corner_buy_active));
        }
        if (selectedItem == 1) {
            btnBuy2.setTextColor(getResources().getColor(R.color.blue));
            btnBuy2.setTextSize(22.0f);
            btnBuy2.setBackground(getResources().getDrawable(R.drawable.rounned_corner_buy_active));
        }
        if (selectedItem == 2) {
            btnBuy3.setTextColor(getResources().getColor(R.color.blue));
            btnBuy3.setTextSize(22.0f);
            btnBuy3.setBackground(getResources().getDrawable(R.drawable.rounned_corner_buy_active));
        }
    }

    //////////////////////////////////////////////////////////////////////
    // View functions
    //////////////////////////////////////////////////////////////////////

    public final int searchFlagByCC(String cc) {
        if (iccs == null) {
            return -1;
        }

        int index = iccs.indexOf(cc);
        if (index == -1)
            return -1;
        return falgs.get(index);
    }

    //////////////////////////////////////////////////////////////////////
    // ActionBar functions
    //////////////////////////////////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen; every menu item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the keyboard when the screen loses the foreground.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
    }

    //////////////////////////////////////////////////////////////////////
    // Private classes
    //////////////////////////////////////////////////////////////////////

    public static class ViewHolder {
        public ConstraintLayout layoutBalance;
        public ImageView imgFlag;
        public TextView txtCountry;
        public TextView txtBalanceCost;
        public TextView txtBalanceMin;

        public ConstraintLayout layoutRate;
        public ImageView imgType;
        public TextView txtType;
        public TextView txtRateCost;
        public TextView txtRateMin;

        public ViewHolder(View baseView) {
            layoutBalance = (ConstraintLayout) baseView.findViewById(R.id.balance_item);
            imgFlag = (ImageView) baseView.findViewById(R.id.imgFlag);
            txtCountry = (TextView) baseView.findViewById(R.id.txtCountry);
            txtBalanceCost = (TextView) baseView.findViewById(R.id.txtBalanceCost);
            txtBalanceMin = (TextView) baseView.findViewById(R.id.txtBalanceMin);

            layoutRate = (ConstraintLayout) baseView.findViewById(R.id.rate_item);
            imgType = (ImageView) baseView.findViewById(R.id.imgType);
            txtType = (TextView) baseView.findViewById(R.id.txtType);
            txtRateCost = (TextView) baseView.findViewById(R.id.txtRateCost);
            txtRateMin = (TextView) baseView.findViewById(R.id.txtRateMin);
        }
    }

    /**
     * Groups are countryArray entries and children are each country's "rates" entries. The figures
     * are computed from productArray[selectedItem], so notifyDataSetChanged after a selection
     * change updates every row.
     */
    public class BalanceAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            try {
                // getJSONObject throws for a bad index or a missing "rates"; the error is logged
                // and null is returned.
                return countryArray.getJSONObject(groupPosition).getJSONArray("rates").getJSONObject(childPosititon);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {
                LayoutInflater infalInflater = (LayoutInflater) getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                view = infalInflater.inflate(R.layout.list_item_balance, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // A child row shows only the rate half of the shared layout.
            viewHolder.layoutBalance.setVisibility(View.GONE);
            viewHolder.layoutRate.setVisibility(View.VISIBLE);

            try {
                JSONObject jsonObject = (JSONObject) getChild(groupPosition, childPosition);
                // An empty "type" is shown with the landline label and icon; any other value is
                // shown as given, with the mobile icon.
                if (jsonObject.getString("type").equals("")) {
                    viewHolder.txtType.setText(R.string.string_landline);
                    viewHolder.imgType.setImageResource(R.drawable.landline);
                } else {
                    viewHolder.txtType.setText(jsonObject.getString("type"));
                    viewHolder.imgType.setImageResource(R.drawable.mobile);
                }

                float minuteCharge = Float.parseFloat(jsonObject.getString("AAA"));
                float connectCharge = Float.parseFloat(jsonObject.getString("Connect"));

                if (productArray != null && productArray.length() > selectedItem) {
                    String purchaseValue =
                            productArray.getJSONObject(selectedItem).getString("price");
                    float purchaseAmount = Float.parseFloat(purchaseValue);
                    // Cost per minute is the package price in cents over the minutes. Price 10,
                    // Connect 1 and AAA 0.25 give 36 minutes and 1000 ÷ 36 ≈ 27.8, shown as "27.8
                    // ¢ / min" and " 36 min".
                    float minutes = (purchaseAmount - connectCharge) / minuteCharge;
                    String cent = String.format(Locale.getDefault(), "%.01f \u00a2 / min",
                            purchaseAmount * 100.0f / minutes);
                    viewHolder.txtRateCost.setText(cent);
                    String min = String.format(Locale.getDefault(), " %d min", (int) minutes);
                    viewHolder.txtRateMin.setText(min);
                }
            } catch (JSONException e) {

            }

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            try {
                // A country without "rates" shows no children.
                return countryArray.getJSONObject(groupPosition).getJSONArray("rates").length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Before data loads there are no groups, and getGroup returns null.
            if (countryArray == null) {
                return null;
            }
            try {
                return countryArray.getJSONObject(groupPosition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public int getGroupCount() {
            if (countryArray == null) {
                return 0;
            }
            return countryArray.length();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {
                LayoutInflater infalInflater = (LayoutInflater) getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                view = infalInflater.inflate(R.layout.list_item_balance, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // A group row shows only the country half, with its flag when searchFlagByCC finds
            // one.
            viewHolder.layoutBalance.setVisibility(View.VISIBLE);
            viewHolder.layoutRate.setVisibility(View.GONE);
            try {
                JSONObject jsonObject = (JSONObject) getGroup(groupPosition);
                viewHolder.txtCountry.setText(jsonObject.getString("country"));
                int resId = searchFlagByCC(jsonObject.getString("code"));
                Drawable flag = null;
                if (resId > 0) {
                    flag = getResources().getDrawable(resId);
                }
                viewHolder.imgFlag.setImageDrawable(flag);

                // The headline minutes use defaultType's rate. Without a rate, or without a
                // package at selectedItem, the row returns after the name and flag with the cost
                // and minutes left unchanged.
                JSONObject rate = defaultType(jsonObject.getJSONArray("rates"));
                if (rate == null) {
                    return view;
                }

                float minuteCharge = (float) rate.getDouble("AAA");
                float connectCharge = (float) rate.getDouble("Connect");

                if (productArray == null || productArray.length() <= selectedItem) {
                    return view;
                }
                String purchaseValue =
                        productArray.getJSONObject(selectedItem).getString("price");
                float purchaseAmount = Float.parseFloat(purchaseValue);
                viewHolder.txtBalanceCost.setText(String.format(Locale.getDefault(), "$%s", purchaseValue));
                // Uses the same formula as the preview header: (price − Connect) ÷ AAA, truncated,
                // so 10, 1 and 0.25 give "~ 36 min".
                int minutes = (int) ((purchaseAmount - connectCharge) / minuteCharge);
                viewHolder.txtBalanceMin.setText(String.format(Locale.getDefault(), "~ %d min", minutes));
            } catch (JSONException e) {

            }

            return view;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which change when the data changes, so they are not stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rate rows cannot be selected; only groups expand.
            return false;
        }
    }

    /**
     * Has two modes set by selectedFilter: with no country selected it lists filteredArray, and
     * with one selected it lists that country's "rates".
     */
    public class SearchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            try {
                if (selectedFilter != null) {
                    // A selected country without "rates" falls through to the size of
                    // filteredArray.
                    return selectedFilter.getJSONArray("rates").length();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return filteredArray == null ? 0 : filteredArray.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, since the item click reads filteredArray directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {
                LayoutInflater infalInflater = (LayoutInflater) getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                view = infalInflater.inflate(R.layout.list_item_balance, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Rate mode matches the BalanceAdapter child row, with the same type label and
            // cents-per-minute figures.
            if (selectedFilter != null) {
                viewHolder.layoutBalance.setVisibility(View.GONE);
                viewHolder.layoutRate.setVisibility(View.VISIBLE);
                try {
                    JSONObject jsonObject = selectedFilter.getJSONArray("rates").getJSONObject(position);
                    if (jsonObject.getString("type").equals("")) {
                        viewHolder.txtType.setText(R.string.string_landline);
                        viewHolder.imgType.setImageResource(R.drawable.landline);
                    } else {
                        viewHolder.txtType.setText(jsonObject.getString("type"));
                        viewHolder.imgType.setImageResource(R.drawable.mobile);
                    }

                    float minuteCharge = Float.parseFloat(jsonObject.getString("AAA"));
                    float connectCharge = Float.parseFloat(jsonObject.getString("Connect"));

                    if (productArray != null && productArray.length() > selectedItem) {
                        String purchaseValue = productArray.getJSONObject(selectedItem).getString("price");
                        float purchaseAmount = Float.parseFloat(purchaseValue);
                        float minutes = (purchaseAmount - connectCharge) / minuteCharge;
                        String cent = String.format(Locale.getDefault(), "%.01f \u00a2 / min",
                                purchaseAmount * 100.0f / minutes);
                        viewHolder.txtRateCost.setText(cent);
                        String min = String.format(Locale.getDefault(), " %d min", (int) minutes);
                        viewHolder.txtRateMin.setText(min);
                    }
                } catch (JSONException e) {

                }
            } else {
                // In country mode the cost and minutes are blanked, so search results show only
                // the flag and the name.
                viewHolder.layoutBalance.setVisibility(View.VISIBLE);
                viewHolder.layoutRate.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = filteredArray.getJSONObject(position);
                    viewHolder.txtCountry.setText(jsonObject.getString("country"));
                    int resId = searchFlagByCC(jsonObject.getString("code"));
                    Drawable flag = null;
                    if (resId > 0) {
                        flag = getResources().getDrawable(resId);
                    }
                    viewHolder.imgFlag.setImageDrawable(flag);
                    viewHolder.txtBalanceCost.setText("");
                    viewHolder.txtBalanceMin.setText("");
                } catch (JSONException e) {

                }
            }

            return view;
        }
    }
}
