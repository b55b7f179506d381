/*
 * Runs the home screen that starts the photo-editing flow: pick a photo, crop it, then edit it.
 * onStartCreation opens the gallery for a result, and onActivityResult uses the request code to
 * tell the two stages apart. A gallery path goes to the cropper with the screen size, and a
 * cropped path goes to PhotoLayerScreen. The activity also sets up ads and analytics, opens saved
 * creations or the start screen depending on whether the images folder exists, and sends the onAdN
 * buttons to store listings. Its temporary folder is removed when it is destroyed.
 */
package com.km.photolayers.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.photolayers.ApplicationController;
import com.km.photolayers.R;
import com.km.photolayers.crop.CropImage;
import com.km.photolayers.customgallery.GalleryActivity;
import com.km.photolayers.cutpaste.Constant;
import com.km.photolayers.utils.FileUtils;

import java.io.File;

public class MainActivity extends Activity {

    long startAdTime = 0;
    private static final int REQUEST_CROP_IMAGE = 101;
    private static final int REQUEST_IMAGE_GALLERY = 100;
    /**
     * Display height in pixels, rewritten on each onCreate; being public static, other classes can
     * read it without a reference to this activity, but it holds 0 until the first onCreate runs.
     */
    public static int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_main);

        // Reads the current display metrics, so after a rotation the new onCreate stores the
        // height of the new orientation.
        height = getResources().getDisplayMetrics().heightPixels;

        startAdTime = System.currentTimeMillis();
        // Sets up the ad manager once from the home screen; Start and YourCreationActivity only
        // query isReady and show, so they rely on this running first.
        AdMobManager.initialize(getApplication());

        Tracker t = ((ApplicationController) getApplication()).getTracker();
        // The screen name is kept on the shared tracker and applies to later hits until another
        // screen sets its own, as the onAdN handlers do.
        t.setScreenName("MainActivity");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        TextView adChoiceText = (TextView) findViewById(R.id.bottom_label);
        SpannableString content = new SpannableString("About Ads");
        // The span runs from 0 to the full length, so the whole label is underlined and looks like
        // a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        adChoiceText.setText(content);
        adChoiceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.publisher.example/adcross.html"));
                // NEW_TASK lets the browser open in its own task instead of being stacked on top
                // of this app.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
            }
        });
    }

    /**
     * Has the public void (View) signature Android needs for a click handler named in a layout;
     * the gallery reply comes back to onActivityResult under REQUEST_IMAGE_GALLERY.
     */
    public void onStartCreation(View v) {
        Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
        startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
    }

    public void onViewCreations(View v) {
        String filePath = Constant.IMAGES;
        Log.v("MainActivity", "filePath :" + filePath);
        File photo = new File(filePath);
        // Only checks that the folder exists, not that it holds images; YourCreationActivity shows
        // its own warning when the folder has no PNG files.
        if (photo.exists()) {
            Intent intentview = new Intent(this, YourCreationActivity.class);
            startActivity(intentview);
        } else {
            Intent intentview = new Intent(this, Start.class);
            startActivity(intentview);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled pick or crop usually returns no data or a result other than RESULT_OK, and
        // both stages end here with the same toast, so neither switch branch has to check for null
        // data.
        if ((data == null) || (resultCode != RESULT_OK)) {
            // no image was selected or cropped
            Toast.makeText(this, "Photo not selected", Toast.LENGTH_LONG).show();
        } else {
            switch (requestCode) {
            case REQUEST_IMAGE_GALLERY:
                // Both the gallery and the cropper return their image under the same "path" extra,
                // so only requestCode shows which stage finished.
                String path = data.getStringExtra("path");
                if (path != null) {
                    Intent intentCrop = new Intent().setClass(MainActivity.this, CropImage.class);
                    intentCrop.putExtra("image-path", path);
                    // The crop target is the full screen size; on a 1080×1920 portrait display the
                    // cropper gets CropX=1080 and CropY=1920.
                    intentCrop.putExtra("CropX", getScreenSize().x);
                    intentCrop.putExtra("CropY", getScreenSize().y);
                    // Uses its own request code so the cropped result comes back to the
                    // REQUEST_CROP_IMAGE branch below and is not treated as a second gallery pick.
                    startActivityForResult(intentCrop, REQUEST_CROP_IMAGE);
                } else {
                    Toast.makeText(this, "Selected photo does not exist", Toast.LENGTH_LONG).show();
                }

                break;
            case REQUEST_CROP_IMAGE:
                String cropimagePath = data.getStringExtra("path");
                if (cropimagePath != null) {
                    // Unlike Start, this activity does not finish here, so pressing back in the
                    // editor returns to the home screen.
                    Intent intent = new Intent(this, PhotoLayerScreen.class);
                    intent.putExtra("path", cropimagePath);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Selected photo does not exist", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the metrics again on each call, so it reflects the current orientation; the result
     * branch above calls it twice, once per axis.
     */
    public Point getScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    protected void onDestroy() {
        // Removes the temporary folder while the activity is being destroyed and before the
        // superclass runs its own teardown.
        FileUtils.deleteFolder(Constant.TEMP);
        super.onDestroy();
    }

    public void onAd1(View v) {
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        // Each promotion button records an event whose action and label name its slot (App1 to
        // App6), so taps can be counted per slot.
        t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App1")
                .setLabel("App1").build());
        // Switches the tracker's screen name away from MainActivity, and it stays that way for
        // later hits until another screen sets its name again.
        t.setScreenName("CrossPromote");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        // Opens the store listing through a market URI; the referrer's inner parameters are
        // percent-encoded so they reach the store as one referrer value, and the campaign is this
        // app's own package name.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.km.cutpaste.util" + "&referrer=" + "utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D" + getApplicationContext().getPackageName()));
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }
    
    public void onAd2(View v) {
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App2")
                .setLabel("App2").build());
        t.setScreenName("CrossPromote");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.km.waterfallframes" + "&referrer=" + "utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D" + getApplicationContext().getPackageName()));
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }
    
    public void onAd3(View v) {
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App3")
                .setLabel("App3").build());
        t.setScreenName("CrossPromote");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.km.photo.mixer" + "&referrer=" + "utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D" + getApplicationContext().getPackageName()));
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }
    
    public void onAd4(View v) {
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App4")
                .setLabel("App4").build());
        t.setScreenName("CrossPromote");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.km.photogridbuilder" + "&referrer=" + "utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D" + getApplicationContext().getPackageName()));
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }
    
    public void onAd5(View v) {
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App5")
                .setLabel("App5").build());
        t.setScreenName("CrossPromote");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.km.facemakeup" + "&referrer=" + "utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D" + getApplicationContext().getPackageName()));
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }
    
    public void onAd6(View v) {
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.send(new HitBuilders.EventBuilder().setCategory("CrossPromotion").setAction("App6")
                .setLabel("App6").build());
        t.setScreenName("CrossPromote");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.km.picturequotes" + "&referrer=" + "utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3D" + getApplicationContext().getPackageName()));
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }
}
