/*
 * Shows the playback service's sleep-mode state and remaining sleep time in a combo preference,
 * and passes new sleep durations to the service. The service is attached after construction
 * through setService. Until then the preference reads as unchecked with a zero time. A failed
 * remote call is treated the same way.
 */
package com.miui.radio.ui.preference;

import android.content.Context;
import android.os.RemoteException;
import android.util.AttributeSet;

import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.utils.UIHelper;

public class SleepPreference extends ComboPreference {

    private IRadioPlaybackService mService;

    public SleepPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SleepPreference(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    public void setService(IRadioPlaybackService service) {
        mService = service;
        // Refreshes the preference so the checked state and the time text are read again from the
        // new service.
        notifyChanged();
    }

    @Override
    public boolean isChecked() {
        boolean enable = false;
        try {
            if (mService != null && mService.isSleepModeEnabled()) {
                enable = true;
            }
        } catch (RemoteException e) {
        }
        return enable;
    }

    public void refreshTime() {
        if (mService != null) {
            try {
                // The service's remaining time, cast to int, becomes the progress value.
                setProgress((int) mService.getSleepRemainTime());
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    protected ValueConverter createConverter(int type, Object data) {
        return new ValueConverter() {
            @Override
            public CharSequence convert(Context c, int progress) {
                // The time stays 0 when there is no service or the remote call fails, so the label
                // shows a formatted zero time. The progress argument is ignored and the service is
                // queried directly.
                long time = 0;
                if (mService != null) {
                    try {
                        time = mService.getSleepRemainTime();
                    } catch (RemoteException e) {
                    }
                }
                return UIHelper.makeTimeString(c, (int) time);
            }
        };
    }

    /** Returns false when the service could not be told. */
    public boolean setSleepTimeInMinutes(long minute) {
        // Unlike the other methods, this one does not check mService for null before calling it.
        try {
            mService.setSleepInMinutes(minute);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
}
