/*
 * Stand-in for Google Play services' ConnectionResult, which no registry here serves: what
 * LocationClient hands to a failed connection's listener.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
