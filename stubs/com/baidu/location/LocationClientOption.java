/*
 * Stand-in for the Baidu location SDK (no registry serves it): the client's options. With GPS open the
 * client reads the GPS provider first, then the network one; the coordinate type and scan span are not used.
 */
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
    }
}
