/*
 * Shows the users who liked the current user and pages them in through LoadLikersTask, which
 * shares mCurPage, mLoading and mLoadMore with the scroll listener. onCreateView must run before
 * onResume, because onResume reads the adapter it creates. For subscribers, swiping a card removes
 * it from the adapter and sends a like or nope through SendLikeTask, which also reports to the
 * host activity's like count.
 */
package com.quametro.ui.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.SubscriptionManager;
import com.quametro.ui.MakeFriendsActivity;
import com.quametro.ui.PersonActivity;
import com.quametro.ui.SubscriptionActivity;
import com.quametro.ui.adapters.TinderLikesAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Two-column grid of users who liked the current user, loaded 20 per page. Without a subscription,
 * taps and scrolling past findLastVisibleItemPosition() == 9 open the subscription screen, and swiping is not attached.
 */
public class TinderLikesFragment extends Fragment {

    public ProgressBar progressBar;
    public TextView txtLike;
    public TextView txtNope;
    public Button btnBuy;
    /**
     * mLoading blocks a second page request while one is pending. mLoadMore is true only after the
     * last page came back full.
     */
    public boolean mLoading, mLoadMore;
    public TinderLikesAdapter adapter;
    public Connect mConnect;
    /**
     * This is the page number to request next. It is reset to 1 on reload and raised after each
     * full page.
     */
    public int mCurPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mConnect = Connect.getInstance(getActivity());
        View view = inflater.inflate(R.layout.fragment_tinder_likes, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        txtLike = (TextView) view.findViewById(R.id.txtLike);
        txtNope = (TextView) view.findViewById(R.id.txtNope);
        // The value is read once and captured by the click, scroll and swipe setup below. A later
        // purchase only hides the button in onResume until the view is recreated.
        int subscription = SubscriptionManager.getInstance(getActivity()).getSubscription();
        btnBuy = (Button) view.findViewById(R.id.btnBuy);
        btnBuy.setText(getString(R.string.string_see_who_likes_you).toUpperCase());
        btnBuy.setOnClickListener(view1 -> showSubscriptionScreen());
        if (subscription > 0) {
            btnBuy.setVisibility(View.GONE);
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // Unsubscribed taps open the subscription screen instead of the profile.
        adapter = new TinderLikesAdapter(getActivity(), user -> {
            if (subscription <= 0) {
                showSubscriptionScreen();
                return;
            }
            // A RuntimeException while starting the profile is swallowed silently.
            try {
                Intent intent = new Intent(getActivity(), PersonActivity.class);
                intent.putExtra("userID", user.userID);
                intent.putExtra("user", user);
                getActivity().startActivity(intent);
            } catch (RuntimeException e) {
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                GridLayoutManager linearLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // For unsubscribed users, once findLastVisibleItemPosition() of the layout manager returns 9 the
                // subscription screen opens and recyclerView.scrollToPosition(0) is called.
                if (subscription <= 0 && linearLayoutManager != null
                        && linearLayoutManager.findLastVisibleItemPosition() == 9) {
                    showSubscriptionScreen();
                    recyclerView.scrollToPosition(0);
                } else if (mLoadMore && !mLoading && linearLayoutManager != null
                        && linearLayoutManager.findLastVisibleItemPosition() == adapter.count() - 1) {
                    // The flag is set before execute so that repeated onScrolled calls during the
                    // same scroll don't start duplicate tasks.
                    mLoading = true;
                    new LoadLikersTask(TinderLikesFragment.this).execute();
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // Swipe handling is attached only for subscribers.
        if (subscription > 0) {
            new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView);
        }
        return view;
    }

    public final void showSubscriptionScreen() {
        try {
            Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
            startActivity(intent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is loaded only when the adapter reports no items, so returning to a filled list
        // keeps its content and position.
        if (adapter.count() == 0) {
            reloadData();
        }
        // 重新检查订阅状态
        int subscription = SubscriptionManager.getInstance(getActivity()).getSubscription();
        if (subscription > 0) {
            btnBuy.setVisibility(View.GONE);
        }
    }

    /**
     * Paging restarts at page 1. mLoadMore is false until the first page arrives, which stops
     * scroll-triggered loads in the meantime.
     */
    public final void reloadData() {
        mCurPage = 1;
        mLoading = true;
        mLoadMore = false;
        adapter.clear();
        new LoadLikersTask(this).execute();
    }

    /**
     * 获取列表asyncTask
     */
    public static class LoadLikersTask extends AsyncTask<Void, Void, ArrayList<WeLikeUser>> {
        /**
         * A weak reference lets the fragment be collected while the task runs. Each step then
         * re-checks it and its activity.
         */
        public WeakReference<TinderLikesFragment> activityReference;

        public LoadLikersTask(TinderLikesFragment fragment) {
            activityReference = new WeakReference<>(fragment);
        }

        @Override
        public void onPreExecute() {
            TinderLikesFragment fragment = activityReference.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }
            fragment.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public ArrayList<WeLikeUser> doInBackground(Void... voids) {
            // This runs off the main thread but reads and writes the fragment's paging fields
            // directly.
            TinderLikesFragment fragment = activityReference.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return null;
            }
            // When the connection has no current user, the user saved on disk is used. Without
            // either, the result is null.
            WeLikeUser currentUser = Connect.getInstance(fragment.getActivity()).getCurrentUser();
            if (currentUser == null) {
                currentUser = WeLikeUser.loadFromDisk(fragment.getActivity());
            }
            if (currentUser == null) {
                return null;
            }
            // Each request asks for 20 likers.
            ArrayList<WeLikeUser> users = fragment.mConnect.getLikers(currentUser.userID, fragment.mCurPage, 20);
            // The flags change only on a non-empty page. For example, 20 users on page 1 sets
            // mLoadMore true and mCurPage to 2, while 7 users sets mLoadMore false and leaves
            // mCurPage at 1.
            if (users != null && users.size() > 0) {
                fragment.mLoading = false;
                fragment.mLoadMore = users.size() == 20;
                if (fragment.mLoadMore) {
                    fragment.mCurPage++;
                }
            }
            return users;
        }

        @Override
        public void onPostExecute(ArrayList<WeLikeUser> users) {
            TinderLikesFragment fragment = activityReference.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }
            fragment.progressBar.setVisibility(View.GONE);
            // The list is passed on even when it is null or empty.
            fragment.adapter.setLikers(users);
        }
    }

    // 上下左右四个方向均可滑动（15 = UP | DOWN | LEFT | RIGHT）
    public ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
            new ItemTouchHelper.SimpleCallback(0, 15) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return true;
                }

                @Override
                public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
                    // The card leaves the adapter before the server call, whatever its result.
                    String userID = adapter.removeLiker(viewHolder.getAdapterPosition());
                    // -1 means nope and 1 means like, as sent to setTinder.
                    int result = -1;
                    final TextView textView;
                    // 向上（1）或向右（8）滑动表示喜欢
                    if (direction == ItemTouchHelper.UP || direction == ItemTouchHelper.RIGHT) {
                        textView = txtLike;
                        result = 1;
                    } else {
                        textView = txtNope;
                    }
                    // The request starts before the label animation. The animation doesn't wait
                    // for it.
                    new SendLikeTask(TinderLikesFragment.this, userID, result).execute();
                    textView.setVisibility(View.VISIBLE);
                    textView.setScaleX(0);
                    textView.setScaleY(0);
                    textView.setRotation(0);
                    // The label grows from zero to full size while turning 360 degrees in 500 ms.
                    // A second animation with a 500 ms start delay and no property changes then
                    // hides the label in its end action.
                    textView.animate()
                            .rotation(360)
                            .setDuration(500)
                            .scaleX(1)
                            .scaleY(1)
                            .withEndAction(() -> textView.animate()
                                    .setStartDelay(500)
                                    .withEndAction(() -> textView.setVisibility(View.GONE))
                                    .start())
                            .start();
                }
            };

    /**
     * Sends one like or nope for userId and updates the host activity's like count before and
     * after the request.
     */
    public static class SendLikeTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<TinderLikesFragment> activityReference;
        public String userId;
        /**
         * This holds 1 for like and -1 for nope.
         */
        public int liked;

        public SendLikeTask(TinderLikesFragment fragment, String userId, int liked) {
            activityReference = new WeakReference<>(fragment);
            this.userId = userId;
            this.liked = liked;
        }

        @Override
        public void onPreExecute() {
            TinderLikesFragment fragment = activityReference.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }
            ((MakeFriendsActivity) fragment.getActivity()).updateLikeCount(-1);
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            TinderLikesFragment fragment = activityReference.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                // When the fragment or its activity is gone, the request is skipped and the result
                // is reported as false.
                return false;
            }
            return fragment.mConnect.setTinder(userId, liked);
        }

        @Override
        public void onPostExecute(Boolean success) {
            TinderLikesFragment fragment = activityReference.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }
            ((MakeFriendsActivity) fragment.getActivity()).updateLikeCount(success ? 0 : 1);
        }
    }
}
