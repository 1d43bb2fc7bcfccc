package com.miui.radio.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The search box: each change of the text asks the SearchAction for an instant search, and the
 * keyboard's search (or enter) key for a full one.
 */
public class SearchEdit extends EditText implements TextWatcher, TextView.OnEditorActionListener {

    public interface SearchAction {
        void searchComplete(String keyword);

        Cursor searchInstant(String keyword);
    }

    private SearchAction mSearchAction;

    public SearchEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
        setOnEditorActionListener(this);
    }

    public void setSearchAction(SearchAction action) {
        mSearchAction = action;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mSearchAction != null) {
            mSearchAction.searchInstant(s.toString().trim());
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (mSearchAction != null && (actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            // Enter comes as a down and an up: the search runs on the down, and both are consumed.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                mSearchAction.searchComplete(getText().toString().trim());
            }
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
