package com.km.photolayers.cutpaste;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.km.photolayers.utils.ScalingUtilities;

public class BitmapUtil {

	/**
	 * Decodes the photo file at path and fits it inside width x height, aspect kept: a 2000x1000
	 * photo for 500x500 gives 500x250. The file is decoded with the largest power-of-two sample
	 * size that still leaves it at least that big. Returns null when the file is no picture.
	 */
	public static Bitmap getBitmapFromUri(Context context, int width, int height, boolean fit, Uri uri, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		float scale = Math.min((float) width / options.outWidth, (float) height / options.outHeight);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= options.outWidth * scale
				&& options.outHeight / (sampleSize * 2) >= options.outHeight * scale) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap decoded = BitmapFactory.decodeFile(path, options);
		Bitmap scaled = ScalingUtilities.createScaledBitmap(decoded, width, height, ScalingUtilities.ScalingLogic.FIT);
		if (scaled != decoded) {
			decoded.recycle();
		}
		return scaled;
	}
}
