// Stand-in for the geocoding service that Android's Geocoder asks (a server this machine lacks):
// a Robolectric shadow of Geocoder, registered for every run in robolectric.properties, that finds
// the places a test or a run gave it with addPlace, as the cloud stand-in's calls give it state.
package com.selletra.standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(Geocoder.class)
public class GeocodingService {

    private static final Map<String, double[]> places = new ConcurrentHashMap<>();

    /** A place the service finds by this name (an address or a country), at this latitude and longitude. */
    public static void addPlace(String name, double latitude, double longitude) {
        places.put(name, new double[]{latitude, longitude});
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        double[] place = places.get(name);
        if (place != null && maxResults > 0) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(place[0]);
            address.setLongitude(place[1]);
            found.add(address);
        }
        return found;
    }
}
