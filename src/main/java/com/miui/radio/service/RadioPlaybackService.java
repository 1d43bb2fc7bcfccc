/*
 * Runs radio playback as an Android service. A now-playing queue of global ids is kept in shared
 * preferences, and its current entry is opened into an AudioPlayer: a local proxy player, or a
 * MilinkPlayer when a remote device is set, each wrapped in AsyncAudioPlayer. Play, pause, next
 * and previous come in through binder calls, broadcast commands and media buttons. Each state
 * change is broadcast with a snapshot of track, position and buffering, mirrored to the
 * lock-screen RemoteControlClient, and saved back to preferences, while per-program progress goes
 * to the RadioStore provider so a program can resume. Main-looper handlers, given the service
 * itself as mLock, schedule track-end handling, wakelock release, idle shutdown and the
 * live-channel program switch.
 */
package com.miui.radio.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.miui.fmradio.R;
import com.miui.radio.content.RadioStore;
import com.miui.radio.data.CompleteData;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.BitmapHelper;
import com.miui.radio.utils.GlobalIds;
import com.miui.radio.utils.PreferenceCache;
import com.miui.radio.utils.QTHost;
import com.miui.radio.utils.RadioMediaButtonIntentReceiver;
import com.miui.radio.utils.RadioUtil;
import com.miui.radio.utils.StatManager;
import com.miui.radio.utils.StorageUtil;
import com.miui.radio.utils.UIHelper;
import com.miui.radio.utils.volley.VolleyHelper;
import com.xiaomi.music.asyncplayer.AsyncAudioPlayer;
import com.xiaomi.music.asyncplayer.AudioPlayer;
import com.xiaomi.music.asyncplayer.RemoteProxyPlayer;
import com.xiaomi.music.milink.DeviceController;
import com.xiaomi.music.milink.MilinkPlayer;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.SafeHandler;
import com.xiaomi.music.volleywrapper.toolbox.DataContainer;
import com.xiaomi.music.volleywrapper.toolbox.ImageBuilder;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public final class RadioPlaybackService extends Service implements MilinkPlayer.MilinkMusicService {
    /**
     * Notification id passed to startForeground each time play actually starts.
     */
    static final int PLAYBACKSERVICE_STATUS = 1;
    static final String TAG="RadioPlaybackService";

    private static final String CHANNELTYPE = "channelType";

    /**
     * mPlayerHandler message: if playback was intended it skips to the next entry, otherwise it
     * reopens the current one.
     */
    private static final int SERVER_DIED = 3;
    /**
     * Posted by mCompletionListener; while one is pending, the delayed stop handler and onUnbind
     * treat the service as busy.
     */
    private static final int TRACK_ENDED = 1;
    /**
     * Milliseconds the delayed stop handler waits before checking whether the service may stop.
     */
    private static final int IDLE_DELAY = 60 * 1000;
    /**
     * Values for msg.what on mDelayedStopHandler: IDLE_BACKGROUND only stops the service, while
     * IDLE_KILL_PROCESS (sent by quit) also kills the process.
     */
    private static final int IDLE_BACKGROUND = 1;
    private static final int IDLE_KILL_PROCESS = 2;

    //reserve 5s for broadcast handle
    private static final int KILL_PROCESS_DELAY = 5 * 1000;

    //release wakelock handle.
    private static final int RELEASE_WAKELOCK = 2;
    /**
     * A wakelock release is deferred by 5 s, so a play within that window removes the pending
     * RELEASE_WAKELOCK and keeps the lock held.
     */
    private static final int RELEASE_WAKELOCK_DELAY = 5 * 1000;

    private static final int CODE_LOCAL = 0;
    /**
     * Results of getDataCode: an unmetered network gives WIFI_ALLOW; a metered one gives DISALLOW
     * only when both metered preference flags are true, and METERED_ALLOW otherwise, which makes
     * play show a toast.
     */
    private static final int CODE_ONLINE_WIFI_ALLOW = 1;
    private static final int CODE_ONLINE_METERED_ALLOW = 2;
    private static final int CODE_ONLINE_DISALLOW = 3;

    /**
     * Port handed to the proxy player configuration in newAudioPlayer.
     */
    private static final int RADIO_PORT = 20105;

    /**
     * Binder returned from onBind; it is the only interface bound clients get.
     */
    private final ServiceStub mStub = new ServiceStub(this);

    /**
     * Replaced wholesale by setConnectedDevice, so every new instance must have all listeners
     * attached again, as onCreate and setConnectedDevice both do.
     */
    private AudioPlayer mPlayer;
    private PlayerListener mPlayerListener;
    /**
     * The service itself is the monitor, so the SafeHandlers and AsyncAudioPlayer are given the
     * same lock that the synchronized methods hold.
     */
    private final Object mLock = this;
    /**
     * Incremented before every metachanged broadcast and sent as update_version, so receivers can
     * order snapshots.
     */
    private int mUpdateVersion = 0;
    private final NowplayingQueue mQueue = new NowplayingQueue(0);
    /**
     * Set by openCurrent and reset to the shared EMPTY instance by stop; open compares against
     * EMPTY by reference to decide whether there is progress to save.
     */
    private NowplayingTrack mTrack = NowplayingTrack.EMPTY;
    private RemoteControlClient mRemoteControlClient;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    /**
     * False while a remote device player is active, which stops onPlayStateChanged from acquiring
     * or keeping the wakelock.
     */
    private boolean mWakeLockNeeded = true;

    /**
     * What isPlaying reports; it becomes true in play even while the source is still buffering.
     */
    private boolean mIsSupposedToBePlaying = false;
    /**
     * True only after mPlayer.start has run, so pause calls mPlayer.pause only when the player
     * really started.
     */
    private boolean mActualPlaying = false;
    /**
     * Cleared by open(String) and set by play just before prepare, so prepare runs once per data
     * source; seek reaches the player only while it is true.
     */
    private boolean mPrepared = false;
    private final BackForwardPolicy mBackForwardPolicy = new BackForwardPolicy();
    private String mConnectedDevice = null;
    private boolean mConnectCompleted = false;
    /**
     * Latest startId from onStartCommand, passed to stopSelf; it stays -1 if the service was only
     * bound.
     */
    private int mServiceStartId = -1;
    /**
     * True while a client is bound; it blocks the delayed stop.
     */
    private boolean mServiceInUse = false;
    private AutoPauseManager mAutoPauseManager;
    private SleepModeManager mSleepManager;
    private String mQueueName;
    private String mChannelType;
    /**
     * Title reported for live channels; the refresh runnable replaces it with mTrackNameTemp, the
     * next program's name read by getRefreshTime.
     */
    private String mTrackName = null;
    private String mTrackNameTemp = null;
    /**
     * Queue id for which mPlayStatus.lastPlayTime holds a pending position; position() reports
     * that value only while this id matches the queue head.
     */
    private String mSeekGlobalId = null;
    private String mChannelLastPlayed = null;

    // cache for live streaming channel
    private String mLiveGlobalIdNext = null;
    /**
     * isProgramPlayed flag and lastPlayTime in milliseconds for the current program, loaded from
     * the provider or set by seek.
     */
    private PlayStatus mPlayStatus = new PlayStatus(0, 0);

    /**
     * Remembered by showNetworkDisallowAlert so a later alert for the same id can restore the
     * earlier error's position; clearError resets both fields.
     */
    private String mLastErrorId;
    private AudioPlayer.ErrorInfo mLastErrorInfo;

    /**
     * Receives the command actions registered in onCreate and routes them through the same
     * handleIntent as onStartCommand.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                handleIntent(intent);
            }
        }
    };
    private final BroadcastReceiver mQuitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The pause broadcast sent here matches commandFilter, so mIntentReceiver performs the
            // pause; the timer is then reset to 0 minutes.
            if ("com.miui.radio.SLEEP_MODE_FIRE".equals(action)) {
                MusicLog.d(TAG, "pause by SleepModeManager");
                Intent cmdIntent = new Intent("com.miui.radio.musicservicecommand.pause");
                cmdIntent.putExtra("command", "pause");
                context.sendBroadcast(cmdIntent);
                mSleepManager.setTimeInMinutes(0L);
            }
        }
    };

    /**
     * On a change to a metered network, a live channel that is playing is paused and the metered
     * alert is shown; in every other case only the prefetched next source is dropped.
     */
    private final BroadcastReceiver mNetChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                    && NetworkUtil.isActiveNetworkMetered(getApplicationContext())) {
                if (isLiveChannel() && isPlaying()) {
                    pause();
                    showNetworkDisallowAlert(mTrack.mRadioId, null);
                } else {
                    mPlayer.abandonNext();
                }
            }
        }
    };

    // stops the service once it has stayed idle
    private final SafeHandler mDelayedStopHandler = new SafeHandler(mLock, Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any one of these blocks the stop: playback intended, auto-pause in effect, a bound
            // client, or a pending track end. The queue is saved in full first, and
            // stopSelf(startId) is ignored by the system if a newer start request has arrived.
            if (!isPlaying() && !mAutoPauseManager.isEffect() && !mServiceInUse
                    && !mPlayerHandler.hasMessages(TRACK_ENDED)) {
                saveQueue(true);
                stopSelf(mServiceStartId);
                // Only quit sends IDLE_KILL_PROCESS, after a 5 s delay so the kill_process
                // broadcast can be handled first.
                if (msg.what == IDLE_KILL_PROCESS) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }
    };

    /**
     * Plain main-looper Handler without the service lock; postApplyMetadataEditor uses it to load
     * cover art after notifyChange returns.
     */
    final Handler mRawHandler = new Handler(Looper.getMainLooper());

    final SafeHandler mPlayerHandler = new SafeHandler(mLock, Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            MusicLog.d(TAG, "mMediaplayerHandler.handleMessage " + msg.what);
            switch (msg.what) {
                case TRACK_ENDED: {
                    // peekNext(false) only previews the following id. Example: queue [A, A]
                    // finishing the first A gives currentId == nextId, so the queue advances and A
                    // replays from 0.
                    String currentId = mQueue.peek();
                    String nextId = mQueue.peekNext(false);
                    // the same program is queued again, so replay it from the start
                    if (GlobalIds.isValid(nextId) && GlobalIds.equals(currentId, nextId)) {
                        mQueue.next(false);
                        accumulateCurrent();
                        seek(0);
                        play();
                        break;
                    }
                    // Records the finished program as played with position 0, so opening it later
                    // starts from the beginning rather than at the end.
                    setPlayStatus(1, 0);
                    next(false);
                    break;
                }
                case RELEASE_WAKELOCK:
                    if (mWakeLock.isHeld()) {
                        MusicLog.d(TAG, "wakelock is released.");
                        mWakeLock.release();
                    }
                    break;
                case SERVER_DIED:
                    // Unprepared data is reopened instead of skipped when the user had not asked
                    // to play.
                    if (mIsSupposedToBePlaying) {
                        next(true);
                    } else {
                        openCurrent();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private final AudioPlayer.OnCompletedListener mCompletionListener = new AudioPlayer.OnCompletedListener() {
        @Override
        public void onCompleted(String id) {
            position();
            duration();
            // Posting hands track-end work to mPlayerHandler on the main looper instead of running
            // it inside the player callback.
            mPlayerHandler.sendEmptyMessage(TRACK_ENDED);
        }
    };

    /**
     * Holds only mLiveProgramRefreshHandlerRun; onPlayStateChanged(false, …) removes it and
     * refreshLiveProgramIndicator replaces it.
     */
    private final SafeHandler mLiveProgramRefreshHandler = new SafeHandler(mLock, Looper.getMainLooper());

    // switches the live channel indicator to the next program when it starts
    private Runnable mLiveProgramRefreshHandlerRun = new Runnable() {
        @Override
        public void run() {
            // When the scheduled start time arrives, the live channel takes the queued program's
            // name and id and broadcasts them, then getRefreshTime and refreshLiveProgramIndicator
            // schedule the next switch.
            mTrackName = mTrackNameTemp;
            mTrack.mRadioId = mLiveGlobalIdNext;
            notifyMetaChange("meta_changed_track");
            String refreshTimeNew = getRefreshTime();
            refreshLiveProgramIndicator(refreshTimeNew);
        }
    };

    @Override
    public synchronized void onCreate() {
        super.onCreate();
	// Sets the temporary metered-disallow flag to true at each service creation, so getDataCode
	// again honours the metered_network_disallow_listen preference.
	PreferenceCache.setPrefAsBoolean(this, "metered_network_disallow_temp", true);
        mSleepManager = new SleepModeManager(getApplicationContext());

        MediaButtonRegister.registerMediaButtonReceiver(this);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName rec = new ComponentName(getPackageName(), RadioMediaButtonIntentReceiver.class.getName());
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
        i.setComponent(rec);
        // Media-button broadcast aimed at RadioMediaButtonIntentReceiver; the RemoteControlClient
        // fires it for lock-screen transport keys.
        final PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
        mRemoteControlClient = new RemoteControlClient(pi);
        audioManager.registerRemoteControlClient(mRemoteControlClient);
        final int flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
        mRemoteControlClient.setTransportControlFlags(flags);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Not reference-counted: a single release frees it however many acquires happened, and
        // every caller checks isHeld first.
        mWakeLock.setReferenceCounted(false);

        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        mWifiLock = wm.createWifiLock(getClass().getName());
        mWifiLock.setReferenceCounted(false);
        // The wifi lock is held for the whole service lifetime and released only in onDestroy.
        mWifiLock.acquire();

        mAutoPauseManager = new AutoPauseManager(this, this, mLock);
        mAutoPauseManager.register();

        mPlayerListener = new PlayerListener(this);

        // The player and its listeners must exist before reloadQueue below, because openCurrent
        // sets its data source.
        mPlayer = newAudioPlayer();

        mPlayer.setOnErrorListener(mPlayerListener);
        mPlayer.setOnBlockChangedListener(mPlayerListener);
        mPlayer.setOnPreparedListener(mPlayerListener);
        mPlayer.setOnSeekedListener(mPlayerListener);
        mPlayer.setOnCompletedListener(mCompletionListener);

        // Initialize the intent filter and each action
        final IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.miui.radio.musicservicecommand");
        commandFilter.addAction("com.miui.player.musicservicecommand.togglepause");
        commandFilter.addAction("com.miui.radio.musicservicecommand.pause");
        commandFilter.addAction("com.miui.player.musicservicecommand.next");
        commandFilter.addAction("com.miui.player.musicservicecommand.previous");
        commandFilter.addAction("com.miui.radio.musicservicecommand.update_meta");
        commandFilter.addAction("com.miui.radio.updateshake");
        commandFilter.addAction("com.miui.radio.musicservicecommand.quit");
        commandFilter.addAction("com.miui.player.seek");
        commandFilter.addAction("com.miui.player.requestprogress");
        commandFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        commandFilter.addAction("com.miui.radio.open_song_list");
        commandFilter.addAction("com.miui.radio.open_audio_list");
        // Both a "command" extra and the action name can select a command, since handleIntent
        // checks either.
        registerReceiver(mIntentReceiver, commandFilter);

        IntentFilter quitfilter = new IntentFilter();
        quitfilter.addAction("com.miui.radio.SLEEP_MODE_FIRE");
        registerReceiver(mQuitReceiver, quitfilter);
        IntentFilter netfilter = new IntentFilter();

        netfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetChangeReceiver, netfilter);

        // If the service was idle, but got killed before it stopped itself, the
        // system will relaunch it. Make sure it gets stopped again in that case.
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);

        StatManager.postUserStartAsync();
        // Restores the saved queue and opens its current entry with openOnCreate true, so a saved
        // quit position can be restored; QTHost and statistics start afterwards.
        reloadQueue();
        QTHost.init();
        StatManager.statActive(false);
    }

    /**
     * Runs only when the player has no source yet. An empty saved queue leaves the player
     * untouched; otherwise the channel type and queue name are restored, when stored, before the
     * current entry is opened.
     */
    private void reloadQueue() {
        if (!mPlayer.hasDataSource()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            mQueue.read(sp);
            if (mQueue.size() > 0) {
                if (sp.contains(CHANNELTYPE)) {
                    mChannelType = sp.getString(CHANNELTYPE, "VirtualChannel");
                }
                if (sp.contains("name")) {
                    mQueueName = sp.getString("name", null);
                }
                if (!mPlayer.hasDataSource()) {
                    openCurrent(true);
                }
            }
        }
    }

    @Override
    public synchronized void onDestroy() {
        // Pending stop and track-end messages are dropped first, so none of them runs against the
        // player released below.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mPlayerHandler.removeCallbacksAndMessages(null);
        // Remove the lock screen controls
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterRemoteControlClient(mRemoteControlClient);
        MediaButtonRegister.unregisterMediaButtonReceiver(this);

        unregisterReceiver(mIntentReceiver);
        unregisterReceiver(mQuitReceiver);
        unregisterReceiver(mNetChangeReceiver);
        mAutoPauseManager.unregister();

        // The player is released before the locks, so nothing plays without them.
        mPlayer.release();
        mActualPlaying = false;
        mWifiLock.release();
        if (mWakeLock.isHeld()) {
            MusicLog.d(TAG, " wakelock release  " + System.currentTimeMillis());
            mWakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public synchronized IBinder onBind(Intent intent) {
        // A bind cancels any pending idle stop; onUnbind reschedules one.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;
        return mStub;
    }

    @Override
    public synchronized void onRebind(Intent intent) {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;
        super.onRebind(intent);
    }

    @Override
    public synchronized boolean onUnbind(Intent intent) {
        mServiceInUse = false;
        // Saves the full queue when the last client leaves, so a later stop or kill keeps it.
        saveQueue(true);

        if (!isPlaying() && !mAutoPauseManager.isEffect()) {
            // stop right away when nothing is queued, otherwise after the idle delay
            if (mQueue.size() > 0 || mPlayerHandler.hasMessages(TRACK_ENDED)) {
                Message msg = mDelayedStopHandler.obtainMessage();
                mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
            } else {
                stopSelf(mServiceStartId);
            }
        }
        // Returning true makes the system call onRebind on the next bind, which cancels the idle
        // stop again.
        return true;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Kept for stopSelf, which stops the service only if no newer start has arrived.
        mServiceStartId = startId;
        if (intent != null) {
            handleIntent(intent);
        }
        // Every start command restarts the 60 s idle timer; the handler itself still refuses to
        // stop while playing or bound.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // just to deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Chooses by the action or the "command" extra, and the first matching branch wins. Example:
     * action togglepause with command "pause" is handled as a toggle, because that branch comes
     * before the pause branch.
     */
    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        final String cmd = intent.getStringExtra("command");
        MusicLog.d(TAG, "handleIntent=" + action + "cmd=" + cmd);
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // Fade mode 1 is set before pausing for noisy audio, as play also does before start.
            mPlayer.setVolumeFadeMode(1);
            pause();
        } else if ("next".equals(cmd) || "com.miui.player.musicservicecommand.next".equals(action)) {
            next(true);
        } else if ("previous".equals(cmd) || "com.miui.player.musicservicecommand.previous".equals(action)) {
            prev();
        } else if ("togglepause".equals(cmd) || "com.miui.player.musicservicecommand.togglepause".equals(action)) {
            if (isPlaying()) {
                pause();
            } else {
                play();
            }
        } else if ("pause".equals(cmd) || "com.miui.radio.musicservicecommand.pause".equals(action)) {
            pause();
        } else if ("play".equals(cmd)) {
            play();
        } else if ("reload".equals(cmd)) {
            reload();
        } else if ("stop".equals(cmd)) {
            // "stop" pauses and rewinds instead of calling stop(), so the data source and mTrack
            // stay loaded.
            pause();
            seek(0);
        } else if ("backword".equals(cmd)) {
            backward();
        } else if ("forward".equals(cmd)) {
            forward();
        } else if ("com.miui.player.togglefavorite".equals(action)) {

        } else if ("com.miui.radio.requestfavorite".equals(action)) {
            notifyChange("com.miui.radio.responsefavorite");
        } else if ("com.miui.player.requeststatus".equals(action)) {
            notifyMetaChange("meta_changed_track");
        } else if ("com.miui.radio.musicservicecommand.update_meta".equals(action)) {
            if ("album".equals(cmd)) {
                notifyMetaChange("meta_changed_album");
            } else if ("track".equals(cmd)) {
                notifyMetaChange("meta_changed_track");
            }
        } else if ("com.miui.radio.musicservicecommand.quit".equals(action)) {
            quit();
        } else if ("com.miui.player.seek".equals(action)) {
            String globalId = intent.getStringExtra("globalId");
            // The seek applies only when the intent names the current track, and only for
            // non-negative positions, since -1 is the default.
            if (TextUtils.equals(globalId, getGlobalId())) {
                long pos = intent.getLongExtra("seek_position", -1L);
                if (pos >= 0) {
                    seek(pos);
                }
            }
        } else if ("com.miui.radio.open_audio_list".equals(action)) {
            // A non-null list replaces the playback with addAction 4 and plays it; the playback
            // page is launched whether or not a list came.
            ArrayList<String> ids = (ArrayList<String>) intent.getSerializableExtra("global_id_array_list");
            if (ids != null) {
                final boolean append = intent.getBooleanExtra("music_meta_append", false);
                int position = intent.getIntExtra("position", 0);
                open(mChannelType, ids.toArray(new String[ids.size()]), position, 4);
                play();
            }
            Intent it = new Intent("com.miui.radio.internal.PLAYBACK_PAGE");
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        }
    }

    public synchronized int getUpdateVersion() {
        return mUpdateVersion;
    }

    public synchronized boolean open(String channelType, String[] files, int position, int addAction) {
        return open(channelType, files, position, addAction, null);
    }

    /**
     * Ids are converted to global ids in place, so the caller's array is changed. addAction 4 or 1
     * restarts playback on the new head; other actions only change the queue. Example: an empty
     * queue with addAction 2 is forced to 4, so the first list always opens.
     */
    private boolean open(String channelType, String[] idlist, int position, int addAction, String qName) {
        if (mQueue.size() == 0 && addAction != 4) {
            addAction = 4;
        }
        int programTypeNum = GlobalIds.convertServerTypeToNum(channelType);
        for (int i = 0; i < idlist.length; i++) {
            idlist[i] = GlobalIds.toGlobalId(idlist[i], programTypeNum);
        }
        if (mQueue.setAudioIds(idlist, position, addAction)) {
            notifyChange("com.miui.player.queuechanged");
            if (addAction == 4 || addAction == 1) {
                // Progress of the previous track is saved in seconds only if a track is open:
                // 95,400 ms becomes 95.
                if (mTrack != NowplayingTrack.EMPTY) {
                    setPlayStatus(1, (int) (position() / 1000));
                }
                // Stops without going idle, dropping any prefetched next source before the new
                // head opens.
                stop(false, true);
                openCurrent();
                return true;
            }
            return true;
        }
        return false;
    }

    public void setQueuePosition(int position) {
        // Nothing happens unless the queue accepts the position; an accepted jump reopens and
        // plays at once.
        if (mQueue.setPosition(position)) {
            stop(false, true);
            openCurrent(false);
            play();
        }
    }

    /**
     * Playback restarts only when the removal changed the queue head, and resumes only if it was
     * playing; a non-positive count from the queue is reported as 0.
     */
    public synchronized int removeTracks(String[] globalIds) {
        boolean playing = isPlaying();
        String nowPlaying = mQueue.peek();
        int removed = mQueue.remove(globalIds);
        if (removed <= 0) {
            removed = 0;
        } else {
            notifyChange("com.miui.player.queuechanged");
            String newCurrent = mQueue.peek();
            if (!GlobalIds.equals(newCurrent, nowPlaying)) {
                stop(true, true);
                openCurrent();
                if (playing) {
                    play();
                }
            }
        }
        return removed;
    }

    public synchronized void moveQueueItem(int from, int to) {
        if (mQueue.move(from, to)) {
            notifyChange("com.miui.player.queuechanged");
        }
    }

    public synchronized String[] getQueue() {
        return mQueue.getQueue();
    }

    public synchronized int getQueuePosition() {
        return mQueue.position();
    }

    public synchronized int getQueueSize() {
        return mQueue.size();
    }

    public synchronized void backward() {
        // BackForwardPolicy supplies the step in milliseconds; seek defers the jump when the
        // source is unprepared.
        seek(position() - mBackForwardPolicy.backward());
    }

    public synchronized void forward() {
        seek(position() + mBackForwardPolicy.forward());
    }

    public synchronized long duration() {
        long duration = mPlayer.getDuration();
        // A player value of 0 or 1 counts as unknown, so the track's stored duration is used
        // instead; e.g. 0 returns mDurationInMs.
        if (duration <= 1) {
            duration = mTrack.mDurationInMs;
        }
        return duration;
    }

    public synchronized long position() {
        // A pending seek wins: while lastPlayTime > 0 and mSeekGlobalId matches the queue head,
        // that stored value is reported instead of the player position.
        if (mPlayStatus.lastPlayTime > 0 && GlobalIds.equals(mSeekGlobalId, mQueue.peek())) {
            return mPlayStatus.lastPlayTime;
        }
        return mPlayer.getPosition();
    }

    public synchronized void seek(long position) {
        // Before the current source is prepared, the position is only recorded with the current
        // queue id, so position() reports it until play clears it after preparing.
        if (mPlayer.hasDataSource() && mPrepared) {
            mPlayer.seekTo((int) position);
        } else {
            mPlayStatus.lastPlayTime = (int) position;
            mSeekGlobalId = mQueue.peek();
        }
    }

    public synchronized float getBufferedPercent() {
        return mPlayer.getBufferedPercent();
    }

    public synchronized long getBufferedPosition() {
        // Product of the player's own duration and getBufferedPercent, truncated to long; it does
        // not use the stored-duration fallback of duration().
        return (long) (mPlayer.getDuration() * mPlayer.getBufferedPercent());
    }

    public synchronized boolean isBlocking() {
        return mPlayer.isBlocked();
    }

    @Override
    public synchronized boolean isPlaying() {
        // Reports intended playback, not whether audio is actually audible (see mActualPlaying).
        return mIsSupposedToBePlaying;
    }

    public synchronized void scanFiles(String[] paths, String[] mimeTypes) {
    }

    public synchronized void updateEqualizerBands(int[] bands) {
    }

    public synchronized int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }

    public synchronized void setConnectedDevice(String device) {
        setConnectedDevice(device, false);
    }

    public synchronized boolean adjustVolume(boolean raise) {
        return mPlayer.adjustVolume(raise);
    }

    public synchronized String getConnectedDevice() {
        return mConnectedDevice;
    }

    synchronized boolean isConnectCompleted() {
        return mConnectCompleted;
    }

    public synchronized void setRepeatMode(int repeatmode) {
        // Saved in the partial form only when the queue reports a change.
        if (mQueue.setRepeatMode(repeatmode)) {
            saveQueue(false);
        }
    }

    public synchronized int getRepeatMode() {
        return mQueue.getRepeatMode();
    }

    public synchronized String getGlobalId() {
        return mTrack.mRadioId;
    }

    public synchronized String getAlbumUrl() {
        return mTrack.mAlbumUrl;
    }

    public synchronized String getChannelId() {
        return mTrack.mChannelId;
    }

    public synchronized void setChannelType(String channelType) {
        mChannelType = channelType;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(CHANNELTYPE, channelType);
        editor.apply();
    }

    public synchronized String getChannelType() {
        // Falls back lazily to the stored preference; the result stays null if none was ever
        // saved.
        if (mChannelType == null) {
            mChannelType = PreferenceManager.getDefaultSharedPreferences(this).getString(CHANNELTYPE, null);
        }
        return mChannelType;
    }

    public synchronized void setLocalFlag(boolean isLocal) {
        PreferenceCache.setPrefAsBoolean(this, "key_is_local", isLocal);
    }

    public synchronized boolean getLocalFlag() {
        return PreferenceCache.getPrefAsBoolean(this, "key_is_local");
    }

    public synchronized String getTrackName() {
        // Live channels report mTrackName, which follows the scheduled program switch, instead of
        // the opened track's name.
        if (isLiveChannel()) {
            return mTrackName;
        }
        return mTrack.mTrackName;
    }

    public synchronized String getChanelName() {
        return mTrack.mChanelName;
    }

    public synchronized String getAbsolutePath() {
        return mTrack.mAbsolutePath;
    }

    public synchronized void next() {
        next(true);
    }

    synchronized void next(boolean force) {
        next(force, false);
    }

    @Override
    public synchronized void next(boolean force, boolean isAutoStopped) {
        String id = mQueue.next(force);
        if (!GlobalIds.isValid(id)) {
            if (TextUtils.equals(id, "end")) {
                pause();
            } else {
                stop(true, true);
            }
            notifyChange("com.miui.player.playbackcomplete");
        } else {
            setPlayStatus(1, (int) (position() / 1000));
            // removeUrl is false here so the player's prefetched next source is kept for the id
            // being opened.
            stop(false, false);
            openCurrent();
            play();
        }
    }

    public boolean isLiveChannel() {
        // Only channel type "Channel" counts as live; a null type is not live.
        return TextUtils.equals(getChannelType(), "Channel");
    }
    @Override
    public synchronized void play() {
        if (!isPlaying()) {
            // Statistics start only on a transition into playing, not on repeated play calls.
            StatManager.onPlayProgramStart(mTrack.mCategroyId, mTrack.mChannelId,
                    GlobalIds.getId(mTrack.mRadioId), mChannelType);
        }
        if (mConnectedDevice != null) {
            DeviceController.instance(getApplicationContext()).connect(2);
        }
	
        PreferenceCache.setPrefAsBoolean(this, "is_oneshot", false);
        if (mPlayer.hasDataSource()) {
			boolean permitPlay = true;
            // Prepares once per data source. For non-live programs the saved position is applied
            // if the program was played before, the pending seek is cleared, and the next id is
            // prefetched only on an unmetered network.
            if (!mPrepared && mTrack.isValid()) {
                MusicLog.d(TAG, "start to prepare, globalId=" + mTrack.mRadioId);
                mPrepared = true;
                mPlayer.prepare();
                if (!isLiveChannel()) {
                    getPlayStatus();
                    if (mPlayStatus.isProgramPlayed != 0) {
                        mPlayer.seekTo(mPlayStatus.lastPlayTime);
                        mPlayStatus.isProgramPlayed = 0;
                    }
                    mPlayStatus.lastPlayTime = 0;
                    mSeekGlobalId = null;
                    String nextId = mQueue.peekNext(false);
                    if (!NetworkUtil.isActiveNetworkMetered(getApplicationContext())) {
                        mPlayer.prepareNext(nextId);
                    }
                }
                // Called with prepare true so the wakelock is taken and a live schedule is set
                // before the stream is ready.
                onPlayStateChanged(true, true);
                int code = getDataCode(mTrack.mRadioId);
                if (code == CODE_ONLINE_METERED_ALLOW) {
                    UIHelper.toastSafe(R.string.metered_play_toast);
                }
            }

            if (permitPlay) {
                // While the listener reports the track buffering, start is deferred: a local
                // player starts once buffering ends, and a remote device player is not told to.
                if (mTrack.isValid() && mPlayerListener.isBuffering(mTrack.mRadioId)) {
                    if (getConnectedDevice() == null) {
                        mPlayerListener.setPlayAfterBuffer(true);
                    }
                    onPlayStateChanged(true, true);
                } else {
                    mPlayer.setVolumeFadeMode(1);
                    mPlayer.start();
                    onPlayStateChanged(true, false);
                    mActualPlaying = true;
                }
                // Reattached because open(String) cleared the completion listener when it set the
                // source.
                mPlayer.setOnCompletedListener(mCompletionListener);
                mAutoPauseManager.onStart();

                // The playstatechanged broadcast goes out only on the transition, so repeated play
                // calls do not rebroadcast.
                if (!mIsSupposedToBePlaying) {
                    mIsSupposedToBePlaying = true;
                    notifyChange("com.miui.player.playstatechanged");
                }
                // keep the service in the foreground while playing
                startForeground(PLAYBACKSERVICE_STATUS, new Notification.Builder(this).getNotification());
            }
        } else {
            MusicLog.d(TAG, "Nothing to play");
        }
    }

    /**
     * Saves, pauses, drops any remote device, broadcasts kill_process, then schedules the stop and
     * process kill 5 s later so the broadcast can be handled.
     */
    public synchronized void quit() {
        saveQueue(true);
        pause();
        setConnectedDevice(null);
        sendBroadcast(new Intent("com.miui.radio.kill_process"));
        gotoIdleState(true, IDLE_KILL_PROCESS, KILL_PROCESS_DELAY);
    }

    public synchronized void stop() {
        stop(true, true);
    }

    /**
     * Resets mTrack to EMPTY, so getters return empty-track values until openCurrent runs;
     * removeUrl also drops the prefetched next source.
     */
    public synchronized void stop(boolean goToIdle, boolean removeUrl) {
        if (isPlaying()) {
            StatManager.onPlayProgramEnd();
        }
        mPlayerListener.stop();
        mPlayer.stop();
        if (removeUrl) {
            mPlayer.abandonNext();
        }
        mTrack = NowplayingTrack.EMPTY;
        gotoIdleState(goToIdle);
        mIsSupposedToBePlaying = false;
        mActualPlaying = false;
        onPlayStateChanged(false, false);
    }

    public synchronized void reload() {
        stop(false, true);
        openCurrent();
        play();
    }

    @Override
    public synchronized void pause() {
        pause(true);
    }

    public synchronized void pause(boolean gotoIdle) {
        pause(gotoIdle, true);
    }

    /**
     * Only a pause while playing ends statistics, saves progress in seconds and broadcasts; the
     * auto-pause manager and state callbacks run in either case.
     */
    public synchronized void pause(boolean gotoIdle, boolean abandonAudioFocus) {
        if (isPlaying()) {
            StatManager.onPlayProgramEnd();

            if (mActualPlaying) {
                mPlayer.pause();
            }
            mIsSupposedToBePlaying = false;
            mPlayerListener.stop();
            setPlayStatus(1, (int) (position() / 1000));
            gotoIdleState(gotoIdle);
            notifyChange("com.miui.player.playstatechanged");
        }
        if (isLiveChannel()) {
            // Live streams lose mPrepared, so the next play prepares the stream again instead of
            // resuming it.
            mPrepared = false;
        }
        mAutoPauseManager.onPause(abandonAudioFocus);
        onPlayStateChanged(false, false);
    }

    private void gotoIdleState(boolean goToIdle) {
        gotoIdleState(goToIdle, IDLE_BACKGROUND, IDLE_DELAY);
    }

    /**
     * Schedules a device disconnect after 300,000 ms, replaces any pending stop message with msgId
     * after delay, and leaves the foreground, removing the notification.
     */
    private void gotoIdleState(boolean goToIdle, int msgId, int delay) {
        DeviceController.instance(getApplicationContext()).disconnect(2, 300000L);
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage(msgId);
        mDelayedStopHandler.sendMessageDelayed(msg, delay);
        stopForeground(true);
    }

    public synchronized void prev() {
        prev(false);
    }

    @Override
    public synchronized void prev(boolean isAutoStopped) {
        String oldId = mQueue.peek();
        String id = mQueue.prev();  //change the position to pos--,set current is Queue.get(pos--)
        if (!isAutoStopped && GlobalIds.equals(oldId, id) && GlobalIds.isValid(oldId)) {
            seek(0);
            play();
        } else if (TextUtils.equals(id, "first")) {
            pause();
            notifyChange("com.miui.radio.first_program");
        } else {
            setPlayStatus(1, (int) (position() / 1000));
            stop(false, true);
            openCurrent();
            play();
        }
    }

    @Override
    public synchronized void setConnectedDevice(String device, boolean forcePause) {
        if (!TextUtils.equals(mConnectedDevice, device)) {
            String oldDevice = mConnectedDevice;
            mConnectedDevice = device;
            mConnectCompleted = false;
            MusicLog.i(TAG, "connect to device, new=" + device + ", old=" + oldDevice);
            boolean wasPlaying = isPlaying();
            long position = position();
            stop(false, true);
            mPlayer.release();

            AudioPlayer newPlayer = null;
            boolean createPlayerSuccess = false;
            if (device != null) {
                final MilinkPlayer milinkPlayer = MilinkPlayer.createPlayer(this, this, device,
                        new RadioPlayStrategy(), (int) position);
                if (milinkPlayer != null) {
                    newPlayer = new AsyncAudioPlayer(mLock, milinkPlayer);
                    createPlayerSuccess = true;
                } else {
                    MusicLog.e(TAG, "create milink player failed");
                }
            }

            if (newPlayer == null) {
                newPlayer = newAudioPlayer();
            }
            // The wakelock is wanted only when no remote player was created, including when
            // creation failed.
            mWakeLockNeeded = !createPlayerSuccess;

            if (createPlayerSuccess) {
                // Auto-pause is unregistered while audio plays on the remote device and registered
                // again for the local player.
                mAutoPauseManager.unregister();
                if (mWakeLock.isHeld()) {
                    MusicLog.d(TAG, "create airkan player success, release wakelock after 5s.");
                    mPlayerHandler.removeMessages(RELEASE_WAKELOCK);
                    mPlayerHandler.sendEmptyMessageDelayed(RELEASE_WAKELOCK, RELEASE_WAKELOCK_DELAY);
                } else {
                    MusicLog.d(TAG, "create airkan player success, wakelock is already released.");
                }
            } else {
                mAutoPauseManager.register();
            }

            mPlayer = newPlayer;

            mPlayer.setOnErrorListener(mPlayerListener);
            mPlayer.setOnBlockChangedListener(mPlayerListener);
            mPlayer.setOnPreparedListener(mPlayerListener);
            mPlayer.setOnSeekedListener(mPlayerListener);
            mPlayer.setOnCompletedListener(mCompletionListener);

            // The new player has no source, so openCurrent must run before play.
            openCurrent(false);
            this.play();
            if (device == null) {
                seek(position);
                this.pause();
                if (wasPlaying) {
                    notifyChange("com.miui.player.playstatechanged");
                }
            } else if (!wasPlaying) {
                notifyChange("com.miui.player.playstatechanged");
            }

            // The device-change broadcast goes out only when returning to local playback.
            if (device == null) {
                Intent intent = new Intent("AIRKAN_CONNECTED_DEVICE_CHANGED");
                intent.putExtra("old_device", oldDevice);
                intent.putExtra("new_device", device);
                intent.setPackage(ApplicationHelper.instance().getContext().getPackageName());
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Builds the local proxy player on RADIO_PORT with a cache of up to 10 entries and 200 MiB
     * under the external temp "mp3" directory, using DuokanPlayer for live streams, and wraps it
     * in AsyncAudioPlayer sharing mLock.
     */
    private AudioPlayer newAudioPlayer() {
        Context app = this.getApplicationContext();
        final RemoteProxyPlayer.PlayerConfig config = new RemoteProxyPlayer.PlayerConfig();
        config.mUploader = StatManager.newStatusUploader();
        config.mStrategy = new RadioPlayStrategy();
        config.mCallback = new RadioProxyServerCallback(app, config.mStrategy);
        config.mPort = RADIO_PORT;
        config.mMaxCacheNum = 10;
        config.mMaxCacheSize = 200 * 1024 * 1024;   //200M = 200 * 1024 * 1024
        config.mCacheDir = new File(StorageUtil.getExternalTemp(), "mp3");
        config.mLivePlayer = new DuokanPlayer();
        AudioPlayer player = new RemoteProxyPlayer(app, config);
        return new AsyncAudioPlayer(mLock, player);
    }

    /**
     * On play it cancels any pending release and takes the wakelock when needed, and for live
     * channels it schedules the program switch and broadcasts the title. On stop it schedules the
     * release in 5 s and cancels the live switch.
     */
    synchronized void onPlayStateChanged(boolean play, boolean prepare) {
        if (play) {
            MediaButtonRegister.registerMediaButtonReceiver(this);
            if (mWakeLockNeeded) {
                mPlayerHandler.removeMessages(RELEASE_WAKELOCK);
            }
            if (!mWakeLock.isHeld() && mWakeLockNeeded) {
                mWakeLock.acquire();
                MusicLog.d(TAG, " wakelock acquire " + System.currentTimeMillis());
            }
            if (isLiveChannel()) {
                String refreshTimeNew = getRefreshTime();
                refreshLiveProgramIndicator(refreshTimeNew);
                notifyMetaChange("meta_changed_track");
            }
        } else {
            if (mWakeLock.isHeld()) {
                mPlayerHandler.removeMessages(RELEASE_WAKELOCK);
                mPlayerHandler.sendEmptyMessageDelayed(RELEASE_WAKELOCK, RELEASE_WAKELOCK_DELAY);
            }
            mLiveProgramRefreshHandler.removeCallbacks(mLiveProgramRefreshHandlerRun);
        }
    }

    @Override
    public synchronized void setDeviceConnectCompleted() {
        if (mConnectedDevice != null) {
            // Completion is recorded only while a device is set; setConnectedDevice clears it on
            // each change.
            mConnectCompleted = true;
        }
    }

    public synchronized void notifyMetaChange(String type) {
        notifyChange("com.miui.player.metachanged", type);
    }

    synchronized void notifyChange(String what) {
        notifyChange(what, null);
    }

    /**
     * Broadcasts `what` with a snapshot of track, position, duration and buffering. queuechanged
     * saves the full queue; playbackcomplete, metachanged and playstatechanged save the partial
     * form. The lock-screen client then gets the play state or new metadata.
     */
    private void notifyChange(String what, String other) {
        MusicLog.d(TAG, "notifyChange: what=" + what + ", extra=" + other);

        String trackName = getTrackName();
        if ("com.miui.player.metachanged".equals(what)) {
            // Incremented before the intent is built, so the broadcast carries the new version.
            mUpdateVersion++;
        }
        final Intent intent = new Intent(what);
        intent.putExtra("global_id", getGlobalId());
        intent.putExtra("track", trackName);
        intent.putExtra("track_path", getAbsolutePath());
        intent.putExtra("playing", isPlaying());
        intent.putExtra("blocking", isBlocking());
        intent.putExtra("position", position());
        intent.putExtra("duration", duration());
        intent.putExtra("buffered_pos", getBufferedPosition());
        intent.putExtra("time_stamp", System.currentTimeMillis());
        intent.putExtra("update_version", mUpdateVersion);
        if (other != null) {
            intent.putExtra("other", other);
        }
        sendBroadcast(intent);

        if ("com.miui.player.queuechanged".equals(what)) {
            saveQueue(true);
        } else if ("com.miui.player.playbackcomplete".equals(what)
                || "com.miui.player.metachanged".equals(what)
                || "com.miui.player.playstatechanged".equals(what)) {
            saveQueue(false);
        }

        if (what.equals("com.miui.player.playstatechanged")) {
            mRemoteControlClient.setPlaybackState(
                    isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING
                            : RemoteControlClient.PLAYSTATE_PAUSED);
        } else if (what.equals("com.miui.player.metachanged")) {
            RemoteControlClient.MetadataEditor editor = mRemoteControlClient
                    .editMetadata(true);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                    getTrackName());
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                    duration());
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,
                    getQueuePosition());
            // The track-count key may be refused by the editor; the failure is logged and the
            // remaining metadata still applies.
            try {
                editor.putLong(
                        MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS,
                        getQueueSize());
            } catch (IllegalArgumentException e) {
                MusicLog.e(TAG, "METADATA_KEY_NUM_TRACKS: failed: " + e);
            }
            // Cover art loads asynchronously, so the editor is applied from the posted runnable,
            // once on each path.
            postApplyMetadataEditor(editor);
        }
    }

    /**
     * The album URL is read when the runnable runs, so it reflects the track current at that
     * moment rather than when the editor was filled.
     */
    private void postApplyMetadataEditor(final RemoteControlClient.MetadataEditor editor) {
        mRawHandler.post(new Runnable() {

            @Override
            public void run() {
                final ImageBuilder.ImageListener imageListener = new ImageBuilder.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MusicLog.i(TAG, "the url is null");
                        setDefaultMetadataEditorCover(editor);
                        editor.apply();
                    }

                    @Override
                    public void onResponse(DataContainer<Bitmap> container, boolean isImmediate) {
                        Bitmap icon = null;
                        // A response with no bitmap is treated like an error and gets the default
                        // cover.
                        if (container.getData() != null)
                            icon = container.getData();
                        if (icon == null) {
                            setDefaultMetadataEditorCover(editor);
                        } else {
                            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, icon);
                        }
                        editor.apply();
                    }
                };
                final String coverUrl = getAlbumUrl();
                if (!TextUtils.isEmpty(coverUrl)) {
                    ImageBuilder.ImageLoader imageLoader = VolleyHelper.newImageLoader();
                    imageLoader.get(getApplicationContext(), coverUrl, null, imageListener,
                            true, Request.Priority.LOW);
                } else {
                    setDefaultMetadataEditorCover(editor);
                    editor.apply();
                }
            }
        });
    }

    private void setDefaultMetadataEditorCover(RemoteControlClient.MetadataEditor editor) {
        Bitmap icon = BitmapHelper.safeDecodeResource(
                ApplicationHelper.instance().getContext().getResources(),
                R.drawable.default_image_dark);
        editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, icon);
    }

    /**
     * full is handed to the queue's save; channel type and queue name are written alongside, then
     * the open preferences.
     */
    private void saveQueue(boolean full) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        mQueue.save(editor, full);
        editor.putString(CHANNELTYPE, mChannelType);
        editor.putString("name", mQueueName);
        editor.apply();
        saveOpenPreferences();
    }

    /**
     * Writes the current track name and position in milliseconds to a separate preferences file
     * opened with MODE_MULTI_PROCESS.
     */
    private void saveOpenPreferences() {
        SharedPreferences sp = ApplicationHelper.instance().getContext().getSharedPreferences(
                "MiuiRadio", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("songName", mTrack.mTrackName);
        editor.putLong("songPosition", position());
        editor.apply();
    }

    private void accumulateCurrent() {
    }

    /**
     * Ids are converted in place using mChannelType. After the queue accepts them, the position
     * moves to the current track's index in the new list. Example: list [x, y, z] while y plays
     * gives position 1; if the track is absent the position stays as the queue set it.
     */
    public boolean updateList(String[] idlist, int addAction) {
        if (mQueue.size() == 0 && addAction != 4) {
            addAction = 4;
        }
        int programTypeNum = GlobalIds.convertServerTypeToNum(mChannelType);
        for (int i = 0; i < idlist.length; i++) {
            idlist[i] = GlobalIds.toGlobalId(idlist[i], programTypeNum);
        }
        if (mQueue.setAudioIds(idlist, getQueuePosition(), addAction)) {
            for (int i = 0; i < idlist.length; i++) {
                if (TextUtils.equals(mTrack.mRadioId, idlist[i])) {
                    mQueue.setPosition(i);
                    break;
                }
            }
            notifyChange("com.miui.player.queuechanged");
            return true;
        }
        return false;
    }

    synchronized void openCurrent() {
        openCurrent(false);
    }

    /**
     * Builds mTrack from the queue head and clears any pending seek time. An unknown id stops
     * everything; on creation with keep_quit_location the saved status is loaded and tied to the
     * id, so position() reports it.
     */
    synchronized void openCurrent(boolean openOnCreate) {
        String id = mQueue.peek();
        mTrack = NowplayingTrack.create(this, id);
        mPlayStatus.lastPlayTime = 0;
        if (!mTrack.isValid()) {
            MusicLog.e(TAG, "query nowplaying cursor failed! id=" + id);
            stop();
        } else {
            if (!openOnCreate) {
                accumulateCurrent();
            }
            if (openOnCreate && PreferenceCache.getPrefAsBoolean(this, "keep_quit_location")) {
                getPlayStatus();
                mSeekGlobalId = id;
            }
            open(mTrack.mRadioId);
        }
    }

    /**
     * Reads one program row by cp_id and type. lastplaytime is stored in seconds and converted: 95
     * becomes 95,000 ms. A missing row gives a zero status.
     */
    private void getPlayStatus() {
        String[] cols = new String[] {
                "isplayed", "lastplaytime"
        };
        mPlayStatus = RadioUtil.safeQuery(RadioUtil.getLimitUri(RadioStore.Program.URI, 1), cols,
                "cp_id = ?  and type = ? ", new String[] {
                        GlobalIds.getId(mTrack.mRadioId),
                        GlobalIds.getProgramType(GlobalIds.getType(mTrack.mRadioId))
                }, null, new RadioUtil.QueryHandler<PlayStatus>() {

                    @Override
                    public PlayStatus handle(Cursor cursor) {
                        PlayStatus status = null;
                        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                            int isPlayed = cursor.getInt(0);
                            int lastPlayTime = cursor.getInt(1) * 1000;
                            status = new PlayStatus(isPlayed, lastPlayTime);
                        }
                        return status;
                    }
                });
        if (mPlayStatus == null) {
            mPlayStatus = new PlayStatus(0, 0);
        }
    }

    /**
     * Two provider updates: the channel row, filtered by channel type, gets this program's id as
     * lastplayed, and the program row, filtered by program type, gets isplayed and lastplaytime in
     * seconds. Each is skipped without a channel id or a valid track.
     */
    private void setPlayStatus(int isPlayed, int lastPlayTime) {
        ContentValues values = new ContentValues();
        values.put("lastplayed", GlobalIds.getId(mTrack.mRadioId));
        String whereUrlProject = String.format("%s = ?", "type");
        String[] whereUrlAgr = new String[] {
            getChannelType()
        };
        if (mTrack.mChannelId != null) {
            RadioUtil.safeUpdate(RadioStore.Channel.getItemUri(mTrack.mChannelId),
                    values, whereUrlProject, whereUrlAgr);
        }

        values.clear();
        values.put("isplayed", isPlayed);
        values.put("lastplaytime", lastPlayTime);
        whereUrlProject = String.format("%s = ?", "type");
        String[] whereUrlAgr1 = new String[] {
            GlobalIds.getProgramType(getChannelType())
        };
        if (mTrack.isValid()) {
            RadioUtil.safeUpdate(RadioStore.Program.getItemUri(GlobalIds.getId(mTrack.mRadioId)),
                    values, whereUrlProject, whereUrlAgr1);
        }
    }

    private void open(String globalId) {
        mPlayerListener.init(globalId);
        // The completion listener is cleared while the source changes; play reattaches it.
        mPlayer.setOnCompletedListener(null);
        mPlayer.setDataSource(globalId, null);
        mPrepared = false;
        // Live channels schedule the next program switch and snapshot the opened title as
        // mTrackName.
        if (isLiveChannel()) {
            String refreshTimeNew = getRefreshTime();
            refreshLiveProgramIndicator(refreshTimeNew);
            mTrackName = mTrack.mTrackName;
        }
        notifyMetaChange("meta_changed_track");
    }

    /**
     * Looks up the queued next id's broadcasttime and name. An empty time becomes "00:00", the
     * name goes to mTrackNameTemp, and no row gives null, which refreshLiveProgramIndicator
     * ignores.
     */
    private String getRefreshTime() {
        mLiveGlobalIdNext = mQueue.peekNext(false);
        String[] cols = new String[] {
                "broadcasttime", "name"
        };
        String refreshTime = RadioUtil.safeQuery(RadioUtil.getLimitUri(RadioStore.Program.URI, 1),
                cols, "cp_id = ?  and type = ? ", new String[] {
                        GlobalIds.getId(mLiveGlobalIdNext),
                        GlobalIds.getProgramType(GlobalIds.getType(mLiveGlobalIdNext))
                }, null, new RadioUtil.QueryHandler<String>() {

                    @Override
                    public String handle(Cursor cursor) {
                        String refreshTime = null;
                        if (cursor != null && cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                refreshTime = cursor.getString(0);
                                if (TextUtils.isEmpty(refreshTime))
                                    refreshTime = "00:00";
                                mTrackNameTemp = cursor.getString(1);
                            }
                        }
                        return refreshTime;
                    }
                });
        return refreshTime;
    }

    /**
     * next is the parsed value's epoch milliseconds, and the delay treats it as milliseconds into
     * the day. refresh is the current local time of day from the raw offset, which excludes
     * daylight saving. A parse failure schedules nothing.
     */
    public void refreshLiveProgramIndicator(String timeStamp) {
        if (!TextUtils.isEmpty(timeStamp) && timeStamp.length() > 0) {
            long next = 0;
            long refresh = 0;
            try {
                Date date = CompleteData.getDefaultDateFormat().parse(timeStamp);
                next = date.getTime();
                refresh = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset())
                        % (1000 * 60 * 60 * 24);
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }
            long delay = next - refresh;
            // A time already past wraps to the next day. Example: next 72,000,000 (20:00) with
            // refresh 75,600,000 (21:00) gives 86,400,000 − 75,600,000 + 72,000,000 = 82,800,000
            // ms, i.e. 23 h.
            if (delay < 0) {
                delay = (1000 * 60 * 60 * 24) - refresh + next;
            }
            mLiveProgramRefreshHandler.removeCallbacks(mLiveProgramRefreshHandlerRun);
            mLiveProgramRefreshHandler.postDelayed(mLiveProgramRefreshHandlerRun, delay);
        }
    }

    private int getDataCode(String globalId) {
        boolean isMetered = NetworkUtil.isActiveNetworkMetered(this);
        return !isMetered
                ? CODE_ONLINE_WIFI_ALLOW
                : PreferenceCache.getPrefAsBoolean(this, "metered_network_disallow_temp")
                        && PreferenceCache.getPrefAsBoolean(this,
                                "metered_network_disallow_listen") ? CODE_ONLINE_DISALLOW
                        : CODE_ONLINE_METERED_ALLOW;
    }
    public synchronized void setQueueName(String name) {
        mQueueName = name;
    }

    public synchronized String getQueueName() {
        return mQueueName;
    }

    /**
     * The flag goes straight to DeviceController.connect; play uses flag 2 the same way.
     */
    public synchronized void startSearchMilink(int flag) {
        DeviceController.instance(getApplicationContext()).connect(flag);
    }

    public synchronized void stopSearchMilink(int flag, long delay) {
        DeviceController.instance(getApplicationContext()).disconnect(flag, delay);
    }

    /**
     * The timer fires SLEEP_MODE_FIRE, which mQuitReceiver turns into a pause.
     */
    public synchronized void setSleepInMinutes(long minute) {
        mSleepManager.setTimeInMinutes(minute);
    }

    public synchronized long getSleepRemainTime() {
        return mSleepManager.getRemainTime();
    }

    public synchronized boolean isSleepModeEnabled() {
        return mSleepManager.isEnabled();
    }

    @Override
    public void toastError(int messageId) {
        // mPlayerListener is null until onCreate builds it, so earlier calls are dropped.
        if (mPlayerListener != null) {
            mPlayerListener.toastError(messageId);
        }
    }

    public void setVolumeMaxPercent(float value) {
        mPlayer.setVolumeMaxPercent(value);
    }

    /**
     * Launches the metered-network alert, then stops and reopens the current track so it is loaded
     * but not playing. The position comes from the given error or, for a repeat alert on the same
     * id, from the remembered one, before meta and play-state broadcasts.
     */
    void showNetworkDisallowAlert(String id, AudioPlayer.ErrorInfo info) {
        Intent intent = new Intent("com.miui.radio.METERED_PLAY_ALERT");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        stop(true, true);
        openCurrent();
        if (info != null) {
            seek(info.mPosition);
            mLastErrorInfo = info;
            mLastErrorId = id;
        } else if (GlobalIds.equals(id, mLastErrorId) && mLastErrorInfo != null) {
            seek(mLastErrorInfo.mPosition);
        }
        notifyMetaChange("meta_changed_buffer");
        notifyChange("com.miui.player.playstatechanged");
    }

    void clearError() {
        mLastErrorInfo = null;
        mLastErrorId = null;
    }

    /**
     * Progress of one program: isProgramPlayed is a non-zero flag, and lastPlayTime is in
     * milliseconds in memory, although the provider stores seconds.
     */
    private static final class PlayStatus {
        public int isProgramPlayed = 0;
        public int lastPlayTime = 0;

        public PlayStatus(int isProgramPlayed, int lastPlayTime) {
            this.isProgramPlayed = isProgramPlayed;
            this.lastPlayTime = lastPlayTime;
        }
    }
}
