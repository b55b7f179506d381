/*
 * Robolectric tests for layer touch handling on a PhotoLayerView. setUp lays the view out at
 * 300x300 over a blue picture and loads one 80x40 red/green image layer centred on (150, 150).
 * touch builds multi-pointer events and dispatches them straight to the view. Results are read
 * from the layer's centre, scale, angle and hit test, and from the view's saved and drawn bitmaps.
 * The long-press test also advances the main looper past the long-press timeout.
 */
package com.km.photolayers.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.km.photolayers.TestUtil;
import com.km.photolayers.view.PhotoLayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CustomTouchTest {

	private Context mContext;
	private PhotoLayerView mView;
	private ImageObject mImg;

	/** A 300x300 layer view over a blue picture, with an 80x40 red/green layer filling (110,130)-(190,170). */
	@Before
	public void setUp() {
		TestUtil.runTasksInPlace();
		mContext = RuntimeEnvironment.getApplication();
		mView = new PhotoLayerView(mContext);
		mView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		// Measure and layout give the view its 300x300 size before layers are placed.
		mView.layout(0, 0, 300, 300);
		mView.setPicture(TestUtil.halves(300, 300, Color.BLUE, Color.BLUE));
		mView.setTextMode(true);
		mImg = new ImageObject(TestUtil.halves(80, 40, Color.RED, Color.GREEN), mContext.getResources());
		mImg.setBorderColor(Color.MAGENTA);
		mImg.setBorderSize(10);
		mView.init(mImg);
		// The box is the layer's own 80x40 size, centred on (150, 150).
		mView.loadImages(mContext, false, new RectF(110, 130, 190, 170));
	}

	@Test
	public void dragMovesTheLayer() {
		// Grabs the layer at its centre and moves the finger by (+50, -50).
		touch(MotionEvent.ACTION_DOWN, 150, 150);
		touch(MotionEvent.ACTION_MOVE, 200, 100);
		touch(MotionEvent.ACTION_UP, 200, 100);
		assertEquals(200, mImg.getCenterX(), 0.01);
		assertEquals(100, mImg.getCenterY(), 0.01);
		Bitmap saved = mView.getBitmap();
		// The layer now covers x 160 to 240 and y 80 to 120, so x 230 hits its green right half,
		// and the old centre shows the blue picture.
		assertEquals(Color.GREEN, saved.getPixel(230, 100));
		assertEquals(Color.BLUE, saved.getPixel(150, 150));
	}

	@Test
	public void pinchAndTurnScaleAndTurnTheLayerAndItsTouchBox() {
		touch(MotionEvent.ACTION_DOWN, 130, 150);
		// The second pointer's index is packed into the action's pointer-index bits.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 150, 170, 150);
		// fingers 40 px apart along x end 80 px apart along y: twice the size, a quarter turn
		touch(MotionEvent.ACTION_MOVE, 150, 110, 150, 190);
		touch(MotionEvent.ACTION_UP, 150, 110);
		assertEquals(2, mImg.getScaleX(), 0.01);
		assertEquals(2, mImg.getScaleY(), 0.01);
		assertEquals(Math.PI / 2, mImg.getAngle(), 0.01);
		// now 80 wide and 160 high on screen
		assertTrue(mImg.containsPoint(150, 225));
		assertFalse(mImg.containsPoint(225, 150));
		// The quarter turn carries the red left half to the top, so (150, 80) is red.
		assertEquals(Color.RED, mView.getBitmap().getPixel(150, 80));
	}

	@Test
	public void savedLayerHasNoBorderWhileTheViewShowsIt() {
		// With the border on, the saved bitmap must still hold no magenta, but drawing the view
		// shows a frame, for example at (112, 150), two pixels in from the layer's left edge.
		mImg.setBorder(true);
		assertEquals(0, countColour(mView.getBitmap(), Color.MAGENTA));
		Bitmap shown = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		mView.draw(new android.graphics.Canvas(shown));
		assertEquals(Color.MAGENTA, shown.getPixel(112, 150));
		assertTrue(countColour(shown, Color.MAGENTA) > 1000);
	}

	@Test
	public void holdingAFingerOnTextIsALongPressButMovingIsNot() {
		final Object[] pressed = new Object[1];
		// Registered through setOnLongClickListener; the callback receives the touched layer.
		mView.setOnLongClickListener(new PhotoLayerView.ClickListener() {
			@Override
			public void onClickListener(Object imgObj, CustomTouch.PointInfo touchPoint, int textFlag) {
				pressed[0] = imgObj;
			}
		});
		TextObject text = new TextObject("Hello", "fonts/Nobile-Regular.ttf", 40, Color.WHITE, "#FFFFFFFF",
				mContext.getResources(), mContext);
		mView.getImages().add(text);
		// The touches below aim at (150, 60), where this call is expected to place the text layer.
		mView.loadImages(mContext, 150f, 60f, null);
		touch(MotionEvent.ACTION_DOWN, 150, 60);
		// Moving 30 px before the timeout runs out must cancel the pending long press.
		touch(MotionEvent.ACTION_MOVE, 180, 60);
		idle();
		assertNull(pressed[0]);
		touch(MotionEvent.ACTION_UP, 180, 60);
		// A fresh down held still past the timeout should report the text layer.
		touch(MotionEvent.ACTION_DOWN, 180, 60);
		idle();
		assertEquals(text, pressed[0]);
	}

	private void idle() {
		// Advances the paused main looper just past the long-press timeout so any posted
		// long-press check runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
	}

	private static int countColour(Bitmap b, int colour) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				n += b.getPixel(x, y) == colour ? 1 : 0;
			}
		}
		return n;
	}

	private void touch(int action, float... xy) {
		// Takes x, y pairs, one pair per pointer, with pointer ids 0, 1 and so on in order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		// Pressure and size are 1 and all times are 0; the event goes straight to the view.
		mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
