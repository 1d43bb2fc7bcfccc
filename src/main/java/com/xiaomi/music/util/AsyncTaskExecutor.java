/*
 * Runs work off the calling thread. AsyncTasks and LightAsyncTasks share one cached thread pool,
 * while executeWithTimeOut gives each Callable its own single-thread executor and waits a bounded
 * time for the result. LightAsyncTask computes on a pool thread and then posts the result to the
 * thread of the Handler it was given.
 */
package com.xiaomi.music.util;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncTaskExecutor {

    // reuse existing thread.
    private static final Executor sAsyncTaskExecutor = Executors.newCachedThreadPool();

    public static <Params> void execute(
            AsyncTask<Params, ?, ?> task, Params... params) {
        task.executeOnExecutor(sAsyncTaskExecutor, params);
    }

    public static <T> T executeWithTimeOut(Callable<T> task, long timeOutInMs) throws InterruptedException,
            ExecutionException, TimeoutException {
        ExecutorService es = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = es.submit(task);
            // Blocks for at most timeOutInMs and then throws TimeoutException. The shutdown below
            // does not interrupt the task, so it may keep running on its thread.
            return future.get(timeOutInMs, TimeUnit.MILLISECONDS);
        } finally {
            es.shutdown();
        }
    }

    public static abstract class LightAsyncTask<Param, Result> {

        private final Handler mHandler;

        public LightAsyncTask(Handler handler) {
            mHandler = handler;
        }

        protected abstract Result doInBackground(Param param);

        protected void onPostExecute(Result result) {
            // to be overridden
        }

        public void execute(final Param param) {
            executeOnExecutor(sAsyncTaskExecutor, param);
        }

        public void executeOnExecutor(Executor exec, final Param param) {
            exec.execute(new Runnable() {

                @Override
                public void run() {
                    // Runs on an executor thread. If it throws, nothing is posted and
                    // onPostExecute is skipped.
                    final Result result = doInBackground(param);
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            onPostExecute(result);
                        }
                    });
                }
            });
        }
    }
}
