/*
 * Callback receiving the ImageObject of a sticker being removed.
 */
package com.km.photolayers.draw;

public interface DialogStickerActionListener {

	public void onStickerRemoved(ImageObject object);
}
