/*
 * Stand-in for Urban Airship's AirshipConfigOptions, which no registry here serves: the options
 * that registerToExternalPushService fills in and hands to UAirship.takeOff.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

    public String gcmSender;
    public String developmentAppKey;
    public String developmentAppSecret;
    public boolean inProduction;
    public String[] additionalGCMSenderIds;

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
