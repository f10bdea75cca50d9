/*
 * Queries the external image store once and turns each row, grouped per bucket, into an AlbumItem.
 * Each item holds the bucket name, the number of images in the bucket, the folder path and a
 * content URI for one image id in that bucket. Rows come back ordered by date taken, descending.
 * Returns null when there is no context, and an empty list when the query gives no cursor or no
 * rows.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class AlbumLoader {

	private Context context;

	public AlbumLoader(Context context) {
		this.context = context;
	}

	public List<AlbumItem> loadAlbums() {
		List<AlbumItem> list = null;
		if (context != null) {
			String[] thumbColumns = {
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.TITLE,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DISPLAY_NAME,
					MediaStore.Images.Media.MIME_TYPE,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.BUCKET_ID,
					"COUNT(*) AS totalNum"
			};
			// closes the selection early so that the rows are grouped per bucket
			String where = "0==0) Group by (bucket_id";

			Cursor cursorAlbums = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, thumbColumns, where, null,
					MediaStore.Images.Media.DATE_TAKEN + " desc");

			list = new ArrayList<AlbumItem>();
			if (cursorAlbums != null) {
				try {
				while (cursorAlbums.moveToNext()) {
					int id = cursorAlbums.getInt(cursorAlbums
							.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
					String path = cursorAlbums.getString(cursorAlbums
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					String name = cursorAlbums.getString(cursorAlbums
							.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

					// Keeps only the directory part: e.g. /sdcard/DCIM/Camera/a.jpg becomes
					// /sdcard/DCIM/Camera; a path with no slash stays whole.
					if (path.lastIndexOf("/") != -1) {
						path = path.substring(0, path.lastIndexOf("/"));
					}
					String bucketId = cursorAlbums
							.getString(cursorAlbums
									.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
					// column 7 is "totalNum"
					String count = cursorAlbums.getString(7);
					// Appends the row id to the images content URI, giving the URI of that single
					// image.
					Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + String.valueOf(id));
					AlbumItem item = new AlbumItem(count, name, id, bucketId, path, uri);
					list.add(item);
				}
				} finally {
					// Closed in finally, so a missing column, which getColumnIndexOrThrow reports
					// by throwing, still releases the cursor.
					cursorAlbums.close();
				}
			}
		}
		return list;
	}
}
