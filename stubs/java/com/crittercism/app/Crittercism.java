/*
 * Stand-in for the Crittercism crash-report SDK (an outside service, which can't be had here).
 * The app's own crash reports go through com.cysato.android.CrashReportHandler; this does nothing.
 */
package com.crittercism.app;

import android.content.Context;

public class Crittercism {
    /**
     * Both arguments are ignored and no crash capture is set up, though the real SDK's init starts
     * it.
     */
    public static void init(Context context, String appId) {
    }
}
