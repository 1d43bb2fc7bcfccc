package com.miui.fmradio;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/** The device's part for the older FM screen: a wired headset (the FM antenna) is plugged in. */
@Implements(AudioSystem.class)
public class HeadsetAudioSystem extends ShadowAudioSystem {

    @Implementation
    protected static int getDeviceConnectionState(int device, String address) {
        return device == AudioSystem.DEVICE_OUT_WIRED_HEADSET
                ? AudioSystem.DEVICE_STATE_AVAILABLE : AudioSystem.DEVICE_STATE_UNAVAILABLE;
    }
}
