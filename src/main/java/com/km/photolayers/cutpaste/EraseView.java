/*
 * Holds two copies of the picture: mBase, with the strokes that can no longer be undone, and
 * mErased, which is what is shown. A touch either pans and pinches the view matrix or, mapped back
 * through its inverse, adds a stroke drawn with a clearing paint straight onto mErased. Undo
 * rebuilds mErased from mBase and the remaining strokes, while redo draws one stroke back on top.
 * The owner must wait for onViewInflated before calling setPickedBitmap, because the fit comes
 * from the view's size, and calls onDestroy to free both bitmaps.
 */
package com.km.photolayers.cutpaste;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows a picture fitted and centred and rubs it out with a round brush. Strokes are kept in the
 * picture's own pixels so that they can be undone and redone; the oldest ones beyond
 * Constant.MAXUNDOLIMIT are baked into the base picture.
 */
public class EraseView extends View {

	private OnViewLoadListener mLoadListener;
	/**
	 * Makes the listener fire once, on the first non-zero size, and not on later size changes.
	 */
	private boolean isInflated;
	// The picture with the strokes that can no longer be undone.
	private Bitmap mBase;
	// mBase with the undoable strokes applied, what is shown and returned.
	private Bitmap mErased;
	private Canvas mErasedCanvas;
	/**
	 * Maps picture pixels to view pixels; erase uses its inverse, so each stroke is stored in
	 * picture pixels whatever the zoom.
	 */
	private Matrix mMatrix = new Matrix();
	private Matrix mInverse = new Matrix();
	private ArrayList<Stroke> mStrokes = new ArrayList<Stroke>();
	private ArrayList<Stroke> mRedoStrokes = new ArrayList<Stroke>();
	private Stroke mCurrentStroke;
	private int mStrokeWidth = 50;
	private boolean isZoom;
	private float mOldX;
	private float mOldY;
	private float mOldDistance;
	private Paint mBitmapPaint = new Paint();

	private static class Stroke {
		Path path = new Path();
		Paint paint = new Paint();
	}

	public EraseView(Context context) {
		this(context, null);
	}

	public EraseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBitmapPaint.setFilterBitmap(true);
	}

	public void setLoadListener(OnViewLoadListener listener) {
		mLoadListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!isInflated && w > 0 && h > 0) {
			isInflated = true;
			if (mLoadListener != null) {
				mLoadListener.onViewInflated();
			}
		}
	}

	public void setPickedBitmap(Bitmap bitmap) {
		// The copies are mutable ARGB_8888, so the caller's bitmap is never drawn on and the
		// clearing paint can leave transparent pixels.
		mBase = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		mErased = mBase.copy(Bitmap.Config.ARGB_8888, true);
		mErasedCanvas = new Canvas(mErased);
		mStrokes.clear();
		mRedoStrokes.clear();
		// Example: a 1000x500 picture in a 500x800 view gets scale min(0.5, 1.6) = 0.5, is drawn
		// 500x250, and is moved down by (800 - 250) / 2 = 275 to centre it. setScale resets the
		// matrix, so any earlier pan or zoom is dropped.
		float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
		invalidate();
	}

	/** The brush width in screen pixels. */
	public void updateStrokeWidth(int width) {
		mStrokeWidth = width;
	}

	public void setZoom(boolean zoom) {
		isZoom = zoom;
	}

	public void onClickUndo() {
		if (!mStrokes.isEmpty()) {
			// A clearing stroke cannot be painted back, so undo rebuilds the picture in redraw
			// instead of reversing the last stroke.
			mRedoStrokes.add(mStrokes.remove(mStrokes.size() - 1));
			redraw();
		}
	}

	public void onClickRedo() {
		if (!mRedoStrokes.isEmpty()) {
			Stroke stroke = mRedoStrokes.remove(mRedoStrokes.size() - 1);
			mStrokes.add(stroke);
			// Redo only clears more pixels, so drawing this one stroke on top gives the same
			// result as a full rebuild.
			mErasedCanvas.drawPath(stroke.path, stroke.paint);
			invalidate();
		}
	}

	public Bitmap getErasedBitmap() {
		// A copy, so the caller keeps a valid bitmap after onDestroy recycles mErased.
		return mErased.copy(Bitmap.Config.ARGB_8888, true);
	}

	public void onDestroy() {
		if (mErased != null) {
			mErased.recycle();
			mErased = null;
		}
		if (mBase != null) {
			mBase.recycle();
			mBase = null;
		}
		mStrokes.clear();
		mRedoStrokes.clear();
	}

	private void redraw() {
		// Clearing first makes mErased an exact copy of mBase; drawing over the old pixels would
		// blend the two instead.
		mErased.eraseColor(0);
		mErasedCanvas.drawBitmap(mBase, 0, 0, null);
		for (Stroke stroke : mStrokes) {
			mErasedCanvas.drawPath(stroke.path, stroke.paint);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mErased != null) {
			canvas.drawBitmap(mErased, mMatrix, mBitmapPaint);
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		if (mErased == null) {
			return false;
		}
		if (isZoom) {
			zoom(event);
		} else {
			erase(event);
		}
		invalidate();
		return true;
	}

	// One finger moves the picture, two fingers pinch it around their middle.
	private void zoom(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mOldX = event.getX();
			mOldY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mOldX = (event.getX(0) + event.getX(1)) / 2f;
			mOldY = (event.getY(0) + event.getY(1)) / 2f;
			mOldDistance = distance(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Goes on with the finger that stays down.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mOldX = event.getX(index);
			mOldY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				float x = (event.getX(0) + event.getX(1)) / 2f;
				float y = (event.getY(0) + event.getY(1)) / 2f;
				float newDistance = distance(event);
				mMatrix.postTranslate(x - mOldX, y - mOldY);
				// Two fingers on the same point give a distance of zero, which would divide by
				// zero. Example: fingers 100 pixels apart spreading to 150 scale the picture by
				// 1.5 around their midpoint.
				if (mOldDistance > 0) {
					float scale = newDistance / mOldDistance;
					mMatrix.postScale(scale, scale, x, y);
				}
				mOldX = x;
				mOldY = y;
				mOldDistance = newDistance;
			} else {
				mMatrix.postTranslate(event.getX() - mOldX, event.getY() - mOldY);
				mOldX = event.getX();
				mOldY = event.getY();
			}
			break;
		default:
			break;
		}
	}

	private float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	// Strokes are drawn in the picture's pixels: the touches are mapped back through the matrix.
	private void erase(MotionEvent event) {
		// The inverse is recomputed on every event because zooming may have changed the matrix.
		mMatrix.invert(mInverse);
		float[] point = new float[] { event.getX(), event.getY() };
		mInverse.mapPoints(point);
		float x = point[0];
		float y = point[1];
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mCurrentStroke = new Stroke();
			mCurrentStroke.paint.setAntiAlias(true);
			mCurrentStroke.paint.setStyle(Paint.Style.STROKE);
			mCurrentStroke.paint.setStrokeJoin(Paint.Join.ROUND);
			mCurrentStroke.paint.setStrokeCap(Paint.Cap.ROUND);
			// mapRadius(1) is the on-screen length of one picture pixel, so dividing by it keeps
			// the brush at mStrokeWidth screen pixels: a width of 50 at a zoom of 0.5 becomes 100
			// picture pixels.
			mCurrentStroke.paint.setStrokeWidth(mStrokeWidth / mMatrix.mapRadius(1));
			mCurrentStroke.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			mCurrentStroke.path.moveTo(x, y);
			mOldX = x;
			mOldY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mCurrentStroke != null) {
				// Each curve ends at the midpoint of the last two touches, with the last touch as
				// control, which smooths the line. Redrawing the whole path on each move does no
				// harm, since clearing an already clear pixel changes nothing.
				mCurrentStroke.path.quadTo(mOldX, mOldY, (x + mOldX) / 2f, (y + mOldY) / 2f);
				mOldX = x;
				mOldY = y;
				mErasedCanvas.drawPath(mCurrentStroke.path, mCurrentStroke.paint);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mCurrentStroke != null) {
				mCurrentStroke.path.lineTo(x, y);
				mErasedCanvas.drawPath(mCurrentStroke.path, mCurrentStroke.paint);
				addStroke(mCurrentStroke);
				mCurrentStroke = null;
			}
			break;
		default:
			break;
		}
	}

	private void addStroke(Stroke stroke) {
		mStrokes.add(stroke);
		// A new stroke starts a new history, so strokes undone before it can no longer be redone.
		mRedoStrokes.clear();
		if (mStrokes.size() > Constant.MAXUNDOLIMIT) {
			Stroke oldest = mStrokes.remove(0);
			// The oldest stroke is already in mErased; drawing it into mBase as well keeps a later
			// rebuild from bringing those pixels back.
			new Canvas(mBase).drawPath(oldest.path, oldest.paint);
		}
	}
}
