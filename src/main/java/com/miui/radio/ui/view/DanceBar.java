/*
 * Draws a row of vertical bars that rise and fall at random speeds while dancing is on. The bar
 * count, speeds, colour and frame interval come from styled attributes, and the sizes come from
 * the current layout. While dancing, each onDraw moves every bar one step and then schedules the
 * next redraw after the interval, so the animation lives only as a chain of draws. setDanceState
 * starts that chain with an invalidate and ends it by letting the next frame skip rescheduling.
 * resetState puts every bar back at the minimum height.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.miui.fmradio.R;

import java.util.Random;

public class DanceBar extends View {
	private Paint mPaint;
	private Rect mRect;
	private final Bar[] mBars;

	private int mWidth, mHeight, mRectWidth, mInteWidth, mDanceMinHeight;
	private int mDanceMaxHeight, mGapMax;

	private final int mBarCount, mDanceInterval;
	private final int mSpeedMax, mSpeedMin;

	private Random mRandom = new Random();

	static class Bar {
		int volume;
		int volSpeed;
		int volGap;
	}

	private boolean mIsDancing = false;

	public DanceBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DanceBarIndicator);
		// Attributes are read by index from DanceBarIndicator. The defaults are 4 bars, white, a
		// maximum speed of 15, a minimum speed of 5 and a 200 ms frame interval.
		mBarCount = a.getInteger(0, 4);
		mDanceInterval = a.getInteger(4, 200);
		mSpeedMax = a.getInteger(2, 15);
		mSpeedMin = a.getInteger(3, 5);

		int color = a.getColor(1, 0xffffffff);
		a.recycle();

		mPaint = new Paint();
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.FILL);

		mBars = new Bar[mBarCount];
		for (int i = 0; i < mBars.length; i++) {
			mBars[i] = new Bar();
		}

		mRect = new Rect();
	}

	/**
	 * Called from layout when this view should assign a size and position to each of its children.
	 * Derived classes with children should override this method and call layout on each of their
	 * children. 
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		mHeight = getHeight();
		mWidth = getWidth();
		// Each bar is one unit wide and each gap is two units, so n bars need n + 2(n - 1) units.
		// For example, a width of 100 with 4 bars gives 100 / 10 = 10 px bars with 20 px gaps,
		// using integer division.
		mRectWidth = mWidth / (mBarCount + (mBarCount - 1) * 2);
		mInteWidth = mRectWidth * 2;
		mGapMax = mHeight / 2;
		mDanceMaxHeight = mHeight;
		// The minimum height equals the bar width. Gap targets are picked above this value and up
		// to half the height.
		mDanceMinHeight = mRectWidth;
	}

	/**
	 * Implement this to do your drawing.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mIsDancing) {
			moveToNextState();
		}

		// Each bar is painted as three stacked bands. A faint tip half the minimum height tall
		// sits at the top, a half-opaque band lies below it, and the most opaque body runs down to
		// the bottom edge.
		for (int i = 0; i < mBars.length; i++) {
			mPaint.setAlpha(200);
			mRect.set(mRectWidth * i + mInteWidth * i, mHeight - mBars[i].volume + mDanceMinHeight, (i + 1) * mRectWidth + mInteWidth * i, mHeight);
			canvas.drawRect(mRect, mPaint);

			mPaint.setAlpha(100);
			mRect.set(mRectWidth * i + mInteWidth * i, mHeight - mBars[i].volume + mDanceMinHeight / 2, (i + 1) * mRectWidth + mInteWidth * i, mHeight - mBars[i].volume + mDanceMinHeight);
			canvas.drawRect(mRect, mPaint);

			mPaint.setAlpha(25);
			mRect.set(mRectWidth * i + mInteWidth * i, mHeight - mBars[i].volume, (i + 1) * mRectWidth + mInteWidth * i, mHeight - mBars[i].volume + mDanceMinHeight / 2);
			canvas.drawRect(mRect, mPaint);
		}

		if (mIsDancing) {
			// Rescheduling only while dancing keeps the loop going. Once setDanceState(false)
			// clears the flag, the last frame draws without posting another one.
			postInvalidateDelayed(mDanceInterval);
		}
	}

	public void setDanceState(boolean isDancing) {
		// The method acts only on a real change, so calling it with true twice does not start a
		// second chain of delayed redraws.
		if (mIsDancing && !isDancing) {
			mIsDancing = false;
		} else if (!mIsDancing && isDancing) {
			mIsDancing = true;
			invalidate();
		}
	}

	private void moveToNextState() {
		for (Bar bar : mBars) {
			// A bar falls until it reaches its gap target, then gets a new rising speed and a new
			// gap. It rises until it reaches the full height, then gets a negative speed and falls
			// back. With speeds 5 and 15, nextInt(10) + 1 + 5 gives a speed from 6 to 15.
			// Random.nextInt needs a positive bound, so the maximum speed must exceed the minimum
			// and half the height must exceed the bar width. After resetState, or while every
			// field is still 0, the speed is 0 and volume equals the gap, so the first step takes
			// this branch.
			bar.volume += bar.volSpeed;
			if (bar.volume <= bar.volGap) {
				bar.volume = bar.volGap;
				bar.volSpeed = mRandom.nextInt(mSpeedMax - mSpeedMin) + 1 + mSpeedMin;
				bar.volGap = mRandom.nextInt(mGapMax - mDanceMinHeight) + mDanceMinHeight + 1;
			} else if (bar.volume >= mDanceMaxHeight) {
				bar.volume = mDanceMaxHeight;
				bar.volSpeed = -(mRandom.nextInt(mSpeedMax - mSpeedMin) + 1 + mSpeedMin);
			}
		}
	}

	public void resetState() {
		for (Bar bar : mBars) {
			bar.volGap = mDanceMinHeight;
			bar.volSpeed = 0;
			bar.volume = mDanceMinHeight;
		}
	}
}
