/*
 * Shows toast text from any thread by posting a message to a handler on the main looper. The
 * context and text travel in MsgData objects taken from a small pool and released once the toast
 * is shown. A single static Toast is reused, so each new message replaces the text of the previous
 * one.
 */
package com.xiaomi.music.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import miui.util.Pools;

public class ToastHelper {

    private static Toast sToast = null;

    private static final int MSG_TOAST = 0;
    
    /**
     * Bound to the main looper, so toast creation and display run on the main thread whatever
     * thread called toastSafe.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TOAST:
                    if (msg.obj != null) {
                        MsgData data = (MsgData)msg.obj;
                        Toast toast = getToast(data.context);
                        toast.setText(data.message);
                        toast.show();
                        // Releasing runs onRelease, which clears the context and text so the
                        // pooled object holds no references between uses.
                        MsgData.sPool.release(data);
                    }
                    break;
            }
        }
    };
    
    public static void toastSafe(Context context, String toastString) {
        MsgData data = MsgData.sPool.acquire();
        data.context = context;
        data.message = toastString;
        sHandler.sendMessage(sHandler.obtainMessage(MSG_TOAST, data));
    }
    
    /**
     * The string is formatted on the calling thread, and only the finished text is posted.
     */
    public static void toastSafe(Context context, int stringId, Object... formatArgs) {
        String toast = context.getString(stringId, formatArgs);
        toastSafe(context, toast);
    }
    
    private static Toast getToast(Context context) {
        // A new Toast is built when none exists or its view is gone; it holds the application
        // context of the message that created it.
        if (sToast == null || sToast.getView() == null) {
            sToast = Toast.makeText(context.getApplicationContext(), null, Toast.LENGTH_SHORT);
        }
        return sToast;
    }

    /**
     * Dropping the cached Toast makes the next message build a new one through getToast.
     */
    public static void resetToast() {
        sToast = null;
    }

    static final class MsgData {
        public Context context;
        public String message;

        /**
         * The pool keeps up to 4 released objects, and createInstance supplies a new MsgData when
         * acquire needs one.
         */
        static Pools.Pool<MsgData> sPool = Pools.createSimplePool(
                new Pools.Manager<MsgData>() {
                    @Override
                    public MsgData createInstance() {
                        return new MsgData();
                    }

                    @Override
                    public void onRelease(MsgData element) {
                        element.context = null;
                        element.message = null;
                    }
                },
                4);
    }
}
