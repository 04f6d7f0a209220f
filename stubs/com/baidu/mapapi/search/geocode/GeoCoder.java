/*
 * Stand-in for the Baidu map SDK's GeoCoder, whose geocoding server can't be had here. It hands the
 * lookup to Android's Geocoder, with the context given to SDKInitializer.initialize, and answers the
 * listener on the main looper; no address found answers RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.List;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        final GeoCodeResult result = new GeoCodeResult();
        Address address = firstAddress(null, option.city + " " + option.address);
        if (address == null) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            result.location = new LatLng(address.getLatitude(), address.getLongitude());
        }
        final OnGetGeoCoderResultListener answer = listener;
        return new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                answer.onGetGeoCodeResult(result);
            }
        });
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        Address address = firstAddress(option.location, null);
        if (address == null) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            result.address = address.getAddressLine(0);
            ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
            detail.province = address.getAdminArea();
            detail.city = address.getLocality();
            detail.district = address.getSubLocality();
            detail.street = address.getThoroughfare();
            detail.streetNumber = address.getSubThoroughfare();
            result.addressDetail = detail;
        }
        final OnGetGeoCoderResultListener answer = listener;
        return new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                answer.onGetReverseGeoCodeResult(result);
            }
        });
    }

    /**
     * The first address at the point, or for the name when no point is given; null when none is found.
     */
    private static Address firstAddress(LatLng point, String name) {
        Geocoder geocoder = new Geocoder(SDKInitializer.getContext());
        try {
            List<Address> addresses = point != null
                    ? geocoder.getFromLocation(point.latitude, point.longitude, 1)
                    : geocoder.getFromLocationName(name, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            return null;
        }
    }
}
