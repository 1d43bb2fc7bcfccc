/*
 * bindToService starts and binds the service and files each connection under its own wrapper
 * context. When the service connects, the proxy is stored in sService, and the static getters read
 * it from there. unbindFromService removes the entry and clears sService once no binding remains.
 * Each getter reads sService into a local once and returns null or false when nothing is bound or
 * the remote call fails. playAll instead uses the service it is given.
 */
package com.miui.radio.ui.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.service.RadioPlaybackService;
import com.miui.radio.utils.GlobalIds;
import com.xiaomi.music.util.MusicLog;

import java.util.HashMap;

/**
 * Binds the screens to RadioPlaybackService and answers the static questions about playback
 * (current id, channel, playing) from the last connected binder.
 */
public class ServiceHelper {
    static final String TAG = "ServiceHelper";

    /**
     * One proxy shared by all bindings: the latest connection overwrites it, and any disconnect
     * clears it even while other bindings remain.
     */
    private static IRadioPlaybackService sService = null;
    /**
     * Keyed by the wrapper made in each bind call, so two binds from the same context get separate
     * entries; the token carries the key back.
     */
    private static final HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

    public static class ServiceToken {
        final ContextWrapper mWrappedContext;

        ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    /** Starts the service and binds to it; callback hears the connection. Null when it fails. */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        ContextWrapper cw = new ContextWrapper(context);
        Intent intent = new Intent(cw, RadioPlaybackService.class);
        // The bind uses flags 0, without BIND_AUTO_CREATE, so it does not create the service;
        // startService does, and keeps it running after every screen unbinds.
        cw.startService(intent);
        ServiceBinder sb = new ServiceBinder(callback);
        // When the bind fails, nothing is stored and null is returned, though the service has
        // already been started.
        if (cw.bindService(intent, sb, 0)) {
            synchronized (sConnectionMap) {
                sConnectionMap.put(cw, sb);
            }
            return new ServiceToken(cw);
        }
        MusicLog.e(TAG, "Failed to bind to service");
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        ContextWrapper cw = token.mWrappedContext;
        ServiceBinder sb;
        synchronized (sConnectionMap) {
            sb = sConnectionMap.remove(cw);
            // sService is cleared only when the last binding goes, so other screens keep a working
            // proxy.
            if (sConnectionMap.isEmpty()) {
                sService = null;
            }
        }
        // sb is null for a token that was already unbound; the check avoids calling unbindService
        // with an unregistered connection, which throws IllegalArgumentException.
        if (sb != null) {
            cw.unbindService(sb);
        }
    }

    /**
     * Plays ids (the items' own ids, not global ids) of a channel type from pos. The type is set
     * first, as the service reads it when it opens the first item.
     */
    public static void playAll(IRadioPlaybackService service, String channelType, boolean isLocal,
                               String[] ids, int pos, int action) {
        if (service == null || ids == null || ids.length == 0) {
            return;
        }
        try {
            service.setChannelType(channelType);
            service.setLocalFlag(isLocal);
            // Playback starts only when open reports success.
            if (service.open(channelType, ids, pos, action)) {
                service.play();
            }
        } catch (RemoteException e) {
            MusicLog.e(TAG, "playAll failed", e);
        }
    }

    public static void togglePause() {
        // Reading the field once means a disconnect on another thread between the null check and
        // the call cannot cause a NullPointerException here.
        IRadioPlaybackService service = sService;
        if (service != null) {
            try {
                if (service.isPlaying()) {
                    service.pause();
                } else {
                    service.play();
                }
            } catch (RemoteException e) {
                MusicLog.e(TAG, "togglePause failed", e);
            }
        }
    }

    public static boolean isPlaying() {
        IRadioPlaybackService service = sService;
        try {
            return service != null && service.isPlaying();
        } catch (RemoteException e) {
            return false;
        }
    }

    public static String getCurrentGlobalId() {
        IRadioPlaybackService service = sService;
        try {
            return service != null ? service.getGlobalId() : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    /** The current item's own id, as the lists hold it. */
    public static String getCurrentAudioId() {
        // When no service is bound, the global id is null and that null is passed to
        // GlobalIds.getId.
        return GlobalIds.getId(getCurrentGlobalId());
    }

    public static String getChannelId() {
        IRadioPlaybackService service = sService;
        try {
            return service != null ? service.getChannelId() : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    public static String getChannelType() {
        IRadioPlaybackService service = sService;
        try {
            return service != null ? service.getChannelType() : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    private static class ServiceBinder implements ServiceConnection {
        private final ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface gives a proxy for the binder, and the static getters then use that
            // proxy.
            sService = IRadioPlaybackService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The callback runs before sService is cleared, so during onServiceDisconnected the
            // static getters still use the old proxy.
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            sService = null;
        }
    }
}
