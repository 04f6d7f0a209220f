/*
 * Stand-in for the Baidu location SDK (no registry serves it): the listener that a LocationClient answers.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
