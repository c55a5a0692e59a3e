/*
 * Supplies the gift-sending and coin-recharge flows, billing handling, short emoji overlay
 * animations, a link share and a login action that subclasses inherit. launchSelectGift and
 * launchRechargePage each open a bottom popup and call loadData, which asks GiftManager for a JSON
 * object and stores its "iapcodes" and "gifts" arrays, then refreshes either the gift list or the
 * recharge grid. On the recharge path requestPurchase builds a BillingManager whose callbacks
 * fetch SKU details, enable doBuy and consume each purchase, crediting coins through
 * GiftManager.topUp. Tapping a gift either opens the recharge popup when coins are short or runs
 * SendGiftTask, which calls the server, deducts the cost locally and broadcasts the returned post.
 * txtBalance, productArray, giftArray and the billing flags are shared by both popups and are
 * overwritten by whichever one opened last.
 */
package com.quametro.ui.fragments;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.manager.GiftManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.adapters.RechargeAdapter;
import com.quametro.util.AnimationUtils;
import com.quametro.util.UtilDisplay;
import com.quametro.util.billing.BillingManager;
import com.quametro.util.billing.BillingUpdatesListener;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import me.drakeet.materialdialog.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.PushNotificationUtils;

/**
 * Subclasses must run inside an activity that has a view with id scroll, because both popups
 * anchor to it. onCreate must have run before noAvailableProduct, since that is where
 * mMaterialDialog is built. reloadBalance and onUpdatePost are empty here, so they act as hooks
 * for subclasses.
 */
public class CommonFragment extends Fragment {

    /**
     * Created in onCreate and unregistered from LoginManager in onDestroy; onActivityResult here
     * only calls super and does not pass results to it.
     */
    public CallbackManager callbackManager;
    /**
     * Bound to this fragment in onCreate; onClickPostingFacebook shows it only when a valid access
     * token exists.
     */
    public ShareDialog shareDialog;

    /**
     * At most one dialog is tracked: showProgress dismisses the previous one before creating a new
     * one, and dismissProgress sets the field to null.
     */
    public ProgressDialog mProgressDialog;
    /**
     * Stays null until requestPurchase runs on the recharge path; doBuy returns early while it is
     * null, and onDestroy sets it back to null.
     */
    public BillingManager mPurchaseHelper = null;
    /**
     * A single dialog built in onCreate; noAvailableProduct swaps its content view on each call
     * instead of creating a new dialog.
     */
    public MaterialDialog mMaterialDialog;
    /**
     * Replaced each time launchRechargePage runs; doBuy uses its selected index to pick the entry
     * in productArray.
     */
    public RechargeAdapter rechargeAdapter;
    /**
     * Refreshed by loadData on the gift path; it reads giftArray from the enclosing fragment, so
     * notifyDataSetChanged is all it needs after the array changes.
     */
    public HorizontalAdapter giftAdataper;

    /**
     * Points at the balance label of whichever popup opened most recently, because both launch
     * methods reassign it. SendGiftTask and consumeItem therefore update that latest label.
     */
    public TextView txtBalance;
    /**
     * Holds the "iapcodes" array; each entry's "ref" string is used as the SKU id in
     * getProductItems and doBuy.
     */
    public JSONArray productArray;
    /**
     * Holds the "gifts" array; the adapter reads "thumb", "coins" and "pid" from each entry.
     */
    public JSONArray giftArray;

    /**
     * Set true by onServiceStarted and false by onBillingError; onDestroy calls destroy on the
     * helper only while this is true.
     */
    public boolean mPurchaseHelperStarted = false;
    /**
     * Becomes true when SKU details arrive; nothing in this class sets it back to false, so it
     * stays true for the fragment's life.
     */
    public boolean isAvailableBuy = false;

    /**
     * Created by launchSelectGift; the gift adapter dismisses it before it opens the recharge
     * popup.
     */
    public PopupWindow popupSelectGift;

    /**
     * Static and holding the fragment only through a WeakReference, so a pending request does not
     * keep the fragment alive. Each stage returns early once the fragment has been collected.
     */
    public static class SendGiftTask extends AsyncTask<Void, Void, Post> {

        public WeakReference<CommonFragment> activityReference;
        public Post mPost;
        /**
         * Gift id sent to the server, taken from the gift entry's "pid".
         */
        public int mPid;
        /**
         * Gift cost taken from the entry's "coins" and subtracted from the cached balance on
         * success.
         */
        public int mCoin;
        /**
         * Adapter position of the tapped gift, passed unchanged to onUpdatePost.
         */
        public int mIndex;

        public SendGiftTask(CommonFragment context, Post post, int pid, int coin, int index) {
            activityReference = new WeakReference<>(context);
            mPost = post;
            mPid = pid;
            mCoin = coin;
            mIndex = index;
        }

        /**
         * Runs on the UI thread before the request. It hands the post as passed in (not the
         * server's copy) to the onUpdatePost hook.
         */
        @Override
        public void onPreExecute() {

            CommonFragment fragment = activityReference.get();
            if (fragment == null) {
                return;
            }
            fragment.onUpdatePost(mPost, mIndex);
        }

        /**
         * Runs on a worker thread. It returns null when the fragment is gone, and a null result
         * makes onPostExecute skip the deduction and the broadcast.
         */
        @Override
        public Post doInBackground(Void... aVoid) {

            CommonFragment fragment = activityReference.get();
            if (fragment == null) {
                return null;
            }

            return Connect.getInstance(fragment.getActivity()).setGift(mPost.postID, mPid);
        }

        /**
         * Updates the balance only when the server returned a post. A null result leaves the coins
         * and the label untouched.
         */
        @Override
        public void onPostExecute(Post result) {

            CommonFragment fragment = activityReference.get();
            if (fragment == null) {
                return;
            }

            if (result != null) {
                int coinLeft = GiftManager.getInstance(fragment.getActivity()).getCoinAmount();
                // The cost comes off the locally cached amount, not a fresh server value. For
                // example, a balance of 120 and a gift of 50 stores and shows 70.
                coinLeft = coinLeft - mCoin;

                GiftManager.getInstance(fragment.getActivity()).setCoinAmount(coinLeft);
                fragment.txtBalance.setText(String.valueOf(GiftManager.getInstance(fragment.getActivity()).getCoinAmount()));

                // The UpdatePost broadcast carries the post returned by the server, not the one
                // passed in, under the extra key com.quametro.connect.Post.
                Intent intent = new Intent();
                intent.setAction("UpdatePost");
                intent.putExtra("com.quametro.connect.Post", result);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);

                // Vibration is the only user feedback on success besides the label change.
                YabbManager.getInstance().playVibrate(fragment.getActivity());
            }
        }
    }

    /**
     * Non-static inner class so it can read giftArray and call popupSelectGift and
     * launchRechargePage on the enclosing fragment. mPost is the post that every gift in this list
     * is sent to.
     */
    public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.GiftHolder>     {
        public class GiftHolder extends RecyclerView.ViewHolder {

            public ImageView giftImage;
            public TextView txtCoins;

            public GiftHolder(View view) {
                super(view);
                giftImage = view.findViewById(R.id.imgGift);
                txtCoins = view.findViewById(R.id.txtCoins);
            }
        }

        public Context context;
        public Post mPost;

        public HorizontalAdapter(Context context, Post post) {
            super();
            this.context = context;
            this.mPost = post;
        }

        @Override
        public GiftHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_gift, parent, false);
            return new GiftHolder(v);
        }

        @Override
        public void onBindViewHolder(final GiftHolder holder, @SuppressLint("RecyclerView") final int i) {

            // Each thumbnail is a quarter of the screen width wide and fills the row height; on a
            // 1080 px wide screen each image is 270 px wide.
            Point point = UtilDisplay.size(context);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams((point.x / 4), ViewGroup.LayoutParams.MATCH_PARENT);
            holder.giftImage.setLayoutParams(layoutParams);

            // Stays null if the JSON read fails, and the click handler then ignores taps on that
            // cell.
            JSONObject object = null;

            try {

                object = giftArray.getJSONObject(i);

                // An override of Integer.MIN_VALUE equals Glide's original-size marker, so
                // thumbnails are not downsampled to the view. dontTransform and dontAnimate show
                // them as decoded, with no crossfade.
                com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                        .skipMemoryCache(false).override(Integer.MIN_VALUE).dontAnimate().dontTransform();

                try {
                    // Exceptions from the image load are swallowed so binding continues and the
                    // coin label is still set.
                    Glide.with(context).asDrawable().clone().load(imageUrl(object.getString("thumb"))).apply(options).into(holder.giftImage);
                } catch (RuntimeException ignored) {
                }
                // "coins" is read as a string and formatted, for example "50" becomes "50 coins".
                holder.txtCoins.setText(String.format("%s coins", object.getString("coins")));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A final copy is needed because the lambda cannot capture the reassigned local.
            final JSONObject item = object;
            holder.giftImage.setOnClickListener(view -> {

                if (item == null) {
                    return;
                }

                // The zoom runs on every valid tap, before the balance check, so it also plays
                // when the tap leads to recharge.
                AnimationUtils.zoomInOutAnimation(holder.giftImage, 300, 1.f, 1.3f, 1.f, 1.3f);

                try {

                    // With a balance of 30 and a gift costing 50, the gift popup closes and the
                    // recharge popup opens instead; no task is started.
                    if (GiftManager.getInstance(context).getCoinAmount() < item.getInt("coins")) {

                        popupSelectGift.dismiss();
                        launchRechargePage();
                        return;
                    }

                    // A new task runs per tap, so rapid taps send several gifts, each deducting
                    // its own cost.
                    SendGiftTask asyncTask = new SendGiftTask(CommonFragment.this, mPost, item.getInt("pid"), item.getInt("coins"), i);
                    asyncTask.execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public int getItemCount() {

            // The list stays empty until loadData fills giftArray.
            if (giftArray == null) {
                return 0;
            }

            return giftArray.length();
        }

        public final String imageUrl(String filename) {

            String url = filename;
            if (!filename.startsWith("http://") && !filename.startsWith("https://")) {
                url = String.format("https://%s%s", context.getString(R.string.end_xmpp), filename);
            }

            return url;
        }
    }

    /**
     * The image starts at the left edge, 480 dp above the screen bottom. After a 300 ms delay it
     * spins while sliding to the horizontal centre (half the width minus half of its 80 dp size).
     * It then swaps to a second image and fades out while growing fivefold over one second, and is
     * removed when the fade ends.
     */
    public void doAnimation0(final RelativeLayout parent) {

        final Point point = UtilDisplay.size(getContext());
        final ImageView aniImage = new ImageView(getContext());
        aniImage.setX(UtilDisplay.dp2px(0, getContext()));
        aniImage.setY(point.y - UtilDisplay.dp2px(480, getContext()));
        aniImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        aniImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f365));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(UtilDisplay.dp2px(80, getContext()), UtilDisplay.dp2px(80, getContext()));
        parent.addView(aniImage, layoutParams);
        // The returned spin animator is kept so the slide's end listener can stop it before the
        // burst.
        final Animator animator = AnimationUtils.rotateZAnimation(aniImage, 300, 4, 360);

        aniImage.animate()
                .setStartDelay(300)
                .setDuration(300)
                .translationX(point.x / 2 - UtilDisplay.dp2px(40, getContext()))
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // The spin is stopped first so the fade-and-grow phase is not combined
                        // with rotation.
                        animator.cancel();
                        aniImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f36d));

                        aniImage.animate()
                                .setDuration(1000)
                                .alpha(0.f)
                                .scaleX(5.f)
                                .scaleY(5.f)
                                .setListener(new Animator.AnimatorListener() {

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // The view is removed only from onAnimationEnd; the cancel
                                        // callback does nothing.
                                        parent.removeView(aniImage);
                                    }

                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                })
                                .start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    /**
     * The image starts at the right edge, with its 80 dp box flush against it, 330 dp above the
     * bottom. Because setY works through translationY, animating translationY to 450 dp above the
     * bottom lifts it 120 dp in 300 ms. It then pulses and fades out through removeAnimationImage.
     */
    public void doAnimation1(final RelativeLayout parent) {

        final Point point = UtilDisplay.size(getContext());
        final ImageView aniImage = new ImageView(getContext());
        aniImage.setX(point.x - UtilDisplay.dp2px(80, getContext()));
        aniImage.setY(point.y - UtilDisplay.dp2px(330, getContext()));
        aniImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        aniImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f339));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(UtilDisplay.dp2px(80, getContext()), UtilDisplay.dp2px(80, getContext()));
        parent.addView(aniImage, layoutParams);

        aniImage.animate()
                .setDuration(300)
                .translationY(point.y - UtilDisplay.dp2px(450, getContext()))
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The pulse and the fade are started together; removeAnimationImage waits
                        // 1000 ms before fading, which gives the 600 ms pulse time to finish.
                        AnimationUtils.zoomInOutAnimation(aniImage, 600, 1.f, 1.3f, 1.f, 1.3f);
                        removeAnimationImage(parent, aniImage);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    /**
     * Four images spread across the width with equal gaps: five gaps of 10 dp plus four equal
     * widths fill the screen. Start delays of 0, 300, 600 and 900 ms make them rise one after
     * another, each 90 dp, and each fades out on its own.
     */
    public void doAnimation2(final RelativeLayout parent) {

        float space = UtilDisplay.dp2px(10, getContext());

        for (int i = 0; i < 4; i++) {

            final Point point = UtilDisplay.size(getContext());
            // On a 1080 px wide screen with a 30 px gap, the width is (1080 - 150) / 4 = 232 px,
            // and the third image (i = 2) sits at x = (232 + 30) * 2 + 30 = 554.
            int width = (int) ((point.x - (space * 5)) / 4);

            final ImageView aniImage = new ImageView(getContext());
            aniImage.setX((int) ((width + space) * i + space));
            aniImage.setY(point.y - UtilDisplay.dp2px(330, getContext()));
            aniImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            aniImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f369));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width);
            parent.addView(aniImage, layoutParams);

            aniImage.animate()
                    .setStartDelay(i * 300)
                    .setDuration(300)
                    .translationY(point.y - UtilDisplay.dp2px(420, getContext()))
                    .setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            removeAnimationImage(parent, aniImage);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .start();
        }
    }

    /**
     * The image starts fully off-screen to the left at -80 dp and spins for one second while
     * moving until its left edge is 40 dp past the right edge. It then tilts -45 degrees, waits
     * 500 ms and slides back to 70 dp inside the right edge, so most of its 80 dp shows before the
     * fade.
     */
    public void doAnimation3(final RelativeLayout parent) {

        final Point point = UtilDisplay.size(getContext());
        final ImageView aniImage = new ImageView(getContext());
        aniImage.setX(-UtilDisplay.dp2px(80, getContext()));
        aniImage.setY(point.y - UtilDisplay.dp2px(420, getContext()));
        aniImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        aniImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f43b));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(UtilDisplay.dp2px(80, getContext()), UtilDisplay.dp2px(80, getContext()));
        parent.addView(aniImage, layoutParams);
        final Animator animator = AnimationUtils.rotateZAnimation(aniImage, 200, 5, 360);

        aniImage.animate()
                .setDuration(1000)
                .translationX(point.x + UtilDisplay.dp2px(40, getContext()))
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The continuous spin must stop before the single tilt, or the two
                        // rotations would fight over the same property.
                        animator.cancel();

                        AnimationUtils.rotateZAnimation(aniImage, 100, 1, -45);

                        aniImage.animate()
                                .setStartDelay(500)
                                .setDuration(300)
                                .translationX(point.x - UtilDisplay.dp2px(70, getContext()))
                                .setListener(new Animator.AnimatorListener() {

                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        removeAnimationImage(parent, aniImage);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                })
                                .start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    /**
     * A two-actor sequence: a 40 dp mouse and a 60 dp cat rise, move to opposite sides, the mouse
     * flips at the centre and leaves upward, then the cat does the same. The steps are spaced by
     * the 0, 300, 600, 900, 1200, 1500 and 1800 ms values passed to AnimationUtils, and two
     * delay-only animators on the mouse view time the removals.
     */
    public void doAnimation5(final RelativeLayout parent) {

        final Point point = UtilDisplay.size(getContext());
        final ImageView cat = new ImageView(getContext());
        cat.setX(0);
        cat.setY(point.y - UtilDisplay.dp2px(330, getContext()));
        cat.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cat.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f408));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(UtilDisplay.dp2px(60, getContext()), UtilDisplay.dp2px(60, getContext()));
        parent.addView(cat, layoutParams);

        // The mouse starts at the right edge; its x is the screen width minus its own 40 dp width.
        final ImageView mouse = new ImageView(getContext());
        mouse.setX(point.x - UtilDisplay.dp2px(40, getContext()));
        mouse.setY(point.y - UtilDisplay.dp2px(330, getContext()));
        mouse.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mouse.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f401));

        layoutParams = new RelativeLayout.LayoutParams(UtilDisplay.dp2px(40, getContext()), UtilDisplay.dp2px(40, getContext()));
        parent.addView(mouse, layoutParams);

        AnimationUtils.moveYAnimation(mouse, 300, 0, point.y - UtilDisplay.dp2px(380, getContext()));   // Move to Top
        AnimationUtils.moveYAnimation(cat, 300, 300, point.y - UtilDisplay.dp2px(400, getContext()));   // Move to Top

        AnimationUtils.moveXYAnimation(mouse, 300, 600, 0, point.y - UtilDisplay.dp2px(450, getContext()));        // Move Left
        AnimationUtils.moveXYAnimation(cat, 300, 900, point.x - UtilDisplay.dp2px(60, getContext()), point.y - UtilDisplay.dp2px(450, getContext()));        // Move Right

        AnimationUtils.moveXYAnimation(mouse, 300, 1200, point.x / 2 - UtilDisplay.dp2px(20, getContext()), point.y - UtilDisplay.dp2px(480, getContext()));   // Move to Center
        AnimationUtils.rotateYAnimation(mouse, 100, 3, 1500, 360);  // 360 Degree

        AnimationUtils.moveYAnimation(mouse, 300, 1800, -UtilDisplay.dp2px(100, getContext())); // Move Out
        // No property is animated here; the animator only waits 2100 ms, the 1800 ms start of the
        // mouse's exit step plus its 300 ms length, before the cat's phase begins.
        mouse.animate()
                .setStartDelay(2100)
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        parent.removeView(mouse);
                        // The cat's delays restart from zero here because this callback fires at
                        // the end of the mouse's phase.
                        AnimationUtils.moveXYAnimation(cat, 300, 0, (point.x / 2) - UtilDisplay.dp2px(30, getContext()), point.y - UtilDisplay.dp2px(480, getContext()));   // Move to Center
                        AnimationUtils.rotateYAnimation(cat, 100, 3, 300, 360); // 360 Degree
                        AnimationUtils.moveYAnimation(cat, 300, 600, -UtilDisplay.dp2px(100, getContext()));   // Move Out

                        // A second delay-only animator on the mouse view waits 900 ms, the cat's
                        // 600 ms exit start plus 300 ms, then removes the cat.
                        mouse.animate()
                                .setStartDelay(900)
                                .setListener(new Animator.AnimatorListener() {

                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        parent.removeView(cat);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                })
                                .start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    /**
     * The image starts centred 430 dp above the bottom. Over two seconds it doubles in size and
     * rises 100 dp while spinning about its Y axis. When the rise ends the spin is cancelled and
     * the image fades out through removeAnimationImage.
     */
    public void doAnimation9(final RelativeLayout parent) {

        Point point = UtilDisplay.size(getContext());
        final ImageView aniImage = new ImageView(getContext());
        aniImage.setX(point.x / 2 - UtilDisplay.dp2px(40, getContext()));
        aniImage.setY(point.y - UtilDisplay.dp2px(430, getContext()));
        aniImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        aniImage.setImageDrawable(getResources().getDrawable(R.drawable.emo_1f451));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(UtilDisplay.dp2px(80, getContext()), UtilDisplay.dp2px(80, getContext()));
        parent.addView(aniImage, layoutParams);
        // Keeping the spin animator lets the rise's end listener stop it, so no rotation continues
        // during the fade.
        final Animator animator = AnimationUtils.rotateYAnimation(aniImage, 500, 4, 0, 360);

        aniImage.animate()
                .setDuration(2000)
                .scaleX(2.0f)
                .scaleY(2.0f)
                .translationY(point.y - UtilDisplay.dp2px(530, getContext()))
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animator.cancel();
                        removeAnimationImage(parent, aniImage);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    /**
     * Empty hook; it runs when the recharge popup is dismissed and when either popup's close
     * button is tapped.
     */
    public void reloadBalance() {

    }

    /**
     * Empty hook that SendGiftTask calls on the UI thread before the gift request, with the post
     * and its adapter index.
     */
    public void onUpdatePost(Post post, int index) {

    }

    /**
     * Runtime exceptions from dismiss are swallowed, so a dialog whose window has already gone
     * cannot crash the caller.
     */
    public void dismissProgress() {

        try {

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

        } catch (RuntimeException ignored) {
        }
    }

    /**
     * First consumes the purchase through the billing helper. Only after a successful consume is
     * it reported to the server with its SKU, raw JSON and signature. The label is refreshed only
     * when topUp returns a non-null result, and the progress dialog is closed on every path.
     */
    private void consumeItem(final Purchase purchase) {

        try {
            mPurchaseHelper.handleConsumablePurchasesAsync(purchase, (result, token) -> {

                // 0 is the billing "OK" response code
                if (result.getResponseCode() == 0) {
                    GiftManager.getInstance(getActivity()).topUp(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), s -> {

                        dismissProgress();

                        if (s != null) {
                            txtBalance.setText(String.valueOf(GiftManager.getInstance(getActivity()).getCoinAmount()));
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
     * Needs a billing helper, SKU details already received (isAvailableBuy) and loaded products;
     * otherwise it does nothing. It shows a non-cancelable progress dialog, which consumeItem or
     * onBillingError closes later.
     */
    public final void doBuy() {

        if (mPurchaseHelper == null || !isAvailableBuy || productArray == null) {
            return;
        }

        showProgress(false);

        try {
            // The grid's selected index must be valid in productArray; an out-of-range index ends
            // in the catch block with a toast.
            JSONObject item = productArray.getJSONObject(rechargeAdapter.getSelectedItem());
            SkuDetails skuDetails = mPurchaseHelper.getSkuDetail(item.getString("ref"));

            // Missing SKU details for the chosen "ref" close the progress dialog silently, with no
            // message.
            if (skuDetails != null) {
                mPurchaseHelper.initiatePurchaseFlow(getActivity(), skuDetails);
            } else {
                dismissProgress();
            }

        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            dismissProgress();
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests only profile and email read permissions.
     */
    public void facebookLogin() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    /**
     * Gathers the "ref" of every product and asks billing for their in-app details. Entries
     * without a "ref" are skipped, and the results arrive later through onPurchaseReady.
     */
    public final void getProductItems() {

        // A null or empty product list sends no query, so isAvailableBuy stays false.
        if (productArray == null || productArray.length() == 0) {
            return;
        }

        ArrayList<String> moreSkus = new ArrayList<>();

        for (int i = 0; i < productArray.length(); ++i) {
            try {
                JSONObject item = productArray.getJSONObject(i);
                moreSkus.add(item.getString("ref"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // Runtime exceptions from the query are swallowed, so a failed query leaves buying
            // disabled with no message.
            mPurchaseHelper.querySkuDetails(moreSkus, "inapp");
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Opens the recharge popup at the bottom of the activity's scroll view, points txtBalance at
     * its label and builds the grid. It then calls loadData, which fills the grid and starts
     * billing. Runtime exceptions during setup are printed and the popup step is abandoned.
     */
    public void launchRechargePage() {

        try {

            final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View menuView = layoutInflater.inflate(R.layout.popup_menu_recharge, null, false);
            final PopupWindow popupWindow = new PopupWindow(menuView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.showAtLocation(getActivity().<View>findViewById(R.id.scroll), Gravity.BOTTOM, 0, 0);
            popupWindow.setAnimationStyle(R.style.animationName);
            // Dismissing the popup by any means, including an outside touch, calls reloadBalance.
            popupWindow.setOnDismissListener(this::reloadBalance);

            // Reassigning the shared label here makes later balance updates target this popup.
            this.txtBalance = menuView.findViewById(R.id.txt_balance);
            this.txtBalance.setText(String.valueOf(GiftManager.getInstance(getActivity()).getCoinAmount()));

            /*Close Button*/
            ImageButton btnMenu = menuView.findViewById(R.id.btn_close);
            btnMenu.setOnClickListener(view -> {

                try {
                    popupWindow.dismiss();
                    reloadBalance();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });

            GridView gridView = menuView.findViewById(R.id.grid_balance);
            rechargeAdapter = new RechargeAdapter(getActivity(), gridView);
            gridView.setAdapter(rechargeAdapter);
            // A tap both selects the product and starts its purchase; there is no separate confirm
            // step.
            gridView.setOnItemClickListener((view, view1, i, l) -> {
                rechargeAdapter.setSelectedItem(i);
                doBuy();
            });

            loadData(true);

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the gift popup for the given post, points txtBalance at its label and attaches a
     * horizontal gift list. loadData(false) then fills giftArray and refreshes that list. Unlike
     * the recharge popup, this popup has no dismiss listener, so reloadBalance runs only from its
     * close button.
     */
    public void launchSelectGift(final Post post) {

        try {

            final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View menuView = layoutInflater.inflate(R.layout.popup_menu_gift, null, false);

            // Stored in a field because the adapter's click handler must dismiss it before opening
            // recharge.
            popupSelectGift = new PopupWindow(menuView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
            popupSelectGift.setOutsideTouchable(true);
            popupSelectGift.setTouchable(true);
            popupSelectGift.setBackgroundDrawable(new BitmapDrawable());
            popupSelectGift.showAtLocation(getActivity().<View>findViewById(R.id.scroll), Gravity.BOTTOM, 0, 0);
            popupSelectGift.setAnimationStyle(R.style.animationName);

            this.txtBalance = menuView.findViewById(R.id.txt_balance);
            this.txtBalance.setText(String.valueOf(GiftManager.getInstance(getActivity()).getCoinAmount()));

            /*Close Button*/
            ImageButton btnMenu = menuView.findViewById(R.id.btn_close);
            btnMenu.setOnClickListener(view -> {

                try {
                    popupSelectGift.dismiss();
                    reloadBalance();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });

            /*Recharge Button*/
            Button btnRecharge = menuView.findViewById(R.id.btnRecharge);
            // Switches popups: this one closes before the recharge popup opens, which then
            // reassigns txtBalance.
            btnRecharge.setOnClickListener(view -> {
                popupSelectGift.dismiss();
                launchRechargePage();
            });

            RecyclerView recyclerView = menuView.findViewById(R.id.layoutGift);
            giftAdataper = new HorizontalAdapter(getActivity(), post);
            LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(horizontalLayoutManagaer);
            recyclerView.setAdapter(giftAdataper);

            loadData(false);

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the coin catalogue from GiftManager: updateVersion when isNeedUpdate is true, loadCoins
     * otherwise. Both callbacks handle the result the same way. A null result opens the retry
     * dialog. Otherwise both arrays are stored, and the recharge grid is filled and billing
     * started, or the gift list is refreshed. If a key is missing, the exception is swallowed with
     * no refresh.
     */
    public final void loadData(final boolean isRecharge) {

        if (GiftManager.getInstance(getActivity()).isNeedUpdate()) {

            GiftManager.getInstance(getActivity()).updateVersion(s -> {

                if (s == null) {
                    noAvailableProduct(isRecharge);
                    return;
                }

                try {

                    // The arrays are assigned in order, so a missing "gifts" key leaves
                    // productArray updated and giftArray unchanged.
                    productArray = s.getJSONArray("iapcodes");
                    giftArray = s.getJSONArray("gifts");

                    if (isRecharge) {
                        rechargeAdapter.setData(productArray);
                        // Billing is started only after the grid has its data, so onPurchaseReady
                        // can attach SKU details to filled rows.
                        requestPurchase();
                    } else {
                        giftAdataper.notifyDataSetChanged();
                    }

                } catch (JSONException ignored) {
                }
            });

        } else {

            GiftManager.getInstance(getActivity()).loadCoins(object -> {

                if (object == null) {
                    noAvailableProduct(isRecharge);
                    return;
                }

                try {
                    productArray = object.getJSONArray("iapcodes");
                    giftArray = object.getJSONArray("gifts");

                    if (isRecharge) {
                        rechargeAdapter.setData(productArray);
                        requestPurchase();

                    } else {
                        giftAdataper.notifyDataSetChanged();
                    }

                } catch (JSONException ignored) {
                }
            });
        }
    }

    /**
     * Shows a no-connection message in the shared MaterialDialog, using the dialog_permission
     * layout with its buttons relabelled. Retry reruns loadData with the same flag, so it returns
     * to the same popup path.
     */
    public final void noAvailableProduct(final boolean isRecharge) {

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.dialog_permission, null);

        String strMsg = getResources().getString(R.string.string_no_connection) + "\n\n";
        strMsg += getResources().getString(R.string.string_no_internet_try_again);
        TextView txtMsg = view.findViewById(R.id.txtMessage);
        txtMsg.setText(strMsg);

        Button btnCancel = view.findViewById(R.id.btnNotNow);
        btnCancel.setText(R.string.string_cancel);
        btnCancel.setOnClickListener(v -> mMaterialDialog.dismiss());

        Button btnRetry = view.findViewById(R.id.btnContinue);
        btnRetry.setText(R.string.string_retry);
        btnRetry.setOnClickListener(v -> {
            mMaterialDialog.dismiss();
            loadData(isRecharge);
        });

        // The dialog's view is replaced on every call, so repeated failures reuse one dialog.
        mMaterialDialog.setView(view);
        mMaterialDialog.show();
    }

    /**
     * Waits one second, fades the view out over one second and removes it from the parent. It sets
     * a new listener on the view's animator, which replaces any listener set by the caller's
     * earlier animate call.
     */
    public final void removeAnimationImage(final RelativeLayout parent, final View aniImage) {

        aniImage.animate()
                .setStartDelay(1000)
                .setDuration(1000)
                .alpha(0.f)
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        parent.removeView(aniImage);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    /**
     * Returns without building billing when PushNotificationUtils.isAvailable is false, so buying
     * stays disabled. Otherwise it creates a new BillingManager on each call. Its callbacks run in
     * this order: onServiceStarted queries the SKUs, onPurchaseReady enables buying, onPurchased
     * consumes, and onBillingError resets the started flag.
     */
    public final void requestPurchase() {

        if (!PushNotificationUtils.isAvailable(getActivity())) {
            return;
        }

        mPurchaseHelper = new BillingManager(getActivity(), new BillingUpdatesListener() {

            @Override
            public void onBillingError(String err) {

                // Clearing the flag stops onDestroy from calling destroy on a helper whose service
                // never started or has failed.
                mPurchaseHelperStarted = false;
                dismissProgress();

                // An empty error string closes the progress dialog without a toast.
                if (!TextUtils.isEmpty(err)) {
                    Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onPurchased(Purchase purchase) {
                consumeItem(purchase);
            }

            @Override
            public void onPurchaseReady(final Map<String, SkuDetails> detailItems) {
                // Enabling buying here, after details exist, keeps doBuy from looking up SKUs that
                // are not loaded.
                isAvailableBuy = true;
                rechargeAdapter.setSku(detailItems);
            }

            @Override
            public void onServiceStarted() {
                // SKU details can be queried only once the service reports it has started.
                mPurchaseHelperStarted = true;
                getProductItems();
            }
        });
    }

    /**
     * The no-argument form makes the dialog cancelable; doBuy uses the non-cancelable form so a
     * purchase in progress cannot be dismissed by back.
     */
    public void showProgress() {
        showProgress(true);
    }

    public void showProgress(boolean cancelable) {

        // Any existing dialog is closed first so only one progress dialog is tracked at a time.
        dismissProgress();

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setMessage(getString(R.string.string_please_wait_));
        mProgressDialog.show();
    }

    /* For FaceBook Interface */
    /* For FaceBook Interface */
    /* For FaceBook Interface */

    public void onClickPostingFacebook() {

        // A token must both exist and be unexpired to count as logged in.
        boolean loggedIn = AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();

        if (loggedIn) {

            // If the share dialog cannot show link content, the tap does nothing.
            if (ShareDialog.canShow(ShareLinkContent.class)) {

                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("https://www.app.example/install"))
                        .build();

                shareDialog.show(linkContent);
            }

        } else {
            // After login the share is not retried here; the user must tap again.
            facebookLogin();
        }
    }

    /**
     * Only forwards to super; neither callbackManager nor the login result is handled in this
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every activity started from this fragment gets the same slide-in-right transition.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * Same transition as startActivity, applied after starting for a result.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * Builds the login callback manager, the share dialog and the retry dialog once per fragment
     * instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // The retry dialog is tied to the host activity, so it needs an attached activity at
        // creation.
        mMaterialDialog = new MaterialDialog(getActivity());
        mMaterialDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * The billing helper is destroyed only if its service started, and the field is always set to
     * null afterwards. The login callback is unregistered from LoginManager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPurchaseHelper != null && mPurchaseHelperStarted) {
            mPurchaseHelper.destroy();
        }
        mPurchaseHelper = null;

        LoginManager.getInstance().unregisterCallback(callbackManager);
    }
}
