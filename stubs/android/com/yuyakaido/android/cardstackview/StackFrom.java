// Stand-in for CardStackView 2.3 (com.yuyakaido.android:card-stack-view; not served): a small working card stack on RecyclerView that reports swipes by direction.
package com.yuyakaido.android.cardstackview;

/** Only None (cards stacked straight down) is drawn by the stand-in. */
public enum StackFrom { None }
