/*
 * Runs the GCM plug-in once as a host app would and prints each result rather than asserting it.
 * run gives the app the C2D_MESSAGE permission and a receiver that requires SEND and filters
 * RECEIVE. startHost then fills in the meta-data, platform context and sender id before any
 * checker or registrar call. Registration and unregistration are each followed by waitForNetwork
 * before the token is read. GcmPluginTest reuses these helpers through a static import.
 */
package com.pushwoosh.gcm;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PermissionInfo;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.gcm.checks.FirebaseChecker;
import com.pushwoosh.gcm.checks.PlayServicesChecker;
import com.pushwoosh.gcm.registrar.GcmPushRegistrar;
import com.pushwoosh.internal.network.NetworkModule;
import com.pushwoosh.internal.platform.AndroidPlatformModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Does the host's part: sets the app up as its manifest would, starts the plug-in and prints what it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmExample {
    /**
     * Digits only on purpose: InstanceID.key accepts only sender ids matching \d+, so this one
     * gets a token while "not-a-number" gets INVALID_SENDER.
     */
    static final String SENDER_ID = "123456789012";
    static final String SEND = "com.google.android.c2dm.permission.SEND";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        declarePermission(context);
        declareReceiver(context, "com.example.GcmReceiver", SEND, RECEIVE);
        startHost(context);
        // Expected to print false, since no Play services app is installed here; FirebaseChecker
        // prints true while no default FirebaseApp exists.
        System.out.println("PlayServicesChecker: " + new PlayServicesChecker(context).check());
        System.out.println("FirebaseChecker: " + new FirebaseChecker().check());

        GcmPushRegistrar registrar = new GcmPushRegistrar();
        registrar.init();
        registrar.checkDevice("ABCDE-12345");
        registrar.registerPW();
        // Without this wait the token could be read before the queued registration ran and still
        // be null.
        waitForNetwork();
        System.out.println("Token after registerPW: " + Pushwoosh.getInstance().getPushToken());
        registrar.unregisterPW();
        waitForNetwork();
        System.out.println("Token after unregisterPW: " + Pushwoosh.getInstance().getPushToken());
    }

    static void declarePermission(Context context) {
        PermissionInfo permission = new PermissionInfo();
        permission.name = context.getPackageName() + ".permission.C2D_MESSAGE";
        permission.packageName = context.getPackageName();
        shadowOf(context.getPackageManager()).addPermissionInfo(permission);
    }

    static void declareReceiver(Context context, String name, String permission, String action) throws Exception {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        ActivityInfo receiver = new ActivityInfo();
        receiver.name = name;
        receiver.packageName = context.getPackageName();
        receiver.permission = permission;
        // addOrUpdateReceiver replaces a receiver of the same name, so a second call with that
        // name changes its permission and may add a filter.
        packageManager.addOrUpdateReceiver(receiver);
        if (action != null) {
            packageManager.addIntentFilterForReceiver(new ComponentName(context, name), new IntentFilter(action));
        }
    }

    /** The Play services version meta-data, the platform module and the sender id, as the host sets them. */
    static void startHost(Context context) {
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        // This replaces any meta-data bundle the package info already had.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        AndroidPlatformModule.init(context);
        Pushwoosh.getInstance().setSenderId(SENDER_ID);
    }

    static void waitForNetwork() throws Exception {
        // The empty task queues behind every earlier task on NetworkModule's single thread, so
        // get() returns only after those have run.
        NetworkModule.execute(() -> { }).get();
    }
}
