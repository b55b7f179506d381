package com.km.photolayers.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a photo scaled to fit the view with a crop frame of a fixed width to height ratio. The
 * frame is kept in the photo's pixels: dragging inside moves it, dragging a corner resizes it
 * around the opposite corner, and it never leaves the photo.
 */
public class CropView extends View {

    private static final int MODE_NONE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_RESIZE = 2;

    private Bitmap mBitmap;
    private float mRatio;
    private final RectF mFrame = new RectF();
    // the frame in view pixels, while drawing
    private final RectF mViewFrame = new RectF();
    // photo to view mapping: view = offset + photo * scale
    private float mScale = 1;
    private float mOffsetX;
    private float mOffsetY;
    // reach of a corner handle, in view pixels
    private final float mHandleSize;
    private final Paint mShadePaint = new Paint();
    private final Paint mFramePaint = new Paint();

    private int mMode = MODE_NONE;
    private float mLastX;
    private float mLastY;
    // the corner that stays put while resizing, and the side the dragged corner lies on
    private float mAnchorX;
    private float mAnchorY;
    private float mDirX;
    private float mDirY;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandleSize = 24 * getResources().getDisplayMetrics().density;
        mShadePaint.setColor(0x99000000);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Shows the photo with the largest centred frame of the given width to height ratio. */
    public void setPhoto(Bitmap bitmap, float ratio) {
        mBitmap = bitmap;
        mRatio = ratio;
        float width = Math.min(bitmap.getWidth(), bitmap.getHeight() * ratio);
        float height = width / ratio;
        mFrame.set((bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                (bitmap.getWidth() + width) / 2, (bitmap.getHeight() + height) / 2);
        fitPhoto();
        invalidate();
    }

    /** The framed part of the photo, in the photo's pixels. */
    public Bitmap getCroppedBitmap() {
        int left = Math.round(mFrame.left);
        int top = Math.round(mFrame.top);
        int width = Math.min(Math.round(mFrame.width()), mBitmap.getWidth() - left);
        int height = Math.min(Math.round(mFrame.height()), mBitmap.getHeight() - top);
        return Bitmap.createBitmap(mBitmap, left, top, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitPhoto();
    }

    private void fitPhoto() {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        mScale = Math.min(getWidth() / (float) mBitmap.getWidth(), getHeight() / (float) mBitmap.getHeight());
        mOffsetX = (getWidth() - mBitmap.getWidth() * mScale) / 2;
        mOffsetY = (getHeight() - mBitmap.getHeight() * mScale) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        canvas.save();
        canvas.translate(mOffsetX, mOffsetY);
        canvas.scale(mScale, mScale);
        canvas.drawBitmap(mBitmap, 0, 0, null);
        canvas.restore();

        float right = mOffsetX + mBitmap.getWidth() * mScale;
        float bottom = mOffsetY + mBitmap.getHeight() * mScale;
        RectF frame = mViewFrame;
        frame.set(mOffsetX + mFrame.left * mScale, mOffsetY + mFrame.top * mScale,
                mOffsetX + mFrame.right * mScale, mOffsetY + mFrame.bottom * mScale);
        // darken the photo outside the frame
        canvas.drawRect(mOffsetX, mOffsetY, right, frame.top, mShadePaint);
        canvas.drawRect(mOffsetX, frame.bottom, right, bottom, mShadePaint);
        canvas.drawRect(mOffsetX, frame.top, frame.left, frame.bottom, mShadePaint);
        canvas.drawRect(frame.right, frame.top, right, frame.bottom, mShadePaint);
        canvas.drawRect(frame, mFramePaint);
        float handle = mHandleSize / 2;
        canvas.drawRect(frame.left, frame.top, frame.left + handle, frame.top + handle, mFramePaint);
        canvas.drawRect(frame.right - handle, frame.top, frame.right, frame.top + handle, mFramePaint);
        canvas.drawRect(frame.left, frame.bottom - handle, frame.left + handle, frame.bottom, mFramePaint);
        canvas.drawRect(frame.right - handle, frame.bottom - handle, frame.right, frame.bottom, mFramePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        // the touch in the photo's pixels
        float x = (event.getX() - mOffsetX) / mScale;
        float y = (event.getY() - mOffsetY) / mScale;
        float reach = mHandleSize / mScale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMode = MODE_NONE;
                float[] cornersX = {mFrame.left, mFrame.right, mFrame.left, mFrame.right};
                float[] cornersY = {mFrame.top, mFrame.top, mFrame.bottom, mFrame.bottom};
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(x - cornersX[i]) <= reach && Math.abs(y - cornersY[i]) <= reach) {
                        mMode = MODE_RESIZE;
                        mAnchorX = cornersX[3 - i];
                        mAnchorY = cornersY[3 - i];
                        mDirX = Math.signum(cornersX[i] - mAnchorX);
                        mDirY = Math.signum(cornersY[i] - mAnchorY);
                        break;
                    }
                }
                if (mMode == MODE_NONE && mFrame.contains(x, y)) {
                    mMode = MODE_MOVE;
                }
                mLastX = x;
                mLastY = y;
                return mMode != MODE_NONE;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_MOVE) {
                    float dx = Math.max(-mFrame.left, Math.min(x - mLastX, mBitmap.getWidth() - mFrame.right));
                    float dy = Math.max(-mFrame.top, Math.min(y - mLastY, mBitmap.getHeight() - mFrame.bottom));
                    mFrame.offset(dx, dy);
                } else if (mMode == MODE_RESIZE) {
                    resize(x, y, reach);
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMode = MODE_NONE;
                return true;
            default:
                return true;
        }
    }

    /** Moves the dragged corner towards (x, y), keeping the ratio, the anchor and the photo's bounds. */
    private void resize(float x, float y, float reach) {
        float width = Math.max((x - mAnchorX) * mDirX, (y - mAnchorY) * mDirY * mRatio);
        float maxWidth = Math.min(mDirX > 0 ? mBitmap.getWidth() - mAnchorX : mAnchorX,
                (mDirY > 0 ? mBitmap.getHeight() - mAnchorY : mAnchorY) * mRatio);
        // not smaller than two handles, so the corners stay apart
        float minWidth = Math.min(maxWidth, 2 * reach * Math.max(1, mRatio));
        width = Math.max(minWidth, Math.min(width, maxWidth));
        float height = width / mRatio;
        float cornerX = mAnchorX + mDirX * width;
        float cornerY = mAnchorY + mDirY * height;
        mFrame.set(Math.min(mAnchorX, cornerX), Math.min(mAnchorY, cornerY),
                Math.max(mAnchorX, cornerX), Math.max(mAnchorY, cornerY));
    }
}
