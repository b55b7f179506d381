package com.km.photolayers.draw;

import android.graphics.Bitmap;

/**
 * One row of the layer list: its index, its thumbnail and the picture object it stands for.
 */
public class Layer {

	private int mPosition;
	private Bitmap mThumb;
	private ImageObject mImageObject;
	private boolean mSelected;

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public Bitmap getThumb() {
		return mThumb;
	}

	public void setThumb(Bitmap thumb) {
		mThumb = thumb;
	}

	public ImageObject getImageObject() {
		return mImageObject;
	}

	public void setImageObject(ImageObject imageObject) {
		mImageObject = imageObject;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}
}
