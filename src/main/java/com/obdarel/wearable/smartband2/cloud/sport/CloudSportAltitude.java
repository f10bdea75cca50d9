/*
 * Parcelable type carrying no data: describeContents returns 0 and writeToParcel writes nothing.
 */
package com.obdarel.wearable.smartband2.cloud.sport;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudSportAltitude implements Parcelable {

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel arg0, int arg1) {
    
  }

}
