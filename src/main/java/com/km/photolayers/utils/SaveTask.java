/*
 * Saves a bitmap as a PNG on a background thread while a progress dialog is shown, then reports
 * the path to a listener. The constructor needs a Context that also implements
 * OnImageSavedListener, and onPreExecute casts it to Activity. doInBackground runs saveImage,
 * which trims fully transparent borders, writes into the temp or images folder and recycles the
 * bitmap it wrote. onPostExecute then closes the dialog and calls back on the main thread.
 */
package com.km.photolayers.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.km.photolayers.R;
import com.km.photolayers.cutpaste.Constant;
import com.km.photolayers.cutpaste.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class SaveTask extends AsyncTask<Void, Void, Void> {
	private String savedfilePath;
	private boolean isSaved;
	private static Context mContext;
	private OnImageSavedListener mImageSavedListener;
	private ProcessProgressDialog mProgressDialog;
	private Bitmap mBitmap;
	private boolean isTemp;

	public SaveTask(Context context, Bitmap bmp, Boolean temp) {
		this.mContext = context;
		this.mBitmap = bmp;
		this.isTemp = temp;
		// A context that does not implement the listener makes this cast throw ClassCastException.
		mImageSavedListener = (OnImageSavedListener) context;
	}

	@Override
	protected void onPreExecute() {

		mProgressDialog = new ProcessProgressDialog((Activity) mContext);
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		isSaved = saveImage();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismissDialog();
		}
		// The listener gets the path in both branches; a failure only adds a toast.
		if (isSaved)
			mImageSavedListener.onImageSaved(savedfilePath);
		else {
			mImageSavedListener.onImageSaved(savedfilePath);
			Toast.makeText(mContext, "Saving Failed", Toast.LENGTH_SHORT)
					.show();
		}
		super.onPostExecute(result);
	}

	public boolean saveImage() {
		mBitmap = cropTransparentArea(mBitmap);
		String photoName;
		File imageDir;
		if (isTemp) {
			imageDir = new File(Constant.TEMP);
			photoName = "temp";

		} else {
			imageDir = new File(Constant.IMAGES);
			photoName = mContext.getString(R.string.app_name);
		}
		// Example: app name "Layers" at 12345 ms gives Layers_12345 followed by
		// Constant.FILE_EXTENSION.
		String fileName = photoName + "_"
				+ Calendar.getInstance().getTimeInMillis();
		if (!imageDir.exists()) {
			imageDir.mkdirs();
			// The .nomedia marker is added only when the temp folder is newly created.
			if (isTemp) {
				try {
					File noMedia = new File(imageDir, ".nomedia");
					noMedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		File mFile = new File(imageDir, fileName + Constant.FILE_EXTENSION);
		FileOutputStream out = null;
		try {
			savedfilePath = mFile.getAbsolutePath();
			out = new FileOutputStream(mFile);
			// The data is always PNG, whatever the extension; quality 100 has no effect on
			// lossless PNG.
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			isSaved = true;
		} catch (Exception e) {
			e.printStackTrace();
			isSaved = false;
		} finally {
			Util.closeSilently(out);
		}
		// When no crop happened, this is the bitmap passed to the constructor, so the caller's
		// bitmap is unusable afterwards.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		return isSaved;
	}

	/**
	 * Scans column by column for the bounding box of pixels whose ARGB value is non-zero. For
	 * example, pixels at x 2..5 and y 1..3 give a crop at (2,1) of size 4x3.
	 */
	private Bitmap cropTransparentArea(Bitmap bitmap) {

		int imgHeight = bitmap.getHeight();

		int imgWidth = bitmap.getWidth();

		int smallX = 0, largeX = 0, smallY = 0, largeY = 0;

		boolean foundPixel = false;

		for (int i = 0; i < imgWidth; i++) {

			for (int j = 0; j < imgHeight; j++) {

				if (bitmap.getPixel(i, j) != 0) {

					if (foundPixel == false) {

						smallX = largeX = i;

						smallY = largeY = j;

						foundPixel = true;

						continue;
					}

					if (smallY > j) {
						smallY = j;
					}

					if (largeY < j) {
						largeY = j;
					}

					if (smallX > i) {
						smallX = i;
					}

					if (largeX < i) {
						largeX = i;
					}
				}

			}

		}

		// Crops only when the box spans at least two columns and two rows; with no non-zero pixel,
		// all bounds stay 0 and the input is returned unchanged.
		if ((largeX - smallX) > 0 && (largeY - smallY) > 0) {
			bitmap = Bitmap.createBitmap(bitmap, smallX, smallY, largeX
					- smallX + 1, largeY - smallY + 1);
		}

		return bitmap;

	}
}
