// Stand-in for CardStackView 2.3 (com.yuyakaido.android:card-stack-view; not served): a small working card stack on RecyclerView that reports swipes by direction.
package com.yuyakaido.android.cardstackview;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Unlike the library's class, this stub exposes no public getters for its direction, duration and
 * interpolator.
 */
public class RewindAnimationSetting {
    final Direction direction;
    final int duration;
    final Interpolator interpolator;

    RewindAnimationSetting(Direction direction, int duration, Interpolator interpolator) {
        this.direction = direction;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    public static class Builder {
        private Direction direction = Direction.Bottom;
        private int duration = Duration.Normal.duration;
        private Interpolator interpolator = new LinearInterpolator();

        public Builder setDirection(Direction direction) { this.direction = direction; return this; }
        public Builder setDuration(int duration) { this.duration = duration; return this; }
        public Builder setInterpolator(Interpolator interpolator) { this.interpolator = interpolator; return this; }
        public RewindAnimationSetting build() { return new RewindAnimationSetting(direction, duration, interpolator); }
    }
}
