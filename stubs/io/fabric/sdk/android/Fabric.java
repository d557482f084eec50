// Stand-in for Fabric (not served by any registry here): takes the kits and starts nothing; no report is recorded or sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null)
            instance = new Fabric();
        return instance;
    }
}
