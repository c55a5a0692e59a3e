/*
 * Lists the gifts received by one post in a grid, taken either from JSON passed in the intent or
 * fetched from the server. onCreate reads the post id and the optional gift JSON, wires the grid
 * adapter, then calls loadData, which first loads the gift catalog through GiftManager. Only after
 * the catalog arrives are received gifts bound: the intent copy directly, or else the result of
 * LoadGiftsTask. Both paths give the adapter the received list together with giftArray. Tapping a
 * cell that has donors opens DonorsActivity with those donors as a JSON string.
 */
package com.quametro.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.manager.GiftManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.adapters.ReceiveGiftAdapter;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;

public class ReceiveGiftActivity extends CommonActionBarActivity {

    /**
     * Up navigation closes the screen; every item, including any other menu item, is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics mFirebaseAnalytics = YabbManager.getTracker();
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.setCurrentScreen (this, "Receive Gifts Screen", null);
    }

    /**
     * Fetches the post's received gifts off the main thread. The activity is held weakly so the
     * running task does not keep a closed screen alive, and both callbacks skip their work once it
     * is gone or finishing.
     */
    public static class LoadGiftsTask extends AsyncTask<Void, Void, JSONArray> {
        public WeakReference<ReceiveGiftActivity> activityReference = null;

        public LoadGiftsTask(ReceiveGiftActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public JSONArray doInBackground(Void... params) {
            ReceiveGiftActivity activity = activityReference.get();
            JSONArray lstDonors = null;
            if (activity != null && !activity.isFinishing()) {
                // Reads mPostID and the connection from the activity, so mPostID must be set
                // before execute is called.
                lstDonors = Connect.getInstance(activity).getGifts(activity.mPostID, null, 20);
            }
            return lstDonors;
        }

        @Override
        public void onPostExecute(JSONArray lstDonors) {
            ReceiveGiftActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            activity.progressBar.setVisibility(View.GONE);
            // An empty or failed fetch shows the hint instead of an empty grid; the progress bar
            // is hidden in either case.
            if (lstDonors != null && lstDonors.length() > 0)
                activity.receiveGiftAdapter.setData(lstDonors, activity.giftArray);
            else
                activity.txtHint.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Gift catalog from GiftManager. The adapter receives it alongside every received list, so it
     * is filled before any binding.
     */
    public JSONArray giftArray;

    public ProgressBar progressBar = null;
    public TextView txtHint = null;
    public ReceiveGiftAdapter receiveGiftAdapter = null;
    public int mPostID;

    public void loadData() {
        progressBar.setVisibility(View.VISIBLE);
        // The catalog must arrive before received gifts are bound, so the fetch task is started
        // from inside this callback rather than alongside it.
        GiftManager.getInstance(this).loadCoins(res -> {
            try {
                giftArray = res.getJSONArray("gifts");
                // Gifts passed in by the caller are shown directly, otherwise they are fetched
                if (receivedGift != null && receivedGift.length() > 0) {
                    receiveGiftAdapter.setData(receivedGift, giftArray);
                    progressBar.setVisibility(View.GONE);
                } else
                    new LoadGiftsTask(ReceiveGiftActivity.this).execute();
            } catch (JSONException e) {
                // A response without a "gifts" array ends loading here and asks the user to retry;
                // no received gifts are fetched.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(this, R.string.string_no_internet_try_again, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Received gifts parsed from the "received" intent extra. It stays null when the extra is
     * missing, empty or not valid JSON, which sends loadData to the server fetch.
     */
    public JSONArray receivedGift = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_gift);

        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowCustomEnabled(true);
            bar.setCustomView(R.layout.actionbar_custom);
            View v = bar.getCustomView();
            TextView txtTitle = v.findViewById(R.id.txtTitle);
            txtTitle.setText(getString(R.string.string_gifts_received).toUpperCase());
            View view = v.findViewById(R.id.span);
            view.setVisibility(View.VISIBLE);
        }

        // Defaults to 0 when the caller passes no "postID".
        mPostID = getIntent().getIntExtra("postID", 0);

        String receivedJson = getIntent().getStringExtra("received");
        if (!TextUtils.isEmpty(receivedJson)) {
            try {
                receivedGift = new JSONArray(receivedJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        GridView gridView = findViewById(R.id.gridGift);
        progressBar = findViewById(R.id.progressBar);
        txtHint = findViewById(R.id.txtHint);
        gridView.setAdapter(receiveGiftAdapter = new ReceiveGiftAdapter(this, gridView));

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // Cells without donors do nothing on tap.
            JSONArray arrDonors = receiveGiftAdapter.getDonors(position);
            if (arrDonors != null && arrDonors.length() > 0) {
                Intent intent = new Intent(this, DonorsActivity.class);
                intent.putExtra("Donors", arrDonors.toString());
                startActivity(intent);
            }
        });

        // Runs last because loadData and its callbacks write to progressBar, txtHint and
        // receiveGiftAdapter, which are assigned above.
        loadData();
    }
}
