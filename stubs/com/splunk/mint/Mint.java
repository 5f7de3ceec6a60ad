/*
 * Stand-in for the crash-report service's client library, which no package registry serves.
 * It only notes that a session was asked for; nothing is reported anywhere.
 */
package com.splunk.mint;

import android.app.Application;
import android.util.Log;

public final class Mint {
    private Mint() {
    }

    public static void initAndStartSession(Application application, String apiKey) {
        Log.i("Mint", "crash-report stand-in: session started for " + application.getPackageName());
    }
}
