package com.sydalio.android;

/**
 * Implemented by the application to hear when Sydalio.update has finished.
 */
public interface SydalioCallback {

    /**
     * Called on the main thread once an update has finished; updated is true only if newer strings
     * were stored.
     */
    void onLocalizeFinished(boolean updated);
}
