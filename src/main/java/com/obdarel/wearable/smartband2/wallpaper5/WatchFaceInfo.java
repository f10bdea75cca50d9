/*
 * Holds one serializable history entry: an encoded watch-face name with its wallpaper number.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import java.io.Serializable;

public class WatchFaceInfo implements Serializable {
	private String name;
	private int wallpaperNumber;

	public WatchFaceInfo(String name, int wallpaperNumber) {
		this.name = name;
		this.wallpaperNumber = wallpaperNumber;
	}

	public String getName() {
		return name;
	}

	public int getWallpaperNumber() {
		return wallpaperNumber;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null) {
			return false;
		}
		if (!(object instanceof WatchFaceInfo)) {
			return false;
		}
		WatchFaceInfo other = (WatchFaceInfo) object;
		// Two entries are equal when both the name and the wallpaper number match, which is how
		// addWatchFace skips repeating the newest entry.
		if (!this.getName().equals(other.getName())) {
			return false;
		}
		if (this.getWallpaperNumber() != (other.getWallpaperNumber())) {
			return false;
		}
		return true;
	}

}
