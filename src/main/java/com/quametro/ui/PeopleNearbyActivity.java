/*
 * Shows a paged list of nearby users for the signed-in account. The list is filtered by gender and
 * age range and sits behind an on/off switch saved through SettingManager. Turning the feature on
 * builds the adapter and calls getLocations for page 0, which checks location permission and
 * stored credentials before asking InteractorServiceHelper for a page. The list is filled from
 * local GET_LOCATION broadcasts: an AsyncTask turns each into sorted PeopleNearbyItem rows off the
 * main thread, then applies them to data on it. Scrolling to the end requests the next page, while
 * the popup menu changes the filters, saves them to default SharedPreferences and reloads from
 * page 0.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.domain.NearBySerializable;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.ColorManager;
import com.quametro.manager.LocationService;
import com.quametro.manager.SettingManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.ui.adapters.PeopleNearbyAdapter;
import com.quametro.ui.list.PeopleNearbyItem;
import com.quametro.util.PermissionUtils;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Acts as its own scroll, item-click and popup-button listener; the mutable fields below are
 * shared by the UI callbacks and the broadcast task.
 */
public class PeopleNearbyActivity extends CommonActionBarActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener {

    public InteractorServiceHelper helper;
    public RelativeLayout turnon_layout;
    public RelativeLayout turnoff_layout;
    public LinearLayout disable_layout;
    public Button btn_turnon;
    public Button btn_turnoff;
    public PopupWindow popup_menu;
    public TextView txt_range;


    /**
     * True while the list is shown; stops enableLookAround from rebuilding the adapter and
     * refetching when it is called a second time.
     */
    public boolean alreadyEnabledNearby;
    public ListView listView;
    public PeopleNearbyAdapter adapter;
    /**
     * Backing list handed to the adapter; the task clears or appends to it only in onPostExecute,
     * so rows change on the main thread.
     */
    public ArrayList<PeopleNearbyItem> data = new ArrayList<>();
    /**
     * The defaults 13 and 99 match the seek bar's full range and are replaced by saved values in
     * onCreate.
     */
    public int ageMinValue = 13;
    public int ageMaxValue = 99;
    public int gender = 0; //0 : both, 1 : male, 2 : female
    /**
     * Page to request next: set by getLocations, then advanced by the task after each non-empty
     * page.
     */
    public int page = 0;
    /**
     * Goes false when a page comes back empty or missing, which stops scroll paging until a page-0
     * request sets it again.
     */
    public boolean mLoadMore = true;
    /**
     * Set when a request starts and cleared in onPostExecute, so onScroll cannot send a second
     * request for the same page.
     */
    public boolean mLoading = false;
    /**
     * Shown for page-0 and permission-granted loads; the task dismisses it inside a try/catch,
     * which also absorbs a null dialog.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_nearby);

        helper = new InteractorServiceHelper(this);

        // Colour index chosen by ColorManager, used to tint the screen background.
        int color = ColorManager.getInstance().getColorIndex();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            ((TextView) actionBar.getCustomView().findViewById(R.id.txtTitle)).setText(getString(R.string.string_people_nearby).toUpperCase());
        }

        View view = findViewById(R.id.people_nearby_view);
        view.setBackgroundColor(ColorManager.getInstance().getBackgroundColor(color));

        // Filters saved by the popup menu are restored before the first load, so the first request
        // already uses them.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        gender = preferences.getInt("nearby_gender_filter", 0);
        ageMinValue = preferences.getInt("nearby_ageMinValue", 13);
        ageMaxValue = preferences.getInt("nearby_ageMaxValue", 99);

        // Registered before processPeopleNearby, which may start a request straight away.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quametro.GET_LOCATION");
        LocalBroadcastManager.getInstance(this).registerReceiver(interactionResultReceiver, filter);

        initViews();
        processPeopleNearby();

    }

    public final void initViews() {
        turnon_layout = (RelativeLayout) findViewById(R.id.people_nearby_turnon_layout);
        turnoff_layout = (RelativeLayout) findViewById(R.id.people_nearby_turnoff_layout);
        disable_layout = (LinearLayout) findViewById(R.id.people_nearby_disable_layout);

        listView = (ListView) findViewById(R.id.people_nearby_list);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // The header holds the turn-off button and is added as non-selectable, so it scrolls with
        // the rows and shifts their positions by one.
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.header_nearby_list, listView, false);
        listView.addHeaderView(header, null, false);
        listView.setOnScrollListener(this);

        btn_turnoff = (Button) header.findViewById(R.id.btn_turn_off);
        btn_turnoff.setBackground(getResources().getDrawable(ColorManager.getInstance().roundBackground()));
        // Turning off only swaps the layouts; loaded rows stay in data.
        btn_turnoff.setOnClickListener(buttonView -> disableLookAround());

        btn_turnon = (Button) findViewById(R.id.btn_turn_on);
        btn_turnon.setBackground(getResources().getDrawable(ColorManager.getInstance().roundBackground()));
        btn_turnon.setOnClickListener(buttonView -> {
            SettingManager.getInstance(getBaseContext()).save(true);
            enableLookAround();
        });
    }

    /**
     * Chooses the starting state from the saved flag, so the screen reopens the way the user left
     * it.
     */
    public final void processPeopleNearby() {
        if (SettingManager.getInstance(this).getPeopleNearbyFlag())
            enableLookAround();
        else
            disableLookAround();
    }

    /**
     * Saves the flag, shows the list and loads page 0 with a progress dialog.
     */
    public final void enableLookAround() {
        if (alreadyEnabledNearby)
            return;
        alreadyEnabledNearby = true;

        SettingManager.getInstance(getBaseContext()).save(true);

        turnoff_layout.setVisibility(View.GONE);
        turnon_layout.setVisibility(View.VISIBLE);

        initListView();
        getLocations(0, ageMinValue, ageMaxValue, true);
    }

    public final void initListView() {
        adapter = new PeopleNearbyAdapter(this, data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setItemsCanFocus(true);
        listView.setFastScrollEnabled(true);
    }

    /**
     * Clears the guard so a later enableLookAround rebuilds the adapter over the same data; the
     * page-0 result then replaces the old rows.
     */
    public final void disableLookAround() {
        alreadyEnabledNearby = false;
        SettingManager.getInstance(getBaseContext()).save(false);
        turnoff_layout.setVisibility(View.VISIBLE);
        turnon_layout.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_people_nearby, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Opens the filter popup and shows disable_layout over the screen; the popup's dismiss
        // listener hides it again.
        if (id == R.id.action_settings) {
            showPopUpMenu();
            disable_layout.setVisibility(View.VISIBLE);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Asking the ListView rather than the adapter accounts for the header, so position 1 maps
        // to the first person row.
        PeopleNearbyItem item = (PeopleNearbyItem) listView.getItemAtPosition(position);

        Intent intent = new Intent(this, PersonActivity.class);
        // A plus sign is removed from the phone before it is passed as the id, e.g. "+123" becomes
        // "123".
        intent.putExtra("userID", item.phone.replace("+", ""));
        intent.putExtra("user", item.user);
        startActivity(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last visible row reaches the end, e.g. first 5 + visible 10 >= total 15
        // loads the next page; a zero visible count skips layout passes with no rows.
        if (firstVisibleItem + visibleItemCount >= totalItemCount && visibleItemCount != 0 && mLoadMore && !mLoading) {
            getLocations(page, ageMinValue, ageMaxValue, false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Starts a request; parameters are passed in, but the gender filter is read from the field.
     */
    public final void getLocations(final int page, final int minAge, final int maxAge, boolean showProgress) {
        // Set before the permission check, so it stays set until a task's onPostExecute clears it.
        mLoading = true;
        this.page = page;
        // Only a fresh load turns paging back on; later pages keep whatever mLoadMore the last
        // result left.
        if (page == 0) mLoadMore = true;

        // 2011 is the request code matched in onRequestPermissionsResult, which retries the load
        // once the user grants access.
        if (!PermissionUtils.hasPermissions(this, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionUtils.requestPermissions(this, 2011, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            if (showProgress) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.string_loading__));
                progressDialog.show();
            }

            User user = new User();
            UserManager.load(this, user);
            String phone = user.getPhone();
            String pass = user.getPass();

            // A request goes out only when both stored phone and password are present.
            if (phone != null && pass != null) {
                helper.getLocations(page, gender, minAge, maxAge);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Registered from onCreate to onDestroy, so a result that arrives while the screen is
        // stopped still fills the list, dismisses the dialog and clears mLoading.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(interactionResultReceiver);
        super.onDestroy();
    }

    /**
     * Handles GET_LOCATION broadcasts; the heavy work runs in Task so contact lookups and sorting
     * stay off the main thread.
     */
    public BroadcastReceiver interactionResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts that arrive while the activity is finishing are dropped.
            if (isFinishing()) return;

            // goAsync can return null for a receiver not invoked by the system, as with
            // LocalBroadcastManager, hence the null check before finish.
            final PendingResult pendingResult = goAsync();
            new Task(pendingResult, intent).execute();
        }

        @SuppressLint("StaticFieldLeak")
        public class Task extends AsyncTask<Void, Void, Void> {
            public final PendingResult pendingResult;
            public final Intent intent;
            /**
             * Set for a page-0 result so onPostExecute replaces the list instead of appending to
             * it.
             */
            public boolean clearData;
            public ArrayList<PeopleNearbyItem> loaded;

            public Task(PendingResult pendingResult, Intent intent) {
                this.pendingResult = pendingResult;
                this.intent = intent;
            }

            @Override
            public Void doInBackground(Void... args) {
                String action = intent.getAction();
                Bundle bundle = intent.getExtras();

                if ("com.quametro.GET_LOCATION".equals(action)) {
                    // page here is the activity's field, read before this task advances it.
                    if (page == 0) {
                        clearData = true;
                    }
                    // The "data" extra carries the list; a missing one ends paging the same way an
                    // empty page does.
                    NearBySerializable nearby = (NearBySerializable) bundle.getSerializable("data");
                    // Read once per page; when no own location is known, the server's distance is
                    // used for each row.
                    LatLng myLocation = LocationService.getInstance().getMyLocation();
                    if (nearby != null) {
                        ArrayList<WeLikeUser> users = nearby.getNearBySerializable();
                        if (users != null && users.size() > 0) {
                            ArrayList<PeopleNearbyItem> members = new ArrayList<>();
                            for (int i = 0; i < users.size(); i++) {
                                PeopleNearbyItem item = new PeopleNearbyItem();
                                item.phone = users.get(i).userID;
                                // A name saved in the device's chat contacts wins over the name
                                // the server sent.
                                String displayName = ChatProviderManager.getFriendNameByPhone(getContentResolver(), item.phone);
                                if (TextUtils.isEmpty(displayName)) {
                                    displayName = users.get(i).userFullName;
                                }
                                item.name = displayName;
                                if (myLocation == null) {
                                    item.within = users.get(i).distance;
                                } else
                                    item.within = getDistance(myLocation, new LatLng(users.get(i).latitude, users.get(i).longitude));
                                item.whatsup = users.get(i).userInfo;
                                double latitude = users.get(i).latitude;
                                double longitude = users.get(i).longitude;
                                item.distance = users.get(i).distance;

                                int gender = users.get(i).userGender;
                                int age = users.get(i).userAge;
                                int postCounts = users.get(i).userPostCount;
                                item.avatar = users.get(i).userAvatarPath;
                                item.user = users.get(i);
                                // Inserting at i equals appending, since i always equals the
                                // list's current size.
                                members.add(i, item);
                            }
                            // Sorted by PeopleNearbyItem's own ordering within this page only;
                            // earlier pages are not re-sorted against it.
                            Collections.sort(members);
                            loaded = members;
                            // Advanced only for a non-empty page, so an empty one leaves page
                            // where it was.
                            PeopleNearbyActivity.this.page++;
                        } else {
                            mLoadMore = false;
                        }
                    } else {
                        mLoadMore = false;
                    }
                }

                return null;
            }

            @Override
            public void onPostExecute(Void value) {
                // Clearing before adding keeps a page-0 reload from mixing old rows with new ones.
                if (clearData) data.clear();
                if (loaded != null) data.addAll(loaded);
                if (adapter != null) adapter.notifyDataSetChanged();
                // The dialog may be null or already gone when this load did not show one.
                try {
                    progressDialog.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                mLoading = false;
                // Finishing the pending result after the UI update releases the broadcast held by
                // goAsync.
                if (pendingResult != null)
                    pendingResult.finish();
            }
        }
    };

    /**
     * Straight-line distance in metres between two points; the provider names are only labels. Two
     * points one degree of latitude apart give about 111000.
     */
    public final double getDistance(LatLng loc1, LatLng loc2) {
        Location A = new Location("A");
        A.setLatitude(loc1.latitude);
        A.setLongitude(loc1.longitude);

        Location B = new Location("B");
        B.setLatitude(loc2.latitude);
        B.setLongitude(loc2.longitude);

        return A.distanceTo(B);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which for this request is coarse location.
        if (requestCode == 2011) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The dialog is shown here, which is why the retry below passes false for
                // showProgress.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.string_loading__));
                progressDialog.show();
                // Starts location updates so later pages can compute their own distances.
                LocationService.getInstance().startLocationService(this);
                // Retries with the page recorded by the denied attempt.
                getLocations(page, ageMinValue, ageMaxValue, false);
            }
        }
    }


    /**
     * Builds a new popup each time the settings item is chosen; the buttons route to onClick.
     */
    public final void showPopUpMenu() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_menu_nearby, null, false);

        this.popup_menu = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup_menu.setOutsideTouchable(true);
        popup_menu.setTouchable(true);
        // A background drawable is set so touches outside the popup dismiss it.
        popup_menu.setBackgroundDrawable(new BitmapDrawable());
        popup_menu.showAtLocation(this.<View>findViewById(R.id.people_nearby_list), Gravity.BOTTOM, 0, 0);
        popup_menu.setAnimationStyle(R.style.animationName);
        popup_menu.setOnDismissListener(() -> disable_layout.setVisibility(View.INVISIBLE));

        Button btn_female = (Button) layout.findViewById(R.id.btn_female_only);
        btn_female.setOnClickListener(this);
        Button btn_male = (Button) layout.findViewById(R.id.btn_male_only);
        btn_male.setOnClickListener(this);
        Button btn_both = (Button) layout.findViewById(R.id.btn_viewall);
        btn_both.setOnClickListener(this);
        Button btn_cancel = (Button) layout.findViewById(R.id.btn_nearby_cancel);
        btn_cancel.setOnClickListener(this);

        txt_range = (TextView) layout.findViewById(R.id.txt_selected_range);
        // Shows the current range, e.g. "18 ~ 35".
        txt_range.setText(String.format(Locale.getDefault(), "%d ~ %d", ageMinValue, ageMaxValue));

        RangeSeekBar<Integer> seekBar = (RangeSeekBar<Integer>) layout.findViewById(R.id.ageseekbar);
        // Range 13 to 99 matches the field defaults, so a fresh install starts with the whole
        // range selected.
        seekBar.setRangeValues(13, 99);
        seekBar.setSelectedMinValue(ageMinValue);
        seekBar.setSelectedMaxValue(ageMaxValue);

        // Each drag saves the new range at once but sends no request; it applies to the next load,
        // such as a gender button press.
        seekBar.setOnRangeSeekBarChangeListener((RangeSeekBar.OnRangeSeekBarChangeListener<Integer>) (bar, minValue, maxValue) -> {
            ageMaxValue = maxValue;
            ageMinValue = minValue;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PeopleNearbyActivity.this).edit();
            editor.putInt("nearby_ageMinValue", ageMinValue);
            editor.putInt("nearby_ageMaxValue", ageMaxValue);
            editor.apply();
            txt_range.setText(String.format(Locale.getDefault(), "%d ~ %d", ageMinValue, ageMaxValue));
        });
    }

    @Override
    public void onClick(View v) {
        // One editor per click; only the gender buttons write to it.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        switch (v.getId()) {
            case R.id.btn_female_only:
                try {
                    popup_menu.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // 2 means female per the field's comment; changing the filter reloads from page 0
                // with a dialog.
                gender = 2;
                editor.putInt("nearby_gender_filter", gender);
                editor.apply();

                getLocations(0, ageMinValue, ageMaxValue, true);
                disable_layout.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_male_only:
                try {
                    popup_menu.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                gender = 1;
                editor.putInt("nearby_gender_filter", gender);
                editor.apply();

                getLocations(0, ageMinValue, ageMaxValue, true);
                disable_layout.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_viewall:
                try {
                    popup_menu.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                gender = 0;
                editor.putInt("nearby_gender_filter", gender);
                editor.apply();

                getLocations(0, ageMinValue, ageMaxValue, true);
                disable_layout.setVisibility(View.INVISIBLE);
                break;
            // Cancel only closes the popup and overlay; filters and rows stay as they are.
            case R.id.btn_nearby_cancel:
                disable_layout.setVisibility(View.INVISIBLE);
                try {
                    popup_menu.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // Reapplied on each resume so the buttons follow a theme change made while the screen was
        // away.
        if (YabbManager.getInstance().isDarkMode(this)) {
            if (btn_turnon != null)
                btn_turnon.setBackgroundResource(R.drawable.btn_round_style_dark);
            if (btn_turnoff != null)
                btn_turnoff.setBackgroundResource(R.drawable.btn_round_style_dark);
        } else {
            if (btn_turnon != null)
                btn_turnon.setBackground(getResources().getDrawable(ColorManager.getInstance().roundBackground()));
            if (btn_turnoff != null)
                btn_turnoff.setBackground(getResources().getDrawable(ColorManager.getInstance().roundBackground()));
        }

        // The tracker may be null, in which case the screen view is not logged.
        FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setCurrentScreen(this, "People Nearby Screen", null);
        }
    }
}
