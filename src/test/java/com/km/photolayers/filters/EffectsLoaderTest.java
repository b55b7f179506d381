/*
 * Robolectric checks on the filters. Each filter in Constant.filtersList must keep the photo's
 * size, leave it unchanged only for Original, and give a result different from every other
 * filter's. Invert and Gray are also checked pixel by pixel. setUp builds a 40x30 gradient photo
 * and hands it to one EffectsLoader shared by both tests.
 */
package com.km.photolayers.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.km.photolayers.cutpaste.Constant;
import com.km.photolayers.cutpaste.Constant.FILTERS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EffectsLoaderTest {

    private Bitmap mPhoto;
    private EffectsLoader mLoader;

    @Before
    public void setUp() {
        // colours changing unevenly in both directions, so blur and sharpen change them too
        mPhoto = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                // Red and green rise with x and y and blue mixes both; for example (10, 5) gives
                // rgb(60, 40, 94).
                mPhoto.setPixel(x, y, Color.rgb(x * 6, y * 8, x * y * 7 % 256));
            }
        }
        // 40x30 fitted into 40x60 stays 40x30
        mLoader = new EffectsLoader(RuntimeEnvironment.getApplication(), 0, 40, 60, mPhoto);
    }

    @Test
    public void everyFilterFitsAndLooksOwnWay() {
        List<Bitmap> seen = new ArrayList<Bitmap>();
        for (FILTERS filter : Constant.filtersList) {
            Bitmap result = mLoader.effectsBitmap(filter, "");
            assertEquals(filter.name(), 40, result.getWidth());
            assertEquals(filter.name(), 30, result.getHeight());
            // sameAs compares size, config and pixels, so only Original may equal the input.
            assertEquals(filter.name(), filter == FILTERS.Original, result.sameAs(mPhoto));
            for (Bitmap other : seen) {
                // Each result is compared with all earlier ones, so no two filters may agree.
                assertFalse(filter.name(), result.sameAs(other));
            }
            seen.add(result);
        }
    }

    @Test
    public void invertGivesNegativeAndGrayEqualChannels() {
        Bitmap invert = mLoader.effectsBitmap(FILTERS.Invert, "");
        Bitmap gray = mLoader.effectsBitmap(FILTERS.Gray, "");
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                // XOR with 0xFFFFFF flips the three colour channels and keeps alpha: rgb(60, 40,
                // 94) becomes rgb(195, 215, 161).
                assertEquals(mPhoto.getPixel(x, y) ^ 0xFFFFFF, invert.getPixel(x, y));
                int c = gray.getPixel(x, y);
                assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
            }
        }
    }
}
