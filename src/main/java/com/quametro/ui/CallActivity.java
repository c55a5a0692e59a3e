/*
 * Runs the full-screen voice and video call screen for one call. It reads the peer and mode flags
 * from the launching intent and shows an audio or a video layout. It then either waits for the
 * user to accept an incoming call or starts an outgoing one through the call manager. Call
 * progress arrives as local broadcasts (accept, end, error), which switch to the connected layout,
 * start a once-per-second duration timer, or close the screen. Microphone and camera permissions
 * use request codes 204 and 205, and the camera request waits behind the microphone one when both
 * are missing. An accept that comes before the incoming call is visible is kept in isNeedAccept
 * and completed later from onNewIntent or the camera-permission result.
 */
package com.quametro.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quametro.R;
import com.quametro.api.ApiUtils;
import com.quametro.jabber.JabberLayer;
import com.quametro.manager.AvatarsManager;
import com.quametro.manager.YabbManager;
import com.quametro.providers.ChatProviderManager;
import com.quametro.services.InteractorServiceHelper;
import com.quametro.ui.views.AddressAware;
import com.quametro.ui.views.AddressText;
import com.quametro.ui.views.CustomActionSheet;
import com.quametro.util.ButtonAwesome;
import com.quametro.util.PermissionUtils;
import com.quametro.util.StringUtils;
import com.quametro.util.UtilDisplay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.linphone.AndroidAudioManager;
import org.linphone.LinphoneContext;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.YabbVOIPService;
import org.linphone.compatibility.Compatibility;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Reason;
import org.linphone.mediastream.video.capture.CaptureTextureView;

/**
 * Acts as the single click listener for every call button and receives permission results directly
 * through the compat callback.
 */
public class CallActivity extends CommonActionBarActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Set in onCreate and onResume, and cleared when that screen is destroyed.
     */
    @SuppressLint("StaticFieldLeak")
    public static CallActivity instance;

    public ConstraintLayout topControlView;
    public ConstraintLayout bottomControlView;
    public ConstraintLayout acceptControlView;

    public ConstraintLayout layoutKeypad;
    public LinearLayout layoutEnd2EndEncrypted;

    public TextView txt_user_name, txt_call_status;
    public ImageView img_user_avatar;
    public ButtonAwesome btn_speaker, btn_message, btn_mic, btn_bottom_mic;
    public TextView txt_message;
    public ImageButton btn_camera_switch;
    public Button btn_end_call;
    public Button btnKeypadHide;
    public Button btnKeypadSpace;

    public Button btn_decline_call, btn_accept_call;

    public ConstraintLayout videoGroup;
    public CaptureTextureView mLocalPreview;
    public TextureView mRemoteVideo;
    /**
     * Offset from the finger to the preview's top-left corner, captured at touch-down so the view
     * keeps the same grab point while dragged.
     */
    public float mPreviewX, mPreviewY;
    /**
     * Plain camera preview shown before the call connects; it is rebuilt on every showVideoPreview
     * and removed when startMeeting runs.
     */
    public TextureView mVideoPreview;
    public boolean isVideoMode = false;
    public boolean isIncomingCall = false;
    public boolean isConnected = false;
    public boolean isDialerMode = false;
    /**
     * Set when accept was tapped but the core or an unanswered incoming call was not yet
     * available; onNewIntent or a camera grant consumes it and accepts the call.
     */
    public boolean isNeedAccept = false;
    /**
     * Whether the video overlay controls are hidden; setHiddenControl returns early when asked for
     * the state already held.
     */
    public boolean controlHidden = false;
    /**
     * Set when a video call lacks both microphone and camera permission, so the camera prompt is
     * issued only after the microphone result arrives.
     */
    private boolean cameraRequestDeferred = false;
    public Core mCore;
    public CoreListener mListener;

    public String user_phone;
    public String user_name;

    public LinphonePreferences mPrefs;
    /**
     * Drives the duration label; cancelled on the end-call broadcast and in onDestroy.
     */
    public Timer timer;
    public AndroidAudioManager mAudioManager;
    /**
     * Opened from the preview surface callback and released when that surface is destroyed.
     */
    public Camera mCamera;


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        mPrefs = LinphonePreferences.instance();

        // Lets the call screen appear over the lock screen and wake the display before the layout
        // is inflated.
        unlockScreenIfNecessary();
        Compatibility.setShowWhenLocked(this, true);
        Compatibility.setTurnScreenOn(this, true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_call);

        showActionBar(false);

        // Must run before updateUI, which writes into the views looked up here.
        initUI();

        Intent intent = getIntent();
        // Finish when launched from the notification
        boolean isLaunchedFromNotification = intent.getBooleanExtra("Notification", false);

        // Returning here skips everything below, so no call is placed and no core listener is
        // created.
        if (isLaunchedFromNotification) {
            finish();
            return;
        }

        // The listener ignores state changes; call progress reaches this screen through
        // callResultReceiver. It is still added in onStart and removed in onDestroy.
        mListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            }
        };

        mCore = LinphoneManager.getCore();
        // With no core, no call can be placed or accepted, so the screen closes.
        if (mCore == null) {
            finish();
            return;
        }

        mAudioManager = LinphoneManager.getAudioManager();

        //set initial mic/speaker button states
        updateMicButton(true);
        // The speaker starts off; updateUI turns it on again for video calls that have camera
        // permission.
        updateSpeakerButton(false);

        // Without microphone permission the mic is disabled and both mic buttons show muted; a
        // later grant toggles it back on. With permission, audio starts on the earpiece.
        if (!PermissionUtils.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            PermissionUtils.requestPermissions(this, 204, Manifest.permission.RECORD_AUDIO);
            mCore.enableMic(false);
            updateMicButton(false);
        } else {
            mAudioManager.routeAudioToEarPiece();
        }

        // Sets isIncomingCall, isVideoMode, isDialerMode, user_phone and user_name, which every
        // step below reads.
        updateUI(getIntent());

        // Proximity sensing is turned on only for audio calls.
        LinphoneManager.getInstance().enableProximitySensing(!isVideoMode);

        // A connected call needs neither the ringing text nor a new outgoing call.
        if (isConnected) {
            return;
        }


        // An incoming call only shows its status here; answering waits for the accept button.
        if (isIncomingCall) {
            txt_call_status.setText(getString(isVideoMode ? R.string.string_incoming_video_call : R.string.string_incoming_audio_call));
        } else {
            // In dialer mode, when a contact name was found for the number, the number itself is
            // shown under the name; otherwise the status reads "ringing".
            if (isDialerMode && !user_name.equals(user_phone)) {
                txt_call_status.setText(user_phone);
            } else {
                txt_call_status.setText(getString(R.string.string_ringing));
            }
            // Records whether this outgoing call should start with video before the call is
            // placed.
            mPrefs.setInitiateVideoCall(isVideoMode);
            // Dialer calls go to a phone number through newOutgoingDialerCall and hide the
            // encryption badge.
            if (isDialerMode) {
                layoutEnd2EndEncrypted.setVisibility(View.GONE);
                LinphoneManager.getCallManager().newOutgoingDialerCall(user_phone, user_name);
            } else if (JabberLayer.getInstance().isGroupChat(user_phone)) {
                ArrayList<String> participants = new ArrayList<>();
                for (String participantId : ChatProviderManager.getChatParticipantsIds(getContentResolver(), user_phone)) {
                    if (!participantId.equals(JabberLayer.getInstance().getCurrentUserId())) {
                        participants.add(participantId);
                    }
                }
                LinphoneManager.getCallManager().newOutgoingCall(participants, "");
            } else {
                LinphoneManager.getCallManager().newOutgoingCall(user_phone, user_name);
            }
        }

    }

    /**
     * Looks up every view, registers this activity as the click handler, and links the numpad to
     * the address field.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void initUI() {
        findViewById(R.id.call_view).setBackgroundColor(getResources().getColor(R.color.black));
        videoGroup = findViewById(R.id.videoGroup);
        mLocalPreview = findViewById(R.id.local_preview_texture);
        // The local preview can be dragged anywhere on screen with one finger.
        mLocalPreview.setOnTouchListener(this::moveLocalPreview);
        mRemoteVideo = findViewById(R.id.remote_video_texture);
        // Tapping the remote video toggles the controls only in a connected video call; showing
        // them also schedules an automatic hide.
        mRemoteVideo.setOnClickListener(v -> {
            if (isVideoMode && isConnected) {
                setHiddenControl(!controlHidden);
            }
        });

        topControlView = findViewById(R.id.topControlView);
        bottomControlView = findViewById(R.id.bottomControlView);
        bottomControlView = findViewById(R.id.bottomControlView);
        acceptControlView = findViewById(R.id.acceptControlView);
        layoutKeypad = findViewById(R.id.layoutKeypad);
        layoutEnd2EndEncrypted = findViewById(R.id.layoutEnd2EndEncrypted);

        txt_user_name = findViewById(R.id.txt_user_name);
        txt_call_status = findViewById(R.id.txt_call_status);
        img_user_avatar = findViewById(R.id.img_user_avatar);
        btn_speaker = findViewById(R.id.call_btn_speaker);
        btn_message = findViewById(R.id.call_btn_message);
        btn_mic = findViewById(R.id.call_btn_mic);
        txt_message = findViewById(R.id.call_txt_message);
        btn_speaker.setOnClickListener(this);
        btn_message.setOnClickListener(this);
        btn_mic.setOnClickListener(this);

        btn_camera_switch = findViewById(R.id.call_btn_cameraswitch);
        btn_end_call = findViewById(R.id.call_btn_end);
        btn_bottom_mic = findViewById(R.id.call_btn_bottom_mic);
        btnKeypadSpace = findViewById(R.id.btnKeypadSpace);
        btnKeypadHide = findViewById(R.id.btnKeypadHide);
        btn_camera_switch.setOnClickListener(this);
        btn_end_call.setOnClickListener(this);
        btn_bottom_mic.setOnClickListener(this);
        btnKeypadHide.setOnClickListener(this);

        btn_decline_call = findViewById(R.id.call_btn_decline);
        btn_accept_call = findViewById(R.id.call_btn_answer);
        btn_decline_call.setOnClickListener(this);
        btn_accept_call.setOnClickListener(this);

        AddressText tv = findViewById(R.id.address);
        tv.setTextColor(getResources().getColor(R.color.white));
        tv.setHintTextColor(getResources().getColor(R.color.light_gray));
        AddressAware numpad = findViewById(R.id.numpad);
        // The numpad may be absent from the layout, so the address widget is attached only when it
        // exists.
        if (numpad != null) {
            numpad.setAddressWidget(tv);
        }
    }

    /**
     * Shows a raw camera preview before the call connects. Any earlier preview view is removed
     * first, so repeated calls from updateUI or a camera grant do not stack views. The camera is
     * opened only once the SurfaceTexture exists, because setPreviewTexture needs a live surface.
     */
    public final void showVideoPreview() {
        videoGroup.setVisibility(View.VISIBLE);
        if (mVideoPreview != null) {
            videoGroup.removeView(mVideoPreview);
            mVideoPreview = null;
        }
        mVideoPreview = new TextureView(this);
        mVideoPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // A null result means no camera faces the wanted way, and then no preview is
                // started.
                Pair<Camera.CameraInfo, Integer> cameraInfo = getCameraInfo();
                if (cameraInfo != null) {
                    try {
                        mCamera = Camera.open(cameraInfo.second);
                        cameraDisplayRotation(cameraInfo.first);
                        mCamera.setPreviewTexture(texture);
                        mCamera.startPreview();
                    } catch (IOException e) {
                        UtilDisplay.dispatch(() -> {
                            endCall();
                        });
                    }
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Stops and releases the preview camera so it is free again; runtime errors from
                // an already-released camera are ignored.
                try {
                    if (mCamera != null) {
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                    }
                } catch (RuntimeException ignored) {
                }

                // Once the preview surface is gone, the video views go back to the core for remote
                // and local video. Returning true lets the TextureView release the SurfaceTexture.
                mCore.setNativeVideoWindowId(mRemoteVideo);
                mCore.setNativePreviewWindowId(mLocalPreview);

                return true;
            }
        });

        videoGroup.addView(mVideoPreview);
    }

    /**
     * Prefers the front camera, and looks for the back camera when the device has one or no
     * camera. It returns the info together with the index that Camera.open needs, or null when
     * nothing matches. Example: with index 0 facing back and index 1 facing front, it returns
     * (info, 1).
     */
    public final Pair<Camera.CameraInfo, Integer> getCameraInfo() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int number = Camera.getNumberOfCameras();
        int lookFor = Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (number <= 1) {
            lookFor = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        for (int i = 0; i < number; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == lookFor) {
                return new Pair<>(cameraInfo, i);
            }
        }
        return null;
    }

    /**
     * Converts the display rotation to degrees and combines it with the sensor orientation. The
     * front camera result is mirrored. Example: a front camera at 270 with rotation 0 gives (360 -
     * 270) % 360 = 90; a back camera at 90 with rotation 90 gives (90 - 90 + 360) % 360 = 0.
     */
    public void cameraDisplayRotation(Camera.CameraInfo cameraInfo) {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int rotate;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotate = (360 - ((cameraInfo.orientation + degrees) % 360)) % 360;

        } else {
            rotate = (cameraInfo.orientation - degrees + 360) % 360;
        }

        mCamera.setDisplayOrientation(rotate);
    }

    @Override
    public void onClick(View v) {
        // Without permission, a mic tap asks again with code 204, and a grant then toggles the mic
        // on.
        if (btn_mic == v || btn_bottom_mic == v) {
            if (PermissionUtils.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                toggleMicro();
            } else {
                PermissionUtils.requestPermissions(this, 204, Manifest.permission.RECORD_AUDIO);
            }
        }

        if (btn_speaker == v) {
            toggleSpeaker();
        }

        if (btn_accept_call == v) {
            UtilDisplay.dispatch(this::acceptCall);
        }
        if (btn_end_call == v || btn_decline_call == v) {
            UtilDisplay.dispatch(this::endCall);
        }
        // Undoes what the message button does in dialer mode: hides the keypad and restores the
        // name area.
        if (btnKeypadHide == v) {
            layoutKeypad.setVisibility(View.GONE);
            topControlView.setVisibility(View.VISIBLE);
            img_user_avatar.setVisibility(View.VISIBLE);
            btnKeypadHide.setVisibility(View.GONE);
            btnKeypadSpace.setVisibility(View.GONE);
        }
        // The message button has three roles: it opens the keypad in dialer mode, opens the chat
        // screen (sendMessage with null) once connected, and shows the quick-reply sheet while
        // ringing.
        if (btn_message == v) {
            if (isDialerMode) {
                layoutKeypad.setVisibility(View.VISIBLE);
                topControlView.setVisibility(View.GONE);
                img_user_avatar.setVisibility(View.GONE);
                btnKeypadHide.setVisibility(View.VISIBLE);
                btnKeypadSpace.setVisibility(View.VISIBLE);
            } else if (isConnected) {
                sendMessage(null);
            } else {
                popupSelectMessage();
            }
        }

        if (btn_camera_switch == v) {
            LinphoneManager.getCallManager().switchCamera();
        }
    }

    /**
     * At touch-down it stores the offset; on each move it places the view at the raw finger
     * position plus that offset. Example: view x 100, finger 150 gives offset -50; moving the
     * finger to 200 puts the view at 150. Returning true for down is what keeps the move events
     * coming.
     */
    public final boolean moveLocalPreview(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPreviewX = view.getX() - event.getRawX();
                mPreviewY = view.getY() - event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                view.animate().x(event.getRawX() + mPreviewX).y(event.getRawY() + mPreviewY).setDuration(0).start();
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * When the core or an unanswered incoming call is missing, it records isNeedAccept and shows
     * "connecting" instead of failing. lookupCurrentCall only returns calls still in
     * IncomingReceived or IncomingEarlyMedia.
     */
    public final void acceptCall() {
        Core core = LinphoneManager.getCore();
        if (core == null) {
            isNeedAccept = true;
            txt_call_status.setText(R.string.string_connecting_);
            return;
        }
        Call call = lookupCurrentCall();
        if (call == null) {
            isNeedAccept = true;
            txt_call_status.setText(R.string.string_connecting_);
            return;
        }

        // Low-bandwidth mode is turned on when the connection is not classed as high bandwidth;
        // without params the screen just closes.
        CallParams params = core.createCallParams(call);
        if (params != null) {
            boolean isLowBandwidthConnection = !LinphoneUtils.isHighBandwidthConnection(this);
            params.enableLowBandwidth(isLowBandwidthConnection);
            LinphoneManager.getCallManager().acceptCallWithParams(call, params);
        } else {
            finish();
        }
    }

    /**
     * With no core, it sets the context's accept flag to true and closes at once. Otherwise it
     * terminates the call and closes after one second. Exceptions from terminating are swallowed
     * so the screen still closes. The plain Handler binds to the calling thread's Looper.
     */
    public final void endCall() {
        if (LinphoneManager.getCore() == null) {
            try {
                LinphoneContext.instance().setShouldAccept(true);
            } catch (RuntimeException ignored) {
            }
            finish();
            return;
        }
        try {
            LinphoneManager.getCallManager().terminateCurrentCallOrConferenceOrAll();
        } catch (RuntimeException ignored) {
        }
        new Handler().postDelayed(this::finish, 1000);
    }

    @Override
    public void onResume() {
        // Points instance at this screen again each time it returns to the foreground.
        instance = this;

        super.onResume();

        YabbManager.getInstance().releaseMe();


        if (LinphoneContext.instance() != null) {
            // Cleared while this screen is visible; endCall sets it back to true when no core
            // exists.
            LinphoneContext.instance().setShouldAccept(false);
        }

        mAudioManager = LinphoneManager.getAudioManager();

        // Proximity sensing is on while audio is on the earpiece and off while it is on the
        // speaker.
        if (mAudioManager != null) {
            LinphoneManager.getInstance().enableProximitySensing(!mAudioManager.isAudioRoutedToSpeaker());
        }


        // Removes the floating call overlay while the full screen is visible; onPause may create
        // it again.
        if (YabbVOIPService.isReady()) {
            YabbVOIPService.instance().destroyOverlay();
        }

        FirebaseAnalytics tracker = YabbManager.getTracker();
        if (tracker != null) {
            tracker.setCurrentScreen(this, "Call Screen", null);
        }
    }

    @Override
    public void onPause() {
        Core core = LinphoneManager.getCore();
        // The overlay is created only when it is enabled in preferences and the current call is
        // already streaming.
        if (LinphonePreferences.instance().isOverlayEnabled() && core != null && core.getCurrentCall() != null) {
            if (core.getCurrentCall().getState() == Call.State.StreamsRunning && YabbVOIPService.isReady()) {
                YabbVOIPService.instance().createOverlay();
            }
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver lives from onStart to onStop, so call broadcasts sent while the screen is
        // stopped do not reach it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quametro.END_CALL");
        intentFilter.addAction("com.quametro.ACCEPT_CALL");
        intentFilter.addAction("com.quametro.ERROR_CALL");
        LocalBroadcastManager.getInstance(this).registerReceiver(callResultReceiver, intentFilter);

        // Refreshes mCore on every start and attaches the listener; the listener is removed only
        // in onDestroy.
        mCore = LinphoneManager.getCore();
        if (mCore != null) {
            mCore.addListener(mListener);
        }
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callResultReceiver);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Marks the app as not running unless the VOIP service was started from the main screen.
        if (!YabbVOIPService.isLaunchedFromMain())
            YabbManager.getInstance().setAppRunningStatus(this, false);

        if (mVideoPreview != null) {
            videoGroup.removeView(mVideoPreview);
            mVideoPreview = null;
        }

        // Detaches the views from the core so it stops drawing into views that are about to be
        // destroyed.
        Core core = LinphoneManager.getCore();
        if (core != null) {
            core.removeListener(mListener);
            core.setNativeVideoWindowId(null);
            core.setNativePreviewWindowId(null);
            LinphoneManager.getInstance().enableProximitySensing(false);
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        mListener = null;
        mLocalPreview = null;
        mRemoteVideo = null;
        // Clears instance only if it still points to this object, since a newer call screen may
        // already have replaced it.
        if (instance == this) instance = null;

        super.onDestroy();
        System.gc();
    }

    @Override
    public void onBackPressed() {
        // Back hangs up the call before closing.
        LinphoneManager.getCallManager().terminateCurrentCallOrConferenceOrAll();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home also hangs up; the method returns true for every item, so none reaches the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            LinphoneManager.getCallManager().terminateCurrentCallOrConferenceOrAll();
            finish();
        }
        return true;
    }

    /**
     * A new intent re-reads the extras and redraws. If an accept is pending and an unanswered
     * incoming call now exists, the call is accepted directly with default params, unlike
     * acceptCall, and the connected layout starts.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            Log.d("CallActivity", "CallActivity called on onNewIntent");
            updateUI(intent);
            Call call = lookupCurrentCall();
            if (call != null && isNeedAccept) {
                isNeedAccept = false;
                UtilDisplay.dispatch(() -> {
                    call.accept();
                    isConnected = true;
                    startMeeting();
                });
            }
        }
    }

    /**
     * Audio layout: it hides the video group and pins the status 10dp below the name. In dialer
     * mode the message button becomes a 40dp keypad icon; otherwise it is a 72dp chat icon. An
     * unconnected incoming call swaps the bottom controls for the accept and decline row. An
     * unconnected outgoing call greys out and disables the message button.
     */
    public final void showAudioWindows() {
        videoGroup.setVisibility(View.GONE);

        btn_camera_switch.setVisibility(View.GONE);
        btn_bottom_mic.setVisibility(View.GONE);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) txt_call_status.getLayoutParams();
        layoutParams.topToBottom = txt_user_name.getId();
        layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.topMargin = UtilDisplay.dp2px(10, this);
        txt_call_status.setLayoutParams(layoutParams);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) btn_message.getLayoutParams();
        if (isDialerMode) {
            params.topMargin = UtilDisplay.dp2px(16, this);
            params.width = UtilDisplay.dp2px(40, this);
            params.height = UtilDisplay.dp2px(40, this);
            btn_message.setText("");
            btn_message.setBackground(getResources().getDrawable(R.drawable.dialpad));
            txt_message.setText(getString(R.string.string_keypad));
        } else {
            params.topMargin = 0;
            params.width = UtilDisplay.dp2px(72, this);
            params.height = UtilDisplay.dp2px(72, this);
            btn_message.setText(R.string.fa_comments);
            btn_message.setBackground(getResources().getDrawable(R.color.transparent));
            txt_message.setText(getString(R.string.string_message));
        }
        btn_message.setLayoutParams(params);

        topControlView.setVisibility(View.VISIBLE);
        bottomControlView.setVisibility(View.VISIBLE);
        acceptControlView.setVisibility(View.GONE);


        if (isIncomingCall) {
            if (isConnected) {
                btn_message.setEnabled(true);
                btn_message.setTextColor(getResources().getColor(R.color.white));
            } else {
                bottomControlView.setVisibility(View.GONE);
                acceptControlView.setVisibility(View.VISIBLE);
                btn_message.setEnabled(true);
                btn_message.setTextColor(getResources().getColor(R.color.white));
                btn_accept_call.setBackground(getResources().getDrawable(R.drawable.btn_callaccept_audio_selector));
            }
        } else {
            if (isConnected) {
                btn_message.setEnabled(true);
                btn_message.setTextColor(getResources().getColor(R.color.white));
            } else {
                btn_message.setEnabled(false);
                btn_message.setTextColor(getResources().getColor(R.color.light_gray));
            }
        }
    }

    /**
     * Video layout: the top controls are hidden, and an unconnected incoming call shows the accept
     * row with the video accept drawable. Once connected, the status moves just above the bottom
     * controls, the name and avatar are hidden, and the controls auto-hide. The overlay is
     * disabled in preferences for video calls.
     */
    public final void showVideoWindows() {
        btn_camera_switch.setVisibility(View.VISIBLE);
        btn_bottom_mic.setVisibility(View.VISIBLE);

        topControlView.setVisibility(View.GONE);
        bottomControlView.setVisibility(View.VISIBLE);
        acceptControlView.setVisibility(View.GONE);

        if (isIncomingCall && !isConnected) {
            bottomControlView.setVisibility(View.GONE);
            acceptControlView.setVisibility(View.VISIBLE);
            btn_accept_call.setBackground(getResources().getDrawable(R.drawable.btn_callaccept_selector));
        }


        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) txt_call_status.getLayoutParams();
        layoutParams.topToBottom = txt_user_name.getId();
        layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        layoutParams.topMargin = UtilDisplay.dp2px(10, this);
        txt_call_status.setLayoutParams(layoutParams);

        if (isConnected) {
            // Reads the same params object again and overrides the top anchoring set just above
            // with bottom anchoring.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) txt_call_status.getLayoutParams();
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToTop = bottomControlView.getId();
            params.bottomMargin = UtilDisplay.dp2px(10, this);
            txt_call_status.setLayoutParams(params);

            txt_user_name.setVisibility(View.GONE);
            img_user_avatar.setVisibility(View.GONE);
            setHiddenControl(true);
        }

        mPrefs.enableOverlay(false);
    }

    /**
     * A request for the state already held does nothing. Showing the controls posts a hide on the
     * main looper 5000 ms later, so visible controls disappear again without a second tap.
     */
    public final void setHiddenControl(boolean hidden) {
        if (controlHidden == hidden) return;
        controlHidden = hidden;

        if (hidden) {
            layoutEnd2EndEncrypted.setVisibility(View.GONE);
            bottomControlView.setVisibility(View.GONE);
            txt_call_status.setVisibility(View.GONE);
        } else {
            layoutEnd2EndEncrypted.setVisibility(View.VISIBLE);
            bottomControlView.setVisibility(View.VISIBLE);
            txt_call_status.setVisibility(View.VISIBLE);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                setHiddenControl(true);
            }, 5000);
        }
    }

    /**
     * Runs when the call connects, from the accept broadcast, onNewIntent or a camera grant. For
     * video it moves audio to the speaker. Removing the pre-connect preview detaches its
     * TextureView, which fires the surface-destroyed callback that releases the camera and gives
     * the views to the core.
     */
    public final void startMeeting() {
        updateSpeakerButton(mAudioManager.isAudioRoutedToSpeaker());

        if (isVideoMode) {
            mAudioManager.routeAudioToSpeaker();
            videoGroup.removeView(mVideoPreview);
            mVideoPreview = null;
            showVideoWindows();
        } else {
            showAudioWindows();
        }

        txt_call_status.setText(getString(R.string.string_start_time));

        // Fires every 1000 ms starting immediately, on the timer thread, so the label update is
        // dispatched separately. While the duration is 0 and streams are not yet running, the
        // start text stays. Example: 125 seconds shows "02:05"; 6000 seconds shows "100:00".
        timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                if (isFinishing()) return;
                UtilDisplay.dispatch(() -> {
                    Core core = LinphoneManager.getCore();
                    if (core != null) {
                        Call currentCall = core.getCurrentCall();
                        if (currentCall != null) {
                            int duration = currentCall.getDuration();
                            if (duration == 0 && currentCall.getState() != Call.State.StreamsRunning) {
                                return;
                            }
                            txt_call_status.setText(String.format(Locale.getDefault(), "%02d:%02d", duration / 60, duration % 60));
                        }
                    }
                });
            }
        };
        timer.scheduleAtFixedRate(task, 0, 1000);
    }

    /**
     * Returns a new bitmap that is borderWidth larger in each dimension. The source is clipped to
     * a circle with radius half the smaller side, then a ring in borderColor is stroked over it.
     * Example: 100x80 with border 2 gives a 102x82 canvas, radius 41, and the ring drawn at radius
     * 40. Null or recycled input returns null.
     */
    public Bitmap getCircularBitmapWithBorder(Bitmap bitmap, int borderWidth, int borderColor) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int width = bitmap.getWidth() + borderWidth;
        int height = bitmap.getHeight() + borderWidth;
        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        Canvas canvas = new Canvas(canvasBitmap);
        float radius = width > height ? ((float) height) / 2f : ((float) width) / 2f;
        canvas.drawCircle(width / 2, height / 2, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        paint.setStrokeWidth(borderWidth);
        canvas.drawCircle(width / 2, height / 2, radius - borderWidth / 2, paint);
        return canvasBitmap;
    }

    /**
     * Reads the route again after switching, so the icon shows the actual routing rather than the
     * intended one.
     */
    public void toggleSpeaker() {
        if (mAudioManager.isAudioRoutedToSpeaker()) {
            mAudioManager.routeAudioToEarPiece();
        } else {
            mAudioManager.routeAudioToSpeaker();
        }
        updateSpeakerButton(mAudioManager.isAudioRoutedToSpeaker());
    }

    /**
     * Flips the core's microphone and updates both mic buttons from the resulting state.
     */
    public final void toggleMicro() {
        mCore.enableMic(!mCore.micEnabled());
        updateMicButton(mCore.micEnabled());
    }

    /**
     * Reloads all call details from the intent. A contact name found for the number wins over the
     * "username" extra, and the phone number is the last fallback. Example: "12345" is looked up
     * as "+12345".
     */
    public final void updateUI(Intent intent) {
        isIncomingCall = intent.getBooleanExtra("incoming", false);
        isVideoMode = intent.getBooleanExtra("videocall", false);
        isDialerMode = intent.getBooleanExtra("dialerMode", false);
        int contactId = intent.getIntExtra("contactId", -1);
        user_phone = intent.getStringExtra("phone");
        // The friend lookup expects the number with a leading "+"
        String lookupPhone = user_phone;
        if (user_phone != null && !user_phone.equals("") && !user_phone.startsWith("+"))
            lookupPhone = "+" + user_phone;
        Log.d("CallActivity", "user_phone = " + user_phone);
        user_name = intent.getStringExtra("username");
        String person_name = ChatProviderManager.getFriendNameByPhone(getContentResolver(), lookupPhone);
        if (!TextUtils.isEmpty(person_name)) {
            user_name = person_name;
        } else {
            if (TextUtils.isEmpty(user_name))
                user_name = user_phone;
        }
        txt_user_name.setText(StringUtils.firstCapitalName(user_name));
        Log.d("CallActivity", "user_name = " + user_name);

        // The placeholder drawable is redrawn as a green-bordered circle right away; the avatar
        // callback replaces it only when a bitmap arrives.
        img_user_avatar.setImageBitmap(getCircularBitmapWithBorder(((BitmapDrawable) img_user_avatar.getDrawable()).getBitmap(), 2, this.getResources().getColor(R.color.green)));

        AvatarsManager.getInstance(this).getAvatar(user_phone, contactId, false, (phone, _contactId, bitmap) -> {
            if (bitmap != null) {
                img_user_avatar.setImageBitmap(getCircularBitmapWithBorder(bitmap, 2, this.getResources().getColor(R.color.green)));
            }
        });

        // Camera switching is enabled only when the core lists more than one video device.
        if (mCore.getVideoDevicesList().length > 1) {
            btn_camera_switch.setEnabled(true);
        } else {
            btn_camera_switch.setEnabled(false);
        }

        // Video needs camera permission; without it the call falls back to audio. If the
        // microphone is already granted, the camera is asked for now; otherwise the request waits
        // for the microphone result.
        if (isVideoMode) {
            if (PermissionUtils.hasPermissions(this, Manifest.permission.CAMERA)) {
                mAudioManager.routeAudioToSpeaker();
                updateSpeakerButton(true);
            } else {
                isVideoMode = false;
                if (PermissionUtils.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                    PermissionUtils.requestPermissions(this, 205, Manifest.permission.CAMERA);
                } else {
                    cameraRequestDeferred = true;
                }
            }
        }

        if (isVideoMode) {
            showVideoPreview();
            showVideoWindows();
        } else {
            showAudioWindows();
        }

    }

    /**
     * Returns the core's current call only while it is incoming and not yet answered; otherwise it
     * returns null, including when there is no core.
     */
    public final Call lookupCurrentCall() {
        Core core = LinphoneManager.getCore();
        if (core == null) {
            return null;
        }
        Call call = core.getCurrentCall();
        if (call == null) {
            return null;
        }
        if (call.getState() != Call.State.IncomingReceived && call.getState() != Call.State.IncomingEarlyMedia)
            return null;
        return call;
    }


    /**
     * The speaker icon reflects the given routing state.
     */
    public final void updateSpeakerButton(boolean speakerOn) {
        if (speakerOn)
            btn_speaker.setText(getString(R.string.fa_volume_up));
        else
            btn_speaker.setText(getString(R.string.fa_volume_off));
    }

    /**
     * Keeps both the top and bottom mic buttons showing the same state.
     */
    public final void updateMicButton(boolean enableMic) {
        if (enableMic) {
            btn_mic.setText(getString(R.string.fa_microphone));
            btn_bottom_mic.setText(getString(R.string.fa_microphone));
        } else {
            btn_mic.setText(getString(R.string.fa_microphone_slash));
            btn_bottom_mic.setText(getString(R.string.fa_microphone_slash));
        }
    }

    public final void unlockScreenIfNecessary() {
        // The preference defaults to true, so the screen wakes and skips the keyguard unless the
        // user turned this off.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("unlock-on-push-message", true)) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // On a microphone grant, toggleMicro turns the mic on, since it was disabled while the
        // permission was missing, and then any deferred camera request is issued. A denial shows a
        // toast and ends the call.
        if (requestCode == 204) {
            UtilDisplay.dispatch(() -> {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toggleMicro();
                    if (cameraRequestDeferred) {
                        cameraRequestDeferred = false;
                        PermissionUtils.requestPermissions(this, 205, Manifest.permission.CAMERA);
                    }
                } else {
                    Toast.makeText(this, R.string.string_go_to_setting_enable_necessary_permission, Toast.LENGTH_LONG).show();
                    endCall();
                }
            });
        } else if (requestCode == 205) {
            // On a camera grant, the video devices are reloaded so the camera is listed, and the
            // screen switches to video mode; a pending accept is then completed. A denial keeps
            // the call audio-only with a toast.
            UtilDisplay.dispatch(() -> {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LinphoneUtils.reloadVideoDevices();
                    isVideoMode = true;
                    showVideoPreview();
                    showVideoWindows();
                    Call call = lookupCurrentCall();
                    if (call != null && isNeedAccept) {
                        isNeedAccept = false;
                        UtilDisplay.dispatch(() -> {
                            call.accept();
                            isConnected = true;
                            startMeeting();
                        });
                    }
                } else {
                    Toast.makeText(this, R.string.string_go_to_setting_enable_camera_permission, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the request 206 result returns and drawing overlays is now allowed, the floating
        // call overlay is enabled in preferences.
        if (requestCode == 206 && Compatibility.canDrawOverlays(this)) {
            LinphonePreferences.instance().enableOverlay(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys the audio manager handles are consumed here; others go to the default
        // handling.
        if (mAudioManager.onKeyVolumeAdjust(keyCode)) return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An accept broadcast starts the connected layout. An end broadcast stops the timer, shows
     * "call ended", and closes after 2 seconds. An error with the BadGateway reason shows a toast
     * naming the peer and closes at once. Any other error shows "call ended" and closes after 2
     * seconds, without cancelling the timer.
     */
    public BroadcastReceiver callResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quametro.ACCEPT_CALL".equals(action)) {
                isConnected = true;
                startMeeting();
            }

            if ("com.quametro.END_CALL".equals(action)) {
                isConnected = false;
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
                txt_call_status.setText(getString(R.string.string_endcall));
                new Handler().postDelayed(() -> finish(), 2000);
            }

            if ("com.quametro.ERROR_CALL".equals(action)) {
                isConnected = false;
                if (intent.getStringExtra("error").equals(Reason.BadGateway.toString())) {
                    Toast.makeText(CallActivity.this,
                            String.format(getString(R.string.string_is_using_older_version_for_voice_calls), user_name, user_name),
                            Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                txt_call_status.setText(getString(R.string.string_endcall));
                new Handler().postDelayed(() -> finish(), 2000);
            }
        }
    };

    /**
     * Quick-reply sheet for a ringing call; the selected index maps into the messageWithAnswer
     * array. Cancelling passes -1, which dismissWithOption ignores. Errors while building the
     * sheet are only logged.
     */
    public final void popupSelectMessage() {
        try {
            final CustomActionSheet popup = new CustomActionSheet(CallActivity.this);
            popup.setTitle(getString(R.string.string_respond_with));
            popup.setCancelButtonTitle(getString(R.string.string_cancel));
            popup.setOtherButtonTitles(getResources().getStringArray(R.array.messageWithAnswer));
            popup.setListener(new CustomActionSheet.ActionSheetListener() {
                @Override
                public void onCancel(CustomActionSheet actionSheet) {
                    dismissWithOption(-1);
                    try {
                        actionSheet.dismiss();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onOtherButtonClick(CustomActionSheet actionSheet, int whichbutton) {
                    dismissWithOption(whichbutton);
                    try {
                        actionSheet.dismiss();
                    } catch (Exception e) {
                    }
                }
            });

            popup.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Options 0 to 2 send a canned reply, and sendMessage ends the call. Option 3 opens the chat
     * screen, which does not end the call, so the call is ended explicitly.
     */
    public final void dismissWithOption(int option) {

        switch (option) {
            case 0:
                sendMessage(getString(R.string.string_i_cant_talk));
                break;
            case 1:
                sendMessage(getString(R.string.string_iam_on_my_way));
                break;
            case 2:
                sendMessage(getString(R.string.string_can_i_call_you_later));
                break;
            case 3:
                sendMessage(null);
                UtilDisplay.dispatch(this::endCall);
                break;
            default:
                break;
        }
    }

    /**
     * An empty or null message opens the chat screen with the keyboard shown and leaves the call
     * running. A non-empty message is stored and sent on a background thread, and the call ends
     * right away without waiting for that thread.
     */
    public final void sendMessage(String message) {

        if (TextUtils.isEmpty(message)) {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("chat-id", user_phone);
            intent.putExtra("keyboard", true);
            startActivity(intent);
            return;
        }

        Thread thread = new Thread(() -> {
            ArrayList<String> phones = new ArrayList<>();
            phones.add(user_phone);
            InteractorServiceHelper helper = new InteractorServiceHelper(CallActivity.this);
            helper.addchat(ApiUtils.packPhones(phones));
            ChatProviderManager.addOutgoingMessage(getContentResolver(), user_phone, message, null);

            try {
                JabberLayer.getInstance().YabbApiSend();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        thread.start();
        UtilDisplay.dispatch(this::endCall);
    }
}
