/*
 * An immutable holder: the three strings are set once in the constructor and only read afterwards,
 * each through its own getter.
 */
package com.teltazo.tcgooutdriver.bean;

/** One change of the driver's score: when, why, and by how much. */
public class DriveScore {
    private final String date, exp, score;

    public DriveScore(String date, String exp, String score) {
        this.date = date;
        this.exp = exp;
        this.score = score;
    }

    public String getDate() {
        return date;
    }

    public String getExp() {
        return exp;
    }

    public String getScore() {
        return score;
    }
}
