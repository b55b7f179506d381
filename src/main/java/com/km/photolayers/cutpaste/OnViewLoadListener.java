package com.km.photolayers.cutpaste;

/**
 * Told by EraseView when it first has its size, so that the picture can be handed to it.
 */
public interface OnViewLoadListener {
	void onViewInflated();
}
