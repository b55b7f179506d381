/*
 * Snaps a traced path of touch points onto nearby strong edges in a bitmap. For each point it
 * copies a 40×40 window around it, converts the window to luminance, applies a 5×5 Gaussian blur
 * and then a thresholded Sobel magnitude. It then keeps the strongest pixel of every 5×5 block
 * whose mean magnitude beats the window's mean. From those candidates it picks the one nearest the
 * previous snapped point that lies in the direction of the touch movement, or falls back to the
 * raw touch point. Each findEdgePoints call stores the bitmap and its size in fields, which the
 * window helpers then read.
 */
package com.km.photolayers.cutpaste;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SobelEdgeDetector {
	
	/**
	 * Set from the bitmap on every findEdgePoints call and read by the window-clamping helpers.
	 */
	private int imageWidth;
	private int imageHeight;
	private Bitmap bitmap;
	
	/**
	 * Every int array below is this 40×40 window in row-major order, indexed row *
	 * TOUCH_AREA_WIDTH + column.
	 */
	private static final int TOUCH_AREA_WIDTH = 40;
	private static final int TOUCH_AREA_HEIGHT = 40;
	private static final int MASK_MATRIX_SIZE = 3;
	private static final int PART_MASK_SIZE = 5;
	private static final int BLUR_MASK_SIZE = 5;
	/**
	 * Sobel magnitudes at or below this are zeroed, so weak texture produces no candidates.
	 */
	private static final int SOBEL_GRADIENT_THRESHOLD = 100;
	
	public List<Point> findEdgePoints(Bitmap bitmap, List<Point> points){
		this.bitmap = bitmap;
		this.imageWidth = bitmap.getWidth();
		this.imageHeight = bitmap.getHeight();
		return getEdgePoints(points);
	}

	/**
	 * Returns exactly one point per input point, in the same order. The search anchor is the
	 * previous snapped point rather than the previous touch, so once the path locks onto an edge
	 * it keeps following it.
	 */
	private List<Point> getEdgePoints(List<Point> points) {
		Vector<Point> borderPoints = new Vector<Point>();
		for(int i = 0; i < points.size(); i++){
			Point touchPoint = points.get(i);
			
			TouchData touchData = calculateTouchData(touchPoint.x, touchPoint.y);
			int[] magnitude = sobelImageProcessing(touchData.pixels);
			List<Point> maxPoints = searchMaximumPoints(magnitude, touchData);
			
			// For the first point the direction is (0,0), which lets every candidate pass the
			// direction test in getNearestPoint.
			Point prevTouchPoint = i > 0 ? points.get(i - 1) : touchPoint;
			Point direction = getDirectionPoint(touchPoint, prevTouchPoint);
			
			Point lastPoint = i > 0 ? borderPoints.lastElement() : touchPoint;
			Point nearestPoint = getNearestPoint(direction, lastPoint, maxPoints);
			
			if(nearestPoint != null){
				borderPoints.add(nearestPoint);
			}
			else{
				borderPoints.add(touchPoint);
			}
		}
		return borderPoints;
	}
	
	private Point getDirectionPoint(Point touch, Point prevTouch) {
		int directionX = touch.x - prevTouch.x;
		int directionY = touch.y - prevTouch.y;
		return new Point(directionX, directionY);
	}

	// Closest candidate that lies in the same direction as the touch movement
	private Point getNearestPoint(Point direction, Point prevPoint, List<Point> resultPoints) {
		Point nearestPoint = null;
		// Starting at the window diagonal (about 56.6) means farther candidates are never picked.
		// A zero direction component accepts either sign on that axis; e.g. direction (5,0)
		// rejects a candidate with deltaX -3 but accepts any deltaY.
		double distance = Math.hypot(TOUCH_AREA_WIDTH, TOUCH_AREA_HEIGHT);
		for(Point point : resultPoints){
			int deltaX = point.x - prevPoint.x; 
			int deltaY = point.y - prevPoint.y;
			if(direction.x * deltaX >= 0 && direction.y * deltaY >= 0){
				double d = Math.hypot(deltaX, deltaY);
				if(d < distance){
					distance = d;
					nearestPoint = point;
				}
			}
		}
		return nearestPoint;
	}
	
	/**
	 * Uses no instance state, but needs an array of at least 1600 pixels.
	 */
	public int[] sobelImageProcessing(int[] pixels) {
		int[] lum = readLuminance(pixels);
		blur(lum);
		return sobelEdges(lum);
	}
	
	private TouchData calculateTouchData(int x, int y) {
		int areaXCoord = getTouchAreaXCoord(x);
		int areaYCoord = getTouchAreaYCoord(y);
		int pixelsLength = TOUCH_AREA_WIDTH * TOUCH_AREA_HEIGHT;
		int[] pixels = new int[pixelsLength];
		
		// The window origin comes from the clamping helpers, so the window stays inside the bitmap
		// even near its edges.
		bitmap.getPixels(pixels, 0, TOUCH_AREA_WIDTH, areaXCoord, areaYCoord, TOUCH_AREA_WIDTH, TOUCH_AREA_HEIGHT);
		
		return new TouchData(pixels, areaXCoord, areaYCoord);
	}

	/**
	 * Same clamping as the X version, applied against the image height.
	 */
	private int getTouchAreaYCoord(int imageYCoord) {	
		final int HALF_AREA_HEIGHT = TOUCH_AREA_HEIGHT / 2;
		int y;
		if(imageYCoord < HALF_AREA_HEIGHT){
			y = 0;
		}
		else if(imageYCoord > imageHeight - HALF_AREA_HEIGHT ){
			y = imageHeight - TOUCH_AREA_HEIGHT;
		}
		else{
			y = imageYCoord - HALF_AREA_HEIGHT;
		}
		return y;
	}

	/**
	 * Centres the window on the coordinate but clamps it to the image; with width 100, x=10 gives
	 * 0, x=90 gives 60 and x=50 gives 30.
	 */
	private int getTouchAreaXCoord(int imageXCoord) {
		final int HALF_AREA_WIDTH = TOUCH_AREA_WIDTH / 2;
		int x;
		if(imageXCoord < HALF_AREA_WIDTH ){
			x = 0;
		}
		else if(imageXCoord > imageWidth - HALF_AREA_WIDTH){
			x = imageWidth - TOUCH_AREA_WIDTH;
		}
		else{
			x = imageXCoord - HALF_AREA_WIDTH;
		}
		return x;
	}
	
	/**
	 * Scans the window as 64 blocks of 5×5. A block counts only when its mean magnitude exceeds
	 * the whole window's mean, and it then contributes its strongest pixel, the first one on ties.
	 */
	private List<Point> searchMaximumPoints(int[] magnitude, TouchData touchData){
		List<Point> maxPoints = new ArrayList<Point>();
		float magnitudeAverage = getAverage(magnitude);
		int i = 0,j=0;
		for(i = 0; i < TOUCH_AREA_WIDTH; i = i + PART_MASK_SIZE) 
        {
                for(j = 0; j < TOUCH_AREA_HEIGHT; j = j + PART_MASK_SIZE)
                {
                        int[] partMat = returnMaskMatrix(j, i, PART_MASK_SIZE, magnitude);
                        float partAvg = getAverage(partMat);
                        if(partAvg > magnitudeAverage){
                        	int maxPosition = getMaxPosition(partMat);                  
                        	// Index 13 gives row 2, column 3; in the block at i=10, j=5 that
                        	// becomes (8, 12) before the window origin is added.
                        	int maxY = maxPosition / PART_MASK_SIZE;
                        	int maxX = maxPosition - maxY * PART_MASK_SIZE;                  
                        	maxX += j;
                        	maxY += i;
                        
                        	maxX += touchData.x;
                        	maxY += touchData.y;                     
                        	maxPoints.add(new Point(maxX, maxY));
                        }
                }
        }

		return maxPoints;
	}

	private int[] readLuminance(int[] pixels){
		int[] data = new int[TOUCH_AREA_WIDTH * TOUCH_AREA_HEIGHT];
		for (int i = 0, p; i < data.length; i++) {
			p = pixels[i];	
			// Alpha is ignored; only the RGB channels feed the luminance.
			int r = (p & 0xff0000) >> 16; 
			int g = (p & 0xff00) >> 8;    
			int b = p & 0xff;  
			data[i] = luminance(r, g, b);
		}
		return data;
	}
	
	private int luminance(float r, float g, float b) {
		// The weights sum to 1, so white (255,255,255) maps to 255 and results stay in 0..255.
		return Math.round(0.299f * r + 0.587f * g + 0.114f * b);
	}

	/**
	 * Blurs in place, reading from a copy of the unblurred values. The outer 2-pixel border keeps
	 * its luminance.
	 */
	private void blur(int[] data) {
		final int apertureMinus1 = BLUR_MASK_SIZE - 1;
		final int borderOffset = apertureMinus1 / 2;
		
		final double[] gaussianMask = gaussianMask(BLUR_MASK_SIZE, 1.4);
		// Reading from the copy keeps already blurred neighbours from feeding into later pixels.
		final int[] source = data.clone();
		
		for(int i = borderOffset; i < TOUCH_AREA_WIDTH - borderOffset; i++) 
		{
			for(int j = borderOffset; j < TOUCH_AREA_HEIGHT - borderOffset; j++)
			{
				int[] mat = returnMaskMatrix(j - borderOffset, i - borderOffset, BLUR_MASK_SIZE, source);
				data[i * TOUCH_AREA_WIDTH + j] = weightedSum(mat, gaussianMask);
			}
		}
	}

	/**
	 * Builds a row-major aperture×aperture Gaussian kernel and divides each weight by the total so
	 * they sum to 1, keeping blurred values in the input range.
	 */
	private double[] gaussianMask(int aperture, double sigma){
		double sqrSigma2 = 2 * sigma * sigma;
		int i = 0;
		int halfAperture = aperture / 2;
		double[] mask = new double[aperture * aperture];
		double sum = 0;

		for(double r = -halfAperture; r <= halfAperture; r++){
			for(double c = -halfAperture; c <= halfAperture; c++){
				double exponent = -((r*r + c*c) / sqrSigma2);
				mask[i] = Math.pow(Math.E, exponent);
				i++;
			}
		}
		for(double f : mask){
			sum += f;
		}		
		for(int k = 0; k < mask.length; k++){
			mask[k] /= sum;
		}
		return mask;
	}
	
	private int weightedSum(int[] matrixOfPixels, double[] gaussianMask){
		double temp = 0;
		for(int m = 0; m < matrixOfPixels.length; m++){
			temp += gaussianMask[m] * matrixOfPixels[m];
		}
		// Truncates toward zero rather than rounding.
		return (int)temp;
	}
	
	
	private int[] sobelEdges(int[] data){
		int[] magnitude = new int[data.length];
		for(int i = 0; i < magnitude.length; i++){
			magnitude[i] = sobelFindGradient(i, data);
		}
		return magnitude;
	}
	
	private int sobelFindGradient(int pixelPosition, int[] data){
		int gradient = 0;
		// Edge pixels of the window keep gradient 0 because their 3×3 neighbourhood would fall
		// outside it.
		int i = pixelPosition / TOUCH_AREA_WIDTH; 
		int j = pixelPosition - i * TOUCH_AREA_WIDTH;
		if(j != 0 && i != 0 && j != TOUCH_AREA_WIDTH - 1 && i != TOUCH_AREA_HEIGHT - 1) 
        {
        	int[] mat = returnMaskMatrix(j - 1, i - 1, MASK_MATRIX_SIZE, data);
        	// zy is the squared vertical Sobel response; the next line adds the squared horizontal
        	// response before the square root. A column step from 0 to 100 gives a horizontal
        	// response of 400, which passes the threshold.
        	double zy = Math.pow((-mat[0] - (2 * mat[1]) - mat[2] + mat[6] + (2 * mat[7]) + mat[8]), 2);
        	double pow = Math.pow(zy + (Math.pow(-mat[0] - (2 * mat[3]) - mat[6] + mat[2] + (2 * mat[5]) + mat[8], 2)), 0.5);
        	gradient = (int) pow;
        }
        if(gradient <= SOBEL_GRADIENT_THRESHOLD){
        	gradient = 0;
        }
		return gradient;
	}
	
	/**
	 * Copies a matSize×matSize block whose top-left is column x, row y of a 40-wide row-major
	 * array; callers keep the block inside the window.
	 */
	private int[] returnMaskMatrix(int x, int y, int matSize, int[] baseMat){
		int[] matrix = new int[matSize * matSize];
		int index = 0;
		for(int i = 0; i < matSize; i++) 
		{
			for(int j = 0; j < matSize; j++)
			{
				matrix[index] = baseMat[(i + y) * TOUCH_AREA_WIDTH + (x + j)];
				index++;
			}	
		}
		return matrix;
	}
	
	private float getAverage(int[] data){
		float sum = 0;
		for(int a : data){
			sum += a;
		}              
		// An empty array would give NaN, but every caller here passes 1600 or 25 values.
		return sum / data.length;
	}
	
	private int getMaxPosition(int[] mat){
		// Starting from 0 means a block of all zeros returns index 0.
		int max = 0;
		int position = 0;
		for(int i = 0; i < mat.length; i++){
			if(mat[i] > max){
				max = mat[i];
				position = i;
			}
		}
		return position;
	}
	
	/**
	 * Pairs a window's ARGB pixels with its top-left bitmap coordinate, used to map window
	 * positions back to image positions.
	 */
	private class TouchData {

		public final int[] pixels;
		public final int x;
		public final int y;		
		
		public TouchData(int[] pixels, int x, int y){
			this.pixels = pixels;
			this.x = x;
			this.y = y;
		}
	}
}
