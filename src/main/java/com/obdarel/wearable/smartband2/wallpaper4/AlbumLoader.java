/*
 * Queries the external image store once, grouped by bucket, and turns each row into an AlbumInfo.
 * Each AlbumInfo carries the image count, the bucket name and id, the folder of the row's image
 * and a content Uri for that image. Rows come back ordered by date taken, newest first, and the
 * cursor is closed even if reading a row throws.
 */
package com.obdarel.wearable.smartband2.wallpaper4;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class AlbumLoader {
	private Context context = null;
	
	public AlbumLoader(Context context){
		this.context = context;
	}
	
	/**
	 * Returns null when no context was given, and an empty list when the query gives no cursor or
	 * no rows.
	 */
	public List<AlbumInfo> loadAlbums(){
		List<AlbumInfo> list = null;
		
		if(context != null) {
			String[] projection = new String[] {
					BaseColumns._ID, 
					MediaStore.Images.Media.TITLE,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DISPLAY_NAME, 
					MediaStore.Images.Media.MIME_TYPE,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.BUCKET_ID,
					"COUNT(*) AS totalNum",
				};
			
			// the selection closes the WHERE clause early to append a GROUP BY on the bucket
			String selection = "0==0) Group by (bucket_id";
			Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null,
					MediaStore.Images.Media.DATE_TAKEN+" desc");
			list = new ArrayList<AlbumInfo>();
			
			if (cursor != null) {
				try {
				while (cursor.moveToNext()) {
					int imageId = cursor.getInt(cursor
							.getColumnIndexOrThrow(BaseColumns._ID));
					String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
					
					// Drops the file name so the stored path is the image's folder, e.g.
					// "/sdcard/DCIM/a.jpg" becomes "/sdcard/DCIM"; a path with no slash is kept
					// whole.
					if(imagePath.lastIndexOf("/") != -1)
						imagePath = imagePath.substring(0, imagePath.lastIndexOf("/"));
					
					String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
					
					// Index 7 is the eighth projection column, the COUNT(*) alias, so this read
					// depends on the projection order staying as it is.
					String num = cursor.getString(7);
		
					// The item Uri is the images content Uri with the row id appended.
					Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI+ "/" + String.valueOf(imageId));
					
					AlbumInfo albumInfo = new AlbumInfo(num, bucketName, imageId, bucketId, imagePath,
							uri);
					list.add(albumInfo);
				}
				
				} finally {
					cursor.close();
				}
			}
		}
		
		return list;
	}
}
