/*
 * Holds the five activity measures shared by sport records: step count, calories, distance,
 * duration and an intensity label, starting at zero and "moderate". CloudSportDetail extends it
 * and reaches these values only through the getters and setters, in its Cursor, Parcel and
 * ContentValues code.
 */
package com.obdarel.wearable.smartband2.cloud.sport;

public class CloudSportMetrics {
  
  private float calories = 0;

  private long steps = 0;
  
  private float distance = 0;

  private long durations = 0;

  private String intensity = "moderate";

  public long getSteps() {
    return steps;
  }

  public void setSteps(long steps) {
    this.steps = steps;
  }
  
  public float getCalories() {
    return calories;
  }

  public void setCalories(float calories) {
    this.calories = calories;
  }
  
  public float getDistance() {
    return distance;
  }

  public void setDistance(float distance) {
    this.distance = distance;
  }

  public long getDurations() {
    return durations;
  }

  public void setDurations(long durations) {
    this.durations = durations;
  }

  public String getIntensity() {
    return intensity;
  }

  public void setIntensity(String intensity) {
    this.intensity = intensity;
  }
}
