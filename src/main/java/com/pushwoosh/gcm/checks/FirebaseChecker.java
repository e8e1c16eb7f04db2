/*
 * Reports whether the app is free of a default Firebase app, returning true when Firebase is
 * absent or uninitialized. When a default app exists, it logs an error asking to remove either
 * this GCM library or the Firebase setup, and returns false.
 */
package com.pushwoosh.gcm.checks;

import com.google.firebase.FirebaseApp;
import com.pushwoosh.internal.checker.Checker;
import com.pushwoosh.internal.utils.PWLog;

/**
 * Checks if App has firebase instance.
 */
public class FirebaseChecker implements Checker {
    @Override
    public boolean check() {
        // Both absence cases count as a pass: NoClassDefFoundError when the Firebase classes are
        // not on the runtime classpath, and IllegalStateException when no default app was
        // initialized.
        try {
            FirebaseApp firebaseApp = FirebaseApp.getInstance();
            if (firebaseApp != null) {
                PWLog.error(
                        "You have firebase instance.\n" +
                        "Please, remove 'com.pushwoosh:pushwoosh-gcm' library from your app build.gradle.\n" +
                        "Or disable firebase from your project by removing \"apply plugin: 'com.google.gms.google-services'\" line.\n" +
                        "Otherwise pushwoosh library can work incorrect."
                );
                // False signals a conflict between Firebase and this GCM library, not a missing
                // dependency.
                return false;
            } else {
                return true;
            }
        } catch (NoClassDefFoundError e) {
            // firebase not enabled
            return true;
        } catch (IllegalStateException e) {
            // no default firebase app initialized
            return true;
        }
    }
}
