/*
 * Wraps Android runtime permission requests for fine location and for Bluetooth connect plus scan.
 * Each public ask method checks shouldShowRequestPermissionRationale and, only when it returns
 * true, shows a DialogHelper disclosure. The OK button of that disclosure fires the matching
 * private request. The outcome arrives in the activity's onRequestPermissionsResult under one of
 * the request-code constants.
 */
package com.evlavo.netivimbt.handlers;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

import com.evlavo.netivimbt.R;
import com.evlavo.netivimbt.utils.DialogHelper;

public class PermissionsHandler {
    /**
     * Request codes that let the activity tell the two permission results apart in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_FINE_LOCATION = 42;
    public static final int PERMISSION_REQUEST_BLUETOOTH = 51;

    /**
     * Requests location permissions
     *
     * @param activity - the activity to request location permissions in
     */
    private static void locationPerm(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
    }

    /**
     * Shows a dialog explaining the location permission, then requests it
     */
    public static void showLocationPermissionDisclosure(Activity activity) {
        DialogHelper.get(activity).show(R.string.location_permission_ttl,
                R.string.location_permission_msg, R.string.ok,
                (dialog, id) -> locationPerm(activity));
    }

    public static void askLocationPerm(Activity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            showLocationPermissionDisclosure(activity);
        }
    }

    private static void BluetoothPerm(Activity activity) {
        // Both permissions go in one request, so the system reports them together under
        // PERMISSION_REQUEST_BLUETOOTH.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                PERMISSION_REQUEST_BLUETOOTH);
    }

    public static void showBluetoothPermissionDisclosure(Activity activity) {
        DialogHelper.get(activity).show(R.string.bluetooth_permission_ttl,
                R.string.bluetooth_permission_msg, R.string.ok,
                (dialog, id) -> BluetoothPerm(activity));
    }

    public static void askBluetoothPerm(Activity activity) {
        // The rationale check looks only at BLUETOOTH_CONNECT, although the request that follows
        // also asks for BLUETOOTH_SCAN.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.BLUETOOTH_CONNECT)) {
            showBluetoothPermissionDisclosure(activity);
        }
    }
}
