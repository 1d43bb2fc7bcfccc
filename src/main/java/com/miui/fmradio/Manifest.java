package com.miui.fmradio;

/**
 * Constants holding the app's permission name strings.
 */
public final class Manifest {

    public static final class permission {
        /**
         * Permission to receive Mi Push messages.
         */
        public static final String MIPUSH_RECEIVE = "com.miui.fmradio.permission.MIPUSH_RECEIVE";
    }
}
