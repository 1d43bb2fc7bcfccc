package com.miui.radio.download;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The platform's DownloadManager, the host of the downloads, as Robolectric's shadow keeps it,
 * with the parts of the platform's query that the shadow leaves out: the local file name, and a
 * cursor that hears of changes (the test, as the host, reports them on DOWNLOADS).
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {
    static final Uri DOWNLOADS = Uri.parse("content://downloads/my_downloads");

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        Cursor rows = super.query(query);
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_LOCAL_FILENAME});
        while (rows.moveToNext()) {
            long id = rows.getLong(rows.getColumnIndex(DownloadManager.COLUMN_ID));
            ShadowRequest request = Shadow.extract(getRequest(id));
            cursor.addRow(new Object[] {id, request.getStatus(), 0, request.getBytesSoFar(),
                    request.getTotalSize(), request.getDestination().getPath()});
        }
        rows.close();
        cursor.setNotificationUri(RuntimeEnvironment.getApplication().getContentResolver(), DOWNLOADS);
        return cursor;
    }
}
