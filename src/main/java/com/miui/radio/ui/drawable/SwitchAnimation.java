package com.miui.radio.ui.drawable;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Draws the switch from the last layer to the current one, with percent running from 0 to 1.
 */
public interface SwitchAnimation {

	/**
	 * Milliseconds; this is read once when each animation starts.
	 */
	long getDuration();

	/**
	 * @param from 上一个图
	 * @param to 下一个图
	 * @param percent 0~1
	 */
	void apply(SwitchDrawable self, Canvas canvas, Drawable from, Drawable to, float percent);

	/**
	 * 动画未执行完就被取消
	 */
	void onAborted(SwitchDrawable self, Drawable from, Drawable to);

	/**
	 * 动画执行完
	 */
	void onCompletion(SwitchDrawable self, Drawable from, Drawable to);
}
