/*
 * Robolectric tests of the erase editor. setUp writes a 200x100 PNG with a red left half and a
 * blue right half, opens EditActivity on it through the "editimagepath" extra, and keeps its
 * EraseView. The helpers turn picture columns into view coordinates through mScale and the view
 * centre. drag sends strokes, and done() clicks Done and reads back the PNG named in the result's
 * "imagepath" extra. The tests check undo and redo across eleven strokes, and check that move mode
 * shifts the picture instead of erasing it.
 */
package com.km.photolayers.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;

import com.km.photolayers.R;
import com.km.photolayers.TestUtil;
import com.km.photolayers.cutpaste.EraseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    private EditActivity mActivity;
    private EraseView mView;
    private float mScale;

    @Before
    public void setUp() throws Exception {
        TestUtil.runTasksInPlace();
        File cut = TestUtil.writePng(new File(Environment.getExternalStorageDirectory(), "cut.png"),
                TestUtil.halves(200, 100, Color.RED, Color.BLUE));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("editimagepath", cut.getPath());
        mActivity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        TestUtil.settle();
        mView = (EraseView) mActivity.findViewById(R.id.sticker);
        // Factor that fits the 200x100 picture into the view, taken as the smaller of the two
        // ratios. For example, a 400x300 view gives min(2, 3) = 2. stripe assumes the picture is
        // drawn at this scale and centred.
        mScale = Math.min(mView.getWidth() / 200f, mView.getHeight() / 100f);
    }

    /**
     * Sends one stroke: DOWN at the start, ten MOVE events evenly spaced up to the end point
     * (times 1 to 10), and UP at the end at time 11.
     */
    private void drag(float x0, float y0, float x1, float y1) {
        mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            mView.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        mView.dispatchTouchEvent(MotionEvent.obtain(0, 11, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Rubs top to bottom over the picture's column x. */
    private void stripe(float x) {
        // Maps picture column x to a view x, with picture column 100 at the view centre. With
        // mScale 2 and a view 400 wide, x = 30 gives 200 + (30 - 100) * 2 = 60.
        float vx = mView.getWidth() / 2f + (x - 100) * mScale;
        // Runs over the whole view height, so the stroke crosses the picture whatever its vertical
        // offset.
        drag(vx, 0, vx, mView.getHeight());
    }

    private Bitmap done() {
        mActivity.findViewById(R.id.imageButtonIcDone).performClick();
        TestUtil.settle();
        return TestUtil.readPng(shadowOf(mActivity).getResultIntent().getStringExtra("imagepath"));
    }

    @Test
    public void undoAndRedoStepThroughTheLastStrokes() {
        // Eleven strokes in all: one at column 30, nine at column 100 and one at column 170. Then
        // eleven undos and one redo.
        stripe(30);
        for (int i = 0; i < 9; i++) {
            stripe(100);
        }
        stripe(170);
        for (int i = 0; i < 11; i++) {
            mActivity.findViewById(R.id.imageView_Undo).performClick();
        }
        mActivity.findViewById(R.id.imageView_Redo).performClick();

        Bitmap result = done();
        // The first of eleven strokes is beyond the undo limit and stays.
        assertEquals(0, Color.alpha(result.getPixel(30, 50)));
        // Undoing at most ten strokes takes back 170 and all nine at 100. The redo then restores
        // the oldest undone stroke, one at 100, so column 100 stays erased while 170 reads blue
        // again.
        assertEquals(0, Color.alpha(result.getPixel(100, 50)));
        assertEquals(Color.BLUE, result.getPixel(170, 50));
    }

    @Test
    public void moveModeDragsThePictureInsteadOfErasing() {
        // First toggle enters move mode, and the drag shifts the picture 50 picture pixels right.
        // The second toggle goes back to erasing, and the stripe down the view centre now falls on
        // picture column 50.
        mActivity.findViewById(R.id.btn_toggle).performClick();
        float cx = mView.getWidth() / 2f;
        float cy = mView.getHeight() / 2f;
        drag(cx, cy, cx + 50 * mScale, cy);
        mActivity.findViewById(R.id.btn_toggle).performClick();
        drag(cx, 0, cx, mView.getHeight());

        Bitmap result = done();
        // Column 50 is erased, while columns 90 (red) and 110 (blue) on either side of the old
        // centre are untouched.
        assertEquals(0, Color.alpha(result.getPixel(50, 50)));
        assertEquals(Color.BLUE, result.getPixel(110, 50));
        assertEquals(Color.RED, result.getPixel(90, 50));
    }
}
