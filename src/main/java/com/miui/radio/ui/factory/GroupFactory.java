/*
 * Lazily created singleton holding a fixed table from integer keys to group binders, filled once
 * in the private constructor. getBinder only looks a key up, and SparseArray returns null for
 * unregistered keys such as 8, 10 and 11.
 */
package com.miui.radio.ui.factory;

import android.util.SparseArray;

import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.binder.BannerGroupBinder;
import com.miui.radio.ui.binder.BaseGroupBinder;
import com.miui.radio.ui.binder.GroupBinder;
import com.miui.radio.ui.binder.VerticalGroupBinder;

public class GroupFactory implements DataFactory<CompleteData> {

	private static GroupFactory sInstance;
	private SparseArray<GroupBinder> mBinders = new SparseArray<GroupBinder>();

	private GroupFactory() {
		mBinders.put(0, new BannerGroupBinder());
		// Several keys share a layout and differ only in the extra numeric arguments passed to the
		// binder, whose meaning is defined inside the binder classes.
		mBinders.put(1, new BaseGroupBinder(R.layout.single_column_group, 1));
		mBinders.put(2, new BaseGroupBinder(R.layout.grid_view_with_title_bar, 2));
		mBinders.put(3, new BaseGroupBinder(R.layout.grid_view_with_title_bar, 3));
		mBinders.put(4, new BaseGroupBinder(R.layout.grid_view_five_columns, 5, 0));
		mBinders.put(5, new VerticalGroupBinder(R.layout.vertical_list_group, 0));
		mBinders.put(7, new VerticalGroupBinder(R.layout.vertical_list_group, 2));
		mBinders.put(6, new VerticalGroupBinder(R.layout.vertical_list_group, 0));
		mBinders.put(12, new VerticalGroupBinder(R.layout.search_vertical_list_group, 2));
		mBinders.put(13, new VerticalGroupBinder(R.layout.search_vertical_list_group, 2));
		mBinders.put(9, new BaseGroupBinder(R.layout.grid_view_with_title_bar, 1, 0));
	}

	public static GroupFactory create() {
		// The first call builds the table; later calls return the same instance.
		if (sInstance == null) {
			sInstance = new GroupFactory();
		}
		return sInstance;
	}

	@Override
	public GroupBinder getBinder(int key) {
		return mBinders.get(key);
	}

}
