/*
 * Shows a full-screen, translucent dialog that the user cannot cancel, with a frame animation that
 * starts as soon as the object is built.
 */
package com.km.photolayers.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.km.photolayers.R;

/**
 * This class represents a progress dialog with a frame animation.
 */
public class ProcessProgressDialog {
	private Dialog dialog;
	AnimationDrawable frameAnimation;
	private Activity mContext;

	public ProcessProgressDialog(Activity context) {
		this.mContext = context;
		initDialog();
	}

	private void initDialog() {
		dialog = new Dialog(mContext, android.R.style.Theme_Translucent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = mContext.getLayoutInflater().inflate(
				R.layout.process_dialog, null);
		dialog.setContentView(view);
		dialog.setCancelable(false);
		ImageView mSpinner = (ImageView) dialog
				.findViewById(R.id.imageViewProcess);
		// The process_dialog image must hold an AnimationDrawable, or this cast throws.
		frameAnimation = (AnimationDrawable) mSpinner.getDrawable();
		frameAnimation.setCallback(mSpinner);
		frameAnimation.setVisible(true, true);
		frameAnimation.start();
		dialog.show();
	}

	/**
	 * Back presses cannot close the dialog, so callers must call this; the animation is stopped
	 * first.
	 */
	public void dismissDialog() {
		if (null != frameAnimation) {
			frameAnimation.stop();
		}
		dialog.dismiss();
	}
}
