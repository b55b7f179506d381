/*
 * Shows a bitmap scaled to fit and centred in the view, over an optional tiled texture, with
 * ImageObjects and a traced path drawn on top. The bitmap's screen box, dest, and its margins,
 * gapRect, are recomputed by updateDest whenever the bitmap or the view size changes. Touches are
 * taken only in cut mode with a bitmap set: a down starts a new path and point list, each move
 * extends the path with a curve, and an up closes the path and hands it, its bounds and its points
 * to the listener.
 */
package com.km.photolayers.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.km.photolayers.draw.CustomTouch;
import com.km.photolayers.draw.ImageObject;
import com.km.photolayers.screens.StickerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a photo fitted and centred, and in cut mode lets the finger draw a closed loop over it.
 */
public class CutStickerView extends View {

    public interface ActionListener {

        /**
         * Called on each finger lift in cut mode with the closed path in view coordinates, its
         * exact bounds and the raw touch points; the view swaps in new path and list objects on
         * the next down or clearPath rather than changing these.
         */
        void onCutActionListener(RectF bounds, Path path, List<Point> points);

        void onDoubleTapListener(ImageObject image, CustomTouch.PointInfo point);
    }

    /**
     * Where the bitmap is drawn, in view coordinates.
     */
    public Rect dest = new Rect();
    /**
     * Margins between the view's edges and dest: left, top, right and bottom.
     */
    public RectF gapRect = new RectF();
    private Bitmap mBitmap;
    /**
     * When false, onTouchEvent returns false, so touches go on to other views.
     */
    private boolean isCutMode;
    private StickerActivity.CUTMODE mCutMode = StickerActivity.CUTMODE.FREE_FORM;
    private ActionListener mListener;
    /**
     * Drawn over the photo in list order, later entries on top; getImages returns this live list,
     * so a caller's changes show on the next redraw.
     */
    private ArrayList<ImageObject> mImages = new ArrayList<>();
    private Path mPath = new Path();
    private ArrayList<Point> mPoints = new ArrayList<>();
    /**
     * The last touch point, used as the control point of the next curve segment.
     */
    private float mOldX;
    private float mOldY;
    private Paint mPathPaint = new Paint();
    private Paint mBitmapPaint = new Paint();
    /**
     * Null until setBackgroundTexture is called; onDraw skips the texture while it is null.
     */
    private Paint mTexturePaint;

    public CutStickerView(Context context) {

        this(context, null);
    }

    public CutStickerView(Context context, AttributeSet attrs) {

        super(context, attrs);
        mPathPaint.setAntiAlias(true);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeWidth(5);
        mPathPaint.setColor(Color.WHITE);
        mBitmapPaint.setFilterBitmap(true);
    }

    public void setBitmap(Bitmap bitmap) {

        mBitmap = bitmap;
        // Returns early while the view has no size yet; onSizeChanged fills dest in once layout
        // happens.
        updateDest();
        invalidate();
    }

    public Bitmap getBitmap() {

        return mBitmap;
    }

    public void setMode(boolean cut) {

        isCutMode = cut;
    }

    public void setCutMode(StickerActivity.CUTMODE mode) {

        mCutMode = mode;
    }

    public StickerActivity.CUTMODE getCutMode() {

        return mCutMode;
    }

    public void setOnActionListener(ActionListener listener) {

        mListener = listener;
    }

    public void clearPath() {

        mPath = new Path();
        mPoints = new ArrayList<>();
        invalidate();
    }

    public ArrayList<ImageObject> getImages() {

        return mImages;
    }

    public void delete(ImageObject image) {

        mImages.remove(image);
        invalidate();
    }

    /**
     * The drawable is tiled behind the photo.
     */
    public void setBackgroundTexture(int drawableId) {

        Bitmap texture = BitmapFactory.decodeResource(getResources(), drawableId);
        mTexturePaint = new Paint();
        // Repeats the texture in both directions, so the full-view rect drawn in onDraw is covered
        // whatever the texture's size.
        mTexturePaint.setShader(new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        updateDest();
    }

    // Fits the bitmap into the view with its aspect kept, centred; the rest is the gap.
    private void updateDest() {

        int w = getWidth();
        int h = getHeight();
        if (mBitmap == null || w == 0 || h == 0) {
            return;
        }
        // For a 1080x1920 view and a 2000x1000 bitmap: scale = min(0.54, 1.92) = 0.54, giving
        // 1080x540, left 0, top 690, dest (0, 690, 1080, 1230).
        float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
        int width = Math.round(mBitmap.getWidth() * scale);
        int height = Math.round(mBitmap.getHeight() * scale);
        int left = (w - width) / 2;
        int top = (h - height) / 2;
        dest.set(left, top, left + width, top + height);
        // gapRect holds four margins, not a rectangle: right and bottom are the distances from
        // dest to the view's right and bottom edges, (0, 690, 0, 690) in the example above.
        gapRect.set(left, top, w - dest.right, h - dest.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (mTexturePaint != null) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), mTexturePaint);
        }
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, null, dest, mBitmapPaint);
        }
        for (ImageObject image : mImages) {
            image.draw(canvas);
        }
        // Drawn last so the traced loop stays visible above the photo and the images.
        canvas.drawPath(mPath, mPathPaint);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        if (!isCutMode || mBitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPath = new Path();
                mPoints = new ArrayList<>();
                mPath.moveTo(x, y);
                mPoints.add(new Point((int) x, (int) y));
                mOldX = x;
                mOldY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Curves through the midpoints of the touches, like DrawView's strokes.
                mPath.quadTo(mOldX, mOldY, (x + mOldX) / 2f, (y + mOldY) / 2f);
                // The point list keeps the integer touch positions, one per event, not points on
                // the smoothed curve.
                mPoints.add(new Point((int) x, (int) y));
                mOldX = x;
                mOldY = y;
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                mPoints.add(new Point((int) x, (int) y));
                // close() joins the last point back to the first with a straight line, so the loop
                // is closed even if the finger stops short of the start.
                mPath.close();
                RectF bounds = new RectF();
                // With exact set to true, the bounds follow the curves themselves rather than
                // their control points.
                mPath.computeBounds(bounds, true);
                if (mListener != null) {
                    mListener.onCutActionListener(bounds, mPath, mPoints);
                }
                break;
            default:
                break;
        }
        // Redrawn after every event, so the loop shows as it is traced.
        invalidate();
        return true;
    }
}
