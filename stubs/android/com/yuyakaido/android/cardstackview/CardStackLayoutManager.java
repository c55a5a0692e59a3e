// Stand-in for CardStackView 2.3 (com.yuyakaido.android:card-stack-view; not served): a small working card stack on RecyclerView that reports swipes by direction.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** Lays the cards from the top position on top of each other; the top card can be dragged or swiped away. */
public class CardStackLayoutManager extends RecyclerView.LayoutManager {
    private final CardStackListener listener;
    private final float density;
    private List<Direction> directions = Direction.HORIZONTAL;
    private SwipeAnimationSetting swipeSetting = new SwipeAnimationSetting.Builder().build();
    private RewindAnimationSetting rewindSetting = new RewindAnimationSetting.Builder().build();
    private SwipeableMethod swipeableMethod = SwipeableMethod.AutomaticAndManual;
    private StackFrom stackFrom = StackFrom.None;
    private Interpolator overlayInterpolator;
    private int visibleCount = 3;
    private float translationInterval = 8f;
    private float scaleInterval = 0.95f;
    private float swipeThreshold = 0.3f;
    private float maxDegree = 20f;
    private boolean canScrollHorizontal = true;
    private boolean canScrollVertical = true;
    private int topPosition;
    private boolean swiping;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.listener = listener;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        topPosition = Math.min(topPosition, state.getItemCount());
        int last = Math.min(topPosition + visibleCount, state.getItemCount()) - 1;
        for (int position = last; position >= topPosition; position--) { // the top card is added last, so drawn on top
            View card = recycler.getViewForPosition(position);
            addView(card);
            measureChildWithMargins(card, 0, 0);
            layoutDecoratedWithMargins(card, getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            int depth = position - topPosition;
            float scale = (float) Math.pow(scaleInterval, depth);
            card.setTranslationX(0);
            card.setTranslationY(depth * translationInterval * density);
            card.setRotation(0);
            card.setScaleX(scale);
            card.setScaleY(scale);
        }
    }

    public int getTopPosition() { return topPosition; }

    public View getTopView() { return findViewByPosition(topPosition); }

    public void setDirections(List<Direction> directions) { this.directions = directions; }
    public void setSwipeAnimationSetting(SwipeAnimationSetting setting) { swipeSetting = setting; }
    public void setRewindAnimationSetting(RewindAnimationSetting setting) { rewindSetting = setting; }
    public void setSwipeableMethod(SwipeableMethod method) { swipeableMethod = method; }
    public void setStackFrom(StackFrom stackFrom) { this.stackFrom = stackFrom; }
    public void setOverlayInterpolator(Interpolator interpolator) { overlayInterpolator = interpolator; }
    public void setVisibleCount(int count) { visibleCount = count; }
    public void setTranslationInterval(float dp) { translationInterval = dp; }
    public void setScaleInterval(float interval) { scaleInterval = interval; }
    public void setSwipeThreshold(float threshold) { swipeThreshold = threshold; }
    public void setMaxDegree(float degree) { maxDegree = degree; }
    public void setCanScrollHorizontal(boolean can) { canScrollHorizontal = can; }
    public void setCanScrollVertical(boolean can) { canScrollVertical = can; }

    /** CardStackView.swipe(): the top card leaves in the swipe setting's direction. */
    void swipe() {
        if (swipeableMethod == SwipeableMethod.None || swipeableMethod == SwipeableMethod.Manual) return;
        swipeTop(swipeSetting.direction, swipeSetting.duration, swipeSetting.interpolator);
    }

    /** CardStackView.rewind(): the last swiped card comes back on top. */
    void rewind() {
        if (topPosition == 0 || swiping) return;
        topPosition--;
        requestLayout();
        listener.onCardRewound();
    }

    boolean canDrag() { return swipeableMethod.canSwipeManually() && !swiping && getTopView() != null; }

    /** The finger moved the top card by (dx, dy). */
    void drag(float dx, float dy) {
        View top = getTopView();
        if (top == null) return;
        if (canScrollHorizontal) top.setTranslationX(dx);
        if (canScrollVertical) top.setTranslationY(dy);
        top.setRotation(maxDegree * dx / Math.max(1, getWidth()));
        Direction direction = directionOf(dx, dy);
        listener.onCardDragging(direction, ratio(direction, dx, dy));
    }

    /** The finger let go: past the threshold in an allowed direction the card is swiped, otherwise it goes back. */
    void release(float dx, float dy) {
        View top = getTopView();
        if (top == null) return;
        Direction direction = directionOf(dx, dy);
        if (ratio(direction, dx, dy) >= swipeThreshold && directions.contains(direction)) {
            swipeTop(direction, swipeSetting.duration, swipeSetting.interpolator);
        } else {
            top.animate().translationX(0).translationY(0).rotation(0).setDuration(rewindSetting.duration)
                    .setInterpolator(rewindSetting.interpolator).start();
            listener.onCardCanceled();
        }
    }

    private void swipeTop(final Direction direction, int duration, Interpolator interpolator) {
        final View top = getTopView();
        if (top == null || swiping) return;
        swiping = true;
        float x = direction == Direction.Left ? -2f * getWidth() : direction == Direction.Right ? 2f * getWidth() : top.getTranslationX();
        float y = direction == Direction.Top ? -2f * getHeight() : direction == Direction.Bottom ? 2f * getHeight() : top.getTranslationY();
        top.animate().translationX(x).translationY(y).setDuration(duration).setInterpolator(interpolator)
                .withEndAction(() -> {
                    swiping = false;
                    int swiped = topPosition++;
                    listener.onCardDisappeared(top, swiped);
                    listener.onCardSwiped(direction);
                    requestLayout();
                    View next = findViewByPosition(topPosition);
                    if (next != null) listener.onCardAppeared(next, topPosition);
                }).start();
    }

    private static Direction directionOf(float dx, float dy) {
        if (Math.abs(dx) >= Math.abs(dy)) return dx < 0 ? Direction.Left : Direction.Right;
        return dy < 0 ? Direction.Top : Direction.Bottom;
    }

    private float ratio(Direction direction, float dx, float dy) {
        boolean horizontal = direction == Direction.Left || direction == Direction.Right;
        return Math.min(1f, Math.abs(horizontal ? dx : dy) / Math.max(1, horizontal ? getWidth() : getHeight()));
    }
}
