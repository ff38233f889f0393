/*
 * Reads the two fields from a JSON object; a missing key gives an empty string.
 */
package com.teltazo.tcgooutdriver.bean;

import org.json.JSONObject;

/** One fee line of an order: its name and amount. */
public class CostDetail {
    public String name, value;

    public CostDetail(JSONObject o) {
        name = o.optString("Name");
        value = o.optString("Value");
    }
}
