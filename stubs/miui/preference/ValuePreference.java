package miui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the platform framework's value preference (miui.preference.ValuePreference), which
 * no registry serves: a plain Preference that shows its value as text at the row's right end,
 * followed by an arrow sign when asked to.
 */
public class ValuePreference extends Preference {
    private CharSequence mValue;
    private boolean mShowRightArrow;

    public ValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowRightArrow(boolean show) {
        mShowRightArrow = show;
        notifyChanged();
    }

    public void setValue(int resId) {
        setValue(getContext().getString(resId));
    }

    public void setValue(String value) {
        mValue = value;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (frame == null) {
            return;
        }
        TextView text;
        if (frame.getChildCount() > 0 && frame.getChildAt(0) instanceof TextView) {
            text = (TextView) frame.getChildAt(0);
        } else {
            frame.removeAllViews();
            text = new TextView(getContext());
            frame.addView(text);
        }
        String value = mValue == null ? "" : mValue.toString();
        text.setText(mShowRightArrow ? value + " \u203a" : value);
        frame.setVisibility(View.VISIBLE);
    }
}
