/*
 * Stand-in for Google Play services' GooglePlayServicesClient, which no registry here serves:
 * only the callback types that LocationClient's constructor takes.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
