/*
 * A mutable bean with no constructor logic: rating starts at 0 and date and content at null until
 * the setters fill them.
 */
package com.teltazo.tcgooutdriver.bean;

/** One customer rating of the driver. */
public class EvaluateItem {
    private float rating;
    private String date, content;

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
