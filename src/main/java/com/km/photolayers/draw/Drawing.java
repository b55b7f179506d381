package com.km.photolayers.draw;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * A finished freehand stroke: its path and the paint it is drawn with.
 */
public class Drawing {

	private Path mPath;
	private Paint mPaint;

	public Drawing(Path path, int strokeWidth, int color, Paint paint) {
		mPath = path;
		mPaint = paint;
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setColor(color);
	}

	public Path getPath() {
		return mPath;
	}

	public Paint getPaint() {
		return mPaint;
	}
}
