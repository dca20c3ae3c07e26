/*
 * Runs as a foreground service that keeps fused location updates coming and holds the newest fix
 * in lastKnownLocation, which other code reads through getLastLoc. onCreate builds the location
 * client and request, asks once for the last known location, publishes the service to Global
 * through a weak reference, and then requests updates. onStartCommand raises the service to the
 * foreground with a low-priority notification, using a notification channel on Android O and
 * later. onDestroy removes the update callback and drops the client.
 */
package com.evlavo.netivimbt.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.evlavo.netivimbt.Global;
import com.evlavo.netivimbt.R;

import java.lang.ref.WeakReference;

public class LocationChecker extends Service {

    private static final String TAG = "LocationChecker";

    /**
     * Desired time between updates; with 10000 ms the fastest interval below is 5000 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Both notification branches use this same ID, so repeated start commands replace one
     * notification instead of adding more.
     */
    private static final int LOCATION_SERVICE_KEEPALIVE_ID = 98547;

    public static final String NOTIFICATION_CHANNEL_ID = "com.evlavo.netivimbt.location";

    FusedLocationProviderClient mFusedLocationClient;
    /**
     * Set by ConnectToGoogle during onCreate, so the check in onStartCommand normally skips a
     * second last-location request on later start commands.
     */
    boolean Connected = false;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    /**
     * Filled first by the one-off last-location request and then overwritten by each update; it
     * stays null until one of them delivers a fix.
     */
    Location lastKnownLocation;

    /**
     * Precondition: mFusedLocationClient must already be set, because getLastLocation calls it
     * directly.
     */
    private void ConnectToGoogle() {
        Connected = true;
        getLastLocation();
    }

    public Location getLastLoc() {
        return lastKnownLocation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = createNotificationChannel(NOTIFICATION_CHANNEL_ID);
            Notification.Builder nb = new Notification.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.service_text))
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_launcher);
            Notification notification = nb.build();

            // Puts the service in the foreground with the channel-based notification.
            startForeground(LOCATION_SERVICE_KEEPALIVE_ID, notification);

        } else {
            // Below Android O the channel ID passed to NotificationCompat is ignored, so the
            // minimum priority controls how the notification is shown.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.service_text))
                            .setPriority(NotificationCompat.PRIORITY_MIN).setAutoCancel(true);
            Notification notification = notificationBuilder.build();
            startForeground(LOCATION_SERVICE_KEEPALIVE_ID, notification);
        }
        if (!Connected) {
            ConnectToGoogle();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        createLocationRequest();
        ConnectToGoogle();
        // The weak reference lets Global reach this service without keeping it alive after the
        // system destroys it.
        Global.self.locChecker = new WeakReference<LocationChecker>(this);

        // The callback must exist before requestLocationUpdates runs, because it is passed in
        // there.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onNewLocation(locationResult.getLastLocation());
            }
        };
        // onCreate runs on the main thread, so Looper.myLooper() makes updates arrive on the main
        // looper.
        requestLocationUpdates();
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DisconnectFromLocation();
        Connected = false;
    }

    public void DisconnectFromLocation() {
        if (mFusedLocationClient != null) {
            // The same callback object is passed that was registered, so the registration it made
            // is removed.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mFusedLocationClient = null;
        }
    }

    private void onNewLocation(Location location) {
        Log.i(TAG, "New location: " + location);
        lastKnownLocation = location;
    }

    private void getLastLocation() {
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            // A successful task can still hold null when the device has no cached
                            // location, so both conditions are checked.
                            if (task.isSuccessful() && task.getResult() != null) {
                                lastKnownLocation = task.getResult();
                            } else {
                                Log.w(TAG, "Failed to get location.");
                            }
                        }
                    });
        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission." + unlikely);
        }
    }

    public void requestLocationUpdates() {
        Log.i(TAG, "Requesting location updates");
        try {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }
    }

    @TargetApi(26)
    private String createNotificationChannel(String channelId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            // The channel cannot be created without the manager, so startup fails here rather than
            // later in startForeground.
            throw new AssertionError("NotificationManager obj cannot be null");
        }
        String appName = getString(R.string.notify_chnl_name);

        // IMPORTANCE_MIN keeps the keep-alive notification as unobtrusive as the system allows.
        NotificationChannel channel = new NotificationChannel(channelId, appName,
                NotificationManager.IMPORTANCE_MIN);

        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setDescription(getString(R.string.notify_chnl_description));


        // Creating a channel whose ID already exists does not add a duplicate, so calling this on
        // every start command is harmless.
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }
}
