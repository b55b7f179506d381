/*
 * Robolectric tests of the cut screen StickerActivity. open writes a 200x100 red-left, blue-right
 * PNG to external storage and starts the screen with it under "url", with "iscut" set as given and
 * "iscollage" false. loop sends a touch path given as fractions of the view's dest rect, press
 * clicks a button in the latest dialog, and result checks RESULT_OK and reads the PNG from
 * "imagepath". The tests cover lasso cuts inside and beyond the photo, a direct cut in paste mode,
 * the advanced eraser round trip, and a loop too small to cut.
 */
package com.km.photolayers.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.km.photolayers.R;
import com.km.photolayers.TestUtil;
import com.km.photolayers.cutpaste.EraseView;
import com.km.photolayers.view.CutStickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StickerActivityTest {

    private StickerActivity mActivity;
    private CutStickerView mView;

    @Before
    public void setUp() throws Exception {
        TestUtil.runTasksInPlace();
        // Cut mode by default. The paste test calls open(false) again, replacing both fields.
        open(true);
    }

    private void open(boolean cut) throws Exception {
        File photo = TestUtil.writePng(new File(Environment.getExternalStorageDirectory(), "layer.png"),
                TestUtil.halves(200, 100, Color.RED, Color.BLUE));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickerActivity.class)
                .putExtra("url", photo.getPath()).putExtra("iscut", cut).putExtra("iscollage", false);
        mActivity = Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
        TestUtil.settle();
        mView = (CutStickerView) mActivity.findViewById(R.id.sticker);
    }

    /** Draws a loop through points given as fractions of the shown photo, then lifts. */
    private void loop(float... at) {
        Rect d = mView.dest;
        for (int i = 0; i < at.length; i += 2) {
            // Values come in x, y pairs. The first pair sends DOWN, the last sends UP, and the
            // rest send MOVE. Twelve values give six points: DOWN, four MOVEs and UP. Each loop
            // repeats its start point so the path closes.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == at.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // A fraction of 0.25 means a quarter of dest's width from its left edge. Negative
            // fractions land above or left of the shown photo.
            mView.dispatchTouchEvent(MotionEvent.obtain(0, i, action, d.left + at[i] * d.width(), d.top + at[i + 1] * d.height(), 0));
        }
        TestUtil.settle();
    }

    private void press(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        TestUtil.settle();
    }

    private Bitmap result(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return TestUtil.readPng(shadowOf(activity).getResultIntent().getStringExtra("imagepath"));
    }

    @Test
    public void loopAroundLeftHalfKeepsOnlyInside() {
        // A diamond inside the red half, spanning 0.05 to 0.45 across and 0.05 to 0.95 down. The
        // cut's centre is red and its corners, outside the diamond, are transparent.
        loop(0.25f, 0.05f, 0.45f, 0.5f, 0.25f, 0.95f, 0.05f, 0.5f, 0.25f, 0.05f, 0.25f, 0.05f);
        press(R.id.button_done);

        Bitmap cut = result(mActivity);
        assertTrue(mActivity.isFinishing());
        assertEquals(Color.RED, cut.getPixel(cut.getWidth() / 2, cut.getHeight() / 2));
        assertEquals(0, Color.alpha(cut.getPixel(2, 2)));
        assertEquals(0, Color.alpha(cut.getPixel(cut.getWidth() - 3, cut.getHeight() - 3)));
    }

    @Test
    public void loopPastTheTopEdgeCutsAlongTheLoop() {
        // a triangle whose tip is above the photo: the photo's top row crosses it at 3/8 of its width
        loop(0.25f, -0.3f, 0.35f, 0.1f, 0.45f, 0.5f, 0.25f, 0.5f, 0.05f, 0.5f, 0.15f, 0.1f, 0.25f, -0.3f, 0.25f, -0.3f);
        press(R.id.button_done);

        Bitmap cut = result(mActivity);
        // Counts fully opaque pixels in row 2 of the cut. The expected count is 3/8 of the cut's
        // width, give or take a tenth; for a 160-wide cut that is 60 ± 16.
        int opaque = 0;
        for (int x = 0; x < cut.getWidth(); x++) {
            opaque += Color.alpha(cut.getPixel(x, 2)) == 255 ? 1 : 0;
        }
        assertEquals(cut.getWidth() * 3 / 8, opaque, cut.getWidth() / 10);
    }

    @Test
    public void pasteModeShowsSaveAndDoneReturnsTheSavedCut() throws Exception {
        // Paste mode shows Save. Instead of touches, the cut listener is called directly with a
        // rectangle from 0.05 to 0.45 across and 0.1 to 0.9 down, plus an empty point list.
        open(false);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.imageButtonSave).getVisibility());
        Rect d = mView.dest;
        RectF box = new RectF(d.left + 0.05f * d.width(), d.top + 0.1f * d.height(), d.left + 0.45f * d.width(), d.top + 0.9f * d.height());
        Path path = new Path();
        path.addRect(box, Path.Direction.CW);
        mActivity.onCutActionListener(box, path, new ArrayList<Point>());
        press(R.id.button_done);

        Bitmap cut = result(mActivity);
        assertEquals(Color.RED, cut.getPixel(cut.getWidth() / 2, cut.getHeight() / 2));
    }

    @Test
    public void advancedRubsOutAStripe() {
        // A rectangle over the red half is cut, and the advanced button starts EditActivity for a
        // result.
        loop(0.05f, 0.1f, 0.45f, 0.1f, 0.45f, 0.9f, 0.05f, 0.9f, 0.05f, 0.1f, 0.05f, 0.1f);
        press(R.id.button_adavanced);
        Intent edit = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());

        // The test runs the editor itself: it rubs a vertical line down the erase view's centre in
        // 20-pixel steps, presses Done, and feeds the editor's result back to the cut screen.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        TestUtil.settle();
        EraseView erase = (EraseView) editor.findViewById(R.id.sticker);
        float x = erase.getWidth() / 2f;
        erase.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 0, 0));
        for (int y = 20; y < erase.getHeight(); y += 20) {
            erase.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        erase.dispatchTouchEvent(MotionEvent.obtain(0, 999, MotionEvent.ACTION_UP, x, erase.getHeight(), 0));
        editor.findViewById(R.id.imageButtonIcDone).performClick();
        TestUtil.settle();
        shadowOf(mActivity).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        Bitmap cut = result(mActivity);
        // The rubbed centre comes back transparent, while 1/8 of the width in is still red.
        assertEquals(0, Color.alpha(cut.getPixel(cut.getWidth() / 2, cut.getHeight() / 2)));
        assertEquals(Color.RED, cut.getPixel(cut.getWidth() / 8, cut.getHeight() / 2));
    }

    @Test
    public void loopBesideThePhotoIsTooSmall() {
        // The loop spans -0.5 to -0.1 vertically, wholly above the photo. The screen refuses it
        // with a toast and stays open.
        loop(0.3f, -0.5f, 0.6f, -0.5f, 0.6f, -0.1f, 0.3f, -0.1f, 0.3f, -0.5f, 0.3f, -0.5f);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Too small area to Cut"));
        assertTrue(!mActivity.isFinishing());
    }
}
