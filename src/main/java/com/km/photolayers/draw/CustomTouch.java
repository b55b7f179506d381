/*
 * Tracks one selected object per gesture: ACTION_DOWN asks the listener which object lies under
 * the finger, and with none the whole gesture is declined. anchor records the object's place and
 * the fingers' midpoint, span and angle. Each move sets the new place to that start plus the
 * change since, so errors do not add up over events. anchor runs again whenever a finger goes down
 * or up, because the midpoint then stands for different fingers. A long press is timed on the main
 * looper and is called off by movement beyond the slop, by a change in finger count, or by the
 * lift.
 */
package com.km.photolayers.draw;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns touches into moves of an object: one finger drags it, two fingers scale and turn it, and a
 * finger held still on it is a long press. The listener finds, reads and places the objects.
 */
public class CustomTouch {

	// A finger that moves further than this (pixels) is no longer held still.
	private static final float LONG_PRESS_SLOP = 10;
	// Finger spans below this (pixels) are too short to scale by.
	private static final float MIN_SPAN = 30;

	private CommonListener mListener;
	/**
	 * Reused for every event and handed to the listener, so it holds only the latest fingers.
	 */
	private PointInfo mCurrPt = new PointInfo();
	private Object mSelectedObject;
	private ImageObject.PositionAndScale mStartPos = new ImageObject.PositionAndScale();
	/**
	 * Reused as the output of move on every event, instead of allocating a new one each time.
	 */
	private ImageObject.PositionAndScale mCurrPos = new ImageObject.PositionAndScale();
	private float mStartMidX;
	private float mStartMidY;
	private float mStartSpan;
	private float mStartSpanX;
	private float mStartSpanY;
	private float mStartFingerAngle;
	private float mDownX;
	private float mDownY;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Runs on the main thread after the system long-press timeout unless cancelled; the null check
	 * skips it once the gesture has ended.
	 */
	private Runnable mLongPress = new Runnable() {
		@Override
		public void run() {
			if (mSelectedObject != null) {
				mListener.onLongClick(mSelectedObject, mCurrPt);
			}
		}
	};

	public CustomTouch(CommonListener listener) {
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		mCurrPt.read(event, action);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mSelectedObject = mListener.getDraggableObjectAtPoint(mCurrPt);
			if (mSelectedObject == null) {
				// Returning false to ACTION_DOWN means this gesture's later events are not
				// delivered here.
				return false;
			}
			mListener.selectObject(mSelectedObject, mCurrPt);
			anchor();
			mDownX = mCurrPt.getX();
			mDownY = mCurrPt.getY();
			mHandler.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			mHandler.removeCallbacks(mLongPress);
			if (mSelectedObject != null) {
				// The finger count changed: measure again from here so the object does not jump.
				anchor();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mSelectedObject != null) {
				// Measured from where the finger went down, not from the last event, so slow drift
				// still cancels the long press once it adds up to more than the slop.
				if (Math.abs(mCurrPt.getX() - mDownX) > LONG_PRESS_SLOP || Math.abs(mCurrPt.getY() - mDownY) > LONG_PRESS_SLOP) {
					mHandler.removeCallbacks(mLongPress);
				}
				move();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mHandler.removeCallbacks(mLongPress);
			if (mSelectedObject != null) {
				mSelectedObject = null;
				// Passing null lets the listener drop its selection.
				mListener.selectObject(null, mCurrPt);
				return true;
			}
			break;
		default:
			break;
		}
		return mSelectedObject != null;
	}

	/** Takes the object's place and the fingers' geometry as the start of the gesture. */
	private void anchor() {
		mListener.getPositionAndScale(mSelectedObject, mStartPos);
		mStartMidX = midX();
		mStartMidY = midY();
		// With one finger the span and angle are left as they were. move reads them only with two
		// fingers, and anchor runs again whenever the count changes, so they are fresh when read.
		if (mCurrPt.getNumTouchPoints() > 1) {
			mStartSpanX = Math.abs(mCurrPt.xs[1] - mCurrPt.xs[0]);
			mStartSpanY = Math.abs(mCurrPt.ys[1] - mCurrPt.ys[0]);
			mStartSpan = span();
			mStartFingerAngle = fingerAngle();
		}
	}

	private void move() {
		// Example: an object at (100, 200) whose finger midpoint moves from (50, 50) to (80, 40)
		// goes to (130, 190).
		float x = mStartPos.getXOff() + midX() - mStartMidX;
		float y = mStartPos.getYOff() + midY() - mStartMidY;
		float scale = mStartPos.getScale();
		float scaleX = mStartPos.getScaleX();
		float scaleY = mStartPos.getScaleY();
		float angle = mStartPos.getAngle();
		if (mCurrPt.getNumTouchPoints() > 1) {
			if (mStartPos.isUpdateScale() && mStartSpan > MIN_SPAN) {
				// Example: fingers 100 pixels apart spreading to 150 multiply the start scale by
				// 1.5. A start span at or below MIN_SPAN leaves the scale unchanged, avoiding
				// jumps from a tiny divisor.
				scale *= span() / mStartSpan;
			}
			if (mStartPos.isUpdateScaleXY()) {
				if (mStartSpanX > MIN_SPAN) {
					scaleX *= Math.abs(mCurrPt.xs[1] - mCurrPt.xs[0]) / mStartSpanX;
				}
				if (mStartSpanY > MIN_SPAN) {
					scaleY *= Math.abs(mCurrPt.ys[1] - mCurrPt.ys[0]) / mStartSpanY;
				}
			}
			if (mStartPos.isUpdateAngle()) {
				// atan2 gives radians, so the object turns by as many radians as the line between
				// the fingers has turned since anchor.
				angle += fingerAngle() - mStartFingerAngle;
			}
		}
		// The update flags are copied from the start place, so the listener's choice of what may
		// change holds for the whole gesture.
		mCurrPos.set(x, y, mStartPos.isUpdateScale(), scale, mStartPos.isUpdateScaleXY(), scaleX, scaleY,
				mStartPos.isUpdateAngle(), angle);
		mListener.setPositionAndScale(mSelectedObject, mCurrPos, mCurrPt);
	}

	private float midX() {
		return mCurrPt.getNumTouchPoints() > 1 ? (mCurrPt.xs[0] + mCurrPt.xs[1]) / 2 : mCurrPt.getX();
	}

	private float midY() {
		return mCurrPt.getNumTouchPoints() > 1 ? (mCurrPt.ys[0] + mCurrPt.ys[1]) / 2 : mCurrPt.getY();
	}

	private float span() {
		return (float) Math.hypot(mCurrPt.xs[1] - mCurrPt.xs[0], mCurrPt.ys[1] - mCurrPt.ys[0]);
	}

	private float fingerAngle() {
		return (float) Math.atan2(mCurrPt.ys[1] - mCurrPt.ys[0], mCurrPt.xs[1] - mCurrPt.xs[0]);
	}

	/** What the listener is asked and told about the objects under the fingers. */
	public interface CommonListener {

		Object getDraggableObjectAtPoint(PointInfo touchPoint);

		void selectObject(Object obj, PointInfo touchPoint);

		void getPositionAndScale(Object obj, ImageObject.PositionAndScale objPosAndScaleOut);

		boolean setPositionAndScale(Object obj, ImageObject.PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		void onLongClick(Object obj, PointInfo touchPoint);
	}

	/** The fingers of the current touch. */
	public static class PointInfo {

		private static final int MAX_POINTS = 20;

		private int mNumPoints;
		private float[] xs = new float[MAX_POINTS];
		private float[] ys = new float[MAX_POINTS];
		private float[] pressures = new float[MAX_POINTS];
		private boolean mIsDown;

		/** Reads the fingers still down from the event; a lifting finger is left out. */
		private void read(MotionEvent event, int action) {
			// On POINTER_UP the lifting finger is still in the event; skipping it lets anchor
			// measure from the fingers that remain. Other actions use -1, which matches no index.
			int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
			mNumPoints = 0;
			// Fingers beyond MAX_POINTS are ignored.
			for (int i = 0; i < event.getPointerCount() && mNumPoints < MAX_POINTS; i++) {
				if (i != lifted) {
					xs[mNumPoints] = event.getX(i);
					ys[mNumPoints] = event.getY(i);
					pressures[mNumPoints] = event.getPressure(i);
					mNumPoints++;
				}
			}
			// True for every action except the final lift and a cancel.
			mIsDown = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		}

		/**
		 * Copies the values into this object's own arrays, so later changes to other do not reach
		 * it.
		 */
		public void set(PointInfo other) {
			mNumPoints = other.mNumPoints;
			System.arraycopy(other.xs, 0, xs, 0, MAX_POINTS);
			System.arraycopy(other.ys, 0, ys, 0, MAX_POINTS);
			System.arraycopy(other.pressures, 0, pressures, 0, MAX_POINTS);
			mIsDown = other.mIsDown;
		}

		public int getNumTouchPoints() {
			return mNumPoints;
		}

		/**
		 * Returns the internal array: only the first getNumTouchPoints entries belong to the
		 * current event, and it is overwritten by the next one.
		 */
		public float[] getXs() {
			return xs;
		}

		public float[] getYs() {
			return ys;
		}

		public float[] getPressures() {
			return pressures;
		}

		public float getX() {
			return xs[0];
		}

		public float getY() {
			return ys[0];
		}

		public boolean isDown() {
			return mIsDown;
		}
	}
}
