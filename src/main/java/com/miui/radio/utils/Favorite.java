/*
 * Favorites, unfavorites and reads the favorite state of a CompleteData through the database
 * executor. Each call starts an AsyncTask that uses only params[0] (and its subList when
 * favoriting), does its database work in the background, and in onPostExecute on the main thread
 * stores the outcome in mIsFavorited and reports it to mListener. changeState picks its action
 * from that stored value, so it is accurate only after refresh or an earlier task has finished;
 * before that the value is false and changeState favorites.
 */
package com.miui.radio.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.miui.radio.content.RadioStore;
import com.miui.radio.data.CompleteData;
import com.miui.radio.executor.ExecutorManager;

import java.util.List;
import java.util.concurrent.Executor;

public class Favorite {
    private static final Executor sExecutor = ExecutorManager.forDatabase();

    /**
     * Must be set before any task finishes, because each onPostExecute calls it without a null
     * check.
     */
    public OnFavoriteChangeListener mListener;

    public void setListener(OnFavoriteChangeListener l) {
        mListener = l;
    }

    /**
     * Holds the result of the most recently finished task; it is written only in onPostExecute.
     */
    private boolean mIsFavorited = false;

    public Favorite() {

    }

    public void unFavorite(CompleteData... params) {
        new UnFavoriteTask().executeOnExecutor(sExecutor, params);
    }

    /**
     收藏传入的complete_data及其subList,异步执行,完成后通过mListener通知
     */
    public void favorite(CompleteData... params) {
        new FavoriteTask().executeOnExecutor(sExecutor, params);
    }

    /**
     刷新complete_data的收藏状态,此次刷新是通过查询数据库来刷新,<br>
     刷新结束后,通过mListener通知收藏状态的改变,与changeState方法配合使用
     */
    public void refresh(CompleteData... params) {
        new RefreshTask().executeOnExecutor(sExecutor, params);
    }

    /**
     根据mIsFavorited的取值,来判断favorite或者unFavoriate<br>
     异步调用,不影响主线程
     */
    public void changeState(CompleteData... params) {
        // The branch uses the state at call time, so two calls made before the first task finishes
        // both take the same branch.
        if (mIsFavorited) {
            unFavorite(params);
        } else {
            favorite(params);
        }
    }

    public interface OnFavoriteChangeListener {
        void onFavoriteChange(boolean isFavorited);
    }

    public class UnFavoriteTask extends AsyncTask<CompleteData, Void, Boolean> {
        @Override
        protected Boolean doInBackground(CompleteData... params) {
            // Only the first argument is read; calling with no arguments throws
            // ArrayIndexOutOfBoundsException here.
            CompleteData group = params[0];
            String cpId = group.getId();
            String type = group.getType();

            ContentValues values = new ContentValues();
            // A favorite_time of 0 is what RefreshTask reads as not favorited.
            values.put("favorite_time", 0);
            String where = String.format("%s = ?", "type");
            String[] whereArgs = new String[]{type};
            int result = RadioUtil.safeUpdate(RadioStore.Channel.getItemUri(cpId), values, where, whereArgs);
            // Any updated row means the item is now unfavorited, so false is returned; zero rows
            // leaves it reported as favorited.
            if (result > 0) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean isFavorited) {
            mIsFavorited = isFavorited;
            mListener.onFavoriteChange(isFavorited);
        }
    }

    public class FavoriteTask extends AsyncTask<CompleteData, Void, Boolean> {
        @Override
        protected Boolean doInBackground(CompleteData... params) {
            CompleteData group = params[0];
            // The group is saved first, then each element of its subList; the task returns true
            // whatever those calls do.
            group.saveOrUpdate(true, true, false);
            List<CompleteData> subList = group.getSubList();
            if (subList != null) {
                for (CompleteData data : subList) {
                    data.saveOrUpdate(true, true, false);
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isFavorited) {
            mIsFavorited = isFavorited;
            mListener.onFavoriteChange(isFavorited);
        }
    }

    public class RefreshTask extends AsyncTask<CompleteData, Void, Boolean> {
        @Override
        protected Boolean doInBackground(CompleteData... params) {
            CompleteData group = params[0];
            String cpId = group.getId();
            String type = group.getType();
            String[] projection = new String[]{"favorite_time"};
            String where = String.format("%s = ?", "type");
            String[] whereArgs = new String[]{type};
            Boolean isFavorited = RadioUtil.safeQuery(RadioStore.Channel.getItemUri(cpId), projection, where, whereArgs, null,
                    new RadioUtil.QueryHandler<Boolean>() {
                        @Override
                        public Boolean handle(Cursor cursor) {
                            // An empty result or a favorite_time of 0 both give false; only a
                            // nonzero value counts as favorited.
                            if (cursor != null && cursor.moveToFirst()) {
                                int favoriteTime = cursor.getInt(0);
                                if (favoriteTime != 0) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
            return isFavorited;
        }

        @Override
        protected void onPostExecute(Boolean isFavorited) {
            mIsFavorited = isFavorited;
            mListener.onFavoriteChange(isFavorited);
        }

    }
}
