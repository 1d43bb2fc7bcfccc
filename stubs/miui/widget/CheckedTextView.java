package miui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the platform framework's checked text view (miui.widget.CheckedTextView), which
 * no registry serves: the platform's own android.widget.CheckedTextView.
 */
public class CheckedTextView extends android.widget.CheckedTextView {
    public CheckedTextView(Context context) {
        super(context);
    }

    public CheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
