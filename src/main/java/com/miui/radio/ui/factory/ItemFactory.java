/*
 * Lazily created singleton holding a fixed table from integer keys to item binders. Keys 0 to 9
 * and 12 to 14 are registered, and getBinder returns null from the SparseArray for any other key.
 */
package com.miui.radio.ui.factory;

import android.util.SparseArray;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.binder.BaseItemBinder;
import com.miui.radio.ui.binder.ButtonItemBinder;
import com.miui.radio.ui.binder.CategoryMoreItemBinder;
import com.miui.radio.ui.binder.ItemBinder;
import com.miui.radio.ui.binder.LocalProgramItemBinder;
import com.miui.radio.ui.binder.ProgramItemBinder;

public class ItemFactory implements DataFactory<CompleteData> {

	private static ItemFactory mInstance;
	private SparseArray<ItemBinder> mBinders = new SparseArray<ItemBinder>();

	private ItemFactory() {
		mBinders.put(0, new BaseItemBinder(R.layout.banner_item));
		mBinders.put(1, new BaseItemBinder(R.layout.grid_view_item_single_column));
		mBinders.put(2, new BaseItemBinder(R.layout.grid_view_item_double_columns, 1));
		mBinders.put(3, new BaseItemBinder(R.layout.grid_view_item_three_columns));
		mBinders.put(4, new BaseItemBinder(R.layout.grid_view_item_five_columns));
		mBinders.put(5, new BaseItemBinder(R.layout.vertical_list_item_channel));
		// Keys 6 and 13 each get their own ProgramItemBinder instance, and keys 5 and 12 use the
		// same channel item layout.
		mBinders.put(6, new ProgramItemBinder());
		mBinders.put(7, new BaseItemBinder(R.layout.vertical_list_item_mainpage));
		mBinders.put(12, new BaseItemBinder(R.layout.vertical_list_item_channel));
		mBinders.put(13, new ProgramItemBinder());
		mBinders.put(8, new CategoryMoreItemBinder());
		// Key 9 uses a button binder here, while GroupFactory maps key 9 to a single-column grid
		// group.
		mBinders.put(9, new ButtonItemBinder(R.layout.button_item, 2));
		mBinders.put(14, new LocalProgramItemBinder());
	}

	public static ItemFactory create() {
		// The table is built on the first call only; every later call returns that same object.
		if (mInstance == null) {
			mInstance = new ItemFactory();
		}
		return mInstance;
	}

	@Override
	public ItemBinder getBinder(int key) {
		return mBinders.get(key);
	}

}
