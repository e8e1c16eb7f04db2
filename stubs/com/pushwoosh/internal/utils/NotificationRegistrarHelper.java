// Stand-in for the host library's registration callbacks: keeps the push token.
package com.pushwoosh.internal.utils;

public class NotificationRegistrarHelper {
    private static volatile String pushToken;

    public static String getPushToken() {
        return pushToken;
    }

    public static void onRegisteredForRemoteNotifications(String token) {
        pushToken = token;
    }

    public static void onUnregisteredFromRemoteNotifications(String token) {
        pushToken = null;
    }

    public static void onFailedToRegisterForRemoteNotifications(String error) {
        PWLog.error("NotificationRegistrarHelper", "Failed to register: " + error);
    }

    public static void onFailedToUnregisterFromRemoteNotifications(String error) {
        PWLog.error("NotificationRegistrarHelper", "Failed to unregister: " + error);
    }
}
