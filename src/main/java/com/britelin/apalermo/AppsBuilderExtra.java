/*
 * Starts a Google Play services location client when the app's GPS setting is on, and stores it in
 * the static AppsBuilderApplication.mLocationClient, where other code can reach it. The same
 * object serves as both the connection listener and the failure listener, and its three callbacks
 * only log.
 */
package com.britelin.apalermo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    private static final String TAG = AppsBuilderExtra.class.getSimpleName();

    public void initUserLocationRetrieve(Activity context, AppsBuilderApplication application) {
        // When getGpsEnabled is false nothing happens, so mLocationClient keeps whatever it held
        // before.
        if (application.getGpsEnabled()) {
            setUserLocationRetrieve(context);
        }
    }

    /**
     * Creates the shared location client and connects it.
     */
    public void setUserLocationRetrieve(Context context) {
        AppsBuilderApplication.mLocationClient = new LocationClient(context, this, this);
        // connect returns at once and reports the outcome later through onConnected or
        // onConnectionFailed, so the client is not yet connected when this method returns.
        AppsBuilderApplication.mLocationClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "location client connected");
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "location client disconnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "location client failed to connect");
    }
}
