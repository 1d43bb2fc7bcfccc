/*
 * Two-layer drawable that switches images: layer 0 keeps the previous image and layer 1 the shown
 * one. setNextDrawable shifts the current image down and puts the new one on top, then either
 * redraws at once or starts an animation. draw drives that animation through STARTING, RUNNING and
 * NONE, invalidating itself each frame until the elapsed time reaches the duration.
 */
package com.miui.radio.ui.drawable;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

import com.miui.fmradio.R;

public class SwitchDrawable extends LayerDrawable implements Drawable.Callback {

	private final SwitchAnimation mAnimation;
	
	private static final int ANIMATION_STARTING = 0;
	private static final int ANIMATION_RUNNING = 1;
	private static final int ANIMATION_NONE = 3;
	private int mState = ANIMATION_NONE; // 状态机

	private long mDuration;
	private long mStartTimeMillis;

	public SwitchDrawable(Drawable[] layers, SwitchAnimation anim) {
		super(layers);
		// layer 的index对应 layer-list的item的顺序，Id对应item的ID属性
		mAnimation = anim;
		// 上一个图层，当前图层
		setId(0, R.id.layer_last);
		setId(1, R.id.layer_current);
	}

	public Drawable getShown() {
		// 要显示的图
		return super.getDrawable(1);
	}

	public void setLastDrawable(Drawable drawable) {
		setDrawableByLayerId(R.id.layer_last, drawable);
	}

	public void setNextDrawable(Drawable drawable, boolean hasAnimation) {

		Drawable current = getDrawable(1);
		if (drawable != current) {
			if (mState == ANIMATION_RUNNING) { // 正在进行切换动画，但要立马换图
				Drawable from = super.getDrawable(0);
				Drawable to = current;

				// The animation undoes its partial state, such as FadeAnimation's alpha, before
				// the layers shift.
				mAnimation.onAborted(this, from, to);
			}
			// 当前图移到上一个图层，新图放到当前图层
			setDrawableByLayerId(R.id.layer_last, current);
			setDrawableByLayerId(R.id.layer_current, drawable);
			if (hasAnimation) {
				startAnimation();
			} else {
				mState = ANIMATION_NONE;
				mStartTimeMillis = 0;
				invalidateSelf(); // 调用后，会调用到draw
			}
		}

	}

	private void startAnimation() {
		// 刚开始进行动画
		mDuration = mAnimation.getDuration();
		mState = ANIMATION_STARTING;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {

		boolean more = false;
		Drawable from = super.getDrawable(0);
		Drawable to = super.getDrawable(1);
		switch (mState) {
		case ANIMATION_NONE:
			to.draw(canvas);
			break;
		case ANIMATION_STARTING:
			// Timing starts at the first drawn frame, not when startAnimation ran, so percent 0
			// matches that first frame.
			mStartTimeMillis = SystemClock.uptimeMillis();
			mState = ANIMATION_RUNNING;
			mAnimation.apply(this, canvas, from, to, 0f);
			more = true;
			break;
		case ANIMATION_RUNNING:
			// Example: 150 ms into a 300 ms duration gives 0.5; later times are capped at 1 for
			// the last frame.
			float normalizedTime = (float)(SystemClock.uptimeMillis() - mStartTimeMillis)/ mDuration;
			normalizedTime = Math.min(normalizedTime, 1f);
			mAnimation.apply(this, canvas, from, to, normalizedTime);
			more = true;
			if (normalizedTime >= 1f) {
				mState = ANIMATION_NONE;
				mAnimation.onCompletion(this, from, to);
			}
			break;
		}

		// more stays true on the completing frame, so one extra frame is drawn in the NONE state.
		if (more) {
			invalidateSelf();
		}
	}

}
