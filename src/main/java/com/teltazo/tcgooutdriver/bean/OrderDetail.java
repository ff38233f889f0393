/*
 * Reads the two fields from a JSON object; a missing key gives an empty string.
 */
package com.teltazo.tcgooutdriver.bean;

import org.json.JSONObject;

/** One fee line of a finished order's detail. */
public class OrderDetail {
    public String name, total;

    public OrderDetail(JSONObject o) {
        name = o.optString("Name");
        total = o.optString("Total");
    }
}
