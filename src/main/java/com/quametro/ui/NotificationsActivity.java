/*
 * Shows the user's notifications, first from the locally saved copy and then from a
 * NotificationsLoader whose result replaces that list in place. Row taps branch on the
 * notification's objectType, often loading a profile or post behind the shared progress dialog
 * before opening another screen. Adapter callbacks handle avatar, name and hashtag taps and hiding
 * rows. When a row is hidden it leaves the local store and list at once, while a static AsyncTask
 * sends the removal to the server and ignores its answer. Leaving by back or up stores the first
 * notification's id, zeroes the unread count and sends a local broadcast.
 */
package com.quametro.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.domain.Notification;
import com.quametro.connect.Connect;
import com.quametro.connect.Post;
import com.quametro.connect.WeLikeUser;
import com.quametro.loaders.NotificationsLoader;
import com.quametro.loaders.PostDetailLoader;
import com.quametro.loaders.ProfileLoader;
import com.quametro.manager.NotificationManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.adapters.NotificationListAdapter;
import com.quametro.ui.views.CustomActionSheet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class NotificationsActivity extends CommonActionBarActivity {
    /**
     * This is the exact list object handed to the adapter in initUI. After that it is changed only
     * in place (clear, addAll, remove), so the adapter keeps seeing current data. The empty list
     * here is replaced by the saved notifications in initData, before the adapter exists.
     */
    public ArrayList<Notification> mNotifications = new ArrayList<>();
    public NotificationListAdapter mNotificationListAdapter;
    /**
     * One dialog is shared by every tap that loads a profile or post. It stays null until initUI
     * creates it, and each load callback dismisses it.
     */
    public ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        // initData must run first. It swaps in the saved list that initUI hands to the adapter,
        // and it starts the loader whose finish callback uses the adapter that initUI assigns.
        initData();
        initUI();
    }

    public final void initData() {
        // Saved notifications are shown at once while the network load runs.
        mNotifications = NotificationManager.getInstance(this).loadSavedNotifications();

        NotificationsLoader notificationsLoader = new NotificationsLoader(this);
        notificationsLoader.setListenerLoadFinished(mLoadFinishedLinstener);
        notificationsLoader.execute();
    }

    public final void initUI() {
        final androidx.appcompat.app.ActionBar abar = getSupportActionBar();
        if (abar != null) {
            abar.setDisplayHomeAsUpEnabled(true);
            abar.setDisplayShowCustomEnabled(true);
            abar.setCustomView(R.layout.actionbar_custom);
            // The title comes from a string resource, upper-cased with the default locale, and the
            // span view is made visible.
            View customView = abar.getCustomView();
            ((TextView) customView.findViewById(R.id.txtTitle))
                    .setText(getString(R.string.string_notifications).toUpperCase());
            ((Space) customView.findViewById(R.id.span)).setVisibility(View.VISIBLE);
        }

        mNotificationListAdapter = new NotificationListAdapter(this, mNotifications);
        mNotificationListAdapter.listener = mNotificationListAdapterListener;

        ListView listView = (ListView) findViewById(R.id.listview_notification);
        listView.setAdapter(mNotificationListAdapter);
        // Single mode lets only one row be swiped open at a time.
        mNotificationListAdapter.setMode(com.daimajia.swipe.util.Attributes.Mode.Single);
        listView.setOnItemClickListener(mListViewNotificationItemClickListener);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.string_loading__));
    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseAnalytics tracker = YabbManager.getTracker();
        // Analytics is reported only when a tracker exists; otherwise resume does nothing extra.
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Notifications Screen", null /* class override */);
        }
    }

    /**
     * Marks notifications as read. The first list entry's id is stored as the last notification
     * id, the unread count goes to zero, and a local broadcast lets receivers refresh their
     * counts. With an empty list nothing is stored or sent.
     */
    public final void updateUnreadNotificationCount() {
        if (mNotifications.size() > 0) {
            String ID = mNotifications.get(0).notifId;
            int notifID = 0;
            // The id must be decimal text for Integer.parseInt, while null or empty maps to 0. So
            // "1532" stores 1532, and null stores 0.
            if (ID != null && !ID.isEmpty()) {
                notifID = Integer.parseInt(ID);
            }
            NotificationManager.getInstance(NotificationsActivity.this).setLastNotificationId(notifID);
            NotificationManager.getInstance(NotificationsActivity.this).setUnreadNotificationCount(0);

            Intent intent = new Intent("com.quametro.UpdateUnreadNotifCount");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(NotificationsActivity.this).sendBroadcast(intent);
        }

    }

    @Override
    public void onBackPressed() {
        // Read state is saved before the activity finishes, the same as on the up button path.
        updateUnreadNotificationCount();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the home/up item is handled, yet true is returned for every item, so no item
        // reaches the superclass.
        if (id == android.R.id.home) {
            updateUnreadNotificationCount();
            finish();
        }

        return true;
    }

    /**
     * This is the callback for the loader started in initData. Nothing happens on start, and the
     * saved list stays on screen meanwhile.
     */
    public NotificationsLoader.LoadFinishedListener mLoadFinishedLinstener = new NotificationsLoader.LoadFinishedListener() {
        @Override
        public void OnLoadStarted() {
        }

        @Override
        public void OnLoadFinished(List<Notification> result) {
            // A non-empty result replaces the contents of the shared list in place, so the
            // adapter's reference stays valid.
            if (result.size() > 0) {
                mNotifications.clear();
                mNotifications.addAll(result);
                mNotificationListAdapter.notifyDataSetChanged();
            } else {
                // An empty result leaves the saved list on screen but still zeroes the unread
                // count and broadcasts it.
                NotificationManager.getInstance(NotificationsActivity.this).setUnreadNotificationCount(0);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(NotificationsActivity.this).sendBroadcast(new Intent("com.quametro.UpdateUnreadNotifCount"));
            }
        }
    };

    public AdapterView.OnItemClickListener mListViewNotificationItemClickListener =
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // position indexes mNotifications directly, the same list that backs the
                    // adapter.
                    final Notification notification = mNotifications.get(position);

                    // objectType picks the action. 3 and 4 open a profile, 1, 5 and 6 open post
                    // content, 2 opens comments, 7 opens friend suggestions, and any other value
                    // asks the user to upgrade.
                    switch (notification.objectType) {
                        case 4: //Follow Clicked
                        case 3: { //Person clicked
                            mProgressDialog.show();

                            Connect connect = Connect.getInstance(NotificationsActivity.this);
                            WeLikeUser currentUser = connect.getCurrentUser();
                            String authorID = notification.objectId;
                            // When the current user is the notification's objectId, the userId is
                            // loaded instead, so the other party's profile opens. For example,
                            // with current user "42", objectId "42" and userId "7", the profile
                            // for "7" is loaded.
                            if (currentUser.userID.equals(authorID)) {
                                authorID = notification.userId;
                            }
                            ProfileLoader profileLoader = new ProfileLoader(NotificationsActivity.this, authorID);
                            profileLoader.setListenerLoadFinished((WeLikeUser result) -> {
                                // A RuntimeException from dismiss is printed and swallowed, so the
                                // result handling below still runs.
                                try {
                                    mProgressDialog.dismiss();
                                } catch (RuntimeException rte) {
                                    rte.printStackTrace();
                                }
                                // A null profile only closes the dialog; unlike the post cases, no
                                // toast is shown.
                                if (result != null) {
                                    Intent intent = new Intent(NotificationsActivity.this, PersonActivity.class);
                                    intent.putExtra("userID", result.userID);
                                    intent.putExtra("user", result);
                                    startActivity(intent);
                                }
                            });
                            profileLoader.execute();
                            break;
                        }
                        case 5:
                        case 6:
                        case 1: { //Detail
                            mProgressDialog.show();
                            PostDetailLoader postDetailLoader = new PostDetailLoader(NotificationsActivity.this, notification.objectId);
                            postDetailLoader.setListenerLoadFinished((Post result) -> {
                                try {
                                    mProgressDialog.dismiss();
                                } catch (RuntimeException rte) {
                                    rte.printStackTrace();
                                }

                                if (result != null) {
                                    // postRefType 0 opens the post full screen with its group
                                    // posts, passing an empty list when postGroupData is null. 1
                                    // opens webUrl in a web view, and 2 plays videoUrl with
                                    // postImagePath as the thumbnail. Any other value opens
                                    // nothing.
                                    if (result.postRefType == 0) {
                                        ArrayList<Post> posts = new ArrayList<>();
                                        if (result.postGroupData != null) {
                                            posts.addAll(result.postGroupData);
                                        }
                                        Intent intent = new Intent(NotificationsActivity.this, FullScreenActivity.class);
                                        intent.putExtra("com.quametro.connect.Post", result);
                                        intent.putExtra("posts", posts);
                                        startActivity(intent);
                                    } else if (result.postRefType == 1) {
                                        Intent intent = new Intent(NotificationsActivity.this, WebViewActivity.class);
                                        intent.putExtra(WebViewActivity.KEY_WEBURL, result.webUrl);
                                        startActivity(intent);
                                    } else if (result.postRefType == 2) {
                                        Intent intent = new Intent(NotificationsActivity.this, VideoPlayerActivity.class);
                                        intent.putExtra("video_path", result.videoUrl);
                                        intent.putExtra("thumb_path", result.postImagePath);
                                        startActivity(intent);
                                    }
                                } else {
                                    // A post that fails to load shows the error toast.
                                    showPostErrorDialog();
                                }
                            });
                            postDetailLoader.execute();
                            break;
                        }
                        case 2: { //Comment
                            mProgressDialog.show();
                            PostDetailLoader postDetailLoader = new PostDetailLoader(NotificationsActivity.this, notification.objectId);
                            postDetailLoader.setListenerLoadFinished((Post result) -> {
                                try {
                                    mProgressDialog.dismiss();
                                } catch (RuntimeException rte) {
                                    rte.printStackTrace();
                                }

                                if (result != null) {
                                    Intent intent = new Intent(NotificationsActivity.this, CommentsActivity.class);
                                    // The comments screen gets the loaded post plus the
                                    // notification's objsid under "comment_id".
                                    intent.putExtra("comment_id", notification.objsid);
                                    intent.putExtra("com.quametro.connect.Post", result);
                                    startActivity(intent);
                                } else {
                                    showPostErrorDialog();
                                }
                            });
                            postDetailLoader.execute();
                            break;
                        }
                        case 7: { //Make new friends
                            // Nothing is loaded here, so the progress dialog is not shown.
                            Intent intent = new Intent(NotificationsActivity.this, MakeFriendsActivity.class);
                            intent.putExtra("forUserID", notification.userId);
                            startActivity(intent);
                            break;
                        }
                        default: {
                            // Any objectType not listed above lands here.
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NotificationsActivity.this);

                            builder.setTitle(R.string.app_name);

                            builder.setMessage(getString(R.string.string_please_upgrade_to_get_support_of_this_kind_));
                            builder.setPositiveButton(getString(R.string.string_upgrade),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, final int position) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            // Opens the app's store listing through a market: URI.
                                            intent.setData(Uri.parse("market://details?id=com.quametro"));
                                            startActivity(intent);
                                        }
                                    });

                            builder.setNegativeButton(getString(R.string.string_cancel),
                                    new DialogInterface.OnClickListener() {
                                        // The handler is empty; the dialog closes by itself when a
                                        // button is pressed.
                                        public void onClick(DialogInterface dialog, final int position) {

                                        }
                                    });

                            builder.show();
                            break;
                        }
                    }

                }
            };

    /**
     * These are callbacks from row widgets inside the adapter, assigned to its listener field in
     * initUI.
     */
    public NotificationListAdapter.NotificationListAdapterListener mNotificationListAdapterListener = new NotificationListAdapter.NotificationListAdapterListener() {
        @Override
        public void onAvatarClicked(Notification notification) {
            Connect connect = Connect.getInstance(NotificationsActivity.this);
            WeLikeUser currentUser = connect.getCurrentUser();
            // Tapping your own avatar opens MyProfileActivity, while anyone else's opens
            // PersonActivity with just the user id.
            if (currentUser.userID.equals(notification.userId)) {
                Intent intent = new Intent(NotificationsActivity.this, MyProfileActivity.class);
                intent.putExtra("userID", currentUser.userID);
                startActivity(intent);
            } else {
                Intent intent = new Intent(NotificationsActivity.this, PersonActivity.class);
                intent.putExtra("userID", notification.userId);
                startActivity(intent);
            }
        }

        @Override
        public void onHideButtonClicked(Notification notification) {
            // The server removal runs in the background and its result is ignored, while the local
            // store and list drop the notification right away.
            RemoveNotificationTask removeNotificationTask = new RemoveNotificationTask(NotificationsActivity.this);
            removeNotificationTask.execute(notification);

            NotificationManager.getInstance(NotificationsActivity.this).removeNotification(notification);
            // List.remove(Object) drops the first element equal to the notification.
            mNotifications.remove(notification);
            mNotificationListAdapter.notifyDataSetChanged();
        }

        @Override
        public void onMoreButtonClicked(Notification notification) {
            try {
                final CustomActionSheet actionSheet = new CustomActionSheet(NotificationsActivity.this);
                actionSheet.setCancelButtonTitle(getString(R.string.string_cancel));
                // Button titles come from a string array, and only index 0 has an action.
                actionSheet.setOtherButtonTitles(getResources().getStringArray(R.array.turnOffNotifForPost));
                actionSheet.setListener(new CustomActionSheet.ActionSheetListener() {
                    @Override
                    public void onOtherButtonClick(final CustomActionSheet actionSheet, int btnIndex) {
                        if (btnIndex == 0) {
                            // The server is asked to stop notifications for the whole post
                            // objectId, but locally only the tapped notification is removed. Other
                            // rows for that post stay in the list.
                            RemoveNotificationsForPostTask task = new RemoveNotificationsForPostTask(NotificationsActivity.this);
                            task.execute(notification.objectId);

                            NotificationManager.getInstance(NotificationsActivity.this).removeNotification(notification);
                            mNotifications.remove(notification);
                            mNotificationListAdapter.notifyDataSetChanged();
                        }

                        // The sheet is dismissed after any button tap, and an exception from
                        // dismiss is ignored.
                        try {
                            actionSheet.dismiss();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onCancel(CustomActionSheet actionSheet) {
                        try {
                            actionSheet.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });

                actionSheet.show();
            } catch (Exception ee) {
                // Any exception while building or showing the sheet is printed, and no sheet
                // appears.
                ee.printStackTrace();
            }

        }

        @Override
        public void onUserNameClicked(Notification notification, String userName) {
            String userID = notification.userId;
            if (notification.objectType == 4)   {
                // For follow notifications, the text is split on "followed" to tell which side was
                // tapped. For example, "alice followed bob" gives merged[0] "alice ", so tapping
                // "alice" opens userId. Text without "followed" leaves merged[0] as the whole
                // text.
                String[] merged = notification.text.split("followed");
                // contains is a substring test, so a tapped name that appears inside any text
                // before "followed" also matches.
                if (merged[0].contains(userName)) {
                    userID = notification.userId;
                }   else    {
                    Connect connect = Connect.getInstance(NotificationsActivity.this);
                    WeLikeUser currentUser = connect.getCurrentUser();
                    // A name after "followed" opens objectId, unless objectId is the current user,
                    // in which case userId is opened.
                    if (currentUser.userID.equals(notification.objectId))   {
                        userID = notification.userId;
                    }   else    {
                        userID = notification.objectId;
                    }
                }
            }   else    {
                // Every other notification type opens userId.
                userID = notification.userId;
            }
            Intent intent = new Intent(NotificationsActivity.this, PersonActivity.class);
            intent.putExtra("userID", userID);
            startActivity(intent);
        }

        @Override
        public void onTagClicked(String hashtag) {
            Intent intent = new Intent(NotificationsActivity.this, PostListWithHashtagActivity.class);
            // Every "#" is removed, so "#sunset" becomes "sunset".
            intent.putExtra("hashtag", hashtag.replace("#", ""));
            startActivity(intent);
        }
    };

    /**
     * The class is static, so it holds no implicit reference to the activity; it reaches the
     * activity only through a WeakReference.
     */
    public static class RemoveNotificationTask extends AsyncTask<Notification, Void, Boolean> {
        public WeakReference<NotificationsActivity> activityReference;

        private final Connect connect;

        public RemoveNotificationTask(NotificationsActivity activity) {
            this.activityReference = new WeakReference<>(activity);
            // The Connect instance is fetched on the constructing thread and reused in
            // doInBackground.
            this.connect = Connect.getInstance(activity);
        }

        @Override
        public Boolean doInBackground(Notification... notifications) {
            Notification notification = notifications[0];

            // The server is called even when the activity is gone or finishing, because the local
            // copy is already removed. Only the first argument is used.
            return connect.removeNotification(notification);
        }

        @Override
        public void onPostExecute(Boolean result) {
        }
    }

    /**
     * Same shape as RemoveNotificationTask, but it sends a post id to stop all notifications for
     * that post.
     */
    public static class RemoveNotificationsForPostTask extends AsyncTask<String, Void, Boolean> {
        public WeakReference<NotificationsActivity> activityReference;

        private final Connect connect;

        public RemoveNotificationsForPostTask(NotificationsActivity activity) {
            this.activityReference = new WeakReference<>(activity);
            this.connect = Connect.getInstance(activity);
        }

        @Override
        public Boolean doInBackground(String... postIds) {
            String postid = postIds[0];

            // Same rule as RemoveNotificationTask: the server is called even once the activity is
            // gone or finishing, and only the first post id is used.
            return connect.removeNotificationsForPost(postid);
        }

        @Override
        public void onPostExecute(Boolean result) {
        }
    }

    /**
     * Despite its name, it shows a short toast with fixed text, not a dialog. Both post-loading
     * cases call it when the loaded post is null.
     */
    public final void showPostErrorDialog() {
        Toast.makeText(this, "Failed. Try again", Toast.LENGTH_SHORT).show();
    }

}
