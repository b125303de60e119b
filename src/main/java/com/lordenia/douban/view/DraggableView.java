/*
 * Pages horizontally through children laid side by side, one screen each. Dragging scrolls within
 * the children's bounds. On release, a fling past SNAP_VELOCITY moves one screen and a slower
 * release snaps to the nearest screen, animated by a Scroller that computeScroll steps each frame.
 * Two snaps from just inside an end instead jump, without animation, to the inner screen at the
 * other end. A listener must be set before any selection change, because each change calls it
 * directly.
 */
package com.lordenia.douban.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

public class DraggableView extends ViewGroup {

	private Scroller mScroller;
	private int mPreviousScreen = 0;
	private int mCurrentScreen = 0;
	private int mNextScreen = 0;

	private float mLastMotionX;

	/**
	 * Measured in pixels per second, since onTouchEvent computes velocity over 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 750;
	private static final int INVALID_SCREEN = 0;
	private VelocityTracker mVelocityTracker;

	private OnItemSelectedListener onItemSelectedListener;

	/**
	 * onItemSelected fires for animated snaps and for notifying setSelection calls. onScrollFirst
	 * and onScrollLast fire only for the two end jumps in snapToScreen.
	 */
	public interface OnItemSelectedListener {
		public void onItemSelected(DraggableView view, int position);
		public void onScrollFirst(DraggableView view, int position);
		public void onScrollLast(DraggableView view, int position);
	}

	public DraggableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DraggableView(Context context) {
		super(context);
		init();
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
	}

	private void init() {
		final Context context = getContext();
		mScroller = new Scroller(context);
	}

	private void notifyOnItemSelectedListener(int position) {
		onItemSelectedListener.onItemSelected(this, position);
	}

	/**
	 * Rounds to the nearest screen. With width 480, scrollX 700 gives (700+240)/480 = 1 and
	 * scrollX 730 gives 2. The width must be nonzero.
	 */
	private void snapToDestination() {
		final int screenWidth = getWidth();
		final int scrollX = getScrollX();
		final int whichScreen = (scrollX + (screenWidth / 2)) / screenWidth;
		snapToScreen(whichScreen);
	}

	/**
	 * With 5 children, snapping from 1 to 0 sets the current screen to 3 and jumps there; snapping
	 * from 3 to 4 jumps to 1. The jumps leave mPreviousScreen unchanged. Other targets go through
	 * setSelection and scroll at 2 ms per pixel, so 480 px takes 960 ms.
	 */
	private void snapToScreen(int whichScreen) {
		if (whichScreen == 0 && mCurrentScreen == 1) {
			mCurrentScreen = getChildCount() - 2;
			onItemSelectedListener.onScrollFirst(this, mCurrentScreen);
			scrollTo((mCurrentScreen * getWidth()), 0);
			invalidate();
		} else if (mCurrentScreen == getChildCount() - 2
				&& whichScreen == getChildCount() - 1) {
			mCurrentScreen = 1;
			onItemSelectedListener.onScrollLast(this, mCurrentScreen);
			scrollTo((mCurrentScreen * getWidth()), 0);
			invalidate();
		} else {
			setSelection(whichScreen);
			final int newX = whichScreen * getWidth();
			final int delta = newX - getScrollX();
			mScroller.startScroll(getScrollX(), 0, delta, 0,
					Math.abs(delta) * 2);
			invalidate();
		}
	}

	public int getPreviousScreen() {
		return mPreviousScreen;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
		if (mNextScreen != INVALID_SCREEN) {
			mNextScreen = Math.min(mNextScreen, getChildCount()-1);
			setSelection(Math.max(0, mNextScreen));
			mNextScreen = INVALID_SCREEN;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each visible child sits to the right of the previous one, and GONE children take no
		// space. When all children are visible and equally wide, child i starts at i times that
		// width.
		int childLeft = 0;
		final int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0,
						childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Realigns the scroll to the current screen after a size change.
		scrollTo(mCurrentScreen * width, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		final float x = event.getX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// deltaX is positive when the finger moves left, which scrolls toward later screens.
			// Both directions are clamped: with scrollX 30, a 50 px rightward drag gives -50,
			// clamped to -30, landing at 0.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;

			if (deltaX < 0) {
				if (getScrollX() > 0) {
					scrollBy(Math.max(-getScrollX(), deltaX), 0);
				}
			} else if (deltaX > 0) {
				// This is the room left before the last child's right edge meets the view's right
				// edge.
				final int availableToScroll = getChildAt(getChildCount() - 1)
						.getRight()
						- getScrollX() - getWidth();
				if (availableToScroll > 0) {
					scrollBy(Math.min(availableToScroll, deltaX), 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			final VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();

			if (velocityX > SNAP_VELOCITY) {
				// Fling hard enough to move left
				if (mCurrentScreen > 0) {
					snapToScreen(mCurrentScreen - 1);
				}
			} else if (velocityX < -SNAP_VELOCITY) {
				// Fling hard enough to move right
				if (mCurrentScreen < getChildCount() - 1) {
					snapToScreen(mCurrentScreen + 1);
				}
			} else {
				snapToDestination();
			}

			// The tracker is obtained lazily on the first event and released at the end of each
			// gesture.
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		}
		// Consuming every event keeps the MOVE and UP events coming to this view.
		return true;
	}

	/**
	 * Uses the same bounds as a fling, so nothing happens at the first or last screen.
	 */
	public void scrollToLeft() {
		if (mCurrentScreen > 0) {
			snapToScreen(mCurrentScreen - 1);
		}
	}
	
	public void scrollToRight() {
		if (mCurrentScreen < getChildCount() - 1) {
			snapToScreen(mCurrentScreen + 1);
		}
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		this.onItemSelectedListener = onItemSelectedListener;
	}

	/**
	 * Records the change and notifies the listener but does not scroll; the two-argument form can
	 * skip the notification.
	 */
	public void setSelection(int i) {
		mPreviousScreen = mCurrentScreen;
		mCurrentScreen = i;
		notifyOnItemSelectedListener(i);
	}
	
	public void setSelection(int i, boolean notify) {
		mPreviousScreen = mCurrentScreen;
		mCurrentScreen = i;
		if (notify) {
			notifyOnItemSelectedListener(i);
		}
		
	}
}
