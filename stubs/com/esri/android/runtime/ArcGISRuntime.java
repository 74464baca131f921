// Stand-in for the ArcGIS Runtime for Android 10.2 class of this name, which no registry serves. It grants no licence.
package com.esri.android.runtime;

public class ArcGISRuntime {
    /** Accepts no client id as valid: always false. */
    public static boolean setClientId(String clientId) {
        return false;
    }
}
