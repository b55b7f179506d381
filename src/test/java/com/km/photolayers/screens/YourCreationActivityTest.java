/*
 * Robolectric tests of the creations grid and the screen that shows one creation. setUp empties
 * Constant.IMAGES and writes red "old.png" and blue "new.PNG" with set modification times, plus
 * PNG data under the name "notes.txt". The grid is expected to list only the two ".png" names in
 * either case, newest first, each titled with its time in the "MMM dd hh:mm aaa" pattern. open
 * taps the first cell and builds the ImageDisplayScreen that the tap asked for. The tests cover
 * ordering, thumbnails, cache release, the empty folder, opening, deleting and sharing.
 */
package com.km.photolayers.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.km.photolayers.R;
import com.km.photolayers.TestUtil;
import com.km.photolayers.cutpaste.Constant;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class YourCreationActivityTest {

    /**
     * Millisecond times set as last-modified. NEW is larger, so new.PNG is expected first.
     */
    private static final long OLD = 1500000000000L;
    private static final long NEW = 1600000000000L;
    private File mOld;
    private File mNew;

    @Before
    public void setUp() throws Exception {
        TestUtil.runTasksInPlace();
        File dir = new File(Constant.IMAGES);
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        mOld = png(dir, "old.png", Color.RED, OLD);
        mNew = png(dir, "new.PNG", Color.BLUE, NEW);
        // Holds PNG data but has a .txt name, so only a filter by name can leave it out.
        png(dir, "notes.txt", Color.GREEN, NEW);
    }

    private static File png(File dir, String name, int colour, long time) throws Exception {
        File file = TestUtil.writePng(new File(dir, name), TestUtil.halves(40, 40, colour, colour));
        file.setLastModified(time);
        return file;
    }

    /** Gives the centre pixel that the image shows, waiting up to 5 s for the loader to show the expected one. */
    private static int shown(ImageView image, int expected) throws InterruptedException {
        int pixel = 0;
        // Up to 500 rounds of a 10 ms sleep plus settle, stopping early once the centre pixel
        // matches. The last pixel seen is returned, so a failing assertion shows it.
        for (int i = 0; i < 500 && pixel != expected; i++) {
            Thread.sleep(10);
            TestUtil.settle();
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
        return pixel;
    }

    private static String title(GridView grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString();
    }

    private static String date(long time) {
        // Builds the same text the cells are expected to show, in the default locale and time
        // zone.
        return new SimpleDateFormat("MMM dd hh:mm aaa").format(new Date(time));
    }

    /** Taps the first cell of the grid and starts the screen that the tap asked for. */
    private static ImageDisplayScreen open(YourCreationActivity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // Clicks cell 0 with position 0 and id 0, then builds the started screen from the intent.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDisplayScreen.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ImageDisplayScreen.class, intent).setup().get();
    }

    @Test
    public void listsPngsNewestFirstWithDatesAndThumbnailsFreedOnClose() throws Exception {
        ActivityController<YourCreationActivity> controller = Robolectric.buildActivity(YourCreationActivity.class).setup();
        YourCreationActivity activity = controller.get();
        TestUtil.settle();
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // Two cells, because notes.txt is not listed.
        assertEquals(2, grid.getChildCount());
        assertEquals(date(NEW), title(grid, 0));
        assertEquals(date(OLD), title(grid, 1));
        assertEquals(Color.BLUE, shown((ImageView) grid.getChildAt(0).findViewById(R.id.image), Color.BLUE));
        assertEquals(Color.RED, shown((ImageView) grid.getChildAt(1).findViewById(R.id.image), Color.RED));
        MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        assertFalse(MemoryCacheUtils.findCacheKeysForImageUri("file://" + mOld.getPath(), cache).isEmpty());
        controller.destroy();
        assertTrue(MemoryCacheUtils.findCacheKeysForImageUri("file://" + mOld.getPath(), cache).isEmpty());
    }

    @Test
    public void emptyFolderHidesGridAndWarnsUntilACreationIsSaved() throws Exception {
        // Only notes.txt is left, so the grid is hidden and the warning shown. After a PNG is
        // saved, pause and resume reload the list.
        mOld.delete();
        mNew.delete();
        ActivityController<YourCreationActivity> controller = Robolectric.buildActivity(YourCreationActivity.class).setup();
        YourCreationActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.gridView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textWarn).getVisibility());

        png(new File(Constant.IMAGES), "saved.png", Color.RED, NEW);
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gridView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textWarn).getVisibility());
    }

    @Test
    public void tapOpensTheCreation() throws Exception {
        ImageDisplayScreen display = open(Robolectric.buildActivity(YourCreationActivity.class).setup().get());
        assertEquals(mNew.getAbsolutePath(), display.getIntent().getStringExtra("imgPath"));
        assertEquals(Color.BLUE, shown((ImageView) display.findViewById(R.id.imageview_showimage), Color.BLUE));
    }

    @Test
    public void deleteAfterYesRemovesFileAndCell() {
        ActivityController<YourCreationActivity> grid = Robolectric.buildActivity(YourCreationActivity.class).setup();
        ImageDisplayScreen display = open(grid.get());
        // The grid is paused and stopped, as it would be while covered by the display screen.
        grid.pause().stop();
        display.findViewById(R.id.btn_delete).performClick();
        // The negative button keeps the file. The positive one deletes it and finishes the display
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(mNew.exists());
        display.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.settle();
        assertFalse(mNew.exists());
        assertTrue(display.isFinishing());
        // Back on the grid, only the old creation's cell remains.
        grid.restart().resume();
        TestUtil.settle();
        GridView view = (GridView) grid.get().findViewById(R.id.gridView);
        assertEquals(1, view.getChildCount());
        assertEquals(date(OLD), title(view, 0));
    }

    @Test
    public void shareOffersChooserWithThePng() {
        ImageDisplayScreen display = open(Robolectric.buildActivity(YourCreationActivity.class).setup().get());
        display.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(display).getNextStartedActivity();
        // Share opens a chooser wrapping an ACTION_SEND of type image/png, whose stream is the
        // file URI of the tapped, newest creation.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(mNew), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
