/*
 * Copies four keys of a JSON object into strings; a missing key gives an empty string rather than
 * null.
 */
package com.teltazo.tcgooutdriver.bean;

import org.json.JSONObject;

/** One money record of the driver's account. */
public class CostDetailItem {
    public String costName, costDate, money, balance;

    public CostDetailItem(JSONObject o) {
        costName = o.optString("CostName");
        costDate = o.optString("CostDate");
        money = o.optString("Money");
        balance = o.optString("Balance");
    }
}
