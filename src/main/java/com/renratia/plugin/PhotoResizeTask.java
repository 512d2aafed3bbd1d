/*
 * Scales an image file on a background thread and saves it as PNG, with a progress dialog shown
 * from start to finish. AsyncTask runs onPreExecute, doInBackground and onPostExecute in that
 * order, so the dialog created first is the one dismissed last. Subclasses that override
 * onPostExecute must call super to close it.
 */
package com.renratia.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoResizeTask extends AsyncTask<Void, Void, Boolean> {

	protected ProgressDialog dialog;
	protected Activity activity;

	private String inputPath;
	private String outputPath;
	private int width;
	private int height;
	
    public PhotoResizeTask(Activity act, String inputPath, String outputPath, int width, int height) {
        activity = act;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.width = width;
        this.height = height;
    }

	@Override
	protected Boolean doInBackground(Void... params) {
		// Stays false unless compress reports success; an IOException while opening or writing the
		// file, or an interrupted sleep, also yields false.
		Boolean result = false;

		try {

			Thread.sleep(100);

	        Bitmap bitmap = BitmapScaler.scaleBitmapFile(new File(inputPath), width, height);

	        Thread.sleep(100);
	        
            File file = new File(outputPath);
            
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 90 has no effect on the output.
                result = bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
	        } 
            catch (IOException e) {
            	e.printStackTrace();
            	result = false;
			}
            
		} catch (InterruptedException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// disable Progress Dialog

		dialog.dismiss();
	}

	@Override
	protected void onPreExecute() {

		// activate Progress Dialog

		dialog = ProgressDialog.show(activity, "", "");
	}

}
