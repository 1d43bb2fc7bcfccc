/*
 * Tracks which rows of an editable list are checked while multi-choice action mode is active, and
 * forwards menu actions to a RadioActionModeListener. onCreateActionMode sizes a boolean array to
 * the adapter's row count and inflates the action menu, and the check callbacks then write into
 * that array. A menu click turns the checked flags into a position array and passes it, with the
 * item id, to the listener. The mode is finished only when the listener reports success, and its
 * end is reported back through onExitActionMode.
 */
package com.miui.radio.ui.listener;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import com.miui.fmradio.R;
import com.miui.radio.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;

import miui.widget.EditableListView;

public class RadioListMultiChoiceListener implements EditableListView.MultiChoiceModeListener {
    private static final String TAG = "FolderListMultiChoiceListener";

    private final RadioActionModeListener mActionModeListener;

    private final BaseFragment mFragment;
    private BaseAdapter mAdapter;

    private boolean[] mChosen;

    private ActionMode mActionMode;


    public RadioListMultiChoiceListener(BaseFragment fragment, RadioActionModeListener actionModeListener,
                                        BaseAdapter adapter) {
        mFragment = fragment;
        mActionModeListener = actionModeListener;
        mAdapter = adapter;
    }

    public void onAllItemCheckedStateChanged(ActionMode mode, boolean checked) {
        Arrays.fill(mChosen, checked);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                          boolean checked) {
        mChosen[position] = checked;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false stops action mode from starting when there is no adapter or it has no
        // rows, so mChosen is only created when there is something to select.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        int size = mAdapter.getCount();
        // mChosen is indexed by adapter position and must exist before any check callback arrives;
        // its length is fixed at the row count at this moment.
        mChosen = new boolean[size];
        Arrays.fill(mChosen, false);
        mActionMode = mode;
        if (mActionModeListener != null) {
            mActionModeListener.onEnterActionMode();
        }
        MenuInflater inflater = new MenuInflater(mFragment.getActivity());
        inflater.inflate(R.menu.actions, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework that the menu needs no update here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean success = mActionModeListener.onActionItemClicked(item.getItemId(),
                getChoosenPositions());
        // Only a successful action ends the mode; on failure the selection stays so the user can
        // try again.
        if (success) {
            exitActionMode();
        }
        return success;
    }

    /**
     * Scans the flags in index order, so positions come out ascending, e.g. flags {false, true,
     * true} give {1, 2}; with nothing checked the result is an empty array.
     */
    private int[] getChoosenPositions() {
        ArrayList<Integer> posList = new ArrayList<Integer>();
        for (int i = 0; i < mChosen.length; i++) {
            if (mChosen[i]) {
                posList.add(i);
            }
        }
        int[] ret = new int[posList.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = posList.get(i);
        }
        return ret;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (mActionModeListener != null) {
            mActionModeListener.onExitActionMode();
        }
    }

    /**
     * Does nothing until onCreateActionMode has stored a mode.
     */
    public void exitActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }
}
