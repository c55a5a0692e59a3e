/*
 * Shows a five-page swipeable pager with a circle indicator that serves as the sign-up entry
 * screen, or as a help screen when the "hide_signup" extra is true. In sign-up mode, the sign-up
 * button or a left fling on the last page opens SignupActivity and finishes this screen. onResume
 * creates a dropdown notification handler that onPause stops and drops, so the two always pair. An
 * optional "msg" extra is shown once in a dialog when the screen is created.
 */
package com.quametro.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.viewpagerindicator.CirclePageIndicator;
import com.quametro.R;
import com.quametro.api.User;
import com.quametro.api.UserManager;
import com.quametro.manager.DropdownNotificationHandler;
import com.quametro.manager.YabbManager;
import com.quametro.ui.fragments.AdsFifthFragment;
import com.quametro.ui.fragments.AdsFirstFragment;
import com.quametro.ui.fragments.AdsFourthFragment;
import com.quametro.ui.fragments.AdsSecondFragment;
import com.quametro.ui.fragments.AdsThirdFragment;

public class AdsActivity extends CommonActionBarActivity {
    /**
     * onDown returns true so the detector keeps tracking the gesture and can report the fling.
     * onFling always returns false.
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        private final int SWIPE_MIN_DISTANCE = 120;
        private final int SWIPE_MAX_OFF_PATH = 250;
        private final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Example: a fling that moves 300 px vertically exceeds 250 and is ignored,
                // whatever its horizontal distance.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                // A left swipe needs the start x minus the end x to exceed 120 and a horizontal
                // speed above 200. It acts only on page index 4, the last of the five.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if (pager.getCurrentItem() == 4 && !hideSignup) {
                        startSignupActivity();
                    }
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // no action for a right swipe
                }

            } catch (Exception e) {
                // nothing
            }
            return false;
        }
    }

    /**
     * Positions 1 to 4 map to the second through fifth fragments, and position 0 or any other
     * value falls through to the first.
     */
    public static class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            // Kept in step with the last-page index 4 that onFling checks.
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return AdsSecondFragment.newInstance("SecondFragment");
                case 2:
                    return AdsThirdFragment.newInstance("ThirdFragment");
                case 3:
                    return AdsFourthFragment.newInstance("FourthFragment");
                case 4:
                    return AdsFifthFragment.newInstance("FifthFragment");
            }
            return AdsFirstFragment.newInstance("FirstFragment");
        }
    }

    public DropdownNotificationHandler mNotificationHandler;

    public ViewPager pager;

    public View.OnTouchListener gestureListener;
    public GestureDetector gestureDetector;
    /**
     * Stays false unless the launching intent sets "hide_signup". It decides the button, the
     * action bar, the fling action and the analytics screen name.
     */
    public boolean hideSignup = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // Request code 1 returning RESULT_OK opens the main screen in a new task and closes
            // this one.
            if (requestCode == 1) {
                startMainActivity();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ads);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);

            View view = actionBar.getCustomView();
            TextView titleTxt = view.findViewById(R.id.txtTitle);
            titleTxt.setText(getString(R.string.string_help).toUpperCase());
            Space space = view.findViewById(R.id.span);
            space.setVisibility(View.VISIBLE);
        }

        // With this behavior, only the fragment of the current page is resumed, and the other
        // pages stop at started.
        MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        pager = (ViewPager) findViewById(R.id.viewpager_ads);
        pager.setAdapter(adapter);

        gestureDetector = new GestureDetector(AdsActivity.this, new MyGestureDetector());
        // Every touch on the pager goes through the gesture detector.
        gestureListener = (v, event) -> gestureDetector.onTouchEvent(event);
        pager.setOnTouchListener(gestureListener);


        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        indicator.setViewPager(pager);

        final float density = getResources().getDisplayMetrics().density;

        // The radius is 5 dp converted to pixels, for example 10 px at density 2.
        indicator.setRadius(5 * density);
        indicator.setPageColor(0xFFC2C2C2);
        indicator.setFillColor(0xFF44BCE9);
        indicator.setStrokeColor(0xFF000000);
        indicator.setStrokeWidth(0);

        Bundle bundle = getIntent().getExtras();
        String msg = "";
        if (bundle != null) {
            // getBoolean falls back to false when the extra is absent.
            hideSignup = bundle.getBoolean("hide_signup");
        }

        Button buttonSignup = (Button) findViewById(R.id.btn_signup);
        buttonSignup.setOnClickListener(v -> startSignupActivity());

        // Help mode hides the sign-up button and shows the action bar, and sign-up mode hides the
        // action bar.
        if (hideSignup) {
            buttonSignup.setVisibility(View.GONE);
            showActionBar(true);
        } else {
            showActionBar(false);
        }

        // The shared user is reloaded only when READ_SMS is already granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            User user = User.get();
            UserManager.load(this, user);
        }

        if (bundle != null) {
            msg = bundle.getString("msg", "");
        }

        // msg stays empty without the extra, so no dialog appears.
        if (msg.length() > 0) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_logo)
                    .setTitle(R.string.app_name)
                    .setMessage(msg)
                    .setPositiveButton(R.string.string_ok, null)
                    .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return true;

    }

    @Override
    public void onPause() {
        // The handler is nulled after stopping, and onResume creates a new one each time.
        mNotificationHandler.stop();
        mNotificationHandler = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mNotificationHandler = new DropdownNotificationHandler();
        mNotificationHandler.run(this, null, false);

        FirebaseAnalytics firebaseAnalytics = YabbManager.getTracker();
        if (firebaseAnalytics != null) {
            // The tracked screen name follows hideSignup.
            firebaseAnalytics.setCurrentScreen(this, hideSignup ? "Help Screen" : "Signup Screen", null);
        }
    }

    public final void startMainActivity() {
        Intent intent = new Intent(AdsActivity.this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK starts the main screen as the only activity in a
        // fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public final void startSignupActivity() {
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
        // Finishing means Back from the sign-up screen does not return to this pager.
        finish();
    }
}
