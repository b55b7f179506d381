/*
 * Shows one saved image full screen and lets the user delete or share it. The file path comes from
 * the "imgPath" extra and is loaded through Universal Image Loader. onDelete removes the file
 * after a confirmation, and onShare hands it to another app. The loader's memory cache is cleared
 * when the screen is destroyed.
 */
package com.km.photolayers.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.photolayers.ApplicationController;
import com.km.photolayers.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class ImageDisplayScreen extends Activity {

    private static final String TAG = "KM";
    private ImageLoader imgLoader;
    private ImageView imageView;
    String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_display_screen);

        imgLoader = ImageLoader.getInstance();
        DisplayImageOptions options;
        // A loader drawable shows while decoding, and the gallery icon replaces it when loading
        // fails or the URI is empty.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loader)
                .showImageOnFail(android.R.drawable.ic_menu_gallery)
                .showImageForEmptyUri(android.R.drawable.ic_menu_gallery);


        options = builder.build();
        imageView = (ImageView) findViewById(R.id.imageview_showimage);
        imagePath = getIntent().getStringExtra("imgPath");
        // The loader takes a URI, so the plain file path is prefixed with the file scheme.
        imgLoader.displayImage("file://" + imagePath, imageView, options);

        // Obtain the shared Tracker instance.
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.setScreenName("ImageDisplayScreen");
        t.send(new HitBuilders.AppViewBuilder().build());

        // Show an ad if one is ready.
        if (AdMobManager.isReady(getApplication())) {
            AdMobManager.show();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (AdMobManager.isReady(getApplication()))) {
            AdMobManager.show();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks for confirmation first. On Yes the file is deleted and the screen closes whether or not
     * deletion succeeded, with a toast only on success; No just closes the dialog.
     */
    public void onDelete(View v) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Delete File ?")
                .setMessage("Are you sure you want to delete Your Creation?. You will lose it permanently.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File(imagePath);
                        boolean deleted = file.delete();
                        if (deleted) {
                            Toast.makeText(ImageDisplayScreen.this, "Creation deleted.", Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();

    }

    /**
     * Sends the file as a PNG stream through an app chooser; any exception while building or
     * starting the share is only logged.
     */
    public void onShare(View v) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            startActivity(Intent.createChooser(share, "My Photo"));
        } catch (Exception e) {
            Log.v(TAG, "Error sharing photo");
        }
    }

    @Override
    protected void onDestroy() {
        if (imgLoader != null) {
            // Frees the decoded bitmaps that the shared loader keeps cached in memory once this
            // screen is gone.
            imgLoader.clearMemoryCache();
        }
        super.onDestroy();
    }
}
