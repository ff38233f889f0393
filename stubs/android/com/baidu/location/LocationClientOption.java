// Stand-in for the Baidu location SDK's LocationClientOption: how a LocationClient locates.
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    boolean needAddress;
    boolean needDescribe;
    boolean needDirect;
    int scanSpan;

    /**
     * Only the high-accuracy mode is listed; the SDK's LocationMode also has Battery_Saving and
     * Device_Sensors.
     */
    public enum LocationMode {
        Hight_Accuracy
    }

    /** High accuracy is the only mode: both providers are used. */
    public void setLocationMode(LocationMode mode) {
    }

    /** Fixes are passed on in the providers' coordinates, which the stand-in map also uses. */
    public void setCoorType(String coorType) {
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setIsNeedLocationDescribe(boolean needDescribe) {
        this.needDescribe = needDescribe;
    }

    /** No place list is looked up. */
    public void setIsNeedLocationPoiList(boolean needPoiList) {
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Milliseconds between fixes; below 1000 the client gives one fix per start or request. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setNeedDeviceDirect(boolean needDirect) {
        this.needDirect = needDirect;
    }
}
