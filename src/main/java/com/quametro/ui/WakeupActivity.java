/*
 * A screen with no UI that asks to show over the lock screen and turn the display on, has
 * YabbManager take a wake lock, then finishes at once.
 */
package com.quametro.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quametro.manager.YabbManager;

import org.linphone.compatibility.Compatibility;

public class WakeupActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Compatibility.setShowWhenLocked(this, true);
        Compatibility.setTurnScreenOn(this, true);
        YabbManager.getInstance().wakeLockMe(this);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
