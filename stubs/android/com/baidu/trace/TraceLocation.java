// Stand-in for the Baidu trace SDK's TraceLocation: an entity's real-time position.
package com.baidu.trace;

public class TraceLocation {
    private double latitude;
    private double longitude;
    // 1 means GPS (WGS-84) coordinates, as gathered from the providers.
    int coordType;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getCoordType() {
        return coordType;
    }
}
