/*
 * Holds one image bucket as AlbumLoader builds it: the bucket's image count as text, its name and
 * id, the id, folder path and content Uri of one image in it. It also holds a thumbnail bitmap
 * that callers attach later through setThumbnail.
 */
package com.obdarel.wearable.smartband2.wallpaper4;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;

public class AlbumInfo {
	
	/**
	 * Kept as text because it is read straight from the COUNT(*) column of the grouped query.
	 */
	String totalCount = "";
	String bucketName = "";
	int imageId = 0;
	String bucketId = "";
	String path = "";
	String displayName = "";
	Uri uri;
	
	List<Object> items = null;
	
	Bitmap thumbnail;
	
	public AlbumInfo(String totalCount, String bucketName, int imageId,
			String bucketId, String path, Uri uri) {

		this.totalCount = totalCount;
		this.bucketName = bucketName;
		this.imageId = imageId;
		this.bucketId = bucketId;
		this.path = path;
		this.uri = uri;
	}

	public String getTotalCount()
	{
		return totalCount;
	}
	
	public String getBucketName()
	{
		return bucketName;
	}
	
	public int getImageId()
	{
		return imageId;
	}
	
	public String getBucketId()
	{
		return bucketId;
	}
	
	public Bitmap getThumbnail()
	{
		return thumbnail;
	}
    public void setThumbnail(Bitmap bmp)
	{
		thumbnail = bmp;
	}
}
