/*
 * Shows the saved PNG creations from the images folder as a grid, newest first, each labelled with
 * its modification time. onResume reads the folder again every time the screen comes to the front,
 * then either fills or refreshes the one adapter or shows a warning when there are no images.
 * Tapping a cell opens ImageDisplayScreen with that image's absolute path. A ready ad is shown on
 * creation and on back, and the adapter is asked to free its memory when the activity is
 * destroyed.
 */
package com.km.photolayers.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.photolayers.ApplicationController;
import com.km.photolayers.R;
import com.km.photolayers.adapter.GridViewAdapter;
import com.km.photolayers.bean.ImageItem;
import com.km.photolayers.cutpaste.Constant;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class YourCreationActivity extends Activity {

    private static final String TAG = "KM";
    private GridViewAdapter customGridAdapter;
    /**
     * Replaced with a new list on every getData call; the click listener reads this field at click
     * time, so positions map to the list the adapter was last given.
     */
    private ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();

    /**
     * Month, day and 12-hour time with an AM/PM marker, such as "Mar 05 02:30 PM"; there is no
     * year, so images from different years can get the same label.
     */
    @SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd hh:mm aaa");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layoutgrid);
        
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.setScreenName("YourCreationActivity");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        if (AdMobManager.isReady(getApplication())) {
        	AdMobManager.show();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // When an ad is ready, back shows it, closes the screen and consumes the key; otherwise
        // normal back handling runs.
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
    
    private void getData() {
        // Starts from an empty list, so a missing folder or one with no PNG files leaves zero
        // items and onResume shows the warning.
        imageItems = new ArrayList<ImageItem>();
        String filePath = Constant.IMAGES;

        File photo = new File(filePath);
        if (photo.exists()) {
            File[] files = photo.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // The name is lower-cased before the check, so "A.PNG" is accepted as well as
                    // "a.png".
                    return name.toLowerCase().endsWith(".png");
                }
            });

            // newest first
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    // Compares f2 to f1 to sort in descending order: if f1 was modified at 2000
                    // and f2 at 1000, the result is negative and f1 comes first.
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });

            Long modified;
            for (File file : files) {

                modified = file.lastModified();

                String datestr = sdf.format(new Date(modified));
                imageItems.add(new ImageItem(datestr, file.getAbsolutePath()));
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Reading the folder on each resume means images saved while another screen was open show
        // up on return.
        getData();
        GridView gridView = (GridView) findViewById(R.id.gridView);
        final TextView warn = (TextView) findViewById(R.id.textWarn);
        if (imageItems.size() > 0) {
            warn.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            // The adapter and click listener are created only the first time items exist; later
            // resumes pass the new list to the same adapter through updateItems.
            if (customGridAdapter == null) {
                Log.e(TAG, "new adapter:" + imageItems.size() + " items");
                customGridAdapter = new GridViewAdapter(this, R.layout.row_grid, imageItems);
                gridView.setAdapter(customGridAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        Intent intent = new Intent(YourCreationActivity.this, ImageDisplayScreen.class);
                        // Looks up the path through the field, not a captured list, so after an
                        // update it uses the newest list.
                        intent.putExtra("imgPath", imageItems.get(position).getImagePath());
                        startActivity(intent);
                    }
                });
            }
            else {
                Log.e(TAG, "update adapter:" + imageItems.size() + " items");
                customGridAdapter.updateItems(imageItems);
            }
        }
        else {
            // When every image is gone, the grid is hidden but the adapter is kept, and it is
            // updated the next time images appear.
            gridView.setVisibility(View.GONE);
            warn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        if (customGridAdapter != null) {
            // The adapter is null if no images were ever found, so the check keeps cleanMemory
            // from running without one.
            customGridAdapter.cleanMemory();
        }
        super.onDestroy();
    }
}
