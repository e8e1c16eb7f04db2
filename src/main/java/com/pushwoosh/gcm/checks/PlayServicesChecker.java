/*
 * Decides whether the device can receive pushes through Google Play Services. It first confirms by
 * reflection that the Play Services classes are present, then asks GoogleApiAvailability for the
 * device's status. A missing library aborts with IllegalStateException rather than a false result.
 * An unavailable or outdated service is logged and reported as false.
 */
package com.pushwoosh.gcm.checks;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pushwoosh.internal.checker.Checker;
import com.pushwoosh.internal.utils.PWLog;

/**
 * Checks if device can receive push notifications
 */
public class PlayServicesChecker implements Checker {
    /**
     * Used only for the availability query against the installed Play Services.
     */
    private final Context context;

    public PlayServicesChecker(Context context) {
        this.context = context;
    }

    @Override
    public boolean check() {
        if (!hasPlayServicesLibrary()) {
            return false;
        }

        return isPlayServicesAvailable();
    }

    private boolean hasPlayServicesLibrary() {
        try {
            // Looking the class up by name detects a missing library here, before a direct
            // reference to GoogleApiAvailability could fail with NoClassDefFoundError.
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            return true;
        } catch (ClassNotFoundException e) {
            PWLog.error("You must add \"compile 'com.google.android.gms:play-services-gcm:11.+'\" line to your app build.gradle.");
            throw new IllegalStateException("You must add \"compile 'com.google.android.gms:play-services-gcm:11.+'\" line to your app build.gradle.", e);
        }
    }

    private boolean isPlayServicesAvailable() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        // Wrapping the raw status code gives isSuccess and a readable toString for the log.
        ConnectionResult result = new ConnectionResult(status);
        if (!result.isSuccess()) {
            PWLog.error("Google Play Services unavailable or out of date ("
                    + result.toString() + "); User resolvable: "
                    + GoogleApiAvailability.getInstance().isUserResolvableError(status));
            return false;
        }

        return true;
    }
}
