package com.miui.fmradio;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for the older FM screen's digits: ViewAnimator as the platform runs it.
 * Robolectric's own shadow keeps a child index of its own, so ImageSwitcher, which picks its
 * next child by the platform's index, would fill a hidden child. This shadow implements nothing.
 */
@Implements(ViewAnimator.class)
public class PlatformViewAnimator extends ShadowViewGroup {
}
