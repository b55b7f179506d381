/*
 * Fills a LinearLayout with one square, clickable ImageView per drawable resource in effects,
 * sized by a dimension resource. Each view's id is set to its resource id, and that id is what the
 * listener receives on a tap.
 */
package com.km.photolayers.cutpaste;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.km.photolayers.R;

public class UtilUIEffectMenu {

	public static void loadEffects(final Context context,
			LinearLayout effectsLayout,
			final EffectSelectListener listener, int[] effects) {

		int size = (int) context.getResources().getDimension(
				R.dimen.texture_view_size);
		int count = 0;

		while (count < effects.length) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					size, size);
			final ImageView imageView = new ImageView(context);
			// These margins are raw pixels, not density-scaled.
			params.setMargins(20, 5, 30, 5);

			imageView.setLayoutParams(params);
			imageView.setImageResource(effects[count]);
			imageView.setId(effects[count]);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					listener.onEffectSelect(imageView.getId());
				}
			});
			effectsLayout.addView(imageView);
			count++;
		}

	}
}
