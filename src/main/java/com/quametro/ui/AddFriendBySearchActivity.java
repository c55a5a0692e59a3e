/*
 * Lets the user search for other users and open their profile. A header holding the search field
 * and button is added once to the list; the IME search action or the button calls doSearch, which
 * warns on an empty term or starts a SearchFriendTask. The task shows a progress dialog, runs
 * Connect.searchUsers off the UI thread, fills the adapter, and opens the profile directly when
 * exactly one user matches. Tapping a row opens PersonActivity for that user. updateListHeader
 * must run after mListView is set, and before doSearch, which reads mTextSearch.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.ColorManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.adapters.FriendsListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AddFriendBySearchActivity extends CommonActionBarActivity {

    public ListView mListView;
    public FriendsListAdapter mAdapter;
    public View mHeaderView;
    /**
     * Set by updateListHeader; doSearch reads its text, so it is null until the header has been
     * built.
     */
    public TextView mTextSearch;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true still shows the options menu, which stays empty.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_friend_by_search);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);

            actionbar.setCustomView(R.layout.actionbar_custom);
            View v = actionbar.getCustomView();
            ((TextView) v.findViewById(R.id.txtTitle)).setText(getString(R.string.string_title_add_myfriends).toUpperCase());
            ((Space) v.findViewById(R.id.span)).setVisibility(View.VISIBLE);
        }

        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new FriendsListAdapter(this);
        mListView.setAdapter(mAdapter);

        // Position 0 is the header, so rows are offset by one: the first result sits at position 1
        // and maps to adapter index 0. A header tap gives index -1, and any RuntimeException from
        // the lookup is swallowed, so such taps do nothing.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            try {
                WeLikeUser item = mAdapter.getItem(position - 1);
                if (item != null) {
                    showUserProfile(item);
                }
            } catch (RuntimeException ignored) {
            }
        });
        mListView.setDivider(null);
        mListView.setDividerHeight(0);

        // Needs mListView assigned above, since the header is attached to it.
        updateListHeader();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The keyboard is hidden before finishing so it does not stay up over the previous
                // screen.
                hideSoftKeyboard();
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setCurrentScreen(this, "Add My Friend (by search) Screen",null);
        }
    }

    /**
     * Static with a WeakReference so a running search does not hold the activity; each step
     * re-checks that the activity still exists and is not finishing before touching it.
     */
    public static class SearchFriendTask extends AsyncTask<Void, Void, Void> {

        public WeakReference<AddFriendBySearchActivity> activityReference;
        public String mSearchTerm;
        public Connect mConnect;

        public ArrayList<WeLikeUser> mList;

        public ProgressDialog mLoadingDialog;

        public SearchFriendTask(AddFriendBySearchActivity context, String searchTerm) {
            this.activityReference = new WeakReference<>(context);
            this.mConnect = Connect.getInstance(context);

            mSearchTerm = searchTerm;

            // Created with the activity while it is known to be alive; shown later in
            // onPreExecute.
            mLoadingDialog = new ProgressDialog(context);
        }

        @Override
        public void onCancelled() {
            // Dismissing after the dialog's window is gone can throw; the exception is only
            // logged.
            try {
                mLoadingDialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPreExecute() {

            AddFriendBySearchActivity activity = activityReference.get();
            // When the activity is gone or finishing, the dialog is never shown, but the search
            // still runs.
            if (activity == null || activity.isFinishing()) return;

            String text = activity.getString(R.string.string_please_wait_);
            mLoadingDialog.setMessage(text);
            mLoadingDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // Runs on a background thread; the result is kept in mList and read on the UI thread
            // in onPostExecute.
            mList = mConnect.searchUsers(mSearchTerm);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // Dismissed before the activity check so the dialog closes even if the screen is
                // finishing.
                mLoadingDialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            AddFriendBySearchActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            // An empty result leaves the previous list as it was and shows no message.
            if (mList.size() > 0) {
                activity.mAdapter.setData(mList);
                activity.mListView.scrollTo(0, 0);

                // With exactly one match the profile opens at once; after setData, adapter index 0
                // is that single user.
                if (mList.size() == 1) {
                    activity.showUserProfile(activity.mAdapter.getItem(0));
                }
            }
        }
    }

    public final void doSearch() {

        hideSoftKeyboard();

        String searchTerm = mTextSearch.getText().toString();
        // Only the exact empty string is rejected; a term of spaces such as "  " is searched.
        if (searchTerm.equals("")) {

            // Create the alert box
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            final AlertDialog dialog = alertDialogBuilder.create();
            dialog.setTitle(R.string.string_warning);

            dialog.setMessage(getResources().getString(R.string.string_empty_search_text));

            // The OK button just closes the warning; a dismiss failure is logged.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.string_ok), (d, arg1) -> {
                try {
                    d.dismiss();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });

            dialog.show();

        } else {
            new SearchFriendTask(this, searchTerm).execute();
        }
    }

    public final void showUserProfile(WeLikeUser user) {

        Intent intent = new Intent(this, PersonActivity.class);
        // The id is passed separately alongside the whole user object, which putExtra can only
        // accept because WeLikeUser is Serializable or Parcelable.
        intent.putExtra("userID", user.userID);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    @SuppressLint("InflateParams") // Ignore missing root warning
    public final void updateListHeader() {

        // The header is inflated and added only once; later calls reuse it but still re-fetch the
        // field and re-set its listeners and button.
        if (mHeaderView == null) {
            mHeaderView = LayoutInflater.from(this).inflate(R.layout.list_addfriend_header, null, false);
            mListView.addHeaderView(mHeaderView);
        }

        mTextSearch = (TextView) mHeaderView.findViewById(R.id.editSearch);
        mTextSearch.setHint(R.string.string_add_description);
        mTextSearch.setOnEditorActionListener((v, actionId, event) -> {

            // Only the IME search action is consumed: it hides the keyboard and searches. Other
            // actions return false so default handling runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mTextSearch.getWindowToken(), 0);
                doSearch();
                return true;
            }
            return false;
        });
        mTextSearch.clearFocus();
        // prevent automatic keyboard editing focus
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Button button = (Button) mHeaderView.findViewById(R.id.button_search);
        // The button background follows dark mode: the surface color when it is on, otherwise the
        // ColorManager bubble-left color.
        if (YabbManager.getInstance().isDarkMode(this)) {
            button.setBackgroundResource(R.color.surface);
        } else {
            button.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
        }
        button.setOnClickListener(v -> doSearch());
    }
}
