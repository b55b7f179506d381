/*
 * Serves as the entry screen used when no saved creations folder exists, and runs the same
 * pick-then-crop-then-edit flow as MainActivity. It shows a ready ad on creation and again when
 * the user presses back. onStartCreation opens the gallery, and onActivityResult sends a picked
 * photo to the cropper and a cropped photo to PhotoLayerScreen. After that, this screen closes
 * itself so it leaves the back stack.
 */
package com.km.photolayers.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.photolayers.ApplicationController;
import com.km.photolayers.R;
import com.km.photolayers.crop.CropImage;
import com.km.photolayers.customgallery.GalleryActivity;

public class Start extends Activity {

    private static final int REQUEST_CROP_IMAGE = 101;
    private static final int REQUEST_IMAGE_GALLERY = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);

        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.setScreenName("Start");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        // Shows an ad only if one is already loaded; if none is ready, the screen opens with no
        // ad.
        if (AdMobManager.isReady(getApplication())) {
        	AdMobManager.show();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is taken over only when an ad is ready: the ad is shown, the activity finishes and
        // true is returned so the normal back handling does not also run. In every other case the
        // key goes to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && AdMobManager.isReady(getApplication())) {
        	AdMobManager.show();
            finish();
            ret = true;
        }
        else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    public void onStartCreation(View v) {
        Intent intent = new Intent(Start.this, GalleryActivity.class);
        startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled pick or crop ends here and shows the same message for both stages.
        if ((data == null) || (resultCode != RESULT_OK)) {
            // no image was selected or cropped
            Toast.makeText(this, "Photo not selected", Toast.LENGTH_LONG).show();
        } else {
            switch (requestCode) {
            case REQUEST_IMAGE_GALLERY:
                String path = data.getStringExtra("path");
                if (path != null) {
                    Intent intentCrop = new Intent().setClass(Start.this, CropImage.class);
                    intentCrop.putExtra("image-path", path);
                    // The cropper gets the display width and height in pixels as its target size.
                    intentCrop.putExtra("CropX", getScreenSize().x);
                    intentCrop.putExtra("CropY", getScreenSize().y);
                    startActivityForResult(intentCrop, REQUEST_CROP_IMAGE);
                } else {
                    Toast.makeText(this, "Selected photo does not exist", Toast.LENGTH_LONG).show();
                }

                break;
            case REQUEST_CROP_IMAGE:
                String cropimagePath = data.getStringExtra("path");
                if (cropimagePath != null) {
                    Intent intent = new Intent(this, PhotoLayerScreen.class);
                    intent.putExtra("path", cropimagePath);
                    startActivity(intent);
                    // Finishing after starting the editor removes this screen from the back stack,
                    // so pressing back in the editor does not return here.
                    finish();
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

    public Point getScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
