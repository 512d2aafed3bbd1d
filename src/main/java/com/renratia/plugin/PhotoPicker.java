/*
 * Lets Unity pick an image from the device, scale it to a requested size and get back a JSON
 * reply. PickPhoto launches a content picker, then installs an observer on the activity. When the
 * result arrives, the observer resolves the image's file path through the media store and hands it
 * to a PhotoResizeTask that writes a PNG into the external cache. The reply is sent when that task
 * completes. Any failure before the task starts is answered at once with {"result":false}, and
 * every reply goes to the "PickedPhoto" method of the "PhotoPicker" Unity object.
 */
package com.renratia.plugin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renratia.activity.ActivityObserver;
import com.renratia.activity.ObservableActivity;
import com.renratia.utils.UnityMessenger;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoPicker {

	/**
	 * Request code the observer checks, so results for other requests made by the same activity
	 * are ignored.
	 */
	private static final int kPickPhotoRequestCode = 100;

	/**
	 * The activity must implement ObservableActivity, because it is cast to that type to receive
	 * the result. Width and height travel both as intent extras and, through the closure, to the
	 * resize step and the success reply.
	 */
	public static void PickPhoto(final Activity activity, final int width, final int height)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");

		intent.putExtra("width", width);
		intent.putExtra("height", height);
		activity.startActivityForResult(intent, kPickPhotoRequestCode);

		((ObservableActivity)activity).setActivityObserver(new ActivityObserver() {

			@Override
			public void onActivityResult(final Activity resultActivity, int requestCode, int resultCode, Intent data)
			{
				System.out.println("onActivityResult");

				if (requestCode == kPickPhotoRequestCode)
				{
					Boolean error = false;
					if (resultCode == Activity.RESULT_OK)
					{
						Uri selectedImage = data.getData();
				        String[] filePathColumn = {MediaStore.Images.Media.DATA};

				        Cursor cursor = resultActivity.managedQuery(selectedImage, filePathColumn, null, null, null);
				        // A provider other than the media store may give no file path.
				        boolean found = cursor != null && cursor.moveToFirst();

				        int columnIndex = found ? cursor.getColumnIndex(filePathColumn[0]) : -1;
				        // filePath stays null when the cursor is null or empty or lacks the
				        // column, and that routes to the error reply below.
				        final String filePath = columnIndex < 0 ? null : cursor.getString(columnIndex);

				        File cacheDir = resultActivity.getExternalCacheDir();
						if (cacheDir != null)
							cacheDir.mkdirs();

						if (filePath != null && cacheDir != null && cacheDir.exists())
						{
					        // Fixed file name, so each pick overwrites the previous output in the
					        // cache directory.
					        final File file = new File(cacheDir, "photo.png");

		        	        	PhotoResizeTask resizeTask = new PhotoResizeTask(activity, filePath, file.getAbsolutePath(), width, height) {

		        	        		@Override
		        	        		protected void onPostExecute(Boolean result) {
		        				        super.onPostExecute(result);

		        				        try {
		        							JSONObject obj = new JSONObject();
		        							obj.put("result", result);

		        							// The width and height reported are the requested
		        							// values, not ones measured from the written file.
		        							if (result)
		        							{
		        								obj.put("width", width);
		        								obj.put("height", height);
		        								obj.put("url", file.toURI().toString());
		        							}
		        							System.out.println(obj.toString());
			                                UnityMessenger.sendMessage("PhotoPicker", "PickedPhoto", obj.toString());

		        						} catch (JSONException e) {
		        							e.printStackTrace();
		        						}

		        	        			System.out.println("-------------------------------- ended");
		        				    }
		        				};
		        				resizeTask.execute();

	        	        		System.out.println("-------------------------------- started");
						}
						else
						{
							error = true;
						}

					}
					else
					{
						error = true;
					}

					if (error)
					{
			            try {
				        	JSONObject obj = new JSONObject();
							obj.put("result", false);
		                    UnityPlayer.UnitySendMessage("PhotoPicker", "PickedPhoto", obj.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
		        }
			}

		});
	}

}
