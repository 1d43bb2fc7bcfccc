/*
 * Maps an integer key to a binder for data of type D; the SHOW_ constants are distinct single-bit
 * flags that can be OR-combined.
 */
package com.miui.radio.ui.factory;

import com.miui.radio.ui.binder.DataBinder;

public interface DataFactory<D> {

	int SHOW_NONE = 0;
	int SHOW_IMAGE = 0x1 << 0;
	int SHOW_TITILE = 0x1 << 1;
	int SHOW_SUBTITLE = 0x1 << 2;
	int SHOW_OPTION = 0x1 << 3;
	int SHOW_RIGHT_ARROW=0x1 << 4;
	int SHOW_PLAY_INDICATOR = 0x1 << 5;
	int SHOW_MASK=0x1 << 6;
	int SHOW_DOWNLOAD_ICON=0x1 << 7;

	public DataBinder<D> getBinder(int key);
}
