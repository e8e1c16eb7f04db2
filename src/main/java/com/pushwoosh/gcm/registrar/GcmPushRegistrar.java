/*
 * Registers and unregisters the device for GCM pushes through InstanceID, and passes the resulting
 * token or error to NotificationRegistrarHelper. The PushRegistrar methods delegate to a
 * RegistrationWorker created in init, so init must run before checkDevice, registerPW or
 * unregisterPW. checkDevice validates the app and sender ids and then the manifest, with
 * verifyManifest throwing IllegalStateException on a bad setup. register and unregister read their
 * inputs from Pushwoosh at call time and hand the blocking InstanceID calls to
 * NetworkModule.execute.
 */
package com.pushwoosh.gcm.registrar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.internal.network.NetworkModule;
import com.pushwoosh.internal.platform.AndroidPlatformModule;
import com.pushwoosh.internal.platform.utils.GeneralUtils;
import com.pushwoosh.internal.registrar.PushRegistrar;
import com.pushwoosh.internal.utils.NotificationRegistrarHelper;
import com.pushwoosh.internal.utils.PWLog;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GcmPushRegistrar implements PushRegistrar {

    /**
     * Null until init runs; every other method dereferences it.
     */
    private RegistrationWorker worker;

    @Override
    public void init() {
        worker = new RegistrationWorker();
    }

    @Override
    public void checkDevice(String appId) throws Exception {
        worker.validateConfig(appId);
    }

    @Override
    public void registerPW() {
        worker.register();
    }

    @Override
    public void unregisterPW() {
        worker.unregister();
    }

    static class RegistrationWorker {
        /**
         * The application context is captured once, when the worker is constructed.
         */
        final Context context = AndroidPlatformModule.getApplicationContext();

        private RegistrationWorker() {
        }

        /**
         * The ids are checked before the manifest, so an empty id is reported even when the
         * manifest is also wrong.
         */
        public void validateConfig(String appId) throws Exception {
            String senderId = Pushwoosh.getInstance().getSenderId();
            GeneralUtils.checkNotNullOrEmpty(appId, "mAppId");
            GeneralUtils.checkNotNullOrEmpty(senderId, "mSenderId");
            verifyManifest(this.context);
        }

        public void register() {
            String senderId = Pushwoosh.getInstance().getSenderId();
            // The sender id is read now and captured by the lambda, so a later change does not
            // affect a request already queued.
            NetworkModule.execute(() -> registerGcm(senderId));
        }

        public void unregister() {
            String senderId = Pushwoosh.getInstance().getSenderId();
            // The token is read before deletion so the unregister callback receives the token that
            // was removed.
            String pushToken = Pushwoosh.getInstance().getPushToken();
            NetworkModule.execute(() -> unregisterGcm(senderId, pushToken));
        }

        private void unregisterGcm(String senderId, String pushToken) {
            InstanceID instanceID = InstanceID.getInstance(context);
            try {
                // Deletes the token issued for this sender under the "GCM" scope.
                instanceID.deleteToken(senderId, "GCM");
                PWLog.debug("PushRegistrarGCM", "GCM deregistration success");
                NotificationRegistrarHelper.onUnregisteredFromRemoteNotifications(pushToken);
            } catch (IOException e) {
                PWLog.error("PushRegistrarGCM", "GCM deregstration error", e);
                // Only the exception message reaches the failure callback.
                NotificationRegistrarHelper.onFailedToUnregisterFromRemoteNotifications(e.getMessage());
            }
        }

        private void registerGcm(String senderId) {
            InstanceID instanceID = InstanceID.getInstance(context);
            String token = null;
            // This default covers getToken returning null without throwing.
            String errorMessage = "Failed to retrieve token";
            try {
                token = instanceID.getToken(senderId, "GCM", null);
            } catch (IOException e) {
                // The exception text replaces the default while token stays null, so the failure
                // branch below runs with this message.
                errorMessage = e.getLocalizedMessage();
            }

            // A non-null token is the only success signal; for example, an IOException
            // "SERVICE_NOT_AVAILABLE" leaves token null and reports that text as the error.
            if (token != null) {
                PWLog.debug("PushRegistrarGCM", "GCM registration success");
                NotificationRegistrarHelper.onRegisteredForRemoteNotifications(token);
            } else {
                PWLog.error("PushRegistrarGCM", "GCM registration error:" + errorMessage);
                NotificationRegistrarHelper.onFailedToRegisterForRemoteNotifications(errorMessage);
            }
        }

        // Verifies that the manifest declares the C2D_MESSAGE permission and properly protected GCM receivers
        public static void verifyManifest(Context context) {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            // Derived from the package, so "com.example.app" requires
            // "com.example.app.permission.C2D_MESSAGE".
            String permissionName = packageName + ".permission.C2D_MESSAGE";
            try {
                // Only the permission's existence matters; the returned info is discarded, and
                // NameNotFoundException means the app does not define it.
                pm.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Application does not define permission " + permissionName);
            }

            PackageInfo receiversInfo;
            try {
                // GET_RECEIVERS makes PackageManager fill the receivers array, which stays null
                // when none are declared.
                receiversInfo = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Could not get receivers for package " + packageName);
            }
            ActivityInfo[] receivers = receiversInfo.receivers;
            if ((receivers == null) || (receivers.length == 0)) {
                throw new IllegalStateException("No receiver for package " + packageName);
            }
            if (PWLog.isLoggable("PushRegistrarGCM", Log.VERBOSE)) {
                PWLog.noise("PushRegistrarGCM", "number of receivers for " + packageName + ": " + receivers.length);
            }

            // Collects the names of receivers guarded by the GCM SEND permission.
            Set<String> allowedReceivers = new HashSet<>();
            for (ActivityInfo receiver : receivers) {
                if ("com.google.android.c2dm.permission.SEND".equals(receiver.permission)) {
                    allowedReceivers.add(receiver.name);
                }
            }
            if (allowedReceivers.isEmpty()) {
                throw new IllegalStateException("No receiver allowed to receive com.google.android.c2dm.permission.SEND");
            }

            // Every receiver that handles the GCM RECEIVE action must then appear in this set.
            checkReceivers(context, allowedReceivers, "com.google.android.c2dm.intent.RECEIVE");
        }

        /**
         * Fails if no receiver in the app handles the action, or if any receiver that does is not
         * protected by the SEND permission. For example, if receivers A (with SEND) and B
         * (without) both handle RECEIVE, the check throws naming B.
         */
        private static void checkReceivers(Context context, Set<String> allowedReceivers, String action) {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            Intent intent = new Intent(action);
            // Restricting the intent to this package limits the query to the app's own receivers.
            intent.setPackage(packageName);
            List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
            if (receivers.isEmpty()) {
                throw new IllegalStateException("No receivers for action " + action);
            }
            // The isLoggable guard skips building the message when verbose logging is off.
            if (PWLog.isLoggable("PushRegistrarGCM", Log.VERBOSE)) {
                PWLog.noise("PushRegistrarGCM", "Found " + receivers.size() + " receivers for action " + action);
            }
            for (ResolveInfo receiver : receivers) {
                // Receivers are matched by class name against the names collected from the
                // manifest.
                String name = receiver.activityInfo.name;
                if (!allowedReceivers.contains(name)) {
                    throw new IllegalStateException("Receiver " + name + " is not set with permission com.google.android.c2dm.permission.SEND");
                }
            }
        }
    }
}
