// Stand-in for CardStackView 2.3 (com.yuyakaido.android:card-stack-view; not served): a small working card stack on RecyclerView that reports swipes by direction.
package com.yuyakaido.android.cardstackview;

import android.view.View;

public interface CardStackListener {
    void onCardDragging(Direction direction, float ratio);
    void onCardSwiped(Direction direction);
    void onCardRewound();
    void onCardCanceled();
    void onCardAppeared(View view, int position);
    void onCardDisappeared(View view, int position);
}
