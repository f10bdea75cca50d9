/*
 * Value holder for one album row: its image count as text, the bucket display name, one image id
 * used for thumbnails, the bucket id, the folder path and the content uri. Only count, name, id,
 * bucketId and thumbnail have getters, and the thumbnail is the only field that can be set after
 * construction.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;

public class AlbumItem {

	String count = "";
	String name = "";
	int id = 0;
	String bucketId = "";
	String path = "";
	String subtitle = "";
	Uri uri;
	Bitmap thumbnail;
	List<Object> extras = null;

	public AlbumItem(String count, String name, int id, String bucketId, String path, Uri thumb) {
		super();
		this.count = count;
		this.name = name;
		this.id = id;
		this.bucketId = bucketId;
		this.path = path;
		this.uri = thumb;
	}

	public String getCount() {
		return count;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public String getBucketId() {
		return bucketId;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
}
