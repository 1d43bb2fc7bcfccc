/*
 * Turns vertical drags on a view into onScrollUp and onScrollDown callbacks for subclasses.
 * onTouch records the position on down, clears it on up or cancel, and passes all other events to
 * a GestureDetector whose onScroll compares each point with the last recorded one. mCanScrollDown
 * toggles, so each direction reports once until the opposite direction is seen. Every handler
 * returns false, leaving the events to the view.
 */
package com.miui.radio.ui.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.xiaomi.music.util.MusicLog;

public abstract class VerticalScrollListener implements View.OnTouchListener {
	private static final String TAG = "VerticalScrollListener";
	private static boolean DEBUG = false;

	private GestureDetector mGestureDetector;

	private Context mContext;
	/**
	 * Float.MIN_VALUE marks that no position is recorded; it is the smallest positive float, not a
	 * negative value.
	 */
	private float mLastX = Float.MIN_VALUE;
	private float mLastY = Float.MIN_VALUE;
	private int mTouchSlop;
	private boolean mCanScrollDown = true;

    /**
     * Delegates to the two-argument constructor, which creates mGestureDetector.
     */
    public VerticalScrollListener(Context context) {
        this(context, true);
    }
    
	public VerticalScrollListener(Context context, boolean canScrollDown) {
        mContext = context;
        mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
		mCanScrollDown = canScrollDown;
		mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (DEBUG) {
					MusicLog.d(TAG, "onScroll() e1:" + e1 + " e2:" + e2 + "\n\tdistX:" + distanceX + " distY:" + distanceY);
				}
				float lastX = mLastX;
				float lastY = mLastY;
				float x = e2.getX();
				float y = e2.getY();
				
				float xx = Math.abs(x - lastX);
				float yy = Math.abs(y - lastY);

				// Vertical moves shorter than the touch slop are ignored without updating the last
				// point, so small steps add up until they pass the slop.
				if (yy < mTouchSlop) {
					return false;
				}

				// 更新点击位置
				mLastX = x;
				mLastY = y;

				// No point was recorded yet, so this move only sets the baseline.
				if (lastX == Float.MIN_VALUE || lastY == Float.MIN_VALUE) {
					return false;
				}

				// 不是明显的上下切换
				if (xx >= yy) {
					return false;
				}

				// Example: last y 400 and new y 500 means the finger moved down the screen; this
				// calls onScrollUp only when mCanScrollDown is false, and the mirror case below
				// calls onScrollDown.
				if (lastY < y && !mCanScrollDown) {
					if (DEBUG) {
						MusicLog.d(TAG, "看上方内容，从上往下划动");
					}

					mCanScrollDown = true;
					onScrollUp();
				} else if (lastY > y && mCanScrollDown) {
					if (DEBUG) {
						MusicLog.d(TAG, ": 看下方内容，从下往上划动");
					}
					mCanScrollDown = false;
					onScrollDown();
				}

				if (DEBUG) {
					MusicLog.d(TAG, "\tx:" + mLastX + " y:" + mLastY);
				}

				return false;
			}
		});

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		int eventCode = action & MotionEvent.ACTION_MASK;
		switch (eventCode) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mLastX = Float.MIN_VALUE;
			mLastY = Float.MIN_VALUE;
			if (DEBUG) {
				MusicLog.d(TAG, "action cancel or up x:" + mLastX + " y:" + mLastY);
			}
			break;
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			if (DEBUG) {
				MusicLog.d(TAG, "action down x:" + mLastX + " y:" + mLastY);
			}
			break;
		default:
			mGestureDetector.onTouchEvent(event);
			break;
		}

		return false;
	}

	protected void onScrollUp() {
		// nothing
	}

	protected void onScrollDown() {
		// nothing
	}
}
