/*
 * Shows a background picture scaled to fit the view, with freehand brush strokes and a stack of
 * image and text objects drawn over it, all clipped to the picture's area. By default touches
 * drive the brush; in text mode they go to a CustomTouch controller, which calls back the
 * CommonListener methods here to find an object under a finger and to read and write its center,
 * scale and angle. Images and texts share one list whose order is the drawing order, while images
 * added through init also get a Layer with a thumbnail in a second list that rearrange and delete
 * keep in step. Finished strokes move between a drawn list and an undone list for undo and redo.
 * Until setPicture has loaded a bitmap, onDraw draws only the debug touch marks.
 */
package com.km.photolayers.draw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.km.photolayers.cutpaste.BitmapUtil;

import java.util.ArrayList;

public class DrawView extends View implements CustomTouch.CommonListener {

	private Bitmap mPicBmp;
	/**
	 * Mixed TextObject and ImageObject entries; a higher index draws later, so it sits on top, and
	 * hit testing walks the list from the end.
	 */
	private ArrayList<Object> mImages = new ArrayList<Object>();
	/**
	 * One Layer per image added through init, holding a 50x50 thumbnail and a position number.
	 */
	private ArrayList<Layer> mLayers = new ArrayList<Layer>();
	private CustomTouch multiTouchController = new CustomTouch(this);
	private CustomTouch.PointInfo currTouchPoint = new CustomTouch.PointInfo();
	private boolean mShowDebugInfo = true;
	private boolean isTextMode;
	/**
	 * Both set by setPicture: mapMatrix maps bitmap pixels into the view, and picRect is the
	 * bitmap's bounds after that mapping, used as the clip in onDraw.
	 */
	private Matrix mapMatrix;
	private RectF picRect;
	private ClickListener mListener;
	private static final int UI_MODE_ROTATE = 1;
	private static final int UI_MODE_ANISOTROPIC_SCALE = 2;
	/**
	 * Bit flags read by the position callbacks: value 1 allows rotation with uniform scale, 2
	 * allows separate x and y scale without rotation, and 0 allows uniform scale only.
	 */
	private int mUIMode = UI_MODE_ROTATE;
	private Paint debugPaint = new Paint();
	private int drawColor = Color.WHITE;
	private int strokeWidth = 20;
	/**
	 * Stroke in progress; onTouchUp hands it to a Drawing and replaces it, so the next reset
	 * cannot clear a stored stroke.
	 */
	private Path path;
	/**
	 * Last touch point, used as the control point of the next smoothing curve.
	 */
	private float mOldX;
	private float mOldY;
	private ArrayList<Drawing> mDrawingList;
	private Paint drawPaint = new Paint();
	/**
	 * Strokes taken off mDrawingList by undo, restored last-in first-out by redo.
	 */
	private ArrayList<Drawing> undonePaths;

	public DrawView(Context context) {
		this(context, null);
	}

	public DrawView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public DrawView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		drawPaint.setStrokeWidth(strokeWidth);
		drawPaint.setAntiAlias(true);
		drawPaint.setDither(true);
		drawPaint.setStyle(Paint.Style.STROKE);
		// Round joins and caps let the short quad segments of a stroke meet without visible
		// corners.
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		drawPaint.setColor(drawColor);
		path = new Path();
		mDrawingList = new ArrayList<Drawing>();
		undonePaths = new ArrayList<Drawing>();
	}
	/**
	 * Load an image into this object. 
	 */
	 public void init(Object img){
			 // Text is appended, so it draws above earlier entries. An image goes in before the
			 // first sticker, or before the last entry, and gets a layer.
			 if(img instanceof TextObject){
				 mImages.add(img);
				
			 }else{
				Layer l = new Layer();
				 for (int i = 0; i < mImages.size(); i++) {
					 // Text entries are tested for the sticker flag as well, so a text sticker
					 // also marks the insertion slot.
					 if((mImages.get(i) instanceof TextObject ? ((TextObject)mImages.get(i)).isSticker() : ((ImageObject)mImages.get(i)).isSticker()) || mImages.size() == (i+1)){ 
						  mImages.add(i,img);
						  break;
					} 
				 }
				if(mImages.size()==0){
					mImages.add(img);
				}
				// The first two layers both get position 0; for example, with three layers already
				// present the new one gets 2.
				l.setPosition(getLayers().size()==0?0:getLayers().size()-1);
				 // The cast means any non-text argument must be an ImageObject; the thumbnail is
				 // squashed to 50x50 regardless of aspect ratio.
				 Bitmap b = Bitmap.createScaledBitmap(((ImageObject)img).getBitmap(),50, 50, true);
				 l.setThumb(b);
				 getLayers().add(l);
			 }
	}
	
	/**
	 * For a non-sticker, finds the same slot init uses and loads the entry just before it, which
	 * is where init put the new image. Example: [A, S] with S a sticker becomes [A, N, S] after
	 * init; here i stops at 2 and index 1, N, is loaded. A sticker is assumed to be the last
	 * entry. The list must not be empty.
	 */
	public void loadImages(Context context, boolean isSticker, int[] bottomBarState) {
		Resources res = context.getResources();
		int n = mImages.size();
		if(isSticker) {
			if (mImages.get(n - 1) instanceof ImageObject)
				((ImageObject) mImages.get(n - 1)).load(res, bottomBarState);
		}
		else {
			for (int i = 0; i < mImages.size(); i++) {
				if(mImages.get(i) instanceof ImageObject) {
					if(((ImageObject)mImages.get(i)).isSticker() || mImages.size() == (i+ 1)) {
						// When the match is at index 0, that entry itself is loaded instead of a
						// previous one.
						if(mImages.get(i != 0 ? i - 1 : i) instanceof ImageObject)
							((ImageObject) mImages.get(i != 0 ? i - 1 : i)).load(res, bottomBarState);
						break;
					}
					
				} else {
					if(((TextObject)mImages.get(i)).isSticker() || mImages.size() == (i+ 1)) {
						if(mImages.get(i != 0 ? i - 1 : i) instanceof ImageObject)
							((ImageObject) mImages.get(i != 0 ? i - 1 : i)).load(res, bottomBarState);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Loads only the last entry, and only if it is text, centered on the given point; the list
	 * must not be empty.
	 */
	public void loadImages(Context context, float centerPointX, float centerPointY, RectF startingPointScaledBitmap) {
		Resources res = context.getResources();
		int n = mImages.size();		
		if (mImages.get(n - 1) instanceof TextObject)
			((TextObject) mImages.get(n - 1)).load(res, centerPointX, centerPointY, startingPointScaledBitmap);
		
		invalidate();
	}
	
	/**
	 * Always works on the last entry: with no rect an image gets a plain load, with a rect and a
	 * path an image loads both while a text takes only the rect, and with a rect alone both kinds
	 * take the rect.
	 */
	public void loadImages(Context context, RectF startingPointScaledBitmap, Path record) {
		Resources res = context.getResources();
		int n = mImages.size();
		
		if (startingPointScaledBitmap == null) {
			if (mImages.get(n - 1) instanceof ImageObject)
				((ImageObject) mImages.get(n - 1)).load(res);
		}
		else if (record != null){
			if (mImages.get(n - 1) instanceof ImageObject)
				((ImageObject) mImages.get(n - 1)).load(res, startingPointScaledBitmap, record);
			else
				((TextObject) mImages.get(n - 1)).load(startingPointScaledBitmap);
		}
		else {
			if (mImages.get(n - 1) instanceof ImageObject)
				((ImageObject) mImages.get(n - 1)).load(res, startingPointScaledBitmap);
			else
				((TextObject) mImages.get(n - 1)).load(startingPointScaledBitmap);
		}
	}
	
	@Deprecated
	public int getStickersCount() {
		// Counts every entry, texts and non-stickers included.
		return mImages.size();
	}
	public int getLayersCount() {
		return mLayers.size();
	}

	/**
	 * This overloads View's method by parameter type rather than overriding it; the stored
	 * listener is used only by onLongClick.
	 */
	public void setOnLongClickListener(ClickListener listener){
		mListener = listener;
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
		if (mPicBmp != null) {
			canvas.drawBitmap(mPicBmp, mapMatrix, null);
			// Saving before the clip lets restore drop it, so the debug marks drawn afterwards are
			// not clipped to the picture.
			canvas.save();
			canvas.clipRect(picRect);
			for(Drawing d: mDrawingList){
			Path p = d.getPath();
			Paint paint = d.getPaint();
			canvas.drawPath(p, paint);
			}
			// Finished strokes, then the live stroke, then the objects, so every object draws
			// above all ink.
			canvas.drawPath(path, drawPaint);
			int n = mImages.size();
			for (int i = 0; i < n; i++) {
				if(mImages.get(i) instanceof TextObject)
					((TextObject) mImages.get(i)).draw(canvas);
				else
					((ImageObject) mImages.get(i)).draw(canvas);
			}
			canvas.restore();
		}
		if (mShowDebugInfo) {
			printOnScreen(canvas);
		}
	}
	
	public void trackballClicked() {
		// Cycles 0, 1, 2 and back to 0; the combined value 3 is never reached.
		mUIMode = (mUIMode + 1) % 3;
		invalidate();
	}

	private void printOnScreen(Canvas canvas) {
		if (!currTouchPoint.isDown()) {
			return;
		}

		debugPaint.setColor(0xffff0000);
		debugPaint.setStrokeWidth(1.0f);
		debugPaint.setStyle(Paint.Style.STROKE);
		debugPaint.setAntiAlias(true);

		float[] xs = currTouchPoint.getXs();
		float[] ys = currTouchPoint.getYs();
		float[] pressures = currTouchPoint.getPressures();

		// Marks at most two pointers; the circle radius is 40 times pressure, so pressure 0.5
		// gives a 20 px circle.
		int numPointers = Math.min(currTouchPoint.getNumTouchPoints(), 2);
		for (int i = 0; i < numPointers; i++) {
			canvas.drawCircle(xs[i], ys[i], 20.0f * 2 * pressures[i],
					debugPaint);
		}
		if (numPointers == 2) {
			debugPaint.setStrokeWidth(2.0f);
			canvas.drawLine(xs[0], ys[0], xs[1], ys[1], debugPaint);
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = true;
		// In text mode the controller's result is returned. Otherwise the brush handles down, move
		// and up and the method returns true, so the view keeps receiving the rest of the gesture.
		if(isTextMode) 
			retVal = multiTouchController.onTouchEvent(event);
		else {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onTouchDown(event);
				break;
			case MotionEvent.ACTION_UP:
				onTouchUp(event);
				break;
			case MotionEvent.ACTION_MOVE:
				onTouchMove(event);
				break;
			default:
				break;
			}
		invalidate();
		}
		
		return retVal;
	}

	private void onTouchUp(MotionEvent event) {
		// Extends the stroke to the last touch point, which the midpoint curves stop short of. The
		// stroke is stored with a copy of the paint, so later color or size changes do not restyle
		// it.
		path.lineTo(mOldX, mOldY);
		 mDrawingList.add(new Drawing(path, strokeWidth, drawColor, new Paint(drawPaint)));
		path = new Path();
	}

	private void onTouchMove(MotionEvent e) {
		float middleX = (e.getX() + mOldX) / 2f;
		float middleY = (e.getY() + mOldY) / 2f;
		// Curves from the previous midpoint through the old point to the new midpoint; old (0,0)
		// and new (10,4) end the curve at (5,2) with control point (0,0).
		path.quadTo(mOldX, mOldY, middleX, middleY);
		mOldX = e.getX();
		mOldY = e.getY();
	}

	private void onTouchDown(MotionEvent event) {
		path.reset();
		
		path.moveTo(event.getX(), event.getY());
		mOldX = event.getX();
		mOldY = event.getY();
	}

	public void setTextMode(boolean state) {
		isTextMode = state;
	}

	// --------------------------------------------------------------------------------------------
	// CustomTouch.CommonListener methods

	/**
	 * Get the image (or text) at point <code>pt</code>, or null if there is none
	 */
	@Override
	public Object getDraggableObjectAtPoint(CustomTouch.PointInfo pt) {
		float x = pt.getX();
		float y = pt.getY();
		int n = mImages.size();
		Object im;
		// Walks from the end so the topmost object under the point wins.
		for (int i = n - 1; i >= 0; i--) {
			im = mImages.get(i);
			if(im instanceof TextObject) {
				if(((TextObject)im).containsPoint(x, y)) {
					return im;
				}
			} else if (im instanceof ImageObject){
				if(((ImageObject)im).containsPoint(x, y)) {
					return im;
				}
			}
		}
		return null;
	}

	/**
	 * Select an object for dragging.
	 */
	@Override
	public void selectObject(Object img, CustomTouch.PointInfo touchPoint) {
		// Only records the touch for the debug overlay; the object argument is not stored here.
		currTouchPoint.set(touchPoint);
		invalidate();
	}

	/**
	 * Get the current position and scale of the selected image.
	 */
	@Override
	public void getPositionAndScale(Object img,
			ImageObject.PositionAndScale objPosAndScaleOut) {
		// Fills the caller's object. Uniform scale is the average of the two scales, so scaleX 1.0
		// and scaleY 2.0 give 1.5; each flag follows the mode bits.
		if(img instanceof TextObject) {
			TextObject obj = (TextObject) img;
			objPosAndScaleOut.set(obj.getCenterX(), obj.getCenterY(),
					(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
					(obj.getScaleX() + obj.getScaleY()) / 2,
					(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
					obj.getScaleX(), obj.getScaleY(),
					(mUIMode & UI_MODE_ROTATE) != 0, obj.getAngle());
		} else {
			ImageObject obj = (ImageObject) img;
			objPosAndScaleOut.set(obj.getCenterX(), obj.getCenterY(),
					(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
					(obj.getScaleX() + obj.getScaleY()) / 2,
					(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
					obj.getScaleX(), obj.getScaleY(),
					(mUIMode & UI_MODE_ROTATE) != 0, obj.getAngle());
		}
	}

	/**
	 * Set the position and scale of the dragged/stretched image.
	 */
	@Override
	public boolean setPositionAndScale(Object img,
			ImageObject.PositionAndScale newImgPosAndScale,
			CustomTouch.PointInfo touchPoint) {
		currTouchPoint.set(touchPoint);
		boolean ok = false;
		// The object decides whether it accepts the new values, and the view redraws only when it
		// does.
		if(img instanceof ImageObject)
			ok = ((ImageObject) img).setPos(newImgPosAndScale);
		else 
			ok = ((TextObject) img).setPos(newImgPosAndScale);
		if (ok)
			invalidate();
		return ok;
	}

	/**
	 * Once selected, we can invoke some option(s) by longpress action
	 */
	@Override
	public void onLongClick(Object img, CustomTouch.PointInfo touchPoint) {

		int type = -1;
		// Only text objects report a long click, with option code 12345; long clicks on images
		// reach no listener.
		if(img instanceof TextObject)
			type = 12345; // long click on a text object
		
		if (type != -1 && mListener != null) {
			mListener.onClickListener(img, touchPoint, type);

		}
	}

	public void rearrange(int currentIndex, int newIndex, ImageObject currentObject) {
		// Removal is by identity, so newIndex counts positions in the list after the object has
		// been taken out.
		mImages.remove(currentObject);
		mImages.add(newIndex, currentObject);
		// Renumbers so that image i and layer i share position i, for as many entries as there are
		// layers. Texts keep no position.
		for (int i = 0; i < getLayers().size(); i++) {
			if(mImages.get(i) instanceof ImageObject)
				((ImageObject)mImages.get(i)).setPosition(i);
			getLayers().get(i).setPosition(i);
		}	
		invalidate();
	}
	public void delete(ImageObject currentObject) {
		mImages.remove(currentObject);
		for (int i = 0; i < getLayers().size(); i++) {
			// Removes only the first layer whose position matches the object's; the other layers
			// keep their numbers.
			if (getLayers().get(i).getPosition()==currentObject.getPosition()) {
				getLayers().remove(i);
				break;
			}
		}
			invalidate();
	}
	/**
	 * Same values as getPositionAndScale, returned in a new object instead of an out parameter.
	 */
	public ImageObject.PositionAndScale getPositionAndScaleObj(Object img) {

		ImageObject.PositionAndScale objPosAndScaleOut = new ImageObject.PositionAndScale();
		if(img instanceof TextObject) {
			TextObject obj = (TextObject) img;
			objPosAndScaleOut.set(obj.getCenterX(), obj.getCenterY(),
					(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
					(obj.getScaleX() + obj.getScaleY()) / 2,
					(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
					obj.getScaleX(), obj.getScaleY(),
					(mUIMode & UI_MODE_ROTATE) != 0, obj.getAngle());
		} else  if (img instanceof ImageObject) {
			ImageObject obj = (ImageObject) img;
			objPosAndScaleOut.set(obj.getCenterX(), obj.getCenterY(),
					(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
					(obj.getScaleX() + obj.getScaleY()) / 2,
					(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
					obj.getScaleX(), obj.getScaleY(),
					(mUIMode & UI_MODE_ROTATE) != 0, obj.getAngle());
		} else {
			ImageObject obj = (ImageObject) img;
			objPosAndScaleOut.set(obj.getCenterX(), obj.getCenterY(),
					(mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
					(obj.getScaleX() + obj.getScaleY()) / 2,
					(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
					obj.getScaleX(), obj.getScaleY(),
					(mUIMode & UI_MODE_ROTATE) != 0, obj.getAngle());
		}
		return objPosAndScaleOut;
	}
	public ArrayList<Object> getImages() {
		// Returns the live list, so callers' changes alter what onDraw paints.
		return mImages;
	}

	public ArrayList<Layer> getLayers() {
		return mLayers;
	}

	public void setLayers(ArrayList<Layer> mLayers) {
		this.mLayers = mLayers;
	}
	public int[] getViewDimension() {
		return new int[] {getWidth(), getHeight()};
	}

	@Override protected void onDetachedFromWindow() {
		// After recycling, the field is cleared so onDraw skips the picture until setPicture runs
		// again.
		if(mPicBmp!=null){
		 mPicBmp.recycle();  
		mPicBmp=null;
		}
		System.gc();
		super.onDetachedFromWindow();
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public interface ClickListener {

		void onClickListener(Object img, CustomTouch.PointInfo touchpoint, int option);
	
	}

	public void setPicture(String imagePath) {
		
		 if(mPicBmp!=null){
		 mPicBmp.recycle();  
		 mPicBmp=null;}
		// Any previous bitmap is recycled first; the new one is requested at the view's current
		// width and height.
		mPicBmp = BitmapUtil.getBitmapFromUri(getContext(), getWidth(), getHeight(), true, null,imagePath);
		
		 RectF srcRect = new RectF(0, 0, mPicBmp.getWidth(),mPicBmp.getHeight());

			RectF dstRect = new RectF(0, 0, getWidth(), getHeight());
			mapMatrix = new Matrix();
			// CENTER keeps the aspect ratio: a 1000x500 bitmap in an 800x800 view scales by 0.8 to
			// 800x400 and shifts down 200, so picRect becomes (0,200,800,600).
			mapMatrix.setRectToRect(srcRect, dstRect,Matrix.ScaleToFit.CENTER);
			
			picRect = new RectF(srcRect);
			mapMatrix.mapRect(picRect);
			
		invalidate();
	}
	
	public float getDistance(float x1, float y1, float x2, float y2){
		 // Straight-line distance; the abs calls do not change the squares. From (0,0) to (3,4) it
		 // gives 5.
		 return (float) Math.sqrt(Math.pow(Math.abs(x1 - x2), 2) + Math.pow(Math.abs(y1 - y2), 2));		
	}
	 public void changeTextProperty(String s, String font, int size, int color) {
		// Edits entry 0, which must be a TextObject for the cast to hold.
		TextObject textObject = (TextObject) mImages.get(0);
		textObject.setText(s);
		textObject.setTextColor(color);
		textObject.setTextSize(size);
		textObject.setFontFace(font);
		invalidate();
	}

	public void removeText(TextObject textObject) {
		mImages.remove(textObject);
		invalidate();
		
	}
	public void removeListener() {
		mListener = null;
	}
	public boolean isImageModified() {
		// Undone strokes and the stroke in progress do not count.
		return ((mImages.size() > 0) || (mDrawingList.size() > 0));
	}
	public void setBrushSize(int value) {
		// Affects the stroke in progress and later ones; finished strokes keep their copied paint.
		strokeWidth = value;
		drawPaint.setStrokeWidth(strokeWidth);
		invalidate();
	}
	public void setDrawColor(int pickedColor) {
		drawColor = pickedColor;
		drawPaint.setColor(drawColor);
		invalidate();
	}
	public Bitmap getBitmap(){

	    Bitmap b = Bitmap.createBitmap(this.getWidth(), 
	    		this.getHeight(), Bitmap.Config.ARGB_8888);

	    Canvas c = new Canvas(b);

	    // Renders through draw, so the output includes the debug marks whenever a touch is down.
	    this.draw(c);
	    return b;
	}
	  
	public void onClickUndo() {
		if(mDrawingList.size()>0) {
			// Moves the newest finished stroke onto the undone stack; does nothing when there are
			// no strokes.
			undonePaths.add(mDrawingList.remove(mDrawingList.size()-1));
			invalidate();
		}
	}
		
	public void onClickRedo() {
		if(undonePaths.size()>0) {
			// Restores the most recently undone stroke to the top of the drawn list.
			mDrawingList.add(undonePaths.remove(undonePaths.size()-1));
			invalidate();
		}
	}
}
