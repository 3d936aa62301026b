/*
 * Stand-in for Play services location's LocationSettingsResponse (fused location on the device),
 * which can't run here: the answer that the location settings meet the requests.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
