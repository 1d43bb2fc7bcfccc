/*
 * A compound bar that inflates operator_bar_internal into itself, with a left image, a right image
 * and a middle button. setOnClickListener is routed to the three children instead of the bar, so
 * one listener receives all three clicks and must tell them apart by the view it is given. The
 * middle button's text and selected state can be set directly.
 */
package com.miui.radio.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miui.fmradio.R;

public class OperatorBar extends RelativeLayout {
    private static final String TAG = "OperatorBar";

    private ImageView mOperatorLeft;
    private ImageView mOperatorRigh;
    private Button mOperatorMidd;

    public OperatorBar(Context context) {
        this(context, null);
    }

    public OperatorBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OperatorBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.operator_bar_internal, this);
        mOperatorLeft = (ImageView) findViewById(R.id.operator_left);
        mOperatorRigh = (ImageView) findViewById(R.id.operator_right);
        // The layout must provide these three ids with these view types, or the casts fail.
        mOperatorMidd = (Button) findViewById(R.id.operator_middle);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mOperatorLeft.setOnClickListener(l);
        mOperatorRigh.setOnClickListener(l);
        mOperatorMidd.setOnClickListener(l);
    }

    public void setButtonText(int resId) {
        mOperatorMidd.setText(resId);
    }

    public void setButtonSelected(boolean selected) {
        mOperatorMidd.setSelected(selected);
    }
}
