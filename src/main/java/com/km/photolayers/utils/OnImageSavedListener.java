/*
 * Callback that receives the path of the file a save produced.
 */
package com.km.photolayers.utils;

public interface OnImageSavedListener {
	public void onImageSaved(String string);
}
