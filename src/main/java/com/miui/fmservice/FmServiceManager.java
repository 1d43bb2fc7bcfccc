/*
 * Keeps one shared manager that starts and binds the FM service, then forwards power, tune, seek,
 * audio-path and scan requests to it over the binder interface. Once connected, it initializes the
 * service and registers a callback stub, and only then announces readiness. Results arrive
 * asynchronously through that callback, which converts the reported station back, updates the
 * shared mFrequency and scan state, and notifies listeners. A scan tunes to the minimum frequency,
 * and each later completion triggers another upward seek until the frequency stops rising or an
 * abort is requested. destroy unbinds and clears the singleton, so the next lookup binds anew.
 */
package com.miui.fmservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.miui.fmradio.AbsFmServiceManager;
import com.miui.fmradio.IFmServiceManager;
import com.miui.fmradio.Utils;

public class FmServiceManager extends AbsFmServiceManager {
    private static final String TAG = "Fm:FmServiceManager";

    /**
     * Created lazily on the first lookup and cleared by destroy; while it exists, the context
     * passed to later lookups is ignored.
     */
    private static FmServiceManager sInstance;

    private IFmService mService;

    /**
     * Set by abortScanStation and read at the next seek completion during a scan, where it ends
     * the scan instead of seeking again.
     */
    private boolean mIsScanAbort;

    private IFmServiceCallback mFmServiceCallback = new FmServiceCallback();

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected()");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected service: " + service);
            // Assigned before initialization, so isFmServiceReady turns true even if the calls
            // below fail, though readiness is then never announced.
            mService = IFmService.Stub.asInterface(service);
            try {
                mService.initService();
                mService.registerCallbacks(mFmServiceCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not registerCallbacks", e);
                return;
            }

            notifyServiceReady();
        }
    };

    private FmServiceManager(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        bindService();
    }

    public static IFmServiceManager getFmServiceManager(Context context) {
        if (sInstance == null) {
            sInstance = new FmServiceManager(context);
        }

        return sInstance;
    }

    private void bindService() {
        Log.d(TAG, "bindService()");
        final Intent service = new Intent(mContext, FmService.class);
        // Starting as well as binding keeps the service alive independently of this binding.
        mContext.startService(service);
        if (!mContext.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Could not bind service: " + service);
        }
    }

    private void unbindService() {
        Log.d(TAG, "unbindService()");
        mContext.unbindService(mServiceConnection);
    }

    @Override
    public boolean isFmServiceReady() {
        return mService != null;
    }

    @Override
    public void turnFmOn(int frequency) {
        Log.i(TAG, "turnFmOn(" + frequency + ")");

        try {
            mFrequency = frequency;
            // An invalid station falls back to the default, and mFrequency keeps the corrected
            // value that seekFm later starts from.
            if (!FMRadioUtils.isValidStation(mFrequency)) {
                mFrequency = Utils.getDefaultFrequency();
            }
            mService.powerUp(FMRadioUtils.computeFrequency(mFrequency));
        } catch (RemoteException e) {
            Log.e(TAG, "turnFmOn failed!", e);
        }
    }

    @Override
    public void turnFmOff() {
        try {
            mService.powerDown();
        } catch (RemoteException e) {
            Log.e(TAG, "powerDown() failed!", e);
        }
    }

    @Override
    public boolean isFmOn() {
        boolean isOn = false;
        try {
            isOn = mService != null && mService.isPowerUp();
        } catch (RemoteException e) {
            Log.e(TAG, "Get fm on failed!", e);
        }
        return isOn;
    }

    @Override
    public boolean tuneFm(int frequency) {
        boolean success = false;
        try {
            // Returns true once the request is sent; mFrequency is only updated when callback flag
            // 15 reports completion.
            mService.tuneStation(FMRadioUtils.computeFrequency(frequency));
            success = true;
        } catch (RemoteException e) {
            Log.e(TAG, "tuneFm failed!", e);
        }
        return success;
    }

    @Override
    public boolean seekFm(boolean seekUp) {
        boolean success = false;
        try {
            Log.i(TAG, "seekFm freq = " + FMRadioUtils.computeFrequency(mFrequency));
            // Seeks from the last frequency known from turnFmOn or a callback, not from a
            // caller-supplied value.
            mService.seekStation(FMRadioUtils.computeFrequency(mFrequency), seekUp);
            success = true;
        } catch (RemoteException e) {
            Log.e(TAG, "seekFm failed!", e);
        }
        return success;
    }

    @Override
    public void setAudioPath(int audiopath) {
        try {
            // audio path 2 is the speaker
            mService.setSpeakerPhoneOn(audiopath == 2 ? true : false);
            notifyAudioPathChanged(audiopath);
        } catch (RemoteException e) {
            Log.e(TAG, "setAudioPath failed!", e);
        }
    }

    @Override
    public int getAudioPath() {
        // 2 = speaker, 1 = headset
        try {
            return mService.isSpeakerPhoneOn() ? 2 : 1;
        } catch (RemoteException e) {
            Log.e(TAG, "getAudiPath failed!", e);
        }
        // A remote failure is reported as the headset path.
        return 1;
    }

    @Override
    public void destroy() {
        // Listeners hear of destruction only after the binding is released and the singleton
        // cleared.
        unbindService();
        sInstance = null;
        notifyServiceDestroyed();
    }

    @Override
    public void scanStations() {
        // mIsScanning must be set before tuning, so that the tune-complete callback starts the
        // first seek rather than reporting a plain tune.
        mIsScanning = true;
        mIsScanAbort = false;
        mScanedCount = 0;
        tuneFm(Utils.getMinFrequency());
    }

    @Override
    public void abortScanStation() {
        mIsScanAbort = true;
        try {
            // stopSeek ends the seek in progress; its completion callback then sees the abort flag
            // and finishes the scan.
            mService.stopSeek();
        } catch (RemoteException e) {
            Log.e(TAG, "stopSeek failed!", e);
        }
    }

    private class FmServiceCallback extends IFmServiceCallback.Stub {

        @Override
        public void onCallback(Bundle bundle) throws RemoteException {
            // Flags other than the four handled cases are ignored.
            int flag = bundle.getInt("callback_flag");
            Log.i(TAG, "onCallback flag = " + flag);
            switch (flag) {
                case 9: // powered up
                    notifyFmTurnedOn();
                    break;
                case 10: // powered down
                    notifyFmTurnedOff();
                    break;
                case 15: // tune complete
                    float tuneTo = bundle.getFloat("key_tune_to_station");
                    mFrequency = FMRadioUtils.computeStation(tuneTo);
                    Log.d(TAG, "tune finished frequency = " + mFrequency);
                    // During a scan, reaching the start frequency launches the first upward seek
                    // and announces the scan start.
                    if (mIsScanning) {
                        seekFm(true);
                        notifyFmScanStarted();
                    } else {
                        notifyFmTuneCompleted(mFrequency);
                    }
                    break;
                case 16: // seek complete
                    int preFreq = mFrequency;
                    float seekTo = bundle.getFloat("key_seek_to_station");
                    mFrequency = FMRadioUtils.computeStation(seekTo);
                    Log.d(TAG, "seek finished frequency = " + mFrequency);
                    if (mIsScanning) {
                        // A result not above the previous frequency ends the scan. For example,
                        // with a previous value of 100 and a result of 90, the scan stops and
                        // reports the count so far.
                        if (mFrequency > preFreq) {
                            // Only valid stations are counted and reported, but the scan keeps
                            // seeking past invalid ones.
                            if (FMRadioUtils.isValidStation(mFrequency)) {
                                mScanedCount++;
                                notifyFmStationScaned(mFrequency);
                            }

                            if (mIsScanAbort == false) {
                                mIsScanAbort = false;
                                seekFm(true);
                            } else {
                                notifyFmScanCompleted(mScanedCount);
                                mIsScanning = false;
                            }
                        } else {
                            notifyFmScanCompleted(mScanedCount);
                            mIsScanning = false;
                        }

                    } else {
                        notifyFmSeekCompleted(mFrequency);
                    }
                    break;
            }
        }

    }
}
