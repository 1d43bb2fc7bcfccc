/*
 * Runs AsyncTasks on one shared cached thread pool, so tasks run in parallel on threads created as
 * needed and then reused.
 */
package com.miui.radio.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AsyncTaskExecutor {
    private static final Executor sAsyncTaskExecutor = Executors.newCachedThreadPool();

    public static <Params> void execute(AsyncTask<Params, ?, ?> task, Params... params) {
        task.executeOnExecutor(sAsyncTaskExecutor, params);
    }
}
