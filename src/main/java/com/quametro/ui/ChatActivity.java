/*
 * Runs the screen for one conversation, whose id arrives as the "chat-id" extra: it wires the
 * message list fragment and the input fragment together, sends text and forwarded media, and
 * starts audio or video calls through the Linphone core. Lifecycle methods bracket shared state:
 * onStart registers eight local broadcast receivers plus a content observer on the chat URI and
 * starts two 500 ms timers, and onStop undoes each of these and saves the unsent draft. Whisper
 * mode and draft text are stored per chat in default shared preferences under keys suffixed with
 * the chat id. Permission results and activity results re-enter the flows that asked for them by
 * request code.
 */
package com.quametro.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jauker.widget.BadgeView;
import com.quametro.AppHelper;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.api.ApiUtils;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.api.data.OutgoingYoutube;
import com.quametro.connect.WeLikeUser;
import com.quametro.fcm.FcmNotificationService;
import com.quametro.gpuimage.GPUImageEditActivity;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.ContactsCacheManager;
import com.quametro.manager.SoundManager;
import com.quametro.manager.SoundManagerImpl;
import com.quametro.manager.StickerManager;
import com.quametro.manager.VoiceRecordManager;
import com.quametro.manager.YabbManager;
import com.quametro.platform.ContactManager;
import com.quametro.providers.ChatContract;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.TimeBombManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.services.MediaUploadService;
import com.quametro.services.PostService;
import com.quametro.ui.fragments.EditMessageFragment;
import com.quametro.ui.fragments.MessagesFragment;
import com.quametro.ui.widget.TouchImageView;
import com.quametro.util.BitmapUtils;
import com.quametro.util.FileProvider7;
import com.quametro.util.PermissionUtils;
import com.quametro.util.StringUtils;
import com.quametro.util.VersionUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.drakeet.materialdialog.MaterialDialog;

import org.json.JSONException;
import org.linphone.LinphoneManager;
import org.linphone.core.Call;
import org.linphone.core.Core;

/**
 * The static currentChatActivity lets other code reach the open chat screen, and the static
 * youtubeMessageId carries a message id from viewYoutubeVideo to the matching onActivityResult.
 */
public class ChatActivity extends ChatBaseActivity {
	/**
	 * Set in onCreate and cleared in onDestroy only when it still points at this instance, so a
	 * newer screen that has already replaced it is not wiped by an older one being destroyed.
	 */
	public static ChatActivity currentChatActivity;
	/**
	 * Holds the message id whose video is open, so that when the RQ_YOUTUBE result arrives the
	 * message can be marked displayed; being static, it survives this activity being recreated in
	 * between.
	 */
	public static String youtubeMessageId;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on these exact values,
	 * so each must stay unique within this activity.
	 */
	static final int TAKE_CAMERA = 100;
	static final int TAKE_GALLERY = 101;
	static final int CAPTURE_IMAGE = 102;
	static final int SELECT_GALLERY = 103;
	private static final int CROP_IMAGE = 104;
	private static final int SELECT_CONTACT_IMAGES = 105;
	private static final int TAKE_NEW_CONTACT = 106;
    private static final int RQ_YOUTUBE = 107;
	private static final int RQ_STICKER = 108;

	/**
	 * Created when the activity is constructed, so it posts to the main thread; the chat content
	 * observer and the typing-hint timeout both run on it.
	 */
	public Handler handler = new Handler();
	/**
	 * Last typing value read from the provider in updateViews; a new read only changes the
	 * subtitle hint when it differs from this.
	 */
	public String typing = null;
	
	/**
	 * Created only for one-to-one chats; on every tick it toggles the subtitle between statusText
	 * and blank, which makes a status such as "is typing" blink.
	 */
	public Timer typingTimer;
	/**
	 * Polls the message list for seen messages every 500 ms between onStart and onStop.
	 */
	public Timer checkSeenTimer;
	/**
	 * Status text that the typing timer blinks; null or empty means the subtitle is kept blank.
	 */
	public String statusText;
	/**
	 * True while the user is selecting messages to delete; onPrepareOptionsMenu builds a different
	 * menu from it.
	 */
	public boolean isDeleteMode = false;

	public ConnectivityManager connectivityManager;
	/**
	 * Remembers which kind of call the user asked for, so onRequestPermissionsResult can continue
	 * the same call once permissions arrive asynchronously.
	 */
	public boolean isVideoCall = false;
	/**
	 * Dialog whose R.id.media image view receives the picture returned for TAKE_CAMERA and
	 * TAKE_GALLERY.
	 */
	public AlertDialog dialogWink;
	/**
	 * Friend id whose avatar is replaced when a CROP_IMAGE result arrives; -1 until something
	 * assigns it.
	 */
	public long _tempAvatarFriendId = -1;
	public RelativeLayout mRelativeLayoutScrollToBottom;
	public RelativeLayout mRelativeLayoutScrollToPrevPos;
	public BadgeView mUnreadMessageBadgeView;
	/**
	 * Time of the last ACTION_DOWN on the message list, used to tell a short tap from a drag or
	 * long press.
	 */
	public long mf_touched_tick = 0L;

	public MessagesFragment mf;
	public String replyingMessageId;
	public SoundManager soundManager;
	public ImageView wallpaper;
	public boolean isWhisperMode = false;
	/**
	 * Whisper timeout in seconds; the picker dialog offers 1 to 15 and indexes whisper_res_array
	 * with this value minus one, so it has to stay in that range.
	 */
	public int whisperTime = 15;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Intent whisperMeIntent = new Intent("whisper_finish_me");
			LocalBroadcastManager.getInstance(this).sendBroadcast(whisperMeIntent);
		}

		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Starts an audio call after checking that chatting is allowed and no call is already active;
	 * without RECORD_AUDIO it asks for it under request code 7, and onRequestPermissionsResult
	 * then places the call.
	 */
	public void doAudioCall(){
		if(!canChat(true))
			return;
		
		if (lookupCurrentCall() != null) {
            return;
        }

		// Has to be set before the permission request, because the result callback reads it to
		// choose an audio or a video call.
		this.isVideoCall = false;
		if(!PermissionUtils.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
			PermissionUtils.requestPermissions(this, 7, Manifest.permission.RECORD_AUDIO);
		} else
			newOutgoingCall(false);
	}
	
	/**
	 * Video calls need both the microphone and the camera; permissions are asked one at a time,
	 * audio first under code 7 and then camera under code 9, and the result handler keeps the
	 * chain going until both are granted.
	 */
	public void doVideoCall(){
		if(!canChat(true))
			return;
		
		if (lookupCurrentCall() != null) {
            return;
        }
		
		this.isVideoCall = true;
		if(!PermissionUtils.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
			PermissionUtils.requestPermissions(this, 7, Manifest.permission.RECORD_AUDIO);
		} else if(!PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA)) {
			PermissionUtils.requestPermissions(this, 9, Manifest.permission.CAMERA);
		} else
			newOutgoingCall(true);
	}
	
	/**
	 * Returns the core's current call, or null when the Linphone core does not exist; callers
	 * treat non-null as a call in progress and do nothing.
	 */
	public final Call lookupCurrentCall() {
		Core lc = LinphoneManager.getCore();
		if (lc != null)
			return lc.getCurrentCall();


		return null;
	}

	/**
	 * Hands the call over to CallActivity with the chat id as the phone number; the shown name
	 * falls back to the raw chat id when no friend name is stored, and nothing starts while the
	 * Linphone core is absent.
	 */
	public final void newOutgoingCall(boolean isVideo) {
		String friendName = ChatProviderManager.getFriendNameByPhone(getContentResolver(), chatId);
		if (TextUtils.isEmpty(friendName)) {
			friendName = chatId;
		}

		if (LinphoneManager.getCore() != null) {
			Intent intent = new Intent(this, CallActivity.class);
			intent.putExtra("phone", chatId);
			intent.putExtra("username", friendName);
			intent.putExtra("incoming", false);
			intent.putExtra("videocall", isVideo);
			startActivity(intent);
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		unlockScreenIfNecessary();

		setContentView(R.layout.activity_chat);

		// Published right away so other code can find this screen while it is alive.
		currentChatActivity = this;

		soundManager = SoundManagerImpl.getInstance(this);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// checkMessageOwner is a field of the base class; it is set here and not read in this
		// file.
		checkMessageOwner = true;
		chatId = getIntent().getStringExtra("chat-id");

		// Marking the chat read touches the content provider, so it runs off the UI thread, and
		// the launcher badge is refreshed only after the read flags are written.
		new Thread(() -> {
            ChatProviderManager.markAllMessagesRead(getContentResolver(), chatId);
            FcmNotificationService.updateBadge(this);
        }).start();

        ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			Toolbar toolbar = findViewById(R.id.action_bar);
			if (toolbar != null) {
				// The toolbar's title view is found by walking its children for TextViews; tapping
				// one opens the peer's profile, which is skipped for group chats.
				for (int i = 0 ; i < toolbar.getChildCount(); i++) {
					View child = toolbar.getChildAt(i);
					if (child instanceof TextView) {
						child.setOnClickListener(v -> {
							if (chatId != null && !JabberLayer.getInstance().isGroupChat(chatId)) {
								Intent profileIntent = new Intent(ChatActivity.this, PersonActivity.class);
								profileIntent.putExtra("userID", chatId);
								// The contacts cache is keyed with a leading "+", so the chat id
								// is normalised first, for example "123" becomes "+123", before
								// the cached WeLikeUser is looked up and attached.
								String fid = chatId.startsWith("+") ? chatId : "+" + chatId;
								Map<String, WeLikeUser> friends = ContactsCacheManager.loadCacheInfo(this, false);
								if (friends.size() > 0) {
									if (friends.containsKey(fid)) {
										WeLikeUser friend = friends.get(fid);
										profileIntent.putExtra("user", friend);
									}
								}
								startActivity(profileIntent);
							}
						});
					}
				}
			}
		}

		isVideoCall = false;

		mf = (MessagesFragment) getSupportFragmentManager().findFragmentById(R.id.list);

		mMaterialDialog = new MaterialDialog(this);
		mMaterialDialog.setCanceledOnTouchOutside(true);

		// The admin chat is read-only: its input area is hidden and the list runs in admin mode,
		// while any other chat wires send, tool, typing, scroll, whisper-time and reply-close
		// callbacks into the input fragment.
		if (!chatId.trim().equals(AppHelper.getAdminChatId())) {
			editMessageFragment = (EditMessageFragment) getSupportFragmentManager().findFragmentById(android.R.id.inputArea);
			editMessageFragment.setOnSendClickListener(sendButtonClickListener);
			editMessageFragment.setOnToolClickListener(toolButtonClickListener);
			editMessageFragment.setOnStartTyping(onUserStartedTyping);
			editMessageFragment.setOnStopTyping(onUserStoppedTyping);
			editMessageFragment.setOnScrollUpdateListener(scrollUpdateListener);

			editMessageFragment.setOnWhisperTimeClickListener(onWhisperTimeClicked);
			editMessageFragment.setOnReplyCloseClickListener(onReplyCloseClickListener);

			registerEditEvents();
		} else {
			editMessageFragment = (EditMessageFragment) getSupportFragmentManager().findFragmentById(android.R.id.inputArea);
			editMessageFragment.getView().setVisibility(View.GONE);
			mf.mAdminMode = true;
		}

		layoutWhisperTimeExplain = findViewById(R.id.layout_whisper_time_explain);
		ImageButton whisperCancel = findViewById(R.id.whisper_time_explain_cancel);

		whisperCancel.setOnClickListener(v -> layoutWhisperTimeExplain.setVisibility(View.GONE));

		// A press shorter than 200 ms on the list collapses the input pane, for example down at t
		// and up at t+150 ms collapses it, while t+250 ms does not; returning false lets the list
		// still handle the same events.
		mf.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
				mf_touched_tick = System.currentTimeMillis();
			}
			if (event.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - mf_touched_tick < 200)
				editMessageFragment.collapse();

			return false;
		});

		wallpaper = findViewById(R.id.wallpaper);
		// Content URI for this chat; setupObservers watches it so provider changes refresh the
		// title and typing hint.
		chatUri = ChatContract.Chats.CONTENT_URI.buildUpon().appendPath(chatId).build();


		// Scroll to previous position button
		mRelativeLayoutScrollToPrevPos = findViewById(R.id.relativelayout_scrolltoprev);
		ImageButton buttonScrollToPrev = findViewById(R.id.button_scrolltoprev);
		// The two floating buttons swap with each other, so after either is tapped exactly one of
		// them shows; the new-message receiver reloads the list only while the scroll-to-bottom
		// overlay is the one shown.
		buttonScrollToPrev.setOnClickListener(v -> {
            mRelativeLayoutScrollToBottom.setVisibility(View.VISIBLE);
            mRelativeLayoutScrollToPrevPos.setVisibility(View.GONE);
            mf.scrollToPreviousPosition();
        });

		// Scroll to bottom button
		mRelativeLayoutScrollToBottom = findViewById(R.id.relativelayout_autoscroll);
		// The badge is drawn over the scroll-to-bottom container; it is only configured here.
		mUnreadMessageBadgeView = new BadgeView(this);
		RelativeLayout badgeContainerView = findViewById(R.id.relativelayout_badgecontainer);
		mUnreadMessageBadgeView.setTargetView(badgeContainerView);
		mUnreadMessageBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		ImageButton buttonScrollToBottom = findViewById(R.id.button_autoscroll);
		buttonScrollToBottom.setOnClickListener(v -> {
            mRelativeLayoutScrollToBottom.setVisibility(View.GONE);
            mRelativeLayoutScrollToPrevPos.setVisibility(View.VISIBLE);
            mf.scrollToBottom();
        });

		// Resets to normal mode: no selection, the input shown except in the admin chat, and the
		// options menu rebuilt.
		endDeleteMode();
		
		// Sets the platform's private sHasPermanentMenuKey flag to false so the framework treats
		// the device as having no hardware menu key and the action bar offers its overflow button;
		// if reflection fails the exception is dropped and the default stays.
		try {
		    ViewConfiguration config = ViewConfiguration.get(this);
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    menuKeyField.setAccessible(true);
		    menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
		}
		// disable sending in a one-to-one chat with a blocked user
		boolean enable = true;
		// Worked out case by case: for a group chat enable stays true, and for a one-to-one chat
		// it turns false only when the provider reports the peer blocked.
		if (!JabberLayer.getInstance().isGroupChat(chatId) && (JabberLayer.getInstance().isGroupChat(chatId) || ChatProviderManager.isUserBlocked(getContentResolver(), chatId)))
			enable = false;

		setSendPossible(enable);
	}

	/**
	 * Lets the screen open over the lock screen, turn the display on and keep it on, but only
	 * while the lock screen is showing and the "unlock-on-push-message" preference, true by
	 * default, is set.
	 */
	public final void unlockScreenIfNecessary() {
		boolean autoUnlock = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("unlock-on-push-message", true);
		if (autoUnlock && UiUtils.isLockScreen(this))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	@Override
	public void onDestroy() {
		// Any voice playback or recording still running through the shared VoiceRecordManager is
		// stopped before the screen goes away.
		VoiceRecordManager.getInstance().stopVoice();
		if (currentChatActivity == this)
			currentChatActivity = null;
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String chatId = intent.getExtras().getString("chat-id");
		boolean isopenkeyboard = intent.getExtras().getBoolean("keyboard");
		finish();
		Intent intent2 = new Intent(this, ChatActivity.class);
		intent2.putExtra("chat-id", chatId);
		intent2.putExtra("keyboard", isopenkeyboard);
		startActivity(intent2);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids here match the ones onPrepareOptionsMenu adds, so both methods have to change
		// together; every selection, including an unknown id, returns true.
		switch (item.getItemId()) {
            case android.R.id.home:
                hideSoftKeyboard();
                finish();
                break;
            case 2:
                Intent settingInfo = new Intent(ChatActivity.this, ChatSettingsActivity.class);
                settingInfo.putExtra("chatid", chatId);
                startActivity(settingInfo);
                break;
            case 3:
                mf.deleteSelectedMessages(false);
                break;
            case 4: {
                // Deleting the whole chat asks for confirmation first, and only the positive
                // button deletes and then leaves delete mode.
                new AlertDialog.Builder(ChatActivity.this)
                        .setCancelable(true)
                        .setMessage(R.string.string_are_you_sure_delete_all_message)
                        .setPositiveButton(R.string.string_yes, (dialogInterface, which) -> {
                            mf.deleteSelectedMessages(true);
                            endDeleteMode();
                        })
                        .setNegativeButton(R.string.string_cancel, (d, which) -> {
                            try {
                                d.dismiss();
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        })
                        .show();
                break;
            }
            case 5:
                endDeleteMode();
                break;
            case 6:
                showAddNumberToContactBook();
                break;
            case 8:
                doAudioCall();
                break;
            case 10:
                doVideoCall();
                break;
            case 9: {
                Intent intent = new Intent(ChatActivity.this, ViewAllMediaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("chat-id", chatId);
                startActivity(intent);
                break;
            }
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        if (!isDeleteMode) {
            if (!chatId.trim().equals(AppHelper.getAdminChatId())) {
                if (ChatProviderManager.isUnknownPerson(getContentResolver(), chatId)) {
                    MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 6, Menu.NONE, R.string.string_add_number), MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                } else  if (!JabberLayer.getInstance().isGroupChat(chatId)) {
                    MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 10, Menu.NONE, R.string.string_videocall).setIcon(R.drawable.ic_menu_videocall), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                    MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 8, Menu.NONE, R.string.string_call).setIcon(R.drawable.ic_menu_call), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                }

                MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 2, Menu.NONE, R.string.string_room_info).setIcon(R.drawable.ic_action_settings), MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            }

            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 9, Menu.NONE, R.string.string_view_media), MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        } else {
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 4, Menu.NONE, R.string.string_delete_all), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, R.string.string_delete).setIcon(R.drawable.ic_trash), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 5, Menu.NONE, R.string.string_cancel).setIcon(R.drawable.ic_close_white), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Each request code resumes the action that asked for it; every case checks only the first
		// grant result, and a denial or an empty result array shows a toast pointing to settings.
		switch (requestCode) {
			case 7: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Audio has just been granted; a video call still needs the camera, so this
					// either asks for it under code 9 or goes straight to the call.
					if (isVideoCall) {
						if (!PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA)) {
							PermissionUtils.requestPermissions(this, 9, Manifest.permission.CAMERA);
						} else
							newOutgoingCall(true);
					} else
						newOutgoingCall(false);
				} else {
					Toast.makeText(this, R.string.string_go_to_setting_enable_necessary_permission, Toast.LENGTH_LONG).show();
				}

				break;
			}
			case 9: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Granting the camera alone never starts an audio call; a video call begins
					// only when the stored call kind is video.
					if (isVideoCall)
						newOutgoingCall(true);
				} else {
					Toast.makeText(this, R.string.string_go_to_setting_enable_camera_permission, Toast.LENGTH_LONG).show();
				}

				break;
			}
			case 8:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					editMessageFragment.setBottomPaneType(EditMessageFragment.BOTTOM_PANE_TYPE.VOICE_MEMO);
					mf.scrollToBottom();
				} else {
					Toast.makeText(this, R.string.string_go_to_setting_enable_necessary_permission, Toast.LENGTH_LONG).show();
				}
				break;
			case 11:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takeCamera(TAKE_CAMERA);
				} else
					Toast.makeText(this, R.string.string_go_to_setting_enable_camera_permission, Toast.LENGTH_LONG).show();

				break;
			case 10:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takeGallery(TAKE_GALLERY);
				} else {
					Toast.makeText(this, R.string.string_go_to_setting_enable_camera_permission, Toast.LENGTH_LONG).show();
				}
				break;
			// Codes 5 and 6 lead to the same gallery pick that feeds the avatar crop flow.
			case 5:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takeGallery(SELECT_GALLERY);
				} else {
					Toast.makeText(this, R.string.string_go_to_setting_enable_camera_permission, Toast.LENGTH_LONG).show();
				}
				break;

			case 6:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takeGallery(SELECT_GALLERY);
				} else {
					Toast.makeText(this, R.string.string_go_to_setting_enable_camera_permission, Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The keyboard extra is used once: the keyboard opens after 200 ms, giving the layout time
		// to settle, and the extra is removed so a later resume hides the keyboard instead.
		if (getIntent().getBooleanExtra("keyboard", false)) {
			new Handler()
					.postDelayed(
							() -> {
                                EditText edit_text = ChatActivity.this.findViewById(R.id.edit_message);
                                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (keyboard != null)
                                    keyboard.showSoftInput(edit_text, InputMethodManager.SHOW_IMPLICIT);
                            },
							200);

			getIntent().removeExtra("keyboard");
		} else {
			new Handler()
					.postDelayed(
							() -> UiUtils.hideOnScreenKeyboard(ChatActivity.this, editMessageFragment.getMessageEditText()),
							200);
		}

        // A message to forward arrives as an extra and is re-sent into this chat according to its
        // stored type: 0 plain text, 1 photo, 2 video, 5 YouTube link; the extra is removed
        // afterwards so returning to the screen does not forward it again.
        String messageId = getIntent().getStringExtra("forward_message");
        if (messageId != null && messageId.length() > 0) {
            int msg_data_type = ChatProviderManager.getMessageType(this.getContentResolver(),messageId);

            if (msg_data_type == 0) {
                String messageText = ChatProviderManager.getMessageBody(getContentResolver(), messageId);

                String newMessageId = ChatProviderManager.addOutgoingMessage(getContentResolver(), chatId, messageText);

                if (isWhisperMode) {
                    // Whisper mode gives the forwarded copy the same self-destruct timeout in
                    // seconds as a freshly typed message.
                    TimeBombManager.getInstance(this).setMessageTimeout(newMessageId, whisperTime, this);
                }

                User me = User.get();
                if (!me.isRegistered()) {
                    UserManager.load(this, me);
                }
                me.setTyping(null);

            } else if (msg_data_type == 1) {
                String media_url = ChatProviderManager.getMediaUrl(getContentResolver(), messageId);
                String filepath = MediaStorage.getInstance().getMediaPath(media_url);
                String comment = ChatProviderManager.getMessageBody(getContentResolver(), messageId);

                // Photos are re-uploaded from the local media file through MediaUploadService with
                // the chat's whisper settings, carrying the original caption only when it is
                // non-empty.
                Intent intentUpload = new Intent(this, MediaUploadService.class);
                intentUpload.setAction("com.quametro.UPLOAD_MEDIA");
                intentUpload.putExtra("selected_photos", new String[]{filepath});
                intentUpload.putExtra("chatid", chatId);
                intentUpload.putExtra("whisper_mode_enabled", isWhisperMode);
                intentUpload.putExtra("whisper_mode_timeout", whisperTime);
                if (comment != null && !comment.isEmpty()) {
                    intentUpload.putExtra("comment", comment);
                }

                // startForegroundService exists only from Android 8.0 (API 26), so older releases
                // use plain startService.
                if (VersionUtils.hasO())
                    startForegroundService(intentUpload);
                else
                    startService(intentUpload);
            } else if (msg_data_type == 2) {
                String media_url = ChatProviderManager.getMediaUrl(getContentResolver(), messageId);
                String filepath = MediaStorage.getInstance().getMediaPath(media_url);
                String comment = ChatProviderManager.getMessageBody(getContentResolver(), messageId);

                Intent intentUpload = new Intent(this, MediaUploadService.class);
                intentUpload.setAction("com.quametro.UPLOAD_MEDIA");
                intentUpload.putExtra("selected_videos", new String[]{filepath});
                intentUpload.putExtra("chatid", chatId);
                intentUpload.putExtra("whisper_mode_enabled", isWhisperMode);
                intentUpload.putExtra("whisper_mode_timeout", whisperTime);
                if (comment != null && !comment.isEmpty()) {
                    intentUpload.putExtra("comment", comment);
                }

                if (VersionUtils.hasO())
                    startForegroundService(intentUpload);
                else
                    startService(intentUpload);
            } else  if (msg_data_type == 5) { // youtube

                String media_url = ChatProviderManager.getMediaUrl(getContentResolver(), messageId);
                if (!TextUtils.isEmpty(media_url)) {
                    // The stored media URL is a comma-separated pair: the first field is taken as
                    // the provider and the second as the video URI.
                    String[] parts = media_url.split(",");
                    String provider = parts[0];
                    String uri = parts[1];
                    String messageText = ChatProviderManager.getMessageBody(getContentResolver(), messageId);
                    String thumbPath = ChatProviderManager.getThumbString(getContentResolver(), messageId);
                    int width = 0, height = 0;
                    List<Integer> sizes = ChatProviderManager.getMediaSizeWH(getContentResolver(), messageId);
                    // Width and height are copied only when the stored size list holds at least
                    // two entries; otherwise both stay 0.
                    if (sizes != null && sizes.size() > 1) {
                        width = sizes.get(0);
                        height = sizes.get(1);
                    }

                    // A new outgoing message id is requested so the YouTube entry is stored as
                    // this chat's own message rather than as a copy of the original.
                    messageId = JabberLayer.getInstance().requestNewMessage(chatId, messageText != null ? messageText : "", null, false);

                    OutgoingYoutube outgoingYoutube = new OutgoingYoutube(chatId, messageId, thumbPath, messageText, provider, uri, width, height);
                    ChatProviderManager.addOutgoingYoutube(getContentResolver(), outgoingYoutube);
                    if (isWhisperMode) {
                        TimeBombManager.getInstance(this).setMessageTimeout(messageId, whisperTime, this);
                    }
                }
            }
            getIntent().removeExtra("forward_message");
        }

		// Clears statusText, so the blink timer blanks the subtitle until new typing status
		// arrives.
		setStatusHint(null);

		editMessageFragment.setWhisperMode(isWhisperMode);
		// A reply being composed is not kept across a pause, so the input fragment's whisper state
		// is refreshed and the reply target dropped on every resume.
		replyingMessageId = null;

		// Flushes pending outgoing data through JabberLayer off the UI thread; a JSON failure is
		// only logged.
		new Thread(() -> {
            try {
                JabberLayer.getInstance().YabbApiSend();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();

		// Rebuilds the options menu because the contact or blocked state may have changed while
		// the screen was hidden.
		supportInvalidateOptionsMenu();

		FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
		if (firebaseAnalytics != null) {
			firebaseAnalytics.setCurrentScreen(this, "Chat Screen", null);
		}
	}

	@Override
	public void onStart() {
		// Paired with onStop: the user's active chat id, PostService registration, observers and
		// both timers exist only while the screen is started.
		super.onStart();
		
		User me = User.get();
		if (!me.isRegistered()) {
			UserManager.load(this, me);
		}

		// Records which chat is open on the shared User object; onStop sets it back to null.
		me.setChatid(chatId);

		PostService.register(this);

		setupObservers();

		// Typing flags are cleared on a background thread, passing null as the second argument.
		new Thread(() -> ChatProviderManager.clearChatsTyping(getContentResolver(), null)).start();

		// check isseen every 0.5s
		checkSeenTimer = new Timer();
		// Starts at once and repeats every 500 ms; each tick hops to the UI thread, and a
		// RuntimeException from the list is swallowed so the timer keeps running.
		checkSeenTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

				ChatActivity.this.runOnUiThread(() -> {
					try {
                        mf.checkSeenMessages();
                    } catch (RuntimeException e) {
                    }
                });
			}
		}, 0, 500);

		// Whisper settings have to be loaded before setWhisperMode so the input shows the timeout
		// stored for this chat.
		loadWhisperSetting(chatId);
		loadPrevTypeValue(chatId);
		setWhisperMode(this.isWhisperMode);

		if (!JabberLayer.getInstance().isGroupChat(chatId)) {
			// For one-to-one chats only, every 500 ms after a first 500 ms delay, the subtitle
			// flips between statusText and empty and the list advances its media playing-time
			// display.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}
					ChatActivity.this.runOnUiThread(() -> {
						try {
							ActionBar bar = getSupportActionBar();
							if (statusText != null) {
								if (bar != null) {
									if (TextUtils.isEmpty(bar.getSubtitle().toString()))
										bar.setSubtitle(statusText);
									else
										bar.setSubtitle("");
								}
							} else {
                                if (bar != null)
                                    bar.setSubtitle("");
                            }

							mf.showingPlayingTimeTick();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					});
				}
			};
			typingTimer = new Timer();
			typingTimer.schedule(task, 500, 500);
		}
	}

	@Override
	public void onStop() {
		// Tears down in reverse what onStart set up; the draft is saved while the input fragment
		// still holds its text.
		unsetupObservers();

		if (typingTimer != null) {
			typingTimer.cancel();
			typingTimer.purge();
			typingTimer = null;
		}

		savePrevTypeValue(chatId);

		if (checkSeenTimer != null) {
			checkSeenTimer.cancel();
			checkSeenTimer.purge();
			checkSeenTimer = null;
		}

		PostService.unregister();

		User me = User.get();
		if (!me.isRegistered()) {
			UserManager.load(this, me);
		}

		me.setChatid(null);

		super.onStop();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on each regain of focus: the per-chat wallpaper path under "background_<chatId>" is
		// re-read, null clearing the image, and the title and typing hint are refreshed.
		if (hasFocus) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String imagePath = preferences.getString("background_" + chatId, null);
			setChatWallpaper(imagePath);

			updateViews();
		}
	}

	/**
	 * Drafts are kept per chat under "prev_typed_<chatId>"; when a reply is being composed the
	 * stored draft is removed instead of saved.
	 */
	public void savePrevTypeValue(String cid) {
        if (replyingMessageId != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();

            editor.remove("prev_typed_" + cid);
            editor.apply();
            return;
        }
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("prev_typed_" + cid, editMessageFragment.getMessage());
		editor.apply();
	}

	public void loadPrevTypeValue(String cid) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// An empty string is the default, and only a non-empty draft is written back into the
		// input, so text already there is not replaced with nothing.
		String strvalue = preferences.getString("prev_typed_" + cid, "");
		if (!strvalue.isEmpty()) {
			editMessageFragment.getMessageEditText().setText(strvalue);
		}
	}

	/**
	 * Both values are stored per chat, for example "whisper_mode_123" and "whisper_time_123" for
	 * chat id "123".
	 */
	public void saveWhisperSetting(String chatId) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean("whisper_mode_" + chatId, isWhisperMode);
		editor.putInt("whisper_time_" + chatId, whisperTime);
		editor.apply();
	}

	public void loadWhisperSetting(String chatId) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		isWhisperMode = preferences.getBoolean("whisper_mode_" + chatId, false);
		// The current field value is the default, so a chat with no saved time keeps whatever
		// whisperTime already holds, 15 the first time.
		whisperTime = preferences.getInt("whisper_time_" + chatId, whisperTime);
	}

	@Override
	public int getWhisperTime() {
		return whisperTime;
	}

	@Override
	public boolean isWhisperMode() {
		return isWhisperMode;
	}

	/**
	 * Decoding a wallpaper can be slow, so it is handed to BackgroundLoader, which scales it to
	 * the wallpaper view's size; a null path clears the image at once.
	 */
	public final void setChatWallpaper(String path) {
		if (path == null) {
			wallpaper.setImageBitmap(null);
		} else {
			BackgroundLoader backgroundLoader = new BackgroundLoader(this, path);
			backgroundLoader.execute();
		}
	}
	
	/**
	 * Sets the status hint that the typing timer blinks.
	 */
	public final void setHint(String typing) {
		setStatusHint(typing);
	}

	@Override
	public void sendContactInfo(String firstNames, String lastNames) {
		super.sendContactInfo(firstNames, lastNames);
		
		User me = User.get();
		if (!me.isRegistered()) {
			UserManager.load(this, me);
		}
		me.setTyping(null);
	}

	/**
	 * Updates the base class's isSendPossible flag; when sending is disabled the whisper option is
	 * turned off and the input pane collapsed, and when enabled whisper is allowed again.
	 */
	public void setSendPossible(boolean value) {
		this.isSendPossible = value;
		if (!isSendPossible) {
			editMessageFragment.setWhisperEnable(false);
			editMessageFragment.collapse();
		} else {
			editMessageFragment.setWhisperEnable(true);
		}
	}

	public void setStatusHint(String status) {
		// The value is always stored, even when empty, because the blink timer reads statusText;
		// the subtitle is only written directly for a non-empty status in a one-to-one chat.
		statusText = status;
        if (TextUtils.isEmpty(status)) return;

		if (JabberLayer.getInstance().isGroupChat(chatId))
			return;

		ActionBar bar = getSupportActionBar();
		if (bar != null)
			bar.setSubtitle(status);
	}

	/**
	 * Changes only the input's whisper-time label, shown with the current timeout or hidden; it
	 * does not change isWhisperMode.
	 */
	public void setWhisperMode(boolean enable) {
		if (enable) {
			editMessageFragment.setWhisperTimeVisibility(true);
			editMessageFragment.setWhisperTimeText(whisperTime);
		} else {
			editMessageFragment.setWhisperTimeVisibility(false);
		}
	}
	
	/**
	 * Each receiver registered here must be unregistered in unsetupObservers; onStart and onStop
	 * call the two as a pair.
	 */
	public final void setupObservers() {
		LocalBroadcastManager.getInstance(this).registerReceiver(mDeleteItemReceiver, new IntentFilter("item_delete_me"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mWhisperModeReceiver, new IntentFilter("changed_whisper_mode"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mReplyMessageReceiver, new IntentFilter("select_reply_message"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mLikeMessageReceiver, new IntentFilter("select_like_message"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mImportReceiver, new IntentFilter("com.quametro.IMPORT"));

		LocalBroadcastManager.getInstance(this).registerReceiver(shouldAutoPlay, new IntentFilter("com.quametro.AUTO_GIF_PLAY"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mBlockListReceiver, new IntentFilter("updated_blocklist"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mNewMessageChangeReceiver, new IntentFilter("new_message"));

		getContentResolver().registerContentObserver(chatUri, false, chatObserver);
	}

	public final void unsetupObservers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeleteItemReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mWhisperModeReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReplyMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLikeMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mImportReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(shouldAutoPlay);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBlockListReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewMessageChangeReceiver);

		getContentResolver().unregisterContentObserver(chatObserver);
	}
	
	/**
	 * Fires on the main-thread handler and funnels both onChange forms into updateViews;
	 * deliverSelfNotifications returns false.
	 */
	public ContentObserver chatObserver = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			onChange(selfChange, null);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			updateViews();
		}
	};

	/**
	 * Rechecks the block state on a background thread whenever the block list changes, then
	 * enables or disables sending.
	 */
	public BroadcastReceiver mBlockListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // goAsync keeps the broadcast open until the task ends; the result can be null, so
            // every finish call is guarded.
            final PendingResult pendingResult = goAsync();
            Task asyncTask = new Task(pendingResult);
            asyncTask.execute();
        }

        @SuppressLint("StaticFieldLeak")
		public class Task extends AsyncTask<Void, Void, Boolean> {
            public final PendingResult pendingResult;

			public Task(PendingResult pendingResult) {
				this.pendingResult = pendingResult;
			}

            @Override
            public Boolean doInBackground(Void... params) {
                return ChatProviderManager.isUserBlocked(getContentResolver(), chatId);
            }

            @Override
            public void onPostExecute(final Boolean isUserBlocked) {
                // If the screen is finishing, the broadcast is still completed but the send state
                // is left alone.
                if (isFinishing()) {
                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                    return;
                }
                setSendPossible(!isUserBlocked);
                if (pendingResult != null) {
                    pendingResult.finish();
                }
            }
        }
    };
	
	/**
	 * A delete request from the list enters delete mode with the given message preselected, hides
	 * the input area and swaps in the delete menu.
	 */
	public BroadcastReceiver mDeleteItemReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (isFinishing()) {
				return;
			}
			ChatActivity.this.runOnUiThread(() -> {
                isDeleteMode = true;
                editMessageFragment.getView().setVisibility(View.GONE);
                supportInvalidateOptionsMenu();

                String messageId = intent.getStringExtra("messageId");
                mf.setDeleteMode(true, messageId);
            });
		}
    };
	
	public BroadcastReceiver mWhisperModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (isFinishing()) {
				return;
			}
			ChatActivity.this.runOnUiThread(() -> {
                // The "enabled" extra defaults to the current mode, so a broadcast without it
                // leaves the mode unchanged but still refreshes the UI and saves the setting.
                isWhisperMode = intent.getBooleanExtra("enabled", isWhisperMode);
                setWhisperMode(isWhisperMode);
                saveWhisperSetting(chatId);

                if (isWhisperMode) { // enabled
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ChatActivity.this);
                    SharedPreferences.Editor editor = preferences.edit();

                    SharedPreferences shared_WhisperSetting = PreferenceManager.getDefaultSharedPreferences(ChatActivity.this);
                    boolean isShownBefore = shared_WhisperSetting.getBoolean("shown_whisper_time_explain_screen", false);

                    // The whisper explanation overlay fades in only the first time whisper mode is
                    // switched on; the flag it sets is not tied to a chat id, so it shows once
                    // across all chats.
                    if (!isShownBefore) {
                        layoutWhisperTimeExplain.setVisibility(View.VISIBLE);
                        Animation anim = AnimationUtils.loadAnimation(ChatActivity.this, R.anim.anim_fade_in);
                        layoutWhisperTimeExplain.startAnimation(anim);
                        editor.putBoolean("shown_whisper_time_explain_screen", true);
                        editor.apply();
                    }
                }
            });
		}
	};
	
	public BroadcastReceiver mReplyMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (isFinishing()) {
				return;
			}
			ChatActivity.this.runOnUiThread(() -> {
                // Selecting a message to reply to clears the current input text and shows a
                // preview built from the message's reply string.
                String replyMessageId = intent.getStringExtra("replyTo");
                if (TextUtils.isEmpty(replyMessageId))
                    return;

                ChatActivity.this.replyingMessageId = replyMessageId;
                editMessageFragment.setMessage("", true);

                String replyMsg = ChatProviderManager.makeReplyString(ChatActivity.this, replyingMessageId, null, null);

                if (!TextUtils.isEmpty(replyMsg)) {
                    // The preview comes from the first line of the reply string, split on ": "
                    // into sender and text; for example "Ann: hello" gives "Ann" and "hello",
                    // while "Ann: a: b" gives "a". A reply string of fewer than two lines, or a
                    // first line without ": ", sets no preview.
                    String[] replyMsgArr = replyMsg.split("\n");
                    if (replyMsgArr.length > 1) {
                        String firstLine = replyMsgArr[0]; // sender: text
                        String[] arr = firstLine.split(": ");
                        if (arr.length > 1) {
                            String friendname = arr[0];
                            // An empty sender part falls back to the chat's stored name.
                            if (TextUtils.isEmpty(friendname)) {
                                friendname = ChatProviderManager.getChatName(getContentResolver(), chatId);
                            }
                            editMessageFragment.setReplyMessage(StringUtils.firstCapitalName(friendname), arr[1]);
                        }
                    }
                }
            });
		}
    };
	
	public BroadcastReceiver mLikeMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Records the like and pushes it out on a background thread, holding the broadcast
            // open until done.
            final PendingResult pendingResult = goAsync();
            Task asyncTask = new Task(pendingResult, intent);
            asyncTask.execute();
        }

        @SuppressLint("StaticFieldLeak")
		public class Task extends AsyncTask<Void, Void, Void> {
            public final PendingResult pendingResult;
            public final Intent intent;

            public Task(PendingResult pendingResult, Intent intent) {
                this.pendingResult = pendingResult;
                this.intent = intent;
            }

            @Override
            public Void doInBackground(Void... params) {
                String likeMessageId = intent.getStringExtra("likeTo");
                ChatProviderManager.addLikeMessage(getContentResolver(), chatId, likeMessageId);

                try {
                    JabberLayer.getInstance().YabbApiSend();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            public void onPostExecute(final Void v) {
                if (pendingResult != null) {
                    pendingResult.finish();
                }
            }
        }
    };
	
	/**
	 * After an import the list reloads and the title and menu are rebuilt.
	 */
	public BroadcastReceiver mImportReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (isFinishing()) {
				return;
			}
			ChatActivity.this.runOnUiThread(() -> {
                mf.reloadData();
                updateViews();
                supportInvalidateOptionsMenu();
            });
		}
	};
	public BroadcastReceiver mNewMessageChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (isFinishing()) {
				return;
			}
			ChatActivity.this.runOnUiThread(() -> {
                // A new message reloads the list only while the scroll-to-bottom button is
                // visible.
                if (mRelativeLayoutScrollToBottom.getVisibility() == View.VISIBLE)
                    mf.reloadMessageFragment();
            });
		}
	};
	public BroadcastReceiver shouldAutoPlay = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (isFinishing()) {
				return;
			}
			ChatActivity.this.runOnUiThread(() -> {
                // Passes the "gifID" from the broadcast to the list for automatic playback.
                String mediaId = intent.getStringExtra("gifID");
                mf.shouldAutoPlay(mediaId);
            });
		}
	};

	public View.OnClickListener sendButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Before the text is read, a pending sticker is passed back into the input fragment.
			if (editMessageFragment.getSendSticker() != null && !editMessageFragment.getSendSticker().equals(""))
				editMessageFragment.setSendSticker(editMessageFragment.getSendSticker());

			String messageText = editMessageFragment.getMessage();
			// The send or not-sent sound is chosen from current connectivity and plays on every
			// tap when sound is enabled for this chat, even if nothing is sent.
			if(soundManager.isSoundEnabled(ChatActivity.this, chatId)) {
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if(networkInfo != null && networkInfo.isConnectedOrConnecting())
					soundManager.playMessageSending();
				else
					soundManager.playMessageNotSending();
			}

			// Blank or whitespace-only text adds no message; otherwise it is stored as outgoing
			// with the reply target, if any, and given a whisper timeout when whisper mode is on.
			if (!messageText.trim().isEmpty()) {
				String messageId = ChatProviderManager.addOutgoingMessage(getContentResolver(), chatId, messageText, replyingMessageId);
				if (isWhisperMode) {
					TimeBombManager.getInstance(ChatActivity.this).setMessageTimeout(messageId, whisperTime, ChatActivity.this);
				}
			}

			User me = User.get();
			if (!me.isRegistered()) {
				UserManager.load(ChatActivity.this, me);
			}
			me.setTyping(null);

			// Reporting the chat through InteractorServiceHelper and flushing JabberLayer involve
			// network work, so they run on a separate thread.
			new Thread(() -> {
                ArrayList<String> phones = new ArrayList<>();
                phones.add(chatId);

                InteractorServiceHelper interactorService = new InteractorServiceHelper(ChatActivity.this);
                interactorService.addchat(ApiUtils.packPhones(phones));

                try {
                    JabberLayer.getInstance().YabbApiSend();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }).start();

			// Reply state and the sticker are reset after each send; a non-empty sticker is first
			// recorded as recent.
			replyingMessageId = null;
			editMessageFragment.setReplyMessage(null,null);

			if (editMessageFragment.getSendSticker() != null && !editMessageFragment.getSendSticker().equals(""))
				StickerManager.getInstance(ChatActivity.this).setRecentSticker(editMessageFragment.getSendSticker());

			editMessageFragment.setSendSticker("");

			// Asks the list to jump to the bottom on its next update so the new message comes into
			// view.
			mf.mNeedToScrollToBottom = true;
		}
	};

	/**
	 * Opening an input tool cancels any pending reply and scrolls the list to the bottom.
	 */
	public View.OnClickListener toolButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			replyingMessageId = null;
			editMessageFragment.setReplyMessage(null,null);
			mf.scrollToBottom();
		}
	};

	public EditMessageFragment.ScrollUpdateListener scrollUpdateListener = new EditMessageFragment.ScrollUpdateListener() {
		@Override
		public void onEditButtonStateChanged() {
			mf.updateStackFrom();
		}
	};

	/**
	 * Clears the status hint; onUserStartedTyping posts it on the handler as a timeout.
	 */
	public Runnable internalHideTyping = () -> setStatusHint(null);
	
	/**
	 * Each typing start marks the user as typing in this chat and restarts a 5 s timer to clear
	 * the hint, so starts at 0 s and 3 s clear it at 8 s.
	 */
	public Runnable onUserStartedTyping = () -> {
      User me = User.get();
      if (!me.isRegistered()) {
          UserManager.load(ChatActivity.this, me);
      }
      me.setTyping(chatId);
      handler.removeCallbacks(internalHideTyping);
      handler.postDelayed(internalHideTyping, 5000);
    };

	/**
	 * Clears the user's typing state when the input fragment reports typing stopped.
	 */
	public Runnable onUserStoppedTyping = () -> {
      User me = User.get();
      if (!me.isRegistered()) {
          UserManager.load(ChatActivity.this, me);
      }
      me.setTyping(null);
    };
	
	/**
	 * The title first comes from the friend name on the UI thread; if that is empty, a background
	 * thread tries the stored chat name and, for one-to-one chats, the Jabber nickname or finally
	 * the chat id, saving the result as the chat name so later lookups find it.
	 */
	public final void updateViews() {
		chatName = ChatProviderManager.getFriendNameByPhone(getContentResolver(), chatId);

		if (!TextUtils.isEmpty(chatName)) {
			ActionBar bar = getSupportActionBar();
			if (bar != null)
				bar.setTitle(StringUtils.firstCapitalName(String.valueOf(chatName)));
		}
		new Thread(() -> {
            ContentResolver resolver = getContentResolver();
            if (TextUtils.isEmpty(chatName)) {
                chatName = ChatProviderManager.getChatName(getContentResolver(), chatId);
                if (TextUtils.isEmpty(chatName) && !JabberLayer.getInstance().isGroupChat(chatId)) {
                    String nickName = JabberLayer.getInstance().getNickNameByPhone(chatId);
                    if(TextUtils.isEmpty(nickName))
                        nickName = chatId;

                    ChatProviderManager.setChatName(getContentResolver(), chatId, nickName);
                    final String title = nickName;
                    runOnUiThread(() -> {
                        try {
                            ActionBar bar = getSupportActionBar();
                            if (bar != null)
                                bar.setTitle(StringUtils.firstCapitalName(title));
                        } catch (RuntimeException e) {
                        }
                    });
                } else {
                    runOnUiThread(() -> {
                        try {
                            ActionBar bar = getSupportActionBar();
                            if (bar != null)
                                bar.setTitle(StringUtils.firstCapitalName(String.valueOf(chatName)));
                        } catch (RuntimeException e) {
                        }
                    });
                }
            }
            // Typing status is read off the UI thread and applied on it; the hint changes only
            // when the value differs from the cached typing field, and the " is typing" text
            // begins with a space.
            final String chatTyping = ChatProviderManager.getChatTyping(resolver, chatId);
            try {
                runOnUiThread(() -> {
                    try {
                        if (StringUtils.areDifferent(chatTyping, typing)) {
                            typing = chatTyping;
                            setHint(typing != null ? " " + getResources().getString(R.string.string_is_typing) : null);
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception ignored) {
            }
        }).start();
	}
	
	
	/**
	 * Leaves delete mode: the selection is cleared, the normal menu returns and the input area
	 * shows again, except in the admin chat; a RuntimeException while showing it is dropped.
	 */
	public void endDeleteMode() {
		isDeleteMode = false;
		supportInvalidateOptionsMenu();
		mf.setDeleteMode(false, null);

		try {
			if (!chatId.trim().equals(AppHelper.getAdminChatId())) {
				editMessageFragment.getView().setVisibility(View.VISIBLE);
			}
		} catch (RuntimeException e) {
		}
	}
	
	/**
	 * Holds the activity weakly so a pending decode does not keep a finished screen alive; the
	 * target size is taken on the UI thread in onPreExecute, and the bitmap is applied only if the
	 * activity still exists and is not finishing.
	 */
	public static class BackgroundLoader extends AsyncTask<Void, Void, Bitmap> {
		public String _path;
		public int width;
		public int height;
		public WeakReference<ChatActivity> activityReference;

		public BackgroundLoader(ChatActivity context, String path) {
			activityReference = new WeakReference<>(context);
			this._path = path;
		}

		@Override
		public void onPreExecute() {
			ChatActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) return;
			width = activity.wallpaper.getWidth();
			height = activity.wallpaper.getHeight();
		}

		@Override
		public Bitmap doInBackground(Void... params) {
			return BitmapUtils.decodeSampledBitmapFromFile(_path, width, height);
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			ChatActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) return;
			activity.wallpaper.setImageBitmap(bitmap);
		}
	}

	/**
	 * Radio button ids for the whisper picker in order, where index i means i + 1 seconds, so
	 * index 0 is 1 s and index 14 is 15 s.
	 */
	public int[] whisper_res_array = {R.id.radioWhisperButton1, R.id.radioWhisperButton2, R.id.radioWhisperButton3,
			R.id.radioWhisperButton4, R.id.radioWhisperButton5, R.id.radioWhisperButton6, R.id.radioWhisperButton7,
			R.id.radioWhisperButton8, R.id.radioWhisperButton9, R.id.radioWhisperButton10, R.id.radioWhisperButton11,
			R.id.radioWhisperButton12, R.id.radioWhisperButton13, R.id.radioWhisperButton14, R.id.radioWhisperButton15};
	public CharSequence chatName;
	public Uri chatUri;
	public EditMessageFragment editMessageFragment;
	public RelativeLayout layoutWhisperTimeExplain;

	/**
	 * Builds the whisper picker: the current timeout is pre-checked and each button is labelled
	 * with its seconds, "1s" up to "15s".
	 */
	public final void makeWhisperTimeDialog(View v) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.dialog_whisper_time, null);
		final RadioGroup radio_group = view.findViewById(R.id.whisper_radio_group);

		int current_whisper_time = this.whisperTime;

		radio_group.check(whisper_res_array[current_whisper_time - 1]);

		for (int r = 0; r < whisper_res_array.length; r++) {
			RadioButton radio_button = radio_group.findViewById(whisper_res_array[r]);
			radio_button.setText(String.format(Locale.getDefault(), "%ds", r + 1));
		}

		AlertDialog.Builder alert_dialog = new AlertDialog.Builder(this);
		alert_dialog.setTitle(R.string.string_select_whisper_time);
		alert_dialog.setPositiveButton(getResources().getString(R.string.string_ok), (dialog, which) -> {
            // The checked button id is matched back to its index, so radioWhisperButton5 gives
            // whisperTime 5; the result is saved for this chat and shown on the input. Dismissing
            // the dialog without OK leaves the timeout unchanged.
            int selected_child = radio_group.getCheckedRadioButtonId();
            for (int i = 0; i < whisper_res_array.length; i++) {
                if (selected_child == whisper_res_array[i]) {
                    whisperTime = i + 1;
                    break;
                }
            }

            saveWhisperSetting(chatId);
            editMessageFragment.setWhisperTimeText(whisperTime);
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
		alert_dialog.setView(view);
		alert_dialog.show();
	}

    @Override
    public String[] getChatIds() {
        String[] chatId_s = new String[1];
        chatId_s[0] = this.chatId;
        return chatId_s;
    }

    /**
     * Opens the whisper picker when the whisper-time label is tapped.
     */
    public View.OnClickListener onWhisperTimeClicked = this::makeWhisperTimeDialog;

	/**
	 * Closing the reply preview drops the reply target, so the next send goes out as a normal
	 * message.
	 */
	public View.OnClickListener onReplyCloseClickListener = (view) -> {
		replyingMessageId = null;
		editMessageFragment.setReplyMessage(null,null);

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are routed by request code and resultCode is not consulted; each branch decides
		// from the returned data alone.
		switch (requestCode) {
			case RQ_YOUTUBE:
				// Closing the YouTube player marks its message displayed and clears the static id.
				if (youtubeMessageId != null) {
					JabberLayer.getInstance().setMessageDisplayed(youtubeMessageId);
				}
				youtubeMessageId = null;
				break;

			case TAKE_CAMERA: {
				// The camera screen returns a file path, which is decoded at most 800x800 into the
				// media view of dialogWink.
				String path = data != null ? data.getStringExtra("image_path") : null;
				if (path != null) {
					try {
						Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(path, 800,
								800);

						TouchImageView imageview = (TouchImageView) dialogWink.findViewById(R.id.media);
						imageview.setVisibility(View.VISIBLE);
						imageview.setImageBitmap(bitmap);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}

			case TAKE_GALLERY:
				if (data != null) {
					// The picked content URI is turned into a file path before decoding into
					// dialogWink.
					String path = FileProvider7.getUriRealPath(this, data.getData());
					Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(path, 800, 800);
					TouchImageView imageview = (TouchImageView) dialogWink.findViewById(R.id.media);
					imageview.setVisibility(View.VISIBLE);
					imageview.setImageBitmap(bitmap);
				}
				break;

			case CAPTURE_IMAGE: {
				// Camera photos are local files, so they go straight to the crop screen.
				String path = data.getStringExtra("image_path");
				if (path != null) {
					try {
						runCropImage(path, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				break;
			}
			case SELECT_GALLERY:
				if (data != null) {
					// Gallery images are opened in the crop screen with isLocalFile false, so
					// runCropImage copies them into media storage first.
					runCropImage(FileProvider7.getUriRealPath(this, data.getData()),false);
				}
				break;

			case CROP_IMAGE: {
				String path = data != null ? data.getStringExtra("RESULT_EDIT_IMAGE") : null;

				if (path != null) {
					try {
						// The cropped image is decoded at most 256x256, set as the avatar for
						// _tempAvatarFriendId, the list reloaded, and the temporary crop file
						// deleted.
						Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(path, 256,
								256);
						AvatarsManager.getInstance(this).setAvatar(bitmap, _tempAvatarFriendId);

						mf.reloadData();

						(new File(path)).delete();
					}catch(Exception e) {
						e.printStackTrace();
					}
				}

				break;
			}
			case SELECT_CONTACT_IMAGES:
				if (data != null) {
					Uri contactData = data.getData();
					if (contactData != null) {
						// The picked contact's _ID comes from the first cursor row and gets this
						// chat's number with a leading "+"; contact sync is flagged even when no
						// row was found.
						Cursor c = getContentResolver().query(contactData, null, null, null, null);
						if (c != null && c.moveToFirst()) {
							int id = c.getInt(c.getColumnIndex(ContactsContract.Contacts._ID));
							ContactManager.addNumber(this, id, "+" + chatId);
						}
						if (c != null)
							c.close();

						PostService.setNeedSyncContact(true);
					}
				}
				break;
			case RQ_STICKER :
                // After the sticker screen returns, the pane goes to the keyboard and then to the
                // sticker pane, selecting the downloaded sticker's tab when one was downloaded and
                // the last tab otherwise.
                boolean isDownloadSticker = data.getBooleanExtra("isDownloadSticker", false);
                String downSID = data.getStringExtra("downloadedStickerId");

                if (editMessageFragment != null) {
                    editMessageFragment.setBottomPaneType(EditMessageFragment.BOTTOM_PANE_TYPE.KEYBOARD);
                    editMessageFragment.setBottomPaneType(EditMessageFragment.BOTTOM_PANE_TYPE.STICKER);
                    if (isDownloadSticker) {
                        editMessageFragment.setSelectStickerButton(downSID);
                    } else {
                        editMessageFragment.setSelectLastStickerButton();
                    }
                }
				break;
			default:
				break;
		}
	}

	/**
	 * The given type becomes the request code, so onActivityResult can tell the wink flow from the
	 * avatar flow.
	 */
	public final void takeCamera(int type) {
		Intent intent = new Intent(ChatActivity.this, CameraActivity.class);
		startActivityForResult(intent, type);
	}

	/**
	 * Picks an image through a chooser, with the type again used as the request code.
	 */
	public final void takeGallery(int type) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(Intent.createChooser(intent,
                getResources().getString(R.string.string_select_file)), type);
	}
	
	/**
	 * Files not already local are first copied into media storage as "crop_temp_image", and a
	 * failed copy cancels the crop; the editor is opened in avatar mode and its result comes back
	 * under CROP_IMAGE.
	 */
	public final void runCropImage(String path, boolean isLocalFile) {
		if (!isLocalFile) {
			path = MediaStorage.getInstance().copyMedia("crop_temp_image",path);
			if (path == null)
				return;
		}
		
		Intent intent = new Intent(this, GPUImageEditActivity.class);
		intent.setAction("Photo");
		intent.putExtra("isAvatarMode", true);
		intent.putExtra("imageUri", path);
		startActivityForResult(intent, CROP_IMAGE);
	}
	
	/**
	 * Offers three choices: index 0 opens the contacts app to create a contact for
	 * "tel:+<chatId>", index 1 picks an existing contact for SELECT_CONTACT_IMAGES, and index 2
	 * only closes the dialog.
	 */
	public final void showAddNumberToContactBook() {
		CharSequence[] items = {
                getResources().getString(R.string.string_create_new_contact),
                getResources().getString(R.string.string_add_to_existing_contact),
                getResources().getString(R.string.string_cancel)
        };
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setItems(items, (dialog, value) -> {
            if (value == 0) {
                Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + "+" + chatId));
                intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
                startActivityForResult(intent, TAKE_NEW_CONTACT);
            } else if (value == 1) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, SELECT_CONTACT_IMAGES);
            }
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
		builder.show();
	}

	/**
	 * The first comma-separated field of the stored media URL is passed as the video id, and the
	 * message id is kept statically so the RQ_YOUTUBE result can mark it displayed.
	 */
	public void viewYoutubeVideo(String mediaId) {
        youtubeMessageId = mediaId;
		String mediaUrl = ChatProviderManager.getMediaUrl(getContentResolver(), mediaId);

		String[] media_url_s = mediaUrl.split(",");
		String videoId = media_url_s[0];

		Intent intent = new Intent(this, YoutubeDialogActivity.class);
		intent.putExtra("video_id", videoId);

		startActivityForResult(intent, RQ_YOUTUBE);
	}
}
