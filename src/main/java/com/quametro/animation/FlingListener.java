/*
 * Keeps the velocities of the latest fling for callers to read once the gesture detector has
 * dispatched it.
 */
package com.quametro.animation;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Detects fling gestures
 */
public class FlingListener extends GestureDetector.SimpleOnGestureListener {
    public float velocityX;
    public float velocityY;

    public float getVelocityX() {
        return velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;

        // Returning true marks the fling as handled; the stored values stay until the next fling
        // replaces them.
        return true;
    }
}
