/*
 * Copies one JSON object into fields; missing numbers read as 0 and missing strings as empty text.
 */
package com.teltazo.tcgooutdriver.bean;

import org.json.JSONObject;

/** A nearby driver as GetRoundDriver lists him. */
public class Driver {
    public int driverId, state, orderCount, drivingYears;
    public String driverName, logo;
    public float rating;
    // Both hold the distance from the asking point in km: miles for the list, distance for the detail screen.
    public String miles, distance;

    public Driver(JSONObject o) {
        driverId = o.optInt("ID");
        driverName = o.optString("NickName");
        logo = o.optString("Img1");
        // A missing or unparseable AssessValue gives a rating of 0.
        rating = (float) o.optDouble("AssessValue", 0);
        state = o.optInt("DriveState");
        miles = o.optString("Distance");
        // distance is copied from miles, so the two always start equal.
        distance = miles;
        orderCount = o.optInt("AccountDriverValue");
        drivingYears = o.optInt("DrivingAge");
    }
}
