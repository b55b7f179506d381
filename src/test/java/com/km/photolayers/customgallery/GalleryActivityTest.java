/*
 * Robolectric tests for the photo picker. Photos are written under the public DCIM and Pictures
 * folders with chosen modification times. The gallery is started, and its grid is read after the
 * looper is drained. A tapped item's path is expected back in the result. The second test walks
 * the whole start flow by hand, building each screen from the intent the previous one started and
 * feeding results back to MainActivity through its shadow.
 */
package com.km.photolayers.customgallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.km.photolayers.R;
import com.km.photolayers.TestUtil;
import com.km.photolayers.crop.CropImage;
import com.km.photolayers.screens.MainActivity;
import com.km.photolayers.screens.PhotoLayerScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    @Before
    public void setUp() {
        // Lets the gallery's background listing finish in the test thread.
        TestUtil.runTasksInPlace();
    }

    private static String photo(String folder, String name, long time) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        // Every file holds a 200x100 PNG whatever its extension; the timestamp decides its place
        // in the ordering.
        TestUtil.writePng(file, TestUtil.halves(200, 100, Color.RED, Color.BLUE)).setLastModified(time);
        return file.getPath();
    }

    private static GridView open(Activity activity) {
        // Drains posted results first so the grid is filled before it is read.
        TestUtil.settle();
        return (GridView) activity.findViewById(R.id.gridGallery);
    }

    @Test
    public void listsPhotosNewestFirstAndReturnsTheTappedOne() throws Exception {
        String old = photo(Environment.DIRECTORY_DCIM, "Camera/old.jpg", 1000000);
        String newest = photo(Environment.DIRECTORY_PICTURES, "new.png", 3000000);
        String middle = photo(Environment.DIRECTORY_DCIM, "Camera/mid.JPEG", 2000000);
        // A .txt file, though the newest, must not be listed.
        photo(Environment.DIRECTORY_PICTURES, "notes.txt", 4000000);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        GridView grid = open(activity);
        // Three images from two folders, the upper-case .JPEG included, ordered newest first by
        // modification time.
        assertEquals(3, grid.getCount());
        assertEquals(newest, grid.getItemAtPosition(0));
        assertEquals(middle, grid.getItemAtPosition(1));
        assertEquals(old, grid.getItemAtPosition(2));

        // Position 1 is mid.JPEG after sorting.
        grid.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(middle, shadowOf(activity).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void startCreationGoesThroughGalleryAndCropToTheEditor() throws Exception {
        String path = photo(Environment.DIRECTORY_DCIM, "a.png", 1000000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> buttons = new ArrayList<View>();
        // Finds the start button by its shown text; the first match is clicked.
        main.getWindow().getDecorView().findViewsWithText(buttons, "Start creation", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        ShadowActivity shadowMain = shadowOf(main);
        // The gallery is expected to be started for a result, and its intent is reused to build
        // the gallery.
        Intent toGallery = shadowMain.getNextStartedActivityForResult().intent;
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, toGallery).setup().get();
        open(gallery).performItemClick(null, 0, 0);
        // Hands the gallery's result to MainActivity as if the gallery had returned, which should
        // start the crop.
        shadowMain.receiveResult(toGallery, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        Intent toCrop = shadowMain.getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), toCrop.getComponent().getClassName());
        assertEquals(path, toCrop.getStringExtra("image-path"));
        CropImage crop = Robolectric.buildActivity(CropImage.class, toCrop).setup().get();
        // Saves the crop with its starting frame, without any dragging.
        crop.findViewById(R.id.btn_crop_save).performClick();
        TestUtil.settle();
        Intent cropped = shadowOf(crop).getResultIntent();
        shadowMain.receiveResult(toCrop, shadowOf(crop).getResultCode(), cropped);

        // The editor is started normally, not for a result.
        Intent toEditor = shadowMain.getNextStartedActivity();
        assertEquals(PhotoLayerScreen.class.getName(), toEditor.getComponent().getClassName());
        assertEquals(cropped.getStringExtra("path"), toEditor.getStringExtra("path"));
        // the frame has the screen's ratio and the photo's full height of 100
        android.util.DisplayMetrics screen = main.getResources().getDisplayMetrics();
        // Expected width is the photo's height of 100 times the screen's width over height in
        // integer maths; for a 320x480 screen, 32000 / 480 = 66.
        assertEquals(100 * screen.widthPixels / screen.heightPixels, TestUtil.readPng(cropped.getStringExtra("path")).getWidth());
    }
}
