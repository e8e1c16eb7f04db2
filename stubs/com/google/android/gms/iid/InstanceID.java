// Stand-in for Play services' InstanceID, the Play services app and GCM's server, which are not served:
// it issues a random token per sender and scope and keeps it in the app's preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        tokens = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * options is ignored here, whereas Play services' InstanceID sends it with the token request
     * to GCM's servers.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        String key = key(authorizedEntity, scope);
        String token = tokens.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.edit().putString(key, token).commit();
        }
        return token;
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        tokens.edit().remove(key(authorizedEntity, scope)).commit();
    }

    // GCM's sender ids are numeric project numbers.
    private static String key(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || !authorizedEntity.matches("\\d+")) {
            throw new IOException("INVALID_SENDER");
        }
        return authorizedEntity + "|" + scope;
    }
}
