/*
 * Shows one user's profile as the header row of a ListView whose adapter has no items, so the list
 * only scrolls that header. onCreate reads the target ID or serialized user from the intent. It
 * then either fills the header at once through initialize(), or shows a contact-based placeholder
 * while LoadUserTask fetches the profile and calls initialize(). initialize() starts GeocodeTask
 * for country and region, LoadAlbumTask for up to four thumbnails, and a coin catalog load that
 * chains into loadGiftTask. Each nested AsyncTask reaches the activity through a WeakReference and
 * returns early once it is gone or finishing.
 */
package com.quametro.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import co.lujun.androidtagview.TagContainerLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.joanzapata.iconify.widget.IconButton;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.WeLikeUser;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.ColorManager;
import com.quametro.manager.ContactsCacheManager;
import com.quametro.manager.GiftManager;
import com.quametro.manager.LocationService;
import com.quametro.manager.PassionManager;
import com.quametro.manager.YabbManager;
import com.quametro.platform.ContactManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.ui.adapters.BadgeThumbAdapter;
import com.quametro.ui.adapters.GalleryThumbAdapter;
import com.quametro.ui.adapters.ReceiveGiftAdapter;
import com.quametro.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;

/**
 * Implements touch handling for the counter rows, click handling for the header buttons, and
 * LocationService's callback so the distance line refreshes once a device location arrives.
 */
public class PersonActivity extends CommonActionBarActivity implements
        View.OnTouchListener, View.OnClickListener,
        LocationService.LocationCompleteListener {

    /**
     * Album thumbnails, at most four, replaced as a whole by LoadAlbumTask.
     */
    public ArrayList<Post> mAllPosts = new ArrayList<>();

    public TextView m_txtName;
    public TextView m_txtWithin;
    public TextView m_txtWhatsup;
    public TextView m_txtRegion;
    public TextView m_txtGender;
    public TextView m_txtAge;
    public TextView m_txtCountry;
    public CircleImageView m_imgAvatar;
    public ImageView avatarBack;
    public TextView m_lblCountry;
    public TextView m_lblAge;
    public TextView m_lblRegion;
    public TextView m_txtPhone;
    public TextView m_lblPhone;
    public TextView m_lblGender;
    public Button m_btnAddToFriendList;
    public Button m_btnFollow;
    public Button m_btnSayHi;
    public IconButton m_btnFreeText;
    public IconButton m_btnFreeCall;
    public IconButton m_btnFreeVideoCall;

    /**
     * Inflated once by updateHeader and added to listView as its only visible row; nearly every
     * header widget below is looked up inside it.
     */
    public View mHeaderView;
    public ListView listView;

    public LinearLayout m_layoutPost;
    public TextView m_txtPostLabel;
    public TextView m_txtPost;
    public LinearLayout m_layoutFriends;
    public TextView m_txtFriends;
    public LinearLayout m_layoutFollowers;
    public TextView m_txtFollowers;
    public LinearLayout m_layoutFollowing;
    public TextView m_txtFollowing;
    public GalleryThumbAdapter mAlbumAdapter;
    public ReceiveGiftAdapter mGiftAdapter;

    /**
     * Shared connection used to read the signed-in user and to fetch profiles and timelines.
     */
    public Connect m_connectShared;
    /**
     * Profile being shown; null until it comes from the intent or from LoadUserTask, which is why
     * click and touch handlers check it first.
     */
    public WeLikeUser m_user;
    /**
     * True when m_strUserID equals the signed-in account's ID; initialize() then hides every
     * follow, friend, chat and call button.
     */
    public boolean m_isViewersProfile;
    public GridView m_gridViewAlbum;
    public RelativeLayout m_layoutAlbum;
    public RelativeLayout m_layoutBadge;
    public GridView m_gridViewBadge;
    public RelativeLayout m_layoutGift;
    public GridView m_gridViewGift;
    /**
     * ID of the profile; a serialized user in the intent overrides the "userID" extra.
     */
    public String m_strUserID;
    /**
     * One dialog shared by ToggleFollowTask and mAddFriendReceiver; each path dismisses it inside
     * a try that logs any RuntimeException.
     */
    public ProgressDialog m_dlgProgress;
    /**
     * Set by initialize(); until then touches on the friends, followers and following rows do
     * nothing.
     */
    public boolean layoutTouchEnabled = false;

    /**
     * mGifts holds the "gifts" array from GiftManager.loadCoins and goes to the gift adapter with
     * each preview; mRecvGifts holds the full received list that a tap on the gift grid hands to
     * ReceiveGiftActivity.
     */
    public JSONArray mGifts, mRecvGifts;

    public TagContainerLayout mTagContainerLayout;

    public LinearLayout layoutPassions;
    /**
     * Sets up the action bar and header, then attaches an empty adapter; updateHeader() decides
     * whether the profile is filled now or loaded in the background.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_person);

        // The custom title shows the upper-cased profile string; the whole block is skipped when
        // there is no support action bar.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);

            actionBar.setCustomView(R.layout.actionbar_custom);


            View v = actionBar.getCustomView();
            final TextView tv = v.findViewById(R.id.txtTitle);
            tv.setText(getString(R.string.string_profile).toUpperCase());

            Space span = v.findViewById(R.id.span);
            span.setVisibility(View.VISIBLE);
        }

        listView = findViewById(R.id.listView);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // Runs before setAdapter because on older Android versions ListView accepts header views
        // only when they are added before an adapter is set.
        updateHeader();

        // FakeAdapter reports zero items, so the ListView displays only the header and never asks
        // for an item view.
        FakeAdapter fakeAdapter = new FakeAdapter();
        listView.setAdapter(fakeAdapter);
    }

    /**
     * Adapter with no rows whose only job is to let the ListView display its header view.
     */
    public static class FakeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    /**
     * Looks up the header widgets, wires listeners, reads the intent to pick the profile, starts
     * location updates and then fills the header. Calling it again reuses the inflated header.
     */
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    public final void updateHeader()
    {
        // The guard keeps the header from being added to the list a second time when this method
        // runs again.
        if (mHeaderView == null) {
            mHeaderView = LayoutInflater.from(this).inflate(R.layout.layout_person_header, null, false);
            listView.addHeaderView(mHeaderView);
        }

        avatarBack = mHeaderView.findViewById(R.id.avatarBack);
        m_imgAvatar = mHeaderView.findViewById(R.id.avatar);

        m_txtName = mHeaderView.findViewById(R.id.name);
        m_txtWithin = mHeaderView.findViewById(R.id.distance);
        m_txtWhatsup = mHeaderView.findViewById(R.id.whatsupValue);
        m_txtRegion = mHeaderView.findViewById(R.id.regionValue);
        m_txtPhone = mHeaderView.findViewById(R.id.phoneValue);
        m_txtGender = mHeaderView.findViewById(R.id.genderValue);
        m_txtAge = mHeaderView.findViewById(R.id.ageValue);
        m_txtCountry = mHeaderView.findViewById(R.id.countryValue);
        m_lblCountry = mHeaderView.findViewById(R.id.country);
        m_lblAge = mHeaderView.findViewById(R.id.age);
        m_lblGender = mHeaderView.findViewById(R.id.gender);
        m_lblRegion = mHeaderView.findViewById(R.id.region);
        m_lblPhone = mHeaderView.findViewById(R.id.phone);

        m_btnFollow = mHeaderView.findViewById(R.id.btn_following);
        m_btnAddToFriendList = mHeaderView.findViewById(R.id.btn_add_to_myfriendlist);
        m_btnSayHi = mHeaderView.findViewById(R.id.btn_sayHi);

        m_btnFreeText = mHeaderView.findViewById(R.id.btn_freeText);
        m_btnFreeCall = mHeaderView.findViewById(R.id.btn_freeCall);
        m_btnFreeVideoCall = mHeaderView.findViewById(R.id.btn_freeVideoCall);

        m_layoutAlbum = mHeaderView.findViewById(R.id.layout_album);
        m_gridViewAlbum = mHeaderView.findViewById(R.id.horizontal_gridview);

        m_layoutBadge = mHeaderView.findViewById(R.id.layout_badge);
        m_gridViewBadge = mHeaderView.findViewById(R.id.gridview_badge);

        m_layoutGift = mHeaderView.findViewById(R.id.layout_gift);
        m_gridViewGift = mHeaderView.findViewById(R.id.gridview_gift);

        // These two are looked up in the activity's view hierarchy rather than inside mHeaderView.
        mTagContainerLayout = findViewById(R.id.tagcontainerLayout);
        layoutPassions = findViewById(R.id.layoutPassions);

        m_txtPost = mHeaderView.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_POST);
        m_txtPostLabel = mHeaderView.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_POST_TEXT);
        m_txtFriends = mHeaderView.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_FRIEND);
        m_txtFollowers = mHeaderView.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_FOLLOWERS);
        m_txtFollowing = mHeaderView.findViewById(R.id.ID_TXTVIEW_PROFILE_WELIKE_FOLLOWING);

        m_layoutPost = mHeaderView.findViewById(R.id.layoutPost);
        m_layoutFriends = mHeaderView.findViewById(R.id.layoutFriends);
        m_layoutFollowers = mHeaderView.findViewById(R.id.layoutFollowers);
        m_layoutFollowing = mHeaderView.findViewById(R.id.layoutFollowing);

        // Counter rows use touch listeners; onTouch tells them apart by comparing the view with
        // these fields.
        m_layoutPost.setOnTouchListener(this);
        m_layoutFriends.setOnTouchListener(this);
        m_layoutFollowers.setOnTouchListener(this);
        m_layoutFollowing.setOnTouchListener(this);

        m_btnFollow.setOnClickListener(this);
        m_btnAddToFriendList.setOnClickListener(this);
        m_btnSayHi.setOnClickListener(this);

        m_btnFreeText.setOnClickListener(this);
        m_btnFreeCall.setOnClickListener(this);
        m_btnFreeVideoCall.setOnClickListener(this);

        // Follow, add-friend and say-hi start with the left bubble background; initialize() later
        // restyles the follow button according to the follow state.
        ColorManager cm = ColorManager.getInstance();
        m_btnFollow.setBackgroundResource(cm.bubbleLeftBackground());
        m_btnAddToFriendList.setBackgroundResource(cm.bubbleLeftBackground());
        m_btnSayHi.setBackgroundResource(cm.bubbleLeftBackground());

        // Can be cancelled with back or an outside touch; the message is the "sending" string for
        // both the follow toggle and the friend request.
        m_dlgProgress = new ProgressDialog(PersonActivity.this);
        m_dlgProgress.setMessage(getResources().getString(R.string.string_sending_));
        m_dlgProgress.setCanceledOnTouchOutside(true);
        m_dlgProgress.setCancelable(true);

        // Without extras the screen shows the signed-in user's own profile. With extras, "userID"
        // is read first and a serialized "user" replaces it; e.g. userID "a" together with a user
        // whose userID is "b" shows "b".
        Bundle myIntentData = getIntent().getExtras();
        m_connectShared = Connect.getInstance(this);
        if (myIntentData != null)
        {
            m_strUserID = myIntentData.getString("userID");
            if (myIntentData.get("user") != null)
            {
                m_user = (WeLikeUser)myIntentData.getSerializable("user");

                if (m_user != null)
                {
                    m_strUserID = m_user.userID;
                }
            }

            // Ownership is decided by comparing IDs; if neither extra is present in a non-null
            // bundle, m_strUserID is null and equals yields false.
            String currentAccountID = m_connectShared.getCurrentUser().userID;
            m_isViewersProfile = currentAccountID.equals(m_strUserID);
        }
        else
        {
            /* get current logged in user's id */
            m_strUserID = m_connectShared.getCurrentUser().userID;
            m_isViewersProfile = true;
        }

        // Placeholder avatar until Glide or AvatarsManager supplies one.
        m_imgAvatar.setImageResource(R.drawable.empty_big_avatar);
        m_imgAvatar.setOnClickListener(v -> {

            // Taps are ignored until the profile has loaded.
            if (m_user == null)
                return;

            // Another user's avatar opens ViewAvatarActivity, with an empty path when none is
            // known; the viewer's own avatar opens MyProfileActivity instead.
            if (!m_isViewersProfile)
            {
                Intent intent = new Intent(PersonActivity.this,
                        ViewAvatarActivity.class);
                intent.putExtra("avatar_path", m_user.userAvatarPath == null ? "" : m_user.userAvatarPath);
                intent.putExtra("user_id", m_strUserID);
                startActivity(intent);
            }
            else
            {
                Intent intent = new Intent(PersonActivity.this,
                        MyProfileActivity.class);
                intent.putExtra("userID", m_strUserID);
                startActivity(intent);
            }
        });

        // The listener is registered before the service starts, so the first location result
        // reaches OnLocationCompleteListener.
        LocationService.getInstance().setLocationCompleteListener(this);
        LocationService.getInstance().startLocationService(this);

        // A user passed in the intent fills the header at once. Otherwise a placeholder shows
        // until LoadUserTask fetches the profile.
        if (m_user != null)
        {
            // initialize() requires a non-null m_user, which is why only this branch calls it
            // directly.
            initialize();
        }
        else
        {
            new LoadUserTask(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fetches the profile when the intent carried only an ID. onPreExecute draws the placeholder
     * header, doInBackground calls getUser off the UI thread, and onPostExecute stores the result
     * in the contacts cache and runs initialize() when the result is non-null.
     */
    public static class LoadUserTask extends AsyncTask<Void, Void, WeLikeUser> {

        public WeakReference<PersonActivity> activityReference;
        public LoadUserTask(PersonActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public void onPreExecute()
        {
            PersonActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.initializeWithEmpty();
        }

        @Override
        public WeLikeUser doInBackground(Void... params)
        {
            PersonActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            // Reads only m_strUserID and m_connectShared from the activity while off the UI
            // thread.
            return activity.m_connectShared.getUser(activity.m_strUserID);
        }

        @Override
        public void onPostExecute(WeLikeUser result)
        {
            PersonActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Called with whatever getUser returned, null included, before the null check below.
            ContactsCacheManager.updateCacheInfo(activity.m_strUserID, result);

            activity.m_user = result;
            // A null result leaves the placeholder header from initializeWithEmpty in place and
            // layoutTouchEnabled false.
            if (activity.m_user != null)
            {

                activity.initialize();

            }
        }
    }

    /**
     * Reverse-geocodes the user's coordinates into {country name, admin area}. It returns null
     * when the user is missing, when both coordinates are zero or when the Geocoder throws
     * IOException. With no address found it returns an array of two nulls, which onPostExecute
     * ignores.
     */
    public static class GeocodeTask extends AsyncTask<Void, Void, String[]> {

        public WeakReference<PersonActivity> activityReference;
        public GeocodeTask(PersonActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public String[] doInBackground(Void... params) {

            PersonActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing() || activity.m_user == null)
                return null;

            // Only the exact pair (0, 0) counts as no location; a single zero coordinate is still
            // geocoded.
            if (activity.m_user.latitude == 0 && activity.m_user.longitude == 0)
                return null;

            String[] result = new String[2];

            Geocoder geocoder;
            List<Address> addresses = null;
            geocoder = new Geocoder(activity, Locale.getDefault());
            double latitude = activity.m_user.latitude;
            double longitude = activity.m_user.longitude;

            try {
                // Asks for a single address; only the first entry is read.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    String country = addresses.get(0).getCountryName();
                    String state = addresses.get(0).getAdminArea();

                    result[0] = country;
                    result[1] = state;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return result;
        }

        @Override
        public void onPostExecute(String[] result) {

            PersonActivity activity = activityReference.get();
            // Each half is applied separately, so a result with a country but no region shows only
            // the country row. A geocoded country replaces the text initialize() derived from
            // userCountry.
            if (activity == null || activity.isFinishing() || result == null || result.length != 2)
                return;

            if (!TextUtils.isEmpty(result[0])) {
                activity.m_lblCountry.setVisibility(View.VISIBLE);

                activity.m_txtCountry.setVisibility(View.VISIBLE);
                activity.m_txtCountry.setText(result[0]);
            }

            if (!TextUtils.isEmpty(result[1])) {

                activity.m_txtRegion.setVisibility(View.VISIBLE);
                activity.m_lblRegion.setVisibility(View.VISIBLE);
                activity.m_txtRegion.setText(result[1]);
            }
        }
    }

    /**
     * Builds the album preview from a timeline page, flattening grouped posts into their members.
     * Types 0 and 2 always count, type 1 only with a non-empty webImage, and other types are
     * skipped; collection stops once four are kept. Example: a group with types 0, 1 (no image)
     * and 2 keeps two; a single type 1 post with an image makes three; a following group of two
     * type 0 posts adds one and stops at four.
     */
    public static class LoadAlbumTask extends AsyncTask<Void, Void, Integer> {

        public WeakReference<PersonActivity> activityReference;
        public ArrayList<Post> arrPost, arrPostAll;
        public LoadAlbumTask(PersonActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public Integer doInBackground(Void... params) {

            PersonActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            arrPostAll = new ArrayList<>();

            // Counts kept posts and stays equal to arrPostAll.size().
            int number_image = 0;
            arrPost = activity.m_connectShared.getTimeline(activity.m_strUserID, 1, 5);

            for (int i = 0; i < arrPost.size(); i++)
            {
                Post post = arrPost.get(i);

                // A post with members is represented only by its members; the post itself is kept
                // only when it has no group data.
                if (post.postGroupData.size() > 0)
                {
                    for (int j = 0; j < post.postGroupData.size(); j++)
                    {
                        Post postImage = post.postGroupData.get(j);
                        // contains relies on Post.equals, so a post already kept from an earlier
                        // group is not added twice.
                        if (!arrPostAll.contains(postImage))
                        {

                            switch (postImage.postRefType)
                            {
                                case 0:
                                case 2:

                                    arrPostAll.add(postImage);
                                    number_image++;

                                    break;

                                case 1:

                                    // image posts count only when they carry an image
                                    if (postImage.webImage != null && postImage.webImage.length() > 0)
                                    {
                                        arrPostAll.add(postImage);
                                        number_image++;
                                    }

                                    break;
                            }
                        }

                        // Checked after every member, kept or not, so a group stops as soon as the
                        // fourth post is kept; the outer check below then ends the whole scan.
                        if (number_image >= 4)
                            break;

                    }
                }
                else
                {

                    if (!arrPostAll.contains(post)){
                        switch (post.postRefType)
                        {
                            case 0:
                            case 2:

                                arrPostAll.add(post);
                                number_image++;

                                break;

                            case 1:
                                if (post.webImage != null && post.webImage.length() > 0)
                                {
                                    arrPostAll.add(post);
                                    number_image++;
                                }

                                break;
                        }
                    }
                }

                // Ends the scan of top-level posts once four are kept.
                if (number_image >= 4)
                    break;
            }

            // The list is replaced on the UI thread; onTouch reads mAllPosts to decide whether the
            // posts row opens the timeline.
            activity.runOnUiThread(() -> {
                try {
                    activity.mAllPosts = arrPostAll;

                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });

            return number_image;
        }

        /**
         * Already on the UI thread, so runOnUiThread runs its block at once. The album row shows
         * only when at least one post was kept, overriding the visibility initialize() set from
         * userPostCount.
         */
        @Override
        public void onPostExecute(Integer result) {

            PersonActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(() -> {
                try {
                    if (activity.mAllPosts.size() > 0) {
                        activity.m_layoutAlbum.setVisibility(View.VISIBLE);
                        activity.mAlbumAdapter.setData(activity.mAllPosts);
                    } else {
                        activity.m_layoutAlbum.setVisibility(View.GONE);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });
        }

    }

    /**
     * Follows or unfollows m_user depending on followingUser. On success it flips the flag, moves
     * the follower counter by one, restyles the button and adjusts the signed-in user's following
     * count; on failure only the button and dialog are reset. The cached contact entry is removed
     * either way.
     */
    public static class ToggleFollowTask extends AsyncTask<Void, Void, Boolean> {

        public WeakReference<PersonActivity> activityReference;
        public Connect sharedConnect;

        public ToggleFollowTask(PersonActivity context) {
            activityReference = new WeakReference<>(context);
            sharedConnect = Connect.getInstance(context);
        }

        @Override
        public void onPreExecute()
        {

            PersonActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.m_dlgProgress.show();
        }

        @Override
        public Boolean doInBackground(Void... params)
        {
            PersonActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            // The direction is chosen from the flag as it stands now; onPostExecute reads the same
            // flag, which stays unchanged meanwhile because onClick disabled the button.
            if (activity.m_user.followingUser)
            {

                return sharedConnect.unfollowUser(activity.m_user.userID);
            }
            else
            {
                return sharedConnect.followUser(activity.m_user.userID);
            }
        }

        @Override
        public void onPostExecute(Boolean result)
        {
            PersonActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (activity.m_user.followingUser)
            {
                if (result)
                {
                    activity.m_user.followingUser = false;

                    // Parses the counter text that initialize() or an earlier toggle wrote as a
                    // plain number; e.g. "12" becomes "11".
                    activity.m_txtFollowers.setText(String.valueOf(Integer.parseInt(activity.m_txtFollowers.getText().toString()) - 1));
                    activity.m_btnFollow.setText(activity.getResources().getString(R.string.string_follow));
                    activity.m_btnFollow.setBackgroundResource(ColorManager.getInstance().bubbleRightBackground());
                    activity.m_btnFollow.setTextColor(ColorManager.getInstance().getSelectedToolbarColor());

                    // Keeps the locally held signed-in user's following count in step with the
                    // change.
                    sharedConnect.getCurrentUser().userFollowingCount--;
                }
            }
            else
            {
                if (result)
                {
                    activity.m_user.followingUser = true;

                    activity.m_txtFollowers.setText(String.valueOf(Integer.parseInt(activity.m_txtFollowers.getText().toString()) + 1));
                    activity.m_btnFollow.setText(activity.getResources().getString(R.string.string_following));
                    activity.m_btnFollow.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
                    activity.m_btnFollow.setTextColor(activity.getResources().getColor(R.color.white));

                    sharedConnect.getCurrentUser().userFollowingCount++;

                }

            }

            // Re-enabled after success and failure alike, undoing the disable in onClick.
            activity.m_btnFollow.setEnabled(true);

            // Falls back to the loaded user's ID when m_strUserID is empty.
            if (TextUtils.isEmpty(activity.m_strUserID)){
                ContactsCacheManager.removeCacheInfo(activity.m_user.userID);
            } else {
                ContactsCacheManager.removeCacheInfo(activity.m_strUserID);
            }

            try
            {
                activity.m_dlgProgress.dismiss();
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads gifts the user received and shows the first four. It is started from the loadCoins
     * callback in initialize(), so mGifts is already set when setData receives it.
     */
    public static class loadGiftTask extends AsyncTask<Void, Void, JSONArray> {

        public WeakReference<PersonActivity> activityReference;
        public loadGiftTask(PersonActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public JSONArray doInBackground(Void... voids) {
            PersonActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            return Connect.getInstance(activity).getGifts(0, activity.m_strUserID, 20);
        }

        @Override
        public void onPostExecute(JSONArray result) {
            PersonActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // An empty or failed fetch hides the row that initialize() had left INVISIBLE.
            if (result == null || result.length() <= 0) {
                activity.m_layoutGift.setVisibility(View.GONE);
                return;
            }

            activity.m_layoutGift.setVisibility(View.VISIBLE);

            // The full list is kept for ReceiveGiftActivity and only the preview is truncated;
            // e.g. with 7 gifts mRecvGifts holds 7 and the adapter gets 4.
            activity.mRecvGifts = result;
            JSONArray jsonArray = new JSONArray();
            try {
                int i = 0;
                while (i < result.length()) {
                    jsonArray.put(result.getJSONObject(i));
                    // Checked after each put, so the loop ends with exactly four entries when at
                    // least four exist, or with all of them otherwise.
                    if (jsonArray.length() >= 4)
                        break;

                    i++;
                }
                activity.mGiftAdapter.setData(jsonArray, activity.mGifts);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached only after a JSONException; the row is hidden and the adapter keeps whatever
            // data it had.
            activity.m_layoutGift.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Covers a friend request whose reply never came; LocalBroadcastManager ignores a receiver
        // that is not registered.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mAddFriendReceiver);
        super.onDestroy();
    }

    /**
     * Handles the reply to addUnknownPersonToFriendList. On com.quametro.IMPORT, a person who is still
     * unknown only gets a toast that the request was sent. Otherwise the header switches to the
     * friend layout and the follow counts go up by one. Any other action, such as
     * addfriend_failed, only closes the dialog.
     */
    public BroadcastReceiver mAddFriendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters first, so each request handles exactly one reply even when the activity
            // is finishing.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(PersonActivity.this.mAddFriendReceiver);

            if (PersonActivity.this.isFinishing()) return;

            if (intent.getAction() != null && intent.getAction().equals("com.quametro.IMPORT")) {
                // This branch dismisses the dialog itself because its return skips the shared
                // dismiss at the end.
                if (ChatProviderManager.isUnknownPerson(PersonActivity.this.getContentResolver(), m_strUserID)) {
                    Toast.makeText(context, R.string.string_success_sent, Toast.LENGTH_LONG).show();

                    try {
                        m_dlgProgress.dismiss();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }

                    return;

                }

                m_btnFollow.setVisibility(View.VISIBLE);
                m_btnAddToFriendList.setVisibility(View.GONE);
                m_btnSayHi.setVisibility(View.GONE);

                m_btnFreeText.setVisibility(View.VISIBLE);
                m_btnFreeCall.setVisibility(View.VISIBLE);
                m_btnFreeVideoCall.setVisibility(View.VISIBLE);

                if (m_user != null) {
                    m_user.followingUser = true;
                }
                // Same counter arithmetic as ToggleFollowTask: the displayed follower number is
                // parsed and increased by one.
                m_txtFollowers.setText(String.valueOf(Integer.parseInt(m_txtFollowers.getText().toString()) + 1));
                m_btnFollow.setText(PersonActivity.this.getResources().getString(R.string.string_following));
                m_btnFollow.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
                m_btnFollow.setTextColor(PersonActivity.this.getResources().getColor(R.color.white));
                Connect.getInstance(PersonActivity.this).getCurrentUser().userFollowingCount++;
            }

            try {
                m_dlgProgress.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Fills the header from m_user, which must be non-null. It picks one of three button layouts:
     * own profile with no action buttons; unknown person with follow, add-friend and an optional
     * say-hi; or friend with follow, chat and call buttons. It then sets the shared rows and
     * starts the geocode, album, gift and passion loads.
     */
    public final void initialize()
    {
        double latitude = m_user.latitude;
        double longitude = m_user.longitude;

        // Enables the friends, followers and following rows now that their counts and names exist.
        layoutTouchEnabled = true;

        m_txtName.setVisibility(View.VISIBLE);

        // Distance shows only when both coordinates are non-zero. GeocodeTask skips geocoding only
        // when both are zero, so latitude 0 with longitude 12 hides the distance yet still
        // geocodes.
        if (latitude != 0 && longitude != 0)
        {
            m_txtWithin.setVisibility(View.VISIBLE);
        }
        else
        {
            m_txtWithin.setVisibility(View.GONE);
        }

        m_layoutPost.setVisibility(View.VISIBLE);
        m_layoutFriends.setVisibility(View.VISIBLE);
        m_layoutFollowers.setVisibility(View.VISIBLE);
        m_layoutFollowing.setVisibility(View.VISIBLE);

        m_txtPost.setText(String.valueOf(m_user.userPostCount));
        // Only counts other than one switch to the plural label; a count of 1 keeps whatever label
        // the layout defines.
        if (m_user.userPostCount == 0 || m_user.userPostCount > 1)
        {
            m_txtPostLabel.setText(getResources().getString(R.string.string_big_posts));
        }

        m_txtFriends.setText(String.valueOf(m_user.userFriendsCount));
        m_txtFollowers.setText(String.valueOf(m_user.userFollowersCount));
        m_txtFollowing.setText(String.valueOf(m_user.userFollowingCount));

        if (m_isViewersProfile)
        {
            // Own profile: no action buttons and no phone row.
            m_btnFollow.setVisibility(View.GONE);
            m_btnAddToFriendList.setVisibility(View.GONE);
            m_btnSayHi.setVisibility(View.GONE);

            m_btnFreeText.setVisibility(View.GONE);
            m_btnFreeCall.setVisibility(View.GONE);
            m_btnFreeVideoCall.setVisibility(View.GONE);

            m_lblPhone.setVisibility(View.GONE);
            m_txtPhone.setVisibility(View.GONE);

            if (TextUtils.isEmpty(m_user.userFullName))
            {
                m_txtName.setText(StringUtils.firstCapitalName(m_user.userID));
            }
            else
            {
                m_txtName.setText(StringUtils.firstCapitalName(m_user.userFullName));
            }

            // An empty distance string hides the line.
            String distance = StringUtils.getDistance(PersonActivity.this, latitude, longitude, false);
            if (TextUtils.isEmpty(distance))
            {
                m_txtWithin.setVisibility(View.GONE);
            }
            else
            {
                m_txtWithin.setText(distance);
            }
        }
        // Not your account or friend, just a standard contact...
        else if (ChatProviderManager.isUnknownPerson(getContentResolver(), m_strUserID) )
        {
            // The follow button's text and colors mirror followingUser; add-friend is always
            // offered in this branch.
            m_btnFollow.setVisibility(View.VISIBLE);
            if (m_user.followingUser) {
                m_btnFollow.setText(getResources().getString(R.string.string_following));
                m_btnFollow.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
                m_btnFollow.setTextColor(getResources().getColor(R.color.white));
            }
            else {
                m_btnFollow.setText(getResources().getString(R.string.string_follow));
                m_btnFollow.setBackgroundResource(ColorManager.getInstance().bubbleRightBackground());
                m_btnFollow.setTextColor(ColorManager.getInstance().getSelectedToolbarColor());
            }

            m_btnAddToFriendList.setVisibility(View.VISIBLE);
            // noPrivate equal to 1 hides say-hi; any other value shows it.
            if (m_user.noPrivate == 1) {
                m_btnSayHi.setVisibility(View.GONE);
            } else {
                m_btnSayHi.setVisibility(View.VISIBLE);
            }

            m_btnFreeText.setVisibility(View.GONE);
            m_btnFreeCall.setVisibility(View.GONE);
            m_btnFreeVideoCall.setVisibility(View.GONE);

            m_lblPhone.setVisibility(View.GONE);
            m_txtPhone.setVisibility(View.GONE);

            if (TextUtils.isEmpty(m_user.userFullName)) {
                m_txtName.setText(StringUtils.firstCapitalName(m_user.userID));
            } else {
                m_txtName.setText(StringUtils.firstCapitalName( m_user.userFullName));
            }

            String distance = StringUtils.getDistance(PersonActivity.this, latitude, longitude, false);
            if (TextUtils.isEmpty(distance))
            {
                m_txtWithin.setVisibility(View.GONE);
            }
            else {
                m_txtWithin.setText(distance);
            }
        }
        // Friend...
        else {
            // Friends never see add-friend or say-hi, while chat and both call buttons appear.
            m_btnFollow.setVisibility(View.VISIBLE);
            m_btnAddToFriendList.setVisibility(View.GONE);
            m_btnSayHi.setVisibility(View.GONE);

            m_btnFreeText.setVisibility(View.VISIBLE);
            m_btnFreeCall.setVisibility(View.VISIBLE);
            m_btnFreeVideoCall.setVisibility(View.VISIBLE);

            if (m_user.followingUser) {
                m_btnFollow.setText(getResources().getString(R.string.string_following));
                m_btnFollow.setBackgroundResource(ColorManager.getInstance().bubbleLeftBackground());
                m_btnFollow.setTextColor(getResources().getColor(R.color.white));
            }
            else {
                m_btnFollow.setText(getResources().getString(R.string.string_follow));
                m_btnFollow.setBackgroundResource(ColorManager.getInstance().bubbleRightBackground());
                m_btnFollow.setTextColor(ColorManager.getInstance().getSelectedToolbarColor());
            }

            // friend account
            String id = m_strUserID;
            // The phone row appears only when a device contact matches the ID, shown with a
            // leading "+" unless the ID already contains one; e.g. "12345" becomes "+12345".
            if (ContactManager.hasContactWithPhone(PersonActivity.this, id))
            {
                m_lblPhone.setVisibility(View.VISIBLE);
                m_txtPhone.setVisibility(View.VISIBLE);

                if (!id.contains("+")) {
                    id = String.format("+%s", id);
                }

                m_txtPhone.setText( id );
            }
            else
            {
                m_lblPhone.setVisibility(View.GONE);
                m_txtPhone.setVisibility(View.GONE);
            }

            // The chat provider's friend name takes precedence over the profile's full name for
            // the title.
            String name = ChatProviderManager.getFriendNameByPhone(getContentResolver(), m_strUserID);

            if (!TextUtils.isEmpty(name)) {
                m_txtName.setText(StringUtils.firstCapitalName(name));
            } else {
                m_txtName.setText(StringUtils.firstCapitalName(m_user.userFullName));
            }

            // For friends the distance line shows the profile name in parentheses, or the chat
            // name when userFullName is empty. OnLocationCompleteListener replaces this text with
            // a distance when both coordinates are non-zero and a distance string is returned.
            m_txtWithin.setText( String.format("(%s)", m_user.userFullName.equals("") ? StringUtils.firstCapitalName(name) : StringUtils.firstCapitalName(m_user.userFullName)) );

        }

        /*Whatsup*/
        if ( m_user.userInfo != null && !m_user.userInfo.equals("null") && !m_user.userInfo.equals(""))
        {
            // The literal text "null" is treated like a missing status.
            m_txtWhatsup.setVisibility(View.VISIBLE);
            m_txtWhatsup.setText(m_user.userInfo);
        }
        else
        {
            m_txtWhatsup.setVisibility(View.GONE);
            m_txtWhatsup.setText("");
        }


        // Gender 0 hides the row and 1 or 2 shows male or female; any other value leaves the row
        // as it was.
        switch (m_user.userGender) {
            case 0:
                m_txtGender.setVisibility(View.GONE);
                m_lblGender.setVisibility(View.GONE);

                m_txtGender.setText("");
                break;
            case 1:
                m_txtGender.setVisibility(View.VISIBLE);
                m_lblGender.setVisibility(View.VISIBLE);

                m_txtGender.setText(getString(R.string.string_male));
                break;
            case 2:
                m_txtGender.setVisibility(View.VISIBLE);
                m_lblGender.setVisibility(View.VISIBLE);

                m_txtGender.setText(getString(R.string.string_female));
                break;
        }


        // Age 0 hides the row; any other value is shown as a number.
        if (m_user.userAge == 0)
        {
            m_txtAge.setVisibility(View.GONE);
            m_lblAge.setVisibility(View.GONE);

            m_txtAge.setText("");
        }
        else
        {
            m_txtAge.setVisibility(View.VISIBLE);
            m_lblAge.setVisibility(View.VISIBLE);

            m_txtAge.setText(String.valueOf(m_user.userAge));
        }

        /*user avatar*/

        if (m_user.userAvatarPath != null && !m_user.userAvatarPath.isEmpty() && !m_user.userAvatarPath.equals("null") )
        {
            try
            {
                // The foreground avatar is loaded at 200x200, center-cropped and without
                // animation, with the memory cache left on.
                RequestOptions options = new RequestOptions()
                        .skipMemoryCache(false)
                        .override(200,200)
                        .centerCrop()
                        .dontAnimate();
                Glide.with(this).load(m_user.userAvatarPath).apply(options).into(m_imgAvatar);
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }

            // The same image, blurred, fills the backdrop behind the avatar; a failure there is
            // swallowed.
            RequestOptions requestOptions = RequestOptions.bitmapTransform(new jp.wasabeef.glide.transformations.BlurTransformation(25, 5));
            try
            {
                Glide.with(this).load(m_user.userAvatarPath).apply(requestOptions).into(avatarBack);
            }
            catch (RuntimeException ignored){}
        }
        else
        {
            // Without a usable path, the avatar comes from AvatarsManager with contact ID -1 and
            // the backdrop keeps its default.
            AvatarsManager.getInstance(PersonActivity.this).getAvatar(m_strUserID, -1,
                    false, (avatarKey, contactId, avatarBitmap) -> {
                        if (avatarBitmap != null) {
                            m_imgAvatar.setImageBitmap(avatarBitmap);
                        }
                    });
        }

        /*Country*/
        if (!TextUtils.isEmpty(m_user.userCountry))
        {
            // These four codes hide the country row; other codes show the country's name in the
            // default locale, e.g. "DE" shows "Germany" under an English locale.
            if (m_user.userCountry.equals("GG") || m_user.userCountry.equals("FB") || m_user.userCountry.equals("EM") || m_user.userCountry.equals("AP"))
            {
                m_lblCountry.setVisibility(View.GONE);
                m_txtCountry.setVisibility(View.GONE);
            }
            else
            {
                m_lblCountry.setVisibility(View.VISIBLE);
                m_txtCountry.setVisibility(View.VISIBLE);
                Locale loc = new Locale("", m_user.userCountry);
                m_txtCountry.setText(loc.getDisplayCountry());
            }
        }

        /*Location*/
        GeocodeTask geocodeTask = new GeocodeTask(this);
        // Its result reaches onPostExecute after this method returns, so a geocoded country
        // overwrites the one set just above.
        geocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        /*Badge*/

        BadgeThumbAdapter badgeThumbAdapter = new BadgeThumbAdapter(this, m_gridViewBadge);
        m_gridViewBadge.setAdapter(badgeThumbAdapter);

        /*Album*/
        mAlbumAdapter = new GalleryThumbAdapter(this, m_gridViewAlbum);
        // The adapters are created anew on each call, and LoadAlbumTask and loadGiftTask start
        // later in this method, so their results reach the current adapters.
        m_gridViewAlbum.setAdapter(mAlbumAdapter);

        // Bind onClick handler to gallery thumbs
        m_gridViewAlbum.setOnItemClickListener((parent, v, position, id) -> {
            if (m_user != null)
            {
                Intent intent = new Intent(PersonActivity.this,
                        ProfileActivityWeLike.class);
                intent.putExtra("userID", m_strUserID);
                intent.putExtra("user", m_user);
                startActivity(intent);
            }
        });

        /*Gift*/
        mGiftAdapter = new ReceiveGiftAdapter(this, m_gridViewGift);
        mGiftAdapter.setBigMode(false);
        m_gridViewGift.setAdapter(mGiftAdapter);

        // Bind onClick handler to gift thumbs
        m_gridViewGift.setOnItemClickListener((parent, v, position, id) -> {
            Intent intent = new Intent(PersonActivity.this,
                    ReceiveGiftActivity.class);
            // The grid has items only after loadGiftTask has set mRecvGifts, which is passed on as
            // JSON text.
            intent.putExtra("received", mRecvGifts.toString());
            startActivity(intent);
        });

        // Badges and album are tied. With no badges both rows hide and no posts are fetched. With
        // badges, the album shows when the post count is positive, and LoadAlbumTask runs for any id
        // except null or "null".
        if (m_user.badges.size() > 0) {
            m_layoutBadge.setVisibility(View.VISIBLE);

            if (m_user.userPostCount > 0) {
                m_layoutAlbum.setVisibility(View.VISIBLE);
            } else {
                m_layoutAlbum.setVisibility(View.GONE);
            }

            // Badge and album visibility are decided together, as the comment above describes; the
            // badge adapter receives the user's list here.
            badgeThumbAdapter.setData(m_user.badges);

            // The string "null" is treated like a missing ID.
            if (m_strUserID != null && !m_strUserID.equals("null")) {
                LoadAlbumTask albumTask = new LoadAlbumTask(this);
                albumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            m_layoutBadge.setVisibility(View.GONE);
            m_layoutAlbum.setVisibility(View.GONE);
        }

        // INVISIBLE keeps the row's space until loadGiftTask chooses VISIBLE or GONE. If the
        // loadCoins result has no "gifts" array, the JSONException stops the task from starting
        // and the row stays invisible.
        m_layoutGift.setVisibility(View.INVISIBLE);
        GiftManager.getInstance(this).loadCoins(result -> {
            try {
                mGifts = result.getJSONArray("gifts");

                PersonActivity.loadGiftTask task = new PersonActivity.loadGiftTask(PersonActivity.this);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        });


        /*Passion*/
        if (m_user.passions.size() > 0) {
            // This visibility follows the user's passion IDs and is provisional; the callback
            // below hides the row if the catalog comes back empty.
            layoutPassions.setVisibility(View.VISIBLE);
        } else {
            layoutPassions.setVisibility(View.GONE);
        }

        PassionManager.getInstance(this).loadPassions(passions -> {
            if (passions == null || passions.length() == 0) {
                layoutPassions.setVisibility(View.GONE);
                return;
            }

            List<String> titles = new ArrayList<>();
            List<int[]> colors = new ArrayList<>();

            // Each passion ID is matched against the catalog's "id" field and unmatched IDs get no
            // tag. A color entry is added only when a title was, keeping both lists the same
            // length for setTags. Example: IDs "a" and "b" with only "b" in the catalog give one
            // title and one color array.
            for (String id : m_user.passions) {
                try {
                    for (int i = 0; i < passions.length(); i++) {
                        JSONObject passion = passions.getJSONObject(i);
                        if (id.equals(passion.getString("id"))) {
                            titles.add(passion.getString("name"));
                            break;
                        }
                    }
                } catch (JSONException e) {
                    // A malformed catalog entry abandons the whole callback, so no tags are set at
                    // all.
                    return;
                }
                if (titles.size() == colors.size()) {
                    continue;
                }

                // Dark mode uses a transparent-first white set and light mode a white and gray
                // set; each tag gets its own four-entry array.
                boolean darkMode = YabbManager.getInstance().isDarkMode(PersonActivity.this);
                if (darkMode) {
                    colors.add(new int[]{Color.TRANSPARENT, Color.WHITE, Color.WHITE, Color.WHITE});
                } else {
                    colors.add(new int[]{Color.WHITE, Color.GRAY, Color.GRAY, Color.WHITE});
                }
            }

            mTagContainerLayout.setTags(titles, colors);
        });
    }

    /**
     * Placeholder header from device contacts and the chat list, used until LoadUserTask returns.
     * Counters are GONE while sections are INVISIBLE.
     */
    public final void initializeWithEmpty()
    {
        m_layoutPost.setVisibility(View.GONE);
        m_layoutFriends.setVisibility(View.GONE);
        m_layoutFollowers.setVisibility(View.GONE);
        m_layoutFollowing.setVisibility(View.GONE);

        m_layoutAlbum.setVisibility(View.INVISIBLE);
        m_layoutBadge.setVisibility(View.INVISIBLE);
        m_layoutGift.setVisibility(View.INVISIBLE);

        layoutPassions.setVisibility(View.INVISIBLE);

        /*
        Check if it's a contact
         */
        String id = m_strUserID;
        // Looks the ID up in device contacts for a display name and a contact ID.
        String strContactName = ContactManager.lookupContactDisplayName(PersonActivity.this, id);
        long contactID = ContactManager.lookupContactId(PersonActivity.this, id);

        // A contact match shows the phone row with "+" prepended, as initialize() does for
        // friends; with no match the name stays hidden until initialize() makes it visible again.
        if (strContactName != null && strContactName.length() > 0)
        {
            m_lblPhone.setVisibility(View.VISIBLE);
            m_txtPhone.setVisibility(View.VISIBLE);

            if (!id.contains("+")) {
                id = String.format("+%s", id);
            }

            m_txtPhone.setText( id );
            m_txtName.setText(StringUtils.firstCapitalName(strContactName));
        }
        else
        {
            m_lblPhone.setVisibility(View.GONE);
            m_txtPhone.setVisibility(View.GONE);
            m_txtName.setVisibility(View.GONE);

        }

        // While the profile loads, the distance line shows the chat friend name, or is hidden when
        // there is none.
        String friendname = ChatProviderManager.getFriendNameByPhone(getContentResolver(), m_strUserID);
        if (!TextUtils.isEmpty(friendname))
        {
            m_txtWithin.setText(friendname);
        }
        else
        {
            m_txtWithin.setVisibility(View.GONE);
        }

        // A contact ID of 0 from the lookup is passed as -1, the same value initialize() uses when
        // there is no avatar path.
        AvatarsManager.getInstance(PersonActivity.this).getAvatar(m_strUserID, contactID == 0 ? -1 : (int) contactID,
                true, (avatarKey, contactId, avatarBitmap) -> {

                    if (avatarBitmap != null) {
                        m_imgAvatar.setImageBitmap(avatarBitmap);
                    }

                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Reports the screen name to Firebase Analytics on each resume when a tracker exists.
        FirebaseAnalytics mFirebaseAnalytics = YabbManager.getTracker();
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setCurrentScreen(this, "Person Screen", null);
        }
    }

    @Override
    public void onClick(View v)
    {
        int buttonId = v.getId();
        // All header buttons share this handler and are told apart by view ID.
        switch (buttonId)
        {
            case R.id.btn_add_to_myfriendlist:

                addUnknownPersonToFriendList();

                break;

            case R.id.btn_sayHi:

                Intent intent = new Intent(v.getContext(), PersonGreetingActivity.class);
                intent.putExtra("phone", m_strUserID);
                // Falls back to the raw ID when the profile has not loaded.
                intent.putExtra("username",  m_user != null ? m_user.getContactName() : m_strUserID );
                startActivity(intent);

                break;

            case R.id.btn_following:

                if (m_user != null)
                {
                    // Disabled until ToggleFollowTask finishes, so the toggle cannot run twice at once.
                    m_btnFollow.setEnabled(false);

                    // execute() uses AsyncTask's serial executor, unlike this screen's other
                    // tasks, which run on THREAD_POOL_EXECUTOR.
                    ToggleFollowTask async = new ToggleFollowTask(this);
                    async.execute();
                }

                break;


                case R.id.btn_freeText:

                    Intent chatActivityIntent = new Intent(v.getContext(), ChatActivity.class);
                    // SINGLE_TOP reuses a ChatActivity that is already on top instead of stacking
                    // another one.
                    chatActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    chatActivityIntent.putExtra("chat-id", m_strUserID );
                    chatActivityIntent.putExtra("keyboard", true);
                    startActivity(chatActivityIntent);

                    break;

            case R.id.btn_freeCall:

                // Without a Linphone core the tap does nothing. Both call buttons start
                // CallActivity with the same extras, and the video button adds "videocall".
                if (LinphoneManager.getCore() != null) {
                    Intent callIntent = new Intent(v.getContext(), CallActivity.class);
                    callIntent.putExtra("phone", m_strUserID);
                    callIntent.putExtra("username", m_user != null ? m_user.getContactName(): m_strUserID );
                    startActivity(callIntent);
                }

                break;

            case R.id.btn_freeVideoCall:

                if (LinphoneManager.getCore() != null) {
                    Intent callIntent = new Intent(v.getContext(), CallActivity.class);
                    callIntent.putExtra("phone", m_strUserID);
                    callIntent.putExtra("username", m_user != null ? m_user.getContactName(): m_strUserID);
                    callIntent.putExtra("videocall", true);
                    startActivity(callIntent);
                }

                break;

        }
    }

    /**
     * Sends a friend request for m_strUserID and waits for the reply on mAddFriendReceiver. It
     * does nothing until the profile has loaded, because the request carries the full name.
     */
    public final void addUnknownPersonToFriendList()
    {
        if (m_user != null)
        {
            m_dlgProgress.show();

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.quametro.IMPORT");
            filter.addAction("addfriend_failed");

            // Registered before addUnknownUser is called, so the reply cannot arrive before the
            // receiver is listening. The receiver unregisters itself on the first reply, and
            // onDestroy covers a reply that never comes.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mAddFriendReceiver, filter);

            JabberLayer.getInstance().addUnknownUser(m_strUserID, m_user.userFullName);
        }
    }


    /**
     * Handles the posts, friends, followers and following rows; it always returns false, so the
     * touch is not consumed.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (v == m_layoutPost)
        {
            // mAllPosts starts empty, so the posts row does nothing until LoadAlbumTask keeps at
            // least one post; unlike the other rows it does not check layoutTouchEnabled.
            if (mAllPosts != null && mAllPosts.size() == 0) {
                return false;
            }

            if (m_user != null)
            {
                Intent intent = new Intent(PersonActivity.this,
                        ProfileActivityWeLike.class);
                intent.putExtra("userID", m_strUserID);
                intent.putExtra("user", m_user);
                startActivity(intent);
            }
        }

        // Friends, followers and following each open a list screen with the ID, the full name and
        // the matching count from m_user.
        if (layoutTouchEnabled) {

            if (m_user != null) {

                if (v == m_layoutFriends) {
                    Intent intent = new Intent(PersonActivity.this,
                            FriendsActivity.class);
                    intent.putExtra("userID", m_strUserID);
                    intent.putExtra("userName", m_user.userFullName);
                    intent.putExtra("userCount", m_user.userFriendsCount);
                    startActivity(intent);
                }

                if (v == m_layoutFollowers) {
                    Intent intent = new Intent(PersonActivity.this,
                            FollowersActivity.class);
                    intent.putExtra("userID", m_strUserID);
                    intent.putExtra("userName", m_user.userFullName);
                    intent.putExtra("userCount", m_user.userFollowersCount);
                    startActivity(intent);
                }

                if (v == m_layoutFollowing) {
                    Intent intent = new Intent(PersonActivity.this,
                            FollowingActivity.class);
                    intent.putExtra("userID", m_strUserID);
                    intent.putExtra("userName", m_user.userFullName);
                    intent.putExtra("userCount", m_user.userFollowingCount);
                    startActivity(intent);
                }
            }
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:

                finish();

                break;
        }


        // Returns true for every item, marking it handled even when it is not the home button.
        return true;
    }

    /**
     * Recomputes the distance once the device location is known. A null location or an unloaded
     * profile hides the line.
     */
    @Override
    public void OnLocationCompleteListener(Location location) {

        if (location != null && m_user != null) {
            double latitude = m_user.latitude;
            double longitude = m_user.longitude;

            // Either coordinate being zero hides the line, as in initialize(); e.g. (0, 12) is
            // hidden here although GeocodeTask still geocodes it.
            if (latitude != 0 && longitude != 0) {
                String distance = StringUtils.getDistance(PersonActivity.this, latitude, longitude, false);
                if (TextUtils.isEmpty(distance))
                {
                    m_txtWithin.setVisibility(View.GONE);
                }
                else {
                    m_txtWithin.setText(distance);
                }

            } else {
                m_txtWithin.setVisibility(View.GONE);

            }
        } else {
            m_txtWithin.setVisibility(View.GONE);
        }
    }
}
