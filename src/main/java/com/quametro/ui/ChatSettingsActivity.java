/*
 * Shows and edits the settings of one chat, named by the "chatid" extra: its name, wallpaper,
 * notification state, group icon, admin, public or private status, participants, blocking and
 * leaving. onCreate builds a list whose header holds every control and whose rows are the
 * participants, which loadGroupMembers loads in the background. Admin, privacy and block-list
 * updates arrive as local broadcasts while the activity is started. Each receiver stores what it
 * gets in adminId or isGroupPublic and calls setSettingContent, which recomputes isMeAdmin and the
 * visibility and labels of the controls from those shared fields. Picking a wallpaper, a group
 * photo or a contact returns through onActivityResult, which branches on the request code.
 */
package com.quametro.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.gpuimage.GPUImageEditActivity;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.YabbManager;
import com.quametro.platform.ContactManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.services.PostService;
import com.quametro.ui.adapters.UserListAdapter;
import com.quametro.ui.list.ContactListItem;
import com.quametro.ui.list.ContactListItemFactory;
import com.quametro.ui.list.SimpleContactListItem;
import com.quametro.util.BitmapUtils;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.PermissionUtils;
import com.quametro.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class ChatSettingsActivity extends CommonActionBarActivity {
	/**
	 * Built in onCreate but started only from onStart, after the receivers that take its answers
	 * are registered. A Thread cannot be started twice, hence the state check there.
	 */
	private Thread requests;
	public ListView listParticipants;
	public View mHeaderView;
	
	public TextView textParticipantsCount;
	public ButtonAwesome buttonSetChatName;
	public ButtonAwesome buttonSetChatWallpaper;
	public ButtonAwesome buttonSetGroupMuteSetting;
	public ButtonAwesome buttonChangeGroupPhoto;
	public ButtonAwesome buttonInviteFriends;
	public ButtonAwesome buttonLeaveChat;
	public ButtonAwesome buttonBlock;
	public EditText editChatName;
	public ImageButton editChatNameOK;
	public ImageButton editChatNameCancel;
	public ImageView groupChatIcon;
	public TextView edit_namecounter;
	public InteractorServiceHelper helper;

	public ConstraintLayout layoutChangeRoomInfo;
	public ConstraintLayout layoutEditChatName;
	public ButtonAwesome buttonChangeAdmin;
	public ButtonAwesome buttonChangePublic;
	
	public UserListAdapter adapter;

	public me.drakeet.materialdialog.MaterialDialog mMaterialDialog;

	public String chatId;
	public boolean isPrivate;
	public TextView titleView;

	/**
	 * Derived, never set by hand: setSettingContent resets it to false and sets it only when
	 * adminId equals the current user's id. The admin-only listeners check it.
	 */
	public boolean isMeAdmin = false;
	/**
	 * Carries the user chosen in showAddNumberToContactBook across the contact picker, so the
	 * request-code 6 result knows which number to add.
	 */
	public String selectedUserId;
	public String chatName;
	/**
	 * Null until the admin broadcast arrives; while it is null no admin is marked in the adapter
	 * and isMeAdmin stays false.
	 */
	public String adminId = null;
	/**
	 * Three states: -1 while unknown, before the privacy broadcast, 1 for public and 0 for
	 * private. At -1 the title gets no suffix and the public toggle keeps the label set in
	 * updateListHeader.
	 */
	public int isGroupPublic = - 1; 
	
	/**
	 * IMAGE_CAPTURE and IMAGE_BACK also serve as permission request codes. Those return through
	 * onRequestPermissionsResult, apart from onActivityResult, where 1 and 2 mean the wallpaper
	 * and invite results. The literals 6 and 7 used below are the contact picker and new-contact
	 * screens.
	 */
	public final static int IMAGE_CAPTURE = 1;
	final static int IMAGE_BACK = 2;
	public final static int IMAGE_GALLERY = 3;
	public static final int CODE_START_CAMERA = 4;
	private static final int CODE_GPUEDIT_PROCESS = 5;
	
	public View.OnClickListener setChatNameListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Swaps the name button for the inline editor, filled with the current name.
			buttonSetChatName.setVisibility(View.GONE);
			editChatName.setText(chatName);
			layoutEditChatName.setVisibility(View.VISIBLE);
			editChatName.requestFocus();
			
			// The keyboard is requested 200 ms later so the field already has focus. SHOW_IMPLICIT
			// only asks; the system may still decline.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
					{
				        imm.showSoftInput(editChatName, InputMethodManager.SHOW_IMPLICIT);
				    }
				}
			}, 200);
		}
	};
	
	public View.OnClickListener setMuteSettingListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ChatSettingsActivity.this, ChatNotifySettingActivity.class);
			intent.putExtra("chatid", chatId);
			startActivity(intent);
		}
	};
	
	public View.OnClickListener setWallpaperListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");			
			Drawable nothingIcon = getResources().getDrawable(R.drawable.ic_action_cancel);
			// The chooser lists apps that can return an image, plus one extra entry that clears
			// the wallpaper: it removes it in the provider, stores null under "background_" plus
			// the chat id, and closes the screen.
			CustomIntentChooser wallpaperChooser = new CustomIntentChooser(ChatSettingsActivity.this, intent);
			wallpaperChooser.addChoice(getString(R.string.string_no_wallpaper), nothingIcon, () -> {
				ChatProviderManager.setChatWallpaper(getContentResolver(), chatId, null);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ChatSettingsActivity.this).edit();
				editor.putString("background_" + chatId, null);
				editor.apply();
				finish();
			});
			// The chosen app is started with request code 1, which onActivityResult handles.
			wallpaperChooser.show(getString(R.string.string_pick_wallpaper),
					selectedIntent -> startActivityForResult(selectedIntent, 1));
		}
	};
	
	public View.OnClickListener changeGroupPhotoListener = v -> onClickChangeGroupChatIcon();
	
	public View.OnClickListener inviteClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!JabberLayer.getInstance().isActive())
			{
				return;
			}
			
			// A private chat goes first through GroupChatSettingActivity under request code 2;
			// onActivityResult then opens MultiChatActivity with that screen's extras and the
			// "check" action.
			if (isPrivate) 
			{
				Intent intent = new Intent(ChatSettingsActivity.this, GroupChatSettingActivity.class);
				startActivityForResult(intent, 2);
			}
			else
			{
				// In this branch isPrivate is false, so "ids-action" is always "exclude" and the
				// chat id is always sent along with the current participants' ids.
				Intent intent = new Intent(ChatSettingsActivity.this, MultiChatActivity.class);
				intent.putExtra("ids", getFriendsIds());
				intent.putExtra("ids-action", isPrivate ? "check" : "exclude");
				
				if (!isPrivate) intent.putExtra("chatid", chatId);
				
				startActivity(intent);
				finish();
			}
		}
	};
	
	public View.OnClickListener leaveChatClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(ChatSettingsActivity.this)
			.setIcon(R.drawable.ic_logo)
			.setCancelable(true)
			.setMessage(R.string.string_do_you_leave_chat)
			.setPositiveButton(getResources().getString(R.string.string_ok), (dialog, which) -> {
                // An admin who is not alone in the chat (more than one adapter row) gets a warning
                // and, on OK, the change-admin picker instead of leaving. A lone admin or a
                // non-admin leaves at once.
                if(isMeAdmin && adapter.getCount() > 1) {
                    AlertDialog alertDialog = new AlertDialog.Builder(ChatSettingsActivity.this)
                            .setCancelable(true).setMessage(R.string.string_warning_you_admin)
                            .setPositiveButton(getString(R.string.string_ok), (dialog1, which1) -> {
                                try {

                                    dialog1.dismiss();

                                } catch (RuntimeException e)
                                {
                                    e.printStackTrace();
                                }

                                // The listener ignores its view, so null works here. It still
                                // returns early if the jabber layer is inactive or this user is no
                                // longer admin.
                                changeAdminClickListener.onClick(null);

                            }).create();

                    alertDialog.show();
                } else {
                    // Leaving removes the chat locally, sends chatout through the helper, then
                    // opens MainActivity with CLEAR_TOP and NEW_TASK and closes this screen.
                    ChatProviderManager.removeChat(getContentResolver(), chatId, 0L, 0);
                    helper.chatout(chatId, 0);

                    Intent intent = new Intent(ChatSettingsActivity.this, MainActivity.class);
                    intent.putExtra("noneed_login", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            })
			.setNegativeButton(R.string.string_cancel, (dialog, which) -> {
                try {

                    dialog.dismiss();

                } catch (RuntimeException e)
                {
                    e.printStackTrace();
                }
            }).show();
		}
	};
	
	public View.OnClickListener blockClickListener = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
            // Unblocking needs no confirmation; blocking asks first in the shared mMaterialDialog.
            // In both cases the button label changes only when an "updated_blocklist" broadcast
            // reaches mBlockListReceiver.
            if ( ChatProviderManager.isUserBlocked(getContentResolver(), chatId)) {
                JabberLayer.getInstance().unblockUser(chatId);
            } else {
                LayoutInflater inflater = LayoutInflater.from(ChatSettingsActivity.this);
                View customView = inflater.inflate(R.layout.dialog_permission, null);
                TextView textMessage = (TextView)customView.findViewById(R.id.txtMessage);
                textMessage.setText(getResources().getString(R.string.string_blocked_contacts_will_no_longer));

                Button btnCancel = (Button) customView.findViewById(R.id.btnNotNow);
                btnCancel.setText(R.string.string_cancel);

                btnCancel.setOnClickListener(view -> mMaterialDialog.dismiss());

                Button btnOk = (Button)customView.findViewById(R.id.btnContinue);
                btnOk.setText(R.string.string_block);
                btnOk.setTextColor(getResources().getColor(R.color.actionbar_red));
                btnOk.setOnClickListener(view -> {
                    mMaterialDialog.dismiss();
                    JabberLayer.getInstance().blockUser(chatId);
                });

                mMaterialDialog.setView(customView);
                mMaterialDialog.show();
            }
		}
	};
	
	public BroadcastReceiver mAdminReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignored once the activity is finishing. The update is posted to the UI thread
			// because it touches views.
			if (isFinishing())
				return;
			
			runOnUiThread(() -> {
                // A missing "admin" extra gives null, which setSettingContent treats as no known
                // admin.
                adminId = intent.getStringExtra("admin");
                setSettingContent();
                adapter.notifyDataSetChanged();
            });
		}
	};
	
	public BroadcastReceiver mPrivacyReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isFinishing())
				return;
			
			runOnUiThread(() -> {
                // Turns the boolean extra into the three-state field: true gives 1, false or a
                // missing extra gives 0.
                isGroupPublic = intent.getBooleanExtra("public", false) ? 1 : 0;
                setSettingContent();
            });
		}
	};
	
	public BroadcastReceiver mBlockListReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isFinishing())
				return;
			
			// Only the view needs redoing, because setSettingContent reads the block state from
			// the chat provider again.
			runOnUiThread(ChatSettingsActivity.this::setSettingContent);
		}
	};
	
	/**
	 * Only the current admin can hand over the role, and only while the jabber layer is active.
	 */
	public View.OnClickListener changeAdminClickListener = v -> {
		if (!JabberLayer.getInstance().isActive())
		{
			return;
		}
		
		if (!isMeAdmin)
			return;
		
		selectFriendOfAdmin();
	};
	
	public View.OnClickListener changePublicClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!JabberLayer.getInstance().isActive())
			{
				return;
			}
			
			if (!isMeAdmin)
				return;
			
			// Asks for the opposite of the current state: at 1 it requests private (false), at 0
			// or still -1 it requests public (true). The change appears only when the privacy
			// broadcast comes back.
			JabberLayer.getInstance().changeGroupChatPrivacy(chatId, isGroupPublic != 1);
		}
	};
	
	public AbsListView.OnScrollListener contactListViewScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// While the list moves, the adapter is flagged as scrolling, the name editor is closed
			// and pending avatar loads are cancelled. When scrolling stops, the flag is cleared
			// and the rows are redrawn.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				adapter.scrolling = false;
				adapter.notifyDataSetChanged();
			} else {
				adapter.scrolling = true;
				hideChatNameInterface();
				AvatarsManager.getInstance(ChatSettingsActivity.this).cancelAllLoadAvatarOperation();
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};
	
	/**
	 * Row factory for the participants adapter: every row is a SimpleContactListItem. The
	 * constructor is private, so only this activity creates one, as onCreate does.
	 */
	public static class ItemFactory implements ContactListItemFactory {

		private ItemFactory() {}

		@Override
		public ContactListItem newItem(Context context) {
			return new SimpleContactListItem(context);
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_settings);

		Intent intent = getIntent();
		// Everything below keys on chatId. The name and privacy are read once here from the chat
		// provider.
		chatId		  = intent.getStringExtra("chatid");
		chatName 	  = ChatProviderManager.getChatName(getContentResolver(), chatId);
		isPrivate 	  = ChatProviderManager.isChatPvivate(getContentResolver(), chatId);

		androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();

		// Uses a custom action bar view. titleView comes from it and is filled later in onStart
		// and setSettingContent, so those rely on the action bar being present.
		if(supportActionBar != null) {
		    supportActionBar.setDisplayHomeAsUpEnabled(true);
		    supportActionBar.setDisplayShowCustomEnabled(true);
		    supportActionBar.setCustomView(R.layout.actionbar_custom);
		    View view = supportActionBar.getCustomView();
			titleView = view.findViewById(R.id.txtTitle);
			TextView subTitle = view.findViewById(R.id.txtSubTitle);
			subTitle.setVisibility(View.VISIBLE);
			subTitle.setText(getString(R.string.string_settings).toUpperCase());
			Space span = view.findViewById(R.id.span);
			span.setVisibility(View.VISIBLE);
		}
		
		// A single dialog instance, reused by the block confirmation on each click.
		mMaterialDialog = new me.drakeet.materialdialog.MaterialDialog(this);
		mMaterialDialog.setCanceledOnTouchOutside(true);
		
		listParticipants = findViewById(android.R.id.list);
		// Has to follow the lookup of listParticipants, since it adds the header to it. It also
		// comes before setAdapter, the order that older ListView versions require for header
		// views.
		updateListHeader();
		
		adapter = new UserListAdapter(this, new ItemFactory());
		// Lets the adapter know which participant is this user.
		adapter.setMyJid(JabberLayer.getInstance().getCurrentUserId());
		listParticipants.setAdapter(adapter);
		listParticipants.setOnScrollListener(contactListViewScrollListener);
		listParticipants.setOnItemClickListener((parent, view, position, id) -> {
            // position 0 is the header view
            if (position == 0) {
                return;
            }

            // Turns a list position into an adapter index: list position 3 is adapter item 2.
            position = position - 1;
            if (isUnknownPerson(position)) {
                UserListAdapter.UserInfo user = adapter.getItem(position);
                if (user != null && !TextUtils.isEmpty(user.userId)) {
                    showAddNumberToContactBook(user.userId);
                }
            }
        });
		listParticipants.setDivider(null);
		listParticipants.setDividerHeight(0);

		// Participants load on the thread pool. The admin and privacy requests run on a separate
		// thread, started in onStart once mAdminReceiver and mPrivacyReceiver, which get their
		// answers, are registered.
		new loadGroupMembers(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Sends name changes (chatname) and leaving (chatout) for this screen.
		helper = new InteractorServiceHelper(this);
		
		requests = new Thread(() -> {
            // Admin and public state exist only for group chats.
            if (!isPrivate) {
                JabberLayer.getInstance().requestGroupChatAdminUserId(chatId);
                JabberLayer.getInstance().requestGroupChatPublic(chatId);
            }

            // Shared static flag. The first settings screen to see it clears it and asks for a
            // member refresh, so the refresh is requested once each time the flag is set.
            if (MainActivity.needUpdateGroupMembers) {
                MainActivity.needUpdateGroupMembers = false;
                JabberLayer.getInstance().refreshMemberListOnGroupChat(chatId);
            }

        });
	}
	
    /**
     * One id per adapter item, in adapter order. Before the participants load the array is empty.
     * It is passed as "ids" to MultiChatActivity.
     */
    public final long[] getFriendsIds() {
        int count = adapter.getCount();
        long[] result = new long[count];
        for (int i = 0; i < count; i ++) {
            result[i] = adapter.getItemId(i);
        }
        return result;
    }
	/**
	 * Returns the DATA column of the first row for uri, or the URI path when no cursor is returned.
	 */
	public String getPath(Uri uri, Activity activity) {
		String [] projection = { MediaStore.Images.Media.DATA };
		// managedQuery lets the activity manage the cursor's lifecycle. Only the first row is
		// read.
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		if (cursor == null) return uri.getPath();
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Closes the name editor and brings back the name button. It is called on scroll, from
	 * setSettingContent and from both editor buttons, so any refresh discards unsaved typing.
	 */
	public void hideChatNameInterface() {
		layoutEditChatName.setVisibility(View.GONE);
		buttonSetChatName.setVisibility(View.VISIBLE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(editChatName.getWindowToken(), 0);
		}
	}
	
	/**
	 * position is an adapter index, already shifted past the header. Returns true for a
	 * participant with no phone, or whose phone has no saved contact name. The first row of a
	 * private chat, a missing item and the row labelled string_you are never unknown.
	 */
	public final boolean isUnknownPerson(int position) {
		if (isPrivate && position == 0)
			return false;
		
		UserListAdapter.UserInfo user = adapter.getItem(position);
		
		if (user == null)
			return false;
		
		if (user.nickName.equals(getString(R.string.string_you)))
			return false;
		
		if (TextUtils.isEmpty(user.phone))
			return true;
		
		String contactName = ChatProviderManager.getFriendNameByPhone(getContentResolver(), user.phone);
		return (TextUtils.isEmpty(contactName));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed results are ignored for every request code.
		if (resultCode != RESULT_OK) return;
		if (requestCode == 1) {
			// Wallpaper result: the image URI is turned into a file path. A null path still
			// overwrites the "background_" preference with null, and the screen closes either way.
			String path = BitmapUtils.uri2path(getContentResolver(), intent.getData());
			if (path != null)
				ChatProviderManager.setChatWallpaper(getContentResolver(), chatId, path);
			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("background_" + chatId, path);
			editor.apply();
			finish();
		}
		else if (requestCode == 2)
		{
			// Invite result from GroupChatSettingActivity: its extras are copied onto the new
			// intent with the participants' ids added. Only private chats start that screen, so
			// the action here is "check".
			Intent newIntent = new Intent(ChatSettingsActivity.this, MultiChatActivity.class);
			long[] exids = getFriendsIds();
			newIntent.putExtras(intent);
			newIntent.putExtra("ids", exids);
			newIntent.putExtra("ids-action", isPrivate ? "check" : "exclude");

			if (!isPrivate) newIntent.putExtra("chatid", chatId);
			startActivity(newIntent);
			finish();
		}
		else if (requestCode == CODE_START_CAMERA) {
			// Camera result: the path from CameraActivity is passed as already copied, so no
			// second copy is made.
			String imagePath = intent.getStringExtra("image_path");
			if (imagePath != null) {
				runCropImage(imagePath, true);
			}
		}
		else if (requestCode == IMAGE_GALLERY) {
			Uri uri = intent.getData();

			// Content URIs are resolved to a file path through the media store. When that gives
			// nothing and the authority contains "com.google.android", the stream is copied into a
			// temp photo file, which then counts as already copied. Other empty results do
			// nothing.
			if (uri != null && ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {

				String realPath = MediaStorage.getDataColumn(this, uri, null, null);

				if (TextUtils.isEmpty(realPath)) {
					if (uri.getAuthority().contains("com.google.android")) {
						try {
							File temp = MediaStorage.getInstance().createTempPhotoFile(this);
							FileInputStream inputStream = MediaStorage.getSourceStream(this, uri);
							boolean written = MediaStorage.copyToFile(inputStream, temp);
							if (written) realPath = temp.getAbsolutePath();
							inputStream.close();

							if (realPath != null) {
								runCropImage(realPath, true);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				else {
					runCropImage(realPath, false);
				}
			} else if (uri != null && "file".equalsIgnoreCase(uri.getScheme())) {
				String path = getPath(uri, this);
				runCropImage(path, false);
			}
		}
		else if (requestCode == CODE_GPUEDIT_PROCESS) {
			String savedPath = intent.getStringExtra("RESULT_EDIT_IMAGE");
			if (savedPath != null) {
				try {
					// The edited image is decoded downscaled toward 256 by 256, shown at once, its
					// file deleted, and the bitmap sent as the new group icon. Any failure is only
					// printed.
					Bitmap avatarSmall	= BitmapUtils.decodeSampledBitmapFromFile(savedPath, 256, 256);
					groupChatIcon.setImageBitmap(avatarSmall);
					File file = new File(savedPath);
					file.delete();

					JabberLayer.getInstance().changeGroupChatIcon(chatId, avatarSmall);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if (requestCode == 6) {
			// Contact-picker result: the _ID from the first row of the picked contact gets the
			// number "+" plus selectedUserId, so user "123" is added as "+123". Contact sync is
			// flagged whether or not a number was added.
			Uri contactData = intent.getData();
			if (contactData != null) {
				Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int contactId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
					ContactManager.addNumber(this, contactId, "+"+selectedUserId);
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			PostService.setNeedSyncContact(true);
		}
	}

	/**
	 * Item 0 takes a photo and item 1 opens the gallery. Item 2, cancel, only dismisses the
	 * dialog.
	 */
	public void onClickChangeGroupChatIcon() {
		CharSequence [] items = {getString(R.string.string_take_photo),
				getString(R.string.string_choose_from_library),
				getString(R.string.string_cancel)};

		AlertDialog.Builder builder = new AlertDialog.Builder(ChatSettingsActivity.this);
		builder.setTitle(R.string.string_add_photo);
		builder.setIcon(R.drawable.ic_logo);
		builder.setItems(items, (dialog, which) -> {
            if (which == 0)
                onClickTake();
            else if (which == 1)
                onClickGallery();
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
		builder.show();
	}

	public void onClickGallery() {
		// When the permission is missing, it is requested under IMAGE_BACK and this call stops.
		// onRequestPermissionsResult calls the method again once the permission is granted. The
		// picked image returns under IMAGE_GALLERY.
		if ( !PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA )) {
			PermissionUtils.requestPermissions(this, IMAGE_BACK, Manifest.permission.CAMERA);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(Intent.createChooser(intent, getString(R.string.string_select_file)) , IMAGE_GALLERY);
	}

	public void onClickTake() {
		// Same permission flow under IMAGE_CAPTURE. The captured path comes back with
		// CODE_START_CAMERA.
		if ( !PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA  )) {
			PermissionUtils.requestPermissions(this, IMAGE_CAPTURE, Manifest.permission.CAMERA);
			return;
		}
		startActivityForResult(new Intent(this, CameraActivity.class), CODE_START_CAMERA);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation closes the screen. Every item is reported as handled, including ones other
		// than home.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked, which covers it since each request asks for one
		// permission. A denial shows a toast pointing to the settings.
		switch (requestCode) {
			case IMAGE_CAPTURE:{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					onClickTake();
				}else{
					Toast.makeText(this, R.string.string_go_to_setting_enable_camera_permission, Toast.LENGTH_LONG).show();
				}
			}
			break;
			case IMAGE_BACK: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					onClickGallery();
				}else{
					Toast.makeText(this, R.string.string_go_to_setting_enable_camera_permission, Toast.LENGTH_LONG).show();
				}
			} break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		FirebaseAnalytics tracker = YabbManager.getTracker();
		if (tracker != null) {
			tracker.setCurrentScreen(this, "Chat Setting Screen", null);
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		
		// Paired with PostService.unregister in onStop.
		PostService.register(this);
		
		// A positive global "mute_setting" shows the muted bell whatever this chat's settings are.
		// Otherwise the chat counts as muted only when both its mute setting and its muted-until
		// time are positive.
		long muteTime = PreferenceManager.getDefaultSharedPreferences(this).getLong("mute_setting", 0);
		
		if (muteTime > 0) {
			buttonSetGroupMuteSetting.setText(String.format("%s %s", getString(R.string.fa_bell_slash), getString(R.string.string_notifications)));
		} else {
			int muteSettings 	= ChatProviderManager.getChatMuteSetting(getContentResolver(), chatId);
			long mutedUntil		= ChatProviderManager.getChatMuteTimeSetting(getContentResolver(), chatId);
			
			if (muteSettings > 0 && mutedUntil > 0) {
				buttonSetGroupMuteSetting.setText(String.format("%s %s", getString(R.string.fa_bell_slash), getString(R.string.string_notifications)));
			} else {
				buttonSetGroupMuteSetting.setText(String.format("%s %s", getString(R.string.fa_bell), getString(R.string.string_notifications)));
			}
		}
		
		// Plain name first. setSettingContent, called at the end of this method, replaces the
		// title with the suffixed form once privacy is known.
		titleView.setText(StringUtils.firstCapitalName(this.chatName));
		buttonSetChatName.setText(StringUtils.firstCapitalName(this.chatName));
		
		// The receivers are active only between onStart and onStop, so broadcasts sent while
		// stopped are missed. The setSettingContent call below redraws from the last stored
		// values.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mAdminReceiver, new IntentFilter("got_admin_group_chat"));
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mPrivacyReceiver, new IntentFilter("got_privacy_group_chat"));
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(mBlockListReceiver, new IntentFilter("updated_blocklist"));
		// Starts only after registration, so the admin and privacy answers find a receiver.
		if (requests.getState() == Thread.State.NEW) requests.start();
		
		setSettingContent();
	}
	
	@Override
	public void onStop() {
		// Undoes the onStart registrations.
		PostService.unregister();
		
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mAdminReceiver);
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mPrivacyReceiver);
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mBlockListReceiver);
		
		super.onStop();
	}

	// Images that are not already a private temporary copy are copied before editing.
	public final void runCropImage(String path, boolean alreadyCopied) {
		String copiedImagePath;
		if (!alreadyCopied) {
			// The copy is always made under the media name crop_temp_image. A null copy means the
			// image cannot be used, and the flow stops with a toast.
			String mediaName = "crop_temp_image";
			copiedImagePath  = MediaStorage.getInstance().copyMedia(mediaName, path);

			if (copiedImagePath == null) {
				Toast.makeText(ChatSettingsActivity.this, getResources().getString(R.string.string_not_supported_current_image), Toast.LENGTH_SHORT).show();
				return;
			}
		} else copiedImagePath = path;

		// The editor runs in avatar mode on the copied path. Its result returns under
		// CODE_GPUEDIT_PROCESS with the path in the "RESULT_EDIT_IMAGE" extra.
		Intent intent = new Intent(this, GPUImageEditActivity.class);
		intent.setAction("Photo");
		intent.putExtra("isAvatarMode", true);
		intent.putExtra("imageUri", copiedImagePath);
		startActivityForResult(intent, CODE_GPUEDIT_PROCESS);
	}

	/**
	 * The WeakReference keeps the task from holding the activity. Both steps stop when the
	 * activity is gone or finishing.
	 */
	public static class loadGroupMembers extends AsyncTask<Void, Void, Void> {
		public WeakReference<ChatSettingsActivity> activityReference;

		public loadGroupMembers(ChatSettingsActivity context) {
			activityReference = new WeakReference<>(context);
		}

		@Override
		public Void doInBackground(Void... params) {
			ChatSettingsActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) return null;

			// The background step reads participant ids and hands them to the adapter to sort. The
			// UI step then refreshes the list and the controls, some of which depend on the
			// participant count.
			List<String> jids = ChatProviderManager.getChatParticipantsIds(activity.getContentResolver(), activity.chatId);
			activity.adapter.setAndSortedNames(jids);

			return null;
		}

		@Override
		public void onPostExecute(Void aVoid) {

			ChatSettingsActivity activity = activityReference.get();

			if (activity == null || activity.isFinishing()) return;

			activity.adapter.updateList();
			activity.setSettingContent();
		}
	}

	/**
	 * Builds parallel arrays from the adapter, and the chosen index picks the phone at the same
	 * position, so getNames and getPhones must keep the same order and size. The admin is changed
	 * by phone, and the new admin comes back through the admin broadcast.
	 */
	public final void selectFriendOfAdmin() {
		List<String> namesList = adapter.getNames();
		List<String> phonesList = adapter.getPhones();
		
		String[] names = new String[namesList.size()];
		String[] phones = new String[phonesList.size()];
		
		namesList.toArray(names);
		phonesList.toArray(phones);

		AlertDialog.Builder builder = new AlertDialog.Builder(ChatSettingsActivity.this);
		builder.setTitle(R.string.string_change_admin);
		builder.setIcon(R.drawable.ic_logo);
		builder.setItems(names, (dialog, which) -> {
			String selectedPhone = phones[which];
			JabberLayer.getInstance().changeGroupChatAdminId(chatId, selectedPhone);
			
			try {

				dialog.dismiss();

			} catch (RuntimeException e)
			{
				e.printStackTrace();
			}
		});
		builder.show();
	}
	
	/**
	 * The one place that turns the shared fields into visibility and labels. It is called from
	 * onStart, the receivers and the member loader, and may run any number of times. An exception
	 * stops the remaining updates and is only printed.
	 */
	public void setSettingContent() {
		hideChatNameInterface();
		
		try {
			String adminId = this.adminId;
			
			// Recomputed on every call, so a lost admin role hides the admin controls at the next
			// refresh.
			isMeAdmin = false;
			
			if (adminId != null)
			{
				adapter.setAdmin(adminId);
				
				String currentJid = JabberLayer.getInstance().getCurrentUserId();
				if (adminId.equals(currentJid)) {
					isMeAdmin = true;
				}
			}
			
			// Invites are offered in private chats, to the admin and in public groups; non-admins
			// in a private group don't see the button.
			if (isPrivate || isMeAdmin || isGroupPublic == 1) {
				buttonInviteFriends.setVisibility(View.VISIBLE);
			} else {
				buttonInviteFriends.setVisibility(View.GONE);
			}

			if(isMeAdmin) {
				buttonChangeGroupPhoto.setVisibility(View.VISIBLE);
				buttonSetChatName.setEnabled(true);
				layoutChangeRoomInfo.setVisibility(View.VISIBLE);
				
				// Handing over the role needs another participant, so with a single adapter row
				// the button is hidden.
				if(adapter.getCount() > 1)
					buttonChangeAdmin.setVisibility(View.VISIBLE);
				else
					buttonChangeAdmin.setVisibility(View.GONE);
				
				// While isGroupPublic is still -1, neither label is set.
				if (isGroupPublic == 1) {
					buttonChangePublic.setText(String.format("%s %s", getString(R.string.fa_lock), getString(R.string.string_change_to_private)));
				} else if (isGroupPublic == 0) {
					buttonChangePublic.setText(String.format("%s %s", getString(R.string.fa_unlock), getString(R.string.string_change_to_public)));
				}
				
			} else {
				buttonChangeGroupPhoto.setVisibility(View.GONE);
				buttonSetChatName.setEnabled(false);
				layoutChangeRoomInfo.setVisibility(View.GONE);
			}
			
			buttonSetChatName.setVisibility(isPrivate ? View.GONE : View.VISIBLE);
			buttonLeaveChat.setVisibility(isPrivate ? View.GONE : View.VISIBLE);
			
			if (isPrivate) {				
				buttonBlock.setVisibility(View.VISIBLE);
				
				// Also switches sending on or off in the open chat screen through the static
				// ChatActivity.currentChatActivity.
				if(ChatProviderManager.isUserBlocked(getContentResolver(), chatId)){
					buttonBlock.setText(String.format("%s %s", getString(R.string.fa_user), getString(R.string.string_unblock)));
                    ChatActivity.currentChatActivity.setSendPossible(false);
				} else {
					buttonBlock.setText(String.format("%s %s", getString(R.string.fa_ban), getString(R.string.string_block)));
                    ChatActivity.currentChatActivity.setSendPossible(true);
				}
				
			} else {
				buttonBlock.setVisibility(View.GONE);
			}
			
			String chatName = this.chatName;
			if (!isPrivate)
			{
				// Example: name "team" in a public group gives "team (" plus the string_public
				// text plus ")", and firstCapitalName is then applied. At -1 no suffix is added.
				if (isGroupPublic == 1)
					chatName = String.format("%s (%s)", this.chatName, getString(R.string.string_public));
				else if (isGroupPublic == 0)
					chatName = String.format("%s (%s)", this.chatName, getString(R.string.string_private));
			}
			
			titleView.setText(StringUtils.firstCapitalName(chatName));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * The number is shown with a leading "+" added. Create-new opens the contacts app with the
     * number filled in and force-create set, under request code 7, which onActivityResult has no
     * branch for. Add-to-existing stores userId and opens the picker under code 6.
     */
    public final void showAddNumberToContactBook(final String userId) {
        CharSequence [] items = {getResources().getString(R.string.string_create_new_contact),
                getResources().getString(R.string.string_add_to_existing_contact),
                getResources().getString(R.string.string_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setItems(items, (dialog, which) -> {
            if (which == 0) {
                Intent addIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:+" + userId));
                addIntent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
                startActivityForResult(addIntent, 7);
            }
            else if (which == 1) {
                selectedUserId = userId;
                Intent pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(pickIntent, 6);
            }

            try {

                dialog.dismiss();

            } catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        });

        builder.show();
    }

	@SuppressLint("InflateParams")
	public final void updateListHeader() {
		// Inflated and attached only once. A later call would only rebind views and listeners on
		// the existing header.
		if (mHeaderView == null) {
			mHeaderView = LayoutInflater.from(this).inflate(R.layout.list_item_chat_setting_header, null, false);
			listParticipants.addHeaderView(mHeaderView);
		}
		
		buttonSetChatName = mHeaderView.findViewById(R.id.button_set_chat_name);
		buttonSetChatName.setOnClickListener(setChatNameListener);
		
		buttonSetChatWallpaper = mHeaderView.findViewById(R.id.button_set_chat_wallpaper);
		buttonSetChatWallpaper.setText(String.format("%s %s", getString(R.string.fa_image), getString(R.string.string_set_chat_wallpaper)));
		buttonSetChatWallpaper.setOnClickListener(setWallpaperListener);

		buttonChangeGroupPhoto = mHeaderView.findViewById(R.id.button_change_group_photo);
		buttonChangeGroupPhoto.setText(String.format("%s %s", getString(R.string.fa_photo), getString(R.string.string_change_group_photo)));
		buttonChangeGroupPhoto.setOnClickListener(changeGroupPhotoListener);

		textParticipantsCount = mHeaderView.findViewById(R.id.text_participants_count);
		textParticipantsCount.setText(R.string.string_participants);
		
		// Private chats hide the group-only frame and the participant count label.
		if (!isPrivate) {
			mHeaderView.findViewById(R.id.group_chat_setting_frame).setVisibility(View.VISIBLE);
        } else {
	        mHeaderView.findViewById(R.id.group_chat_setting_frame).setVisibility(View.GONE);
        	textParticipantsCount.setVisibility(View.GONE);
        }
		
		buttonSetGroupMuteSetting = mHeaderView.findViewById(R.id.button_set_chat_mute_setting);
		buttonSetGroupMuteSetting.setOnClickListener(setMuteSettingListener);
		
		buttonChangeAdmin = mHeaderView.findViewById(R.id.button_change_admin);
		buttonChangeAdmin.setText(String.format("%s %s", getString(R.string.fa_graduation_cap), getString(R.string.string_change_admin)));
		buttonChangeAdmin.setOnClickListener(changeAdminClickListener);
		
		buttonChangePublic = mHeaderView.findViewById(R.id.button_change_public);
		// Default label, which setSettingContent replaces once isGroupPublic is 0 or 1.
		buttonChangePublic.setText(String.format("%s %s", getString(R.string.fa_lock), getString(R.string.string_change_to_private)));
		buttonChangePublic.setOnClickListener(changePublicClickListener);
		
		buttonInviteFriends = mHeaderView.findViewById(R.id.button_invite);
		buttonInviteFriends.setText(String.format("%s %s", getString(R.string.fa_users), getString(R.string.string_invite_friends)));
		buttonInviteFriends.setOnClickListener(inviteClickListener);
		
		layoutChangeRoomInfo = mHeaderView.findViewById(R.id.layout_change_room_info);
		buttonLeaveChat = mHeaderView.findViewById(R.id.button_leave);
		buttonLeaveChat.setText(String.format("%s %s", getString(R.string.fa_sign_out), getString(R.string.string_leave_chat)));
		buttonLeaveChat.setOnClickListener(leaveChatClickListener);
		
		buttonBlock = mHeaderView.findViewById(R.id.button_block);
		// Starting label only; setSettingContent sets the text for the real block state.
		buttonBlock.setText(String.format("%s %s", getString(R.string.fa_user), getString(R.string.string_unblock)));
		buttonBlock.setOnClickListener(blockClickListener);
		
		editChatName = mHeaderView.findViewById(R.id.editChatName);
		editChatName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A leading space clears the whole field, so a name cannot start with a space.
				// This is checked on every change.
				if (s.length() > 0 && s.subSequence(0, 1).toString().equalsIgnoreCase(" ")) {
					editChatName.setText("");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@SuppressLint("SetTextI18n")
			@Override
			public void afterTextChanged(Editable s) {
				// Shows how many of 25 characters are left: "abc" gives "22/25". edit_namecounter
				// is assigned just below, and the watcher fires only on later edits.
				edit_namecounter.setText(String.valueOf(25 - editChatName.getText().length())
						+ "/" + String.valueOf(25));
				
			}
		});
		edit_namecounter = (TextView) mHeaderView.findViewById(R.id.txt_namecounter);
		
		layoutEditChatName = mHeaderView.findViewById(R.id.layout_edit_chat_name);
		
		layoutEditChatName.setVisibility(View.GONE);
		
		editChatNameOK = mHeaderView.findViewById(R.id.button_accept);
		editChatNameOK.setOnClickListener(view -> {
            hideChatNameInterface();

            // The name is trimmed, and an empty or all-space name just closes the editor.
            // Otherwise it is sent through the helper, saved in the provider, kept in chatName and
            // shown with the same suffix rule as setSettingContent.
            String chatName = editChatName.getText().toString().trim();

            if (!TextUtils.isEmpty(chatName)) {
                helper.chatname(chatId, chatName);

                ChatProviderManager.setChatName(getContentResolver(), chatId, chatName);
                this.chatName = chatName;

                String chatNameWithGroup = chatName;
                if (!isPrivate) {
                    if (isGroupPublic == 1)
                        chatNameWithGroup = String.format("%s (%s)", chatName, getString(R.string.string_public));
                    else if (isGroupPublic == 0)
                        chatNameWithGroup = String.format("%s (%s)", chatName, getString(R.string.string_private));
                }
                titleView.setText(StringUtils.firstCapitalName(chatNameWithGroup));
                buttonSetChatName.setText(StringUtils.firstCapitalName(chatName));
            }
        });
		
		editChatNameCancel = mHeaderView.findViewById(R.id.button_cancel);
		editChatNameCancel.setOnClickListener(view -> hideChatNameInterface());
		
		groupChatIcon = mHeaderView.findViewById(R.id.group_chat_icon);

		// Group chats use chatId as the avatar id; other chats have "+" removed, so "+123" becomes
		// "123".
		String avatarUserId = chatId;
		if(!JabberLayer.getInstance().isGroupChat(chatId)) {
			avatarUserId = chatId.replace("+", "");
		}
		// The callback sets the image and only then makes the icon clickable, so with no avatar
		// bitmap the icon opens nothing. The viewer is given the unstripped chatId.
		AvatarsManager.getInstance(this).getAvatar(avatarUserId, -1, true, (avatarUserId1, systemAvatarId, bitmap) -> {
            if (bitmap != null) {
                groupChatIcon.setImageBitmap(bitmap);
				groupChatIcon.setOnClickListener( view -> {
					if (view == mHeaderView.findViewById(R.id.group_chat_icon)) {
						Intent intent = new Intent(ChatSettingsActivity.this, ViewAvatarActivity.class);
						intent.putExtra("user_id", chatId);
						startActivity(intent);
					}
				});
            }
        });
	}
}
