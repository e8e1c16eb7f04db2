// Stand-in for the host library's platform module: keeps the application context.
package com.pushwoosh.internal.platform;

import android.content.Context;

public class AndroidPlatformModule {
    private static Context applicationContext;

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
