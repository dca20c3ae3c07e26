package com.evlavo.interfaces;

/**
 * Interface used to pass device statuses that should be displayed to the user.
 */
public interface BleStatusCallback {

    void showThisStatus(final String msg);
}
