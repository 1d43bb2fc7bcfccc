/*
 * Asks whether playback may use a metered network by showing two tappable rows inside an
 * AlertDialog, and records the answer in the "metered_network_disallow_temp" preference. Choosing
 * the first row clears the flag and sends a "play" command to the playback service. The second
 * row, or cancelling the dialog, sets the flag. Every path ends in finish(), so the activity lives
 * only as long as this one question.
 */
package com.miui.radio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.fmradio.R;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.PreferenceCache;

public class MeteredPlayAlertActivity extends Activity implements View.OnClickListener{
    private AlertDialog mDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Inflation and the dialog both use this light theme wrapper rather than the activity's
        // own theme, so the rows and the dialog share that styling.
        final ContextThemeWrapper themedContext =
                new ContextThemeWrapper(this, miui.R.style.Theme_Light);
        // The array order is what onClick relies on: index 0 is allow and index 1 is disallow.
        CharSequence[] items = {
                getText(R.string.metered_allow),
                getText(R.string.metered_disallow)
        };
        LayoutInflater inflater = LayoutInflater.from(themedContext);
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.button_dialog_container, null, false);
        int index = 0;
        for (CharSequence item : items) {
            View view = inflater.inflate(R.layout.button_dialog_item, container, false);
            TextView textView = (TextView) view.findViewById(R.id.button);
            textView.setText(item);
            textView.setOnClickListener(this);
            // Each row's TextView carries its array index as an Integer tag that onClick reads
            // back, so the first row gets 0 and the second gets 1.
            textView.setTag(index++);
            container.addView(view);
        }
        // The shown dialog is kept so onClick can dismiss it before the activity finishes.
        mDialog = new AlertDialog.Builder(themedContext)
        .setTitle(R.string.metered_alert)
        .setMessage(R.string.metered_alert_msg)
        .setView(container)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog, for example with back, counts as disallow, the same as
                // the second row.
                cancel();
                finish();
            }
        })
        .show();
    }

    void confirm() {
        // allow using metered network this time
        PreferenceCache.setPrefAsBoolean(this, "metered_network_disallow_temp", false);
        // The service class comes from ApplicationHelper, and the request is sent through
        // startService as an action plus a "command" extra of "play".
        Intent intent = new Intent(this, ApplicationHelper.instance().getServiceClass());
        intent.setAction("com.miui.radio.musicservicecommand");
        intent.putExtra("command", "play");
        startService(intent);
    }

    void cancel() {
        PreferenceCache.setPrefAsBoolean(this, "metered_network_disallow_temp", true);
    }

    @Override
    public void onClick(View v) {
        // The tag is unboxed from the Integer set in onCreate, and any value other than 0 is
        // treated as disallow.
        int which = (Integer)v.getTag();
        if (which == 0) {
            confirm();
        } else {
            cancel();
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
        finish();
    }
}
