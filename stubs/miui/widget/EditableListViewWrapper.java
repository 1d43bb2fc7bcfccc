package miui.widget;

import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for the platform framework's editable-list helper (miui.widget.EditableListViewWrapper),
 * which no registry serves: puts a plain ListView into the platform's modal multi-choice mode
 * (a long press starts the action mode) and gives it its adapter.
 */
public class EditableListViewWrapper {
    private final ListView mListView;

    public EditableListViewWrapper(ListView listView) {
        mListView = listView;
    }

    public void setMultiChoiceModeListener(EditableListView.MultiChoiceModeListener listener) {
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(listener);
    }

    public void setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }
}
