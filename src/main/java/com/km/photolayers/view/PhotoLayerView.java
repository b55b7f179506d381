/*
 * A custom View that layers a background picture, freehand brush strokes and movable image and
 * text objects, and can export the result as one cropped bitmap. Touch input has two paths: with
 * text mode off, touches build a smoothed Path that becomes a Drawing on release; with text mode
 * on, events go to the CustomTouch controller, which calls back into the CommonListener methods
 * here to hit-test, read and update objects. mImages holds the objects in draw order, and mLayers
 * holds matching Layer records with index 0 reserved by setPicture for the background. Callers add
 * an object with init, then call a loadImages overload, which acts on the last entry of mImages.
 */
package com.km.photolayers.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.km.photolayers.draw.CustomTouch;
import com.km.photolayers.draw.Drawing;
import com.km.photolayers.draw.ImageObject;
import com.km.photolayers.draw.Layer;
import com.km.photolayers.draw.TextObject;
import com.km.photolayers.utils.ScalingUtilities;

import java.util.ArrayList;

public class PhotoLayerView extends View implements CustomTouch.CommonListener{

    /**
     * Bit flags tested with & in getPositionAndScale: bit 1 turns on rotation and bit 2 turns on
     * anisotropic scaling, so mode 0 means uniform scaling without rotation.
     */
    final private static int UI_MODE_ROTATE = 1;
    final private static int UI_MODE_ANISOTROPIC_SCALE = 2;
    private ArrayList<Layer> mLayers = new ArrayList<>();
    /**
     * Holds ImageObject and TextObject entries; list order is paint order, and hit testing walks
     * it backwards so the topmost entry wins.
     */
    private ArrayList<Object> mImages = new ArrayList<>();
    /**
     * Finished strokes, each with its own Paint copy, painted under every object.
     */
    private ArrayList<Drawing> mDrawingList;
    private CustomTouch multiTouchController = new CustomTouch(this);
    /**
     * Last touch state reported by the controller; it is read only by the debug overlay.
     */
    private CustomTouch.PointInfo currTouchPoint = new CustomTouch.PointInfo();
    private boolean mShowDebugInfo = true;
    private int mUIMode = UI_MODE_ROTATE;
    private Paint debugPaint = new Paint();
    private Bitmap mPicBmp;
    /**
     * Bounds of the background bitmap after mapping into view coordinates; used as the clip and as
     * the crop area in getBitmap.
     */
    private RectF picRect;
    private Matrix mapMatrix;
    private int drawColor = android.graphics.Color.BLACK;
    private int strokeWidth = 20;
    private Paint drawPaint = new Paint();
    /**
     * Stroke in progress; mOldX and mOldY hold the previous touch point used for smoothing.
     */
    private Path path;
    private float mOldX;
    private float mOldY;
    private boolean isTextMode;
    private ClickListener mListener;

    public PhotoLayerView(Context context) {

        this(context, null);
    }

    public interface ClickListener {

        void onClickListener(Object imgObj, CustomTouch.PointInfo touchPoint, int textFlag);
    }

    public PhotoLayerView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }
    /**
     * Round joins and caps make the quadratic segments of a stroke meet without visible corners.
     */
    public PhotoLayerView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs,defStyle);
        drawPaint.setStrokeWidth(strokeWidth);
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(true);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setColor(drawColor);
        path = new Path();
        mDrawingList = new ArrayList<>();
    }

    public void init(Object imgObj) {

        if(imgObj instanceof ImageObject) {
            Layer layer = new Layer();
            mImages.add(imgObj);
            // Both branches of the ternary give the layer count, so the new layer's position is
            // the number of layers before it is added; with only the background layer present, the
            // first image gets position 1.
            layer.setPosition(getLayers().size() == 0 ? 0 : getLayers().size());
            layer.setImageObject((ImageObject) imgObj);
            getLayers().add(layer);
        }
    }

    /**
     * Only the last entry of mImages is loaded; with an empty list, get(-1) throws
     * IndexOutOfBoundsException.
     */
    public void loadImages(Context context, boolean isHidden, int[] viewDimension) {

        Resources res = context.getResources();
        int n = mImages.size();
        if(isHidden) {
            if(mImages.get(n - 1) instanceof ImageObject){
                ((ImageObject) mImages.get(n - 1)).load(res, viewDimension);
            }
        } else {
            if(mImages.get(n - 1) instanceof ImageObject){
                ((ImageObject) mImages.get(n - 1)).load(res, viewDimension);
            }
        }
    }

    public void loadImages(Context context, boolean isHidden, RectF imgRect) {

        Resources res = context.getResources();
        int n = mImages.size();
        if(isHidden) {
            if(mImages.get(n - 1) instanceof ImageObject){
                ((ImageObject) mImages.get(n - 1)).load(res, imgRect);
            }
        } else {
            if(mImages.get(n - 1) instanceof ImageObject){
                ((ImageObject) mImages.get(n - 1)).load(res, imgRect);
            }
        }
    }

    /**
     * Loads the last entry only if it is a TextObject, then redraws; the image overloads do not
     * invalidate.
     */
    public void loadImages(Context context, float centerX, float centerY, RectF textRect) {

        Resources res = context.getResources();
        int n = mImages.size();
        if(mImages.get(n - 1) instanceof TextObject){
            ((TextObject) mImages.get(n - 1)).load(res, centerX, centerY, textRect);
        }
        invalidate();
    }
    
    /**
     * Counts text objects as well as images, since both live in mImages.
     */
    @Deprecated
    public int getStickersCount(){

        return mImages.size();
    }

    public int getLayersCount(){

        return mLayers.size();
    }

    /**
     * Overloads View's method by parameter type, so the framework never calls it; the listener is
     * used only by onLongClick.
     */
    public void setOnLongClickListener(ClickListener listener) {

        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // mapMatrix, built in setPicture, fits and centers the bitmap in the view.
        if(mPicBmp != null) {
            canvas.drawBitmap(mPicBmp, mapMatrix, null);
        }

        // The clip is applied after the background is drawn, so only the overlaid strokes and
        // objects are clipped to the picture area.
        if(picRect != null) {
            canvas.clipRect(picRect);
        }
        // Paint order is saved strokes, then the stroke in progress, then objects, so objects
        // always appear above ink; entries that are not ImageObject are skipped here.
        for (Drawing drawing : mDrawingList) {
            canvas.drawPath(drawing.getPath(), drawing.getPaint());
        }
        canvas.drawPath(path, drawPaint);
        int nImages = mImages.size();
        for (int i=0; i < nImages; i++) {
            if(mImages.get(i) instanceof ImageObject){
                ((ImageObject) mImages.get(i)).draw(canvas);
            }
        }

        if (mShowDebugInfo)
            printOnScreen(canvas);
    }

    public void trackballClicked() {

        // Cycles the mode 0, 1, 2, 0, so the combined value 3 is never reached this way.
        mUIMode = (mUIMode + 1) % 3;
        invalidate();
    }

    private void printOnScreen(Canvas canvas)
    {
        if (!(currTouchPoint.isDown())) {
            return;
        }
        debugPaint.setColor(android.graphics.Color.RED);
        debugPaint.setStrokeWidth(1);
        debugPaint.setStyle(Paint.Style.STROKE);
        debugPaint.setAntiAlias(true);
        final float[] xs = currTouchPoint.getXs();
        final float[] ys = currTouchPoint.getYs();
        final float[] pressures = currTouchPoint.getPressures();
        // At most two touch points are shown; the circle radius is 40 times the pressure, so a
        // pressure of 0.5 gives a radius of 20 pixels.
        final int numPoints = Math.min(currTouchPoint.getNumTouchPoints(), 2);
        for (int i = 0; i < numPoints; i++) {
            canvas.drawCircle(xs[i], ys[i], 20.0f * pressures[i] * 2, debugPaint);
        }
        if (numPoints == 2) {
            debugPaint.setStrokeWidth(2);
            canvas.drawLine(xs[0], ys[0], xs[1], ys[1], debugPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // In text mode the controller's result decides whether the event is consumed; in draw mode
        // every event is consumed and the view redraws after each one.
        if(isTextMode) {
            return multiTouchController.onTouchEvent(event);
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onTouchMove(event);
                    break;
                case MotionEvent.ACTION_UP:
                    onTouchUp(event);
                    break;
            }

            invalidate();
            return true;
        }
    }

    private void onTouchUp(MotionEvent event) {

        // A new Path replaces this one instead of a reset, because this same Path object was just
        // handed to the Drawing; the Paint copy keeps later brush changes from altering the saved
        // stroke.
        path.lineTo(mOldX, mOldY);
        mDrawingList.add(new Drawing(path, strokeWidth,drawColor,new Paint(drawPaint)));
        path = new Path();
    }

    private void onTouchMove(MotionEvent event) {

        // The previous point becomes the control point and the curve ends at the midpoint; from
        // (0,0) to a touch at (10,20), the segment ends at (5,10).
        path.quadTo(mOldX, mOldY, (event.getX() + mOldX)/2, (event.getY() + mOldY)/2);
        mOldX = event.getX();
        mOldY = event.getY();
    }

    private void onTouchDown(MotionEvent event) {

        // Clears any leftover segments before the new stroke starts at the touch point.
        path.reset();
        path.moveTo(event.getX(), event.getY());
        mOldX = event.getX();
        mOldY = event.getY();
    }
    public void setTextMode(boolean textMode) {
        isTextMode = textMode;
    }

    @Override
    public Object getDraggableObjectAtPoint(CustomTouch.PointInfo touchPoint)
    {
        // The reverse loop returns the last-added object under the point, which is also the one
        // painted on top.
        final float x = touchPoint.getX(), y = touchPoint.getY();
        int n = mImages.size();
        for (int i = n - 1; i >= 0; i--) {
            Object im = mImages.get(i);
            if (im instanceof TextObject) {
                if(((TextObject) im).containsPoint(x, y)){
                    return im;
                }
            }
            else if (im instanceof ImageObject) {
                if(((ImageObject) im).containsPoint(x, y)) {
                    return im;
                }
            }
        }
        return null;
    }

    @Override
    public void selectObject(Object img, CustomTouch.PointInfo touchPoint)
    {
        currTouchPoint.set(touchPoint);
        invalidate();
    }

    @Override
    public void getPositionAndScale(Object img,  ImageObject.PositionAndScale objPosAndScaleOut)
    {
        // With the mode flags, mode 1 gives rotation plus uniform scale, and mode 2 gives
        // anisotropic scale without rotation.
        boolean modeScaleAniso = (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0;
        boolean modeScaleUniform = (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0;
        boolean modeRotate = (mUIMode & UI_MODE_ROTATE) != 0;
        if(img instanceof TextObject){
            TextObject im = (TextObject) img;
            // The uniform scale is the mean of the two axis scales; scales 1.0 and 3.0 report 2.0.
            objPosAndScaleOut.set(im.getCenterX(), im.getCenterY(), modeScaleUniform,
                    (im.getScaleX() + im.getScaleY()) / 2,
                    modeScaleAniso, im.getScaleX(), im.getScaleY(),
                    modeRotate, im.getAngle());
        } else {
            // Any object that is not a TextObject is cast to ImageObject, so other types throw
            // ClassCastException.
            ImageObject im = (ImageObject) img;
            objPosAndScaleOut.set(im.getCenterX(), im.getCenterY(), modeScaleUniform,
                    (im.getScaleX() + im.getScaleY()) / 2,
                    modeScaleAniso, im.getScaleX(), im.getScaleY(),
                    modeRotate, im.getAngle());
        }
    }

    @Override
    public boolean setPositionAndScale(Object img, ImageObject.PositionAndScale newImgPosAndScale, CustomTouch.PointInfo touchPoint)
    {
        currTouchPoint.set(touchPoint);
        boolean ok = false;
        if(img instanceof ImageObject) {
            // The object decides whether it accepts the new transform; the view redraws only on
            // success, and the result goes back to the controller.
            ok = ((ImageObject) img).setPos(newImgPosAndScale);
        } else {
            ok = ((TextObject) img).setPos(newImgPosAndScale);
        }
        if (ok)
            invalidate();
        return ok;
    }

    @Override
    public void onLongClick(Object img, CustomTouch.PointInfo touchPoint){

        // -1 means no callback, so only a long press on a TextObject reaches the listener.
        int flag = -1;
        if(img instanceof TextObject) {
            // flag passed to the listener for a long-pressed text object
            flag = 12345;
        }
        if(flag != -1 && mListener != null) {
            mListener.onClickListener(img, touchPoint, flag);
        }
    }
    public void rearrange(int oldPosition, int newPosition, ImageObject imgObject) {

        // The object is removed and then inserted at newPosition; for [A,B,C], moving C to 0 gives
        // [C,A,B].
        mImages.remove(imgObject);
        mImages.add(newPosition, imgObject);
        // Every layer is renumbered. With a background layer there is one layer more than
        // images. Every image entry must be an ImageObject, or the cast throws.
        for(int i = 0; i < getLayers().size(); i++) {
            if(i < mImages.size())
                ((ImageObject)mImages.get(i)).setPosition(i);
            getLayers().get(i).setPosition(i);
        }
        invalidate();
    }

    public void delete(Layer layerObj) {

        // Drops both the layer's image object and the layer itself, then redraws.
        mImages.remove(layerObj.getImageObject());
        if(getLayers().size() > 0)
            getLayers().remove(layerObj);
        invalidate();
    }

    /**
     * Returns the live list, so changes made by callers show up on the next draw.
     */
    public ArrayList<Object> getImages() {

        return mImages;
    }

    public ArrayList<Layer> getLayers() {

        return mLayers;
    }

    public void setLayers(ArrayList<Layer> layers) {

        this.mLayers = layers;
    }

    /**
     * Both values are 0 until the view has been laid out.
     */
    public int[] getViewDimension() {

        return new int[]{getWidth(), getHeight()};
    }

    @Override
    protected void onDetachedFromWindow() {

        // The picture passed to setPicture is recycled here, so callers must not reuse that bitmap
        // after detachment.
        if(mPicBmp != null) {
            mPicBmp.recycle();
            mPicBmp = null;
        }
        System.gc();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

    }

    /**
     * Needs a laid-out view, since the target rectangle comes from getWidth and getHeight. CENTER
     * scaling keeps the aspect ratio: a 1000x500 bitmap in an 800x800 view scales by 0.8 to
     * 800x400 and is offset 200 down, giving picRect (0,200,800,600).
     */
    public void setPicture(Bitmap mPicBmp) {

        this.mPicBmp = mPicBmp;
        RectF src = new RectF(0,0,this.mPicBmp.getWidth(), this.mPicBmp.getHeight());
        RectF dst = new RectF(0,0,getWidth(),getHeight());
        mapMatrix = new Matrix();
        mapMatrix.setRectToRect(src,dst,Matrix.ScaleToFit.CENTER);
        picRect = new RectF(src);
        mapMatrix.mapRect(picRect);
        Layer layer = new Layer();
        layer.setPosition(0);
        // The layer thumbnail fits within 150x150 pixels.
        Bitmap thumb = ScalingUtilities.createScaledBitmap(mPicBmp,150,150,ScalingUtilities.ScalingLogic.FIT);
        layer.setThumb(thumb);
        // An existing entry at index 0 is dropped before the new background layer is inserted
        // there.
        if(getLayers().size() > 0)
            getLayers().remove(0);
        getLayers().add(0,layer);
        invalidate();
    }

    /**
     * Euclidean distance; from (0,0) to (3,4) it returns 5.
     */
    public float getDistance(float sX, float sY, float eX, float eY) {

        return (float) Math.sqrt(Math.pow(Math.abs(sX - eX), 2)
                + Math.pow(Math.abs(sY - eY), 2));
    }

    public void changeTextProperty(String text, String font, int size, int color) {

        // Assumes the first object is a TextObject; otherwise the cast throws. size is applied as
        // the text size.
        TextObject textObj = (TextObject)mImages.get(0);
        textObj.setText(text);
        textObj.setTextColor(color);
        textObj.setTextSize(size);
        textObj.setFontFace(font);
        invalidate();
    }

    public void removeText(TextObject textObj) {

        mImages.remove(textObj);
        invalidate();
    }

    public void removeListener() {

        mListener = null;
    }

    /**
     * True once any object or stroke exists; it does not track moves or edits to objects.
     */
    public boolean isImageModified() {

        int imageSize = mImages.size();
        int drawSize = mDrawingList.size();
        return imageSize > 0 || drawSize > 0;
    }

    public void setBrushSize(int brushSize) {

        // Saved strokes keep their own Paint copies, so only the current and later strokes get the
        // new width.
        strokeWidth = brushSize;
        drawPaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void setDrawColor(int drawColor) {

        this.drawColor = drawColor;
        drawPaint.setColor(drawColor);
        invalidate();
    }

    /**
     * Paints the same layers as onDraw into an off-screen bitmap the size of the view, leaving out
     * the stroke in progress and the debug overlay. It then crops to picRect, so setPicture must
     * have run first; with picRect (0,200,800,600) the result is 800x400 starting at y 200.
     */
    public Bitmap getBitmap() {

        Bitmap mainBMP = Bitmap.createBitmap(getWidth(),getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mainBMP);
        if(null != mPicBmp) {
            canvas.drawBitmap(mPicBmp, mapMatrix, null);
        }
        if(null != picRect) {
            canvas.clipRect(picRect);
        }
        for (Drawing drawing : mDrawingList) {
            canvas.drawPath(drawing.getPath(), drawing.getPaint());
        }
        int imageSize = mImages.size();
        for (int i = 0; i < imageSize; i++) {
            if (mImages.get(i) instanceof ImageObject) {
                ((ImageObject) mImages.get(i)).drawForSave(canvas);
            }
        }
        return Bitmap.createBitmap(mainBMP, (int)picRect.left, (int)picRect.top, (int)picRect.width(), (int)picRect.height());
    }

    public RectF getBackgroundRect() {

        return picRect;
    }

    /**
     * Works like getPositionAndScale but returns a new PositionAndScale instead of filling one
     * given by the caller.
     */
    public ImageObject.PositionAndScale getPositionAndScaleObj(Object img) {
        ImageObject.PositionAndScale objPosAndScaleOut =  new ImageObject.PositionAndScale();
        boolean modeScaleAniso = (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0;
        boolean modeScaleUniform = (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0;
        boolean modeRotate = (mUIMode & UI_MODE_ROTATE) != 0;
        if(img instanceof TextObject){
            TextObject im = (TextObject) img;
            objPosAndScaleOut.set(im.getCenterX(), im.getCenterY(), modeScaleUniform,
                    (im.getScaleX() + im.getScaleY()) / 2,
                    modeScaleAniso, im.getScaleX(), im.getScaleY(),
                    modeRotate, im.getAngle());
        } else if(img instanceof ImageObject){
            ImageObject im = (ImageObject) img;
            objPosAndScaleOut.set(im.getCenterX(), im.getCenterY(), modeScaleUniform,
                    (im.getScaleX() + im.getScaleY()) / 2,
                    modeScaleAniso, im.getScaleX(), im.getScaleY(),
                    modeRotate, im.getAngle());
        } else {
            ImageObject im = (ImageObject) img;
            objPosAndScaleOut.set(im.getCenterX(), im.getCenterY(), modeScaleUniform,
                    (im.getScaleX() + im.getScaleY()) / 2,
                    modeScaleAniso, im.getScaleX(), im.getScaleY(),
                    modeRotate, im.getAngle());
        }
        return objPosAndScaleOut;
    }
}
