/*
 * Holds the user's birthday fields, body measurements, unit choice and daily goals as plain public
 * fields; the four goals default to 0.
 */
package com.obdarel.wearable.smartband2.profile;

public class UserProfile {
    public long birthday;
    public Gender gender;
    public int height;      // cm
    public float weight;    // kg
    public int birthYear;
    public int birthMonth;
    public int birthDay;
    public int unit;
    public long mtime;

    public int stepGoal = 0;
    public int calorieGoal = 0;
    public int sleepGoal = 0;
    public int heartRateGoal = 0;
    public int age;
    public boolean isMetric;   // Metric and Imperial unit
}
