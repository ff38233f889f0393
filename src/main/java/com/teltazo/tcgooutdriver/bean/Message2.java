/*
 * An immutable holder: the five strings are fixed in the constructor and returned unchanged by
 * their getters, so any formatting is left to the caller.
 */
package com.teltazo.tcgooutdriver.bean;

/** One message row: title, total, the gain and loss figures, and its date. */
public class Message2 {
    private final String head, total, green, red, date;

    public Message2(String head, String total, String green, String red, String date) {
        this.head = head;
        this.total = total;
        this.green = green;
        this.red = red;
        this.date = date;
    }

    public String getHead() {
        return head;
    }

    public String getTotal() {
        return total;
    }

    public String getGreen() {
        return green;
    }

    public String getRed() {
        return red;
    }

    public String getDate() {
        return date;
    }
}
