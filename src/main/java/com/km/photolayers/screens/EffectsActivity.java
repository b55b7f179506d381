/*
 * Applies a chosen filter effect to a photo and returns the saved result to the caller. After the
 * view's first layout pass, the image named by the "imagepath" extra is loaded off the main thread
 * at screen size and shown in the EffectsView. A scrolling strip of 100x100 filter previews is
 * then built. When the strip locks an item in its centre, onEffectLockedinCenter runs that filter
 * on the full bitmap in a BackgroundTask and shows the result, and Done saves the view's result
 * bitmap through SaveTask.
 */
package com.km.photolayers.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.photolayers.ApplicationController;
import com.km.photolayers.R;
import com.km.photolayers.cutpaste.BitmapUtil;
import com.km.photolayers.cutpaste.Constant;
import com.km.photolayers.cutpaste.Constant.FILTERS;
import com.km.photolayers.filters.EffectsLoader;
import com.km.photolayers.filters.HomeFeatureLayout;
import com.km.photolayers.filters.HomeFeatureLayout.onItemLocked;
import com.km.photolayers.utils.OnImageSavedListener;
import com.km.photolayers.utils.ProcessProgressDialog;
import com.km.photolayers.utils.SaveTask;
import com.km.photolayers.view.EffectsView;

import java.util.ArrayList;

public class EffectsActivity extends Activity implements onItemLocked, OnImageSavedListener {

    /**
     * Screen size in pixels; it is the target size both for loading the photo and for the
     * full-size effect loader.
     */
    private Point point;
    private HomeFeatureLayout scrlView;
    private EffectsView view;
    private EffectsLoader mEffectsLoader;
    private int effect;
    private boolean isEffectApplied;
    private String path;
    /**
     * Photo as loaded at screen size; the full-size loader is built from it and the preview loader
     * from its thumbnail.
     */
    private Bitmap originalBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        point = getDisplaySize();
        scrlView = (HomeFeatureLayout) findViewById(R.id.scrlView);
        scrlView.setOnItemLockedListener(this);
        view = (EffectsView) findViewById(R.id.filterview);
        path = getIntent().getStringExtra("imagepath");

        // Load the picture once the view has been laid out
        view.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removed on its first call because global layout fires repeatedly; without this
                // the photo would be loaded again on every layout pass.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                new AsyncTask<Void, Void, Void>() {
                    ProcessProgressDialog dialog;

                    @Override
                    protected void onPreExecute() {
                        dialog = new ProcessProgressDialog(EffectsActivity.this);
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Runs off the main thread. onPostExecute then shows the bitmap and builds
                        // the strip, so loadFilters runs only after loading has finished.
                        originalBitmap = BitmapUtil.getBitmapFromUri(EffectsActivity.this, point.x, point.y, true, null, path);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        view.setBitmap(originalBitmap);
                        loadFilters();
                        dialog.dismissDialog();
                        super.onPostExecute(result);
                    }
                }.execute();
            }
        });

        // Obtain the shared Tracker instance.
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.setScreenName("EffectsActivity");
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
     * Whole display in pixels from the resource metrics, not the size of the view itself.
     */
    private Point getDisplaySize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    private void loadFilters() {

        // The field loader renders the chosen effect at screen size on the full bitmap. The preview
        // loader declared below only renders 100x100 previews for the strip.
        mEffectsLoader = new EffectsLoader(getApplicationContext(), 0, point.x, point.y, originalBitmap);
        // extractThumbnail scales and centre-crops to exactly 100x100, matching the size given to
        // the preview loader.
        Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(originalBitmap, 100, 100);
        ArrayList<String> mListNames = new ArrayList<String>();
        // Copies the effect names into a list for the strip's labels.
        for (int i = 0; i < Constant.effects_names1.length; i++) {
            mListNames.add(Constant.effects_names1[i]);
        }
        EffectsLoader previewLoader = new EffectsLoader(getApplicationContext(), 0, 100, 100, thumbBitmap);
        scrlView.setFeatureItems(getApplicationContext(), previewLoader, thumbBitmap, null, mListNames, point,
                Constant.filtersList);
    }

    @Override
    public void onEffectLockedinCenter(int which) {
        // which is an index into Constant.filtersList; each lock starts a new task on the
        // full-size loader.
        isEffectApplied = true;
        effect = which;
        FILTERS filter = Constant.filtersList[which];
        new BackgroundTask().execute(filter);

    }

    /**
     * Runs one filter off the main thread while a progress dialog is shown.
     */
    class BackgroundTask extends AsyncTask<FILTERS, Void, Bitmap> {
        private ProcessProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProcessProgressDialog(EffectsActivity.this);
        }

        @Override
        protected Bitmap doInBackground(FILTERS... params) {
            FILTERS choice = params[0];
            return mEffectsLoader.effectsBitmap(choice, "0");
        }

        @Override
        protected void onPostExecute(Bitmap resultBitmap) {
            // A null result leaves the current image in place; the dialog is dismissed either way.
            if (resultBitmap != null)
                view.setBitmap(resultBitmap);
            if (mProgressDialog != null) {
                mProgressDialog.dismissDialog();
            }
        }
    }

    /**
     * Cancel finishes without setResult, so the caller gets RESULT_CANCELED. Done saves the view's
     * current result and waits for onImageSaved.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_Cancel:
                finish();
                break;
            case R.id.imageView_Done:
                new SaveTask(this, view.getResultBitmap(), true).execute();
                break;
        }


    }

    @Override
    public void onImageSaved(String imagePath) {
        Intent returnIntent = new Intent();
        // Same contract as EditActivity: the saved path goes under "imagepath" with RESULT_OK.
        returnIntent.putExtra("imagepath", imagePath);
        setResult(Activity.RESULT_OK, returnIntent);

        // Show an ad if one is ready.
        if (AdMobManager.isReady(getApplication())) {
            AdMobManager.show();
        }
        finish();
    }

}
