/*
 * Robolectric tests for the crop screen. Each test writes a red/blue photo to the cache folder,
 * starts CropImage with that path and a 1:1 frame, and may drag on the crop view. It then presses
 * save and decodes the PNG whose path comes back in the result. Background tasks run in place and
 * the main looper is drained, so the saved result exists before it is checked.
 */
package com.km.photolayers.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.km.photolayers.R;
import com.km.photolayers.TestUtil;
import com.km.photolayers.cutpaste.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

    @Before
    public void setUp() {
        // Must be in place before any screen starts so the crop's background work finishes in the
        // test thread.
        TestUtil.runTasksInPlace();
    }

    /** Opens a square crop of a photo whose left half is red and right half blue. */
    private CropImage open(int width, int height) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        TestUtil.writePng(photo, TestUtil.halves(width, height, Color.RED, Color.BLUE));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class)
                .putExtra("image-path", photo.getPath()).putExtra("CropX", 1).putExtra("CropY", 1);
        return Robolectric.buildActivity(CropImage.class, intent).setup().get();
    }

    private static Bitmap save(CropImage activity) {
        activity.findViewById(R.id.btn_crop_save).performClick();
        TestUtil.settle();
        // Save must report success, and the returned path must start with Constant.TEMP.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("path");
        assertTrue(path.startsWith(Constant.TEMP));
        return TestUtil.readPng(path);
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // Down, move and up at rising event times make one drag; the single move jumps straight to
        // the end point.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static void assertCrop(Bitmap crop, int size, int left, int right) {
        assertEquals(size, crop.getWidth());
        assertEquals(size, crop.getHeight());
        // The first and last pixels of the middle row show which halves of the photo the crop
        // covers.
        assertEquals(left, crop.getPixel(0, size / 2));
        assertEquals(right, crop.getPixel(size - 1, size / 2));
    }

    /**
     * The decoded 200x100 photo gives a centred 100x100 square, x 50 to 149, which crosses the
     * red/blue border at 100, so it starts red and ends blue.
     */
    @Test
    public void savesTheCentredSquareOfThePhotoDecodedToFitTheScreen() throws Exception {
        // 800 x 400 is decoded at a quarter to fit the 320 px wide screen: 200 x 100
        assertCrop(save(open(800, 400)), 100, Color.RED, Color.BLUE);
    }

    @Test
    public void movingTheFramePastThePhotoStopsAtTheEdge() throws Exception {
        CropImage activity = open(200, 100);
        View view = activity.findViewById(R.id.cropView);
        // Drags from the frame's middle far past the right and top edges; the frame is expected to
        // stop at the right edge, covering only the blue half, x 100 to 199.
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() * 4, -view.getHeight());
        assertCrop(save(activity), 100, Color.BLUE, Color.BLUE);
    }

    @Test
    public void draggingACornerResizesWithTheRatioKept() throws Exception {
        CropImage activity = open(200, 100);
        View view = activity.findViewById(R.id.cropView);
        // Repeats the fit-and-centre of the 200x100 photo inside the view so photo coordinates can
        // be turned into view coordinates.
        float scale = Math.min(view.getWidth() / 200f, view.getHeight() / 100f);
        float left = (view.getWidth() - 200 * scale) / 2;
        float top = (view.getHeight() - 100 * scale) / 2;
        // top left corner (50, 0) to (100, 30): the bottom right corner (150, 100) stays
        drag(view, left + 50 * scale, top, left + 100 * scale, top + 30 * scale);
        // With (150, 100) fixed, the new corner gives 50 wide and 70 high; the expected square
        // side is 70, so it spans x 80 to 149 and still crosses the border at 100.
        assertCrop(save(activity), 70, Color.RED, Color.BLUE);
    }

    @Test
    public void cancelReturnsCanceled() throws Exception {
        CropImage activity = open(200, 100);
        activity.findViewById(R.id.btn_crop_cancel).performClick();
        // Cancel must finish the screen at once with RESULT_CANCELED, with no looper draining.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aPhotoThatCannotBeReadClosesTheScreen() {
        // The path does not exist, so decoding fails; during setup the screen is expected to show
        // a toast and finish.
        Intent intent = new Intent().putExtra("image-path", "/no/such/photo.jpg");
        CropImage activity = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("Could not open the photo", ShadowToast.getTextOfLatestToast());
    }
}
