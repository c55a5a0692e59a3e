// Stand-in for CardStackView 2.3 (com.yuyakaido.android:card-stack-view; not served): a small working card stack on RecyclerView that reports swipes by direction.
package com.yuyakaido.android.cardstackview;

public enum Duration {
    Fast(100), Normal(200), Slow(500);

    public final int duration;

    Duration(int duration) { this.duration = duration; }
}
