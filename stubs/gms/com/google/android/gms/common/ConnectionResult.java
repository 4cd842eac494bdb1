// Stand-in for Google Play services' ConnectionResult (no registry here serves it as a jar):
// the result codes that the app reads, and nothing more.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
