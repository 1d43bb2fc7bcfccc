/*
 * Cross-fades between two drawables: each frame draws the old image fully and the new one over it
 * with rising alpha. On abort or completion it offers the old image to the optional recycler, and
 * if that succeeds the last layer is replaced with an empty drawable.
 */
package com.miui.radio.ui.drawable;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.xiaomi.music.util.Numbers;

public class FadeAnimation implements SwitchAnimation {

	private final long mDuration;
	private final Recycler mRecycler;

	public FadeAnimation(long dur, Recycler recycler) {
		mDuration = dur;
		mRecycler = recycler;
	}

	@Override
	public long getDuration() {
		return mDuration;
	}

	@Override
	public void apply(SwitchDrawable self, Canvas canvas, Drawable from, Drawable to, float percent) {

		from.draw(canvas);

		// Example: percent 0.5 gives 255 * 0.5 = 127.5, cast to alpha 127; the clamp keeps the
		// result within 0..255.
		to.setAlpha(Numbers.clamp(0, (int)(255.0f*percent), 255));
		to.draw(canvas);

	}

	@Override
	public void onAborted(SwitchDrawable self, Drawable from, Drawable to) {
		// 还没画完，就change，先重置
		to.setAlpha(255);
		recycle(self, from);

	}

	@Override
	public void onCompletion(SwitchDrawable self, Drawable from, Drawable to) {
		// 画完了，就change，再回收
		recycle(self, from);

	}

	private void recycle( SwitchDrawable self, Drawable from) {

		if (mRecycler != null && from != null) {
			if (mRecycler.recycle(from)) {
				self.setLastDrawable(EmptyDrawable.newDrawable());
			}
		}
	}

}
