package com.quametro.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Property animations of the gift animations. Each starts at once (after its start delay); move
 * targets are absolute positions in the parent (View.setX / setY), durations are milliseconds.
 */
public final class AnimationUtils {

    private AnimationUtils() {
    }

    /** Grows the view from (fromX, fromY) to (toX, toY) and back within duration. */
    public static void zoomInOutAnimation(View view, int duration, float fromX, float toX, float fromY, float toY) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, fromX, toX, fromX),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, fromY, toY, fromY));
        animator.setDuration(duration);
        animator.start();
    }

    /** Spins the view in its plane from 0 to degrees, played repeat more times; cancel() stops it. */
    public static Animator rotateZAnimation(View view, int duration, int repeat, int degrees) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION, 0, degrees);
        animator.setDuration(duration);
        animator.setRepeatCount(repeat);
        animator.start();
        return animator;
    }

    /** Turns the view about its vertical axis from 0 to degrees after startDelay, played repeat more times. */
    public static Animator rotateYAnimation(View view, int duration, int repeat, int startDelay, int degrees) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION_Y, 0, degrees);
        animator.setDuration(duration);
        animator.setRepeatCount(repeat);
        animator.setStartDelay(startDelay);
        animator.start();
        return animator;
    }

    /** Moves the view vertically to y after startDelay. */
    public static void moveYAnimation(View view, int duration, int startDelay, int y) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.Y, y);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.start();
    }

    /** Moves the view to (x, y) after startDelay. */
    public static void moveXYAnimation(View view, int duration, int startDelay, int x, int y) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.X, x),
                PropertyValuesHolder.ofFloat(View.Y, y));
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.start();
    }
}
