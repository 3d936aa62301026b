/*
 * Stand-in for Google Maps' CameraUpdate (map renderer), which can't run here: the target a camera
 * move points at.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
