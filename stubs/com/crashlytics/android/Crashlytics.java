// Stand-in for the crash-report SDK's Crashlytics kit: nothing is reported, every call is a no-op.
package com.crashlytics.android;

public class Crashlytics {

    /**
     * Would attach a key and value to later crash reports.
     */
    public static void setString(String key, String value) {
    }
}
