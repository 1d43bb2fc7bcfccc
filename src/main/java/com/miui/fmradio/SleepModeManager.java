/*
 * Runs the radio's sleep timer. The chosen number of minutes is kept in the default shared
 * preferences under sleep_mode_time, and an AlarmManager alarm broadcasts the
 * com.miui.fmradio.quit action once that time has passed. showSelectTimeDialog acts as a toggle:
 * with a stored value above zero it clears the value, cancels the alarm and notifies the listener.
 * Otherwise it shows a seekbar dialog whose listener keeps mProgress current, and pressing OK
 * stores mProgress and schedules the alarm. The static helpers use the same key and action, so
 * other code can query or stop the timer without an instance.
 */
package com.miui.fmradio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class SleepModeManager {
    private static final int DEFAULT_INTERVAL = 60000;
    private static final int DEFAULT_TIME = 30;
    private static final String SLEEP_MODE_TIME = "sleep_mode_time";
    /**
     * Minutes chosen, written by refreshPopUpTime and read by the OK handler. If no seekbar
     * callback fires, OK uses the 30 set before the dialog opens.
     */
    private int mProgress;
    /**
     * May be null; every notification checks for null first.
     */
    private SleepModeChangedListener mSleepModeChangedListener;

    public interface SleepModeChangedListener {
        void onSleepModeChanged();
    }

    /**
     * Inner, not static, because it writes the outer mProgress that the OK handler later reads.
     */
    private class OnSeekBarSleepModeListener implements SeekBar.OnSeekBarChangeListener {
        private TextView mPopupTextView;
        private SeekBar mSeekBar;

        public OnSeekBarSleepModeListener(SeekBar seekbar, TextView puTextView) {
            this.mPopupTextView = puTextView;
            this.mSeekBar = seekbar;
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            refreshPopUpTime();
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            refreshPopUpTime();
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public void refreshPopUpTime() {
            SleepModeManager.this.mProgress = this.mSeekBar.getProgress();
            // Clamps zero to one minute, because a stored 0 means "off" to isSleepModeSet and
            // would leave no timer.
            if (SleepModeManager.this.mProgress == 0) {
                SleepModeManager.this.mProgress = 1;
            }
            String pupupText = this.mSeekBar.getContext().getString(R.string.popup_time);
            this.mPopupTextView.setText(String.format(pupupText, Integer.valueOf(SleepModeManager.this.mProgress)));
            // Move the popup label along with the seekbar thumb
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.mPopupTextView.getLayoutParams();
            // Places the label proportionally to progress, for example width 900, max 90, progress
            // 45 gives 45*900/90 = 450.
            int leftMargin = (SleepModeManager.this.mProgress * this.mSeekBar.getWidth()) / this.mSeekBar.getMax();
            // Subtracts progress*50/90 in float: 450 - 45*50/90 = 450 - 25 = 425, and the int cast
            // truncates any fraction.
            lp.leftMargin = (int) (leftMargin - ((SleepModeManager.this.mProgress * 50) / 90.0f));
            this.mPopupTextView.setLayoutParams(lp);
        }
    }

    public void setSleepModeChangedListener(SleepModeChangedListener listener) {
        this.mSleepModeChangedListener = listener;
    }

    public static boolean isSleepModeSet(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(SLEEP_MODE_TIME, 0) > 0;
    }

    public void showSelectTimeDialog(final Activity activity) {
        this.mProgress = PreferenceManager.getDefaultSharedPreferences(activity).getInt(SLEEP_MODE_TIME, 0);
        if (this.mProgress > 0) {
            // Clears the preference before cancelling the alarm, so isSleepModeSet reports off
            // right away.
            setSelectTime(activity, 0);
            deleteTimer(activity, "com.miui.fmradio.quit");
            Toast.makeText(activity, R.string.cancel_sleep_mode, Toast.LENGTH_SHORT).show();
            if (this.mSleepModeChangedListener != null) {
                this.mSleepModeChangedListener.onSleepModeChanged();
                return;
            }
            return;
        }
        // Each new dialog starts from a 30-minute default.
        this.mProgress = 30;
        View view = LayoutInflater.from(activity).inflate(R.layout.sleep_mode_select_quit_time, null, false);
        SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar);
        TextView popupText = (TextView) view.findViewById(R.id.pop_up_time);
        OnSeekBarSleepModeListener onSeekBarSleepModeListener = new OnSeekBarSleepModeListener(seekbar, popupText);
        seekbar.setOnSeekBarChangeListener(onSeekBarSleepModeListener);
        Dialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.select_quit_time).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog2, int whichButton) {
                SleepModeManager.setSelectTime(activity, SleepModeManager.this.mProgress);
                // Computed in int before widening, so 30 minutes gives 30*60*1000 = 1,800,000 ms.
                long interval = SleepModeManager.this.mProgress * 60 * 1000;
                Intent sleepIntent = new Intent("com.miui.fmradio.quit");
                // Request code 0, this action and FLAG_UPDATE_CURRENT match what deleteTimer
                // builds, so its cancel finds this alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, sleepIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) activity.getSystemService("alarm");
                // ELAPSED_REALTIME counts time during sleep but does not wake the device. The
                // first broadcast comes about interval ms from now, then roughly every 60000 ms
                // until cancelled, and inexact timing lets the system shift deliveries.
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, 60000, pendingIntent);
                String quitWaring = activity.getString(R.string.quit_warining);
                Toast.makeText(activity, String.format(quitWaring, Integer.valueOf(SleepModeManager.this.mProgress)), Toast.LENGTH_SHORT).show();
                if (SleepModeManager.this.mSleepModeChangedListener != null) {
                    SleepModeManager.this.mSleepModeChangedListener.onSleepModeChanged();
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog2, int whichButton) {
                // Both Cancel and back dismissal reset the preference and the alarm, so a
                // dismissed dialog leaves no timer; the listener is not notified on these paths.
                SleepModeManager.setSelectTime(activity, 0);
                SleepModeManager.deleteTimer(activity, "com.miui.fmradio.quit");
            }
        }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog2) {
                SleepModeManager.setSelectTime(activity, 0);
                SleepModeManager.deleteTimer(activity, "com.miui.fmradio.quit");
            }
        }).setView(view).create();
        dialog.show();
    }

    /**
     * A value of 0 means off; commit writes synchronously, and its boolean result is ignored.
     */
    public static void setSelectTime(Context context, int progress) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = settings.edit();
        ed.putInt(SLEEP_MODE_TIME, progress);
        ed.commit();
    }

    /**
     * Alarms are matched by an equal PendingIntent, so a fresh intent with the same action and
     * request code 0 cancels the alarm set from the dialog.
     */
    public static void deleteTimer(Context context, String action) {
        Intent sleepIntent = new Intent(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, sleepIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService("alarm");
        am.cancel(pendingIntent);
    }
}
