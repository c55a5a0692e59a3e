/*
 * Base chat screen that turns the compose bar's attach buttons into outgoing messages. Each button
 * listener opens a picker, camera, editor or preview activity under a numeric request code, and
 * onActivityResult routes the result by that code. Media files go to MediaUploadService through
 * uploadMedia; locations, YouTube links, GIFs, contacts and voice notes go through
 * sendOutgoingObject, which writes one message per chat on a background thread. Subclasses supply
 * the target chat ids and whisper settings that both paths use. registerEditEvents must run before
 * any button or recording callback can fire, and currentRecordAudio carries one voice recording
 * from start to stop or cancel.
 */
package com.quametro.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.api.ApiUtils;
import com.quametro.api.data.Outgoing;
import com.quametro.api.data.OutgoingContact;
import com.quametro.api.data.OutgoingFile;
import com.quametro.api.data.OutgoingLocation;
import com.quametro.api.data.OutgoingMedia;
import com.quametro.api.data.OutgoingVoice;
import com.quametro.api.data.OutgoingYoutube;
import com.quametro.gpuimage.GPUImageEditActivity;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.VoiceRecordManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.providers.TimeBombManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.services.MediaUploadService;
import com.quametro.ui.fragments.EditMessageFragment;
import com.quametro.util.Base64Utils;
import com.quametro.util.FileProvider7;
import com.quametro.util.PermissionUtils;
import com.quametro.util.UtilDisplay;
import com.quametro.util.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.linphone.PushNotificationUtils;

public abstract class ChatBaseActivity extends CommonActionBarActivity
{
	/**
	 * Gate read by canChat; while it is false, canChat shows the unblock dialog and reports that
	 * nothing may be sent.
	 */
	public boolean isSendPossible = true;
	/**
	 * Set in registerEditEvents; the emoji and sticker listeners and processData dereference it
	 * without a null check, so registerEditEvents must have run before they are used.
	 */
	public EditMessageFragment editMessageFragment;

    // prompts to unblock the contact when sending is not possible
    public boolean canChat(final boolean isCall)
    {
        // The dialog is only a side effect; the method returns isSendPossible unchanged, so
        // callers must check the result and stop themselves. Pressing unblock asks JabberLayer to
        // unblock chatId but does not change isSendPossible here, so this call still returns
        // false.
        if (!isSendPossible)
        {
            View customView = LayoutInflater.from(this).inflate(R.layout.dialog_permission,null);
                TextView message = customView.findViewById(R.id.txtMessage);
                // isCall only selects the wording: the call text for calls, the message text
                // otherwise.
                message.setText(isCall? getResources().getString(R.string.string_unblock_contact_to_make_a_call):
					getResources().getString(R.string.string_unblock_contact_to_send_a_message));

            Button skipButton = customView.findViewById(R.id.btnNotNow);
                skipButton.setText(R.string.string_cancel);
                skipButton.setOnClickListener(v -> mMaterialDialog.dismiss());

            Button yesButton = customView.findViewById(R.id.btnContinue);
                yesButton.setText(R.string.string_unblock);
                yesButton.setTextColor(getResources().getColor(R.color.blue));
                yesButton.setOnClickListener(v -> {
                    mMaterialDialog.dismiss();
                    JabberLayer.getInstance().unblockUser(chatId);
                });

            // The shared mMaterialDialog is reused, so setView replaces whatever content it showed
            // before.
            mMaterialDialog.setView(customView);
            mMaterialDialog.show();
        }

        return isSendPossible;
    }
    /**
     * Fixes orientation while the camera or video capture activity is open; unlockOrientation
     * undoes it in onActivityResult for request codes 2 and 3.
     */
    public void lockOrientation () {
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    /**
     * Returns orientation to the system default, unlike the recording callbacks, which switch to
     * sensor-driven orientation.
     */
    public void unlockOrientation () {
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Copies a picked content Uri into app media storage under a fresh name off the main thread,
     * then hands the copy to the upload service. The activity is held weakly so that a pending
     * task does not keep a closed screen alive, and the work is skipped when the activity is gone
     * or finishing.
     */
    public static class processingMediaTask extends AsyncTask<Void, Void, Void>
    {
        public WeakReference<ChatBaseActivity> activityReference;
        public Uri mUri;
        public String mMediaName;
        public String mComment;

        public processingMediaTask(ChatBaseActivity ctx, Uri uri, String filename, String comment, long size)
        {
            activityReference = new WeakReference<>(ctx);

            mUri = uri;
            mMediaName =  filename;
            mComment = comment;
        }

        @Override
        public Void doInBackground(Void... params)
        {
			ChatBaseActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) return null;

			// The new name keeps only the last extension of the original. For example,
			// "report.final.pdf" splits into three parts and becomes "file_<uuid>.pdf", while
			// "README" has one part and becomes "file_<uuid>".
			String newFileName = UUID.randomUUID().toString();
			String[] files = mMediaName.split("\\.");
			if (files.length > 1)
				newFileName = String.format("file_%s.%s", newFileName, files[files.length-1]);
			else
				newFileName = String.format("file_%s", newFileName);

			String targetPath = MediaStorage.getInstance().getMediaPath(newFileName);
			File targetFile = new File(targetPath);
			if (targetFile.exists())
				targetFile.delete();

			// This runs on a worker thread, so the failure toast goes through UtilDisplay.dispatch
			// instead of being shown directly, and the upload is not started.
			try (FileInputStream inputStream = MediaStorage.getSourceStream(activity, mUri)) {
				MediaStorage.copyToFile(inputStream, targetFile);
				inputStream.close();
			}
			catch (IOException ignore) {
				UtilDisplay.dispatch(() -> Toast.makeText(activity, "Unable to send file.", Toast.LENGTH_LONG).show());
				return null;
			}

			// The upload carries one copied path, plus the original name for display and the
			// generated name. Whisper mode is sent as off with timeout 0, whatever the subclass
			// reports.
			String[] selectedFiles = new String[1];
			selectedFiles[0] = targetPath;

			Intent serv = new Intent(activity, MediaUploadService.class);
			serv.setAction("com.quametro.UPLOAD_MEDIA");
			serv.putExtra("selected_files", selectedFiles);
			serv.putExtra("comment", mComment);
			serv.putExtra("fileName", mMediaName);
			serv.putExtra("newName", newFileName);
			serv.putExtra("whisper_mode_enabled", false);
			serv.putExtra("whisper_mode_timeout", 0);
			// uploadMedia registers the chat and starts the service from this worker thread.
			activity.uploadMedia(serv);
			return null;
        }
    }

	/**
	 * Hooks that every send path reads. One id means a single chat; several ids send a separate
	 * copy to each. The whisper pair decides whether a timeout is attached.
	 */
	public abstract String[] getChatIds();
	public abstract boolean isWhisperMode();
	public abstract int getWhisperTime();

	/**
	 * Opens the multi-select gallery under request 1; the chosen paths come back in the "all_path"
	 * extra.
	 */
	public View.OnClickListener sendFromGalleryClickListener = v -> {
		Intent serv = new Intent(ACTION_MULTIPLE_PICK);
		startActivityForResult(serv, 1);
	};

	/**
	 * The item index selects the action: 0 takes a photo and 1 records a video. Both go through
	 * the camera permission check.
	 */
	public View.OnClickListener sendFromTakePictureListener = v -> {
		AlertDialog.Builder builder = new AlertDialog.Builder(ChatBaseActivity.this);
		builder.setIcon(R.drawable.ic_logo);
		builder.setTitle(R.string.string_choose_action);
		builder.setItems(new String[] {getResources().getString(R.string.string_take_photo),
										getResources().getString(R.string.string_take_video) }, (dialog, which) -> {
			switch (which)
			{
				case 0: // take photo
					takePhoto();
					break;

				case 1: // take video
					takeVideo();
					break;
			}
		});
		builder.show();
	};

	/**
	 * Same picker as the gallery button, switched to videos by the "isVideo" extra and answered
	 * under request 4.
	 */
	public View.OnClickListener sendVideoListener = view -> {
		Intent serv = new Intent(ACTION_MULTIPLE_PICK);
		serv.putExtra("isVideo", true);
		startActivityForResult(serv, 4);
	};

	/**
	 * Does nothing when PushNotificationUtils.isAvailable is false. Without location permission it
	 * asks under code 3, and onRequestPermissionsResult opens the map screen after a grant.
	 * Otherwise it opens the map screen right away under request 8.
	 */
	public View.OnClickListener sendLocationListener = view -> {
		if (!PushNotificationUtils.isAvailable(ChatBaseActivity.this)) return;

		if (!PermissionUtils.hasPermissions(ChatBaseActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION,
				                                                                Manifest.permission.ACCESS_FINE_LOCATION))
			PermissionUtils.requestPermissions(ChatBaseActivity.this, 3, Manifest.permission.ACCESS_COARSE_LOCATION,
					                                                                    Manifest.permission.ACCESS_FINE_LOCATION);
		 else {
			 Intent serv = new Intent(ChatBaseActivity.this, ViewLocationActivity.class);
			 startActivityForResult(serv, 8);
		 }
	};

	/**
	 * The YouTube picker answers under request 9 with the video id, comment and thumbnail data.
	 */
	public View.OnClickListener sendYoutubeListener = view -> {
		Intent serv = new Intent(ChatBaseActivity.this, SendYoutubeActivity.class);
		startActivityForResult(serv, 9);
	};

	/**
	 * The system contact picker returns a contact Uri that request 6 queries.
	 */
	public View.OnClickListener sendContactListener = view -> {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, 6);
	};

	/**
	 * Switches only the fragment's bottom pane; no activity is started.
	 */
	public View.OnClickListener sendEmojiListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			editMessageFragment.setBottomPaneType(EditMessageFragment.BOTTOM_PANE_TYPE.EMOJI);
		}
	};

	/**
	 * Accepts any openable type; request 11 passes the returned Uri to processData for the size
	 * check and comment dialog.
	 */
	public View.OnClickListener sendFileListener = view -> {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("*/*");

		startActivityForResult(intent, 11);
	};

	/**
	 * The GIF picker answers under request 10 with ids, URLs and sizes as string extras.
	 */
	public View.OnClickListener sendGIFListener = view -> {
		Intent serv = new Intent(ChatBaseActivity.this, GifActivity.class);
		startActivityForResult(serv, 10);
	};

	public View.OnClickListener sendStickerListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			editMessageFragment.setBottomPaneType(EditMessageFragment.BOTTOM_PANE_TYPE.STICKER);
		}
	};

	/**
	 * Routes every activity result by request code. Codes 1 to 4 come from pickers and cameras and
	 * feed the editor (5), which uploads. Code 6 feeds the contact preview (7). Codes 7 to 10
	 * build outgoing objects, and 11 handles files.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Runs before the result check, so a cancelled camera or video capture also releases the
		// orientation lock.
		if (requestCode == 3 || requestCode == 2)
			unlockOrientation();

		// Cancelled or empty results stop here, after the orientation unlock.
		if (resultCode != Activity.RESULT_OK || data == null) return;

		// Sticker pack buttons are reloaded after every successful result, whatever the request
		// was.
		if (editMessageFragment != null)
			editMessageFragment.loadStickerPackButtons();

		switch (requestCode) {
			case 1: // Gallery pick photo
				String[] selectedPhotos = data.getStringArrayExtra("all_path");
				// A single photo goes through the editor first. Several photos skip editing and
				// upload together with the current whisper settings.
				if (selectedPhotos != null && selectedPhotos.length > 0) {
					if (selectedPhotos.length == 1) {
						Intent serv = new Intent(ChatBaseActivity.this, GPUImageEditActivity.class);
						serv.setAction("Photo");
						serv.putExtra("imageUri", selectedPhotos[0]);
						startActivityForResult(serv, 5);
					}
					else {
						Intent serv = new Intent(ChatBaseActivity.this, MediaUploadService.class);
						serv.setAction("com.quametro.UPLOAD_MEDIA");
						serv.putExtra("selected_photos", selectedPhotos);
						serv.putExtra("whisper_mode_enabled", isWhisperMode());
						serv.putExtra("whisper_mode_timeout", getWhisperTime());
						uploadMedia(serv);
					}
				}
				break;

			case 2: // Take photo
				// The camera returns a file path. Unless autosave has been turned off (it is on by
				// default), the name after the last slash, for example "img.jpg" from
				// "/a/b/img.jpg", is passed to the gallery saver.
				String imgPath = data.getStringExtra("image_path");
				if (imgPath != null) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ChatBaseActivity.this);
					if (sp.getBoolean("enable-photo_autosave", true))
					{
						String fileName = imgPath.substring(imgPath.lastIndexOf("/") + 1);
						MediaStorage.saveMediaToGallery(ChatBaseActivity.this, fileName);
					}

					Intent serv = new Intent(ChatBaseActivity.this, GPUImageEditActivity.class);
					serv.setAction("Photo");
					serv.putExtra("imageUri", imgPath);
					startActivityForResult(serv, 5);
				}
				break;

			case 3: // Capture video
				// The capture app returns a content Uri, which is turned into a file path because
				// the editor takes a path.
				Uri videoUri = data.getData();
				if (videoUri == null)
					return;

				String path = FileProvider7.getUriRealPath(ChatBaseActivity.this, videoUri);
				Intent serv = new Intent(ChatBaseActivity.this, GPUImageEditActivity.class);
				serv.setAction("Video");
				serv.putExtra("videoUri", path);
				startActivityForResult(serv, 5);
				break;

			case 4: // Gallery pick video
				// Same split as photos: one video goes to the editor, and several upload at once
				// with an empty comment.
				String[] selectedVideos = data.getStringArrayExtra("all_path");

				if (selectedVideos != null && selectedVideos.length > 0) {
					if (selectedVideos.length == 1) {
						Intent video = new Intent(ChatBaseActivity.this, GPUImageEditActivity.class);
						video.setAction("Video");
						video.putExtra("videoUri", selectedVideos[0]);
						startActivityForResult(video, 5);
					}
					else {
						Intent videoUploadIntent = new Intent(ChatBaseActivity.this, MediaUploadService.class);
						videoUploadIntent.setAction("com.quametro.UPLOAD_MEDIA");
						videoUploadIntent.putExtra("selected_videos", selectedVideos);
						videoUploadIntent.putExtra("comment", "");
						videoUploadIntent.putExtra("whisper_mode_enabled", isWhisperMode());
						videoUploadIntent.putExtra("whisper_mode_timeout", getWhisperTime());

						uploadMedia(videoUploadIntent);
					}
				}
				break;

			case 5: // Edited photo or video
				// The editor returns a comment and either an image or a video path;
				// RESULT_IS_VIDEO decides which key and array the upload uses.
				String comment = data.getStringExtra("RESULT_COMMENT");
				String imagePath = data.getStringExtra("RESULT_EDIT_IMAGE");
				String videoPath = data.getStringExtra("RESULT_EDIT_VIDEO");
				boolean isVideo = data.getBooleanExtra("RESULT_IS_VIDEO", false);

				Intent editedUploadIntent = new Intent(this, MediaUploadService.class);
				editedUploadIntent.setAction("com.quametro.UPLOAD_MEDIA");
				if (isVideo)
					editedUploadIntent.putExtra("selected_videos", new String[]{videoPath});
				else
					editedUploadIntent.putExtra("selected_photos", new String[]{imagePath});
				editedUploadIntent.putExtra("comment", comment);
				editedUploadIntent.putExtra("whisper_mode_enabled", isWhisperMode());
				editedUploadIntent.putExtra("whisper_mode_timeout", getWhisperTime());
				uploadMedia(editedUploadIntent);
				break;

			case 6: // Pick Contact
				// Reads _ID and DISPLAY_NAME from the first row and opens the preview in send mode
				// under request 7. The cursor is closed whether or not a row was found.
				Uri contactData = data.getData();
				if (contactData == null) return;
				Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						int dataIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
						int contactId = cursor.getInt(dataIndex);

						dataIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
						String contactName = cursor.getString(dataIndex);

						Intent contactPreviewIntent = new Intent(ChatBaseActivity.this, ContactPreviewActivity.class);
						contactPreviewIntent.putExtra("contact_id", contactId);
						contactPreviewIntent.putExtra("send_mode", true);
						contactPreviewIntent.putExtra("contact_name", contactName);
						startActivityForResult(contactPreviewIntent, 7);
					}
				}
				if (cursor != null)
					cursor.close();
				break;

			case 7: // Send Contact
				// The preview returns the contact as XML, which sendContactInfo Base64-encodes
				// before sending.
				String cName = data.getStringExtra("contact_name");
				String contactInfoXml = data.getStringExtra("contact_info_xml");
				sendContactInfo(cName, contactInfoXml);
				break;

			case 8: // Send Location
				// Missing width or height default to 0. The chat id and message key are filled in
				// per chat by sendOutgoingObject.
				String locationAddr = data.getStringExtra("address");
				String locationData = data.getStringExtra("location");
				String thumb = data.getStringExtra("thumb");
				int width = data.getIntExtra("width", 0);
				int height = data.getIntExtra("height", 0);

				sendOutgoingObject(new OutgoingLocation(null, null, locationAddr, locationData, thumb, width, height));
				break;

			case 9: // Send Youtube Video
				// Two thumbnail extras are read, "thumb" and "thumbnail-url", and both are passed
				// to the YouTube object.
				String commentText = data.getStringExtra("comment");
				String thumbnailUrl = data.getStringExtra("thumb");
				int thumb_width = data.getIntExtra("width", 0);
				int thumb_height = data.getIntExtra("height", 0);

				String videoId = data.getStringExtra("video-id");
				String thumbnail = data.getStringExtra("thumbnail-url");

				sendOutgoingObject(new OutgoingYoutube(null, null, thumbnailUrl,
						commentText, videoId, thumbnail, thumb_width, thumb_height));
				break;

			case 10: // Send a GIF Image
				// Size and dimensions arrive as strings and are parsed to int, with 0 when absent.
				// The file name is built as "gif_<id>.gif".
				String gifId = data.getStringExtra("gifID");
				Bitmap gifThumb = data.getParcelableExtra("thumb");
				String fileSize = data.getStringExtra("fileSize");
				String url = data.getStringExtra("gifUrl");
				String previewUrl = data.getStringExtra("mediaURL");
				String gifWidth = data.getStringExtra("gifWidth");
				String gifHeight = data.getStringExtra("gifHeight");
				String gifComment = data.getStringExtra("comment");

				OutgoingMedia fileMedia = new OutgoingMedia(null, 1, null, url,
						previewUrl,
						String.format(Locale.getDefault() ,"gif_%s.gif", gifId),
						fileSize != null ? Integer.parseInt(fileSize) : 0, gifComment,
						gifWidth != null ? Integer.parseInt(gifWidth) : 0,
						gifHeight != null ? Integer.parseInt(gifHeight) : 0);
				sendOutgoingObject(fileMedia);
				break;

			case 11: // Upload files
				// processData shows a dialog, so it is routed through UtilDisplay.dispatch.
				Uri fileUri = data.getData();
				if  (fileUri != null)
				{
					UtilDisplay.dispatch(() -> processData(fileUri));
				}
				break;
		}
	}

	/**
	 * Must run after the layout holding the input area fragment is in place. It binds every attach
	 * button and the three voice recording callbacks, and sets editMessageFragment.
	 */
	public void registerEditEvents()
	{
		editMessageFragment = (EditMessageFragment) getSupportFragmentManager().findFragmentById(android.R.id.inputArea);

		editMessageFragment.setOnPickFromGalleryClickListener(sendFromGalleryClickListener);
		editMessageFragment.setOnTakePictureClickListener(sendFromTakePictureListener);
		editMessageFragment.setOnSendVideoClickListener(sendVideoListener);
		editMessageFragment.setOnSendLocationClickListener(sendLocationListener);
		editMessageFragment.setOnSendYoutubeClickListener(sendYoutubeListener);
		editMessageFragment.setOnSendContactClickListener(sendContactListener);
		editMessageFragment.setOnSendEmojiClickListener(sendEmojiListener);
		editMessageFragment.setOnSendFileClickListener(sendFileListener);
		editMessageFragment.setOnSendGIFClickListener(sendGIFListener);
		editMessageFragment.setOnSendStickerClickListener(sendStickerListener);

		editMessageFragment.setRecordStartProc(this::onRecordStarted);
		editMessageFragment.setRecordStoppedProc(this::onRecordStopped);
		editMessageFragment.setRecordCanceledProc(this::onRecordCanceled);
	}

    /**
     * The XML is Base64-encoded before it is wrapped in an OutgoingContact and sent.
     */
    public void sendContactInfo(String name, String contactInfoXml) {
        String contactInfoXmlEncoded = Base64Utils.encode(contactInfoXml);
        OutgoingContact outgoingObject = new OutgoingContact(null, null, name, contactInfoXmlEncoded);
        sendOutgoingObject(outgoingObject);
    }

    /**
     * Runs on a new thread. The same object is reused for every chat: its chatid and key are
     * overwritten on each pass before the database insert, so each row reflects the current chat.
     * The concrete type decides the body text passed to requestNewMessage and the provider insert.
     */
    public void sendOutgoingObject(final Outgoing outgoingObject)
    {
        new Thread(() -> {
            String[] allPhones = getChatIds();
            List<String> phones = Arrays.asList(allPhones);
            // All ids go to addchat together, and that chat is registered before any message is
            // written.
            String[] mainPhone = ApiUtils.packPhones(phones);

            InteractorServiceHelper api = new InteractorServiceHelper(this);
            api.addchat(mainPhone);

           // Each id gets its own message key and local row, in the order getChatIds returned.
           for (String chatId : allPhones) {
                outgoingObject.chatid = chatId;

                // send message to server & db
                if (outgoingObject instanceof OutgoingLocation) {
                    OutgoingLocation location = (OutgoingLocation)outgoingObject;
                    outgoingObject.key = JabberLayer.getInstance().requestNewMessage(chatId, location.body, null, false);
                    ChatProviderManager.addOutgoingLocation(getContentResolver(), location);
                }
                else if (outgoingObject instanceof OutgoingYoutube) {
                    OutgoingYoutube youtube = (OutgoingYoutube)outgoingObject;
                    outgoingObject.key = JabberLayer.getInstance().requestNewMessage(chatId, youtube.comment, null, false);
                    ChatProviderManager.addOutgoingYoutube(getContentResolver(), youtube);
                }
                else if (outgoingObject instanceof OutgoingVoice) {
                    OutgoingVoice voice = (OutgoingVoice)outgoingObject;
                    outgoingObject.key = JabberLayer.getInstance().requestNewMessage(chatId, "", null, false);
                    ChatProviderManager.addOutgoingVoice(getContentResolver(), voice);
                }
                else if (outgoingObject instanceof OutgoingContact) {
                    OutgoingContact contact = (OutgoingContact)outgoingObject;
					// Contacts take their key from the local insert rather than from
					// requestNewMessage.
					outgoingObject.key = ChatProviderManager.addOutgoingContact(getContentResolver(), outgoingObject.chatid, contact.name, contact.dataXML);
                }
                else if (outgoingObject instanceof OutgoingMedia) {
                    OutgoingMedia media = (OutgoingMedia)outgoingObject;
                    outgoingObject.key = JabberLayer.getInstance().requestNewMessage(chatId, media.comment, null, false);
                    ChatProviderManager.addOutgoingMedia(getContentResolver(), media);
                }
                else if (outgoingObject instanceof OutgoingFile) {
                    OutgoingFile outgoingFile = (OutgoingFile)outgoingObject;
                    outgoingObject.key = JabberLayer.getInstance().requestNewMessage(chatId, outgoingFile.body, null, false);
                    ChatProviderManager.addOutgoingFile(getContentResolver(), outgoingFile);
                }

                // The whisper timeout is attached per message and only when a key was produced.
                if (isWhisperMode() && outgoingObject.key != null)
                    TimeBombManager.getInstance(this).setMessageTimeout(outgoingObject.key, getWhisperTime(), this);
            }

            try {
                // Queued messages are flushed once after the loop; a JSONException is only logged.
                JabberLayer.getInstance().YabbApiSend();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }).start();
    }
    /**
     * Without camera permission it asks under code 1, and a grant calls takePhoto again. With
     * permission it locks orientation and opens the in-app camera under request 2, which returns
     * "image_path".
     */
    public final void takePhoto()
	{
		// validate permission to use the camera
		if (!PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA))
		{
			PermissionUtils.requestPermissions(this, 1, Manifest.permission.CAMERA);
		}
		else
			{
			// take photo is authorized.
            lockOrientation();
			Intent cameraIntent = new Intent(ChatBaseActivity.this, CameraActivity.class);
			startActivityForResult(cameraIntent, 2);
		}
	}

	/**
	 * Asks for camera permission under code 2. Orientation is locked only when some app can handle
	 * video capture; if none can, nothing happens. Launch failures are logged. The result comes
	 * back under request 3.
	 */
	public final void takeVideo()
	{
		// validate permission to use the camera
		if (!PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA))
		{
			PermissionUtils.requestPermissions(this, 2, Manifest.permission.CAMERA);
		}
		else
		{
			// video capture is authorized.
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

			if (intent.resolveActivity(getPackageManager()) != null)
			{
                lockOrientation();

				try {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivityForResult(intent, 3);
				}
                catch (RuntimeException e) {
                    e.printStackTrace();
                }
			}
		}
	}

	/**
	 * Permission codes 1, 2 and 3 match photo, video and location. The camera cases retry the
	 * action or show a settings hint; a refused location request shows nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 1)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				takePhoto();
			}
			else
			{
				Toast.makeText(ChatBaseActivity.this, R.string.string_go_to_setting_enable_camera_permission, Toast.LENGTH_LONG).show();
			}
		}
		else if (requestCode == 2)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				takeVideo();
			}
			else
			{
				Toast.makeText(ChatBaseActivity.this, R.string.string_go_to_setting_enable_camera_permission, Toast.LENGTH_LONG).show();
			}
		}
		else if (requestCode == 3)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Intent serv = new Intent(ChatBaseActivity.this, ViewLocationActivity.class);
				startActivityForResult(serv, 8);
			}
		}
	}

    /**
     * Custom action for the multi-select picker used by both the gallery and video buttons.
     */
    private static final String ACTION_MULTIPLE_PICK = "yabb.ACTION_MULTIPLE_PICK";

    /**
     * 25 MiB, which is 26,214,400 bytes; processData rejects anything larger.
     */
    public int FILE_SIZE_LIMIT = 1024 * 1024 * 25;
    /**
     * Kept in a field so the dialog's own button handlers can dismiss it.
     */
    public AlertDialog mCommentDialog;

    /**
     * Registers the packed chat ids with addchat on the calling thread first. A single chat is
     * sent as "chatid" and several as "chat-id-array". From Android O the service is started as a
     * foreground service.
     */
    public void uploadMedia(Intent serv) {
        String[] chatids = getChatIds();
        List<String> phones = Arrays.asList(chatids);
        String[] mainPhoneNumber = ApiUtils.packPhones(phones);

        InteractorServiceHelper api = new InteractorServiceHelper(this);
        api.addchat(mainPhoneNumber);

        if (chatids.length == 1)
            serv.putExtra("chatid", chatids[0]);
        else
            serv.putExtra("chat-id-array", chatids);

        if (VersionUtils.hasO())
            startForegroundService(serv);
        else
            startService(serv);
    }

    /**
     * A resolvable file path gives the size from File.length and the name after the last slash.
     * Otherwise the name and size come from the provider's OpenableColumns row, and a missing name
     * or size aborts with a toast.
     */
    public final void processData(Uri data)
    {
        String uriRealPath = FileProvider7.getUriRealPath(ChatBaseActivity.this, data);
        long fSize = 0;
        String fName = null;

        if (TextUtils.isEmpty(uriRealPath))
        {
            try (Cursor returnCursor = getContentResolver().query(data, null, null, null, null, null))
            {
                if (returnCursor != null && returnCursor.moveToFirst())
                {
                    fName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    if (!returnCursor.isNull(sizeIndex))
                        fSize = returnCursor.getLong(sizeIndex);
                }
            }

            if (TextUtils.isEmpty(fName) || fSize == 0)
            {
                Toast.makeText(ChatBaseActivity.this, "Unable to send file.", Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            fSize = new File(uriRealPath).length();
            fName = uriRealPath.substring(uriRealPath.lastIndexOf("/")+1);
        }

        // The limit is inclusive: 26,214,400 bytes passes, while 26,214,401 is refused.
        if  (fSize == 0 || fSize > FILE_SIZE_LIMIT)
        {
            Toast.makeText(ChatBaseActivity.this, "The file you have selected is larger than 25MB. Unable to send file.", Toast.LENGTH_LONG).show();
            return;
        }

        // The dialog cannot be cancelled, so it closes only through its buttons.
        View customView = LayoutInflater.from(this).inflate(R.layout.dialog_add_comment,null);
            EditText txtComment = customView.findViewById(R.id.editComment);
            txtComment.requestFocus();

        // Final copies for capture by the button lambdas.
        final String mediaName = fName;
        final long mediaSize = fSize;

        mCommentDialog = new AlertDialog.Builder(ChatBaseActivity.this)
            .setIcon(R.drawable.yabb_logo)
            .setTitle(fName)
            .setCancelable(false)
            .setView(customView)
            .setPositiveButton(getResources().getString(R.string.string_send), (dialog, which) ->
            {
                UiUtils.hideOnScreenKeyboard(ChatBaseActivity.this, txtComment);
                String comment = txtComment.getText().toString();

                // THREAD_POOL_EXECUTOR lets the copy run alongside other AsyncTasks instead of
                // waiting behind them on the default serial executor.
                new processingMediaTask(ChatBaseActivity.this, data, mediaName, comment, mediaSize)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                try {
                    if (mCommentDialog != null)
                        mCommentDialog.dismiss();
                } catch (RuntimeException ignore) { }

            })
            .setNegativeButton(R.string.string_cancel, (dialog, which) ->
            {
                UiUtils.hideOnScreenKeyboard(ChatBaseActivity.this, txtComment);
                try {
                    mCommentDialog.dismiss();
                    mCommentDialog = null;
                } catch (RuntimeException ignore) { }
            })
            .create();

        try {
            // ADJUST_RESIZE lets the dialog shrink when the keyboard opens. If showing fails, the
            // method returns before hiding the bottom pane.
            mCommentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mCommentDialog.show();
        } catch (RuntimeException ignore) { return; }

        // The attach pane is hidden only after the dialog is actually showing.
        editMessageFragment.setPaneInvisible();
    }

    /**
     * The OutgoingVoice is created before recording starts so that stop and cancel can find the
     * file by its random .m4a name. Orientation is fixed while recording.
     */
    public void onRecordStarted()
	{
		String audioName = UUID.randomUUID().toString()+".m4a";

		currentRecordAudio = new OutgoingVoice(null, null, audioName);
		String audioPath = MediaStorage.getInstance().getMediaPath(audioName);
		VoiceRecordManager.getInstance().startRecord(audioPath);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	/**
	 * Stops recording and deletes the partial file, then clears the state and returns orientation
	 * to the sensor.
	 */
	public void onRecordCanceled()
	{
		VoiceRecordManager.getInstance().stopRecord();

		if (currentRecordAudio != null)
			MediaStorage.getInstance().remove(currentRecordAudio.mediaName);

		currentRecordAudio = null;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Ignored when no recording is active. A zero duration drops the note without sending it.
	 */
	public void onRecordStopped()
	{
		if (currentRecordAudio == null)
			return;

		long duration = VoiceRecordManager.getInstance().stopRecord();

		if (duration == 0)
		{
			currentRecordAudio = null;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			return;
		}

		// Rounds up to whole seconds: 1 gives 1, 1000 gives 1, and 1001 gives 2.
		currentRecordAudio.seconds = (duration+999)/1000;

		// The send thread keeps its own reference, so clearing the field right after does not
		// affect the send.
		sendOutgoingObject(currentRecordAudio);

		currentRecordAudio = null;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Non-null only between onRecordStarted and the matching stop or cancel.
	 */
	public OutgoingVoice currentRecordAudio = null;
}
