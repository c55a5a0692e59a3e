/*
 * Shows a swipeable stack of user cards: an optional welcome card for the signed-in user at
 * position 0, then one card per other user. Each user card starts with the avatar, and the left
 * and right buttons step through that user's image posts, fetched 20 per page by a background task
 * into the static allPosts map keyed by user ID. A second background task reverse-geocodes the
 * user's coordinates to fill in the city, country and distance rows. Holders are recycled, so
 * setUserCard resets the paging state on every bind, and the tasks hold their holder through weak
 * references.
 */
package com.quametro.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.lujun.androidtagview.TagContainerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.carlosmuvi.segmentedprogressbar.SegmentedProgressBar;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.ColorManager;
import com.quametro.manager.PassionManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.MainActivity;
import com.quametro.ui.PersonActivity;
import com.quametro.ui.ViewAvatarActivity;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.StringUtils;
import com.quametro.util.TextViewAwesome;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CardStackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context mContext;
    public Connect mConnect;
    /**
     * User ID whose card gets the "super liked you" banner; it may be null, and then no card gets
     * it.
     */
    public String mSuperlike;
    public ArrayList<WeLikeUser> mCards = new ArrayList<>();
    /**
     * When true, the signed-in user's welcome card is shown at position 0 and uses view type 0.
     */
    public boolean mAddMe = false;

    public OnSkipListener mOnSkipListener;

    public CardStackAdapter(Context context, String superlikeUserID) {
        mContext = context;
        mConnect = Connect.getInstance(context);
        mSuperlike = superlikeUserID;
    }

    public void setSkipListener(OnSkipListener onSkipListener) {
        this.mOnSkipListener = onSkipListener;
    }

    /**
     * Appends the signed-in user to the card list and flags it so getItemViewType treats position
     * 0 as the welcome card. It does not notify the RecyclerView.
     */
    public void addMe() {
        mAddMe = true;
        mCards.add(mConnect.getCurrentUser());
    }

    public boolean isAddedMe() {
        return mAddMe;
    }

    /**
     * Clears the flag and drops the entry at index 0, then redraws the whole list.
     */
    public void notMe() {
        mAddMe = false;
        mCards.remove(0);
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, so a caller that changes it changes the cards without any
     * notify call.
     */
    public ArrayList<WeLikeUser> getUsers() {
        return mCards;
    }

    /**
     * Only users other than the signed-in user who have a non-empty avatar path are added; for
     * example, a batch of five holding the signed-in user and one user with no avatar adds three
     * cards.
     */
    public void addUsers(List<WeLikeUser> users) {
        for (WeLikeUser user : users) {
            if (!mConnect.getCurrentUser().userID.equals(user.userID)) {
                if (!TextUtils.isEmpty(user.userAvatarPath)) {
                    mCards.add(user);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the list without notifying the RecyclerView; the caller has to refresh the view.
     */
    public void clear() {
        mCards.clear();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // View type 0 is the welcome card and any other type is a regular user card, matching
        // getItemViewType.
        if (viewType == 0) {
            view = LayoutInflater.from(mContext).inflate(R.layout.tinder_card_first_view, parent, false);
            return new ViewHolderMe(view);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.tinder_card_view, parent, false);
            return new ViewHolderUser(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0, and only while the welcome card is on, gets type 0; every other
        // position is a user card.
        if (mAddMe) {
            if (position == 0) {
                return 0;
            }
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (getItemViewType(position) == 0) {
            ViewHolderMe me = (ViewHolderMe) holder;
            // The welcome card always shows the signed-in user from Connect, not the entry stored
            // in mCards.
            me.setMyCard(mContext, mConnect.getCurrentUser());
            me.bind(mContext, mOnSkipListener);
        } else {
            // setUserCard has to run before the tasks start, because LoadPostsTask reads the
            // holder's user and page number in its constructor.
            WeLikeUser card = mCards.get(position);
            ViewHolderUser viewHolderUser = (ViewHolderUser) holder;
            // Each bind starts fresh post and location lookups for whichever user the recycled
            // holder now shows.
            viewHolderUser.setUserCard(mContext, card, mSuperlike != null && mSuperlike.equals(card.userID));
            // get all posts
            new LoadPostsTask(viewHolderUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // get country
            new LoadLocationTask(viewHolderUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public int getItemCount() {
        return mCards.size();
    }

    //------------------------------------------------------------------------------------------------

    public static class ViewHolderMe extends RecyclerView.ViewHolder {

        public CircleImageView mProfileImageView;
        public TextView m_txtName;
        public TextView m_txtSkip;

        public ViewHolderMe(View view) {
            super(view);

            mProfileImageView = view.findViewById(R.id.iv_avatar);
            m_txtName = view.findViewById(R.id.tv_name);
            m_txtSkip = view.findViewById(R.id.txtSkip);
        }

        @SuppressLint("ClickableViewAccessibility")
        public void bind(Context context, OnSkipListener onSkipListener) {
            // A touch listener runs for every event of a gesture (down, move, up), so the
            // preference removal and the skip callback run only on the down that starts a tap.
            // Returning false lets the view handle the event as usual.
            m_txtSkip.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("show_explain_make_friends");
                    editor.apply();

                    if (onSkipListener != null) {
                        onSkipListener.onSkipListener();
                    }
                }

                return false;
            });
        }

        @SuppressLint("ClickableViewAccessibility")
        public final void setMyCard(final Context context, final WeLikeUser user) {
            // Uses the avatar bitmap held statically by MainActivity when it is loaded, else a
            // placeholder image.
            Bitmap myAvatar = MainActivity.mMyAvatar;
            if (myAvatar != null) {
                mProfileImageView.setImageBitmap(myAvatar);
            } else {
                mProfileImageView.setImageResource(R.drawable.empty_big_avatar);
            }
            mProfileImageView.setOnClickListener(v -> {
                if (user != null) {
                    Intent intent = new Intent(context, ViewAvatarActivity.class);
                    // The context passed in may not be an Activity, and starting an activity from
                    // such a context needs FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String userAvatarPath = user.userAvatarPath;
                    // A missing avatar path is sent to the viewer as an empty string instead of
                    // null.
                    if (userAvatarPath == null) {
                        userAvatarPath = "";
                    }
                    intent.putExtra("avatar_path", userAvatarPath);
                    intent.putExtra("user_id", user.userID);
                    context.startActivity(intent);
                }
            });

            m_txtName.setText(String.format(context.getString(R.string.string_welcome), StringUtils.firstCapitalName(user.userFullName)));
            // Adds the underline flag to the skip text's existing paint flags, keeping the others.
            m_txtSkip.setPaintFlags(m_txtSkip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

    }

    //------------------------------------------------------------------------------------------------

    public static class ViewHolderUser extends RecyclerView.ViewHolder {

        /**
         * Shows the avatar or the currently selected post image.
         */
        public ImageView mProfileImageView;
        public TextView m_txtName;
        public TextViewAwesome m_txtCountry;
        public TextViewAwesome m_txtDistance;
        public TextView m_txtStatus;
        public TextView m_txtInfo;
        public ButtonAwesome btnProfile;
        public Button btnLeft;
        public Button btnRight;
        public TagContainerLayout tagcontainerLayout;
        public LinearLayout layoutPassions;
        public TextView txtSuperLike;
        public View viewTopGradient;
        /**
         * One segment for the avatar plus one per loaded post; the completed count marks the
         * current position.
         */
        public SegmentedProgressBar segmentedProgressBar;

        public WeLikeUser mUser;
        public Context mContext;
        public Connect mSharedConnect;

        /**
         * Next timeline page to request; reset to 1 whenever the holder is bound to a user.
         */
        public int pageNumber = 1;
        /**
         * Set by LoadPostsTask when the last page came back full (20 posts), meaning another page
         * may exist.
         */
        public boolean loadMore = false;
        /**
         * Index into this user's list in allPosts; -1 means the avatar is shown.
         */
        public int currentPhoto = -1;


        public ViewHolderUser(View view) {
            super(view);

            txtSuperLike = view.findViewById(R.id.txtSuperLike);
            viewTopGradient = view.findViewById(R.id.viewTopGradient);

            mProfileImageView = view.findViewById(R.id.profile_avatar);
            m_txtName = view.findViewById(R.id.tv_name);
            m_txtCountry = view.findViewById(R.id.tv_country);
            m_txtDistance = view.findViewById(R.id.tv_distance);
            m_txtStatus = view.findViewById(R.id.tv_status);
            m_txtInfo = view.findViewById(R.id.tv_info);
            btnProfile = view.findViewById(R.id.btn_profile);
            btnLeft = view.findViewById(R.id.btn_left);
            btnRight = view.findViewById(R.id.btn_right);
            layoutPassions = view.findViewById(R.id.layoutPassions);
            tagcontainerLayout = view.findViewById(R.id.tagcontainerLayout);

            segmentedProgressBar = view.findViewById(R.id.segmented_progressbar);


        }

        /**
         * True when the signed-in user's passion list contains this passion ID; false when there
         * is no signed-in user.
         */
        public boolean matchPassions(String passion) {
            WeLikeUser user = mSharedConnect.getCurrentUser();
            if (user != null) {
                return user.passions.contains(passion);
            }
            return false;
        }

        @SuppressLint("DefaultLocale")
        public final void setUserCard(Context context, WeLikeUser user, boolean superlike) {
            this.mContext = context;
            this.mUser = user;
            // A recycled holder may still carry the previous user's paging state, so it is reset
            // here before anything is shown.
            currentPhoto = -1;
            pageNumber = 1;
            loadMore = false;
            // The progress bar stays hidden until LoadPostsTask stores at least one post for this
            // user.
            segmentedProgressBar.setVisibility(View.GONE);

            mSharedConnect = Connect.getInstance(context);

            if (superlike) {
                viewTopGradient.setVisibility(View.VISIBLE);
                txtSuperLike.setVisibility(View.VISIBLE);
                txtSuperLike.setText(String.format("%s %s", StringUtils.firstCapitalName(mUser.userFullName), mContext.getString(R.string.string_super_liked_you)));
            } else {
                viewTopGradient.setVisibility(View.GONE);
                txtSuperLike.setVisibility(View.GONE);
            }

            segmentedProgressBar.setContainerColor(mContext.getResources().getColor(R.color.segment_bottom));
            segmentedProgressBar.setFillColor(Color.WHITE);

            if (!TextUtils.isEmpty(mUser.userCountry)) {
                // A country code of GG, FB, EM or AP hides the country row just as a missing code
                // does; any other code is turned into a localized country name through Locale.
                if (!mUser.userCountry.equals("GG") && !mUser.userCountry.equals("FB") &&
                        !mUser.userCountry.equals("EM") && !mUser.userCountry.equals("AP")) {
                    m_txtCountry.setVisibility(View.VISIBLE);
                    Locale locale = new Locale("", mUser.userCountry);
                    m_txtCountry.setText(String.format("%s %s", mContext.getString(R.string.fa_home), locale.getDisplayCountry()));
                } else {
                    m_txtCountry.setVisibility(View.GONE);
                }
            } else {
                m_txtCountry.setVisibility(View.GONE);
            }

            showAvatar();

            m_txtName.setText(StringUtils.firstCapitalName(mUser.userFullName));
            if (!TextUtils.isEmpty(mUser.userInfo)) {
                // A status that equals the default "what's up" string, ignoring case, is treated
                // as no status and hidden.
                if (!mUser.userInfo.toLowerCase().equals(mContext.getString(R.string.string_whatsup).toLowerCase())) {
                    m_txtStatus.setText(mUser.userInfo);
                    m_txtStatus.setVisibility(View.VISIBLE);
                } else {
                    m_txtStatus.setVisibility(View.GONE);
                }
            } else {
                m_txtStatus.setVisibility(View.GONE);
            }

            // The posts label is plural only when the count is above 1, so 0 and 1 both use the
            // singular label; for example 3 posts, 10 friends, 2 followers and 5 following gives
            // "posts 3, friends 10, followers 2, following 5" in the localized words.
            m_txtInfo.setText(String.format(Locale.getDefault(), "%s %d, %s %d, %s %d, %s %d",
                    mUser.userPostCount > 1 ? mContext.getString(R.string.string_posts) : mContext.getString(R.string.string_post),
                    mUser.userPostCount,
                    mContext.getString(R.string.string_friends), mUser.userFriendsCount,
                    mContext.getString(R.string.string_followers), mUser.userFollowersCount,
                    mContext.getString(R.string.string_following), mUser.userFollowingCount));

            btnProfile.setOnClickListener(view -> {

                // Any RuntimeException from building or starting the profile activity is
                // swallowed, so a failed launch leaves the card as it is.
                try {
                    Intent intent = new Intent(mContext, PersonActivity.class);
                    intent.putExtra("userID", mUser.userID);
                    intent.putExtra("user", mUser);
                    mContext.startActivity(intent);
                } catch (RuntimeException ignored) {
                }
            });

            // Steps back one image, wrapping from the avatar to the last post; with 3 posts, -1
            // becomes -2 and wraps to 2, and the bar shows 4 segments completed. With no posts
            // loaded, the button does nothing.
            btnLeft.setOnClickListener(view -> {
                ArrayList<Post> posts = allPosts.get(mUser.userID);
                if (posts == null)
                    return;
                if (posts.size() == 0) {
                    return;
                }
                currentPhoto--;
                if (currentPhoto < -1) {
                    currentPhoto = posts.size() - 1;
                }
                if (currentPhoto == -1) {
                    showAvatar();
                    // The avatar counts as the first segment, so currentPhoto + 2 completes
                    // exactly one segment at -1.
                    segmentedProgressBar.setCompletedSegments(currentPhoto + 2);
                } else {
                    updatePhoto();
                    segmentedProgressBar.setCompletedSegments(currentPhoto + 2);
                }

            });

            // Steps forward one image. Past the last post it either fetches the next page, staying
            // on the last photo until that page arrives, or wraps back to the avatar when no more
            // pages are expected.
            btnRight.setOnClickListener(view -> {
                ArrayList<Post> posts = allPosts.get(mUser.userID);
                if (posts == null)
                    return;
                if (posts.size() == 0) {
                    return;
                }
                currentPhoto++;
                if (currentPhoto >= posts.size()) {
                    // Clamped to the last index first, so if a page is being fetched the same
                    // photo stays shown until the new posts are appended.
                    currentPhoto = posts.size() - 1;
                    if (loadMore) {
                        pageNumber++;
                        new LoadPostsTask(ViewHolderUser.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        currentPhoto = -1;
                        showAvatar();
                        // Recomputes the segment count from the posts stored so far before marking
                        // only the avatar segment complete.
                        segmentedProgressBar.setSegmentCount(posts.size() + 1);
                        segmentedProgressBar.setCompletedSegments(currentPhoto + 2);
                    }
                } else {
                    updatePhoto();
                    // Moving forward within the list adds one completed segment; with 3 posts,
                    // going from index 0 to 1 takes the bar from 2 to 3 completed.
                    segmentedProgressBar.incrementCompletedSegments();
                }
            });

            if (mUser.passions != null && mUser.passions.size() != 0) {
                // Looks up each of the user's passion IDs in the passion list supplied by
                // PassionManager and builds the tag names and per-tag colors in two parallel
                // lists.
                PassionManager.getInstance(mContext).loadPassions(passions -> {
                    if (passions != null && passions.length() != 0) {

                        List<int[]> colorList = new ArrayList<>();
                        List<String> tags = new ArrayList<>();

                        // Passion IDs are kept in the user's order; for each one the inner loop
                        // stops at the first entry whose "id" matches.
                        for (String passionID : mUser.passions) {

                            try {
                                for (int i = 0; i < passions.length(); i++) {
                                    JSONObject jsobj = passions.getJSONObject(i);

                                    String id = jsobj.getString("id");
                                    if (passionID.equals(id)) {
                                        String name = jsobj.getString("name");
                                        tags.add(name);
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed entry drops the whole callback, so no tags are set
                                // and the passions row visibility is left unchanged.
                                return;
                            }
                            // When no entry matched, no name was added, and the sizes are still
                            // equal; skipping the color keeps one color array per tag.
                            if (tags.size() == colorList.size()) {
                                continue;
                            }

                            // Each tag gets a four-color array chosen by dark mode and by whether
                            // the signed-in user shares that passion; a shared passion is filled,
                            // with the toolbar color in light mode.
                            if (YabbManager.getInstance().isDarkMode(mContext)) {
                                if (matchPassions(passionID)) {
                                    colorList.add(new int[]{Color.WHITE, Color.GRAY, Color.GRAY, Color.WHITE});
                                } else {
                                    colorList.add(new int[]{Color.TRANSPARENT, Color.WHITE, Color.WHITE, Color.WHITE});
                                }
                            } else {
                                if (matchPassions(passionID)) {
                                    colorList.add(new int[]{ColorManager.getInstance().getSelectedToolbarColor(),
                                            Color.WHITE, Color.WHITE, Color.WHITE});
                                } else {
                                    colorList.add(new int[]{Color.TRANSPARENT, Color.WHITE, Color.WHITE, Color.WHITE});
                                }
                            }
                        }
                        layoutPassions.setVisibility(View.VISIBLE);
                        tagcontainerLayout.setTags(tags, colorList);

                    }
                });
            } else {
                layoutPassions.setVisibility(View.GONE);
            }

        }

        public final void showAvatar() {
            String avatarPath = mUser.userAvatarPath;
            if (StringUtils.isNotEmpty(avatarPath)) {
                String imageUrl;
                if (avatarPath.contains("http://") || avatarPath.contains("https://"))
                    imageUrl = avatarPath;
                else
                    imageUrl = "https://" + avatarPath;

                try {
                    RequestOptions options = new RequestOptions()
                            .skipMemoryCache(false)
                            .dontAnimate()
                            .centerCrop();

                    // Glide failures that surface as RuntimeException are ignored and the previous
                    // image stays.
                    Glide.with(mContext).load(imageUrl).apply(options).into(mProfileImageView);
                } catch (RuntimeException ignored) {
                }
            } else {
                mProfileImageView.setImageBitmap(null);
            }
        }

        /**
         * Shows the post at currentPhoto from this user's entry in allPosts; an index outside the
         * list throws and is swallowed by the catch below, leaving the image as it was.
         */
        public final void updatePhoto() {
            ArrayList<Post> posts = allPosts.get(mUser.userID);
            if (posts == null)
                return;
            if (posts.size() == 0) {
                return;
            }

            try {
                Post post = posts.get(currentPhoto);
                if (post == null)
                    return;
                RequestOptions options = new RequestOptions()
                        .skipMemoryCache(false)
                        .dontAnimate()
                        .centerCrop();


                // Posts with ref type 1 show their web preview image only when its URL contains
                // .png or .jpg; otherwise, like all other types, they show postImagePath.
                if (post.postRefType != 1) {
                    Glide.with(mContext).load(post.postImagePath).apply(options).into(mProfileImageView);
                } else {
                    boolean hasImagePreview = post.webImage.contains(".png") || post.webImage.contains(".jpg");
                    Glide.with(mContext).load(hasImagePreview ? post.webImage : post.postImagePath).apply(options).into(mProfileImageView);
                }
            } catch (RuntimeException ignored) {}
        }
    }

    //------------------------------------------------------------------------------------------------

    public static HashMap<String /* userID */, ArrayList<Post>> allPosts = new HashMap<>();

    /**
     * Fetches one page of a user's timeline off the main thread and appends the image posts to the
     * static allPosts map, which is shared by every holder and adapter and keyed by user ID. The
     * user ID and page are copied at construction, so the result is filed under the right user
     * even if the holder is rebound meanwhile.
     */
    public static class LoadPostsTask extends AsyncTask<Void, Void, ArrayList<Post>> {

        /**
         * Weak, so a pending task does not keep a discarded holder alive; a cleared reference ends
         * the task without work.
         */
        public WeakReference<ViewHolderUser> holderReference;

        private final String userID;
        private final int page;

        public LoadPostsTask(ViewHolderUser holder) {
            holderReference = new WeakReference<>(holder);
            userID = holder.mUser.userID;
            page = holder.pageNumber;
        }

        @Override
        public ArrayList<Post> doInBackground(Void... parameters) {
            ArrayList<Post> postsResults = null;

            ViewHolderUser holder = holderReference.get();
            if (holder == null)
                return postsResults;

            // Users with no posts are not fetched; returning null makes onPostExecute do nothing.
            if (holder.mUser.userPostCount <= 0) {
                return postsResults;
            }

            ArrayList<Post> temp = holder.mSharedConnect.getTimeline(userID, page, 20);
            // A full page of 20 suggests more posts, so the right button will request the next
            // page instead of wrapping to the avatar.
            holder.loadMore = temp.size() >= 20;

            postsResults = new ArrayList<>();
            for (int i = 0; i < temp.size(); i++) {
                Post post = temp.get(i);

                // A grouped post is replaced by its children; each child and each ungrouped post
                // is kept when its ref type is 0 or 2, or when it is type 1 with a non-empty web
                // image. Other types are dropped.
                if (post.postGroupData.size() > 0) {
                    for (int j = 0; j < post.postGroupData.size(); j++) {
                        Post child = post.postGroupData.get(j);
                        // Entries already collected are skipped, as decided by Post.equals, so one
                        // post is not shown twice within this page.
                        if (postsResults.contains(child))
                            continue;
                        switch (child.postRefType) {
                            case 0:
                            case 2:
                                postsResults.add(child);
                                break;
                            case 1:
                                if (child.webImage != null && child.webImage.length() > 0) {
                                    postsResults.add(child);
                                }
                                break;
                        }
                    }
                } else {
                    if (postsResults.contains(post))
                        continue;
                    switch (post.postRefType) {
                        case 0:
                        case 2:
                            postsResults.add(post);
                            break;
                        case 1:
                            if (post.webImage != null && post.webImage.length() > 0) {
                                postsResults.add(post);
                            }
                            break;
                    }
                }
            }

            return postsResults;
        }

        @Override
        public void onPostExecute(ArrayList<Post> posts) {
            ViewHolderUser holder = holderReference.get();
            if (holder == null || posts == null) return;

            try {
                // An empty page is never stored, so it adds no segment and no photo.
                if (posts.size() > 0) {

                    // The list is created on first use and stored in the map, so later pages
                    // append to the same list.
                    ArrayList<Post> postList = allPosts.get(userID);
                    if (postList == null) {
                        postList = new ArrayList<>();
                        allPosts.put(userID, postList);
                    }

                    // The first page replaces what was stored for this user.
                    if (page == 1) {
                        // The first page replaces what was stored for this user, so a rebound card
                        // does not repeat earlier results; pages after it append.
                        postList.clear();
                    }
                    postList.addAll(posts);

                    // The holder may already show another user.
                    if (!userID.equals(holder.mUser.userID)) {
                        return;
                    }

                    // With 5 posts stored the bar gets 6 segments, and completed = currentPhoto +
                    // 2, so 1 while the avatar is shown.
                    holder.segmentedProgressBar.setVisibility(View.VISIBLE);
                    holder.segmentedProgressBar.setSegmentCount(postList.size() + 1);
                    holder.segmentedProgressBar.setCompletedSegments(holder.currentPhoto + 2);
                }
            } catch (RuntimeException ignored) {}

        }
    }

    /**
     * Turns the user's coordinates into a country and region name in the background and writes
     * them, with the distance, into the card.
     */
    public static class LoadLocationTask extends AsyncTask<Void, Void, String[]> {

        public WeakReference<ViewHolderUser> holderReference;

        public LoadLocationTask(ViewHolderUser holder) {
            holderReference = new WeakReference<>(holder);
        }

        @Override
        public String[] doInBackground(Void... voids) {
            ViewHolderUser holder = holderReference.get();
            if (holder == null)
                return null;

            // Coordinates of exactly 0,0 are treated as no location and skip the geocoder.
            if (holder.mUser.latitude == 0. && holder.mUser.longitude == 0.)
                return null;

            // {country, city}; left empty when no address is found
            String[] result = new String[2];
            Geocoder geocoder = new Geocoder(holder.mContext, Locale.getDefault());
            try {
                double lat = holder.mUser.latitude;
                double lng = holder.mUser.longitude;
                // Asks for at most one address; the country and admin-area names from it are
                // returned as {country, city}.
                List<Address> addressList = geocoder.getFromLocation(lat, lng, 1);
                if (addressList != null && addressList.size() > 0) {
                    String tempCountry = addressList.get(0).getCountryName();
                    String tempCity = addressList.get(0).getAdminArea();
                    result[0] = tempCountry;
                    result[1] = tempCity;
                }
                // The array is returned even when no address matched, with both entries null, so
                // onPostExecute still shows the two rows.
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                // A geocoder I/O failure returns null, leaving the country row as setUserCard set
                // it.
                return null;
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onPostExecute(String[] location) {
            ViewHolderUser holder = holderReference.get();
            if (holder == null)
                return;
            try {

                // When the lookup gives no country name the country row is still made visible, but
                // keeps whatever text setUserCard put there.
                if (location != null && location.length == 2) {
                    holder.m_txtCountry.setVisibility(View.VISIBLE);
                    holder.m_txtDistance.setVisibility(View.VISIBLE);

                    String str = holder.mContext.getString(R.string.fa_home) + " ";
                    // The region comes first followed by a comma, giving for example the home
                    // icon, then "Bavaria, Germany".
                    if (!TextUtils.isEmpty(location[1])) // city name
                        str += location[1] + ", ";

                    if (!TextUtils.isEmpty(location[0])) { // country name
                        str += location[0];
                        holder.m_txtCountry.setText(str);

                        double lat = holder.mUser.latitude;
                        double lng = holder.mUser.longitude;
                        // The distance is computed from the card user's coordinates; an empty
                        // result hides the distance row.
                        String distance = StringUtils.getDistance(holder.mContext, lat, lng, true);
                        if (TextUtils.isEmpty(distance)) {
                            holder.m_txtDistance.setVisibility(View.GONE);
                        } else {
                            holder.m_txtDistance.setText(String.format(" %s %s",
                                    holder.mContext.getString(R.string.fa_map_marker), distance));
                        }
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    //------------------------------------------------------------------------------------------------
    public interface OnSkipListener {

        /**
         * Called when the skip text on the welcome card receives a touch down, after the
         * explanation preference has been removed.
         */
        void onSkipListener();
    }

}
