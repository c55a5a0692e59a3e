/*
 * Fling that moves by the current velocity and then shrinks it by a fixed factor on every update,
 * until both axes are at or below the threshold.
 */
package com.quametro.animation;

public class FlingAnimation implements Animation {

    public float velocityX;
    public float velocityY;
    public float threshold = 10.0f;
    public float factor = 0.95f;
    public FlingAnimationListener listener;

    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    @Override
    public boolean update(GestureImageView view, long elapsedMillis) {

        // Velocity per second times elapsed seconds: 1000 at 16 ms gives 16, before the decay
        // below.
        float diffX = (velocityX * ( (float)elapsedMillis / 1000));
        float diffY = (velocityY * ( (float)elapsedMillis / 1000));

        // Decay is per update, not per unit of time: from 1000, 0.95^90 drops it below 10 after
        // about 90 updates.
        velocityX *= factor;
        velocityY *= factor;

        // Continues while either axis exceeds threshold; onComplete fires in the final update.
        final boolean active = (Math.abs(velocityX) > threshold) || (Math.abs(velocityY) > threshold);
        if (listener != null) {
            listener.onMove(diffX, diffY);
            if (!active) listener.onComplete();
        }

        return active;
    }
}
