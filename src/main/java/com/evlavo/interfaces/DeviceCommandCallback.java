package com.evlavo.interfaces;

/**
 * Callback implemented to report the result of an executed command
 */
public interface DeviceCommandCallback {

    /**
     * Length of result byte array
     */
    int COMMAND_RESULT_LENGTH = 1;

    /**
     * Error codes
     */
    int ERROR_SEND_COMMAND = 1; // error when writing command
    int ERROR_NO_DATA = 2; // error when no response was received from device
    int ERROR_CHARACTERISTIC_READ = 3; // error when reading from result characteristic

    /**
     * Callback triggered when an error occurs while attempting to execute a command.
     */
    void onCommandError();

    /**
     * Callback reporting the result of a device command.
     *
     * @param result Result of command
     */
    void onCommandResult(final boolean result);
}
