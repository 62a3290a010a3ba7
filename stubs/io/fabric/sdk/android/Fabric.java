// Stand-in for the crash-report SDK's Fabric: starting kits such as Crashlytics is a no-op.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
    }
}
