/*
 * Robolectric tests of the home screen MainActivity and of Start. They launch the app from its
 * launcher intent and write a screenshot to target/home-screen.png. They check the routing of each
 * home action: creating goes to the gallery, viewing creations goes to Start or the creations list
 * depending on the images folder, and ads open a store or web page. They also check the "Photo not
 * selected" toast after a cancelled pick, and that destroying the home screen removes
 * Constant.TEMP.
 */
package com.km.photolayers.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.km.photolayers.ApplicationController;
import com.km.photolayers.R;
import com.km.photolayers.TestUtil;
import com.km.photolayers.customgallery.GalleryActivity;
import com.km.photolayers.cutpaste.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as its launcher does and saves what the home screen shows (README). */
    @Test
    public void homeScreenStartsFromTheLauncher() throws Exception {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        // The intent the package manager gives for the app's own package, as a launcher would send
        // it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        // setup() has already laid the window out, so the decor view has a size to draw into the
        // bitmap.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        TestUtil.writePng(new File("target/home-screen.png"), screen);
        assertEquals("About Ads", ((android.widget.TextView) activity.findViewById(R.id.bottom_label)).getText().toString());
        // Counts every Button anywhere under the content view; the home screen must have eight.
        assertEquals(8, countButtons((ViewGroup) activity.findViewById(android.R.id.content)));
    }

    /**
     * Recursive count: a Button adds 1, any other ViewGroup adds its own count, and other views
     * add 0. A layout with two Buttons and a nested frame holding one Button gives 3.
     */
    private int countButtons(ViewGroup group) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            count += child instanceof Button ? 1 : child instanceof ViewGroup ? countButtons((ViewGroup) child) : 0;
        }
        return count;
    }

    @Test
    public void startCreationOpensTheGallery() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Handlers are called directly with a null view, as a click would call them.
        activity.onStartCreation(null);
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void viewCreationsOpensTheListOnlyWhenTheFolderExists() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test expects Constant.IMAGES to be absent at first, so the first call goes to Start.
        // After mkdirs the same call opens YourCreationActivity.
        activity.onViewCreations(null);
        assertEquals(Start.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        new File(Constant.IMAGES).mkdirs();
        activity.onViewCreations(null);
        assertEquals(YourCreationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void crossPromotionAndAboutAdsOpenTheirPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens a market link for another package. Its referrer carries an encoded utm_campaign
        // naming this app's package.
        activity.onAd3(null);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id=com.km.photo.mixer&referrer="));
        assertTrue(store.getDataString().endsWith("utm_campaign%3Dcom.km.photolayers"));
        // The bottom label opens a web page through a plain view intent.
        activity.findViewById(R.id.bottom_label).performClick();
        assertEquals("http://www.publisher.example/adcross.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void cancelledGalleryOrCropShowsPhotoNotSelected() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Answering the gallery with a "path" makes the home screen start the crop with that path
        // under "image-path". Cancelling the crop then shows the toast.
        home.onStartCreation(null);
        Intent gallery = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("path", "/sdcard/a.jpg"));
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("/sdcard/a.jpg", crop.getStringExtra("image-path"));
        shadowOf(home).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertEquals("Photo not selected", ShadowToast.getTextOfLatestToast());
        // Clears the toast record so the Start check cannot pass on the home screen's earlier
        // toast.
        ShadowToast.reset();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        start.onStartCreation(null);
        // On Start the gallery itself is cancelled, and the same toast is expected.
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Photo not selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheHomeScreenClearsTheTempFolder() throws Exception {
        // The file sits in a subfolder, so the temp root can only disappear if deletion reaches
        // nested contents.
        File temp = new File(Constant.TEMP, "sub");
        temp.mkdirs();
        new File(temp, "temp_1.png").createNewFile();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertTrue(!new File(Constant.TEMP).exists());
    }
}
