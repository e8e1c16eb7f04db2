// Stand-in for the host library's argument checks.
package com.pushwoosh.internal.platform.utils;

import android.text.TextUtils;

public class GeneralUtils {
    public static void checkNotNullOrEmpty(String value, String name) {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException(name + " is null or empty");
        }
    }
}
