/*
 * Stand-in for the Baidu location SDK (no registry serves it): a position and the kind of fix it came from.
 */
package com.baidu.location;

public class BDLocation {
    public static final int TypeNone = 0;
    /**
     * Baidu's SDK uses 61 for GPS and 161 for network; compare by constant.
     */
    public static final int TypeGpsLocation = 1;
    public static final int TypeCacheLocation = 2;
    public static final int TypeOffLineLocation = 3;
    public static final int TypeNetWorkLocation = 4;

    private final int locType;
    private final double latitude;
    private final double longitude;

    BDLocation(int locType, double latitude, double longitude) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
