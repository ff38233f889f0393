/*
 * Copies one JSON order object into fields. A missing OrderStatus reads as 0 and missing text
 * fields as empty strings.
 */
package com.teltazo.tcgooutdriver.bean;

import org.json.JSONObject;

/** One row of the driver's order list. */
public class DriverOrder {
    public int status;
    public String orderNo, date, startAddr, endAddr, price;

    public DriverOrder(JSONObject o) {
        status = o.optInt("OrderStatus");
        orderNo = o.optString("OrderNo");
        date = o.optString("DeliveryTime");
        startAddr = o.optString("UserStartAddress");
        endAddr = o.optString("UserEndAddress");
        price = o.optString("TotalMoney");
    }
}
