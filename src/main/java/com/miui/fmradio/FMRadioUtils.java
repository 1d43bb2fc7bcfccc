/*
 * Static helpers that connect UI code to the FM player service and to the preset-station content
 * provider. bindToService starts the service and binds it through a per-Context ServiceBinder kept
 * in sConnectionMap; that binder's onServiceConnected fills the shared sService proxy. Every
 * remote wrapper below checks sService for null before calling it and returns a default value when
 * the proxy is absent or the call throws RemoteException. Preset helpers read and write the
 * FM_Radio table, where frequencies are stored as decimal MHz text and an empty CH_Freq marks a
 * free slot; the saved-state table holds the headset-check flag. Callers should bind before using
 * the wrappers and unbind once per Context when done.
 */
package com.miui.fmradio;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioSystem;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

public class FMRadioUtils {

    private static String TAG = "RadioUtils";

    public static final String AUTHORITY = "com.miui.provider.fmradio";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/FM_Radio");
    public static final Uri SAVED_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/FM_Radio_saved_state");

    /**
     * Column order here fixes the P_* indexes below, so reordering this array means changing those
     * indexes together.
     */
    public static final String[] PROJECTION = {
            "_id", "CH_Num", "CH_Freq", "CH_Name" };
    public static final String SORT_ORDER = " CH_Freq ASC";

    public static final int P_ID = 0;
    public static final int P_NUM = 1;
    public static final int P_CH_FREQ = 2;
    public static final int P_CH_NAME = 3;

    /**
     * Column order here fixes the SP_* indexes below, which are used as cursor column positions.
     */
    public static final String[] SAVED_PROJECTION = {
            "_id", "Last_ChNum", "Last_Freq", "isLastPlayChannel", "isFirstScaned", "isCheckHeadset" };

    public static final int SP_ID = 0;
    public static final int SP_LAST_CHNUM = 1;
    public static final int SP_LAST_FREQ = 2;
    public static final int SP_ISLASTPLAYCHANNEL = 3;
    public static final int SP_ISFIRSTSCANNED = 4;
    public static final int SP_ISCHECKHEADSET = 5;

    //Preset station defines
    public static final int DB_PRESET_MAX_NUM = 20;
    /**
     * Band limits in kHz; getPosInPresetList ignores frequencies outside 87500..108000 inclusive.
     * Stored values are kHz divided by 1000, e.g. 87500 becomes 87.5.
     */
    public static final int LOW_FREQUENCY = 87500;
    public static final int HIGH_FREQUENCY = 108000;
    public static final int FREQ_RATE = 1000;

    /**
     * Shared proxy to the player service, set by ServiceBinder on connect and cleared on
     * disconnect or when the last Context unbinds; null means no connection.
     */
    public static IFMRadioPlayerService sService = null;
    /**
     * One binder per bound Context, so unbindFromService can release exactly the connection that
     * Context made.
     */
    private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

    public static boolean bindToService(Context context) {
        return bindToService(context, null);
    }

    /**
     * Binds only when there is no live proxy or this Context has no binder yet; otherwise it
     * returns false without binding. The service is started first because binding with flags 0
     * does not create it. A new binder replaces any earlier one for the Context, and the old one
     * is unbound only after the new bind, so the Context is not left unbound between the two
     * calls.
     */
    public static boolean bindToService(Context context, ServiceConnection callback) {
        boolean ret = false;
        Log.d(TAG, "ServiceBinder bindToService");
        if (sService == null || sConnectionMap.get(context) == null) {
            Intent intent = new Intent(context, FMRadioPlayerService.class);
            context.startService(intent);
            ServiceBinder sb = new ServiceBinder(callback);
            ServiceBinder oldSb = sConnectionMap.put(context, sb);
            ret = context.bindService(new Intent().setClass(context, FMRadioPlayerService.class), sb, 0);
            if (oldSb != null) {
                context.unbindService(oldSb);
            }
        }

        return ret;
    }

    /**
     * Removes and unbinds this Context's binder; the shared proxy is dropped only when no Context
     * remains bound. Unbinding twice, or without a prior bind, only logs an error.
     */
    public static void unbindFromService(Context context) {
        Log.d(TAG, "ServiceBinder unbindFromService");
        ServiceBinder sb = sConnectionMap.remove(context);
        if (sb == null) {
            Log.e(TAG, "Try to unbind for unknown context");
        } else {
            context.unbindService(sb);
            if (sConnectionMap.isEmpty()) {
                sService = null;
            }
        }
    }

    /**
     * Per-Context connection that publishes the service proxy into sService and forwards both
     * events to the caller's optional callback.
     */
    private static class ServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;
        ServiceBinder(ServiceConnection callback) {
             mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
             Log.d(TAG, "ServiceBinder onServiceConnected");
             // Set before the callback runs, so the callback can already use the wrappers below.
             sService = IFMRadioPlayerService.Stub.asInterface(service);
             if (mCallback != null) {
                 mCallback.onServiceConnected(className, service);
             }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            // Cleared after the callback, so during the callback sService still holds the old
            // proxy.
            sService = null;
        }
    };

    /**
     * Does nothing when not connected; a remote failure is only logged.
     */
    public static void unmuteFMOnResume() {
        if (sService != null) {
            try {
                sService.unmuteFMOnResume();
            } catch (RemoteException e) {
                Log.e(TAG, "unmute FM onResume failed");
            }
        }
    }

    /**
     * timeLength 0 selects a short toast and any other value a long one; a null context or empty
     * text shows nothing.
     */
    public static void showToast(Context context, String stringToShow, int timeLength) {
        if (context == null || stringToShow == null || stringToShow.length() == 0 )
            return;
        Toast ts = null;
        if ( timeLength == 0 )
            ts = Toast.makeText(context, stringToShow, Toast.LENGTH_SHORT);
        else
            ts = Toast.makeText(context, stringToShow, Toast.LENGTH_LONG);
        ts.show();
    }

    /**
     * Reads the airplane-mode setting, treating a missing value as off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * True while the phone is ringing or off-hook, i.e. in any state other than idle.
     */
    public static boolean isInCalling(Context context) {
        TelephonyManager phone = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (phone.getCallState() != TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * The headset with a microphone is checked first, then plain headphones; either one being
     * available counts as plugged in.
     */
    public static boolean isWiredHeadsetOrHeadphoneOn() {
        boolean ret = false;
        if (AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_WIRED_HEADSET, "")
                == AudioSystem.DEVICE_STATE_AVAILABLE ) {
            Log.d(TAG, "Headset wich micphone was plugged in!");
            ret = true;
        } else if (AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, "")
                == AudioSystem.DEVICE_STATE_AVAILABLE) {
            Log.d(TAG, "Headphone without micphone was plugged in!");
            ret = true;
        } else {
            Log.d(TAG, "No headset or headphone plugged in!");
        }

        return ret;
    }

    /**
     * Returns true only when at least DB_PRESET_MAX_NUM rows are read and none has a non-empty
     * CH_Freq: the first filled row breaks out with false, and the counter sets true on reaching
     * 20. Fewer rows, or a null cursor, give false.
     */
    public static boolean isDBEmpty(Context context) {
        boolean ret = false;
        String freq = null;
        int i = 0;
        Cursor cur = context.getContentResolver().query(CONTENT_URI, PROJECTION, null, null, null);
        if (cur != null) {
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                freq = cur.getString(P_CH_FREQ);
                if (freq.length() != 0) {
                    ret = false;
                    break;
                }
                if (++i == DB_PRESET_MAX_NUM) {
                    Log.d(TAG, "Database is empty!");
                    ret = true;
                }
                cur.moveToNext();
            }
            cur.close();
        } else {
            Log.e(TAG, "Cursor is null, error happens in isDBEmpty() function");
        }

        return ret;
    }

    /**
     * Resets ids 0..19 by blanking number, frequency and name. Rows are updated, not deleted, so
     * each slot keeps its id; ids missing from the table are not added.
     */
    public static void clearDB(Context context) {
        for( int i = 0; i < DB_PRESET_MAX_NUM; i++) {
            ContentValues cv = new ContentValues();
            cv.put(PROJECTION[0], i);
            cv.put(PROJECTION[1],"");
            cv.put(PROJECTION[2],"");
            cv.put(PROJECTION[3],"");
            context.getContentResolver().update(CONTENT_URI, cv, "_id=" + i, null);
        }
    }

    /**
     * Writes slot id with display number id+1 and the frequency converted from kHz to MHz text,
     * e.g. 98100 becomes "98.1". A negative freq or null name stores an empty string, and an empty
     * frequency marks the slot free. Ids outside 0..19 are ignored.
     */
    public static void saveToDB(Context context, int id, int freq, String name) {
        if (id < 0 || id >= DB_PRESET_MAX_NUM )
            return;
        ContentValues cv = new ContentValues();
        cv.put(PROJECTION[0], id);
        cv.put(PROJECTION[1], id + 1);
        if (freq < 0) {
            cv.put(PROJECTION[2],"");
        } else {
            cv.put(PROJECTION[2], Float.toString(freq/1000.0f));
        }
        if(name == null) {
             cv.put(PROJECTION[3],"");
        } else {
             cv.put(PROJECTION[3],name);
        }

        context.getContentResolver().update(CONTENT_URI, cv, "_id=" + id, null);

    }

    /**
     * Converts kHz to the MHz text (98100 becomes "98.1") and appends it unquoted to the
     * selection; returns the first matching row's name, or null when nothing matches or the cursor
     * is null.
     */
    public static String getStationName(Context context, int value) {
        String name = null;
        String fValue = convertIntToFloatFreq(value);
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[] {PROJECTION[P_CH_NAME]},
                PROJECTION[P_CH_FREQ] + "=" + fValue, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Counts rows with this name at a different frequency, so keeping a station's own current name
     * is not reported as a clash. Both values go in as selection arguments, so freq must be in the
     * stored MHz form.
     */
    public static boolean isStationNameUsed(Context context, String name, String freq) {
        boolean isUsed = false;
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[] { "COUNT(*)" },
                PROJECTION[P_CH_NAME] + "=? AND " + PROJECTION[P_CH_FREQ] + " <>?",
                new String[] { name, freq }, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                isUsed = true;
            } else {
                isUsed = false;
            }
            cursor.close();
        }

        return (isUsed);
    }

    /**
     * Reuses the first row whose CH_Freq is empty; only if there is none does it insert a new row
     * with id MAX(_id)+1. CH_Num is blanked either way.
     */
    public static boolean addNewStation(Context context, String name, String freq) {
        boolean ret = false;
        ContentResolver cr = context.getContentResolver();
        String value = null;
        boolean isReplace = false;
        Cursor cursor = cr.query(CONTENT_URI, new String[] {PROJECTION[P_ID]},
                PROJECTION[P_CH_FREQ] + " = ''", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
                isReplace = true;
            }
            cursor.close();
        }

        if (TextUtils.isEmpty(value)) {
            cursor = cr.query(CONTENT_URI, new String[] { "MAX(_id) + 1" }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(0);
                    isReplace = false;
                }
                cursor.close();
            }
        }

        // Reached when neither query produced an id, for example when the cursor is null or the
        // MAX query yields no value.
        if (TextUtils.isEmpty(value)) {
            throw new IllegalStateException("Get max preset id failed");
        }

        ContentValues cv = new ContentValues();
        cv.put(PROJECTION[P_ID], value);
        cv.put(PROJECTION[P_CH_FREQ], freq);
        cv.put(PROJECTION[P_CH_NAME], name);
        cv.put(PROJECTION[P_NUM], "");

        // Success means the update changed at least one row, or the insert returned a Uri.
        if (isReplace) {
            int count = cr.update(CONTENT_URI, cv, "_id=" + value, null);
            if (count > 0) {
                ret = true;
            }
        } else {
            Uri uri = cr.insert(CONTENT_URI, cv);
            if (uri != null) {
                ret = true;
            }
        }

        return (ret);
    }

    /**
     * Frees every row matching freq by blanking its frequency and name, keeping the row and its id
     * so addNewStation can reuse the slot. freq is appended unquoted and must be MHz text. Returns
     * the number of rows changed.
     */
    public static int deleteStation(Context context, String freq) {
        ContentValues cv = new ContentValues();
        cv.put(PROJECTION[P_CH_FREQ], "");
        cv.put(PROJECTION[P_CH_NAME], "");
        return context.getContentResolver().update(CONTENT_URI, cv, PROJECTION[P_CH_FREQ] + "=" + freq, null);
    }

    /**
     * kHz to MHz text through double division: 87500 gives "87.5", and 100000 gives "100.0".
     */
    public static String convertIntToFloatFreq(int intFreq) {
        return String.valueOf(intFreq * 1.0 / 1000);
    }

    /**
     * MHz to kHz; the cast truncates any fractional part instead of rounding it.
     */
    public static int convertFloatToIntFreq(float value) {
        return (int)(value * 1000);
    }

    /**
     * Same check as isStationNameUsed, but it takes the frequency as a float and compares against
     * its String.valueOf text, e.g. 98.1f gives "98.1".
     */
    public static boolean checkStationName(Context context, String name, float freq) {
        boolean isUsed = false;
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[] {"COUNT(*)"},
                PROJECTION[P_CH_NAME] + "=? AND " + PROJECTION[P_CH_FREQ] + " <>?",
                new String[] { name, String.valueOf(freq) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                isUsed = true;
            } else {
                isUsed = false;
            }
            cursor.close();
        }

        return (isUsed);
    }

    /**
     * Looks up the row whose _id equals pos and returns its name. An empty string is returned when
     * the cursor is null.
     */
    public static String getPresetNameFromDB(Context context, int pos) {
        String ch_name = "";
        String strPos = Integer.toString(pos);
        Cursor cur = context.getContentResolver().query(CONTENT_URI, PROJECTION, "_id=" + strPos, null,
                null);
        if (cur != null) {
            cur.moveToFirst();
            ch_name = cur.getString(P_CH_NAME);
            cur.close();
        }
        return ch_name;
    }

    /**
     * Parses the stored MHz text of row pos and multiplies it by 1000 with truncation to give kHz.
     * Returns -1 when the slot's frequency is empty or the cursor is null.
     */
    public static int getPresetFrequencyFromDB(Context context, int pos) {
        int ch_freq = -1;
        String strPos = Integer.toString(pos);
        Cursor cur = context.getContentResolver().query(CONTENT_URI, PROJECTION, "_id=" + strPos, null,
                null);
        if (cur != null) {
            cur.moveToFirst();
            if (cur.getString(P_CH_FREQ).length() != 0) {
                ch_freq = (int) (1000 * Float.parseFloat(cur.getString(P_CH_FREQ)));
            }
            cur.close();
        }
        return ch_freq;

    }

    /**
     * True if any row's CH_Freq equals freq. freq is bound as a selection argument, so pass it in
     * the stored MHz form.
     */
    public static boolean isFreqExistInDatabase(Context context, String freq) {
        boolean ret = false;
        Cursor cursor = context.getContentResolver().query(CONTENT_URI,
                new String[] {  PROJECTION[P_CH_FREQ] }, PROJECTION[P_CH_FREQ] + " = ?", new String[] { freq },
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = true;
            } else {
                ret = false;
            }
            cursor.close();
        }

        return (ret);
    }

    /**
     * Returns the zero-based position of freq in the cursor's row order (no sort order is given),
     * counting empty slots as positions. Each stored MHz value is converted back to kHz for an
     * integer comparison. Returns -1 when freq is out of band, is not found, or the cursor is
     * null.
     */
    public static int getPosInPresetList(Context context, int freq) {
        int ret = -1;
        if (freq >= LOW_FREQUENCY && freq <= HIGH_FREQUENCY) {
            int i = 0;
            Cursor cur = context.getContentResolver().query(CONTENT_URI, PROJECTION, null, null, null);
            if (cur != null) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    if ((cur.getString(P_CH_FREQ) != null) && (cur.getString(P_CH_FREQ).length() != 0)) {
                        int getFreq = (int) (Float.parseFloat(cur.getString(P_CH_FREQ)) * 1000);
                        if (freq == getFreq) {
                            ret = i;
                            break;
                        }
                    }
                    i++;
                    cur.moveToNext();
                }
                cur.close();
            } else {
                Log.e(TAG, "Cursor is null, error happens in isDBEmpty() function ");
            }
        }
        return ret;
    }


    /**
     * Reads the flag from the first saved-state row. It defaults to true when the cursor is null
     * or the value is empty; otherwise Boolean.parseBoolean gives true only for "true" in any
     * letter case.
     */
    public static boolean getIsNeedCheckHeadset(Context context) {
        boolean ret = true;
        String needCheck = null;
        Cursor saved_cur = context.getContentResolver().query(SAVED_CONTENT_URI, SAVED_PROJECTION, null, null,
                null);
        if (saved_cur != null) {
            saved_cur.moveToFirst();
            needCheck = saved_cur.getString(SP_ISCHECKHEADSET);
            if (needCheck.length() != 0) {
                ret =  Boolean.parseBoolean((saved_cur.getString(SP_ISCHECKHEADSET)));
            }
            saved_cur.close();
        }

        return ret;
    }

    /**
     * Stores the flag as "true" or "false" text in row _id=0, the form getIsNeedCheckHeadset
     * parses.
     */
    public static void setIsNeedCheckHeadset(Context context, boolean flag) {
        Log.d(TAG, "set check head = " + flag);
        ContentValues cv = new ContentValues();
        cv.put(SAVED_PROJECTION[SP_ISCHECKHEADSET], Boolean.toString(flag));
        context.getContentResolver().update(SAVED_CONTENT_URI, cv, "_id=0", null);
    }

    /**
     * Returns 0 when not connected or when the remote call fails.
     */
    public static int getFMRadioAudioRouting() {
        int ret = 0;
        if (sService != null) {
            try {
                ret = sService.getAudioRouting();
            } catch (RemoteException e) {
               Log.e(TAG, "Get FM radio audio routing failed");
            }
        }
        return ret;
    }

    /**
     * False when not connected or when the remote call fails.
     */
    public static boolean isFMRadioMute() {
          boolean isMute = false;
          if (sService != null) {
              try {
                  isMute = sService.isMute();
              } catch (RemoteException e) {
                  Log.e(TAG, "Get FM radio mute status failed");
              }
          }

          return isMute;
    }

    /**
     * -1 means no status could be read, either because there is no connection or because the call
     * failed.
     */
    public static int getFMServiceStatus() {
        int ret = -1;// not initialized;
        if (sService != null) {
            try {
                ret = sService.getServiceStatus();
            } catch (RemoteException e) {
                Log.e(TAG, "Get FM radio service status failed");
            }
        }
        return ret;

    }

    /**
     * Returns the service's open result, or false when not connected or the call fails.
     */
    public static boolean powerOnFMRadioDevice() {
        Log.d(TAG, "Power on FM radio device");
        boolean ret = false;

        if (sService != null) {
            try {
                ret = sService.open();
            } catch (RemoteException e) {
                Log.e(TAG, "sService.open() RemoteException!");
            }
        }

        return ret;
    }

    /**
     * Returns the service's close result, or false when not connected or the call fails.
     */
    public static boolean powerOffFMRadioDevice() {
        Log.d(TAG, "powerOffFMRadioDevice");
        boolean ret = false;

        if (sService != null) {
            try {
                ret = sService.close();
            } catch (RemoteException e) {
                Log.e(TAG, "sService.close() RemoteException!");
            }
        }
        return ret;
    }

    /**
     * The value is passed unchanged to the service's tune call; does nothing without a connection.
     */
    public static void setFMRadioFrequency(int frequency) {
        Log.d(TAG, "setFMRadioFrequency");
        if (sService != null) {
            try {
                sService.tune(frequency);
            } catch (RemoteException e) {
                Log.e(TAG, "In setFMRadioFrequency(): RemoteException.!");
            }
        }
    }

    public static void seekFMRadioStation(int direction) {
        Log.d(TAG, "Seek FM radio station");
        if ( sService != null ) {
            try {
                sService.seek(direction);
            } catch (RemoteException e) {
                Log.e(TAG, "Seeking FM station failed, remote exception!");
            }
        }
    }

    public static void setFMRadioMute(int muteFlag) {
        Log.d(TAG, "Set FM radio mute");
        if ( sService != null ) {
            try {
                sService.setMute(muteFlag);
            } catch (RemoteException e) {
                Log.e(TAG, "Set FM radio mute failed, remote exception!");
            }
        }
    }

    public static void setFMSwitchOffFlag(boolean flag) {
        if ( sService != null ) {
            try {
                sService.setFMSwitchOffFlag(flag);
            } catch (RemoteException e) {
                Log.e(TAG, "Set FM switch off flag failed, remote exception!");
            }
        }
    }

    /**
     * Defaults to true when there is no connection or the call fails, so callers treat an unknown
     * phone state as idle.
     */
    public static boolean isPhoneIdle() {
        if ( sService != null ) {
            try {
                return sService.isPhoneStatusIdle();
            } catch (RemoteException e) {
                Log.e(TAG, "get phone status idle failed, remote exception!");
           }
        }
        return true;
    }
}
