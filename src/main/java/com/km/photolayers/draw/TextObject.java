package com.km.photolayers.draw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

/**
 * A line of text placed on screen like an ImageObject: by its centre, its x and y scale and its
 * angle (radians).
 */
public class TextObject {

	private String mText;
	private String mFont;
	private int mTextSize;
	private int mTextColor;
	private Resources mRes;
	private Paint mPaint = new Paint();
	// Size of the unscaled text box, and where its baseline lies below the box's top.
	private float mWidth;
	private float mHeight;
	private float mBaseline;
	private float mCenterX;
	private float mCenterY;
	private float mScaleX = 1;
	private float mScaleY = 1;
	private float mAngle;
	private boolean mIsText;
	private ImageObject.PositionAndScale mPos;

	public TextObject(String text, String font, int size, int color, String hexColor, Resources res, Context context) {
		mRes = res;
		mText = text;
		mTextSize = size;
		mTextColor = color;
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(size);
		mPaint.setColor(color);
		setFontFace(font);
	}

	/** Measures the text box again, keeping its centre. */
	private void measure() {
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		mWidth = mPaint.measureText(mText);
		mHeight = fm.descent - fm.ascent;
		mBaseline = -fm.ascent;
	}

	/** Places the text starting at the rect's left and standing on its bottom edge. */
	public void load(RectF rect) {
		place(rect.left + mWidth / 2, rect.bottom - mHeight / 2);
	}

	/** Places the text centred on (centerX, centerY). */
	public void load(Resources res, float centerX, float centerY, RectF rect) {
		place(centerX, centerY);
	}

	private void place(float centerX, float centerY) {
		mCenterX = centerX;
		mCenterY = centerY;
		mScaleX = 1;
		mScaleY = 1;
		mAngle = 0;
	}

	/** Takes centre, scale and angle from pos and remembers pos. */
	public boolean setPos(ImageObject.PositionAndScale pos) {
		mPos = pos;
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
		canvas.save();
		canvas.translate(mCenterX, mCenterY);
		canvas.rotate((float) Math.toDegrees(mAngle));
		canvas.scale(mScaleX, mScaleY);
		canvas.drawText(mText, -mWidth / 2, -mHeight / 2 + mBaseline, mPaint);
		canvas.restore();
	}

	/** True when (x, y) lies inside the turned, scaled box of the text. */
	public boolean containsPoint(float x, float y) {
		return ImageObject.turnedBoxContains(x, y, mCenterX, mCenterY, mWidth * mScaleX / 2, mHeight * mScaleY / 2, mAngle);
	}

	/** The PositionAndScale last given to setPos, or null before that. */
	public ImageObject.PositionAndScale getPos() {
		return mPos;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
		measure();
	}

	/** Marks this object as text placed over the picture. */
	public void setText(boolean isText) {
		mIsText = isText;
	}

	/** Text placed over the picture counts as a sticker. */
	public boolean isSticker() {
		return mIsText;
	}

	public int getTextColor() {
		return mTextColor;
	}

	public void setTextColor(int color) {
		mTextColor = color;
		mPaint.setColor(color);
	}

	public int getTextSize() {
		return mTextSize;
	}

	public void setTextSize(int size) {
		mTextSize = size;
		mPaint.setTextSize(size);
		measure();
	}

	public String getFont() {
		return mFont;
	}

	/** Uses the font at this asset path, or the default typeface when the path is empty. */
	public void setFontFace(String font) {
		mFont = font;
		if (TextUtils.isEmpty(font)) {
			mPaint.setTypeface(Typeface.DEFAULT);
		} else {
			mPaint.setTypeface(Typeface.createFromAsset(mRes.getAssets(), font));
		}
		measure();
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
}
