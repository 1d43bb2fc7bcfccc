package com.miui.fmservice;

import com.miui.fmservice.IFmServiceCallback;

/**
 * The FM tuner. Frequencies are in MHz (101.5); every power, tune and seek request is answered
 * later through the registered callback.
 */
interface IFmService {
    void initService();
    void registerCallbacks(IFmServiceCallback callback);
    void powerUp(float frequency);
    void powerDown();
    boolean isPowerUp();
    void tuneStation(float frequency);
    void seekStation(float frequency, boolean up);
    void stopSeek();
    void setSpeakerPhoneOn(boolean on);
    boolean isSpeakerPhoneOn();
}
