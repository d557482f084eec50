package io.edo.utils;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.edo.edomobile.App;

import java.io.IOException;
import java.util.List;

public class Locations {

    private static final float ADDRESS_ZOOM = 15;

    /**
     * A picked place: coordinates, address and, when known, the place name.
     */
    public static class Location {
        private final double latitude;
        private final double longitude;
        private final CharSequence address;
        private String name;

        public Location(double latitude, double longitude, CharSequence address) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.address = address;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * "name, address"; the address alone when it already holds the name or there is no name,
         * the name alone without an address, and null when there is neither.
         */
        public String getFullName() {
            String addressText = address != null ? address.toString() : "";
            if (Strings.isEmpty(name)) {
                return addressText.isEmpty() ? null : addressText;
            }
            if (addressText.isEmpty()) {
                return name;
            }
            return addressText.contains(name) ? addressText : name + ", " + addressText;
        }
    }

    /**
     * Looks the address up with the Geocoder (a blocking call) and, when found, centres the map
     * on it with a marker. Returns whether it was found.
     */
    public static boolean centerGoogleMapByAddress(GoogleMap map, String address) {
        try {
            List<Address> found = new Geocoder(App.getInstance()).getFromLocationName(address, 1);
            if (found != null && found.size() > 0) {
                LatLng position = new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
                map.addMarker(new MarkerOptions().position(position));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ADDRESS_ZOOM));
                return true;
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }
}
