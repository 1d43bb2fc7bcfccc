/*
 * loadInBackground runs the query on the loader's worker thread and wraps the rows in a new group.
 * deliverResult caches each group, whether or not the loader is started. onStartLoading registers
 * the content observer once, hands back the cached group, and queries again only when content
 * changed or nothing is cached. onReset unregisters the observer and drops the cache, so the next
 * start queries from scratch.
 */
package com.miui.radio.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Lists;
import com.miui.radio.data.CompleteData;
import com.miui.radio.utils.RadioUtil;

import java.util.List;

/**
 * Loads the rows of a query on the radio provider as one group: a CompleteData whose sub list
 * holds one item per row (CompleteData.loadFromCursor), empty when nothing matches, never null.
 * Like CursorLoader, it loads again when the provider reports a change under the uri.
 */
public class GroupCursorLoader extends AsyncTaskLoader<CompleteData> {
    /**
     * A change under the uri makes this observer reload at once while the loader is started;
     * otherwise it leaves a flag for takeContentChanged.
     */
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;
    private CompleteData mGroup;
    private boolean mObserving = false;

    public GroupCursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        super(context);
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    @Override
    public CompleteData loadInBackground() {
        List<CompleteData> list = RadioUtil.safeQuery(mUri, mProjection, mSelection, mSelectionArgs,
                mSortOrder, new RadioUtil.QueryHandler<List<CompleteData>>() {
                    @Override
                    public List<CompleteData> handle(Cursor cursor) {
                        List<CompleteData> rows = Lists.newArrayList();
                        // A null cursor ends the loop at once and yields an empty list instead of
                        // throwing.
                        while (cursor != null && cursor.moveToNext()) {
                            CompleteData data = new CompleteData();
                            data.loadFromCursor(cursor);
                            rows.add(data);
                        }
                        return rows;
                    }
                });
        CompleteData group = new CompleteData();
        // A null result from safeQuery becomes an empty list, so callers never get a null sub
        // list.
        group.setSubList(list != null ? list : Lists.<CompleteData>newArrayList());
        return group;
    }

    @Override
    public void deliverResult(CompleteData group) {
        // The group is cached even while stopped, so the next onStartLoading can hand it over
        // without a new query.
        mGroup = group;
        if (isStarted()) {
            super.deliverResult(group);
        }
    }

    @Override
    protected void onStartLoading() {
        if (!mObserving) {
            // With notifyForDescendants true, changes to child uris also trigger a reload.
            getContext().getContentResolver().registerContentObserver(mUri, true, mObserver);
            mObserving = true;
        }
        if (mGroup != null) {
            deliverResult(mGroup);
        }
        // takeContentChanged also clears the flag, so a change seen while stopped causes exactly
        // one reload on restart.
        if (takeContentChanged() || mGroup == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // Unregistering before the cache is cleared stops a late change from loading into a reset
        // loader; clearing mObserving lets the next start register again.
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        mObserving = false;
        mGroup = null;
    }
}
