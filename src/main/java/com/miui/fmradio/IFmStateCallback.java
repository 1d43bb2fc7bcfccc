package com.miui.fmradio;

/**
 * Interface used to know the call back informations of fm service.
 */
public interface IFmStateCallback {
    //Call backs to indicate the fm service state.
    void onFmServiceReady();
    /**
     * Service-level error, separate from the FM state callbacks below.
     */
    void onFmServiceError(int code, int station);
    void onFmServiceDestroyed();

    //Call backs of fm's state
    void onFmTurnedOn();
    /**
     * Needed, together with onFmServiceReady, before turnFmOn may be called.
     */
    void onFmTurnedOff();
    void onFmTuneCompleted(int station);
    void onFmAudioPathChanged(int path);
    void onFmSeekCompleted(int station);
    void onFmRdsChanged(String rds);
}
