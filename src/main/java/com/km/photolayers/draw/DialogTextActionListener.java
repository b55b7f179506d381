/*
 * Callback receiving the TextObject of a text item being removed.
 */
package com.km.photolayers.draw;

public interface DialogTextActionListener {

	public void onTextRemoved(TextObject object);
}
