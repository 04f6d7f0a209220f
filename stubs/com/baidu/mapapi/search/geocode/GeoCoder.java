/*
 * Stand-in for the Baidu map SDK's GeoCoder, whose geocoding server can't be had here. It hands the
 * lookup to Android's Geocoder that SDKInitializer.initialize made, and answers the listener on the
 * main looper with the first address found; none found answers RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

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
        final OnGetGeoCoderResultListener answer = listener;
        SDKInitializer.getGeocoder().getFromLocationName(option.city + " " + option.address, 1, new FirstAddress() {
            void onAddress(Address address) {
                GeoCodeResult result = new GeoCodeResult();
                if (address == null) {
                    result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
                } else {
                    result.location = new LatLng(address.getLatitude(), address.getLongitude());
                }
                answer.onGetGeoCodeResult(result);
            }
        });
        return true;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final OnGetGeoCoderResultListener answer = listener;
        SDKInitializer.getGeocoder().getFromLocation(option.location.latitude, option.location.longitude, 1,
                new FirstAddress() {
            void onAddress(Address address) {
                ReverseGeoCodeResult result = new ReverseGeoCodeResult();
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
                answer.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }

    /**
     * Hands the first address found, or null, to onAddress on the main looper.
     */
    private abstract static class FirstAddress implements Geocoder.GeocodeListener {
        abstract void onAddress(Address address);

        public void onGeocode(final List<Address> addresses) {
            post(addresses.isEmpty() ? null : addresses.get(0));
        }

        public void onError(String errorMessage) {
            // In this stub, every geocoder error, network failures included, reaches the listener
            // as RESULT_NOT_FOUND, whereas Baidu's SDK reports such failures with their own codes,
            // such as NETWORK_ERROR.
            post(null);
        }

        private void post(final Address address) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    onAddress(address);
                }
            });
        }
    }
}
