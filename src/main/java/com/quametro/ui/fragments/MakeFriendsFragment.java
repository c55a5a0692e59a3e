/*
 * Shows a swipeable stack of user profile cards. onCreateView sets up the card-stack layout
 * manager and wires the like, unlike and superlike buttons so each fades in an overlay and then
 * swipes the top card. It also starts a SearchFriendTask, which fetches a batch of users in the
 * background using age and gender filters from the default preferences. Each completed swipe
 * reaches onCardSwiped, which reports the choice through a SwipeResultTask. When the server
 * refuses and there is no subscription, the subscription screen opens and the card is rewound. A
 * first-run mode, set by a preference flag, shows the user's own card with free swiping and hidden
 * buttons until that card is swiped away.
 */
package com.quametro.ui.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;

import androidx.fragment.app.Fragment;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.SubscriptionManager;
import com.quametro.ui.MakeFriendsActivity;
import com.quametro.ui.SubscriptionActivity;
import com.quametro.ui.adapters.CardStackAdapter;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.Duration;
import com.yuyakaido.android.cardstackview.RewindAnimationSetting;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting;
import com.yuyakaido.android.cardstackview.SwipeableMethod;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MakeFriendsFragment extends Fragment implements CardStackListener {
    /**
     * Holds the fragment weakly so a pending fetch does not keep a closed screen alive. Each
     * callback re-checks the fragment and its activity and returns quietly if either is gone or
     * finishing.
     */
    public static class SearchFriendTask extends AsyncTask<Void, Void, Void> {
        public WeakReference<MakeFriendsFragment> activityReference;
        /**
         * Written on the worker thread in doInBackground and read on the main thread in
         * onPostExecute; AsyncTask orders these two steps.
         */
        public ArrayList<WeLikeUser> mList;

        public SearchFriendTask(MakeFriendsFragment context){
            activityReference = new WeakReference<>(context);
        }

        @Override
        public void onPreExecute() {
            MakeFriendsFragment activity = activityReference.get();
            if (activity == null || activity.getActivity() == null || activity.getActivity().isFinishing())
                return;
            activity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... voids) {
            MakeFriendsFragment activity = activityReference.get();
            if (activity == null || activity.getActivity() == null || activity.getActivity().isFinishing())
                return null;

            SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(activity.getActivity());
            // Defaults apply when a key is unset: gender_filter 0 and an age range of 13 to 99.
            int gender_filter = defaultPref.getInt("gender_filter", 0);
            int minAge = defaultPref.getInt("ageMinValue", 13);
            int maxAge = defaultPref.getInt("ageMaxValue", 99);

            // Reads forUserID, nCount and unlimitdCard from the fragment on the worker thread,
            // using their values at the moment the query runs.
            mList = activity.mConnect.findUserProfile(activity.forUserID, activity.nCount, gender_filter, minAge, maxAge, activity.unlimitdCard);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            MakeFriendsFragment activity = activityReference.get();
            if (activity == null || activity.getActivity() == null || activity.getActivity().isFinishing())
                return;
            activity.progressBar.setVisibility(View.GONE);
            activity.adapter.addUsers(mList);
        }
    }

    /**
     * Sends one swipe decision to the server and, if it is refused, may undo the swipe on screen.
     */
    public static class SwipeResultTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<MakeFriendsFragment> activityReference;
        public String userId;
        public int liked; /**1 like, -1 unlike, 2 superlike */

        public SwipeResultTask(MakeFriendsFragment context, String userId, int liked){
            activityReference = new WeakReference<>(context);
            this.userId = userId;
            this.liked = liked;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            MakeFriendsFragment activity = activityReference.get();
            if (activity == null)
                return Boolean.FALSE;

            // Runs on the worker thread. A false result makes onPostExecute check the
            // subscription.
            return activity.mConnect.setTinder(userId, liked);
        }

        @Override
        public void onPostExecute(Boolean granted) {
            MakeFriendsFragment activity = activityReference.get();
            // Checks isAdded because the result goes on to use the fragment's layout manager, card
            // view and activity.
            if (activity == null || !activity.isAdded())
                return;

            if(!granted) {
                // The subscription screen opens only when there is no subscription. In that case
                // the card is rewound from the bottom, so the refused choice does not stay on
                // screen. Animation is requested for every decision except superlike (2); for
                // example, liked -1 passes true.
                if (activity.showSubscriptionScreen(liked != 2)) {
                    RewindAnimationSetting.Builder builder = new RewindAnimationSetting.Builder();
                    builder.setDirection(Direction.Bottom);
                    builder.setDuration(Duration.Normal.duration);
                    builder.setInterpolator(new DecelerateInterpolator());
                    RewindAnimationSetting setting = builder.build();
                    activity.manager.setRewindAnimationSetting(setting);
                    activity.cardStackView.rewind();
                }
            }
        }
    }

    public Connect mConnect;
    public CardStackView cardStackView;
    public CardStackLayoutManager manager;
    public CardStackAdapter adapter;
    public ProgressBar progressBar;
    public LinearLayout bottomMenu;

    /**
     * Taken from the hosting activity's forUserID intent extra. It is null when the extra is
     * absent, and it is passed to both the search and the adapter.
     */
    public String forUserID;
    /**
     * Number of users requested in each fetch.
     */
    public int nCount = 10;
    /**
     * True only while the first-run self card is shown. It is passed to the search and reset to
     * false once that card is swiped.
     */
    public boolean unlimitdCard = false;

    /**
     * Holds the most recent search; it is replaced on every reload.
     */
    public SearchFriendTask asyncTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConnect = Connect.getInstance(getActivity());

        Intent intent = getActivity().getIntent();

        if(intent != null) {
            forUserID = intent.getStringExtra("forUserID");
        }

        View root = inflater.inflate(R.layout.fragment_makefriends, container, false);

        cardStackView = root.findViewById(R.id.swipeView);
        progressBar = root.findViewById(R.id.progressBar);
        bottomMenu = root.findViewById(R.id.bottomMenu);
        Space space = root.findViewById(R.id.space);

        Button _btnUnlimitd = root.findViewById(R.id.btn_reload);
        // Rewinds the last card, but only for subscribers. Without a subscription,
        // showSubscriptionScreen opens the purchase screen and returns true, which ends the
        // handler.
        _btnUnlimitd.setOnClickListener(v -> {
            if(showSubscriptionScreen(true))
                return;

            RewindAnimationSetting.Builder builder = new RewindAnimationSetting.Builder();
            builder.setDirection(Direction.Bottom);
            builder.setDuration(Duration.Normal.duration);
            builder.setInterpolator(new DecelerateInterpolator());
            RewindAnimationSetting setting = builder.build();
            manager.setRewindAnimationSetting(setting);
            cardStackView.rewind();
        });

        Button mBtnUnliked = root.findViewById(R.id.btn_unlike);
        // Fades the left overlay in over 500 ms, then swipes the top card left when the fade ends.
        // The resulting onCardSwiped sends -1.
        mBtnUnliked.setOnClickListener(v -> {
            View view = manager.getTopView();

            if(view != null) {
                // Each swipe button does nothing when manager.getTopView() returns null or the view has no
                // overlay.
                view = view.findViewById(R.id.left_overlay);
                if(view != null)
                    view.animate().alpha(1.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) { }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            SwipeAnimationSetting.Builder builder = new SwipeAnimationSetting.Builder();
                            builder.setDirection(Direction.Left);
                            builder.setDuration(Duration.Normal.duration);
                            builder.setInterpolator(new AccelerateInterpolator());
                            SwipeAnimationSetting setting = builder.build();
                            manager.setSwipeAnimationSetting(setting);
                            cardStackView.swipe();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) { }

                        @Override
                        public void onAnimationRepeat(Animator animation) { }
                    }).start();
            }
        });

        Button mBtnSuperLiked = root.findViewById(R.id.btn_superlike);
        // Uses the same fade-then-swipe pattern with the top overlay. The whole card also shakes
        // as the fade starts, and the card is swiped up, which is sent as 2.
        mBtnSuperLiked.setOnClickListener(v -> {
            View view = manager.getTopView();
            if(view != null) {
                View iconView = view.findViewById(R.id.top_overlay);
                if(iconView != null)
                {
                    iconView.animate().alpha(1.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                            view.startAnimation(shakeAnimation);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            SwipeAnimationSetting.Builder builder = new SwipeAnimationSetting.Builder();
                            builder.setDirection(Direction.Top);
                            builder.setDuration(Duration.Normal.duration);
                            builder.setInterpolator(new AccelerateInterpolator());
                            SwipeAnimationSetting setting = builder.build();
                            manager.setSwipeAnimationSetting(setting);
                            cardStackView.swipe();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) { }

                        @Override
                        public void onAnimationRepeat(Animator animation) { }
                    }).start();
                }
            }
        });

        Button mBtnLiked = root.findViewById(R.id.btn_like);
        // Fades the right overlay in, then swipes right. What is sent depends on needAddFriend in
        // onCardSwiped.
        mBtnLiked.setOnClickListener(v -> {
            View view = manager.getTopView();
            if(view != null) {
                view = view.findViewById(R.id.right_overlay);
                if(view != null)
                    view.animate().alpha(1.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) { }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            SwipeAnimationSetting.Builder builder = new SwipeAnimationSetting.Builder();
                            builder.setDirection(Direction.Right);
                            builder.setDuration(Duration.Normal.duration);
                            builder.setInterpolator(new AccelerateInterpolator());
                            SwipeAnimationSetting setting = builder.build();
                            manager.setSwipeAnimationSetting(setting);
                            cardStackView.swipe();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) { }

                        @Override
                        public void onAnimationRepeat(Animator animation) { }
                    }).start();
            }
        });

        // Three cards are visible, each lower one spaced by 8 and scaled by 0.95, and dragged
        // cards tilt up to 20 degrees. Swipes come both from the buttons (automatic) and from the
        // finger (manual).
        manager = new CardStackLayoutManager(getActivity(), this);
        manager.setStackFrom(StackFrom.None);
        manager.setVisibleCount(3); //limit
        manager.setTranslationInterval(8f); //stack space
        manager.setScaleInterval(.95f);
        manager.setSwipeThreshold(.3f); /**detect dragging card */
        manager.setMaxDegree(20.0f);
        manager.setCanScrollHorizontal(true);
        manager.setCanScrollVertical(true);
        manager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);
        manager.setOverlayInterpolator(new LinearInterpolator());

        adapter = new CardStackAdapter(getActivity(), forUserID);
        // Skipping from the adapter closes the whole hosting activity.
        adapter.setSkipListener(() -> getActivity().finish());

        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean firstTapOnMakeFriends = defaultPref.getBoolean("show_explain_make_friends", false);
        // A true show_explain_make_friends flag starts first-run mode. The adapter shows the
        // user's own card, any swipe direction is allowed, and the superlike button and bottom
        // menu are hidden until onCardSwiped ends the mode. Otherwise only horizontal finger
        // swipes are enabled and the buttons are shown.
        if(firstTapOnMakeFriends)
        {
            manager.setDirections(Direction.FREEDOM);
            unlimitdCard = true;
            adapter.addMe();
            mBtnSuperLiked.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
            bottomMenu.setVisibility(View.GONE);

            SharedPreferences.Editor editor  = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.remove("show_explain_screen");
            editor.apply();
        } else {
            manager.setDirections(Direction.HORIZONTAL);
            mBtnSuperLiked.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            bottomMenu.setVisibility(View.VISIBLE);
        }

        cardStackView.setLayoutManager(manager);
        cardStackView.setAdapter(adapter);

        SimpleItemAnimator itemAnimator = new androidx.recyclerview.widget.DefaultItemAnimator();
        // Turning off change animations on the default item animator stops card updates from
        // cross-fading.
        itemAnimator.setSupportsChangeAnimations(false);

        cardStackView.setItemAnimator(itemAnimator);

        asyncTask = new SearchFriendTask(this);
        // Fetches the first batch as soon as the view is built. It runs on the shared thread pool,
        // so it does not wait behind other AsyncTasks in the serial queue.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return root;
    }

    @Override
    public void onCardDragging(Direction direction, float ratio) { }

    /**
     * Called after each card leaves the stack, including button-driven swipes. The activity menu
     * is updated first. Swiping the first-run self card clears the flag, removes the card,
     * restores the menu, allows only horizontal swipes and sends nothing to the server.
     */
    @Override
    public void onCardSwiped(Direction direction) {
        Activity activity = getActivity();
        if(activity == null || activity.isFinishing())
            return;

        ((MakeFriendsActivity)getActivity()).onUpdateMenu();

        if(adapter.isAddedMe())
        {
            SharedPreferences.Editor editor  = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.remove("show_explain_make_friends");
            editor.apply();
            adapter.notMe();
            bottomMenu.setVisibility(View.VISIBLE);
            unlimitdCard = false;
            manager.setDirections(Direction.HORIZONTAL);
            return;
        }

        WeLikeUser user = null;
        ArrayList<WeLikeUser> users = adapter.getUsers();
        try {
            // The manager has already moved past the swiped card, so that card sits at top
            // position minus one. For example, after the first swipe getTopPosition is 1 and index
            // 0 is read. An out-of-range index ends the handler without reporting the swipe.
            user = users.get(manager.getTopPosition() - 1);
        } catch (RuntimeException e) {
            return;
        }

        // In add-friend mode a right swipe adds the user through JabberLayer and sends no like;
        // otherwise it sends a like (1).
        if(direction.equals(Direction.Right)){
            //add to jabber me
            if(((MakeFriendsActivity)getActivity()).needAddFriend)
            {
                if(user != null)
                    JabberLayer.getInstance().addUnknownUser(user.userID, user.userFullName);
            } else {
                SwipeResultTask swipeResultTask = new SwipeResultTask(this, user.userID, 1);
                swipeResultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        // A left swipe and a bottom swipe both send -1; a top swipe sends 2.
        if(direction.equals(Direction.Left)){
            SwipeResultTask swipeResultTask = new SwipeResultTask(this,user.userID, -1);
            swipeResultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if(direction.equals(Direction.Top)){
            SwipeResultTask swipeResultTask = new SwipeResultTask(this, user.userID, 2);
            swipeResultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if(direction.equals(Direction.Bottom)){
            SwipeResultTask swipeResultTask = new SwipeResultTask(this, user.userID, -1);
            swipeResultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Once manager.getTopPosition() reaches the item count, the stack is exhausted and a fresh batch is
        // loaded.
        if (manager.getTopPosition() == adapter.getItemCount()) {
            paginate();
        }
    }

    @Override
    public void onCardRewound() { }

    @Override
    public void onCardCanceled() { }

    @Override
    public void onCardAppeared(View view, int position) { }

    @Override
    public void onCardDisappeared(View view, int position) { }

    /**
     * reloadData clears the adapter before fetching, so the stack empties and refills with a new
     * batch of nCount users instead of appending.
     */
    public final void paginate() {
        reloadData();
    }

    public void reloadData() {
        // Does nothing until onCreateView has created the adapter.
        if (adapter != null) {
            adapter.clear();
            asyncTask = new SearchFriendTask(this);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns true when the subscription value is zero or below, after trying to open
     * SubscriptionActivity with the doAnimation extra. A failed launch is printed and still
     * returns true, so callers treat the action as blocked. Returns false and does nothing when
     * the value is positive.
     */
    public boolean showSubscriptionScreen(boolean doAnimation) {
        if (SubscriptionManager.getInstance(getActivity()).getSubscription() <= 0) {
            try {
                Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
                intent.putExtra("doAnimation", doAnimation);
                startActivity(intent);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }
}
