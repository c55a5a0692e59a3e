/*
 * Tests the edit-post screen against the replacement servers. Each test signs in a freshly
 * registered user, posts a photo with a given number of comments through Connect, and opens
 * EditPostDetailActivity with that post. It waits until the adapter has loaded rows before
 * touching the list or the menu. deleteFirstComment lays the list out, taps the first comment's
 * hide control and confirms the dialog. The third test removes the post on the server before
 * saving a caption, so the save request fails.
 */
package com.quametro.ui;

import static com.quametro.authenticator.SignupByPhoneTest.waitFor;
import static com.quametro.connect.SocialApiTest.register;
import static com.quametro.connect.SocialApiTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.ui.fragments.SocialCountsHolder;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The edit-post screen lists the post's comments; one's own can be deleted there. */
@RunWith(RobolectricTestRunner.class)
public class EditPostCommentsTest {
    /**
     * Class rule, so the replacement servers start once and every test in the class shares them.
     */
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Connect singleton bound to the Robolectric application; the helpers use it to create the
     * post and comments the screen later loads.
     */
    private final Connect connect = Connect.getInstance(app);

    @Test
    public void deletesOwnCommentFromTheEditScreen() throws Exception {
        Post post = postWithComments(1);
        EditPostDetailActivity edit = openEdit(post);
        deleteFirstComment(edit);

        // Deletion completes asynchronously, so the test waits for the adapter to empty before
        // asking the server whether any comment remains.
        waitFor(() -> edit.mPostDetailsAdapter.getCount() == 0);
        assertTrue(connect.getComments(post.postID, 0, 1, 10).isEmpty());
    }

    @Test
    public void deletingOneOfMoreCommentsThanAPageCountsDownFromThePostsTotal() throws Exception {
        Post post = postWithComments(25);
        EditPostDetailActivity edit = openEdit(post);
        // With 25 comments the screen first shows 20 rows. Waiting for the full page makes the
        // deletion act on loaded rows.
        waitFor(() -> edit.mPostDetailsAdapter.getCount() == 20);
        deleteFirstComment(edit);

        waitFor(() -> edit.mPostDetailsAdapter.getCount() == 19);
        // The page drops from 20 to 19, while the stored count drops from the post's total of 25
        // to 24, not from the 20 on screen.
        assertEquals(24, SocialCountsHolder.getInstance().getCommentedCount(post.postID));
    }

    @Test
    public void aCaptionTheServerRefusesKeepsTheScreenOpen() throws Exception {
        Post post = postWithComments(1);
        EditPostDetailActivity edit = openEdit(post);
        // With the post already gone, the caption save sent next is refused by the server.
        connect.removePost(post.postID, false); // removed meanwhile, from another device
        edit.mEditTextCaption.setText("Sunset at sea");
        shadowOf(edit).clickMenuItem(R.id.menu_item_save);

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.string_request_was_failed), ShadowToast.getTextOfLatestToast());
        // The failure is reported by a toast, and the activity does not finish.
        assertFalse(edit.isFinishing());
    }

    /** One's own photo post with that many comments, as the feed lists it (with its comment count). */
    private Post postWithComments(int comments) throws Exception {
        // A new account per call, so the post belongs to the signed-in user and its comments are
        // their own.
        signIn(connect, register());
        Post post = connect.postPhoto("Sunset", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The index keeps each comment text distinct.
        for (int i = 0; i < comments; i++) connect.sendComment(post.postID, 0, "Lovely colours " + i);
        // The post is fetched again so it carries the server's data, including the comment count
        // the screen starts from.
        return connect.getPostInfoByID(String.valueOf(post.postID));
    }

    /** A post's more menu → "edit", as SocialFragment opens it. */
    private EditPostDetailActivity openEdit(Post post) throws Exception {
        // The activity reads the post from this extra key.
        Intent intent = new Intent(app, EditPostDetailActivity.class).putExtra("com.quametro.connect.Post", post);
        EditPostDetailActivity edit = Robolectric.buildActivity(EditPostDetailActivity.class, intent).setup().get();
        // Returns only once comments are in the adapter, so callers can act on rows.
        waitFor(() -> edit.mPostDetailsAdapter.getCount() > 0);
        return edit;
    }

    private static void deleteFirstComment(EditPostDetailActivity edit) {
        ListView list = edit.mListViewPostDetail;
        // A ListView has no child views until it is measured and laid out. Without this,
        // getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Header views come first, so the first comment row is at index getHeaderViewsCount().
        // Clicking its hide view opens the confirmation dialog that the next line accepts.
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.relativelayout_hide).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
