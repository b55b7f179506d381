package com.km.photolayers.utils;

import android.graphics.Bitmap;

public class ScalingUtilities {

	/**
	 * How a bitmap is fitted into the asked size. FIT keeps the aspect ratio and stays inside the
	 * size.
	 */
	public enum ScalingLogic {
		FIT
	}

	/**
	 * Scales the bitmap so it fits inside dstWidth x dstHeight with its aspect ratio kept. For
	 * example, 300x100 into 150x150 gives 150x50.
	 */
	public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		float scale = Math.min((float) dstWidth / unscaledBitmap.getWidth(), (float) dstHeight / unscaledBitmap.getHeight());
		int width = Math.max(1, Math.round(unscaledBitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(unscaledBitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(unscaledBitmap, width, height, true);
	}
}
