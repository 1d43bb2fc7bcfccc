/*
 * Turns media-button broadcasts into playback commands for the radio service and ignores them
 * whenever the phone is not idle. When the "is_oneshot" preference is set, key releases are
 * rebroadcast as oneshot_ intents. Otherwise the play/pause, next, previous, rewind and
 * fast-forward keys feed per-key MediaButtonEvent state machines, while play, pause and stop send
 * their command directly. Each state machine decodes down/up sequences into single, double, triple
 * and long clicks using delayed main-looper messages, and each decoded click reaches the service
 * through doCommand. Handled events abort the broadcast.
 */
package com.miui.radio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.xiaomi.music.util.MusicLog;

public class RadioMediaButtonIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "RadioMediaButtonIntentReceiver";

    /**
     * Puts the command in the "command" extra of an explicit intent to the service class supplied
     * by ApplicationHelper, with action com.miui.radio.musicservicecommand. Command strings such
     * as "backword" are passed exactly as written.
     */
    static void doCommand(Context context, String command) {
        Intent i = new Intent(context, ApplicationHelper.instance().getServiceClass());
        i.setAction("com.miui.radio.musicservicecommand");
        i.putExtra("command", command);
        context.startService(i);
    }

    /**
     * The five decoders are static, so their state and pending messages persist across onReceive
     * calls; this is what lets separate down and up broadcasts combine into one gesture. Rewind
     * and fast-forward react only to holds, so a short press of either sends nothing.
     */
    private static MediaButtonEvent sRewindEvent = new MediaButtonEvent() {
        @Override
        protected void handleLongClick(Context context) {
            doCommand(context, "backword");
        }

    };
    private static MediaButtonEvent sForwardEvent = new MediaButtonEvent() {
        @Override
        protected void handleLongClick(Context context) {
            doCommand(context, "forward");
        }

    };
    /**
     * Previous and next send their command on a short press, and while held they send a seek
     * command repeatedly, every LONG_PRESS_DELAY ms.
     */
    private static MediaButtonEvent sPreviousEvent = new MediaButtonEvent() {
        @Override
        protected void handleLongClick(Context context) {
            doCommand(context, "backword");
        }

        @Override
        protected void handleSingleClick(Context context) {
            doCommand(context, "previous");
        }

    };
    private static MediaButtonEvent sNextEvent = new MediaButtonEvent() {
        @Override
        protected void handleLongClick(Context context) {
            doCommand(context, "forward");
        }

        @Override
        protected void handleSingleClick(Context context) {
            doCommand(context, "next");
        }

    };
    /**
     * Play/pause is the only decoder with double and triple clicks. Its single click fires as soon
     * as the first key is released. A double press therefore sends togglepause and then next, and
     * a triple press sends togglepause and then previous.
     */
    private static MediaButtonEvent sPlayPauseEvent = new MediaButtonEvent() {
        @Override
        protected boolean supportDoubleClick() {
            return true; // next
        }

        @Override
        protected boolean supportTripleClick() {
            return true; // previous
        }

        @Override
        protected void handleLongClick(Context context) {
            doCommand(context, "previous");
        }

        @Override
        protected void handleSingleClick(Context context) {
            doCommand(context, "togglepause");
        }

        protected void handleDoubleClick(Context context) {
            doCommand(context, "next");
        }

        protected void handleTripleClick(Context context) {
            doCommand(context, "previous");
        }
    };

    /**
     * Returns true for every keycode it recognizes, so the broadcast is aborted even before the
     * state machine has produced a command. The local command value only feeds the log line.
     * Unlisted keys return false and pass on to other receivers.
     */
    private static boolean handleList(Context context, Intent intent, KeyEvent event, int keycode, int action) {
        String command = null;

        // events from source 4098 always restart the click state machine
        boolean isForbidDoubleClick = event.getSource() == 4098;
        switch (keycode) {
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            command = "togglepause";
            sPlayPauseEvent.switchState(context, action, isForbidDoubleClick);
            break;
        // Stop, play and pause bypass the state machines and send their command for each event of
        // these keys, whatever its action.
        case KeyEvent.KEYCODE_MEDIA_STOP:
            command = "stop";
            doCommand(context, "stop");
            break;

        case KeyEvent.KEYCODE_MEDIA_NEXT:
            command = "next";
            sNextEvent.switchState(context, action, isForbidDoubleClick);
            break;

        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            command = "previous";
            sPreviousEvent.switchState(context, action, isForbidDoubleClick);
            break;

        case KeyEvent.KEYCODE_MEDIA_REWIND:
            command = "backword";
            sRewindEvent.switchState(context, action, isForbidDoubleClick);
            break;
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            command = "forward";
            sForwardEvent.switchState(context, action, isForbidDoubleClick);
            break;
        case KeyEvent.KEYCODE_MEDIA_PLAY:
            command = "play";
            doCommand(context, "play");
            break;
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
            command = "pause";
            doCommand(context, "pause");
            break;
        }

        MusicLog.i(TAG, String.format("action = %d, repeatCount = %d, command = %s, keycode = %s", action,
                event.getRepeatCount(), command, KeyEvent.keyCodeToString(keycode)));

        if (command != null) {
            return true;
        }
        return false;
    }

    /**
     * In one-shot mode only non-down events act, so a press yields one broadcast on release. The
     * broadcast's action is the command string itself, sent with sendBroadcast rather than to the
     * service. The method always returns true, so every media-button event is consumed in this
     * mode, unmapped keys included.
     */
    private static boolean handleOneShot(Context context, Intent intent, KeyEvent event, int keycode, int action) {
        if (action != KeyEvent.ACTION_DOWN) {
            String command = null;
            switch (keycode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                command = "oneshot_togglepause";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                command = "oneshot_play";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            // Stop is treated as pause in this mode.
            case KeyEvent.KEYCODE_MEDIA_STOP:
                command = "oneshot_pause";
                break;
            }

            MusicLog.i(TAG, String.format("action = %d, repeatCount = %d, command = %s", action,
                    event.getRepeatCount(), command));

            if (command != null) {
                Intent i = new Intent(command);
                context.sendBroadcast(i);
            }
        }

        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        MusicLog.i(TAG, "handle action:" + intentAction);
        if (intentAction != null && Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            boolean handled = false;
            // During ringing or an active call nothing is handled, and the broadcast is left for
            // other receivers.
            if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    int keycode = event.getKeyCode();
                    int action = event.getAction();
                    // The preference picks one of the two handlers for each event; in one-shot
                    // mode the state machines are not touched.
                    if (PreferenceCache.getPrefAsBoolean(context, "is_oneshot")) {
                        if (handleOneShot(context, intent, event, keycode, action)) {
                            handled = true;
                        }
                    } else {
                        if (handleList(context, intent, event, keycode, action)) {
                            handled = true;
                        }
                    }
                    if (handled) {
                        // Stops an ordered broadcast from reaching lower-priority receivers.
                        abortBroadcast();
                    }
                }
            }
        }
    }

    /**
     * State machine for one key. Each state names the down/up sequence seen so far; for example,
     * STATE_DOWN_UP_DOWN is press, release, press. switchState advances the state on each key
     * event and schedules MSG_CLICK_EVENT. When that message arrives, doClick reads the current
     * state and fires the matching callback. Subclasses choose which gestures exist through
     * supportDoubleClick, supportTripleClick and the handle methods.
     */
    private static class MediaButtonEvent {
        private static final int STATE_INIT = 0;
        private static final int STATE_DOWN = 1;
        private static final int STATE_DOWN_DOWN = 2;
        private static final int STATE_DOWN_UP = 3;
        private static final int STATE_DOWN_UP_DOWN = 4;
        private static final int STATE_DOWN_UP_DOWN_UP = 5;
        private static final int STATE_DOWN_UP_DOWN_UP_DOWN = 6;
        private static final int STATE_DOWN_UP_DOWN_UP_DOWN_UP = 7;
        /**
         * Delays are in milliseconds. A held key repeats its long-click callback every 260 ms, and
         * on a multi-click key the next press must come within 1000 ms to extend the gesture.
         * MAX_REPEAT_COUNT caps one hold at 100 long-click callbacks, about 26 seconds.
         */
        private static final int LONG_PRESS_DELAY = 260;
        private static final int MSG_CLICK_EVENT = 0;
        private static final int MAX_REPEAT_COUNT = 100;
        /**
         * Passed as arg1 to mark the delayed message that only closes a single-click window
         * instead of firing another callback.
         */
        private static final int FLAT_JUST_RESET = 1;
        private static final int MULTI_PRESS_DELAY = 1000;
        private int mState = STATE_INIT;
        private int mRepeatCount = 0;

        /**
         * Returns to idle and cancels any pending click or reset message, so a stale timer cannot
         * fire a callback for an older gesture.
         */
        protected void init() {
            mState = STATE_INIT;
            mRepeatCount = 0;
            mHandler.removeMessages(MSG_CLICK_EVENT);
        }

        protected boolean supportDoubleClick() {
            return false;
        }

        protected boolean supportTripleClick() {
            return false;
        }

        protected void handleLongClick(Context context) {
        }

        protected void handleSingleClick(Context context) {
        }

        protected void handleDoubleClick(Context context) {
        }

        protected void handleTripleClick(Context context) {
        }

        protected void switchState(Context context, int action, boolean isForbidDoubleClick) {
            // From that source every down, including key repeats while held, lands back in
            // STATE_DOWN. Only single clicks are decoded for it.
            if (isForbidDoubleClick && action == KeyEvent.ACTION_DOWN) {
                init();
            }

            switch (mState) {
            case STATE_INIT:
                if (action == KeyEvent.ACTION_DOWN) {
                    // A fresh press cancels any leftover message from an earlier gesture.
                    mState = STATE_DOWN;
                    mHandler.removeMessages(MSG_CLICK_EVENT);
                }
                break;
            case STATE_DOWN:
                // A quick release posts the message with no delay, so the single click runs as
                // soon as the main looper handles it. A second down without an up is a key repeat
                // from holding and starts the long-press timer.
                if (action == KeyEvent.ACTION_UP) {
                    mState = STATE_DOWN_UP;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_CLICK_EVENT, context));
                } else if (action == KeyEvent.ACTION_DOWN) {
                    mState = STATE_DOWN_DOWN;
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CLICK_EVENT, context),
                            LONG_PRESS_DELAY);
                }
                break;
            case STATE_DOWN_UP:
                // Only double-click keys move on from here. The new press removes the pending
                // reset so the window does not close mid-gesture.
                if (supportDoubleClick() && action == KeyEvent.ACTION_DOWN) {
                    mState = STATE_DOWN_UP_DOWN;
                    mHandler.removeMessages(MSG_CLICK_EVENT);
                }
                break;
            case STATE_DOWN_DOWN:
                // Releasing after a hold stops the repeating long-click messages and returns to
                // idle. Further repeat downs while held change nothing in this state.
                if (action == KeyEvent.ACTION_UP) {
                    mHandler.removeMessages(MSG_CLICK_EVENT);
                    init();
                }
                break;
            case STATE_DOWN_UP_DOWN:
                if (action == KeyEvent.ACTION_UP) {
                    mState = STATE_DOWN_UP_DOWN_UP;
                    // With triple-click support, the double click waits 1000 ms for a third press;
                    // without it, the zero delay fires the double click at once.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CLICK_EVENT, context),
                            supportTripleClick() ? MULTI_PRESS_DELAY : 0);
                }
                break;
            case STATE_DOWN_UP_DOWN_UP:
                if (supportTripleClick() && action == KeyEvent.ACTION_DOWN) {
                    mState = STATE_DOWN_UP_DOWN_UP_DOWN;
                    mHandler.removeMessages(MSG_CLICK_EVENT);
                }
                break;
            case STATE_DOWN_UP_DOWN_UP_DOWN:
                if (action == KeyEvent.ACTION_UP) {
                    mState = STATE_DOWN_UP_DOWN_UP_DOWN_UP;
                    // The third release fires the triple click immediately.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_CLICK_EVENT, context));
                }
                break;
            }
        }

        /**
         * send callback by state
         * 
         * @param context
         * @param justReset true : just reset state
         */
        private void doClick(Context context, boolean justReset) {
            switch (mState) {
            case STATE_DOWN_DOWN:
                // Each long-click callback counts one repeat and schedules the next one 260 ms
                // later, unless the cap is reached or a message is already queued. Example: after
                // the 100th callback mRepeatCount is 100, so nothing is rescheduled and the hold
                // sends no more commands until release.
                mRepeatCount++;
                handleLongClick(context);
                if (mRepeatCount < MAX_REPEAT_COUNT && !mHandler.hasMessages(MSG_CLICK_EVENT)) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CLICK_EVENT, context), LONG_PRESS_DELAY);
                }
                MusicLog.i(TAG, "handleLongClick");
                break;
            case STATE_DOWN_UP:
                // The delayed FLAT_JUST_RESET message lands here when no second press came within
                // 1000 ms, and it only closes the window.
                if (justReset) {
                    init();
                } else {
                    handleSingleClick(context);
                    // Multi-click keys stay in STATE_DOWN_UP for MULTI_PRESS_DELAY so a second
                    // press can still follow; other keys return to idle at once.
                    if (supportDoubleClick() || supportTripleClick()) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CLICK_EVENT, FLAT_JUST_RESET, 0),
                                MULTI_PRESS_DELAY);
                    } else {
                        init();
                    }
                }
                MusicLog.i(TAG, "handleSingleClick");
                break;
            case STATE_DOWN_UP_DOWN_UP:
                handleDoubleClick(context);
                init();
                MusicLog.i(TAG, "handDoubleClick");
                break;
            case STATE_DOWN_UP_DOWN_UP_DOWN_UP:
                handleTripleClick(context);
                init();
                MusicLog.i(TAG, "handTripleClick");
                break;
            }
        }

        /**
         * Each decoder has its own handler on the main looper, so click callbacks and doCommand
         * run on the main thread. The message object carries the Context for the callbacks, but
         * the reset message carries none.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_CLICK_EVENT:
                    doClick((Context) msg.obj, msg.arg1 == FLAT_JUST_RESET);
                    break;
                }
            }
        };
    }

    /**
     * Returns all five decoders to idle and drops their pending messages.
     */
    private static void initMediaButton() {
        sRewindEvent.init();
        sForwardEvent.init();
        sPreviousEvent.init();
        sNextEvent.init();
        sPlayPauseEvent.init();
    }
}
