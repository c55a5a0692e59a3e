/*
 * Thread that drives one Animation at a time: each pass calls update with the milliseconds since
 * the previous pass, redraws the view and waits for the draw before the next pass. When no
 * animation is active the thread blocks in wait() until play or activate wakes it. finish ends the
 * loop. The thread must be started before play has any effect.
 */
package com.quametro.animation;

/**
 * Thread that drives an animation at regular intervals
 */
public class Animator extends Thread {
    public GestureImageView view;
    /**
     * Only finish clears this after run sets it; active is cleared by cancel, by update returning
     * false, or by an interrupt while waiting.
     */
    public volatile boolean running = false;
    public volatile boolean active = false;
    /**
     * Reset by activate, so the first update measures elapsed time from activation rather than
     * from an older animation.
     */
    public long lastTime = -1L;
    public Animation animation;

    public Animator( GestureImageView view, String name) {
        super(name);
        this.view = view;
    }

    public synchronized void activate() {
        lastTime = System.currentTimeMillis();
        active = true;
        notifyAll();
    }

    public synchronized void cancel() {
        active = false;
    }

    public synchronized void finish() {
        running = false;
        active = false;
        notifyAll();
    }

    public synchronized void play(Animation animation) {
        if (active) cancel();
        this.animation = animation;
        activate();
    }

    @Override
    public void run() {
        running = true;

        while (running) {
            while (active && animation != null ) {
                long curTime = System.currentTimeMillis();
                synchronized (this) {
                    // Rechecked under the lock so a cancel since the loop test skips the update;
                    // e.g. lastTime 1000 and curTime 1016 pass 16 ms.
                    if (active) active = animation.update( view, curTime-lastTime );
                    lastTime = curTime;
                }
                view.redraw();

                // Re-tests active between waits, so a cancel ends the wait even if no draw is
                // reported.
                while (active) {
                    try {
                        if (view.waitForDraw( 32L )) break;
                    } catch (InterruptedException exc) {
                        active = false;
                    }
                }
            }

            synchronized (this) {
                // Re-tested under the lock, so a play that arrives after the inner loop exits is
                // not missed before waiting.
                if (running && !(active && animation != null)) {
                    try {
                        wait();
                    } catch (InterruptedException exc) {
                    }
                }
            }
        }
    }
}
