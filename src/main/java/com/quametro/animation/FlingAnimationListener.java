/*
 * Callbacks from FlingAnimation: an offset on every update, then one completion.
 */
package com.quametro.animation;

public interface FlingAnimationListener {
    void onMove(float diffX, float diffY);
    void onComplete();
}
