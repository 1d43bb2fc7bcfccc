package com.miui.radio.ui.drawable;

import android.graphics.drawable.Drawable;

/**
 * When this returns true, FadeAnimation replaces the last layer with an empty drawable.
 */
public interface Recycler {
	/**
	 * @return true if success
	 */
	boolean recycle(Drawable drawable);
}
