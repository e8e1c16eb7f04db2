// Stand-in for the host library's entry point: only the members this plug-in and its example use.
package com.pushwoosh;

import com.pushwoosh.internal.utils.NotificationRegistrarHelper;

public class Pushwoosh {
    private static final Pushwoosh INSTANCE = new Pushwoosh();
    private volatile String senderId;

    public static Pushwoosh getInstance() {
        return INSTANCE;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getPushToken() {
        return NotificationRegistrarHelper.getPushToken();
    }
}
