package com.km.photolayers.draw;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;

/**
 * A picture placed on screen by its centre, its x and y scale and its angle (radians).
 */
public class ImageObject {

	private Bitmap mBitmap;
	private int mWidth;
	private int mHeight;
	private float mCenterX;
	private float mCenterY;
	private float mScaleX = 1;
	private float mScaleY = 1;
	private float mAngle;
	// Clip outline in the bitmap's own pixels, or null when the whole picture shows.
	private Path mClipPath;
	private Paint mPaint = new Paint();
	private Paint mBorderPaint = new Paint();
	private boolean mBorder;
	private String mImageUrl;
	private boolean mIsSticker;
	private int mPosition;

	public ImageObject(Bitmap bitmap, Resources res) {
		mBitmap = bitmap;
		mWidth = bitmap.getWidth();
		mHeight = bitmap.getHeight();
		mPaint.setFilterBitmap(true);
		mPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStrokeWidth(5);
	}

	/** Places the picture at its own size in the middle of the screen. */
	public void load(Resources res) {
		DisplayMetrics metrics = res.getDisplayMetrics();
		place(metrics.widthPixels / 2f, metrics.heightPixels / 2f, 1, 1);
	}

	/** Places the picture at its own size in the middle of a view of {width, height}. */
	public void load(Resources res, int[] viewDimension) {
		place(viewDimension[0] / 2f, viewDimension[1] / 2f, 1, 1);
	}

	/** Places the picture so that it fills the rect. */
	public void load(Resources res, RectF rect) {
		mClipPath = null;
		place(rect.centerX(), rect.centerY(), rect.width() / mWidth, rect.height() / mHeight);
	}

	/** Like load(Resources, RectF), and the picture shows only inside the path (screen coordinates). */
	public void load(Resources res, RectF rect, Path path) {
		load(res, rect);
		Matrix toBitmap = new Matrix();
		toBitmap.setTranslate(-rect.left, -rect.top);
		toBitmap.postScale(mWidth / rect.width(), mHeight / rect.height());
		mClipPath = new Path();
		path.transform(toBitmap, mClipPath);
	}

	private void place(float centerX, float centerY, float scaleX, float scaleY) {
		mCenterX = centerX;
		mCenterY = centerY;
		mScaleX = scaleX;
		mScaleY = scaleY;
		mAngle = 0;
	}

	/** Takes centre, scale and angle from pos. */
	public boolean setPos(PositionAndScale pos) {
		mCenterX = pos.getXOff();
		mCenterY = pos.getYOff();
		mScaleX = pos.scaleXFor(mScaleX);
		mScaleY = pos.scaleYFor(mScaleY);
		if (pos.isUpdateAngle()) {
			mAngle = pos.getAngle();
		}
		return true;
	}

	public void draw(Canvas canvas) {
		drawPicture(canvas, mBorder);
	}

	/** Draws the picture as it is saved: without the selection frame. */
	public void drawForSave(Canvas canvas) {
		drawPicture(canvas, false);
	}

	private void drawPicture(Canvas canvas, boolean withBorder) {
		float halfW = mWidth * mScaleX / 2;
		float halfH = mHeight * mScaleY / 2;
		RectF dst = new RectF(-halfW, -halfH, halfW, halfH);
		canvas.save();
		canvas.translate(mCenterX, mCenterY);
		canvas.rotate((float) Math.toDegrees(mAngle));
		if (mClipPath != null) {
			Matrix toBox = new Matrix();
			toBox.setScale(mScaleX, mScaleY);
			toBox.preTranslate(-mWidth / 2f, -mHeight / 2f);
			Path clip = new Path();
			mClipPath.transform(toBox, clip);
			canvas.clipPath(clip);
		}
		canvas.drawBitmap(mBitmap, null, dst, mPaint);
		if (withBorder) {
			// The frame lies just inside the picture's edge, so a clip at the edge keeps it.
			float inset = mBorderPaint.getStrokeWidth() / 2;
			dst.inset(inset, inset);
			canvas.drawRect(dst, mBorderPaint);
		}
		canvas.restore();
	}

	/** True when (x, y) lies inside the turned, scaled box of the picture. */
	public boolean containsPoint(float x, float y) {
		return turnedBoxContains(x, y, mCenterX, mCenterY, mWidth * mScaleX / 2, mHeight * mScaleY / 2, mAngle);
	}

	/** True when (x, y) lies inside the box of halfW by halfH around the centre, turned by angle. */
	static boolean turnedBoxContains(float x, float y, float centerX, float centerY, float halfW, float halfH, float angle) {
		double cos = Math.cos(-angle);
		double sin = Math.sin(-angle);
		float dx = x - centerX;
		float dy = y - centerY;
		return Math.abs(dx * cos - dy * sin) <= halfW && Math.abs(dx * sin + dy * cos) <= halfH;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Swaps the picture; it keeps its centre, angle and x-to-y scale ratio, and is scaled by one
	 * factor to the largest size that fits inside its old box on screen.
	 */
	public void setBitmap(Bitmap bitmap) {
		float ratioX = (float) bitmap.getWidth() / mWidth;
		float ratioY = (float) bitmap.getHeight() / mHeight;
		float ratio = Math.max(ratioX, ratioY);
		mScaleX /= ratio;
		mScaleY /= ratio;
		if (mClipPath != null) {
			Matrix m = new Matrix();
			m.setScale(ratioX, ratioY);
			mClipPath.transform(m);
		}
		mBitmap = bitmap;
		mWidth = bitmap.getWidth();
		mHeight = bitmap.getHeight();
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public boolean isSticker() {
		return mIsSticker;
	}

	public void setSticker(boolean isSticker) {
		mIsSticker = isSticker;
	}

	public int getAlpha() {
		return mPaint.getAlpha();
	}

	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	public void setBorder(boolean border) {
		mBorder = border;
	}

	public void setBorderColor(int color) {
		mBorderPaint.setColor(color);
	}

	public void setBorderSize(int size) {
		mBorderPaint.setStrokeWidth(size);
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public Paint getPaint() {
		return mPaint;
	}

	public float getCenterX() {
		return mCenterX;
	}

	public float getCenterY() {
		return mCenterY;
	}

	public float getScaleX() {
		return mScaleX;
	}

	public float getScaleY() {
		return mScaleY;
	}

	public float getAngle() {
		return mAngle;
	}

	public float getMinX() {
		return mCenterX - mWidth * mScaleX / 2;
	}

	public float getMaxX() {
		return mCenterX + mWidth * mScaleX / 2;
	}

	public float getMinY() {
		return mCenterY - mHeight * mScaleY / 2;
	}

	public float getMaxY() {
		return mCenterY + mHeight * mScaleY / 2;
	}

	/**
	 * A wanted centre, scale(s) and angle, with flags that say which of them to change.
	 */
	public static class PositionAndScale {

		private float mXOff;
		private float mYOff;
		private float mScale;
		private float mScaleX;
		private float mScaleY;
		private float mAngle;
		private boolean mUpdateScale;
		private boolean mUpdateScaleXY;
		private boolean mUpdateAngle;

		public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
				float scaleX, float scaleY, boolean updateAngle, float angle) {
			mXOff = xOff;
			mYOff = yOff;
			mUpdateScale = updateScale;
			mScale = scale;
			mUpdateScaleXY = updateScaleXY;
			mScaleX = scaleX;
			mScaleY = scaleY;
			mUpdateAngle = updateAngle;
			mAngle = angle;
		}

		/** The x scale to take: scaleX alone, or scaleX stretched to the uniform scale (keeping the ratio), or current. */
		float scaleXFor(float current) {
			return mUpdateScaleXY ? mScaleX : mUpdateScale ? mScaleX * mScale / ((mScaleX + mScaleY) / 2) : current;
		}

		float scaleYFor(float current) {
			return mUpdateScaleXY ? mScaleY : mUpdateScale ? mScaleY * mScale / ((mScaleX + mScaleY) / 2) : current;
		}

		public float getXOff() {
			return mXOff;
		}

		public float getYOff() {
			return mYOff;
		}

		public float getScale() {
			return mScale;
		}

		public float getScaleX() {
			return mScaleX;
		}

		public float getScaleY() {
			return mScaleY;
		}

		public float getAngle() {
			return mAngle;
		}

		public boolean isUpdateScale() {
			return mUpdateScale;
		}

		public boolean isUpdateScaleXY() {
			return mUpdateScaleXY;
		}

		public boolean isUpdateAngle() {
			return mUpdateAngle;
		}
	}
}
