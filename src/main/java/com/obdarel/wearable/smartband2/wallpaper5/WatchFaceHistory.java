/*
 * Holds the in-memory watch-face history list; setWatchFaces keeps the given list itself, so later
 * changes to it show through getWatchFaces.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import java.util.ArrayList;
import java.util.List;

public class WatchFaceHistory {

	private List<WatchFaceInfo> watchFaces = new ArrayList<WatchFaceInfo>();

	public void setWatchFaces(List<WatchFaceInfo> watchFaces) {
		this.watchFaces = watchFaces;
	}

	public List<WatchFaceInfo> getWatchFaces() {
		return watchFaces;
	}

}
