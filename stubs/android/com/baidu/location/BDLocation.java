// Stand-in for the Baidu location SDK's BDLocation: one fix with its address.
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final float direction;
    private final String addrStr;
    private final String locationDescribe;

    /**
     * Package-private here, so only LocationClient makes fixes; the SDK's BDLocation has a public
     * constructor and setters.
     */
    BDLocation(double latitude, double longitude, float direction, String addrStr, String locationDescribe) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.direction = direction;
        this.addrStr = addrStr;
        this.locationDescribe = locationDescribe;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Heading in degrees clockwise from north. */
    public float getDirection() {
        return direction;
    }

    /** The address, or "" when none was asked for or found. */
    public String getAddrStr() {
        return addrStr;
    }

    /** Where the fix is, as "在<place>附近", or "" when none was asked for or found. */
    public String getLocationDescribe() {
        return locationDescribe;
    }
}
