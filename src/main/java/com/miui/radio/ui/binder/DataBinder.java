/*
 * Declares the contract for turning a data object into a row view. newView inflates the view and
 * attaches state to it, and bindView fills it for one data item. Both take the position, type and
 * image loader. The supportShow predicates let implementations decide, per view and value, whether
 * each standard part is displayed.
 */
package com.miui.radio.ui.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.base.BaseActivity;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

public interface DataBinder<D> {
    View newView(BaseActivity context, LayoutInflater inflater, int position, ViewGroup parent);

    /**
     * groupType and groupData describe the enclosing group when an item is bound inside one.
     */
    void bindView(D data, View view, int position, int type, BaseActivity context,
                  ImageBuilder.ImageLoader loader, int groupType, CompleteData groupData);

    boolean supportShowTitle(View view, String title);

    boolean supportShowImage(View view);

    boolean supportShowSubtitle(View view, String subtitle);

    boolean supportShowOption(View view, CompleteData data);

    boolean supportShowRightArrow(View view);

    /**
     * Empty base type that each binder's holder extends to cache its child views in the row's tag.
     */
    class ViewHolder {

    }
}
