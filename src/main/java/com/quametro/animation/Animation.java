package com.quametro.animation;

/**
 * An interface for Animations to implement
 */
public interface Animation {
    /**
     * Called by the Animator thread, providing elapsed time since the
     * previous update/init.
     * @param view The view being animated
     * @param elapsedMillis Time in milliseconds since last update/init
     * @return boolean indicating if updates should continue (true=continue, false=finished)
     */
    boolean update( GestureImageView view, long elapsedMillis );
}
