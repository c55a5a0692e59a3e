/*
 * Reads QR codes from a camera view, takes the text after the last "/" as an id and looks that
 * user up in the background. If the user is found it opens `PersonActivity` with that user;
 * otherwise it opens the market page built from this package name. The camera starts with this
 * activity as result handler in `onStart` and stops in `onStop`. `onResume` resumes the preview
 * except on the first resume. The "my code" button clears the handler and stops the preview before
 * opening `MyQRCodeActivity`.
 */
package com.quametro.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.Result;
import com.quametro.R;
import com.quametro.connect.Connect;
import com.quametro.connect.WeLikeUser;
import com.quametro.manager.YabbManager;

import java.lang.ref.WeakReference;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodeScannerActivity extends CommonActionBarActivity
		implements ZXingScannerView.ResultHandler {

	public ZXingScannerView mQRCodeReaderView;

	/**
	 * Static with a weak reference so a slow lookup does not hold the activity.
	 */
	public static class LoadScannedUserTask extends AsyncTask<Void, Void, WeLikeUser> {

		public WeakReference<QRCodeScannerActivity> activityReference;
		public String idStr;

		public LoadScannedUserTask(QRCodeScannerActivity context, String idStr) {
			activityReference = new WeakReference<>(context);
			this.idStr = idStr;
		}

		@Override
		public WeLikeUser doInBackground(Void... params) {
			final QRCodeScannerActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) {
				return null;
			}
			// The network lookup runs off the main thread; a null result here means either the
			// activity went away or no user was returned.
			return Connect.getInstance(activity).getUser(idStr);
		}

		@Override
		public void onPostExecute(WeLikeUser result) {
			final QRCodeScannerActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			
			// The progress shown in `handleResult` is closed before either branch.
			activity.dismissProgress();
			
			if (result != null){
				Intent intent = new Intent(activity, PersonActivity.class);
				intent.putExtra("user", result);
				activity.startActivity(intent);	
			}
			else {
				// The resource string is a format with the package name filled in.
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(String.format(activity.getString(R.string.appirator_market_url), activity.getPackageName())));
				activity.startActivity(marketIntent);
			}
		}

	}

	@Override
	public void handleResult(Result rawResult) {
		String decodedDataStr = rawResult.getText();
		if (decodedDataStr == null || decodedDataStr.length() == 0) {
			return;
		}
		// For "a/b/123" the id is "123", for "abc/" it is "abc" and text without "/" is used
		// whole. For "/" the split gives an empty array, so the method returns.
		String[] arr = decodedDataStr.split("/");
		if (arr.length == 0) {
			return;
		}
		String idStr = arr[arr.length - 1];

		// Progress stays up until the task's `onPostExecute` dismisses it.
		showProgress(false);

		new LoadScannedUserTask(QRCodeScannerActivity.this,
				idStr).execute();
	}


	public View.OnClickListener mMyQRCodeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				// With no handler and the preview stopped, no scan is handled while the other
				// screen is on top; `onResume` on return restarts the preview with this handler.
				mQRCodeReaderView.setResultHandler(null);
				mQRCodeReaderView.stopCameraPreview();	
			}catch (RuntimeException e) {
				e.printStackTrace();
			}
			
			Intent intent = new Intent(QRCodeScannerActivity.this, MyQRCodeActivity.class);
			startActivity(intent);
		}
	};


	public final void initUI() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_custom);
			View actionBarView = actionBar.getCustomView();
			TextView title = (TextView) actionBarView.findViewById(R.id.txtTitle);
			title.setText(getString(R.string.string_scan_qr_code).toUpperCase());
			Space span = (Space) actionBarView.findViewById(R.id.span);
			span.setVisibility(View.VISIBLE);
		}

		Button mMyQRCodeButton = (Button) findViewById(R.id.button_mycode);
		mMyQRCodeButton.setOnClickListener(mMyQRCodeButtonClickListener);

		mQRCodeReaderView = (ZXingScannerView) findViewById(R.id.qrdecoderview);
		mQRCodeReaderView.setSquareViewFinder(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_scanner);
		initUI();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}
		return true;
	}

	// The first resume follows onStart, which already started the camera
	public boolean mInit = true;
	
	@Override
	public void onResume() {
		super.onResume();
		// Because of the early return, the analytics screen name is set only on later resumes.
		if (mInit){
			mInit = false;
			return;
		}

		try{
			mQRCodeReaderView.resumeCameraPreview(this);
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}
		
		FirebaseAnalytics tracker = YabbManager.getTracker();
		if (tracker != null) {
			tracker.setCurrentScreen(this, "QRCode Scan Screen", null);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The view is found in `initUI` during `onCreate`, so it is set before the first
		// `onStart`.
		if (mQRCodeReaderView != null) {
			try{
				mQRCodeReaderView.setResultHandler(QRCodeScannerActivity.this);
				mQRCodeReaderView.startCamera();
			}catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();	
		if (mQRCodeReaderView != null) {
			try{
				mQRCodeReaderView.stopCamera();
			}catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

}
