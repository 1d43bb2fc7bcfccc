package com.miui.fmradio;

/**
 * Most calls need onFmServiceReady to have been delivered first, and every turnFmOn must be paired
 * with a turnFmOff.
 */
public interface IFmServiceManager {

    /**
     * Tune fm to certain frequency. Must call after onFmServiceReady().
     * @param frequency the frequency to tune to
     */
    boolean tuneFm(int frequency);

    /**
     * Seek up or down the fm. Must call after onFmServiceReady().
     * @param up up or down
     */
    boolean seekFm(boolean up);

    /**
     * Called to scanStation FM. Will call {@link IFmScanListener#onStationScaned(int)}
     * when one is scaned, and {@link IFmScanListener#onScanComplete(int)} when
     * scan completed. It must be called after {@link IFmStateCallback#onFmServiceReady()} has callbacked.
     */
    void scanStations();

    boolean isScanning();

    void abortScanStation();

    int getCurrentFrequency();

    /**
     * Called when you need to turn fm on. It must be called after
     * {@link IFmStateCallback#onFmServiceReady()} and
     * {@link IFmStateCallback#onFmTurnedOff()} has callbacked, indicate
     * the service is ready and fm is currently turned off.
     *
     * For every turnFmOn, a turnFmOff must be matched.
     *
     * @param station station to tune, no less than zero
     */
    void turnFmOn(int station);

    /**
     * Called when you need to turn fm off. It must be called when the fm is
     * turned on.
     *
     * For every turnFmOff, a turnFmOn must be matched.
     */
    void turnFmOff();

    /**
     * @return the current audio path
     */
    int getAudioPath();

    void setAudioPath(int path);

    /**
     * Release resource used by FmServiceManager. It can be called at any time
     * after FmServiceManager has constructed.
     */
    void destroy();

    /**
     * Receives the events of scanStations.
     */
    void setFmScanListener(IFmScanListener listener);

    /**
     * @return Whether the service is ready. It's not ready until after
     * {@link IFmStateCallback#onFmServiceReady()} called.
     */
    boolean isFmServiceReady();

    boolean isFmOn();

    /**
     * Receives the events that gate the calls in this interface, such as onFmServiceReady and
     * onFmTurnedOff.
     */
    void setFmStateCallback(IFmStateCallback callback);
}
