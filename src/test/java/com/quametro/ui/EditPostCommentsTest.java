package com.quametro.ui;

import static com.quametro.authenticator.SignupByPhoneTest.waitFor;
import static com.quametro.connect.SocialApiTest.register;
import static com.quametro.connect.SocialApiTest.signIn;
import static org.junit.Assert.assertTrue;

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

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The edit-post screen lists the post's comments; one's own can be deleted there. */
@RunWith(RobolectricTestRunner.class)
public class EditPostCommentsTest {
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    @Test
    public void deletesOwnCommentFromTheEditScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Connect connect = Connect.getInstance(app);
        signIn(connect, register());
        Post post = connect.postPhoto("Sunset", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        connect.sendComment(post.postID, 0, "Lovely colours");

        // A post's more menu → "edit", as SocialFragment opens it.
        Intent intent = new Intent(app, EditPostDetailActivity.class).putExtra("com.quametro.connect.Post", post);
        EditPostDetailActivity edit = Robolectric.buildActivity(EditPostDetailActivity.class, intent).setup().get();
        waitFor(() -> edit.mPostDetailsAdapter.getCount() == 1);
        ListView list = edit.mListViewPostDetail;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.relativelayout_hide).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> edit.mPostDetailsAdapter.getCount() == 0);
        assertTrue(connect.getComments(post.postID, 0, 1, 10).isEmpty());
    }
}
