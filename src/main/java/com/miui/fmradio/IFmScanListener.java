package com.miui.fmradio;

/**
 * Interface used to know the scan events.
 */
public interface IFmScanListener {
    void onScanStart();
    void onScanComplete(int station);
    /**
     * Called once for each frequency found during a scan.
     */
    void onStationScaned(int frequency);
}
