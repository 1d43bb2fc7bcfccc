package miui.widget;

import android.view.ActionMode;
import android.widget.AbsListView;

/**
 * Stand-in for the platform framework's editable list (miui.widget.EditableListView), which no
 * registry serves: only its multi-choice listener, the platform's one plus a "select all" call.
 */
public class EditableListView {
    public interface MultiChoiceModeListener extends AbsListView.MultiChoiceModeListener {
        void onAllItemCheckedStateChanged(ActionMode mode, boolean checked);
    }
}
