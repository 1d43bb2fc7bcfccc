/*
 * Drives the main screen of an FM radio. It binds to the player service, powers the tuner on, and
 * lets the user tune by step, seek, type a frequency, or pick from a saved-station list that
 * replaces the main view in the same window. Commands go out through FMRadioUtils calls, and
 * results come back as broadcasts that mMsgListener turns into MainHandler messages. Those
 * messages redraw the five-part frequency display and re-enable the controls that were greyed
 * while a command was pending. The current frequency lives in mCounter (98700 for a stored 98.7)
 * and is written to and read back from a saved-status row around pause and start. A full scan
 * chains tune, seek and a delayed SEEK_NEXT through the handler, saving up to 20 stations.
 */
package com.miui.fmradio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.List;

/**
 * Acts as its own listener for clicks, long clicks, touches and seek-bar drags. As ViewFactory it
 * supplies the image views inside the digit switchers, and SleepModeManager calls it back when the
 * sleep timer changes.
 */
public class FMRadioMain extends Activity 
implements SeekBar.OnSeekBarChangeListener, 
           View.OnClickListener, 
           View.OnLongClickListener, 
           View.OnTouchListener,
           ViewSwitcher.ViewFactory,
           SleepModeManager.SleepModeChangedListener {
    
    private static final String TAG = "MainActivity";
    
    /**
     * START_FMRADIO and the FM_* and SEEK_NEXT codes are msg.what values for MainHandler. They
     * form a separate number space from the menu and dialog IDs, so equal values in different
     * groups do not clash.
     */
    private static final int START_FMRADIO = 1;
    private static final int CHECK_HEADSET = 0;
    
    /**
     * Options-menu item IDs. SAVE_STATION_ID serves both "new station" in list mode and "save
     * station" on the main screen, and onOptionsItemSelected tells the two apart by
     * mStationListMode.
     */
    public static final int EXIT_ID = 2;
    public static final int PLAY_MENU_ID = 1;
    public static final int SAVE_STATION_ID = 1;
    public static final int SCAN_SAVE_ID = 3;
    public static final int JUMP_STATION_ID = 4;
    public static final int SLEEP_MODE_ID = 5;

    /**
     * IDs for showDialog, built in onCreateDialog and prepared in onPrepareDialog.
     */
    private static final int DIALOG_SCANNING_PROGRESS = 0;
    private static final int DIALOG_IF_SCAN_NEXT = 1;
    private static final int DIALOG_LAUNCHING_PROGRESS = 2;

    private static final int FM_TUNE_SUCCEED = 4;
    private static final int FM_SEEK_SUCCEED = 5;
    private static final int FM_SEEK_FAILED = 6;
    private static final int FM_SEEK_SUCCEED_AND_REACHLIMIT = 7;

    private static final int SEEK_NEXT = 10;

    /**
     * Base for seek-bar progress. Progress 0 maps to 87000, which is below the 87500 floor that
     * onStopTrackingTouch clamps to.
     */
    private static final int RANGE_START = 87000;

    /**
     * Timeout in ms for the wake lock taken by a scan, so the CPU is held awake for at most 90
     * seconds even if the scan never ends.
     */
    private static final int LIGHT_ON_TIME = 90000;

    /**
     * Tuning step. With the 87500..108000 range, a step up from 108000 wraps to 87500 and a step
     * down from 87500 wraps to 108000.
     */
    private static final int FREQUENCY_ADJUST_STEP = 100;
    
    private static final int FM_FREQUENCY_ADD = 11;
    private static final int FM_FREQUENCY_REDUCE = 12;

    private static final int FM_SEEK_BACKWARD_LONG_PRESS = 13;
    private static final int FM_SEEK_FORWARD_LONG_PRESS = 14;
    private static final int FM_ENABLE_SWITCH_BTN = 15;
    
    /**
     * Repeat delays in ms: every 100 ms while + or - is held, and two seconds between seeks while
     * a seek button is held.
     */
    private static final int LONG_PRESS_TUNE_TIMEOUT = 100;
    private static final int LONG_PRESS_SEEK_TIMEOUT = 2000;

    private static final int FM_OPEN_FAILED = 2;
    private static final int FM_OPEN_SUCCEED = 3;

    private static final int FM_HW_ERROR_UNKNOWN = 8;
    private static final int FM_HW_ERROR_FRQ = 9;

    /**
     * Current frequency as an integer, 1000 times the float frequency stored in the station
     * database (98.7 becomes 98700). The display, tune and save code all read it.
     */
    private int mCounter = 87500;
    /**
     * Last frequency saved during a scan. A seek result at or below it means the seek wrapped
     * around, and that ends the scan.
     */
    private int mLastSeekedStation = 87500;
    /**
     * Frequency picked on the seek bar while dragging; it is committed to mCounter when the drag
     * stops.
     */
    private int mSeekbarFreq = 87500;
    /**
     * Digits of mCounter for the display: hundreds (0 or 1), tens, units and tenths, filled by
     * updateFrequencyDisplay.
     */
    private int mNum1 = 0;
    private int mNum2 = 0;
    private int mNum3 = 0;
    private int mNum4 = 0;
    /**
     * Stations saved by the current scan. It is also the index passed to saveToDB and the count
     * shown when the scan ends.
     */
    private int mSeekSaveCount = 0;
    
    /**
     * Set once the service reports the device open or ready. Until then, Back is swallowed and the
     * menu offers only Exit.
     */
    private boolean mIsFMRadioEnabled = false;
    /**
     * Persisted as isLastPlayChannel. Any manual step, drag or seek clears it.
     */
    private boolean mIsCanEdit = true;
    /**
     * True from onPrepareDialog until the scanning dialog is dismissed. While it is set, seek
     * results are routed into the scan logic instead of the normal display update.
     */
    private boolean mIsSeekAll = false;
    /**
     * When true, the next ordinary seek result is dropped: the flag resets without a redraw or
     * re-enabling the controls.
     */
    private boolean mIsLastSeekInvalid = false;
    /**
     * Set when start-up is refused or storage is full. onDestroy then kills the process instead of
     * doing the normal teardown.
     */
    private boolean mIsExitOnStart = false;
    /**
     * True while + or - is held after a long click. Each repeat only moves mCounter and the
     * display; the tuner is set once, on release or in onPause.
     */
    private boolean mIsLongPressed = false;
    /**
     * True while a seek button is held after a long click. Each seek result schedules the next
     * seek two seconds later.
     */
    private boolean mIsSeekbackwardLongPressed = false;
    private boolean mIsSeekforwardLongPressed = false;
    /**
     * Set by Exit, by the quit broadcast and by headset removal. It makes checkIfCanStart refuse
     * and makes onDestroy kill the process.
     */
    private boolean mIsManuallyExit = false;
    /**
     * Mirrors FMRadioUtils.isFMRadioMute() and is flipped by the on/off button.
     */
    private boolean mIsMute = false;
    /**
     * True between onPause and onResume. It lets the tune result that follows a finished scan save
     * the status.
     */
    private boolean mIsOnPauseCalled = false;
    private boolean mIsFMServiceBind = false;
    /**
     * When set, the next tune result starts a seek in mTuneSyncDirection (0 backward, 1 forward,
     * the same values the seek buttons pass). This is how a scan begins from 87500.
     */
    private boolean mIsTuneSync = false;
    private int mTuneSyncDirection = 1;
    /**
     * Set when the scanning dialog is dismissed, and cleared by the next tune result that arrives
     * while paused.
     */
    private boolean mIsSeekAllFininsh = false;

    /**
     * Partial wake lock that is not reference counted, so the single release in onDestroy drops it
     * however many scans acquired it.
     */
    private PowerManager.WakeLock mWakeLock;
    private ProgressDialog mScanningDialog;
    private ProgressDialog mLaunchingDialog;
    private AudioManager mAudioManager;
    private ComponentName mComponentName;
    /**
     * Receiver for the service's result broadcasts. It is registered once by registerReceiverMsg
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver mMsgListener = null;
    /**
     * Built with no Looper argument, so it runs on the thread that created the activity, the UI
     * thread, and may touch views.
     */
    private Handler mHandler = new MainHandler();

    private ImageButton mReduceButton;
    private ImageButton mAddButton;
    private ImageButton mOnOffButton;
    private ImageButton mSeekBackButton;
    private ImageButton mSeekForwardButton;
    private ImageButton mStationsListButton;
    private TextView  mStationName;

    private ImageSwitcher mFrequency_switcher1;
    private ImageSwitcher mFrequency_switcher2;
    private ImageSwitcher mFrequency_switcher3;
    private ImageSwitcher mFrequency_switcher4;
    private ImageSwitcher mFrequency_switcher5;
    private ImageButton mOutPutButton;
    private ImageView mActionHome;

    private ImageView mSleepMode;

    /**
     * Digit images indexed by digit value, so mImageIds_Num[7] shows a 7.
     */
    private Integer[] mImageIds_Num = {
            R.drawable.fm_number_0,
            R.drawable.fm_number_1,
            R.drawable.fm_number_2, 
            R.drawable.fm_number_3, 
            R.drawable.fm_number_4,
            R.drawable.fm_number_5, 
            R.drawable.fm_number_6, 
            R.drawable.fm_number_7, 
            R.drawable.fm_number_8, 
            R.drawable.fm_number_9 };

    /**
     * True while the station list replaces the main view. It changes how Back, the options menu
     * and context items behave.
     */
    private boolean mStationListMode;
    private View mFMRadioMainView;
    private View mFMScreenView;
    private View mStationListView;
    private ListView mListView;
    private FMStationListAdapter mListAdapter;
    private View mEmptyView;

    private Vibrator mVibrator;
    /**
     * Haptic patterns read from integer-array resources and narrowed to bytes; vibrateEx reads
     * each byte back as a value from 0 to 255.
     */
    private byte vibratePatternE1[];
    private byte vibratePatternE2[];
    private byte vibratePatternE3[];

    /**
     * Notice shown when no headset is present. The headset receivers dismiss it and restart the
     * flow when a headset is plugged in.
     */
    private AlertDialog mNoHeadsetDialog;

    /**
     * Sets up views, system services and the wake lock before checkIfCanStart, because that check
     * may bind the service, and the handler and dialogs it triggers use these fields. The result
     * receiver is registered only when start is allowed; otherwise the notice dialog or the
     * headset receiver takes over.
     */
    @Override
    public void onCreate(Bundle icicle) {
        Log.d(TAG, "**************onCreate() called!****************");
        super.onCreate(icicle);
        setContentView(R.layout.main);
        initResourceRefs();
        
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Target for media-button events. It is registered in onResume and unregistered in
        // onDestroy.
        mComponentName =  new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.setReferenceCounted(false);

        if (checkIfCanStart()) {
            registerReceiverMsg();
        }
    }

    /**
     * Loads the three haptic patterns. It is called from initResourceRefs, before any touch can
     * reach vibrateEx.
     */
    private void initVibratePatterns() {
        vibratePatternE1 = convertIntArrayToByteArray(getResources().getIntArray(R.array.vibrate_pattern_e1));
        vibratePatternE2 = convertIntArrayToByteArray(getResources().getIntArray(R.array.vibrate_pattern_e2));
        vibratePatternE3 = convertIntArrayToByteArray(getResources().getIntArray(R.array.vibrate_pattern_e3));
    }

    /**
     * Returns true only on the path that binds to the player service. After a manual exit it
     * returns false with no dialog. A call in progress, or a required headset that is missing,
     * shows a notice whose button finishes the activity, and sets mIsExitOnStart so onDestroy
     * kills the process. In the headset case, mHeadsetReceiver is registered first so that
     * plugging in can dismiss the notice and retry.
     */
    private boolean checkIfCanStart() {
        boolean canStart = false;
        if (!mIsManuallyExit) {
            int messageId = 0;
            if (FMRadioUtils.isInCalling(this)) {
                messageId = R.string.fmradio_in_calling_at_begin;
            } else if (FMRadioUtils.getIsNeedCheckHeadset(this) 
                    && !FMRadioUtils.isWiredHeadsetOrHeadphoneOn()) {
                messageId = R.string.fmradio_no_headset_in_listen;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
                registerReceiver(mHeadsetReceiver, intentFilter);
            } else {
                // Clears the headset requirement once the check passes. turnOffFMRadio sets it
                // again, so the next fresh start checks again.
                FMRadioUtils.setIsNeedCheckHeadset(this, false);
                mIsExitOnStart = false;
                // The connection callback only posts START_FMRADIO, so the power-on work runs
                // inside MainHandler rather than in the callback.
                FMRadioUtils.bindToService(this, new ServiceConnection() {
                    public void onServiceConnected(ComponentName classname, IBinder obj) {
                        Log.w(TAG, "FM radio java service Connected! ");
                        mIsFMServiceBind = true;
                        mHandler.sendEmptyMessage(START_FMRADIO);
                    }

                    public void onServiceDisconnected(ComponentName classname) {
                        Log.w(TAG, "FM radio service layer disconnected");
                        mIsFMServiceBind = false;
                        // Losing the service greys out the controls and hides the frequency
                        // screen.
                        displayOnOff(false);
                    }
                });
                return true;
            }
            // Reached only on a refusal, so canStart stays false.
            AlertDialog dialog = showNoticeDialog(messageId);
            if (messageId == R.string.fmradio_no_headset_in_listen) {
                mNoHeadsetDialog = dialog;
            }
            mIsExitOnStart = true;
        }
        return canStart;
    }
    
    /**
     * Shows a non-cancelable dialog with the given title. Its single button finishes the activity.
     * The dialog is returned so callers can keep it and dismiss it later.
     */
    private AlertDialog showNoticeDialog(int titleId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(titleId));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.exit_fm, 
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int which) {
                finish();
            }
        });
        return builder.show();
    }

    /**
     * Reloads the saved frequency before drawing, so the display shows the last station even
     * before the service answers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart() called");
        restoreLastStatus();
        updateDisplayPanel();
    }

    /**
     * Rechecks the start conditions; checkIfCanStart binds again when they hold. If this activity
     * already had a connection but the ActivityManager no longer lists a service from this
     * package, it unbinds and binds anew. The new connection posts START_FMRADIO to power the
     * device on again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart() called");
        if (checkIfCanStart()) {
            if (mIsFMServiceBind) { 
                if (!IsFMRadioServiceStillRunning()) {
                    FMRadioUtils.unbindFromService(this);
                    FMRadioUtils.bindToService(this, new ServiceConnection() {
                        public void onServiceConnected(ComponentName classname, IBinder obj) {
                            Log.w(TAG, "onRestart: FM radio service Connected");
                            mHandler.sendEmptyMessage(START_FMRADIO);
                        }
                        public void onServiceDisconnected(ComponentName classname) {
                            Log.w(TAG, "onRestart: FM radio service disconnected");
                        }
                    });
                } // end of IsFMServiceStillRunning
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() called");
        // Clears the paused flag, so later tune results no longer save status.
        mIsOnPauseCalled = false;
        mAudioManager.registerMediaButtonEventReceiver(mComponentName);
        // Restores sound on resume unless the user switched the radio off.
        if (!FMRadioUtils.isFMRadioMute()) {
            FMRadioUtils.unmuteFMOnResume();
        }
    }

    /**
     * A held +, - or seek button is treated as released: the tuner is set to the frequency on
     * screen and the hold flags are cleared. Pending repeat messages check those flags, so they
     * stop as well. The status is saved afterwards, so the saved frequency matches the tuned one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause() called");
        mIsOnPauseCalled = true;
        if (mIsLongPressed || mIsSeekbackwardLongPressed || mIsSeekforwardLongPressed) {
            FMRadioUtils.setFMRadioFrequency(mCounter);
            mIsLongPressed = false;
            mIsSeekbackwardLongPressed = false;
            mIsSeekforwardLongPressed = false;
        }
        saveCurrentStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop() called");
    }

    /**
     * Powers the device off, then unbinds and stops the player service. It also marks the headset
     * check as needed for the next start. Used by Exit, the quit broadcast, headset removal, and
     * onDestroy while switched off.
     */
    private void turnOffFMRadio() {
        FMRadioUtils.setIsNeedCheckHeadset(this, true);
        FMRadioUtils.powerOffFMRadioDevice();
        FMRadioUtils.unbindFromService(this);
        stopService(new Intent(this, FMRadioPlayerService.class));
    }

    /**
     * When start was refused, the process is killed straight after unbinding and nothing else
     * runs. Otherwise, a radio left switched off is shut down (unless an exit path already did
     * it), the result receiver is dropped and the wake lock released. After a manual exit the
     * process is killed too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAudioManager.unregisterMediaButtonEventReceiver(mComponentName);
        Log.d(TAG, "onDestroy() called");
        // Runs before the branch, so both the refusal path and the normal path drop any binding.
        FMRadioUtils.unbindFromService(this);
        if (mIsExitOnStart) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            if (mIsMute && !mIsManuallyExit) {
                turnOffFMRadio();
            }
            if (mMsgListener != null) {
                unregisterReceiver(mMsgListener);
                mMsgListener = null;
            }
            mWakeLock.release();
            if (mIsManuallyExit) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    // back to FMRadioMain
    @Override
    public void onBackPressed() {
        // In list mode, Back returns to the main view instead of leaving the activity.
        if (mStationListMode) {
            launchFMRadioMain();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Leaves list mode. It redraws the panel for mCounter, retunes only when that frequency
     * differs from the one the list marked as playing, and swaps the views back. It needs
     * mListAdapter to be non-null, as it is while list mode is on. Afterwards the adapter is null,
     * so later code such as the scan's seek handler must check it before use.
     */
    private void launchFMRadioMain() {
        updateDisplayPanel();
        if (mCounter != mListAdapter.getPlayingFreq()) {
            FMRadioUtils.setFMRadioFrequency(mCounter);
        }
        mStationListMode = false;
        mFMRadioMainView.setVisibility(View.VISIBLE);
        mStationListView.setVisibility(View.GONE);
        // Release the adapter's cursor
        mListAdapter.changeCursor(null);
        mListAdapter = null;
        mListView = null;
    }

    /**
     * Enters list mode. It rebuilds the options menu for the list, creates a fresh adapter marked
     * with the playing frequency, and wires item clicks, the context menu and the empty-view
     * toggle. When the radio is enabled and the station database is empty, it starts a scan at
     * once so the list fills itself.
     */
    private void launchStationList() {
        mStationListMode = true;
        invalidateOptionsMenu();
        mFMRadioMainView.setVisibility(View.GONE);
        mStationListView.setVisibility(View.VISIBLE);
        mListAdapter = new FMStationListAdapter(this);
        mListAdapter.setPlayingFreq(mCounter);
        // Keeps the list and empty view in step with later data changes; getStationsList sets them
        // for the first cursor.
        mListAdapter.setOnDatasetChangedListener(new FMStationListAdapter.OnDatasetChangedListener() {
            @Override
            public void onDatasetChanged(int count) {
                if (count > 0) {
                    mListView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        });
        mListView = (ListView) findViewById(R.id.station_list_view);
        mEmptyView = findViewById(R.id.station_empty_view);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Column 2 of the station cursor holds the frequency as a float, so 101.7 becomes
                // 101700 before returning to the main view, which tunes to it if it is not already
                // playing.
                Cursor cursor = mListAdapter.getItemCursor(position);
                float chFreq = cursor.getFloat(2);
                mCounter =  (int) (chFreq * 1000);
                launchFMRadioMain();
            }
        });
        mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // Item IDs are the string resource IDs themselves, which onContextItemSelected
                // matches.
                menu.clear();
                int index = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
                menu.setHeaderTitle(getString(
                        R.string.station_freq_format,
                        mListAdapter.getItemCursor(index).getString(2)));
                menu.add(0,
                        R.string.menu_play,
                        0,
                        R.string.menu_play);
                menu.add(0, 
                        R.string.menu_edit, 
                        0, 
                        R.string.menu_edit);
                menu.add(0,
                        R.string.menu_delete,
                        0,
                        R.string.menu_delete);
            }
        });
        getStationsList();
        // A scan runs only when the radio is enabled; otherwise an empty database just shows the
        // empty view.
        if (mIsFMRadioEnabled && FMRadioUtils.isDBEmpty(this)) {
            scanFMStation();
        }
    }
    
    /**
     * Makes the soft keyboard appear with the dialog and pans the window so the focused field
     * stays visible.
     */
    private void requestInputMethod(Dialog dialog) {
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Edits the station stored at freq, with both fields prefilled. The OK listener is attached to
     * the button after show() so that a failed check leaves the dialog open; a listener given to
     * the builder would dismiss it on every press. Checks run in order: empty, unparsable, out of
     * range, frequency already used by another station, name already used. Each failure shows a
     * toast and selects the offending field.
     */
    private void showEditStationDialog(final int freq) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.edit_station));
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_text, null);
        final EditText etStationName = (EditText) view.findViewById(R.id.station_name);
        final EditText etStationFreq = (EditText) view.findViewById(R.id.station_frequency);
        etStationName.setText(FMRadioUtils.getStationName(this, freq));
        etStationFreq.setText(FMRadioUtils.convertIntToFloatFreq(freq));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        final Dialog dialog = builder.setView(view).show();
        requestInputMethod(dialog);
        Button positive = (Button) dialog.findViewById(android.R.id.button1);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nameInput = etStationName.getText().toString();
                String freqInput = etStationFreq.getText().toString();
                if (TextUtils.isEmpty(freqInput)) {
                    Toast.makeText(FMRadioMain.this,
                            R.string.frequency_should_not_null,
                            Toast.LENGTH_LONG).show();
                    etStationFreq.requestFocus();
                    etStationFreq.setSelection(0, etStationFreq.length());
                    return;
                }
                int tempFreq;
                try {
                    tempFreq = FMRadioUtils.convertFloatToIntFreq(Float.parseFloat(freqInput));
                } catch (NumberFormatException exception) {
                    Toast.makeText(FMRadioMain.this,
                            R.string.station_format_error,
                            Toast.LENGTH_LONG).show();
                    etStationFreq.requestFocus();
                    etStationFreq.setSelection(0, etStationFreq.length());
                    return;
                }
                // The range check runs on the converted integer. Values in range are then snapped
                // down to a multiple of 100, so 98750 becomes 98700.
                if (tempFreq < 87500 || tempFreq > 108000) {
                    Toast.makeText(
                            FMRadioMain.this,
                            getString(
                                    R.string.frequency_out_of_range,
                                    FMRadioUtils.convertIntToFloatFreq(87500),
                                    FMRadioUtils.convertIntToFloatFreq(108000)),
                            Toast.LENGTH_LONG).show();
                    etStationFreq.requestFocus();
                    etStationFreq.setSelection(0, etStationFreq.length());
                    return;
                } else {
                    tempFreq = formatUserInputStation(tempFreq);
                }
                // Keeping the same frequency is allowed; only another station's frequency counts
                // as a clash.
                if (FMRadioUtils.isFreqExistInDatabase(FMRadioMain.this, 
                        FMRadioUtils.convertIntToFloatFreq(tempFreq))
                        && freq != tempFreq) {
                    Toast.makeText(FMRadioMain.this,
                            R.string.frequency_already_exist, 
                            Toast.LENGTH_LONG).show();
                    etStationFreq.requestFocus();
                    etStationFreq.setSelection(0, etStationFreq.length());
                } else if (!TextUtils.isEmpty(nameInput)
                        && FMRadioUtils.isStationNameUsed(FMRadioMain.this,
                                nameInput,
                                FMRadioUtils.convertIntToFloatFreq(freq))) {
                        Toast.makeText(FMRadioMain.this, 
                                getString(R.string.station_name_already_used, nameInput), 
                                Toast.LENGTH_LONG).show();
                        etStationName.requestFocus();
                        etStationName.setSelection(0, etStationName.length());
                } else {
                    // Updates the row matched by the old frequency text, so changing the frequency
                    // moves the station rather than adding a new one. A zero row count shows the
                    // failure toast, and the dialog still closes.
                    ContentValues values = new ContentValues();
                    values.put("CH_Name", nameInput);
                    values.put("CH_Freq", FMRadioUtils.convertIntToFloatFreq(tempFreq));
                    int ret = getContentResolver().update(
                            FMRadioUtils.CONTENT_URI, 
                            values, 
                            "CH_Freq=?", 
                            new String[] {
                                FMRadioUtils.convertIntToFloatFreq(freq)
                            });
                    if (ret > 0) {
                        Toast.makeText(
                                FMRadioMain.this,
                                R.string.toast_edit_station,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(
                                FMRadioMain.this,
                                R.string.toast_edit_save_station_fail,
                                Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Loads every row with a non-empty frequency, sorted ascending, into the adapter. A null
     * cursor or zero rows shows the empty view instead of the list.
     */
    private void getStationsList() {
        Cursor cursor = getContentResolver().query(
                FMRadioUtils.CONTENT_URI, 
                FMRadioUtils.PROJECTION,
                "CH_Freq <> ''",
                null, 
                " CH_Freq ASC");
        mListAdapter.changeCursor(cursor);
        if (cursor != null && cursor.getCount() > 0) {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes mCounter and mIsCanEdit into the single saved-status row with _id 0. The flag is
     * stored as the text "true" or "false", which restoreLastStatus parses back with
     * Boolean.parseBoolean.
     */
    private void saveCurrentStatus() {
        ContentValues cv = new  ContentValues();
        cv.put("Last_Freq",  mCounter);
        if (mIsCanEdit) {
            cv.put("isLastPlayChannel",  "" + true);
        } else {
            cv.put("isLastPlayChannel",  "" + false);
        }
        getContentResolver().update(
                FMRadioUtils.SAVED_CONTENT_URI, 
                cv, 
                "_id=0",
                null);
    }

    /**
     * Reads the saved-status row and restores mCounter and mIsCanEdit from columns 2 and 3 of
     * SAVED_PROJECTION; a null column leaves the current value in place. A null cursor returns
     * with the current values. A full database shows a toast and finishes with the exit-on-start
     * flag set, so onDestroy kills the process.
     */
    private void restoreLastStatus() {
        Cursor saved_cur;
        try {
            saved_cur = getContentResolver().query(
                    FMRadioUtils.SAVED_CONTENT_URI, 
                    FMRadioUtils.SAVED_PROJECTION,
                    null, null, null);
            if (saved_cur == null) {
                return;
            }
        } catch (SQLiteFullException ex) {
            FMRadioUtils.showToast(FMRadioMain.this,
                    getString(R.string.error_mem_full),
                    Toast.LENGTH_SHORT);
            mIsExitOnStart = true;
            finish();
            return;
        }
        saved_cur.moveToFirst();
        if (saved_cur.getString(2) != null) {
            // Stored as text, so a value like "98700" parses straight into mCounter.
            mCounter = Integer.parseInt(saved_cur.getString(2));
        }
        if (saved_cur.getString(3) != null) {
            mIsCanEdit = Boolean.parseBoolean(saved_cur.getString(3));
        }
        saved_cur.close();
    }

    /**
     * Finds the views and attaches this activity as their listener, so it must run after
     * setContentView. It ends by reading the mute state, so the controls start enabled or greyed
     * to match the radio.
     */
    private void initResourceRefs() {
        mStationsListButton = (ImageButton) findViewById(R.id.btn_stations_list);
        mStationsListButton.setOnClickListener(this);
        mStationsListButton.setOnTouchListener(this);
        mStationName = (TextView) findViewById(R.id.tv_station_name);
        mStationName.setOnClickListener(this);

        mStationListMode = false;
        mFMRadioMainView = findViewById(R.id.fm_main);
        mStationListView = findViewById(R.id.stations_list);
        mActionHome = (ImageView) mStationListView.findViewById(R.id.home);
        mActionHome.setOnClickListener(this);
        
        mOutPutButton = (ImageButton) findViewById(R.id.btn_output_mode);
        // Routing value 0 is treated as headset; any other value shows the loudspeaker icon.
        boolean isByHeadset = (FMRadioUtils.getFMRadioAudioRouting() == 0) ? true : false;
        mOutPutButton.setBackgroundResource(isByHeadset ? 
                R.drawable.ear_piece_mode : 
                R.drawable.lound_speaker_mode);
        mOutPutButton.setOnClickListener(this);

        mSleepMode = (ImageView) findViewById(R.id.iv_sleep_mode);

        mFMScreenView = findViewById(R.id.fm_screen);
        mFMScreenView.setOnClickListener(this);

        initImageSwitcher();
        initButton();
        initVibratePatterns();        

        mIsMute = FMRadioUtils.isFMRadioMute();
        displayOnOff(!mIsMute);
    }

    /**
     * Enables or greys +, -, both seek buttons, on/off and the list button together. Tune and seek
     * paths call it with false, and the handler turns the controls back on when a result arrives.
     */
    private void enableUI(boolean enable) {
        mAddButton.setEnabled(enable);
        mReduceButton.setEnabled(enable);
        mSeekBackButton.setEnabled(enable);
        mSeekForwardButton.setEnabled(enable);
        mOnOffButton.setEnabled(enable);
        mStationsListButton.setEnabled(enable);
    }

    private void initImageSwitcher() {
        mFrequency_switcher1 = (ImageSwitcher) findViewById(R.id.Img_switcher1);
        mFrequency_switcher1.setFactory(this);
        mFrequency_switcher2 = (ImageSwitcher) findViewById(R.id.Img_switcher2);
        mFrequency_switcher2.setFactory(this);
        mFrequency_switcher3 = (ImageSwitcher) findViewById(R.id.Img_switcher3);
        mFrequency_switcher3.setFactory(this);
        mFrequency_switcher4 = (ImageSwitcher) findViewById(R.id.Img_switcher4);
        mFrequency_switcher4.setFactory(this);
        mFrequency_switcher5 = (ImageSwitcher) findViewById(R.id.Img_switcher5);
        mFrequency_switcher5.setFactory(this);
    }

    /**
     * Called by each ImageSwitcher to create its child views. Each view fills the switcher and
     * scales the digit image to fit inside it.
     */
    public View makeView() {
        ImageView i = new ImageView(this);
        i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        i.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return i;
    }

    /**
     * Only user drags count. Progress is added to 87000 and cut down to a multiple of 100:
     * progress 1234 gives 88234, stored as 88200.
     */
    public void onProgressChanged(SeekBar seekBar,
                              int progress,
                              boolean fromUser) {
        if (fromUser) {
            mSeekbarFreq = RANGE_START + progress;
            mSeekbarFreq = (mSeekbarFreq / 100) * 100;

            updateFrequencyDisplay();
        }
    }

    /**
     * Starting a drag marks the frequency as manually chosen and redraws the panel.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsCanEdit = false;
        updateDisplayPanel();
    }

    /**
     * Commits the dragged value, raising anything below 87500 to 87500 (progress under 500 would
     * give less). The controls stay grey until the tune result re-enables them.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        mCounter = mSeekbarFreq;
        if (mCounter < 87500) {
            mCounter = 87500;
        }
        
        enableUI(false);
        FMRadioUtils.setFMRadioFrequency(mCounter);
    }

    /**
     * Each listener is attached only if its view exists in the layout. Only + and - get long-click
     * listeners, and every button here gets the touch listener used for haptics and release
     * handling.
     */
    private void initButton() {
        mAddButton = (ImageButton) findViewById(R.id.btn_add);
        if (mAddButton != null) {
            mAddButton.setOnClickListener(this);
            mAddButton.setOnLongClickListener(this);
            mAddButton.setOnTouchListener(this);
        }
        mReduceButton = (ImageButton) findViewById(R.id.btn_reduce);
        if (mReduceButton != null) {
            mReduceButton.setOnClickListener(this);
            mReduceButton.setOnLongClickListener(this);
            mReduceButton.setOnTouchListener(this);
        }
        mSeekBackButton = (ImageButton) findViewById(R.id.btn_seekbackward);
        if (mSeekBackButton != null) {
            mSeekBackButton.setOnClickListener(this);
            mSeekBackButton.setOnTouchListener(this);
        }
        mSeekForwardButton = (ImageButton) findViewById(R.id.btn_seekforward);
        if (mSeekForwardButton != null) {
            mSeekForwardButton.setOnClickListener(this); 
            mSeekForwardButton.setOnTouchListener(this);
        }
        mOnOffButton = (ImageButton) findViewById(R.id.btn_onoff);
        if (mOnOffButton != null) {
            mOnOffButton.setOnClickListener(this);
            mOnOffButton.setOnTouchListener(this);
        }
    }

    /**
     * Redraws the frequency digits, station name and sleep icon; the digits and the name both come
     * from mCounter.
     */
    private void updateDisplayPanel() {
        updateFrequencyDisplay();
        updateStationName();
        updateSleepMode();
    }
    
    /**
     * Hides the name line when no station name is stored for mCounter.
     */
    private void updateStationName() {
        String name = FMRadioUtils.getStationName(this, mCounter);
        if (TextUtils.isEmpty(name)) {
            mStationName.setVisibility(View.GONE);
        } else {
            mStationName.setText(name);
            mStationName.setVisibility(View.VISIBLE);
        }
    }
    
    private void updateSleepMode() {
        if (SleepModeManager.isSleepModeSet(this)) {
            mSleepMode.setVisibility(View.VISIBLE);
        } else {
            mSleepMode.setVisibility(View.GONE);
        }
    }

    /**
     * Splits mCounter into four digits and shows them as digit, digit, digit, point, digit,
     * raising values under 87500 first. For 98700 the digits are 0, 9, 8, 7, so the leading
     * switcher is hidden and the screen reads 98.7. For 105300 they are 1, 0, 5, 3, and it reads
     * 105.3.
     */
    private void updateFrequencyDisplay() {
        if (mCounter < 87500) {
            mCounter = 87500;
        }
        mNum1 = mCounter / 100000;
        mNum2 = (mCounter - (mNum1 * 100000)) / 10000;
        mNum3 = (mCounter - (mNum1 * 100000) - (mNum2 * 10000)) / 1000;
        mNum4 = (mCounter - (mNum1 * 100000)-(mNum2 * 10000) - (mNum3 * 1000)) / 100;

        if (mNum1 < 1) {
            mFrequency_switcher1.setImageResource(mImageIds_Num[0]);
            mFrequency_switcher1.setVisibility(View.INVISIBLE);
            mFrequency_switcher2.setImageResource(mImageIds_Num[mNum2]);
            mFrequency_switcher3.setImageResource(mImageIds_Num[mNum3]);
            mFrequency_switcher4.setImageResource(R.drawable.fm_number_point);
            mFrequency_switcher5.setImageResource(mImageIds_Num[mNum4]);
        } else {
            mFrequency_switcher1.setVisibility(View.VISIBLE);
            mFrequency_switcher1.setImageResource(R.drawable.fm_number_1);
            mFrequency_switcher2.setImageResource(mImageIds_Num[mNum2]);
            mFrequency_switcher3.setImageResource(mImageIds_Num[mNum3]);
            mFrequency_switcher4.setImageResource(R.drawable.fm_number_point);
            mFrequency_switcher5.setImageResource(mImageIds_Num[mNum4]);
        }
    }

    /**
     * Shows or hides the frequency screen along with the controls. Switching off also greys the
     * on/off button itself, which FM_ENABLE_SWITCH_BTN re-enables a second later.
     */
    private void displayOnOff(boolean on) {
        enableUI(on);
        int visibility = on ? View.VISIBLE : View.INVISIBLE;
        mFMScreenView.setVisibility(visibility);
    }

    /**
     * && binds tighter than ||. So Back is swallowed while the radio is not yet enabled, and a
     * long Menu press is always swallowed. The scanning dialog forwards its key events here too.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode && !mIsFMRadioEnabled
                || KeyEvent.KEYCODE_MENU == keyCode && event.isLongPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dispatches by view ID. Cases that break go on to a full panel redraw. The on/off and seek
     * cases return early because their results arrive later through the handler.
     */
    public void onClick(View v) {
        Log.d(TAG, "onClick() called");
        boolean isByHeadset;
        switch(v.getId()) {
            case R.id.btn_output_mode:
                isByHeadset = (FMRadioUtils.getFMRadioAudioRouting() == 0) ? true : false;
                changeOutputMode(!isByHeadset);
                break;
            case R.id.btn_onoff:
                // Passing the old mute state shows the controls when switching on and hides them
                // when switching off.
                displayOnOff(mIsMute);
                // Switching on passes 1 to setFMRadioMute and reruns START_FMRADIO, so the device
                // is powered on if needed. Switching off passes 0 and sets the switch-off flag.
                if (mIsMute) {
                    FMRadioUtils.setFMSwitchOffFlag(false);
                    FMRadioUtils.setFMRadioMute(1);
                    mHandler.sendEmptyMessage(START_FMRADIO);
                } else {
                    FMRadioUtils.setFMRadioMute(0);
                    FMRadioUtils.setFMSwitchOffFlag(true);
                }
                mIsMute = !mIsMute;
                // Re-enables the on/off button after one second so it can switch the radio back on
                // after displayOnOff(false) greyed it.
                mHandler.sendEmptyMessageDelayed(FM_ENABLE_SWITCH_BTN, 1000);
                return;
            case R.id.fm_screen:
                showSetStationDialog();
                break;
            case R.id.btn_reduce:
                mIsCanEdit = false;
                // Stepping below 87500 wraps to 108000. The controls stay grey until the tune
                // result arrives.
                mCounter = mCounter - FREQUENCY_ADJUST_STEP;
                if (mCounter < 87500) {
                    mCounter = 108000;
                }
                enableUI(false);
                FMRadioUtils.setFMRadioFrequency(mCounter);
                break;
            case R.id.btn_add:
                mIsCanEdit = false;
                // Stepping above the top wraps around, so 108000 plus 100 becomes 87500.
                mCounter = mCounter + FREQUENCY_ADJUST_STEP;
                if (mCounter > 108000) {
                    mCounter = 87500;
                }
                enableUI(false);
                FMRadioUtils.setFMRadioFrequency(mCounter);
                break;
            case R.id.btn_stations_list:
                launchStationList();
                break;
            case R.id.btn_seekbackward:
                mIsCanEdit = false;
                // A short seek's result must update the display, so the flag that would drop it is
                // cleared. The seek argument 0 means backward and 1 means forward.
                mIsLastSeekInvalid = false;
                enableUI(false);
                FMRadioUtils.seekFMRadioStation(0);
                return;
            case R.id.btn_seekforward:
                mIsCanEdit = false;
                mIsLastSeekInvalid = false;
                enableUI(false);
                FMRadioUtils.seekFMRadioStation(1);
                return;
            case R.id.home:
                launchFMRadioMain();
                break;
            default:
                return;
        }
        updateDisplayPanel();
    }

    /**
     * Sets the output icon to the requested mode and broadcasts the routeheadset or
     * routeloudspeaker action; the actual switch is left to whatever receives that broadcast.
     */
    private void changeOutputMode(boolean isByHeadset) {
        mOutPutButton.setBackgroundResource(isByHeadset ? 
                R.drawable.ear_piece_mode :
                R.drawable.lound_speaker_mode);
        Intent iOutputMode = new Intent(isByHeadset ?
                "com.miui.fmradio.routeheadset" :
                "com.miui.fmradio.routeloudspeaker");        
        sendBroadcast(iOutputMode);
    }
    
    /**
     * Lets the user type a frequency to jump to. OK with an empty field just closes the dialog.
     * Out-of-range input shows a toast and keeps the dialog open. Valid input is snapped, shown
     * and tuned. An unparsable entry shows a toast, but unlike the range error the dialog still
     * closes.
     */
    private void showSetStationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = LayoutInflater.from(this).inflate(R.layout.jump_to_station_dialog, null);
        builder.setView(view);
        builder.setTitle(getString(R.string.alert_title_input_station));
        
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        final Dialog dialog = builder.create();
        dialog.show();
        requestInputMethod(dialog);
        Button positive = (Button) dialog.findViewById(android.R.id.button1);
        positive.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                EditText etInput = (EditText) view.findViewById(R.id.station_input);
                String input = etInput.getText().toString();
                if (TextUtils.isEmpty(input)) {
                    dialog.dismiss();
                    return;
                }
                try {
                    int inputFreq =
                        FMRadioUtils.convertFloatToIntFreq(Float.parseFloat(
                                input));
                    if (inputFreq < 87500 || inputFreq > 108000) {
                        Toast.makeText(
                                FMRadioMain.this,
                                getString(
                                        R.string.frequency_out_of_range,
                                        FMRadioUtils.convertIntToFloatFreq(87500),
                                        FMRadioUtils.convertIntToFloatFreq(108000)),
                                Toast.LENGTH_LONG).show();
                        etInput.requestFocus();
                        etInput.setSelection(0, etInput.length());
                        return;
                    }
                    // mCounter is set before the redraw, so the panel shows the new frequency
                    // before the tune result arrives.
                    mCounter = formatUserInputStation(inputFreq);
                    updateDisplayPanel();
                    FMRadioUtils.setFMRadioFrequency(mCounter);
                } catch (NumberFormatException exception) {
                    Toast.makeText(FMRadioMain.this,
                            R.string.station_format_error,
                            Toast.LENGTH_LONG).show();
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Clamps to 87500..108000 and cuts down to a multiple of 100, so 98750 gives 98700 and 110000
     * gives 108000.
     */
    private int formatUserInputStation(int frequency) {
        int result = frequency;
        if (result > 108000) {
            result = 108000;
        } else if (result < 87500) {
            result = 87500;
        }
        return (result / 100) * 100;
    }

    /**
     * One auto-repeat step of a held + or -. It moves mCounter by 100 with wrap-around, redraws,
     * and schedules the matching handler message 100 ms later, which calls back here while
     * mIsLongPressed holds. The tuner itself is not set here; onTouch or onPause does that on
     * release.
     */
    private void changeFreqByStep(boolean isPlusOperation) {
        mIsCanEdit = false;
        if (isPlusOperation) {
            mCounter = mCounter + FREQUENCY_ADJUST_STEP;
            if (mCounter > 108000) {
                mCounter = 87500;
            }
            updateDisplayPanel();
            mHandler.sendEmptyMessageDelayed(FM_FREQUENCY_ADD, LONG_PRESS_TUNE_TIMEOUT);
        } else {
            mCounter = mCounter - FREQUENCY_ADJUST_STEP;
            if (mCounter < 87500) {
                mCounter = 108000;
            }
            updateDisplayPanel();
            mHandler.sendEmptyMessageDelayed(FM_FREQUENCY_REDUCE, LONG_PRESS_TUNE_TIMEOUT);
        }
    }

    /**
     * Returns true for the buttons it handles, so the platform does not also deliver a click when
     * the press ends. A held + or - starts the step repeat. A held seek button starts seeking, and
     * each result schedules the next seek until release.
     */
    public boolean onLongClick(View v) {
        boolean handled = true;
        Log.d(TAG, "onLongClick() called");
        switch(v.getId()) {
            case R.id.btn_reduce:
                mIsLongPressed = true;
                changeFreqByStep(false);
                break;
            case R.id.btn_add:
                mIsLongPressed = true;
                changeFreqByStep(true);
                break;
            case R.id.btn_seekbackward:
                mIsSeekbackwardLongPressed = true;
                mIsCanEdit = false;
                FMRadioUtils.seekFMRadioStation(0);
                mIsLastSeekInvalid = true;
                break;
            case R.id.btn_seekforward:
                mIsSeekforwardLongPressed = true;
                mIsCanEdit = false;
                FMRadioUtils.seekFMRadioStation(1);
                mIsLastSeekInvalid = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * On release, it ends whatever hold is running. A held + or - is tuned once to the frequency
     * reached. A held seek button has its pending repeat removed and its flag cleared. On press,
     * when the system haptic setting is on, each button plays its pattern. Returns false so click
     * and long-click handling still run.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mIsLongPressed
                    && (v.getId() == R.id.btn_add 
                    || v.getId() == R.id.btn_reduce)) {
                mIsLongPressed = false;
                FMRadioUtils.setFMRadioFrequency(mCounter);
            } else if (mIsSeekbackwardLongPressed && 
                    v.getId() == R.id.btn_seekbackward) {
                mHandler.removeMessages(FM_SEEK_BACKWARD_LONG_PRESS);
                mIsSeekbackwardLongPressed = false;
                if (!mIsCanEdit) {
                    mIsLastSeekInvalid = false;
                }
            } else if (mIsSeekforwardLongPressed 
                    && v.getId() == R.id.btn_seekforward) {
                mHandler.removeMessages(FM_SEEK_FORWARD_LONG_PRESS);
                mIsSeekforwardLongPressed = false;
                if (!mIsCanEdit) {
                    mIsLastSeekInvalid = false;
                }
            }
        }
        // The setting value 1 means haptic feedback is on; a missing setting counts as off.
        if (1 == Settings.System.getInt(getContentResolver(), 
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                switch(v.getId()) {
                    case R.id.btn_onoff:
                        vibrateEx(vibratePatternE2);
                        break;
                    case R.id.btn_reduce:
                        vibrateEx(vibratePatternE3);
                        break;
                    case R.id.btn_add:
                        vibrateEx(vibratePatternE3);
                        break;
                    case R.id.btn_stations_list:
                        vibrateEx(vibratePatternE1);
                        break;
                    case R.id.btn_seekbackward:
                        vibrateEx(vibratePatternE1);
                        break;
                    case R.id.btn_seekforward:
                        vibrateEx(vibratePatternE1);
                        break;
                }
            }
        }

        return false;
    }
    
    /**
     * Acts only in list mode; otherwise it defers to the platform. It reads the row's channel
     * number and float frequency, then edits, plays or deletes that station. Play sets mCounter
     * from the float (101.7 gives 101700), returns to the main view (which tunes if needed), and
     * records the station as last played.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        if (mStationListMode) {
            AdapterView.AdapterContextMenuInfo menuInfo =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int index = menuInfo.position;
            final Cursor cursor = mListAdapter.getItemCursor(index);
            final String chNum = cursor.getString(FMRadioUtils.P_NUM);
            final float freq = cursor.getFloat(2);
            switch (item.getItemId()) {
                case R.string.menu_edit:
                    showEditStationDialog(FMRadioUtils.convertFloatToIntFreq(freq));
                    break;
                case R.string.menu_play:
                    mCounter = (int) (1000 * freq);
                    launchFMRadioMain();
                    saveLastStation(freq, chNum);
                    break;
                case R.string.menu_delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.alert_title_delete));
                    builder.setIconAttribute(android.R.attr.alertDialogIcon);
                    builder.setMessage(getString(R.string.alert_message_delete_station));
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {  
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Deletes by the float frequency as text, such as "101.7". A zero
                            // count shows the failure toast.
                            if (FMRadioUtils.deleteStation(FMRadioMain.this, String.valueOf(freq)) > 0) {
                                Toast.makeText(FMRadioMain.this, 
                                        getString(R.string.toast_delete_station, freq), 
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(
                                        FMRadioMain.this,
                                        getString(R.string.toast_delete_station_fail),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                    break;
                default:
                    handled = false;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Stores the channel number and integer frequency in the saved-status row with _id 0, the same
     * row saveCurrentStatus writes.
     */
    private void saveLastStation(float freq, String chNum) {
        ContentValues values = new ContentValues();
        values.put("Last_ChNum", chNum);
        values.put("Last_Freq", FMRadioUtils.convertFloatToIntFreq(freq));
        getContentResolver().update(
                FMRadioUtils.SAVED_CONTENT_URI,
                values,
                "_id = 0",
                null);
    }

    /**
     * Rebuilds the menu each time it is prepared. With the radio enabled and on, list mode offers
     * Scan and New station. The main screen offers Save (only when mCounter is not yet stored),
     * Sleep mode, Jump and Exit. In every other state only Exit is shown. The
     * invalidateOptionsMenu calls elsewhere make this rerun when those states change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        int order = 0;
        menu.clear();
        if (mIsFMRadioEnabled && !mIsMute) {
            if (mStationListMode) {
                menu.add(0, SCAN_SAVE_ID, order++, R.string.menu_scan).setIcon(R.drawable.ic_menu_scan);
                menu.add(0, SAVE_STATION_ID, order++, R.string.menu_new_station).setIcon(R.drawable.ic_menu_new_station);
            } else {
                if (!FMRadioUtils.isFreqExistInDatabase(this, FMRadioUtils.convertIntToFloatFreq(mCounter))) {
                    menu.add(0, SAVE_STATION_ID, order++, R.string.menu_save_station).setIcon(R.drawable.ic_menu_save_station);
                }
                menu.add(0, SLEEP_MODE_ID, order++, R.string.sleep_mode).setIcon(R.drawable.ic_menu_sleep_mode);
                menu.add(0, JUMP_STATION_ID, order++, R.string.menu_jump).setIcon(R.drawable.ic_menu_jump);
                menu.add(0, EXIT_ID, order++, R.string.menu_exit).setIcon(R.drawable.ic_menu_exit);
            }
        } else {
            menu.add(0, EXIT_ID, order++, R.string.menu_exit).setIcon(R.drawable.ic_menu_exit);
        }
        return true;
    }
    
    /**
     * Scan asks for confirmation before clearing when stations already exist. Exit flags a manual
     * exit before tearing down, so onDestroy kills the process and skips the switched-off
     * shutdown. The platform's result is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case SLEEP_MODE_ID:
                SleepModeManager sleepModeManager = new SleepModeManager();
                sleepModeManager.setSleepModeChangedListener(this);
                sleepModeManager.showSelectTimeDialog(this);
                break;
            case JUMP_STATION_ID:
                showSetStationDialog();
                break;
            case SCAN_SAVE_ID:
                if (FMRadioUtils.isDBEmpty(this)) {
                    scanFMStation();
                } else {
                    showDialog(DIALOG_IF_SCAN_NEXT);
                }
                break;
            case SAVE_STATION_ID:
                if (mStationListMode) {
                    showSaveStationDialog();
                } else {
                    showSaveStationWithoutInputFreqDialog();
                }
                break;
            case EXIT_ID:
                mIsManuallyExit = true;
                turnOffFMRadio();
                finish();
                break;
            case android.R.id.home:
                launchFMRadioMain();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Saves mCounter as a new station under the typed name, which may be empty. A name already in
     * use keeps the dialog open. Otherwise the station is added, the name line is refreshed on
     * success, and the dialog closes.
     */
    private void showSaveStationWithoutInputFreqDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = LayoutInflater.from(this).inflate(R.layout.save_station_dialog, null);
        builder.setView(view);
        builder.setTitle(getString(R.string.alert_title_save_station));
        builder.setMessage(getString(
                R.string.station_freq_format,
                FMRadioUtils.convertIntToFloatFreq(mCounter)));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        final Dialog dialog = builder.create();
        dialog.show();
        requestInputMethod(dialog);
        Button positive = (Button) dialog.findViewById(android.R.id.button1);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etInput = (EditText) view.findViewById(R.id.station_name);
                String input = etInput.getText().toString();
                if (!TextUtils.isEmpty(input)
                        && FMRadioUtils.isStationNameUsed(FMRadioMain.this,
                                input,
                                FMRadioUtils.convertIntToFloatFreq(mCounter))) {
                    Toast.makeText(FMRadioMain.this, 
                            getString(R.string.station_name_already_used, input),
                            Toast.LENGTH_LONG).show();
                    etInput.requestFocus();
                    etInput.setSelection(0, etInput.length());
                } else {
                    String freq = FMRadioUtils.convertIntToFloatFreq(mCounter);
                    if (FMRadioUtils.addNewStation(FMRadioMain.this, input, freq)) {
                        Toast.makeText(
                                FMRadioMain.this,
                                getString(
                                        R.string.toast_save_station,
                                        freq),
                                Toast.LENGTH_LONG).show();
                        updateStationName();
                    } else {
                        Toast.makeText(
                                FMRadioMain.this,
                                getString(R.string.toast_edit_save_station_fail),
                                Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Creates a new station from a typed frequency and name. Validation order and snapping match
     * the edit dialog, but any existing station at that frequency counts as a clash, and a row is
     * added rather than updated. The snapped frequency text replaces the raw input before the
     * database checks, so duplicates are matched in the stored format.
     */
    private void showSaveStationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.alert_title_new_station));
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_text, null);
        final EditText etStationName = (EditText) view.findViewById(R.id.station_name);
        final EditText etStationFreq = (EditText) view.findViewById(R.id.station_frequency);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        final Dialog dialog = builder.setView(view).show();
        requestInputMethod(dialog);
        Button positive = (Button) dialog.findViewById(android.R.id.button1);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nameInput = etStationName.getText().toString();
                String freqInput = etStationFreq.getText().toString();
                if (TextUtils.isEmpty(freqInput)) {
                    Toast.makeText(FMRadioMain.this,
                            R.string.frequency_should_not_null,
                            Toast.LENGTH_LONG).show();
                    etStationFreq.requestFocus();
                    etStationFreq.setSelection(0, etStationFreq.length());
                    return;
                }
                int tempFreq;
                try {
                    tempFreq = FMRadioUtils.convertFloatToIntFreq(Float.parseFloat(freqInput));
                } catch (NumberFormatException exception) {
                    Toast.makeText(FMRadioMain.this,
                            R.string.station_format_error,
                            Toast.LENGTH_LONG).show();
                    etStationFreq.requestFocus();
                    etStationFreq.setSelection(0, etStationFreq.length());
                    return;
                }
                if (tempFreq < 87500 || tempFreq > 108000) {
                    Toast.makeText(
                            FMRadioMain.this,
                            getString(
                                    R.string.frequency_out_of_range,
                                    FMRadioUtils.convertIntToFloatFreq(87500),
                                    FMRadioUtils.convertIntToFloatFreq(108000)),
                            Toast.LENGTH_LONG).show();
                    etStationFreq.requestFocus();
                    etStationFreq.setSelection(0, etStationFreq.length());
                    return;
                } else {
                    tempFreq = formatUserInputStation(tempFreq);
                }
                freqInput = FMRadioUtils.convertIntToFloatFreq(tempFreq);
                if (FMRadioUtils.isFreqExistInDatabase(FMRadioMain.this, freqInput)) {
                    Toast.makeText(FMRadioMain.this,
                            R.string.frequency_already_exist, 
                            Toast.LENGTH_LONG).show();
                    etStationFreq.requestFocus();
                    etStationFreq.setSelection(0, etStationFreq.length());
                } else if (!TextUtils.isEmpty(nameInput)
                        && FMRadioUtils.isStationNameUsed(FMRadioMain.this,
                                nameInput, freqInput)) {
                        Toast.makeText(FMRadioMain.this, 
                                getString(R.string.station_name_already_used, nameInput), 
                                Toast.LENGTH_LONG).show();
                        etStationName.requestFocus();
                        etStationName.setSelection(0, etStationName.length());
                } else {
                    if (FMRadioUtils.addNewStation(
                            FMRadioMain.this, nameInput, freqInput)) {
                        Toast.makeText(FMRadioMain.this,
                                getString(R.string.toast_save_station, freqInput),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(
                                FMRadioMain.this, 
                                getString(R.string.toast_edit_save_station_fail),
                                Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Starts a full scan. It resets the counters, flags a forward seek to follow the first tune
     * result, tunes to 87500, and keeps the CPU awake for up to 90 seconds. Showing the dialog
     * runs onPrepareDialog, which sets mIsSeekAll. The scan ends on a wrap, the band end, 20
     * stations, a failed seek or cancel.
     */
    private void scanFMStation() {
        mCounter = 87500;
        mLastSeekedStation = 87500;
        mSeekSaveCount = 0;
        mIsTuneSync = true;
        mTuneSyncDirection = 1;
        FMRadioUtils.setFMRadioFrequency(mCounter);
        mWakeLock.acquire(LIGHT_ON_TIME);
        showDialog(DIALOG_SCANNING_PROGRESS);
    }

    /**
     * Builds the dialogs requested through showDialog. The scanning and launching dialogs are
     * removed after use, so the next show builds them again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SCANNING_PROGRESS:
                mScanningDialog = new ProgressDialog(this);
                if (mScanningDialog != null) {
                    mScanningDialog.setTitle(R.string.scan);
                    mScanningDialog.setMessage(getString(R.string.fmradio_scan_begin_msg));
                    mScanningDialog.setIndeterminate(true);
                    // Cancel and Back both cancel the dialog, which also dismisses it, so the
                    // cleanup lives in the dismiss listener.
                    mScanningDialog.setCancelable(true);
                    mScanningDialog.setButton(getText(R.string.cancel),
                            new DialogInterface.OnClickListener() {  
                        public void onClick(DialogInterface dialog, 
                                int whichButton) {  
                            mScanningDialog.cancel();
                        }
                    });
                    mScanningDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            Log.d(TAG, "Progress dialog call onCancel");
                        }
                    });
                    mScanningDialog.setOnDismissListener(
                            new DialogInterface.OnDismissListener() {
                        // Every way a scan ends, whether cancel, Back or removeDialog from the
                        // handler, passes through here. It stops scan mode, drops a pending
                        // SEEK_NEXT, re-enables the controls and shows the number of stations
                        // saved. Setting mIsSeekAllFininsh lets a later tune result save the
                        // status if the activity is paused.
                        public void onDismiss(DialogInterface dialog) {
                            Log.d(TAG, "Progress dialog call onDismiss");
                            removeDialog(DIALOG_SCANNING_PROGRESS);
                            mIsSeekAll = false;
                            mIsSeekAllFininsh = true;
                            mHandler.removeMessages(SEEK_NEXT);
                            enableUI(true);
                            FMRadioUtils.showToast(FMRadioMain.this,
                                    getString(R.string.fmradio_found_station, mSeekSaveCount),
                                    Toast.LENGTH_SHORT);
                        }
                    });
                    // when use <back> key to dismiss dialog 
                    mScanningDialog.setOnKeyListener(new DialogOnKeyListener());
                }
                dialog = mScanningDialog;
                break;
            // Asks for confirmation before a scan that first wipes the stored stations.
            case DIALOG_IF_SCAN_NEXT:
                dialog = new AlertDialog.Builder(FMRadioMain.this)
                        .setTitle(R.string.scan)
                        .setMessage(R.string.fmradio_clear_confirm_msg)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        FMRadioUtils.clearDB(FMRadioMain.this);
                                        scanFMStation();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        /* User clicked cancel so do nothing */
                                    }
                                }).create();
                break;
            // Non-cancelable while the device powers on. The handler removes it on open success or
            // failure.
            case DIALOG_LAUNCHING_PROGRESS:
                mLaunchingDialog = new ProgressDialog(this);
                if (mLaunchingDialog != null) {
                    mLaunchingDialog.setMessage(getString(R.string.fmradio_waiting_for_power_on));
                    mLaunchingDialog.setIndeterminate(true);
                    mLaunchingDialog.setCancelable(false);
                }
                dialog = mLaunchingDialog;
                break;
        }
        return dialog;
    }

    /**
     * Runs on each show of the scanning dialog and resets the scan state: scan mode on, finished
     * flag off, count back to zero.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_SCANNING_PROGRESS:
                mIsSeekAll = true;
                mIsLastSeekInvalid = true;
                mIsSeekAllFininsh = false;
                mSeekSaveCount = 0;
                break;
        }
    }

    /**
     * Sends the scanning dialog's key presses and releases to the activity's own handlers, so Back
     * is swallowed while the radio is not enabled. A false return leaves the dialog's own
     * handling, such as cancelling on Back, in place.
     */
    private class DialogOnKeyListener implements DialogInterface.OnKeyListener {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            int dispatcherState = event.getAction();
            if (dispatcherState == KeyEvent.ACTION_DOWN) {
                return onKeyDown(keyCode, event);
            } else if (dispatcherState == KeyEvent.ACTION_UP) {
                return onKeyUp(keyCode, event);
            } else {
                return false;
            }
        }
    }

    /**
     * Registered only when start was refused for a missing headset. On a plug-in it unregisters
     * itself and, if the notice is still up, dismisses it, registers the result receiver and
     * reruns onRestart, which now passes the headset check and binds the service.
     * ACTION_HEADSET_PLUG is a sticky broadcast, so registering can deliver the current plug state
     * at once.
     */
    private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                int state = intent.getIntExtra("state", 0);
                if (state == 1) {
                    unregisterReceiver(mHeadsetReceiver);
                    if (mNoHeadsetDialog != null && mNoHeadsetDialog.isShowing()) {
                        mNoHeadsetDialog.dismiss();
                        mNoHeadsetDialog = null;
                        // Already checked headset
                        registerReceiverMsg();
                        onRestart();
                    }
                }
            }
        }
    };

    /**
     * Registers one receiver, at most once, for the service's result actions and for headset
     * changes. Each result becomes a MainHandler message. Seek results first copy the "freq" extra
     * into mCounter, defaulting to 87500, or to 108000 at the limit.
     */
    private void registerReceiverMsg() {
        if (mMsgListener == null) {
            mMsgListener = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.v(TAG, "Main ui message receiver received " + intent.getAction());
                    String action = intent.getAction();
                    if ("com.miui.fmradio.tunesucceed".equals(action)) {
                        mHandler.sendEmptyMessage(FM_TUNE_SUCCEED);
                    } else if ("com.miui.fmradio.seeksucceed".equals(action)) {
                        mCounter = intent.getIntExtra("freq", 87500);
                        mHandler.sendEmptyMessage(FM_SEEK_SUCCEED);
                    } else if  ("com.miui.fmradio.seeklimit".equals(action)) {
                        mCounter = intent.getIntExtra("freq", 108000);
                        mHandler.sendEmptyMessage(FM_SEEK_SUCCEED_AND_REACHLIMIT);
                    } else if  ("com.miui.fmradio.seekfailed".equals(action)) {
                        mCounter = intent.getIntExtra("freq", 87500);
                        mHandler.sendEmptyMessage(FM_SEEK_FAILED);
                    } else if  ("com.miui.fmradio.freqerror".equals(action)) {
                        mHandler.sendEmptyMessage(FM_HW_ERROR_FRQ);
                    } else if  ("com.miui.fmradio.hwerror".equals(action)) {
                        mHandler.sendEmptyMessage(FM_HW_ERROR_UNKNOWN);
                    } else if  ("com.miui.fmradio.opensucceed".equals(action)) {
                        mHandler.sendEmptyMessage(FM_OPEN_SUCCEED);
                    } else if  ("com.miui.fmradio.openfailed".equals(action)) {
                        mHandler.sendEmptyMessage(FM_OPEN_FAILED);
                    } else if  ("com.miui.fmradio.quitui".equals(action)) {
                        // Quit request: shuts the radio down, then flags a manual exit so
                        // onDestroy kills the process.
                        turnOffFMRadio();
                        mIsManuallyExit = true;
                        finish();
                    } else if ("com.miui.fmradio.muteui".equals(action)) {
                        // Mute changed elsewhere: re-reads it, matches the screen to it, and frees
                        // the on/off button a second later.
                        mIsMute = FMRadioUtils.isFMRadioMute();
                        displayOnOff(!mIsMute);
                        mHandler.sendEmptyMessageDelayed(FM_ENABLE_SWITCH_BTN, 1000);
                    } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                        int state = intent.getIntExtra("state", 0);
                        // Unplugged while running: flags a manual exit so any restart is refused,
                        // shows the notice and shuts the radio down.
                        if (state == 0) {
                            mIsManuallyExit = true;
                            mNoHeadsetDialog = showNoticeDialog(R.string.fmradio_no_headset_in_listen);
                            turnOffFMRadio();
                        } else if (state == 1) {
                            // Plugged back in while the notice is up. The manual-exit flag is
                            // cleared first, because checkIfCanStart refuses while it is set; then
                            // onRestart rebinds.
                            if (mNoHeadsetDialog != null && mNoHeadsetDialog.isShowing()) {
                                mIsManuallyExit = false;
                                mNoHeadsetDialog.dismiss();
                                mNoHeadsetDialog = null;
                                onRestart();
                            }
                        }
                    }
                }
            };
            IntentFilter i = new IntentFilter();
            i.addAction("com.miui.fmradio.opensucceed");
            i.addAction("com.miui.fmradio.openfailed");
            i.addAction(Intent.ACTION_HEADSET_PLUG);
            i.addAction("com.miui.fmradio.tunesucceed");
            i.addAction("com.miui.fmradio.seeksucceed");
            i.addAction("com.miui.fmradio.seeklimit");
            i.addAction("com.miui.fmradio.seekfailed");
            i.addAction("com.miui.fmradio.freqerror");
            i.addAction("com.miui.fmradio.hwerror");
            i.addAction("com.miui.fmradio.quitui");
            i.addAction("com.miui.fmradio.muteui");
            registerReceiver(mMsgListener, i);
        }
    }

    /**
     * Runs on the UI thread and turns results and timers into UI and state changes. Most cases end
     * by re-enabling the controls that were greyed when the command was sent.
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            boolean isByHeadset;
            switch (msg.what) {
                case START_FMRADIO:
                    // Start fm service when checkIfCanStart()
                    int ret = FMRadioUtils.getFMServiceStatus();
                    Log.d(TAG, "FM utils get service status = " + ret);
                    if (ret != 2) {
                        Log.d(TAG, "service state is not ready, it will power on FM radio "
                                + "device");
                        showDialog(DIALOG_LAUNCHING_PROGRESS);
                        if (!FMRadioUtils.powerOnFMRadioDevice()) {
                            Log.d(TAG, "can not power on, will finish()");
                            removeDialog(DIALOG_LAUNCHING_PROGRESS);
                            FMRadioUtils.showToast(FMRadioMain.this,
                                    getString(R.string.service_start_error_msg),
                                    Toast.LENGTH_LONG);
                            finish();
                        }
                    } else {
                        mIsFMRadioEnabled = true;
                        enableUI(true);
                        invalidateOptionsMenu();
                    }
                    break;                
                case FM_OPEN_FAILED:
                    Log.d(TAG, "FM open failed! Will finish()!");
                    removeDialog(DIALOG_LAUNCHING_PROGRESS);
                    FMRadioUtils.showToast(FMRadioMain.this, 
                            getString(R.string.service_start_error_msg), 
                            Toast.LENGTH_LONG);
                    finish();
                    break;
                case FM_OPEN_SUCCEED:
                    Log.d(TAG, "FM open succeed callback");
                    mIsFMRadioEnabled = true;
                    removeDialog(DIALOG_LAUNCHING_PROGRESS);
                    enableUI(true);
                    displayOnOff(true);
                    isByHeadset = (FMRadioUtils.getFMRadioAudioRouting() == 0) ? true : false;
                    mOutPutButton.setBackgroundResource(isByHeadset ? 
                            R.drawable.ear_piece_mode : 
                            R.drawable.lound_speaker_mode);
                    invalidateOptionsMenu();
                    break;
                // Controls stay grey while switched off. After a scan has ended while paused, the
                // first tune result saves the status. Otherwise a pending tune-sync turns this
                // tune into a seek, which is how a scan moves from 87500 to its first station.
                case FM_TUNE_SUCCEED:
                    Log.d(TAG, "FM tune succeed callback");
                    if (!mIsMute) {
                        enableUI(true);
                    }
                    if (mIsSeekAllFininsh && mIsOnPauseCalled) {
                        Log.d(TAG, "Paused status saved at init frequency = " + mCounter);
                        mIsSeekAllFininsh = false;
                        saveCurrentStatus();
                    } else if (mIsTuneSync && 
                            mTuneSyncDirection == 0) {
                        FMRadioUtils.seekFMRadioStation(0);
                        mIsTuneSync = false;
                    } else if (mIsTuneSync &&
                            mTuneSyncDirection == 1) {
                        FMRadioUtils.seekFMRadioStation(1);
                        mIsTuneSync = false;
                    }
                    break;
                // A held seek button redraws and schedules the next seek in two seconds. In a
                // scan, a result at or below the last saved one means the seek wrapped, so the
                // scan ends. Otherwise the station is saved under index mSeekSaveCount, shown in
                // the dialog, and SEEK_NEXT follows two seconds later. For example, hits at 88100
                // then 90500 are saved as 0 and 1, and a later 87900 ends the scan.
                case FM_SEEK_SUCCEED:
                    Log.d(TAG, "Seek forward/backward callback, the new frequency = " 
                            + mCounter);
                    mIsTuneSync = false;
                    if (mIsSeekbackwardLongPressed) {
                        updateDisplayPanel();
                        mHandler.sendEmptyMessageDelayed(
                                FM_SEEK_BACKWARD_LONG_PRESS, LONG_PRESS_SEEK_TIMEOUT);
                    } else if (mIsSeekforwardLongPressed) {
                        updateDisplayPanel();
                        mHandler.sendEmptyMessageDelayed(
                                FM_SEEK_FORWARD_LONG_PRESS, LONG_PRESS_SEEK_TIMEOUT);
                    } else {
                        if (mIsSeekAll) {
                            if (mListAdapter != null) {
                                mListAdapter.setPlayingFreq(mCounter);
                            }
                            if (mLastSeekedStation >= mCounter) {
                                Log.w(TAG, "Seeked station recycled");
                                removeDialog(DIALOG_SCANNING_PROGRESS);
                                break;
                            }
                            mLastSeekedStation = mCounter;
                            FMRadioUtils.saveToDB(FMRadioMain.this, mSeekSaveCount, mCounter, null);
                            mSeekSaveCount++;
                            mScanningDialog.setMessage(getString(R.string.fmradio_found_format,
                                    FMRadioUtils.convertIntToFloatFreq(mCounter)));
                            mHandler.sendEmptyMessageDelayed(SEEK_NEXT, 2000);
                        } else {
                            // A result flagged invalid is dropped once, without a redraw or
                            // re-enabling the controls.
                            if (mIsLastSeekInvalid) {
                                mIsLastSeekInvalid = false;
                            } else {
                                updateDisplayPanel();
                                enableUI(true);
                            }
                        }
                    }
                    break;
                // At the band limit, a scan ends with its saved count. A held seek only redraws. A
                // normal seek redraws and re-enables the controls unless it is flagged invalid.
                case FM_SEEK_SUCCEED_AND_REACHLIMIT:
                    Log.d(TAG, "Seeking reaching limit , current frequency = " + mCounter);
                    if (mIsSeekAll) {
                        removeDialog(DIALOG_SCANNING_PROGRESS);
                        Toast.makeText(FMRadioMain.this,
                                getString(R.string.fmradio_found_station, mSeekSaveCount),
                                Toast.LENGTH_LONG).show();
                    } else if (mIsSeekbackwardLongPressed || mIsSeekforwardLongPressed) {
                        updateDisplayPanel();
                    } else {
                        if (mIsLastSeekInvalid) {
                            mIsLastSeekInvalid = false;
                        } else {
                            updateDisplayPanel();
                            enableUI(true);
                        }
                    }
                    break;
                // A failed scan seek ends the scan. Otherwise the controls come back, and the
                // tuner is set to the frequency carried by the failure broadcast.
                case FM_SEEK_FAILED:
                    Log.d(TAG, "FM Seek failed");
                    if (mIsSeekAll) {
                        removeDialog(DIALOG_SCANNING_PROGRESS);
                    } else {
                        enableUI(true);
                    }
                    mIsTuneSync = false;
                    if (!mIsSeekAll) {
                        updateDisplayPanel();
                        FMRadioUtils.setFMRadioFrequency(mCounter);
                    }
                    break;
                // Frequency error: mute is set to 0 and then 1, the same calls the on/off button
                // makes when switching off and then on, and the controls are freed.
                case FM_HW_ERROR_FRQ:
                    Log.d(TAG, "FM received tune frequency error!");
                    FMRadioUtils.setFMRadioMute(0);
                    FMRadioUtils.setFMRadioMute(1);
                    enableUI(true);
                    break;
                case FM_HW_ERROR_UNKNOWN:
                    Log.d(TAG, "FM received hardware unknown error!");                   
                    enableUI(true);
                    break;
                // Ends the scan at or past 108000, or once 20 stations are saved; otherwise it
                // seeks forward again. The mIsSeekAll checks make a message that slipped past a
                // cancel do nothing, though a count of 20 still removes the dialog.
                case SEEK_NEXT:
                    Log.d(TAG, "Received SEEK_NEXT message");
                    if (mIsSeekAll && mCounter >= 108000) {
                        Log.w(TAG, "Seek reaching limit frequency");
                        removeDialog(DIALOG_SCANNING_PROGRESS);
                        break;
                    } else if (mSeekSaveCount < 20 && mIsSeekAll) {
                        Log.d(TAG, "Scanning not be canceled, seek next station");
                        FMRadioUtils.seekFMRadioStation(1);
                        mIsLastSeekInvalid = true;
                    } else if (mSeekSaveCount >= 20) {
                        removeDialog(DIALOG_SCANNING_PROGRESS);
                    }
                    break;
                // Repeats only while + is still held; the release clears mIsLongPressed, which
                // ends the chain.
                case FM_FREQUENCY_ADD:
                    if (mIsLongPressed) {
                        if (1 == Settings.System.getInt(getContentResolver(), 
                                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0)) {
                            vibrateEx(vibratePatternE3);
                        }
                        changeFreqByStep(true);
                    }
                    break;
                case FM_FREQUENCY_REDUCE:
                    if (mIsLongPressed) {
                        if (1 == Settings.System.getInt(getContentResolver(), 
                                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0)) {
                            vibrateEx(vibratePatternE3);
                        }
                        changeFreqByStep(false);
                    }
                    break;
                // Fires two seconds after a held-seek result. A release removes it, and the flag
                // check covers one that is already running.
                case FM_SEEK_BACKWARD_LONG_PRESS:
                    if (mIsSeekbackwardLongPressed) {
                        FMRadioUtils.seekFMRadioStation(0);
                        mIsLastSeekInvalid = true;
                    }
                    break;    
                case FM_SEEK_FORWARD_LONG_PRESS:
                    if (mIsSeekforwardLongPressed) {
                        FMRadioUtils.seekFMRadioStation(1);
                        mIsLastSeekInvalid = true;
                    }
                    break;
                // Re-enables the on/off button one second after a press or a mute change.
                case FM_ENABLE_SWITCH_BTN:
                    mOnOffButton.setEnabled(true);
                    break;
            }
        }
    }

    /**
     * Called by SleepModeManager after the timer is set or cleared; shows or hides the sleep icon.
     */
    public void onSleepModeChanged() {
        updateSleepMode();
    }

    /** The platform's Vibrator.vibrateEx(byte[]) is not in the SDK: the pattern is off/on ms in turn. */
    private void vibrateEx(byte[] pattern) {
        long[] timings = new long[pattern.length];
        for (int i = 0; i < timings.length; i++) {
            // & 0xff reads each byte as unsigned, so a stored -56 becomes 200 ms. The -1 passed to
            // vibrate plays the pattern once without repeating.
            timings[i] = pattern[i] & 0xff;
        }
        mVibrator.vibrate(timings, -1);
    }

    /**
     * Narrows each int to a byte, keeping the low 8 bits: 200 becomes -56, which vibrateEx turns
     * back into 200. Values must therefore lie in 0..255 to survive the round trip. A null array
     * yields null.
     */
    private byte[] convertIntArrayToByteArray(int[] list) {
        if (list == null) {
            return null;
        }
        byte temp[] = new byte[list.length];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = (byte) list[i];
        }
        return temp;
    }

    /**
     * Asks the ActivityManager for up to 100 running services and returns true if any of them
     * belongs to this app's package. A null list counts as not running.
     */
    private boolean IsFMRadioServiceStillRunning() {
        Log.d(TAG, "Check FMRadioService, running or not?");
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(100);
        if (serviceList != null) {
            for (int i = 0; i < serviceList.size(); i++) {
                ComponentName name = serviceList.get(i).service;
                String pg = name.getPackageName();
                if (pg.equals("com.miui.fmradio")) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }
    
}
