/*
 * Runs the FM radio's main screen. It starts and binds the FM service, sends button and menu
 * actions to it, and redraws the display from the service's current state. Service events such as
 * tune, seek, power, RDS text, recording, sleep, headset and audio path arrive through the
 * listener methods. These store the new frequency or radio text where needed and then post one UI
 * refresh through the handler. mService is null until the connection callback runs and again after
 * unbinding, so most actions check it first. Two static helpers gate network use on a stored
 * consent preference.
 */
package com.miui.fmradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.radio.utils.PreferenceCache;
import com.xiaomi.music.network.NetworkUtil;

import miui.os.Build;
import miui.security.ChooseLockSettingsHelper;
import miui.util.HapticFeedbackUtil;
import miui.widget.ImageTextView;

/**
 * Registered as the service's state listener when the connection is made, and removed on destroy
 * or when the service asks for cleanup; it also handles clicks for every control wired in initUI.
 */
public class FmRadioActivity extends Activity implements
        FmLocalService.FmStateListener, View.OnClickListener {

    /**
     * Read by onNewIntent; when an intent lacks it, the saved current frequency is used instead.
     */
    public static final String EXTRA_KEY_TUNE_FREQ = "extra_key_tune_freq";

    private static final String TAG = "Fm:FmRadioActivity";

    /**
     * The only message the handler acts on; requestUpdateUi drops any pending copy before sending,
     * so a burst of callbacks leads to a single redraw.
     */
    private static final int MSG_UPDATE_UI = 1;

    /**
     * Null until onServiceConnected and again after unbindService, which is why code outside the
     * listener callbacks checks it before use.
     */
    private FmLocalService mService;
    /**
     * True only between a successful bind and the next unbind, so unbinding never runs twice for
     * one bind.
     */
    private boolean mBound;
    /**
     * Latest RDS text; it is reset to empty after each completed tune or seek so text from the
     * previous station is not shown on the new one.
     */
    private String mRadioText = "";

    private ImageButton mBtnPower;
    private ImageButton mBtnSeekB;
    private ImageButton mBtnSeekF;
    private ImageButton mBtnTuneF;
    private ImageButton mBtnTuneB;
    private ImageButton mBtnList;
    private ImageTextView mImgFreq;
    private ImageButton mBtnOutMode;
    private ImageView mImgSleep;
    private Chronometer mRecordTimer;
    private View mFmScreen;
    private TextView mTxtLabel;
    private TextView mTxtRadio;

    /**
     * Built lazily and reused; set back to null when dismissed or when its exit button runs.
     */
    private AlertDialog mDonotSupportDialog;
    private HapticFeedbackUtil mHapticFeedbackUtil;

    /**
     * Its privacy-mode check is used only to hide the start-recording menu item.
     */
    private ChooseLockSettingsHelper mLockSettings;

    /**
     * Whether the user has allowed the online radio to use the network.
     */
    public static boolean isCanNetWork(Context context) {
        // The consent dialog's positive button stores false under this key, so a false value means
        // the user agreed and this returns true.
        return !PreferenceCache.getPrefAsBoolean(context, PreferenceCache.PREF_ENABLE_CTA_ALERT_DIALOG);
    }

    /**
     * Asks to allow the network. The positive button records the consent, then calls onAllow.
     */
    public static void showCTADialog(Activity activity, DialogInterface.OnClickListener onDeny,
            final DialogInterface.OnClickListener onAllow, DialogInterface.OnCancelListener onCancel) {
        // Only the application context is captured, and the positive-button handler uses it to
        // store consent.
        final Context context = activity.getApplicationContext();
        // Deny and cancel listeners are passed through unchanged and store nothing, so the dialog
        // appears again next time.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.fm_cta_title)
                .setMessage(R.string.fm_cta_message)
                .setNegativeButton(android.R.string.cancel, onDeny)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Consent is stored before onAllow runs, so code in onAllow already sees
                        // isCanNetWork return true.
                        PreferenceCache.setPrefAsBoolean(context,
                                PreferenceCache.PREF_ENABLE_CTA_ALERT_DIALOG, false);
                        // the online radio's network gate, which the app sets from the consent at start
                        NetworkUtil.setNetworkAllow(context, true);
                        onAllow.onClick(dialog, which);
                    }
                })
                .setOnCancelListener(onCancel)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust audio stream 10 while this activity is in front.
        setVolumeControlStream(10);
        setContentView(R.layout.fmradio);
        // The bind result arrives later in onServiceConnected; until then mService is null and
        // most controls do nothing.
        bindService();
        mHapticFeedbackUtil = new HapticFeedbackUtil(this, true);
        mLockSettings = new ChooseLockSettingsHelper(this);
        // Must follow setContentView, because initUI looks up views in that layout.
        initUI();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Defaulting to the saved frequency means an intent without the extra retunes or powers on
        // at the last station.
        int freq = intent.getIntExtra(EXTRA_KEY_TUNE_FREQ,
                StationItemHelper.getCurrentFrequency(this));
        Log.i(TAG, "onNewIntent() freq = " + freq);
        // With no service bound the request is dropped; onFmServiceReady later uses the saved
        // frequency instead.
        if (mService != null) {
            if (mService.isFmOn()) {
                mService.tuneFm(freq);
            } else {
                // Saving first keeps the stored frequency in step with the one passed to turnFmOn.
                StationItemHelper.setCurrentFrequency(this, freq);
                mService.turnFmOn(freq);
            }
        }
        super.onNewIntent(intent);
    }

    private void initUI() {
        mBtnPower = (ImageButton) findViewById(R.id.btn_power);
        mBtnSeekF = (ImageButton) findViewById(R.id.btn_seekforward);
        mBtnSeekB = (ImageButton) findViewById(R.id.btn_seekback);
        mBtnTuneF = (ImageButton) findViewById(R.id.btn_forward);
        mBtnTuneB = (ImageButton) findViewById(R.id.btn_back);
        mBtnList = (ImageButton) findViewById(R.id.btn_stations_list);
        mImgFreq = (ImageTextView) findViewById(R.id.img_frequency);
        mBtnOutMode = (ImageButton) findViewById(R.id.btn_output_mode);
        mImgSleep = (ImageView) findViewById(R.id.img_sleep_mode);
        mRecordTimer = (Chronometer) findViewById(R.id.tv_recording_status);
        mFmScreen = findViewById(R.id.fm_screen);
        mTxtRadio = (TextView) findViewById(R.id.radio_text_tv);
        mTxtLabel = (TextView) findViewById(R.id.tv_station_name);

        // Eight controls share this activity as click handler; the record timer, sleep icon and
        // text views only display state.
        mBtnPower.setOnClickListener(this);
        mBtnSeekF.setOnClickListener(this);
        mBtnSeekB.setOnClickListener(this);
        mBtnTuneF.setOnClickListener(this);
        mBtnTuneB.setOnClickListener(this);
        mBtnList.setOnClickListener(this);
        mImgFreq.setOnClickListener(this);
        mBtnOutMode.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
        // Redraws from the current state; with no service bound this hides the FM screen.
        requestUpdateUi();
        // Rebinds when the service still exists but this activity lost its connection, for example
        // after onServiceClean dropped it.
        if (mService == null && FmLocalService.isInstantiated()) {
            bindService();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        // Unregister before unbinding, because unbindService clears mService.
        if (mService != null) {
            mService.unregisterFmStateListener(this);
        }
        unbindService();
    }

    @Override
    public void onClick(View v) {
        // Power and station list work without a service: power retries the bind and the list opens
        // its own activity. Every other control needs mService.
        if (mService == null && v.getId() != R.id.btn_power &&
                v.getId() != R.id.btn_stations_list) {
            Log.e(TAG, "FmService not ready");
            return;
        }
        switch (v.getId()) {
            case R.id.btn_power:
                if (mService == null) {
                    bindService();
                } else {
                    mHapticFeedbackUtil.performHapticFeedback(1,
                            false);
                    // Power toggles the radio; turning it on uses the saved frequency.
                    if (mService.isFmOn()) {
                        mService.turnFmOff();
                    } else {
                        int freq = StationItemHelper.getCurrentFrequency(this);
                        mService.turnFmOn(freq);
                    }
                }
                break;

            case R.id.btn_seekback:
                mHapticFeedbackUtil.performHapticFeedback(1,
                        false);
                // Seeking runs only while FM is on; the seek-back button passes false and
                // seek-forward passes true.
                if (mService.isFmOn())
                    mService.seekFm(false);
                break;

            case R.id.btn_seekforward:
                mHapticFeedbackUtil.performHapticFeedback(1,
                        false);
                if (mService.isFmOn())
                    mService.seekFm(true);
                break;

            case R.id.btn_back: {
                mHapticFeedbackUtil.performHapticFeedback(2,
                        false);
                // Stepping down from the band's lowest frequency gives an invalid value, so tuning
                // wraps to getMaxFrequency.
                int freq = mService.getCurrentFrequency() - Utils.getFrequencyStep();
                if (!Utils.isValidFrequency(freq)) {
                    freq = Utils.getMaxFrequency();
                }
                // The target is computed even when FM is off, but tuning happens only while it is
                // on.
                if (mService.isFmOn())
                    mService.tuneFm(freq);
                break;
            }
            case R.id.btn_forward: {
                mHapticFeedbackUtil.performHapticFeedback(2,
                        false);
                // Mirrors the back button: stepping up past the top of the band wraps to
                // getMinFrequency.
                int freq = mService.getCurrentFrequency() + Utils.getFrequencyStep();
                if (!Utils.isValidFrequency(freq)) {
                    freq = Utils.getMinFrequency();
                }
                if (mService.isFmOn())
                    mService.tuneFm(freq);
                break;
            }
            case R.id.btn_stations_list: {
                mHapticFeedbackUtil.performHapticFeedback(1,
                        false);
                Intent intent = new Intent(this, FmStationListActivity.class);
                startActivity(intent);
                break;
            }

            // No haptic feedback here; the picker itself opens only while FM is on.
            case R.id.img_frequency:
                showFrequencyPickerDlg();
                break;
            case R.id.btn_output_mode: {
                mHapticFeedbackUtil.performHapticFeedback(1,
                        false);
                toggleFmOutmode();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.fm_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;
        // Returning false keeps the menu from showing while there is no service or FM is off.
        if (mService == null || !mService.isFmOn()) {
            result = false;
        } else {
            // Exactly one of the sleep and cancel-sleep items is visible, depending on whether a
            // delayed stop is pending.
            if (mService.isInSleepMode()) {
                menu.findItem(R.id.menu_sleep).setVisible(false);
                menu.findItem(R.id.menu_sleep_cancel).setVisible(true);
            } else {
                menu.findItem(R.id.menu_sleep).setVisible(true);
                menu.findItem(R.id.menu_sleep_cancel).setVisible(false);
            }
            // When Build.IS_MIONE is true, all three recording items are hidden. Otherwise start
            // or stop is shown according to the recording state.
            if (Build.IS_MIONE) {
                menu.findItem(R.id.menu_record_start).setVisible(false);
                menu.findItem(R.id.menu_record_stop).setVisible(false);
                menu.findItem(R.id.menu_record_list).setVisible(false);
            } else {
                if (mService.isRecording()) {
                    menu.findItem(R.id.menu_record_start).setVisible(false);
                    menu.findItem(R.id.menu_record_stop).setVisible(true);
                } else {
                    menu.findItem(R.id.menu_record_start).setVisible(true);
                    menu.findItem(R.id.menu_record_stop).setVisible(false);
                }
            }
            final int freq = mService.getCurrentFrequency();
            final StationItem item = StationItemHelper.getStationItemByFreq(this, freq);
            final MenuItem saveMenu = menu.findItem(R.id.menu_save_station);
            // The save item is hidden for a station already marked favorite. It is titled for
            // presets when the station is stored but not favorite, and titled for the list when
            // the frequency is unknown.
            if (item != null && item.favorite) {
                saveMenu.setVisible(false);
            } else {
                if (item != null) {
                    saveMenu.setTitle(R.string.menu_save_station_presets);
                    saveMenu.setVisible(true);
                } else {
                    saveMenu.setTitle(R.string.menu_save_station_list);
                    saveMenu.setVisible(true);
                }
            }

            // Applied last so privacy mode overrides the start-recording visibility set above.
            if (mLockSettings.isPrivacyModeEnabled()) {
                menu.findItem(R.id.menu_record_start).setVisible(false);
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_select_station:
                showFrequencyPickerDlg();
                break;
            case R.id.menu_sleep:
                showSleepDlg();
                break;
            case R.id.menu_sleep_cancel:
                if (mService != null) {
                    mService.cancelDelayedStop();
                }
                break;
            case R.id.menu_save_station: {
                if (mService != null) {
                    int freq = mService.getCurrentFrequency();
                    final StationItem stationItem = StationItemHelper.getStationItemByFreq(this,
                            freq);
                    // An unknown frequency gets a new item with a default label, so the edit
                    // dialog always has a station to show.
                    if (stationItem == null) {
                        showStationSaveDialog(new StationItem(freq, getString(R.string.new_frequency)));
                    } else {
                        showStationSaveDialog(stationItem);
                    }
                }
                break;
            }
            case R.id.menu_record_start: {
                if (mService != null)
                    mService.startRecord();
                break;
            }
            case R.id.menu_record_stop: {
                if (mService != null)
                    mService.stopRecord();
                break;
            }
            case R.id.menu_record_list: {
                // Opens any activity that picks from the fmrec scheme, in a fresh task cleared of
                // earlier ones.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("fmrec://"));
                startActivity(intent);
                break;
            }
            case R.id.menu_exit:
                // Exit turns FM off before finishing; onDestroy only unregisters and unbinds and
                // does not turn FM off.
                if (mService != null) {
                    if (mService.isFmOn()) {
                        mService.turnFmOff();
                    }
                }
                finish();
                break;
            default:
                break;
        }
        // Always passes to super so its default handling still runs.
        return super.onOptionsItemSelected(item);
    }

    private void requestUpdateUi() {
        // Removing the pending message first merges repeated requests into one redraw.
        mHandler.removeMessages(MSG_UPDATE_UI);
        mHandler.sendEmptyMessage(MSG_UPDATE_UI);
    }

    /**
     * Everything is read from the service on each call rather than cached, except mRadioText,
     * which only the RDS and tune callbacks set.
     */
    private void updateUi() {
        // When FM is off or unbound, the FM screen is made INVISIBLE rather than GONE, so its
        // layout space stays.
        if (mService != null && mService.isFmOn()) {
            mFmScreen.setVisibility(View.VISIBLE);
            int freq = mService.getCurrentFrequency();
            mImgFreq.setText(Utils.formatFrequency(freq));
            if (mService.isInSleepMode()) {
                mImgSleep.setVisibility(View.VISIBLE);
            } else {
                mImgSleep.setVisibility(View.GONE);
            }
            mTxtRadio.setText(mRadioText);
            // The station label shows only for frequencies stored as stations.
            final StationItem item = StationItemHelper.getStationItemByFreq(this, freq);
            if (item != null) {
                mTxtLabel.setText(item.label);
                mTxtLabel.setVisibility(View.VISIBLE);
            } else {
                mTxtLabel.setVisibility(View.GONE);
            }
            // The base is moved back by the elapsed recording time so a redraw mid-recording shows
            // the total length; for example, 30000 ms of recording sets the base to now minus
            // 30000 and the timer reads 00:30. The timer takes the label's place.
            if (mService.isRecording()) {
                mRecordTimer.setBase(SystemClock.elapsedRealtime() - mService
                        .getRecordingTimeInMillis());
                mRecordTimer.setVisibility(View.VISIBLE);
                mRecordTimer.start();
                mTxtLabel.setVisibility(View.GONE);
            } else {
                mRecordTimer.setVisibility(View.GONE);
            }
        } else {
            mFmScreen.setVisibility(View.INVISIBLE);
        }

        // The output-mode icon follows the audio path even when FM is off; with no service it
        // shows the earpiece icon.
        if (mService != null) {
            int audioPath = mService.getAudioPath();
            // audio path 2 is the loudspeaker
            if (audioPath == 2) {
                mBtnOutMode.setImageResource(R.drawable.lound_speaker_mode);
            } else {
                mBtnOutMode.setImageResource(R.drawable.ear_piece_mode);
            }
        } else {
            mBtnOutMode.setImageResource(R.drawable.ear_piece_mode);
        }
    }

    /**
     * Starting the service before binding keeps it running after this activity unbinds, since a
     * started service is not ended by unbinding.
     */
    private void bindService() {
        Intent service = new Intent(this, FmLocalService.class);
        startService(service);
        // mBound is set only when the bind succeeds, so unbindService is not called for a failed
        // bind.
        if (!bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Could not bind service: " + service);
        } else {
            mBound = true;
        }
    }

    /**
     * The mBound guard lets onDestroy and onServiceClean both call this while unbinding only once.
     */
    private void unbindService() {
        if (mBound) {
            mBound = false;
            unbindService(mServiceConnection);
            Log.d(TAG, "unbindService");
            mService = null;
        }
    }

    /**
     * true builds the dialog once and shows it; false dismisses it and drops the instance so the
     * next show builds a fresh one.
     */
    private void showDonotSupportDialog(boolean show) {
        if (show) {
            if (mDonotSupportDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.msg_do_not_support_fm);
                // Not cancelable, so the only way out is the exit button, which finishes the
                // activity.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.exit_fm,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The null check ensures finish runs only once per dialog
                                // instance.
                                if (mDonotSupportDialog != null) {
                                    mDonotSupportDialog = null;
                                    finish();
                                }
                            }
                        });
                mDonotSupportDialog = builder.create();
            }
            mDonotSupportDialog.show();
        } else if (mDonotSupportDialog != null) {
            mDonotSupportDialog.dismiss();
            mDonotSupportDialog = null;
        }
    }

    private void showStationSaveDialog(StationItem station) {
        StationEditDialog stationDialog = new StationEditDialog(this, false,
                true, station, mStationEditListener);
        stationDialog.show();
    }

    private void showFrequencyPickerDlg() {
        if (mService != null && mService.isFmOn()) {
            // The picker is bounded by the band's maximum and minimum and starts on the current
            // frequency.
            AlertDialog d = new FrequencyPickerDialog(this, Utils.getMaxFrequency(),
                    Utils.getMinFrequency(), mService.getCurrentFrequency(),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Service and power are checked again because either may change
                                // while the dialog is open.
                                if (mService != null && mService.isFmOn()) {
                                    int freq = ((FrequencyPickerDialog) dialog).getFrequency();
                                    mService.tuneFm(freq);
                                }
                            }
                        }
                    });
            d.show();
        }
    }

    private void showSleepDlg() {
        if (mService != null && mService.isFmOn()) {
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
            dlgBuilder.setTitle(R.string.dialog_sleep_title);
            // The display array and the seconds array are indexed in parallel: the picked index
            // selects the label for the toast and the duration to apply.
            final String[] itemEntries = getResources().getStringArray(
                    R.array.sleep_duration_values);
            dlgBuilder.setItems(itemEntries, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    final String[] items = getResources().getStringArray(
                            R.array.sleep_duration_values_seconds);
                    if (item >= 0 && item <= items.length) {
                        if (mService != null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.toast_sleep_mode, itemEntries[item]),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            // Seconds are converted to milliseconds; an entry of 1800 gives
                            // 1800000 ms for the delayed stop.
                            long milliseconds = Long.parseLong(items[item]) * 1000;
                            mService.setDelayedStop(milliseconds);
                        }
                    }
                }
            });
            AlertDialog dlg = dlgBuilder.create();
            dlg.show();
        }
    }

    private void toggleFmOutmode() {
        if (mService != null) {
            // switch between audio path 1 (earphone) and 2 (loudspeaker)
            final boolean currentEarphone = mService.getAudioPath()
                    == 1;
            mService.setAudioPath(currentEarphone ?
                    2 : 1);
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected()");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "FmLocalService connected: " + service);
            // The binder is the service's in-process LocalBinder, so the cast yields the service
            // object directly.
            mService = ((FmLocalService.LocalBinder) service).getService();
            // Registering before initFmService lets this activity receive callbacks raised while
            // the service initializes.
            mService.registerFmStateListener(FmRadioActivity.this);
            mService.initFmService();
            requestUpdateUi();
        }
    };

    @Override
    public void onFmServiceReady() {
        int freq = StationItemHelper.getCurrentFrequency(this);
        Log.d(TAG, "onFmServiceReady freq: " + freq);
        if (!mService.isFmOn()) {
            mService.turnFmOn(freq);
        } else {
            mService.tuneFm(freq);
        }
        requestUpdateUi();
    }

    @Override
    public void onFmServiceDestroyed() {

    }

    @Override
    public void onFmTurnedOn() {
        requestUpdateUi();
    }

    @Override
    public void onFmTurnedOff() {
        requestUpdateUi();
    }

    @Override
    public void onFmServiceError(int errCode, int what) {
        // Every error triggers a refresh; only code 4 also shows the blocking dialog.
        requestUpdateUi();
        switch (errCode) {
            // FM is not supported on this device
            case 4:
                showDonotSupportDialog(true);
                break;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so updateUi runs there even
     * when a callback comes from another thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_UI:
                    updateUi();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onFmTuneCompleted(int frequency) {
        Log.d(TAG, "onFmTuneCompleted(" + frequency + ")");
        if (Utils.isValidFrequency(frequency)) {
            StationItemHelper.setCurrentFrequency(this, frequency);
            mRadioText = "";
            requestUpdateUi();
        }
    }

    @Override
    public void onFmSeekCompleted(int frequency) {
        Log.d(TAG, "onFmSeekCompleted(" + frequency + ")");
        if (Utils.isValidFrequency(frequency)) {
            StationItemHelper.setCurrentFrequency(this, frequency);
            mRadioText = "";
            requestUpdateUi();
        }
    }

    @Override
    public void onFmAudioPathChanged(int audiopath) {
        requestUpdateUi();
    }

    @Override
    public void onFmRdsChanged(String rds) {
        Log.i(TAG, "onFmRdsChanged(" + rds + ")");
        // Accepts only empty or printable ASCII text; anything else keeps the previous radio text
        // and skips the redraw.
        if (TextUtils.isPrintableAsciiOnly(rds) || TextUtils.isEmpty(rds)) {
            mRadioText = rds;
            requestUpdateUi();
        }
    }

    @Override
    public void onFmSleepModeChange(boolean inSleepMode) {
        requestUpdateUi();
    }

    @Override
    public void onFmRecordStarted(String path) {
        requestUpdateUi();
    }

    @Override
    public void onFmRecordError(int errCode, int what) {
        requestUpdateUi();
    }

    @Override
    public void onFmRecordStop(String path) {
        requestUpdateUi();
    }

    @Override
    public void onHeadsetStateChanged(boolean headset) {
        Log.d(TAG, "headsetstatechanged headset = " + headset);
        if (!headset) {
            Toast.makeText(this, R.string.msg_noantenna_message, Toast.LENGTH_SHORT).show();
        }
        requestUpdateUi();
    }

    @Override
    public void onServiceClean() {
        Log.w(TAG, "onServiceClean");
        if (mService != null) {
            mService.unregisterFmStateListener(this);
        }
        unbindService();
        mService = null;
    }

    /**
     * After a save, stores or updates the station and says by toast whether it went to presets
     * (favorite) or to the plain list.
     */
    private StationEditDialog.EditStationListener mStationEditListener = new StationEditDialog.EditStationListener() {

        @Override
        public void onStationChanged(int newFreq, String newLabel, boolean favor) {
            StationItemHelper.addOrUpdateSingleStation(FmRadioActivity.this,
                    newFreq, newLabel, favor);
            Toast.makeText(FmRadioActivity.this,
                    favor ? R.string.toast_added_to_presets : R.string.toast_added_to_list,
                    Toast.LENGTH_SHORT).show();
            requestUpdateUi();
        }

    };
}
