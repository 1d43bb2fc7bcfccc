/*
 * Holds pending commands for an asynchronous player and picks the next one to run. Callers add
 * commands from any thread, and poll works under the same lock. It drops each command that a later
 * queued command supersedes, then removes and returns the first due command with delay 0. If no
 * command is due, it returns the soonest future command with its remaining delay and leaves it
 * queued. An empty queue gives null.
 */
package com.xiaomi.music.asyncplayer;

import android.util.Pair;

import com.xiaomi.music.util.MusicLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

/**
 * Task queue used by {@link AsyncAudioPlayer}
 *
 */
class PollQueue {

    /**
     * The list doubles as the lock for add and poll, while dumpQueue reads it without locking.
     */
    private final LinkedList<Command> mQueue = new LinkedList<Command>();

    /**
     * Add command into queue
     * 
     * @param e command {@link Command}
     */
    public void add(Command e) {
        synchronized (mQueue) {
            mQueue.add(e);
        }
    }

    /**
     * poll task
     * @return  polled task
     */
    public Pair<Command, Long> poll() {
        synchronized (mQueue) {
            Pair<Command, Long> result = null;
            try {
                Command e = null;
                Command longDuration = null;
                long longTime = 0;
                long now = Command.now(TimeUnit.MILLISECONDS);
                ListIterator<Command> lit = mQueue.listIterator();
                while (lit.hasNext()) {
                    Command cmd = lit.next();
                    // A positive value means the command is not yet due; for example, time 1500
                    // and now 1000 give 500.
                    long duration = cmd.time(TimeUnit.MILLISECONDS) - now;
                    if (duration > 0) {
                        Iterator<Command> next = mQueue.listIterator(lit.nextIndex());
                        // A future command that any later command supersedes is dropped before it
                        // can ever run.
                        if (isRemovable(cmd, next)) {
                            lit.remove();
                            continue;
                        }
                        // Keeps the smallest positive delay despite the variable names; delays of
                        // 800 then 300 leave 300.
                        if (longDuration == null || duration < longTime) {
                            longDuration = cmd;
                            longTime = duration;
                        }
                        continue;
                    }
                    // The due command is removed first, so the check below only sees commands
                    // after it, and a superseded due command is discarded.
                    lit.remove();
                    Iterator<Command> next = mQueue.listIterator(lit.nextIndex());
                    if (!isRemovable(cmd, next)) {
                        e = cmd;
                        break;
                    }
                }
                if (e != null) {
                    result = Pair.create(e, 0L);
                }
                // This command stays in the queue, so a later poll returns it again once it is
                // due.
                if (result == null && longDuration != null) {
                    result = Pair.create(longDuration, longTime);
                }
                return result;
            } finally {
                MusicLog.i("AsyncAudioPlayer", "Result is "
                        + String.valueOf(result != null ? result.first : null));
            }
        }
    }

    @SuppressWarnings("unused")
    private void dumpQueue(String prefix) {
        long now = Command.now(TimeUnit.MILLISECONDS);
        StringBuilder sb = new StringBuilder();
        sb.append(prefix).append(": ");
        for (Command s : mQueue) {
            sb.append(s.mType).append(":").append(now - s.time(TimeUnit.MILLISECONDS))
                    .append(", ");
        }
        MusicLog.i("AsyncAudioPlayer", sb.toString());
    }

    /**
     * True when command.isRemovable accepts any remaining element; an empty iterator gives false.
     */
    public final boolean isRemovable(Command command, Iterator<Command> it) {
        while (it.hasNext()) {
            if (command.isRemovable(it.next())) {
                return true;
            }
        }
        return false;
    }
}
