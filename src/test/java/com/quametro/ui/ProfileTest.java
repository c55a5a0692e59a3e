/*
 * Drives the profile screen against the replacement servers. Helpers register users through
 * SocialApiTest, post and like photos over a shared Connect, and open ProfileActivityWeLike with
 * the extras its callers pass, waiting until its progress dialog field is null. The tests check
 * that the like tab pages in more posts at its end, that the like tab stays visible when the
 * profile is opened from the popular screen, and that unfollowing a liked post's author from the
 * post's menu keeps the owner followed. Connect acts as whoever signed in last, so the order of
 * signIn calls decides who posts, likes and follows.
 */
package com.quametro.ui;

import static com.quametro.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.SocialApiTest;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** A user's profile: its like tab, its tabs when opened from the popular screen, and unfollowing from its lists. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Each case starts with no user signed in. */
    @Before
    public void freshConnect() {
        // Clearing the static mSharedInstance by reflection stops the next Connect.getInstance
        // from handing back the previous test's object with its signed-in user.
        ReflectionHelpers.setStaticField(Connect.class, "mSharedInstance", null);
    }

    /** The viewer (signed in on connect) opens the owner's profile as PersonActivity, or the popular screen, does. */
    private ProfileActivityWeLike profile(Connect connect, String owner, boolean fromPopular) throws Exception {
        // The owner's user object is fetched through connect while the viewer is signed in, and it
        // is passed along with the id as the callers pass it.
        Intent intent = new Intent(context, ProfileActivityWeLike.class).putExtra("userID", owner)
                .putExtra("user", connect.getUser(owner)).putExtra("fromPopular", fromPopular);
        ProfileActivityWeLike profile = Robolectric.buildActivity(ProfileActivityWeLike.class, intent).setup().get();
        // Waiting for mProgressDialog to be null lets the first load end before the test touches
        // the tabs.
        waitFor(() -> profile.mProgressDialog == null);
        return profile;
    }

    /** Poster posts count photos and liker likes each of them; liker stays signed in. */
    private static void likePhotos(Connect connect, String[] poster, String[] liker, int count) throws Exception {
        List<Post> posts = new ArrayList<>();
        // Photos are posted while signed in as the poster; then the liker signs in and likes them
        // all, and stays signed in on return.
        SocialApiTest.signIn(connect, poster);
        for (int i = 0; i < count; i++) posts.add(connect.postPhoto("Photo " + i, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        SocialApiTest.signIn(connect, liker);
        for (Post p : posts) connect.likePost(p.postID);
    }

    @Test
    public void profileLikeTabLoadsItsNextPageAtItsEnd() throws Exception {
        Connect connect = Connect.getInstance(context);
        String[] owner = SocialApiTest.register();
        likePhotos(connect, SocialApiTest.register(), owner, 16);
        ProfileActivityWeLike profile = profile(connect, owner[0], false);
        profile.m_imgViewTabLike.performClick();
        // Sixteen posts are liked but the first page ends at 15, leaving exactly one post for the
        // next page.
        waitFor(() -> profile.m_viewProfileLike.mArrData.size() == 15);

        // Selecting the last row and forcing a 1080 by 1920 measure and layout makes the list
        // place its rows as on a device, so its end is reached and the wait expects all 16.
        ListView likes = profile.m_likeListView; // scrolled to its last post
        likes.setSelection(likes.getCount() - 1);
        likes.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        likes.layout(0, 0, 1080, 1920);
        waitFor(() -> profile.m_viewProfileLike.mArrData.size() == 16);
    }

    @Test
    public void profileFromPopularKeepsTheLikeTabOnceItLoads() throws Exception {
        Connect connect = Connect.getInstance(context);
        String[] owner = SocialApiTest.register();
        likePhotos(connect, SocialApiTest.register(), owner, 1);
        ProfileActivityWeLike profile = profile(connect, owner[0], true);
        // When opened from the popular screen, the first load shows the post list frame, which is
        // the starting point for the later tab switch.
        assertEquals(View.VISIBLE, profile.m_frmLytPost.getVisibility()); // the first load picks the list tab

        profile.m_imgViewTabLike.performClick();
        waitFor(() -> profile.m_viewProfileLike.mArrData.size() == 1);
        // The like data can arrive before the load's completion runs on the main looper; the sleep
        // followed by idle() lets that completion run before the visibility check.
        Thread.sleep(200); // the load's end follows its posts on the main looper
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, profile.m_frmLytLike.getVisibility());
    }

    @Test
    public void profileUnfollowingALikedPostsAuthorLeavesTheOwnerFollowed() throws Exception {
        Connect connect = Connect.getInstance(context);
        String[] owner = SocialApiTest.register(), author = SocialApiTest.register(), viewer = SocialApiTest.register();
        // The owner likes the author's photo, so the owner's like tab holds a post whose author is
        // someone else.
        likePhotos(connect, author, owner, 1);
        SocialApiTest.signIn(connect, viewer);
        connect.followUser(owner[0]);
        connect.followUser(author[0]);
        ProfileActivityWeLike profile = profile(connect, owner[0], false);
        profile.m_imgViewTabLike.performClick();
        waitFor(() -> profile.m_viewProfileLike.mArrData.size() == 1);

        // Builds the first row straight from the adapter and clicks its report button; the dialog
        // that opens holds the unfollow entry, tagged 1, in its otherAction group.
        profile.m_viewProfileLike.mTimelineAdapter.getView(0, null, profile.m_likeListView)
                .findViewById(R.id.buttonReport).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.otherAction)).findViewWithTag(1).performClick(); // Unfollow
        // The wait ends when the current user's following count reads -1, which the test takes as
        // the sign that the unfollow has been handled.
        waitFor(() -> connect.getCurrentUser().userFollowingCount == -1);
        // A follower count of 1 is the viewer's follow of the owner; together with the button
        // still reading "following", it shows that unfollowing the author left the owner followed.
        assertEquals("1", profile.m_txtViewFollower.getText().toString());
        assertEquals(context.getString(R.string.string_following), profile.m_btnFollow.getText().toString());
    }
}
