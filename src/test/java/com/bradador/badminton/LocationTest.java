/*
 * Drives the Location plugin through Page, with Robolectric shadows supplying the location
 * manager's last fixes, the geocoder's addresses and the installed packages. Each test first sets
 * one of these, then compares the plugin's JSON reply or the activity it starts. Several replies
 * are compared as whole strings, so key order matters there.
 */
package com.bradador.badminton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.mapapi.SDKInitializer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * The coordinates every fix and address here carry. It is also spliced into argument arrays as
     * raw JSON.
     */
    private static final String POINT = "{\"lat\":39.915,\"lng\":116.404}";
    private final Page page = new Page();

    @Before
    public void start() {
        // Requests the plugin up front so it is created before any test sends it a message.
        page.view.pluginManager.getPlugin("Location");
    }

    @After
    public void stop() {
        page.close();
    }

    private void setAddresses(Address... addresses) {
        // Later geocoder lookups answer with this list; an empty list means no match.
        shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Arrays.asList(addresses));
    }

    /** Sets the provider's last known fix to POINT, or none. */
    private void setLastFix(String provider, boolean known) {
        LocationManager manager = (LocationManager) page.app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(provider);
        fix.setLatitude(39.915);
        fix.setLongitude(116.404);
        // A null fix leaves the provider with no known location.
        shadowOf(manager).setLastKnownLocation(provider, known ? fix : null);
    }

    @Test
    public void currentLocationAnswersTheDevicesFixOnEachRequest() throws Exception {
        setLastFix(LocationManager.GPS_PROVIDER, true);

        // Asking twice shows the fix is answered on every request, not only the first.
        for (int i = 0; i < 2; i++) {
            JSONObject answer = new JSONObject(page.message("Location", "getCurrentLocation", "[]"));
            assertEquals("OK", answer.getString("status"));
            assertEquals(39.915, answer.getJSONObject("point").getDouble("lat"), 0);
            assertEquals(116.404, answer.getJSONObject("point").getDouble("lng"), 0);
        }
    }

    @Test
    public void aNetworkFixIsAnsweredAndNoFixAnswersFailure() throws Exception {
        setLastFix(LocationManager.NETWORK_PROVIDER, true);
        JSONObject answer = new JSONObject(page.message("Location", "getCurrentLocation", "[]"));
        assertEquals("OK", answer.getString("status"));
        assertEquals(39.915, answer.getJSONObject("point").getDouble("lat"), 0);

        // Once the only provider's fix is cleared, the reply is just the failure status.
        setLastFix(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("{\"status\":\"Failure\"}", page.message("Location", "getCurrentLocation", "[]"));
    }

    @Test
    public void geocodingAnswersTheFirstAddressOrFailure() throws Exception {
        Address address = new Address(Locale.CHINA);
        address.setLatitude(39.915);
        address.setLongitude(116.404);
        address.setAddressLine(0, "北京市东城区东长安街1号");
        address.setAdminArea("北京市");
        address.setLocality("北京");
        address.setSubLocality("东城区");
        address.setThoroughfare("东长安街");
        address.setSubThoroughfare("1号");
        setAddresses(address);

        // Forward geocoding answers with the first address's coordinates, and the expected text
        // puts point before status.
        assertEquals("{\"point\":" + POINT + ",\"status\":\"OK\"}",
                page.message("Location", "getGeoPosition", "[\"北京\",\"东长安街1号\"]"));
        assertEquals("{\"address\":{\"address\":\"北京市东城区东长安街1号\",\"province\":\"北京市\",\"city\":\"北京\","
                + "\"district\":\"东城区\",\"streetName\":\"东长安街\",\"streetNumber\":\"1号\"},\"status\":\"OK\"}",
                page.message("Location", "reverseGeoPosition", "[" + POINT + "]"));

        // With no addresses, both directions reply with only the failure status.
        setAddresses();
        assertEquals("{\"status\":\"Failure\"}", page.message("Location", "getGeoPosition", "[\"北京\",\"无此地\"]"));
        assertEquals("{\"status\":\"Failure\"}", page.message("Location", "reverseGeoPosition", "[" + POINT + "]"));
    }

    @Test
    public void mapAppOpensOnlyWhenInstalled() throws Exception {
        // Without the map package installed, the reply is failure and no activity starts.
        assertEquals("{\"status\":\"Failure\"}", page.message("Location", "openBaiduMap", "[" + POINT + ",\"天安门\",\"广场\"]"));
        assertNull(shadowOf(page.app).getNextStartedActivity());

        PackageInfo map = new PackageInfo();
        map.packageName = "com.baidu.BaiduMap";
        shadowOf(page.app.getPackageManager()).installPackage(map);
        // Only the started intent is checked here, so exec is enough.
        page.exec("Location", "openBaiduMap", "[" + POINT + ",\"天安门\",\"广场\"]");
        Intent marker = shadowOf(page.app).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", marker.getPackage());
        // The title and content arguments arrive percent-encoded, and location is the lat,lng pair
        // taken from POINT.
        assertEquals("bdapp://map/marker?location=39.915,116.404&title=%E5%A4%A9%E5%AE%89%E9%97%A8"
                + "&content=%E5%B9%BF%E5%9C%BA&src=examplecorp|cordovaplugin", marker.getDataString());

        page.exec("Location", "openBaiduRoute", "[" + POINT + ",{\"lat\":31.23,\"lng\":121.47}]");
        Intent route = shadowOf(page.app).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", route.getPackage());
        // Origin and destination are lat,lng pairs taken in argument order, and the mode is
        // driving.
        assertEquals("bdapp://map/direction?origin=latlng:39.915,116.404|name:起点"
                + "&destination=latlng:31.23,121.47|name:终点&mode=driving&src=examplecorp|cordovaplugin", route.getDataString());
    }
}
