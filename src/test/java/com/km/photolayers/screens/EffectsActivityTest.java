/*
 * Robolectric tests of the filter screen. setUp writes a 200x150 photo into Constant.TEMP with a
 * reddish left half (200,60,60) and a bluish right half (60,120,220), opens EffectsActivity
 * through the "imagepath" extra and keeps the scrolling strip. One test checks the strip's 68
 * thumbnails, applies Sepia, and checks both the preview and the saved PNG. The other swipes the
 * strip left and expects the preview to move to Sepia. "Brown" means red beats green by more than
 * 10 and green beats blue by more than 10, which neither source colour meets.
 */
package com.km.photolayers.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.km.photolayers.R;
import com.km.photolayers.TestUtil;
import com.km.photolayers.cutpaste.Constant;
import com.km.photolayers.cutpaste.Constant.FILTERS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EffectsActivityTest {

    private EffectsActivity mActivity;
    private ViewGroup mStrip;

    @Before
    public void setUp() throws Exception {
        TestUtil.runTasksInPlace();
        File photo = TestUtil.writePng(new File(Constant.TEMP, "photo.png"),
                TestUtil.halves(200, 150, Color.rgb(200, 60, 60), Color.rgb(60, 120, 220)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EffectsActivity.class)
                .putExtra("imagepath", photo.getPath());
        mActivity = Robolectric.buildActivity(EffectsActivity.class, intent).setup().get();
        TestUtil.settle();
        mStrip = mActivity.findViewById(R.id.scrlView);
    }

    @Test
    public void sepiaThenDoneReturnsSepiaPng() {
        // The strip's first child holds the items. Each item must show the name at the same index
        // of Constant.effects_names1 and have its progress bar gone, meaning every thumbnail has
        // been built.
        ViewGroup items = (ViewGroup) mStrip.getChildAt(0);
        assertEquals(68, items.getChildCount());
        for (int i = 0; i < 68; i++) {
            View item = items.getChildAt(i);
            assertEquals(Constant.effects_names1[i], ((TextView) item.findViewById(R.id.textView_cat_name)).getText().toString());
            assertEquals(View.GONE, item.findViewById(R.id.progressBar1).getVisibility());
        }
        // The Sepia button is found by its FILTERS tag, and its own thumbnail must already be
        // brown at (10, 50).
        ImageButton sepia = mStrip.findViewWithTag(FILTERS.Sepia);
        assertBrown(((BitmapDrawable) sepia.getDrawable()).getBitmap(), 10, 50);

        sepia.performClick();
        TestUtil.settle();
        assertShownBrown();

        // Done writes a PNG whose path comes back under "imagepath". Both halves must come out
        // brown, and the screen must be finishing.
        mActivity.findViewById(R.id.imageView_Done).performClick();
        TestUtil.settle();
        String path = shadowOf(mActivity).getResultIntent().getStringExtra("imagepath");
        assertTrue(path.endsWith(".png"));
        Bitmap saved = TestUtil.readPng(path);
        assertBrown(saved, saved.getWidth() / 4, saved.getHeight() / 2);
        assertBrown(saved, saved.getWidth() * 3 / 4, saved.getHeight() / 2);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void flingToTheLeftMovesToNextFilter() throws Exception {
        // the strip reports a fling only 2 s after the last one, counted from its creation
        Thread.sleep(2100);
        // Events use uptimeMillis so the strip's two-second gap is measured against real time. The
        // swipe goes DOWN at x 250, then MOVE to 210, 170, 130 and 90 every 10 ms, then UP at 90
        // after 50 ms: 160 px in 50 ms to the left.
        long t = SystemClock.uptimeMillis();
        int y = mStrip.getHeight() / 2;
        mStrip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
        for (int i = 1; i <= 4; i++) {
            mStrip.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 250 - i * 40, y, 0));
        }
        mStrip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 90, y, 0));
        TestUtil.settle();
        // the next item after Original is Sepia
        assertShownBrown();
    }

    private void assertShownBrown() {
        // Draws the preview view into a bitmap of its own size and samples its quarter and
        // three-quarter points on the middle row.
        View view = mActivity.findViewById(R.id.filterview);
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        assertBrown(shot, shot.getWidth() / 4, shot.getHeight() / 2);
        assertBrown(shot, shot.getWidth() * 3 / 4, shot.getHeight() / 2);
    }

    private static void assertBrown(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        // The pixel in hex is the failure message, so a failing run shows the colour it found.
        assertTrue(Integer.toHexString(c), Color.red(c) > Color.green(c) + 10 && Color.green(c) > Color.blue(c) + 10);
    }
}
