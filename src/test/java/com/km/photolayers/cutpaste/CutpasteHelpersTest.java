/*
 * Robolectric checks for two cut-and-paste helpers. The Sobel edge finder gets a black-left,
 * white-right picture and two traced points near the border. The effects menu loader gets two
 * drawable ids and a strip to fill.
 */
package com.km.photolayers.cutpaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Point;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import com.km.photolayers.R;
import com.km.photolayers.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CutpasteHelpersTest {

    @Test
    public void tracedPointsMoveOntoTheEdge() {
        List<Point> traced = Arrays.asList(new Point(42, 30), new Point(43, 60));
        // Points at x 42 and 43 lie 7 to 8 px left of the edge at x 50; each should come back
        // within 2 px of it, with the same count and y near where it was traced.
        List<Point> snapped = new SobelEdgeDetector().findEdgePoints(
                TestUtil.halves(100, 100, Color.BLACK, Color.WHITE), traced);
        assertEquals(2, snapped.size());
        for (Point p : snapped) {
            assertTrue("x " + p.x, Math.abs(p.x - 50) <= 2);
        }
        assertEquals(30, snapped.get(0).y, 5);
    }

    @Test
    public void loadEffectsAddsOneThumbnailEachAndReportsTheTappedOne() {
        LinearLayout strip = new LinearLayout(RuntimeEnvironment.getApplication());
        final int[] picked = {0};
        UtilUIEffectMenu.loadEffects(strip.getContext(), strip, new EffectSelectListener() {
            @Override
            public void onEffectSelect(int index) {
                picked[0] = index;
            }
        }, new int[] {R.drawable.icn_undo_normal, R.drawable.icn_redo_normal});
        // One ImageView is expected for each id passed in.
        assertEquals(2, strip.getChildCount());
        ((ImageView) strip.getChildAt(1)).performClick();
        // The listener is expected to receive the tapped thumbnail's drawable id, not its
        // position.
        assertEquals(R.drawable.icn_redo_normal, picked[0]);
    }
}
