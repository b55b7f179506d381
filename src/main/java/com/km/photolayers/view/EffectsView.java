/*
 * Draws one bitmap scaled to fit inside the view, with its aspect ratio kept and centred both
 * ways. setBitmap stores the bitmap and asks for a redraw. onDraw recomputes the target rectangle
 * on every pass from the current view size. getResultBitmap returns whatever was last set.
 */
package com.km.photolayers.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one bitmap fitted into the view and centred.
 */
public class EffectsView extends View {

    private Bitmap mBitmap;
    /**
     * Bitmap filtering smooths the image when it is scaled up or down.
     */
    private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    private RectF mRect = new RectF();

    public EffectsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    /** The bitmap now shown, the filtered one after a filter. */
    public Bitmap getResultBitmap() {
        return mBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing to draw until setBitmap has been given a bitmap.
        if (mBitmap == null) {
            return;
        }
        // The smaller of the two ratios fits the whole bitmap: a 200x100 bitmap in a 300x300 view
        // gives min(1.5, 3) = 1.5, so it is drawn 300x150.
        float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        float w = mBitmap.getWidth() * scale, h = mBitmap.getHeight() * scale;
        // Centres the scaled size: in that example the rectangle runs from (0, 75) to (300, 225).
        mRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(mBitmap, null, mRect, mPaint);
    }
}
