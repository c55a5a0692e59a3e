/*
 * Drives the social page under Robolectric against the replacement servers. Users are registered
 * and named with the profile command. A user is signed in both in the User singleton and in
 * Connect, and MainActivity is opened on page 3 to reach the SocialFragment. Each screen that a
 * click starts is read from the starting activity's shadow and built by hand with
 * Robolectric.buildActivity. Its result is handed back with receiveResult, because Robolectric
 * does not pass results between activities. Posts are looked up in the friend feed by title and
 * waited for with waitFor, since loading and sending finish asynchronously.
 */
package com.quametro.ui.fragments;

import static com.quametro.ReplacementServers.post;
import static com.quametro.ui.fragments.ChatsPageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quametro.R;
import com.quametro.ReplacementServers;
import com.quametro.api.User;
import com.quametro.api.YabbEncryptor;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.SocialApiTest;
import com.quametro.gpuimage.GPUImageEditActivity;
import com.quametro.ui.CropActivity;
import com.quametro.ui.LikesActivity;
import com.quametro.ui.MainActivity;
import com.quametro.ui.NewPostPhotoActivity;
import com.quametro.ui.NewPostVideoActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

/** The social page's posts: who liked a post, and photo and video posts sent from their screens. */
@RunWith(RobolectricTestRunner.class)
public class SocialPostsTest {
    /**
     * A class rule must be static; the one ReplacementServers instance serves every test here, and
     * the static post import goes through it.
     */
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();

    private final Application app = RuntimeEnvironment.getApplication();

    /** A new user with a name (the profile's nickname); returns {id, pass}. */
    private static String[] user(String name) throws Exception {
        String[] u = SocialApiTest.register();
        // The X-Model header carries the same "0a1b" that openSocial sets as the udid, so the
        // profile request and the later session describe the same device.
        post("cmd=profile&json=1&phone=" + u[0] + "&nickname=" + name,
                "X-Powered-By", YabbEncryptor.encrypt(u[1]), "X-Model", YabbEncryptor.encrypt("0a1b"));
        return u;
    }

    /** The main screen's social page, for the user as sign-up leaves them. */
    private SocialFragment openSocial(String[] me) {
        // The User singleton is filled before MainActivity is built, together with the
        // noneed_login extra, so the activity starts already signed in as this user.
        User user = User.get();
        user.setId(me[0]);
        user.setPhone(me[0]);
        user.setPass(me[1]);
        user.setPin("0");
        user.setUdid("0a1b");
        SocialApiTest.signIn(Connect.getInstance(app), me);
        Intent intent = new Intent(app, MainActivity.class).putExtra("noneed_login", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Index 3 is the social page. The looper is idled before the adapter is read at the same
        // index, so pending main-thread work has run first; both indices must change together.
        main.mViewPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        return (SocialFragment) main.mViewPagerAdapter.getFragmentAtIndex(3);
    }

    /**
     * Writes a solid blue PNG of the given size to the cache dir, replacing any file with the same
     * name. The size matters: a 40x30 picture cropped 1:1 comes back 30x30.
     */
    private File photo(String name, int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Post posted(SocialFragment social, String title) {
        // Returns the first feed post with that exact title, or null while it has not loaded yet;
        // waitFor polls on this null.
        for (Post p : social.mViewFriend.mPosts) if (title.equals(p.postTitle)) return p;
        return null;
    }

    @Test
    public void likersListShowsWhoLikedThePost() throws Exception {
        String[] alice = user("alice"), bob = user("bob");
        Connect connect = Connect.getInstance(app);
        SocialApiTest.signIn(connect, alice);
        Post post = connect.postPhoto("Harbour", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The same Connect instance is signed in again as bob, so the like comes from bob and not
        // from the author.
        SocialApiTest.signIn(connect, bob);
        connect.likePost(post.postID);

        // openSocial signs alice back in, so the feed is the author's.
        SocialFragment social = openSocial(alice);
        waitFor(() -> posted(social, "Harbour") != null);
        ViewSocialFriend feed = social.mViewFriend;
        // Clearing first makes sure the next started activity is the one the like-count click
        // opens.
        shadowOf(social.getActivity()).clearNextStartedActivities();
        // With a null convertView the adapter inflates a fresh row, and the row index comes from
        // mPosts, so the click goes to the Harbour post's own row.
        feed.mTimelineAdapter.getView(feed.mPosts.indexOf(posted(social, "Harbour")), null, feed.mListViewTimeline)
                .findViewById(R.id.likeCount).performClick();

        Intent likers = shadowOf(social.getActivity()).getNextStartedActivity();
        LikesActivity screen = Robolectric.buildActivity(LikesActivity.class, likers).setup().get();
        waitFor(() -> screen.mLikesAdapter.getCount() == 1);
        TextView name = screen.mLikesAdapter.getView(0, null, screen.mListViewLikes).findViewById(R.id.text_item_friends);
        // The nickname was registered as bob; the list is expected to show it as Bob.
        assertEquals("Bob", name.getText().toString());
    }

    @Test
    public void photoCroppedInTheEditorIsPostedWithTheSendButton() throws Exception {
        SocialFragment social = openSocial(user("carol"));
        Activity main = social.getActivity();
        shadowOf(main).clearNextStartedActivities();
        social.btnPlus.performClick();
        social.btnImage.performClick();
        // The intent is kept so the new-post screen's result can be sent back to main at the end
        // of the test.
        IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        NewPostPhotoActivity screen = Robolectric.buildActivity(NewPostPhotoActivity.class, opened.intent).setup().get();

        // One photo from the library goes to the editor, which crops it square and sends it back.
        screen.mImageViewChoosePhoto.performClick();
        // all_path carries one path, as the picker would return it for a single choice.
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("all_path", new String[] {photo("picked.png", 40, 30).getPath()}));
        IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        GPUImageEditActivity editor = Robolectric.buildActivity(GPUImageEditActivity.class, edit.intent).setup().get();
        // Crop becomes enabled only once the editor is ready, so clicking earlier could do
        // nothing.
        waitFor(() -> editor.mBtnCrop.isEnabled());
        editor.mBtnCrop.performClick();
        // The editor starts the crop screen asynchronously, so the test waits until it is queued.
        waitFor(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.btnRatio).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.otherAction)).findViewWithTag(1).performClick(); // 1:1
        // Crop is clicked again on each poll until the cropper finishes, because a click before it
        // is ready does not end it.
        waitFor(() -> {
            cropper.findViewById(R.id.btnCrop).performClick();
            return cropper.isFinishing();
        });
        // The cropper's result is relayed to the editor by hand, and later the editor's result to
        // the screen, with the request intents kept from the launch.
        shadowOf(editor).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        shadowOf(editor).clickMenuItem(1);
        waitFor(editor::isFinishing);
        shadowOf(screen).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        screen.mEditTextPost.setText("Square sunset");
        screen.findViewById(R.id.ID_BTN_SEND).performClick();
        waitFor(screen::isFinishing);
        shadowOf(main).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> posted(social, "Square sunset") != null);
        // The picked image is 40x30, and a 1:1 crop keeps the shorter side, so both sides come out
        // 30.
        assertEquals(30, posted(social, "Square sunset").postWidth);
        assertEquals(30, posted(social, "Square sunset").postHeight);
    }

    @Test
    public void twoPhotosAddedOneAfterTheOtherAreBothPosted() throws Exception {
        SocialFragment social = openSocial(user("erin"));
        Activity main = social.getActivity();
        shadowOf(main).clearNextStartedActivities();
        social.btnPlus.performClick();
        social.btnImage.performClick();
        IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        NewPostPhotoActivity screen = Robolectric.buildActivity(NewPostPhotoActivity.class, opened.intent).setup().get();

        // Each photo is picked from the library on its own; the editor hands it back as it is.
        for (String name : new String[] {"boat1.png", "boat2.png"}) {
            // Each picture gets its own file, so the two picks have different paths.
            String path = photo(name, 40, 30).getPath();
            screen.mImageViewChoosePhoto.performClick();
            IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] {path}));
            IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
            // The editor is not built here; its result is given directly, with the path unchanged
            // and "Two boats" as the comment, which becomes the title the feed is searched for.
            shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_OK,
                    new Intent().putExtra("RESULT_EDIT_IMAGE", path).putExtra("RESULT_COMMENT", "Two boats"));
        }

        screen.findViewById(R.id.ID_BTN_SEND).performClick();
        waitFor(screen::isFinishing);
        shadowOf(main).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(() -> posted(social, "Two boats") != null);
        // Both picks end up in one post as two group entries, not as two posts.
        assertEquals(2, posted(social, "Two boats").postGroupData.size());
    }

    @Test
    public void videoPostIsSentWithTheSendButton() throws Exception {
        SocialFragment social = openSocial(user("dan"));
        Activity main = social.getActivity();
        shadowOf(main).clearNextStartedActivities();
        social.btnPlus.performClick();
        social.btnVideo.performClick();
        IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        NewPostVideoActivity screen = Robolectric.buildActivity(NewPostVideoActivity.class, opened.intent).setup().get();

        File video = new File(app.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The file holds 2048 zero bytes and no real video; the metadata the screen needs
            // comes from the shadow retriever registered for this path.
            out.write(new byte[2048]);
        }
        // A bitrate of 1500000 is registered for the clip's exact path, so a retriever opened on
        // that path reads it.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "1500000");
        screen.mImageViewChoosePhoto.performClick();
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] {video.getPath()}));
        // The editor hands the clip back with the text typed there.
        IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_EDIT_VIDEO", video.getPath()).putExtra("RESULT_COMMENT", "Waves"));

        screen.findViewById(R.id.ID_BTN_SEND).performClick();
        // The result code is checked right after the click without waiting, so a RESULT_OK result
        // is expected to be set during the click itself.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // No assert follows: the test relies on waitFor seeing the Waves post in the feed.
        waitFor(() -> posted(social, "Waves") != null);
    }
}
