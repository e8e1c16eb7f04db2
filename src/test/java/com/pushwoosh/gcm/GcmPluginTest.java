/*
 * Tests the registrar's device checks, registration and unregistration, and both start-up
 * checkers, using GcmExample's helpers to build the app's state. setUp puts back the static state
 * that tests change, the sender id and the stored push token, so each test starts unregistered
 * with SENDER_ID. Tests that register wait on NetworkModule before reading the token. They compare
 * it with what InstanceID keeps for that sender.
 */
package com.pushwoosh.gcm;

import static com.pushwoosh.gcm.GcmExample.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.gcm.checks.FirebaseChecker;
import com.pushwoosh.gcm.checks.PlayServicesChecker;
import com.pushwoosh.gcm.registrar.GcmPushRegistrar;
import com.pushwoosh.internal.utils.NotificationRegistrarHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GcmPluginTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final GcmPushRegistrar registrar = new GcmPushRegistrar();

    @Before
    public void setUp() {
        startHost(context);
        registrar.init();
        // The argument is ignored and the stored token becomes null, so null is enough to forget a
        // token an earlier test registered.
        NotificationRegistrarHelper.onUnregisteredFromRemoteNotifications(null);
    }

    @Test
    public void checkDevicePassesOnWellSetApp() throws Exception {
        declarePermission(context);
        declareReceiver(context, "com.example.GcmReceiver", SEND, RECEIVE);
        // Passes simply by not throwing.
        registrar.checkDevice("ABCDE-12345");
    }

    @Test
    public void checkDeviceRejectsEmptyIds() {
        assertFails(IllegalArgumentException.class, "mAppId", () -> registrar.checkDevice(""));
        Pushwoosh.getInstance().setSenderId("");
        // The app id is valid here, so only the emptied sender id can cause this failure.
        assertFails(IllegalArgumentException.class, "mSenderId", () -> registrar.checkDevice("ABCDE-12345"));
    }

    @Test
    public void checkDeviceRejectsEachManifestGap() throws Exception {
        // Each step fills one gap and expects the next message. The order of checks is:
        // permission, any receiver, one requiring SEND, one filtering RECEIVE, then that one
        // requiring SEND.
        assertManifestFails("does not define permission");
        declarePermission(context);
        assertManifestFails("No receiver for package");
        declareReceiver(context, "com.example.Unguarded", null, null);
        assertManifestFails("No receiver allowed");
        declareReceiver(context, "com.example.Guarded", SEND, null);
        assertManifestFails("No receivers for action");
        // Redeclaring updates the same receiver: it now filters RECEIVE but still requires no
        // permission.
        declareReceiver(context, "com.example.Unguarded", null, RECEIVE);
        assertManifestFails("Receiver com.example.Unguarded is not set with permission");
    }

    @Test
    public void registerStoresTheInstanceIdToken() throws Exception {
        registrar.registerPW();
        waitForNetwork();
        String token = Pushwoosh.getInstance().getPushToken();
        assertNotNull(token);
        // Equal because InstanceID returns the stored token for the same sender and scope instead
        // of issuing a new one.
        assertEquals(token, InstanceID.getInstance(context).getToken(SENDER_ID, "GCM", null));
    }

    @Test
    public void registerReportsRefusedSender() throws Exception {
        // Fails InstanceID's digits-only check, which throws IOException("INVALID_SENDER").
        Pushwoosh.getInstance().setSenderId("not-a-number");
        registrar.registerPW();
        waitForNetwork();
        assertNull(Pushwoosh.getInstance().getPushToken());
        assertLogged("Failed to register: INVALID_SENDER");
    }

    @Test
    public void unregisterDeletesTheToken() throws Exception {
        registrar.registerPW();
        waitForNetwork();
        String token = Pushwoosh.getInstance().getPushToken();
        registrar.unregisterPW();
        waitForNetwork();
        assertNull(Pushwoosh.getInstance().getPushToken());
        // Once the stored entry is gone, getToken issues a fresh random token, so it differs from
        // the old one.
        assertNotEquals(token, InstanceID.getInstance(context).getToken(SENDER_ID, "GCM", null));
    }

    @Test
    public void unregisterReportsRefusedSender() throws Exception {
        registrar.registerPW();
        waitForNetwork();
        String token = Pushwoosh.getInstance().getPushToken();
        Pushwoosh.getInstance().setSenderId("not-a-number");
        registrar.unregisterPW();
        waitForNetwork();
        // The changed sender fails InstanceID's check, so unregistering must leave the old token
        // in place.
        assertEquals(token, Pushwoosh.getInstance().getPushToken());
        assertLogged("Failed to unregister: INVALID_SENDER");
    }

    @Test
    public void playServicesCheckFailsWithoutPlayServicesApp() {
        assertFalse(new PlayServicesChecker(context).check());
        assertLogged("Google Play Services unavailable or out of date");
    }

    @Test
    public void firebaseCheckFailsOnceDefaultAppExists() {
        assertTrue(new FirebaseChecker().check());
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:123456789012:android:0").setApiKey("key").setProjectId("project").build());
        try {
            assertFalse(new FirebaseChecker().check());
            assertLogged("You have firebase instance.");
        } finally {
            // In finally so that a failed assertion does not leave a default app behind for later
            // tests.
            FirebaseApp.clearInstancesForTest();
        }
    }

    private void assertManifestFails(String message) {
        assertFails(IllegalStateException.class, message, () -> registrar.checkDevice("ABCDE-12345"));
    }

    private static void assertFails(Class<? extends Exception> type, String message, ThrowingRunnable call) {
        // assertThrows also fails on an exception of another type; the message need only contain
        // the text.
        assertTrue(assertThrows(type, call).getMessage().contains(message));
    }

    private static void assertLogged(String message) {
        // Matches by prefix across every log ShadowLog has captured, at any tag or level.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(message)));
    }
}
