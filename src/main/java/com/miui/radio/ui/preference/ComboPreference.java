package com.miui.radio.ui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.miui.fmradio.R;

/**
 * A preference switched on and off by a tap, which while on shows its progress as text through
 * the ValueConverter of createConverter. The listener's change value is the new state, a Boolean;
 * the state is taken only when the listener accepts it.
 */
public class ComboPreference extends Preference {
    private boolean mChecked;
    private int mProgress;
    private ValueConverter mConverter;

    public ComboPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.preference_widget_combo);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        notifyChanged();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        notifyChanged();
    }

    /**
     * @param type the kind of value, 0 for a plain number
     * @param data what the converter needs for that kind, none for a plain number
     */
    protected ValueConverter createConverter(int type, Object data) {
        return new ValueConverter() {
            @Override
            public CharSequence convert(Context context, int progress) {
                return String.valueOf(progress);
            }
        };
    }

    @Override
    public CharSequence getSummary() {
        if (!isChecked()) {
            return super.getSummary();
        }
        if (mConverter == null) {
            mConverter = createConverter(0, null);
        }
        return mConverter.convert(getContext(), mProgress);
    }

    @Override
    protected void onClick() {
        boolean checked = !isChecked();
        if (callChangeListener(checked)) {
            setChecked(checked);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View box = view.findViewById(android.R.id.checkbox);
        if (box instanceof CheckBox) {
            ((CheckBox) box).setChecked(isChecked());
        }
    }
}
