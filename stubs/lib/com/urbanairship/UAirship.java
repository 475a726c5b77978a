/*
 * Stand-in for Urban Airship's UAirship, which no registry here serves. takeOff keeps the
 * options it is given; no push service is reached.
 */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static UAirship sharedAirship;

    private final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();

    private UAirship(AirshipConfigOptions options) {
        this.options = options;
    }

    public static void takeOff(Application application, AirshipConfigOptions options) {
        sharedAirship = new UAirship(options);
    }

    public static UAirship shared() {
        return sharedAirship;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return options;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
