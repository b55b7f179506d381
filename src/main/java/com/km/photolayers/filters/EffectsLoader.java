package com.km.photolayers.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.km.photolayers.cutpaste.Constant.FILTERS;

import java.util.Arrays;

/**
 * Renders the filters of Constant.FILTERS on a source bitmap scaled to fit width x height.
 */
public class EffectsLoader {

	private int mWidth;
	private int mHeight;
	private Bitmap mSource;

	public EffectsLoader(Context context, int unused, int width, int height, Bitmap source) {
		mWidth = width;
		mHeight = height;
		mSource = source;
	}

	/**
	 * Renders the preview off the UI thread while the bar shows, then puts it on the button.
	 */
	public void DisplayImage(final FILTERS filter, String unused, Context context, final ImageButton button, final ProgressBar bar) {
		bar.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return effectsBitmap(filter, "");
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				button.setImageBitmap(result);
				bar.setVisibility(View.GONE);
			}
		}.execute();
	}

	/**
	 * A new bitmap: the source scaled to fit width x height, aspect kept, with the filter applied.
	 */
	public Bitmap effectsBitmap(FILTERS filter, String unused) {
		float scale = Math.min((float) mWidth / mSource.getWidth(), (float) mHeight / mSource.getHeight());
		int w = Math.max(1, Math.round(mSource.getWidth() * scale));
		int h = Math.max(1, Math.round(mSource.getHeight() * scale));
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		ColorMatrix matrix = matrix(filter);
		if (matrix != null)
			paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(out).drawBitmap(mSource, null, new Rect(0, 0, w, h), paint);
		switch (filter) {
		case Sharpen:
			convolve(out, new float[] { 0, -1, 0, -1, 5, -1, 0, -1, 0 });
			break;
		case Blur:
			float[] box = new float[25];
			Arrays.fill(box, 1 / 25f);
			convolve(out, box);
			break;
		case Gama:
			tone(out, 0.55, 0, 0);
			break;
		case Posterize:
			tone(out, 1, 4, 0);
			break;
		case Lomo:
			tone(out, 1, 0, 0.9f);
			break;
		default:
			break;
		}
		return out;
	}

	/** The colour matrix of a filter, or null when it has none. */
	private static ColorMatrix matrix(FILTERS filter) {
		switch (filter) {
		case Sepia: return look(0, 1, 1.12f, 0.92f, 0.7f, 8);
		case Saturate: return look(2, 1, 1, 1, 1, 0);
		case Contrast: return look(1, 1.6f, 1, 1, 1, 0);
		// contrast -1 mirrors each channel around the middle: the negative
		case Invert: return look(1, -1, 1, 1, 1, 0);
		case Brighten: return look(1, 1, 1, 1, 1, 50);
		case BoostRed: return look(1, 1, 1.5f, 1, 1, 0);
		case Adjust: return look(1.2f, 1.1f, 1.05f, 1, 0.95f, 5);
		case Slumber: return look(0.6f, 0.85f, 1, 0.95f, 1.1f, 20);
		case Perpeta: return look(0.8f, 1.05f, 0.9f, 1.05f, 1.15f, 8);
		case Greenish: return look(1, 1, 0.85f, 1.25f, 0.85f, 0);
		case Expose: return look(1, 1, 1.7f, 1.7f, 1.7f, 25);
		case EarlyBird: return look(0.7f, 0.9f, 1.15f, 1.02f, 0.82f, 18);
		case Lomo: return look(1.2f, 1.4f, 1, 1, 1, 0);
		case Bluegreen: return look(0, 1, 0.4f, 0.95f, 1.05f, 0);
		case Sepia2: return look(0, 1.2f, 1.05f, 0.82f, 0.58f, 0);
		case Pop1: return look(1.8f, 1.3f, 1, 1, 1, 0);
		case Pop2: return look(1.5f, 1.2f, 1.1f, 0.95f, 1.1f, 0);
		case RedScale: return look(0, 1.1f, 1.2f, 0.35f, 0.25f, 0);
		case Anna1: return look(0.9f, 1.2f, 1.1f, 0.95f, 0.9f, -10);
		case Anna2: return look(0.4f, 1.3f, 0.95f, 1, 1.12f, 0);
		case EarlyBird2: return look(0.5f, 1.1f, 1.2f, 1.05f, 0.75f, 5);
		case Gray: return look(0, 1, 1, 1, 1, 0);
		case Toster: return look(0.8f, 1.2f, 1.25f, 0.95f, 0.7f, 10);
		case Alpha:
			ColorMatrix half = new ColorMatrix();
			half.setScale(1, 1, 1, 0.5f);
			return half;
		default:
			int n = filter.ordinal() - FILTERS.DXeffect1.ordinal() + 1;
			if (n < 1)
				return null;
			// DXeffect n tints with the hue n * 9 degrees round the colour wheel, saturation stepped by n
			int tint = Color.HSVToColor(new float[] { n * 9, 0.45f, 1 });
			return look(0.4f + n % 3 * 0.4f, 1.1f, Color.red(tint) / 220f, Color.green(tint) / 220f, Color.blue(tint) / 220f, 0);
		}
	}

	/**
	 * Saturation, then contrast around the middle grey, then a gain per channel, then an offset.
	 */
	private static ColorMatrix look(float saturation, float contrast, float r, float g, float b, float offset) {
		ColorMatrix m = new ColorMatrix();
		m.setSaturation(saturation);
		float t = 127.5f * (1 - contrast);
		m.postConcat(new ColorMatrix(new float[] { r * contrast, 0, 0, 0, r * t + offset, 0, g * contrast, 0, 0, g * t + offset,
				0, 0, b * contrast, 0, b * t + offset, 0, 0, 0, 1, 0 }));
		return m;
	}

	/** Applies a square kernel to the colour channels, the edges clamped. */
	private static void convolve(Bitmap bitmap, float[] kernel) {
		int n = (int) Math.sqrt(kernel.length), r = n / 2, w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] src = new int[w * h], dst = new int[w * h];
		bitmap.getPixels(src, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float red = 0, green = 0, blue = 0;
				for (int k = 0; k < kernel.length; k++) {
					int yy = Math.min(h - 1, Math.max(0, y + k / n - r));
					int xx = Math.min(w - 1, Math.max(0, x + k % n - r));
					int c = src[yy * w + xx];
					red += kernel[k] * Color.red(c);
					green += kernel[k] * Color.green(c);
					blue += kernel[k] * Color.blue(c);
				}
				dst[y * w + x] = Color.argb(Color.alpha(src[y * w + x]), clamp(red), clamp(green), clamp(blue));
			}
		}
		bitmap.setPixels(dst, 0, w, 0, 0, w, h);
	}

	/**
	 * Maps each channel through a gamma curve, cut into levels steps when levels > 0, and darkens
	 * towards the corners by vignette.
	 */
	private static void tone(Bitmap bitmap, double gamma, int levels, float vignette) {
		int[] curve = new int[256];
		for (int i = 0; i < 256; i++) {
			double v = 255 * Math.pow(i / 255.0, gamma);
			curve[i] = levels > 0 ? (int) (v * levels / 256) * 255 / (levels - 1) : (int) Math.round(v);
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] p = new int[w * h];
		bitmap.getPixels(p, 0, w, 0, 0, w, h);
		float cx = w / 2f, cy = h / 2f;
		for (int i = 0; i < p.length; i++) {
			float dx = (i % w - cx) / cx, dy = (i / w - cy) / cy;
			float k = 1 - vignette * (dx * dx + dy * dy) / 2;
			int c = p[i];
			p[i] = Color.argb(Color.alpha(c), clamp(curve[Color.red(c)] * k), clamp(curve[Color.green(c)] * k),
					clamp(curve[Color.blue(c)] * k));
		}
		bitmap.setPixels(p, 0, w, 0, 0, w, h);
	}

	private static int clamp(float v) {
		return Math.min(255, Math.max(0, Math.round(v)));
	}
}
