/*
 * Moves the user's avatar image to and from the cloud. uploadAvatar sends the file as a multipart
 * PUT and stores an update time in ProfilePrefs. On success that time is the server's, and in
 * every other case it is the current time in seconds. Both download methods ask for an image
 * response, take the bitmap from request.getBitmap() and write it as a PNG on a new thread.
 * downloadAvatarBitmap writes a fixed icon.png and then notifies its handler, while
 * downloadAvatarFile writes a per-user file named by avatarFilePath.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

public class AvatarSync {
	/**
	 * upload avatar files to cloud 
	 * */
	public static void uploadAvatar(final Context context, final File file) {				
		final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.PUT, "/api/avatar");
		
		MultipartEntity reqEntity = new MultipartEntity();
		reqEntity.addPart("image", new FileBody(file));
		// The file is sent under the multipart part name "image".
		request.setMultipartBody(reqEntity);
		
		request.addAuthHeaders();	
		
		PooledHttpRequestTask task = new PooledHttpRequestTask(){
			@Override
			protected void onPostExecute(Object result) {
				this.deliverResult((String) result);
			}			
			@Override
			protected void deliverResult(String result) {
				try {	
					String json_returen = request.getJsonString("status");					
					if (json_returen.equals("success")) {	
						// second parse the data get from the cloud
						JSONObject obj = new JSONObject(result);
						// The server's updated_timestamp is stored on success; the failure
						// branches store the local time instead, so the photo counts as updated
						// either way.
						ProfilePrefs.getInstance(context).setPhotoLastUpdateTime(obj.getLong("updated_timestamp"));
						Log.d("CloudAvatarRequest","updatCloudAvatar returen success");
					}else {
						// The current time in milliseconds divided by 1000 gives seconds, matching
						// the server timestamp's unit.
						ProfilePrefs.getInstance(context).setPhotoLastUpdateTime(System.currentTimeMillis()/1000);
						Logger.i("CloudAvatarRequest","updatCloudAvatar returen "+result);
					}
				} catch (NullPointerException e) {
				    ProfilePrefs.getInstance(context).setPhotoLastUpdateTime(System.currentTimeMillis()/1000);
					Logger.i("CloudAvatarRequest","updatCloudAvatar returen "+e.getMessage());
					e.printStackTrace();
				} catch (JSONException e) {
				    ProfilePrefs.getInstance(context).setPhotoLastUpdateTime(System.currentTimeMillis()/1000);
					Logger.i("CloudAvatarRequest","updatCloudAvatar returen "+e.getMessage());
					e.printStackTrace();
				}			
			}	
		};
		
		task.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(),request);
	}
	
	
	
	/**
	 * download avatar files from cloud and return bitmap 
	 * */
	public static void downloadAvatarBitmap(final Handler synavatarHandler,final Context context, String url,final long lastTime ) {
	    // A null or empty url returns at once, with no request and no handler message.
	    if(url == null || url.isEmpty()){
            return;
        }
		final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET, url);
		
		// With an image response the result string goes unused; the bitmap is read from the
		// request.
		request.setResponseType(CloudRequest.RESPONSE_TYPE_IMAGE);

		new PooledHttpRequestTask() {
			@Override
			protected void onPostExecute(Object result) {
				this.deliverResult((String) result);
			}			
			@Override
			protected void deliverResult(String result) {		
				
				// The PNG is compressed and written on a separate new thread rather than inside
				// deliverResult.
				new Thread(new Runnable() {
			         @Override
			        public void run() {
				
				FileOutputStream fos;
				try {
					if (request.getBitmap() != null) {
						File file = new File(context.getFilesDir(), "icon.png");
						// Any existing icon.png is deleted before the new image is written.
						if(file.exists()){
							file.delete();
							file = new File(context.getFilesDir(), "icon.png");
						}
						fos = new FileOutputStream(file);
						request.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
						// lastTime is saved only after the PNG is written and closed; a null
						// bitmap or an IO error keeps the old time.
						ProfilePrefs.getInstance(context).setPhotoLastUpdateTime(lastTime);	
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
	                // The handler gets 65410 in every case: success, null bitmap or IO failure.
	                if(synavatarHandler != null){
	                    synavatarHandler.sendEmptyMessage(65410);
	                }
				}
				Log.d("CloudAvatarRequest","getBitmap = " + request.getBitmap());
				
			}}).start();
			}
		}.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(),request);
	}
	
	/**
	 * download avatar files from cloud and return bitmap 
	 * */
	public static void downloadAvatarFile( String url,final long userId,final  String lastTime ) {
	    if(url == null || url.isEmpty()){
	        return;
	    }
		final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.GET, url);
		
		request.setResponseType(CloudRequest.RESPONSE_TYPE_IMAGE);

		new PooledHttpRequestTask() {
			@Override
			protected void onPostExecute(Object result) {
				this.deliverResult((String) result);
			}			
			@Override
			protected void deliverResult(String result) {		
				
				new Thread(new Runnable() {
			         @Override
			        public void run() {
				FileOutputStream fos;
				try {
					if (request.getBitmap() != null) {
					    // For userId 42 and lastTime "900" the name is the storage path followed
					    // by "42_900.png".
					    String file_name =avatarFilePath(userId, lastTime);
					    Log.d("CloudAvatarRequest","getAvatarImageForUserId_fileName: " + file_name);
					    File storageDir = new File(WearableApplication.getStoragePath());
					    // A file with the same name means the image is already stored, so run
					    // returns without writing. Other files whose names contain lastTime, for
					    // any user, are deleted.
					    if (storageDir.exists()){
					        for(File file : storageDir.listFiles()){
					            if(file.isFile()){
					                if(file.getName().equals(new File(file_name).getName())){
					                    // This return also skips the log line after the try block.
					                    return;
					                }else if(file.getName().contains(lastTime)){
					                    file.delete();
					                }
					            }
					        }
					    }
					    File file = new File(file_name);
						fos = new FileOutputStream(file);
						request.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Log.d("CloudAvatarRequest","getBitmap = " + request.getBitmap());
				
			}}).start();
			}
		}.executeOnExecutor(PooledHttpRequestTask.getExecutorPool(),request);
	}
	
	private static String avatarFilePath(long userId,String UpdateTime){
    	return WearableApplication.getStoragePath()
                + Long.toString(userId)
                +  "_" + UpdateTime + ".png";
    }
}
