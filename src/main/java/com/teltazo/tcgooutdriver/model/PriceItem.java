/*
 * The times stay as the server's strings and are never parsed here; a missing Price reads as 0.
 */
package com.teltazo.tcgooutdriver.model;

import org.json.JSONObject;

/** One slot of the price table: from startTime to endTime ("HH:mm"), the start price. */
public class PriceItem {
    public String startTime, endTime;
    public int price;

    public PriceItem(JSONObject o) {
        startTime = o.optString("StartTime");
        endTime = o.optString("EndTime");
        price = o.optInt("Price");
    }
}
