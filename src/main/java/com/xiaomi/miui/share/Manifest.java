/*
 * Declares the push-receive permission name as a string constant.
 */
package com.xiaomi.miui.share;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.miui.fmradio.permission.MIPUSH_RECEIVE";
    }
}
