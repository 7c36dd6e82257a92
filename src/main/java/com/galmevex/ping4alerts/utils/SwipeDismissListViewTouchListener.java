/*
 * Works as a state machine over one gesture at a time, and a non-null mVelocityTracker marks a
 * gesture in progress. DOWN picks the row under the finger and starts tracking. MOVE decides
 * whether the gesture is a horizontal swipe and drags the row. UP or CANCEL either sends the row
 * off screen or animates it back, and endGesture then resets the fields. A dismissal runs as a
 * slide followed by a collapse; the reference count and pending list let overlapping dismissals
 * report to onDismiss together.
 */
package com.galmevex.ping4alerts.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Swipe-to-dismiss for the rows of a ListView. Set it with setOnTouchListener and set
 * {@link #makeScrollListener()} as the list's scroll listener so that no swipe starts while the
 * list scrolls. A row dragged sideways past half the list width, or flung sideways, slides out and
 * collapses, then {@link DismissCallbacks#onDismiss} gets its position. Any other drag puts the
 * row back. Taps and long presses still reach the list, since touches are only consumed once a
 * horizontal swipe is under way.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        /**
         * Whether the row at this list position may be swiped away.
         */
        boolean canDismiss(int position);

        /**
         * Called once the dismissed rows have collapsed, with their positions sorted descending.
         * The rows are shown again, restored, right after this returns, so the adapter must drop
         * them here.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);

        /**
         * Called with true when a horizontal swipe starts, and with false when that swipe ends,
         * whether the row is dismissed or put back.
         */
        void onStartDismiss(boolean dismissing);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Distance in pixels the finger must move sideways before a swipe starts.
     */
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;
    /**
     * Starts at 1 so the alpha calculation never divides by zero before the list width is known.
     */
    private int mViewWidth = 1;

    /**
     * Rows sliding or collapsing away; onDismiss is called when the last of them has finished.
     */
    private final List<PendingDismiss> mPendingDismisses = new ArrayList<>();
    /**
     * Counts dismissals whose slide or collapse has not yet finished: each dismissal adds one, and
     * each finished collapse removes one.
     */
    private int mDismissAnimationRefCount = 0;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    /**
     * Signed slop taken off the drag, so the row starts moving from zero when the swipe begins
     * instead of jumping by the slop.
     */
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition = ListView.INVALID_POSITION;
    private View mDownView;
    private boolean mPaused;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum, so a row not dragged past half the width is dismissed
        // only by a hard fling.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * A scroll listener that pauses swipe detection while the user scrolls the list.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only touch scrolling pauses swipes; a fling or the idle state clears the pause.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Read on the first touch, because the list width may still be 0 when the listener is
        // built.
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mVelocityTracker != null) {
                    // The previous gesture never got its UP or CANCEL.
                    if (mSwiping) {
                        animateBack();
                    }
                    // Recycles the stale tracker and clears its row before the new gesture starts.
                    endGesture(mSwiping);
                }
                if (mPaused) {
                    return false;
                }
                // The list-relative event coordinates are compared with the children's hit
                // rectangles, which are in the same coordinate space.
                mDownView = findChildAt((int) event.getX(), (int) event.getY());
                if (mDownView != null) {
                    mDownPosition = mListView.getPositionForView(mDownView);
                    // A row the callbacks refuse, or a position the list cannot resolve, starts no
                    // gesture: mVelocityTracker stays null, so later events are ignored.
                    if (mDownPosition != ListView.INVALID_POSITION && mCallbacks.canDismiss(mDownPosition)) {
                        mDownX = event.getRawX();
                        mDownY = event.getRawY();
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(event);
                    } else {
                        mDownView = null;
                    }
                }
                // Always false, so the list still receives DOWN and can handle taps, long presses
                // and scrolling.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                // A gesture that is already a swipe keeps running even if scrolling starts
                // meanwhile.
                if (mVelocityTracker == null || (mPaused && !mSwiping)) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                // The move must be mostly sideways: more than the slop across and less than half
                // as far vertically. For example, with slop 16, dx 30 and dy 10 start a swipe, but
                // dx 30 and dy 20 do not.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
                    // Stops the list's parents from taking over the gesture.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // Cancel the list's own handling so the row is neither clicked nor long pressed.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                    mCallbacks.onStartDismiss(true);
                }
                if (mSwiping) {
                    // For example, slop 16 and dx 40 place the row 24 px to the right.
                    mDownView.setTranslationX(deltaX - mSwipingSlop);
                    // The row fades to transparent at half the width. With width 1000, dx 250
                    // gives alpha 0.5, and dx 500 or more gives 0.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    return false;
                }
                boolean wasSwiping = mSwiping;
                float deltaX = event.getRawX() - mDownX;
                mVelocityTracker.addMovement(event);
                // Velocity in pixels per second, the same unit as the fling limits.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // A row dragged past half the width is dismissed regardless of speed, toward the
                // side it was dragged.
                if (mSwiping && Math.abs(deltaX) > mViewWidth / 2f) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mSwiping && absVelocityX >= mMinFlingVelocity && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX) {
                    // A fling only dismisses in the direction the row was dragged.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                // The slide's end starts the collapse in performDismiss. downView and downPosition
                // are copied because endGesture clears the fields right away.
                if (dismiss && mDownPosition != ListView.INVALID_POSITION) {
                    final View downView = mDownView;
                    final int downPosition = mDownPosition;
                    // Counted before the slide starts, so an earlier collapse that ends meanwhile
                    // does not report without this row.
                    ++mDismissAnimationRefCount;
                    downView.animate()
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(downView, downPosition);
                                }
                            });
                } else if (mSwiping) {
                    animateBack();
                }
                // Runs while the slide is still animating, which frees the gesture state for the
                // next touch.
                endGesture(wasSwiping);
                // UP is consumed only after a swipe, so a plain tap still produces a click.
                return wasSwiping;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    return false;
                }
                boolean wasSwiping = mSwiping;
                if (mSwiping) {
                    animateBack();
                }
                endGesture(wasSwiping);
                return false;
            }
        }
        return false;
    }

    private View findChildAt(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    private void animateBack() {
        // Clearing the listener keeps a dismiss listener left on this view's animator from calling
        // performDismiss when the row slides back.
        mDownView.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(mAnimationTime)
                .setListener(null);
    }

    private void endGesture(boolean wasSwiping) {
        // Expects a live tracker; every caller checks mVelocityTracker first.
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
        // onStartDismiss(false) is sent only to pair with the true sent when the swipe began.
        if (wasSwiping) {
            mCallbacks.onStartDismiss(false);
        }
    }

    /**
     * Collapses the row's height; when every pending row has collapsed the positions are reported
     * in descending order and the row views are restored for reuse.
     */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        // The declared layout height, such as WRAP_CONTENT, is kept so it can be restored; the
        // measured height is where the collapse starts.
        final int originalLayoutHeight = lp.height;
        final int originalHeight = dismissView.getHeight();

        // Animates down to 1 pixel, writing the height into the layout params on each frame to
        // shrink the row.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
        animator.addUpdateListener(valueAnimator -> {
            lp.height = (Integer) valueAnimator.getAnimatedValue();
            dismissView.setLayoutParams(lp);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the last collapse to finish reports; earlier ones leave their rows in
                // mPendingDismisses.
                if (--mDismissAnimationRefCount > 0) {
                    return;
                }
                int[] positions = new int[mPendingDismisses.size()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = mPendingDismisses.get(i).position;
                }
                // Descending, so removing in this order keeps the remaining positions valid.
                Arrays.sort(positions);
                CursorWithDeletedItems.reverseArray(positions);
                mCallbacks.onDismiss(mListView, positions);

                // The collapsed views are reset to full size and opacity because the list reuses
                // them for other rows.
                for (PendingDismiss pending : mPendingDismisses) {
                    pending.view.setAlpha(1f);
                    pending.view.setTranslationX(0);
                    ViewGroup.LayoutParams params = pending.view.getLayoutParams();
                    params.height = pending.layoutHeight;
                    pending.view.setLayoutParams(params);
                }
                mPendingDismisses.clear();
            }
        });
        // Added before start, so onAnimationEnd always finds this row in the list.
        mPendingDismisses.add(new PendingDismiss(dismissPosition, dismissView, originalLayoutHeight));
        animator.start();
    }

    /**
     * What a dismissal must remember to report its row and restore its view: the list position,
     * the view and its original layout height.
     */
    private static class PendingDismiss {
        final int position;
        final View view;
        final int layoutHeight;

        PendingDismiss(int position, View view, int layoutHeight) {
            this.position = position;
            this.view = view;
            this.layoutHeight = layoutHeight;
        }
    }
}
