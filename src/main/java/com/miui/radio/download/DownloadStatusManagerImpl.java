/*
 * Tracks radio program downloads by merging Android's DownloadManager rows with a local database
 * table that maps each program key to a download id or a finished file path. create registers a
 * completion broadcast receiver and runs InitialTask on the monitor executor. That task restores
 * saved rows, opens a filtered DownloadManager cursor and rebuilds the key and path progress maps.
 * Each change on that cursor runs DownloadMonitorTask, which re-queries, rebuilds the maps and
 * then notifies progress listeners on the main thread. Status lookups check the key map first,
 * then the path map, then whether the file exists on disk; destroy writes the key map back to the
 * database.
 */
package com.miui.radio.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.miui.fmradio.R;
import com.miui.radio.content.RadioStore;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.MediaInfo;
import com.miui.radio.executor.ExecutorManager;
import com.miui.radio.ui.binder.ProgramItemBinder;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.RadioUtil;
import com.miui.radio.utils.StorageUtil;
import com.miui.radio.utils.UIHelper;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.MusicLog;

import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import miui.reflect.Method;

/**
 * Three maps share the progress state: download id to key, key to progress and file path to
 * progress. They are filled on background executors and read by the public lookup methods.
 */
final class DownloadStatusManagerImpl extends AbsDownloadStatusManager {

    /**
     * Name of the cursor column read for the local file when the SDK is below Honeycomb; newer
     * SDKs use DownloadManager.COLUMN_LOCAL_FILENAME instead.
     */
    public static final String COLUMN_FILE_PATH = "file_path";
    private static final String TAG = "DownloadStatusManagerImpl";

    /**
     * These handles are looked up reflectively by method name and a descriptor meaning a long
     * array argument and void return. They are used only by the private pause, resume and restart
     * helpers that take an id.
     */
    private static final Method RESUME_DOWNLOAD
            = Method.of(DownloadManager.class, "resumeDownload", "([J)V");
    private static final Method PAUSE_DOWNLOAD
            = Method.of(DownloadManager.class, "pauseDownload", "([J)V");
    private static final Method RESTART_DOWNLOAD
            = Method.of(DownloadManager.class, "restartDownload", "([J)V");

    /**
     * Static, so it is reassigned by each constructor call. The id-based helpers and
     * retrieveDownloadCursor use it, while startDownloadRequest fetches its own DownloadManager
     * from the context.
     */
    private static DownloadManager mDownloadManager;
    /**
     * Live DownloadManager cursor with mDownloadObserver registered on it. Each monitor pass
     * replaces it, and destroy closes it on the monitor executor.
     */
    private Cursor mCursor = null;
    /**
     * Download id to the key it was started for. During a rebuild, a cursor row gets a key entry
     * only if its id is in this map. It is filled by startDownloadRequest, by id-only database
     * rows, and by lookups that find a progress through its path.
     */
    private final ConcurrentHashMap<Long, DBRecord> mIdRecordMap =
            new ConcurrentHashMap<>();
    /**
     * Program key to progress. It holds cursor-derived entries, which are cleared on each rebuild,
     * and finished files restored from the database. saveDBRecord persists a snapshot of it.
     */
    private final ConcurrentHashMap<String, Progress> mKeyProgressMap =
            new ConcurrentHashMap<>();
    /**
     * Local file path to progress for every cursor row that has a path, even when no key is known
     * for its id. This lets lookups by path find downloads that were started elsewhere or before a
     * restart.
     */
    private final ConcurrentHashMap<String, Progress> mPathProgressMap
            = new ConcurrentHashMap<>();

    /**
     * Keys are compared with == rather than equals. Two equal strings from different instances are
     * therefore separate entries, and removeProgressListener(String) only removes an entry when
     * given the same String instance.
     */
    private final IdentityHashMap<String, ProgressListener> mProgressListenerMap =
            new IdentityHashMap<>();
    /**
     * Plain ArrayList, read by the receiver and changed by the register and unregister methods.
     */
    private ArrayList<FileObserver> mObserverList = Lists.newArrayList();

    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MusicLog.d(TAG, "Download action: action=" + action);
            // Intents without a download id fall back to -1 and are ignored. Any other completed
            // id notifies every observer, whether or not this class started that download.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            MusicLog.d(TAG, String.format("Action=%s, id=%d", action, id));
            if (id != -1) {
                for (FileObserver observer : mObserverList) {
                    observer.onDataChange();
                }
            }
        }
    };
    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so construction
     * must happen on a thread that has one.
     */
    private ContentObserver mDownloadObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            // A new task is created for every change notification. The cursor query and map
            // rebuild run on the monitor executor, and listeners are notified afterwards in
            // onPostExecute.
            Executor executor = ExecutorManager.forDownloadMonitor();
            AsyncTask<Void, Void, Void> task = new DownloadMonitorTask();
            task.executeOnExecutor(executor, (Void[]) null);
        }
    };

    public DownloadStatusManagerImpl() {
        mDownloadManager = (DownloadManager) ApplicationHelper.instance().getContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void registerFileObserver(FileObserver observer) {
        mObserverList.add(observer);
    }

    public void unregisterFileObserver(FileObserver observer) {
        mObserverList.remove(observer);
    }

    /**
     * Only the key entry is dropped. mIdRecordMap still maps the id to this key, so the next
     * rebuild restores the entry if DownloadManager still has the row.
     */
    public void deleteDownloadKey(String key) {
        mKeyProgressMap.remove(key);
    }

    /**
     * Removes path entries whose file no longer exists; the next rebuild clears this map anyway
     * and refills it from the cursor.
     */
    public void deleteDownloadPath() {
        // remove path data which has deleted.
        Iterator<Map.Entry<String, Progress>> iter = mPathProgressMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Progress> entry = iter.next();
            String path = entry.getKey();
            File file = new File(path);
            if (!file.exists()) {
                iter.remove();
            }
        }
    }

    @Override
    public void create() {
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        ApplicationHelper.instance().getContext().registerReceiver(mDownloadReceiver,
                downloadFilter
        );

        // InitialTask restores database rows before the first cursor pass, so persisted ids are
        // already in mIdRecordMap when cursor rows are matched to keys.
        Executor executor = ExecutorManager.forDownloadMonitor();
        AsyncTask<Void, Void, Void> task = new InitialTask();
        task.executeOnExecutor(executor, (Void[]) null);
    }

    @Override
    public void destroy() {
        // Runs synchronously on the calling thread, before the receiver is unregistered and the
        // cursor is closed.
        saveDBRecord();
        RadioUtil.safeUnregisterReceiver(
                ApplicationHelper.instance().getContext(), mDownloadReceiver);
        // On the monitor executor, so a running DownloadMonitorTask never sees the cursor closed.
        ExecutorManager.forDownloadMonitor().execute(new Runnable() {
            @Override
            public void run() {
                if (mCursor != null) {
                    mCursor.unregisterContentObserver(mDownloadObserver);
                    mCursor.close();
                    mCursor = null;
                }
            }
        });
    }

    @Override
    public void startDownload(final CompleteData programData,
            final ProgramItemBinder.ChannelContent channelContent) {
        // The network check, JSON parsing and enqueue all happen off the caller's thread, on the
        // download executor.
        ExecutorManager.forDownload().execute(new Runnable() {
            @Override
            public void run() {
                startDownloadRequest(programData, channelContent);
            }
        });
    }

    @Override
    public void pauseDownload(String key) {
        // Does nothing when the key is unknown or its entry has no positive download id. The same
        // rule applies to restartDownload and resumeDownload below.
        Progress progress = mKeyProgressMap.get(key);
        if (progress != null) {
            long id = progress.id;
            if (id > 0) {
                pauseDownload(id);
            }
        }
    }

    @Override
    public void restartDownload(String key) {
        Progress progress = mKeyProgressMap.get(key);
        if (progress != null) {
            long id = progress.id;
            if (id > 0) {
                restartDownload(id);
            }
        }
    }

    @Override
    public void resumeDownload(String key) {
        Progress progress = mKeyProgressMap.get(key);
        if (progress != null) {
            long id = progress.id;
            if (id > 0) {
                resumeDownload(id);
            }
        }
    }

    @Override
    public void addProgressListener(String key, ProgressListener listener) {
        // A null listener or an empty key is ignored. A second put with the same String instance
        // replaces the earlier listener.
        if (listener != null && !TextUtils.isEmpty(key)) {
            mProgressListenerMap.put(key, listener);
        }
    }

    @Override
    public void removeProgressListener(String key) {
        mProgressListenerMap.remove(key);
    }

    /**
     * Removes every listener whose getBelongId matches, whatever key it was registered under.
     */
    @Override
    public void removeProgressListener(int belongId) {
        Iterator<Map.Entry<String, ProgressListener>> iter =
                mProgressListenerMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ProgressListener> entry = iter.next();
            ProgressListener listener = entry.getValue();
            if (belongId == listener.getBelongId()) {
                iter.remove();
            }
        }
    }

    @Override
    public Progress getDownloadProgressOfGroup(RequestInfo info) {
        Progress progress = new Progress(DownloadManager.STATUS_PAUSED, 0);

        String bestKey = info.getBestKey();
        Progress bestProgress = mKeyProgressMap.get(bestKey);
        if (bestProgress != null && bestProgress.status == DownloadManager.STATUS_SUCCESSFUL) {
            // find the best one
            progress.status = DownloadManager.STATUS_SUCCESSFUL;
            progress.percent = 0;
        } else {
            List<MediaInfo.BitratesUrl> buList = info.getBitrateUrlList();
            if (buList != null && buList.size() > 0) {
                String[] allKeys = info.getAllKeys();
                String matchKey = info.getMatchKey();
                // Index i is used in both allKeys and buList, so the two are read as parallel
                // lists.
                for (int i = 0; i < allKeys.length; i++) {
                    String oneKey = allKeys[i];
                    Progress oneProgress = mKeyProgressMap.get(oneKey);

                    // Fallback chain for a key with no entry: first the path map, then whether the
                    // file exists, and otherwise a placeholder paused at 0.
                    if (oneProgress == null) {
                        int oneBitrate = buList.get(i).bitrate;
                        String onePath = info.getFilePathByBitrate(oneBitrate);
                        if (!TextUtils.isEmpty(onePath)) {
                            oneProgress = mPathProgressMap.get(onePath);
                            if (oneProgress == null) {
                                // check if file exists.
                                File oneFile = new File(onePath);
                                if (oneFile.exists()) {
                                    oneProgress = new Progress(
                                            DownloadManager.STATUS_SUCCESSFUL, 0);
                                    oneProgress.filePath = onePath;
                                } else {
                                    oneProgress = new Progress(DownloadManager.STATUS_PAUSED, 0);
                                }
                            } else if (!mIdRecordMap.containsKey(oneProgress.id)) {
                                DBRecord record = new DBRecord(oneKey, oneProgress.id,
                                        oneProgress.filePath);
                                mIdRecordMap.put(oneProgress.id, record);
                            }
                        } else {
                            oneProgress = new Progress(DownloadManager.STATUS_PAUSED, 0);
                        }
                    }

                    if (oneProgress.status == DownloadManager.STATUS_SUCCESSFUL) {
                        // Example with keys k64 and k128, best k128. If k128 is successful, the
                        // status becomes exactly STATUS_SUCCESSFUL and the loop stops, even if an
                        // earlier key had set the 0x20 bit.
                        if (TextUtils.equals(bestKey, oneKey)) {
                            progress.status = DownloadManager.STATUS_SUCCESSFUL;
                            progress.percent = 0;
                            break;
                        }
                        // flag: another bitrate of this item is already downloaded
                        progress.status |= 0x20;
                        if (TextUtils.equals(oneKey, matchKey)) {
                            progress.percent = 0;
                        }
                    } else {
                        if (TextUtils.equals(oneKey, matchKey)) {
                            // This assignment replaces the whole status. A 0x20 bit set by an
                            // earlier key is lost when a non-successful match key comes later in
                            // allKeys.
                            progress.status = oneProgress.status;
                            progress.percent = oneProgress.percent;
                        }
                    }
                }
            }
        }

        return progress;
    }

    @Override
    public Progress getDownloadProgressOfAny(RequestInfo info) {
        Progress progress;
        List<MediaInfo.BitratesUrl> buList = info.getBitrateUrlList();
        if (buList != null && buList.size() > 0) {
            progress = null;
            String[] allKeys = info.getAllKeys();
            for (int i = 0; i < allKeys.length; i++) {
                String oneKey = allKeys[i];
                Progress oneProgress = mKeyProgressMap.get(oneKey);
                if (oneProgress == null) {
                    int oneBitrate = buList.get(i).bitrate;
                    String onePath = info.getFilePathByBitrate(oneBitrate);
                    if (!TextUtils.isEmpty(onePath)) {
                        oneProgress = mPathProgressMap.get(onePath);
                        if (oneProgress == null) {
                            // check if file exists.
                            File oneFile = new File(onePath);
                            if (oneFile.exists()) {
                                oneProgress = new Progress(
                                        DownloadManager.STATUS_SUCCESSFUL, 0);
                                oneProgress.filePath = onePath;
                            } else {
                                oneProgress = new Progress(DownloadManager.STATUS_PAUSED, 0);
                            }
                        } else if (!mIdRecordMap.containsKey(oneProgress.id)) {
                            DBRecord record = new DBRecord(oneKey, oneProgress.id,
                                    oneProgress.filePath);
                            mIdRecordMap.put(oneProgress.id, record);
                        }
                    } else {
                        oneProgress = new Progress(DownloadManager.STATUS_PAUSED, 0);
                    }
                }

                progress = oneProgress;
                // For example, with keys k64 then k128: if k64 has no entry and no file, its
                // placeholder is paused with 0 percent and no reason, so the loop moves on to k128
                // and returns that key's progress.
                if (progress.status == DownloadManager.STATUS_SUCCESSFUL || progress.id > 0) {
                    break;
                }
                if (progress.status != DownloadManager.STATUS_PAUSED
                        || progress.percent > 0 || progress.reason > 0) {
                    break;
                }
            }
        } else {
            progress = new Progress(DownloadManager.STATUS_PAUSED, 0);
        }

        return progress;
    }

    @Override
    public int getDownloadStatus(String key, String path) {
        int status;
        Progress progress = mKeyProgressMap.get(key);
        if (progress != null) {
            status = progress.status;
        } else {
            if (!TextUtils.isEmpty(path)) {
                Progress pathProgress = mPathProgressMap.get(path);
                if (pathProgress != null) {
                    // Maps the id found through the path to this key, so later rebuilds also fill
                    // mKeyProgressMap for it.
                    if (!mIdRecordMap.containsKey(pathProgress.id)) {
                        DBRecord record = new DBRecord(key, pathProgress.id,
                                pathProgress.filePath);
                        mIdRecordMap.put(pathProgress.id, record);
                    }
                    status = pathProgress.status;
                } else {
                    File file = new File(path);
                    if (file.exists()) {
                        status = DownloadManager.STATUS_SUCCESSFUL;
                    } else {
                        status = DownloadManager.STATUS_PAUSED;
                    }
                }
            } else {
                status = DownloadManager.STATUS_PAUSED;
            }
        }
        return status;
    }

    @Override
    public Progress getDownloadProgress(String key, String path) {
        Progress progress;
        Progress temp = mKeyProgressMap.get(key);
        if (temp != null) {
            progress = temp;
        } else {
            if (!TextUtils.isEmpty(path)) {
                Progress pathProgress = mPathProgressMap.get(path);
                if (pathProgress != null) {
                    if (!mIdRecordMap.containsKey(pathProgress.id)) {
                        DBRecord record = new DBRecord(key, pathProgress.id,
                                pathProgress.filePath);
                        mIdRecordMap.put(pathProgress.id, record);
                    }
                    progress = pathProgress;
                } else {
                    // A new object is created on each call, so changes made to it are not
                    // reflected in any map.
                    progress = new Progress(DownloadManager.STATUS_PAUSED, 0);
                }
            } else {
                progress = new Progress(DownloadManager.STATUS_PAUSED, 0);
            }
        }

        return progress;
    }

    private void startDownloadRequest(final CompleteData programData,
            final ProgramItemBinder.ChannelContent channelContent) {
        Context context = ApplicationHelper.instance().getContext();
        // Without an active network it shows a toast and enqueues nothing, so no record or saved
        // data is written.
        if (!NetworkUtil.isActive(context)) {
            UIHelper.toastSafe(R.string.download_network_is_not_available);
        } else {
            String cpId = programData.getCp_id();
            String cpType = programData.getType();
            String parentId = channelContent.channelId;
            String name = programData.getName();
            // The program's media info is stored as a JSON string and parsed into MediaInfo here.
            MediaInfo mediaInfo = JSON.parseObject(
                    programData.getMediainfo(), MediaInfo.class);
            RequestInfo info = new RequestInfo(cpId, cpType, parentId, name, mediaInfo);
            Uri uri = Uri.parse(info.getUrl());
            // Builds the destination from the channel type, filename, URL and match bitrate. The
            // path lookups later compare against the local file name that the cursor reports for
            // this download.
            String filePath = getFilePathOfMathBitrate(
                    info, channelContent.channelType);
            String toast = context.getResources().getString(R.string.download_start_toast,
                    info.filename, info.getMatchBitrate());
            UIHelper.toastSafe(toast);

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationUri(Uri.parse("file://" + filePath));
            request.setDescription(context.getString(R.string.notification_description_from_radio));
            request.setTitle(info.filename);
            request.setVisibleInDownloadsUi(true);
            // The MIME type comes from the URL's extension; getMimeTypeFromExtension returns null
            // for extensions it does not know.
            String ext = MimeTypeMap.getFileExtensionFromUrl(info.getUrl());
            request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));

            DownloadManager manager = (DownloadManager) context.getSystemService(
                    Context.DOWNLOAD_SERVICE);
            long id = manager.enqueue(request);
            // Records the id under the match key with no path, so the next cursor rebuild can map
            // this download row back to that key.
            DBRecord record = new DBRecord(info.getMatchKey(), id, null);
            mIdRecordMap.put(id, record);

            //save download data for "我的下载"
            saveInfo(programData, channelContent);
        }
    }

    /**
     * Queued as a separate task on the download executor. It writes the channel data to
     * download.dat in the download directory and the program data to a path chosen by channel type
     * and the program's parent id.
     */
    private void saveInfo(final CompleteData programData,
            final ProgramItemBinder.ChannelContent channelContent) {
        ExecutorManager.forDownload().execute(new Runnable() {
            @Override
            public void run() {
                CompleteData channelData = new CompleteData<>(channelContent.channelId,
                        channelContent.channelName, channelContent.channelType,
                        channelContent.channelCover, channelContent.channelThumb);
                String downloadPath = StorageUtil.getDownloadPath();
                RadioUtil.saveToFile(downloadPath + File.separator + "download.dat", channelData);
                String programDownloadPath = RadioUtil.getDownloadProgramDataPath(
                        channelContent.channelType, programData.getCp_parentid());
                RadioUtil.saveToFile(programDownloadPath, programData);
            }
        });
    }

    /**
     * The hidden method is invoked reflectively with a one-element id array. Any failure, such as
     * the method being missing, is logged and swallowed, and the same applies to resume and
     * restart.
     */
    private void pauseDownload(long id) {
        try {
            PAUSE_DOWNLOAD.invoke(DownloadManager.class, mDownloadManager, new long[] {id});
        } catch (Exception ex) {
            Log.e(TAG, "pause download from DownloadManager failed - " + ex.toString());
        }
    }

    private void resumeDownload(long id) {
        try {
            RESUME_DOWNLOAD.invoke(DownloadManager.class, mDownloadManager, new long[] {id});
        } catch (Exception ex) {
            Log.e(TAG, "resume download from DownloadManager failed - " + ex.toString());
        }
    }

    private void restartDownload(long id) {
        try {
            RESTART_DOWNLOAD.invoke(DownloadManager.class, mDownloadManager, new long[] {id});
        } catch (Exception ex) {
            Log.e(TAG, "restart download from DownloadManager failed - " + ex.toString());
        }
    }

    /**
     * The entry set is copied to a list first, so the array size stays fixed while the concurrent
     * map may change.
     */
    private void saveDBRecord() {
        Context context = ApplicationHelper.instance().getContext();
        Uri uri = RadioStore.Download.URI;

        List<Map.Entry<String, Progress>> entries =
                new ArrayList<>(mKeyProgressMap.entrySet());
        ContentValues[] values = new ContentValues[entries.size()];
        Iterator<Map.Entry<String, Progress>> iter = entries.iterator();
        int i = 0;
        while (iter.hasNext()) {
            Map.Entry<String, Progress> entry = iter.next();
            String key = entry.getKey();
            Progress progress = entry.getValue();
            // Skips entries with neither a download id nor a path.
            if (progress.id > 0 || !TextUtils.isEmpty(progress.filePath)) {
                values[i] = new ContentValues();
                values[i].put("key", key);
                // A successful entry stores its path only if the file still exists, so one whose
                // file is gone is written with the key alone. Other entries store their positive
                // id.
                if (progress.status == DownloadManager.STATUS_SUCCESSFUL) {
                    File file = new File(progress.filePath);
                    if (file.exists()) {
                        values[i].put("path", progress.filePath);
                    }
                } else {
                    if (progress.id > 0) {
                        values[i].put("id", progress.id);
                    }
                }
                i++;
            }
        }

        SqlUtils.bulkInsert(context, uri, values);
    }

    /**
     * Reads columns by position (0 key, 1 id, 2 path) from a query with no projection. Rows with a
     * path whose file exists become successful key entries, and rows with only an id go to
     * mIdRecordMap.
     */
    private void retrieveProgressMapFromDB() {
        final Uri uri = RadioStore.Download.URI;
        final ArrayList<String> abandonList = Lists.newArrayList();
        RadioUtil.safeQuery(uri, null, null, null, null, new RadioUtil.QueryHandler<Void>() {
            @Override
            public Void handle(Cursor cursor) {
                if (cursor != null) {
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        String key = cursor.getString(0);
                        long id = cursor.getLong(1);
                        String path = cursor.getString(2);

                        // Rows with neither a path nor a positive id are collected so they can be
                        // deleted after the cursor is handled.
                        if (TextUtils.isEmpty(path) && id <= 0) {
                            abandonList.add(key);
                        } else if (!TextUtils.isEmpty(path)) {
                            // make sure file path exists.
                            File file = new File(path);
                            if (!file.exists()) {
                                abandonList.add(key);
                            } else {
                                // An entry that is already present takes precedence. A restored
                                // file gets status successful and the value 100.
                                if (!mKeyProgressMap.containsKey(key)) {
                                    Progress progress = new Progress(
                                            DownloadManager.STATUS_SUCCESSFUL, 100);
                                    mKeyProgressMap.put(key, progress);
                                }
                            }
                        } else {
                            // These id-only rows let the next cursor rebuild attach the matching
                            // DownloadManager row to this key.
                            DBRecord record = new DBRecord(key, id, path);
                            if (id > 0) {
                                mIdRecordMap.put(id, record);
                            }
                        }
                    }
                }
                return null;
            }
        });

        // Builds "key IN" followed by the set that concatAsSet makes from quoted keys. Embedded
        // quotes are doubled for SQL, so a key written as it's becomes 'it''s', and a null item is
        // appended as 'null'.
        String where = "key IN "
                + SqlUtils.concatAsSet(abandonList,
                        new SqlUtils.ItemOperator<String>() {

                            @Override
                            public void appendItem(StringBuilder builder, String item) {
                                builder.append('\'')
                                        .append(item == null ? null : item.replace("'", "''"))
                                        .append('\'');
                            }
                        });
        RadioUtil.safeDelete(uri, where, null);
    }

    private void retrieveDownloadCursor() {
        // The old cursor is unregistered and closed first, so the observer stays registered on one
        // cursor at a time.
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mDownloadObserver);
            mCursor.close();
            mCursor = null;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        // The status filter is a bit mask: paused 4, pending 1, running 2 and successful 8 combine
        // to 15. Failed rows are left out.
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING
                | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL);

        try {
            mCursor = mDownloadManager.query(query);
        } catch (Exception ex) {
            Log.e(TAG, "Query download from DownloadManager failed - " + ex.toString());
        }

        if (mCursor != null) {
            mCursor.registerContentObserver(mDownloadObserver);
        }
    }

    /**
     * Both maps are rebuilt on each pass. A key only gets an entry when its download id is in
     * mIdRecordMap; finished downloads restored from the database (id 0) are kept.
     */
    private void retrieveProgressMapFromDownloadCursor() {
        mPathProgressMap.clear();
        // Drops entries with a download id before refilling, so downloads no longer returned by
        // the cursor disappear from the key map.
        Iterator<Progress> iter = mKeyProgressMap.values().iterator();
        while (iter.hasNext()) {
            if (iter.next().id > 0) {
                iter.remove();
            }
        }

        try {
            if (mCursor != null) {
                mCursor.moveToPosition(-1);
                while (mCursor.moveToNext()) {
                    Progress progress = query(mCursor);
                    if (!TextUtils.isEmpty(progress.filePath)) {
                        mPathProgressMap.put(progress.filePath, progress);
                    }
                    // Rows whose id has no record appear only in the path map.
                    DBRecord record = mIdRecordMap.get(progress.id);
                    if (record != null && !TextUtils.isEmpty(record.key)) {
                        mKeyProgressMap.put(record.key, progress);
                    }
                }
            }
        } finally {
        }
    }

    private Progress query(Cursor cursor) {
        final int idColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
        final int statusColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
        final int reasonColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
        final int currSizeColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        final int totalSizeColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
        String filePathColumnName;
        // The file path column name depends on the SDK level.
        if (isLaterThanHoneycomb()) {
            filePathColumnName = DownloadManager.COLUMN_LOCAL_FILENAME;
        } else {
            filePathColumnName = COLUMN_FILE_PATH;
        }

        final int localFileNameColumn = cursor.getColumnIndexOrThrow(filePathColumnName);
        Progress info = new Progress(DownloadManager.STATUS_PENDING, 0);
        info.id = cursor.getLong(idColumn);
        info.status = cursor.getInt(statusColumn);
        info.reason = cursor.getInt(reasonColumn);
        info.currBytes = cursor.getInt(currSizeColumn);
        info.totalBytes = cursor.getInt(totalSizeColumn);
        info.filePath = cursor.getString(localFileNameColumn);

        // Equal byte counts are treated as finished, which also covers a row reporting 0 of 0.
        if (info.currBytes == info.totalBytes) {
            info.status = DownloadManager.STATUS_SUCCESSFUL;
        }
        if (info.status == DownloadManager.STATUS_SUCCESSFUL) {
            boolean exist = false;
            if (!TextUtils.isEmpty(info.filePath)) {
                File file = new File(info.filePath);
                if (file.exists()) {
                    exist = true;
                }
            }

            // A finished row whose file is missing or has no path is reported as paused with 0
            // bytes.
            if (!exist) {
                info.status = DownloadManager.STATUS_PAUSED;
                info.currBytes = 0;
            }
        }

        if (info.totalBytes != 0) {
            // Truncated integer percent: 300 of 1200 bytes gives 25, and 999 of 1000 gives 99.
            // With a total of 0, the percent stays at the constructor's value.
            info.percent = (int) (info.currBytes * 100f / info.totalBytes);
        }

        return info;
    }

    private void notifyAllListeners() {
        // Iterating over a copy lets listeners add or remove entries during their callbacks. The
        // progress passed is null for a key that has no entry.
        IdentityHashMap<String, ProgressListener> map
                = new IdentityHashMap<>(mProgressListenerMap);
        Iterator<Map.Entry<String, ProgressListener>> iter =
                map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ProgressListener> info = iter.next();
            String key = info.getKey();
            ProgressListener listener = info.getValue();
            Progress progress = mKeyProgressMap.get(key);
            listener.onProgressUpdate(progress);
        }
    }

    /**
     * Delegates to RadioUtil with the request's directory, filename, URL and match bitrate.
     */
    private static String getFilePathOfMathBitrate(RequestInfo info, String channelType) {
        return RadioUtil.getFilePathOfMathBitrate(info.directory, channelType, info.filename,
                info.getUrl(),
                info.getMatchBitrate());
    }

    private static String getDirectryPath(RequestInfo info, String channelType) {
        // The directory is created when missing; the result of mkdirs is not checked.
        String dirctory = RadioUtil.getDownloadChannelPath(channelType, info.directory);
        File file = new File(dirctory);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return dirctory;
    }

    public static boolean isLaterThanHoneycomb() {
        // True on API level 11 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Holds a program and the channel it belongs to together.
     */
    public class DownloadData {
        public DownloadData(CompleteData programData, ProgramItemBinder.ChannelContent channelContent) {
            this.programData = programData;
            this.channelContent = channelContent;
        }

        CompleteData programData;
        ProgramItemBinder.ChannelContent channelContent;
    }

    /**
     * Re-queries and rebuilds on the executor's thread, then notifies listeners from onPostExecute
     * on the main thread.
     */
    private class DownloadMonitorTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            retrieveDownloadCursor();
            retrieveProgressMapFromDownloadCursor();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            notifyAllListeners();
        }

    }

    /**
     * Restores database rows and then runs the first cursor pass. onPostExecute is empty, so
     * listeners are not notified after this initial load.
     */
    private class InitialTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            retrieveProgressMapFromDB();

            retrieveDownloadCursor();
            retrieveProgressMapFromDownloadCursor();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

    }
}
