// Stand-in for the Fabric SDK (host of the crash-report kits): starts nothing and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        Log.v(TAG, "started with " + kits.length + " kits");
        return new Fabric();
    }
}
