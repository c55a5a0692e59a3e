/*
 * Reads every activity declared in the app manifest, runs one parameterized case per name, and
 * checks that each screen can be built and reaches onResume without finishing. Before each launch,
 * prepare matches the simple class name and fills the intent with extras from the app's own
 * callers. Where a screen needs them, it also seeds chats, media rows, cache files, a fake media
 * store or a signed-in user. All helpers share the Context and the fixed ids FRIEND and ME.
 * Connect's shared instance is cleared before each case, so only cases that call signIn have a
 * user. WakeupActivity is the one screen expected to finish during setup.
 */
package com.quametro.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.quametro.MediaStorage;
import com.quametro.ReplacementServers;
import com.quametro.R;
import com.quametro.api.data.OutgoingMedia;
import com.quametro.api.domain.BadgeItem;
import com.quametro.api.domain.Chat;
import com.quametro.api.domain.ConversationMessage;
import com.quametro.api.domain.Gif;
import com.quametro.api.domain.StickerPack;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.WeLikeUser;
import com.quametro.pick.utils.MediaStoreData;
import com.quametro.providers.ChatProviderManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.YabbVOIPService;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** Every screen the manifest declares opens, with the extras its callers put, and reaches onResume. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The class rule keeps the replacement servers up for every parameterized case, so screens
     * that make requests during setup get answers.
     */
    @ClassRule
    public static final ReplacementServers servers = new ReplacementServers();


    /**
     * The {0} pattern names each case after its activity's full class name in test reports.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> activities() throws Exception {
        // The manifest is opened by a path relative to the working directory, so the tests must
        // run from the module's own directory.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        List<Object[]> names = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            // The factory is not namespace-aware by default, so getAttribute matches the literal
            // qualified name android:name.
            String name = ((Element) nodes.item(i)).getAttribute("android:name");
            // Only names that start with a dot are turned into full names by prefixing
            // com.quametro, so ".ui.ChatActivity" becomes "com.quametro.ui.ChatActivity".
            // Activities declared with a full name are not tested.
            if (name.startsWith(".")) names.add(new Object[] {"com.quametro" + name});
        }
        return names;
    }

    private static final String FRIEND = "4915100000001";
    private static final String ME = "4915100000009";
    /**
     * This one media object fills all four sizes of the single trending result built for
     * SendGifActivity.
     */
    private static final String GIF = "{\"url\":\"https://localhost/g1.gif\",\"preview\":\"https://localhost/g1.png\","
            + "\"size\":\"2048\",\"dims\":[\"120\",\"90\"]}";
    private static final String GROUP = "team@conference.chat.example";
    /**
     * The %s in the post JSON is filled with an owner id by post(), so the same post can belong to
     * the friend or to the signed-in user.
     */
    private static final String POST = "{\"postID\":7,\"postRefType\":0,\"postTitle\":\"At the lake #summer\","
            + "\"postImagePath\":\"https://localhost/p/7.jpg\",\"postWidth\":640,\"postHeight\":480,"
            + "\"postUser\":{\"userID\":\"%s\",\"userFullName\":\"Ann Lee\",\"userUsername\":\"ann\"},"
            + "\"postLikesCount\":2,\"postCommentsCount\":1}";

    private final String name;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The runner builds one instance per row that activities() returns, passing the full activity
     * name.
     */
    public ScreensTest(String name) {
        this.name = name;
    }

    /** Each screen starts with no user signed in, as after a fresh install. */
    @Before
    public void freshConnect() {
        // Resetting the static instance keeps one case's signIn from leaking into the next case's
        // screen.
        ReflectionHelpers.setStaticField(Connect.class, "mSharedInstance", null);
    }

    /** The extras (and the rows and files behind them) that the app's own callers give each screen. */
    private void prepare(Intent intent) throws Exception {
        // The switch keys on the text after the last dot, so two activities with the same simple
        // name would get the same extras. Names with no case fall to default and open with an
        // intent that only names their class.
        switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "GPUImageEditActivity": // ChatActivity's avatar crop
                // file() writes a real PNG into the cache directory and returns its path, so the
                // editor gets an image that decodes.
                intent.setAction("Photo").putExtra("isAvatarMode", true).putExtra("imageUri", file("photo.png", true));
                break;
            case "GPUMovieTrimActivity": // GPUImageEditActivity's trim button
                // For non-image files, file() writes 1024 zero bytes, so the screen gets the path
                // of an existing file.
                intent.putExtra("REQUEST_EDIT_VIDEO", file("clip.mp4", false)).putExtra("RESULT_IS_VIDEO", true);
                break;
            case "FullImagePickerActivity": // ImageGalleryFragment, long touch on a thumbnail of the device's gallery
                gallery(file("DCIM.png", true));
                // An empty data list with current set to 0 is passed, so the picker finds its
                // photo through the registered media store.
                intent.putParcelableArrayListExtra("data", new ArrayList<MediaStoreData>())
                        .putExtra("current", 0).putExtra("isVideo", false).putExtra("bucketName", "Camera");
                break;
            case "CallActivity": // ChatActivity's call button; MainActivity starts the VoIP service before any call
                // Only create() runs on the service; it is not started with an intent.
                Robolectric.buildService(YabbVOIPService.class).create();
                intent.putExtra("phone", FRIEND).putExtra("username", "Ann Lee")
                        .putExtra("incoming", false).putExtra("videocall", false);
                break;
            case "ChatActivity": // ChatsFragment, a tap on a chat row
                // The chat row is written through ChatProviderManager before launch, so the chat
                // the intent names exists.
                chat(FRIEND, true);
                intent.putExtra("chat-id", FRIEND).putExtra("keyboard", true);
                break;
            case "ChatNotifySettingActivity": // ChatsFragment's notify item
                chat(FRIEND, true);
                intent.putExtra("chatid", FRIEND);
                break;
            case "ChatSettingsActivity": // ChatsFragment's info item on a group chat
                chat(GROUP, false);
                intent.putExtra("chatid", GROUP);
                break;
            case "ViewAllMediaActivity": // ChatActivity's media gallery
                chat(FRIEND, true);
                intent.putExtra("chat-id", FRIEND);
                break;
            case "ViewMediaActivity": // MessageAdapter, a tap on a photo message
                chat(FRIEND, true);
                // The media is stored under m1, and an outgoing media row for the same id is
                // added, so both the message id and the key extra point at stored data.
                MediaStorage.getInstance().copyMedia("m1", file("sent.jpg", true));
                ChatProviderManager.addOutgoingMedia(context.getContentResolver(), new OutgoingMedia(FRIEND, 1, "m1",
                        null, null, "m1.jpg", 1024, "lake", 64, 48));
                intent.putExtra("message-id", "m1").putExtra("chat-id", FRIEND).putExtra("key", "m1");
                break;
            case "CommentsActivity": // MainActivity's comment notification
                signIn();
                // The post extras here use Post's full class name as the key; comment_id is a
                // long, 3.
                intent.putExtra("comment_id", 3L).putExtra(Post.class.getName(), post(FRIEND));
                break;
            case "EditPostDetailActivity": // SocialFragment's edit item, on the user's own post
                signIn();
                intent.putExtra(Post.class.getName(), post(ME));
                break;
            case "FullScreenActivity": // PostListItem, a tap on a photo post
                signIn();
                intent.putExtra(Post.class.getName(), post(FRIEND)).putExtra("posts", new ArrayList<Post>());
                break;
            case "PostListWithHashtagActivity": // PostListItem, a tap on a hashtag
                intent.putExtra("hashtag", "summer");
                break;
            case "VideoPlayerActivity": // PostListItem, a tap on a video post
                intent.putExtra("video_path", file("post.mp4", false)).putExtra("thumb_path", file("post.png", true));
                break;
            case "DocumentPreviewActivity": // MessageAdapter, a tap on a received file kept on the device
                intent.putExtra("messageId", "m2").putExtra("fileName", "report.pdf")
                        .putExtra("comment", "minutes").putExtra("fileUrl", file("report.pdf", false));
                break;
            case "DonorsActivity": // ReceiveGiftActivity, a tap on a gift with donors
                intent.putExtra("Donors", "[{\"giftCount\":2,\"user\":{\"userID\":\"" + FRIEND
                        + "\",\"userFullName\":\"Ann Lee\"}}]");
                break;
            case "StickerPackDetailActivity": // StickerPackListFragment, a tap on a paid pack
                intent.putExtra("sticker_pack", new StickerPack(new JSONObject("{\"sticker_pack_id\":\"p1\","
                        + "\"sticker_pack_name\":\"Cats\",\"sticker_pack_iapref\":\"cats\",\"sticker_pack_price\":\"0.99\","
                        + "\"stickers\":[{\"sticker_id\":\"s1\",\"sticker_name\":\"cat\",\"sticker_key\":\"k1\"}]}")));
                break;
            case "ViewAvatarActivity": // ProfileActivity, a tap on the user's avatar
                intent.putExtra("user_id", FRIEND).putExtra("avatar", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
                break;
            case "WebViewActivity": // MainActivity, a link post
                intent.putExtra(WebViewActivity.KEY_WEBURL, "https://localhost/about");
                break;
            case "YoutubeDialogActivity": // ChatActivity, a tap on a YouTube message
                intent.putExtra("video_id", "dQw4w9WgXcQ");
                break;
            case "GPUImageStickerActivity": // GPUImageEditActivity's sticker and text buttons on a photo
            case "GPUImageTextActivity":
                intent.putExtra("RESULT_IS_VIDEO", false).putExtra("RESULT_EDIT_IMAGE", file("edit.png", true));
                break;
            case "CheckYoutubeActivity": // SendYoutubeActivity, a chosen search result
                intent.putExtra("video_id", "dQw4w9WgXcQ").putExtra("video_title", "Song");
                break;
            case "ContactDetailActvity": // ContactsActivity, a tap on a contact
                intent.putExtra("contactId", 1).putExtra("name", "Ann Lee");
                break;
            case "ContactDetails": // ContactsFragment, a tap on a contact
                intent.putExtra("contact-id", 1).putExtra("name", "Ann Lee");
                break;
            case "FollowersActivity": // MyProfileActivity's counters
            case "FollowingActivity":
            case "FriendsActivity":
                signIn();
                // The three counter screens share one case: the signed-in user's own id, with a
                // count of 3.
                intent.putExtra("userID", ME).putExtra("userName", "My").putExtra("userCount", 3);
                break;
            case "LikesActivity": // PostListItem's likes and gifts counters
            case "ReceiveGiftActivity":
                intent.putExtra("postID", 7);
                break;
            case "MyProfileActivity": // PostListItem, a tap on the user's own name
            case "SubscriptionActivity": // reads the signed-in user
                signIn();
                intent.putExtra("userID", ME);
                break;
            case "ProfileActivity": // MainActivity's profile item
                signIn();
                intent.putExtra("from_register", "no").putExtra("loginType", 11).putExtra("phone", ME);
                break;
            case "EditProfileActivity": // DiscoverFragment's edit button
                signIn();
                intent.putExtra("userID", ME);
                break;
            case "ProfileActivityWeLike": // MyProfileActivity's posts counter
                signIn();
                // getCurrentUser returns the user that signIn just handed to Connect, so the extra
                // and the signed-in user agree.
                intent.putExtra("userID", ME).putExtra("user", Connect.getInstance(context).getCurrentUser());
                break;
            case "PersonActivity": // ChatActivity, a tap on the friend's name
                signIn();
                intent.putExtra("userID", FRIEND);
                break;
            case "PersonGreetingActivity": // PersonActivity's greeting button
                intent.putExtra("phone", FRIEND).putExtra("username", "Ann Lee");
                break;
            case "BroadcastMessageActivity": // SocialFragment's share item
                signIn();
                intent.putExtra("post-to-share", post(FRIEND));
                break;
            case "ForwardActivity": // ViewMediaActivity's forward item on a photo
                intent.putExtra("messageType", 1).putExtra("mediaPath", file("m1.png", true))
                        .putExtra("mediaComment", "lake").putExtra("mediaWidth", 64).putExtra("mediaHeight", 48);
                break;
            case "BadgePopupActivity": // MainActivity, a badge earned
                intent.putExtra("new_badge", new BadgeItem(new JSONObject("{\"levelid\":2,\"levelok\":1,"
                        + "\"leveltitle\":\"Talker\",\"leveldesc\":\"100 messages\",\"levelimg\":\"\",\"levelcomment\":\"\"}")));
                break;
            case "QuickReplyActivity": // FcmNotificationService, a pushed message while the app is closed
                chat(FRIEND, true);
                intent.putExtra("userid", FRIEND).putExtra("chatid", FRIEND).putExtra("message", "see you at 8");
                break;
            case "ShareAvtivity": // Enter, passing on another app's shared link
                intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://localhost/news/1");
                break;
            case "SharePreviewActivity": // ShareAvtivity's post button
                intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://localhost/news/1")
                        .putExtra("shareToSocial", true);
                break;
            case "ImageFolderPickerActivity": // the chat's gallery button, storage access granted
            case "ImagePickerActivity": // ImageFolderGalleryFragment opening the "All" folder
                // Storage read access is granted before launch so the picker does not stop at a
                // permission request, and the fake gallery answers its query.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
                gallery(file("DCIM.png", true));
                intent.setAction("yabb.ACTION_MULTIPLE_PICK").putExtra("isVideo", false).putExtra("isSocial", false)
                        .putExtra("bucketName", context.getString(R.string.string_all));
                break;
            case "ContactPreviewActivity": // MessageAdapter, a tap on a received contact, contacts access granted
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS);
                // The contact arrives as XML with one phone item of type 2, whose number is FRIEND
                // with a plus prefix, and one email item.
                intent.putExtra("contact_creatable", true).putExtra("xml_data", "<contact_info><name>Ann Lee</name>"
                        + "<phone_number><item type=\"2\" number=\"+" + FRIEND + "\"/></phone_number>"
                        + "<email><item address=\"ann@localhost\"/></email></contact_info>");
                break;
            case "CropActivity": // GPUImageEditActivity's crop button
                intent.putExtra("REQUEST_CROP_IMAGE", file("edit.png", true));
                break;
            case "SendGifActivity": // GifActivity, a tap on a trending GIF
                // The selection is set in GifActivity's static field instead of the intent, so it
                // stays set for any later case in the same process.
                GifActivity.mSelectedGifMedia = new Gif(new JSONObject("{\"next\":\"2\",\"results\":[{\"id\":\"g1\","
                        + "\"media\":[{\"gif\":" + GIF + ",\"mediumgif\":" + GIF + ",\"tinygif\":" + GIF
                        + ",\"nanogif\":" + GIF + "}]}]}")).results.get(0);
                break;
            case "ViewWhisperActivity": // MessageAdapter, a tap on a received whisper photo
                ConversationMessage whisper = new ConversationMessage();
                whisper.userid = FRIEND;
                whisper.chatid = FRIEND;
                whisper.messageid = "w1";
                whisper.mtype = 1;
                whisper.timeout = 10;
                whisper.mediaurl = "https://localhost/stickers/1/image.jpg";
                whisper.date = System.currentTimeMillis();
                // The whisper row, with mtype 1 and a timeout of 10, is written to the provider
                // before launch, so the screen can look it up by the id w1 in the intent.
                ChatProviderManager.addConversationMessages(context.getContentResolver(), new ConversationMessage[] {whisper}, null);
                intent.putExtra("messageId", "w1");
                break;
            default:
        }
    }

    private void chat(String id, boolean isPrivate) {
        // A private chat keeps a null name and a group chat is named "Team"; both list FRIEND as
        // their only phone.
        Chat chat = new Chat();
        chat.data.chatid = id;
        chat.data.isPrivate = isPrivate;
        chat.data.name = isPrivate ? null : "Team";
        chat.data.phones = new String[] {FRIEND};
        ChatProviderManager.updateChats(context.getContentResolver(), chat);
    }

    /** The user signed in as AuthenticatorActivity leaves it: saved on disk and handed to Connect. */
    private void signIn() throws Exception {
        // The user is both saved on disk and set on Connect, so screens that read either source
        // see ME.
        WeLikeUser me = new WeLikeUser(new JSONObject("{\"userID\":\"" + ME + "\",\"userFullName\":\"Bo Ray\"}"));
        me.saveOnDisk(context);
        Connect.getInstance(context).setUser(me);
    }

    /** The device's media store holding one photo, as the system's provider would answer the gallery. */
    private static void gallery(String path) {
        // Registers a provider for the media store authority with the shadow content resolver, so
        // gallery queries reach this provider and get back one photo row.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                Map<String, Object> photo = new HashMap<>();
                photo.put(MediaStore.MediaColumns._ID, 1L);
                photo.put(MediaStore.MediaColumns.DATA, path);
                photo.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                photo.put(MediaStore.MediaColumns.DATE_MODIFIED, 1700000000L);
                photo.put(MediaStore.MediaColumns.SIZE, 1024L);
                photo.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                photo.put(MediaStore.Images.ImageColumns.BUCKET_ID, 7);
                photo.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Camera");
                // The cursor has exactly the requested columns and a single row. A requested
                // column missing from the map gets null; for example, a projection of _ID and DATA
                // yields 1 and the path.
                MatrixCursor c = new MatrixCursor(projection);
                MatrixCursor.RowBuilder row = c.newRow();
                for (String column : projection) row.add(photo.get(column));
                return c;
            }
            // The remaining operations return null or zero, so no insert, delete or update takes
            // effect.
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    private static Post post(String owner) throws Exception {
        // String.format puts the owner id into POST's %s before the JSON is parsed.
        return new Post(new JSONObject(String.format(POST, owner)));
    }

    private String file(String fileName, boolean image) throws Exception {
        // Files go into the app's cache directory under fixed names, so cases that use the same
        // name overwrite the same file.
        File f = new File(context.getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Names ending in .png get PNG and all others get JPEG, at quality 100, from a 64 by
            // 48 bitmap.
            if (image) Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(fileName.endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            else out.write(new byte[1024]);
        }
        return f.getPath();
    }

    @Test
    public void opens() throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Intent intent = new Intent(context, cls);
        // The extras must be in place before buildActivity, because the controller launches with
        // this intent.
        prepare(intent);
        // setup() drives the activity through create, start, post-create, resume and visible in
        // one call.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        if (name.endsWith(".WakeupActivity")) {
            // Turns the screen on and closes straight away, by design.
            assertTrue(name + " did not finish", activity.isFinishing());
            return;
        }
        // isResumed is read through reflection; the assert also requires that the activity is not
        // finishing, and the failure message says whether it was.
        boolean resumed = ReflectionHelpers.callInstanceMethod(activity, "isResumed");
        assertTrue(name + " did not resume" + (activity.isFinishing() ? " (finishing)" : ""), resumed && !activity.isFinishing());
    }
}
