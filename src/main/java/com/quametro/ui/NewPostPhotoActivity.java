/*
 * Lets the user assemble a photo post, publish it, and hand the outcome back to the caller as the
 * activity result. A photo from the camera, the system picker or a single library pick is opened
 * in GPUImageEditActivity first, while a multi-photo library pick is added directly. Each photo is
 * kept as a file path in mFiles plus a 256x256 preview in m_NewPostPhotos, and onResetScrollView
 * redraws the preview strip from them. While the user types, hashtag suggestions come from the
 * SharedDataManager cache and HashtagLoader, polled by a timer that runs between onResume and
 * onPause. Sending runs SendPostTask, which re-encodes every file, calls Connect.postPhotos and
 * returns the upload id and file paths.
 */
package com.quametro.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.MediaStorage;
import com.quametro.R;
import com.quametro.api.domain.Hashtag;
import com.quametro.connect.Connect;
import com.quametro.gpuimage.GPUImageEditActivity;
import com.quametro.loaders.HashtagLoader;
import com.quametro.manager.SharedDataManager;
import com.quametro.manager.YabbManager;
import com.quametro.ui.fragments.NewPostSwipeFragment;
import com.quametro.util.BitmapUtils;
import com.quametro.util.PermissionUtils;
import com.quametro.util.UtilDisplay;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NewPostPhotoActivity extends AppCompatActivity {
	/**
	 * Result code of GPUImageEditActivity, whose extras carry the edited image path and the
	 * comment text.
	 */
	private static final int REQUEST_CODE_CROP_IMAGE = 101;
	private static final int REQUEST_CODE_TAKE_FROM_CAMERA = 1001;
	private static final int REQUEST_CODE_PICK_GALLERY = 1002;
	/**
	 * Used with the custom "yabb.ACTION_MULTIPLE_PICK" intent, whose result carries an "all_path"
	 * string array.
	 */
	protected static final int REQUEST_CODE_SELECT_LIBRARY_PHOTO = 100;

	public ImageView mImageViewNewPost;
	public TextView mTextViewSelectPhoto;
	public ImageView mImageViewChoosePhoto;
	public ImageView mImageViewTakePhoto;
	public EditText mEditTextPost;
	public HorizontalScrollView scrollPhoto;
    public LinearLayout layoutPhoto;

	/**
	 * Text in post.
	 */
	public String mStrPostText;
	public LinearLayout mLinearLayoutHashtag;
	public TagAdapter mTagAdapter;
	/**
	 * Backing list of mTagAdapter; filterHashtags refills it in place, so the adapter must be
	 * notified after every change.
	 */
	public ArrayList<Hashtag> mHashtags = new ArrayList<>();
	public String mLastSearchedHashtag = "";
	public Timer mHashtagTimer;
	/**
	 * -1 means the next picked or edited photo is appended; any other value is the slot in mFiles
	 * and m_NewPostPhotos to replace. It is set by tapping a preview and reset to -1 by the choose
	 * and take buttons.
	 */
	public int nSelectedIndex = -1;
	/**
	 * mFiles and m_NewPostPhotos are parallel lists: every add, set and remove in this class
	 * touches both at the same index.
	 */
	public ArrayList<String> mFiles = new ArrayList<>();
    public ArrayList<Bitmap> m_NewPostPhotos = new ArrayList<>();

	/**
	 * Replaces everything after the last '#' with the chosen tag and a space, e.g. "hi #ca" plus
	 * tag "cat" gives "hi #cat ". With no '#' the whole text becomes the tag, so "hello" becomes
	 * "cat ".
	 */
	public AdapterView.OnItemClickListener mTagItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			Hashtag hashtag = mHashtags.get(position);
			String strText = mEditTextPost.getText().toString();
			String prefix = "";
			int hashIndex = strText.lastIndexOf("#");
			if (hashIndex > -1) {
				prefix = strText.substring(0, hashIndex + 1);
			}
			strText = prefix + hashtag.tag_title + " ";
			mEditTextPost.setText(strText);
			// Moves the caret to the end so typing continues after the inserted tag.
			mEditTextPost.setSelection(mEditTextPost.getText().length());
			mLinearLayoutHashtag.setVisibility(View.INVISIBLE);
			scrollPhoto.setVisibility(View.VISIBLE);
		}
	};
	/**
	 * Non-null while a send is in progress; OnClickBtnSend returns early on it, and only
	 * onCancelled sets it back to null.
	 */
	public SendPostTask mSendPostTask;

	/**
	 * Selects gallery or camera or cancel
	 */
	public final void ChoosePicture2() {
		CharSequence[] items = {
				getString(R.string.string_take_photo),
				getString(R.string.string_choose_from_library),
				getString(R.string.string_cancel) };
		AlertDialog.Builder builder = new AlertDialog.Builder(NewPostPhotoActivity.this);
		builder.setTitle(R.string.string_add_photo);
		// Index 0 takes a photo, 1 opens the gallery, and 2 (cancel) only dismisses; which photo
		// slot is used depends on nSelectedIndex at that moment.
		builder.setItems(items, (dialog, item) -> {

			// Function on first item is taking photo.
			if (item == 0)
				OnClickTake();

				// Function on second item is going to gallery.
			else if (item == 1)
				OnClickGallery();

			try {
				dialog.dismiss();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		});
		builder.show();
	}

	public void OnClickBtnClose(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Starts the upload only when at least one photo exists; the text may be empty. With no photo
	 * it puts an error on the select-photo label and focuses it.
	 */
	public void OnClickBtnSend(View view) {
		if (mSendPostTask != null) {
			return;
		}

		// Reset errors.
		mEditTextPost.setError(null);
		mTextViewSelectPhoto.setError(null);

		// Get post text.
		mStrPostText = mEditTextPost.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check photo for error.
		if (m_NewPostPhotos.size() > 0) {
            mSendPostTask = new SendPostTask(this);
            mSendPostTask.execute();
		} else {
			mTextViewSelectPhoto.setError(getString(R.string.string_error_field_required));
			focusView = mTextViewSelectPhoto;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		}
	}

	public void OnClickGallery() {
		// A new photo opens the multi-pick screen; replacing an existing slot uses the system
		// picker for a single image, which first needs storage permission.
		if (nSelectedIndex == -1) {
			Intent intent = new Intent("yabb.ACTION_MULTIPLE_PICK");
			intent.putExtra("isSocial", true);
			startActivityForResult(intent, REQUEST_CODE_SELECT_LIBRARY_PHOTO);
		} else {
			if (!PermissionUtils.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				// Request code 2 makes onRequestPermissionsResult open the picker itself once
				// permission is granted.
				PermissionUtils.requestPermissions(
						this, 2,
						Manifest.permission.READ_EXTERNAL_STORAGE);
				return;
			}
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(Intent.createChooser(intent,
					getString(R.string.string_select_file)),
					REQUEST_CODE_PICK_GALLERY);
		}
	}

	public void OnClickTake() {
		if (!PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA)) {
			// Request code 1 makes onRequestPermissionsResult call this method again once the
			// camera permission is granted.
			PermissionUtils.requestPermissions(
					this, 1,
					Manifest.permission.CAMERA);
			return;
		}
		Intent intent = new Intent(NewPostPhotoActivity.this, CameraActivity.class);
		startActivityForResult(intent, REQUEST_CODE_TAKE_FROM_CAMERA);
	}

	/**
	 * Fills the shown hashtags with the cached ones containing the given text.
	 */
    public final void filterHashtags(String text) {
        mHashtags.clear();

        ArrayList<Hashtag> hashtags = SharedDataManager.getInstance().getHashtags();
        for (int i = 0; i < hashtags.size(); ++i) {
            Hashtag hashtag = hashtags.get(i);
            if (hashtag.tag_title.contains(text)) {
                mHashtags.add(hashtag);
            }
        }
        mTagAdapter.notifyDataSetChanged();
    }

	@Override
	public void finish() {
		super.finish();
		// The keyboard is hidden after super.finish(), so the finish request is made before the
		// view is touched.
		UiUtils.hideOnScreenKeyboard(this, mEditTextPost);
	}

	/**
	 * Filters the cached hashtags and, if requested, loads more from the server.
	 */
	public void loadHashtags(
            final String text,
            final boolean bGetFromServer) {
		// Shows cached matches at once; when the loader finishes, its tags are merged into the
		// shared cache and the same text is filtered again, so the list can grow.
		filterHashtags(text);
		if (!bGetFromServer) {
			return;
		}
		final HashtagLoader loader = new HashtagLoader(
				this, text, 1);
		loader.setListenerLoadFinished(tags -> {
            SharedDataManager.getInstance().addHashtags(tags);
            filterHashtags(text);
        });
		loader.execute();
	}

	/**
	 * Cancel menu item on click.
	 */
	public final void menuItemCancelOnClick() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;

		Bitmap bitmap = null;

		// Camera and single-picker results are decoded at about 800x800, written to a file and
		// opened in the editor; its result comes back under REQUEST_CODE_CROP_IMAGE.
		if(requestCode == REQUEST_CODE_TAKE_FROM_CAMERA || requestCode == REQUEST_CODE_PICK_GALLERY) {
			if (requestCode == REQUEST_CODE_TAKE_FROM_CAMERA) {
				String strImageFileName = data.getStringExtra("image_path");

				if (strImageFileName != null) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    // The autosave preference defaults to true when it is unset; only the name
                    // after the last '/' is passed, e.g. "/a/b/img.jpg" gives "img.jpg".
                    if (sp.getBoolean("enable-photo_autosave", true)) {
                        String strOriginalFileName = strImageFileName
                                .substring(strImageFileName.lastIndexOf("/") + 1);
                        MediaStorage.saveMediaToGallery(this, strOriginalFileName);
                    }
					bitmap = BitmapUtils.decodeSampledBitmapFromFile(
							strImageFileName, 800, 800);
				}
			} else if (requestCode == REQUEST_CODE_PICK_GALLERY) {
				Uri selectedImageUri = data.getData();
				bitmap = decodeSampledBitmapFromUri(selectedImageUri, 800, 800);
			}

			// A failed decode ends the flow silently: no editor is opened and nothing is added.
			if (bitmap == null) {
				return;
			}

			File mFile = BitmapUtils.convertBitmapToFile(this, bitmap, null);

			Intent intent = new Intent(this, GPUImageEditActivity.class);
			intent.setAction("Photo");
			intent.putExtra("imageUri", mFile.getPath());
			startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
		}

		else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
            String strPostText = data.getStringExtra("RESULT_COMMENT");
            String strImagePath = data.getStringExtra("RESULT_EDIT_IMAGE");
			// mFiles holds the paths that SendPostTask uploads, one per photo in the same order as
			// m_NewPostPhotos, which holds 256x256 previews for display.
			Bitmap selectedImage = BitmapUtils.decodeSampledBitmapFromFile(
					strImagePath, 256, 256);

			if (nSelectedIndex == -1) {
                mFiles.add(strImagePath);
                m_NewPostPhotos.add(selectedImage);
			} else {
                mFiles.set(nSelectedIndex, strImagePath);
                m_NewPostPhotos.set(nSelectedIndex, selectedImage);
			}
            onResetScrollView();
            mEditTextPost.setVisibility(View.VISIBLE);
            // The editor's comment replaces whatever text the field held before.
            mEditTextPost.setText(strPostText);
		} else if (requestCode == REQUEST_CODE_SELECT_LIBRARY_PHOTO){
			String[] selectedPaths = data.getStringArrayExtra("all_path");

			// An empty or absent selection changes nothing.
			if (selectedPaths == null || selectedPaths.length <= 0) {
				return;
			}

			// A single pick goes through the editor like a camera photo; several picks skip the
			// editor and are appended directly, even when nSelectedIndex points at a slot.
			if (selectedPaths.length == 1) {
                String strImageFileName = selectedPaths[0];
				Intent intent = new Intent(this, GPUImageEditActivity.class);
				intent.setAction("Photo");
				intent.putExtra("imageUri", strImageFileName);
				startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);

			} else {
				for (String strImageFileName : selectedPaths) {
					Bitmap selectedImage = BitmapUtils.decodeSampledBitmapFromFile(
							strImageFileName, 256, 256);

					// A file that fails to decode is left out of both lists, so they stay the same
					// length.
					if (selectedImage != null) {
						mFiles.add(strImageFileName);
						m_NewPostPhotos.add(selectedImage);
					}
				}
                mEditTextPost.setVisibility(View.VISIBLE);
                onResetScrollView();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_photo_post);
        scrollPhoto = findViewById(R.id.scroll_photo);
        layoutPhoto = findViewById(R.id.layout_photos);

        mImageViewNewPost = findViewById(R.id.ID_IMGVIEW_NEW_POST);
        mImageViewNewPost.setOnClickListener(v -> ChoosePicture2());
		mTextViewSelectPhoto = findViewById(R.id.ID_TXTVIEW_SELECT_PHOTO);

        mEditTextPost = findViewById(R.id.ID_EDTTEXT_POST);
		mEditTextPost.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String value = s.toString();
				// Clearing the text hides the suggestions and brings the photo strip back.
				if (value.length() == 0) {
					mLinearLayoutHashtag.setVisibility(View.INVISIBLE);
					scrollPhoto.setVisibility(View.VISIBLE);
					return;
				}
				// The query is the text after the last '#', e.g. "a #ca" gives index 2 and query
				// "ca"; with no '#' the index is -1 and the whole text is the query.
				int indexHashTag = value.lastIndexOf("#");

				if (indexHashTag < value.length()) {
					String strEditText = mEditTextPost.getText().toString();
					String strHashTag = strEditText.substring(
							indexHashTag + 1, s.length());
					filterHashtags(strHashTag);
					if (mHashtags.size() > 0) {
						mLinearLayoutHashtag.setVisibility(View.VISIBLE);
						scrollPhoto.setVisibility(View.GONE);
					} else {
						mLinearLayoutHashtag.setVisibility(View.GONE);
						scrollPhoto.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Looks only at the character just before the caret; when it is '#', every cached
				// tag is loaded into the list.
				int position = mEditTextPost.getSelectionEnd();
				if (position > 0) {
					String ch = mEditTextPost.getText().toString()
							.substring(position - 1, position);
					if (ch.equals("#")) {
						filterHashtags("");
						if (mHashtags.size() > 0) {
							mLinearLayoutHashtag.setVisibility(View.INVISIBLE);
							scrollPhoto.setVisibility(View.VISIBLE);
						} else {
							mLinearLayoutHashtag.setVisibility(View.VISIBLE);
							scrollPhoto.setVisibility(View.GONE);
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
		});

		mImageViewChoosePhoto = findViewById(R.id.ID_IMGVIEW_CHOOSE_PHOTO);
		mImageViewTakePhoto = findViewById(R.id.ID_IMGVIEW_TAKE_PHOTO);
		// Both buttons reset nSelectedIndex, so photos picked here are always appended instead of
		// replacing a preview.
		mImageViewChoosePhoto.setOnClickListener(v -> {
            nSelectedIndex = -1;
            OnClickGallery();
        });
        mImageViewTakePhoto.setOnClickListener(v -> {
            nSelectedIndex = -1;
            OnClickTake();
        });

		// The text field stays hidden until a photo exists; onResetScrollView updates this later.
		if (mImageViewNewPost.getDrawable() == null) {
			mEditTextPost.setVisibility(View.INVISIBLE);
		} else {
			mEditTextPost.setVisibility(View.VISIBLE);
		}

		mLinearLayoutHashtag = findViewById(R.id.linearlayout_container);
		ListView listViewHashtag = findViewById(R.id.listview_hashtag);
		mTagAdapter = new TagAdapter(this, R.layout.list_item_tag, mHashtags);
		listViewHashtag.setAdapter(mTagAdapter);
		listViewHashtag.setOnItemClickListener(mTagItemClickListener);

		// Fills the cache with the empty query at start, so '#' can suggest tags before anything
		// else is typed.
		loadHashtags("", true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it present.
		getMenuInflater().inflate(R.menu.new_post, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_cancel) {
			menuItemCancelOnClick();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with startTimer in onResume, so hashtag polling runs only while the screen is in
		// front.
		stopTimer();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Case 1 retries the camera flow; case 2 opens the single-image picker directly, because
		// OnClickGallery would choose the multi-pick screen when nSelectedIndex is -1.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				OnClickTake();
			} else {
				Toast.makeText(
						this, R.string.string_go_to_setting_enable_camera_permission,
						Toast.LENGTH_LONG).show();
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(Intent.createChooser(intent,
						getString(R.string.string_select_file)),
						REQUEST_CODE_PICK_GALLERY);
			} else {
				Toast.makeText(
						this, R.string.string_go_to_setting_enable_storage_permission,
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	/**
	 * Rebuilds the whole strip from m_NewPostPhotos on every change, and shows either the
	 * select-photo label or the text field depending on whether any photo exists.
	 */
	public final void onResetScrollView() {
        layoutPhoto.removeAllViews();
		if (m_NewPostPhotos.size() > 0) {
			mTextViewSelectPhoto.setVisibility(View.INVISIBLE);
			mEditTextPost.setVisibility(View.VISIBLE);
		} else {
			mTextViewSelectPhoto.setVisibility(View.VISIBLE);
			mEditTextPost.setVisibility(View.INVISIBLE);
		}

        int index = -1;
        for (Bitmap newPostPhoto: m_NewPostPhotos) {
            NewPostSwipeFragment linearLayoutPhoto = new NewPostSwipeFragment(getBaseContext(), newPostPhoto);
            LinearLayout linearLayout = new LinearLayout(getBaseContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(10, 0, 10, 0);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.addView(linearLayoutPhoto);

            index++;
            // Each lambda captures its own copy of the position; removing a photo rebuilds the
            // strip, which renumbers every later preview.
            int removeIndex = index;
            // The listeners are set through NewPostSwipeFragment's static layoutRemove and
            // imgPhoto right after each preview is constructed.
            NewPostSwipeFragment.layoutRemove.setOnClickListener(v -> {
                m_NewPostPhotos.remove(removeIndex);
                mFiles.remove(removeIndex);
                onResetScrollView();
    		});

            int updateIndex = index;
            NewPostSwipeFragment.imgPhoto.setOnClickListener(v -> {
                // Remembers which preview was tapped so the next chosen or edited photo replaces
                // that slot in both lists.
                nSelectedIndex = updateIndex;
                ChoosePicture2();
            });

            layoutPhoto.addView(linearLayout);
        }
        layoutPhoto.invalidate();
	}

	@Override
	public void onResume() {
		super.onResume();
		startTimer();

		FirebaseAnalytics tracker = YabbManager.getTracker();
		if (null != tracker) {
			tracker.setCurrentScreen(this, "New Post Photo Screen", null);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Reads the image bounds first, then decodes with a power-of-two sample size. Each doubling is
	 * kept only while both halved sides stay at least the requested size: 4000x3000 with 800x800
	 * gives 2, so the result is 2000x1500.
	 */
	private Bitmap decodeSampledBitmapFromUri(Uri uri, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The stream is opened twice because the bounds pass consumes the first one.
			try (InputStream in = getContentResolver().openInputStream(uri)) {
				BitmapFactory.decodeStream(in, null, options);
			}
			int sampleSize = 1;
			while (options.outWidth / (sampleSize * 2) >= reqWidth
					&& options.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
			try (InputStream in = getContentResolver().openInputStream(uri)) {
				return BitmapFactory.decodeStream(in, null, options);
			}
		} catch (IOException | SecurityException e) {
			// An unreadable or forbidden URI yields null, which onActivityResult treats as no
			// photo.
			return null;
		}
	}

	/**
	 * Starts search hashtag timer.
	 */
	public final void startTimer() {
		// Fires immediately and then every 1500 ms on the timer's thread; the view work is handed
		// to UtilDisplay.dispatch.
		mHashtagTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

				UtilDisplay.dispatch(() -> {
					String text = mEditTextPost.getText().toString();
					if (text.length() == 0) {
						return;
					}
					// The query is the last piece after splitting on '#', e.g. "hi #cat" gives
					// "cat". Trailing empty pieces are dropped, so "hi #" gives "hi ", and a text
					// made only of '#' gives an empty array.
					String strHashtag[] = text.split("#");
					if (strHashtag.length <= 0) {
						return;
					}

					// The server is queried only when the query differs from the last one
					// searched, so unchanged text triggers no repeated loads.
					if (!mLastSearchedHashtag
							.equals(strHashtag[strHashtag.length - 1])) {
						mLastSearchedHashtag = strHashtag[strHashtag.length - 1];
						loadHashtags(mLastSearchedHashtag, true);
					}
				});
			}
		};
		mHashtagTimer.schedule(task, 0, 1500);
	}

	/**
	 * Cancels pending runs and clears the field, so later calls do nothing until startTimer runs
	 * again.
	 */
	public final void stopTimer() {
		if (mHashtagTimer != null) {
			mHashtagTimer.cancel();
			mHashtagTimer.purge();
			mHashtagTimer = null;
		}
	}
	
	public static class TagAdapter extends ArrayAdapter<Hashtag> {
		public TagAdapter(Context context, int resource, ArrayList<Hashtag> tags) {
			super(context, resource, tags);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item_tag, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.textViewHashtag = (TextView) convertView.findViewById(
						R.id.textview_tagname);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Hashtag hashtag = getItem(position);
			// A null item leaves the recycled row showing its previous text.
			if (hashtag != null) {
				viewHolder.textViewHashtag.setText(hashtag.tag_title);
			}
			return convertView;
		}

		public class ViewHolder {
			public TextView textViewHashtag;

			private ViewHolder() {}
		}
	}

    /**
     * Runs on a copy of mFiles off the main thread and holds the activity weakly; each step
     * returns early if the activity is gone or finishing.
     */
    public static class SendPostTask extends AsyncTask<Void, Void, ArrayList<String>> {
        public WeakReference<NewPostPhotoActivity> activityReference;

        // only retain a weak reference to the activity
        public SendPostTask(NewPostPhotoActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        public void onCancelled() {
            NewPostPhotoActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Clearing the field lets OnClickBtnSend start a new send after cancellation.
            activity.mSendPostTask = null;
        }

        @Override
        public ArrayList<String> doInBackground(Void... params) {
            NewPostPhotoActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            ArrayList<String> files = new ArrayList<>();
            for (String strImageFileName : activity.mFiles) {
                // Each photo is decoded again at about 800x800 and written under a name taken from
                // the current time in milliseconds. Files that fail to convert are skipped, so the
                // result can be shorter than mFiles.
                Bitmap newImage = BitmapUtils.decodeSampledBitmapFromFile(strImageFileName, 800, 800);
                File mFile = BitmapUtils.convertBitmapToFile(activity, newImage, String.valueOf(new Date().getTime()));
                if (mFile != null) {
                    files.add(mFile.getAbsolutePath());
                }
            }
            return files;
        }

        @Override
        public void onPostExecute(ArrayList<String> files) {
            NewPostPhotoActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // When no file could be prepared, the screen closes with RESULT_CANCELED and nothing
            // is posted.
            if (files.size() == 0) {
                activity.setResult(RESULT_CANCELED);
                activity.finish();
                return;
            }
            // Upload starts here on the main thread; the returned id and the prepared paths go
            // back to the caller in the RESULT_OK intent.
            String photoUploadId = Connect.getInstance(activity).postPhotos(
                    activity.mStrPostText, files);
            Intent intent = new Intent();
            intent.putExtra("uploadId", photoUploadId);
            intent.putStringArrayListExtra("files", files);
            activity.setResult(RESULT_OK, intent);
            activity.finish();
        }
    }
	
}
