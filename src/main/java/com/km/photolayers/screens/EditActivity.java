/*
 * Lets the user erase parts of a cut-out photo and returns the edited result to the caller.
 * onCreate decodes the image named by the "editimagepath" extra into mBmp. The EraseView calls
 * back onViewInflated once it is ready, and the bitmap is handed to it there. Undo, redo,
 * brush-size and toggle controls switch icon highlights, the brush seek bar and the view's zoom
 * mode. The done button runs SaveTask on the erased bitmap, and onImageSaved sends the saved path
 * back with RESULT_OK before finishing.
 */
package com.km.photolayers.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.km.photolayers.ApplicationController;
import com.km.photolayers.R;
import com.km.photolayers.cutpaste.EraseView;
import com.km.photolayers.cutpaste.OnViewLoadListener;
import com.km.photolayers.utils.OnImageSavedListener;
import com.km.photolayers.utils.SaveTask;

public class EditActivity extends Activity implements OnViewLoadListener, OnClickListener, OnImageSavedListener {

    /**
     * Decoded source image, possibly downsampled; null when decoding failed, when no path was
     * given, or after it has been recycled.
     */
    Bitmap mBmp;
    SeekBar seekBarBrushSize;
    LinearLayout mLayoutTools, mLayoutSeekBar;
    ImageView mImageViewRedo, mImageViewUndo, mImageViewBrushSize, mImageViewDelete1, mImageViewZoom1;
    RelativeLayout mLayoutPaste;
    private EraseView mView;
    private RelativeLayout relativeLayoutActivityStickerInfo;
    public ProgressDialog pd;
    /**
     * Path the image was read from; set only when the intent supplied one.
     */
    protected String currentImageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_advanced);

        mView = (EraseView) findViewById(R.id.sticker);
        // Registers this activity so the view calls onViewInflated when it is ready, which is
        // where mBmp gets handed over.
        mView.setLoadListener(this);

        seekBarBrushSize = (SeekBar) findViewById(R.id.seekBarBrushSize);
        relativeLayoutActivityStickerInfo = (RelativeLayout) findViewById(R.id.relativeLayoutActivityStickerInfo);
        mImageViewBrushSize = (ImageView) findViewById(R.id.imageView_Brush);
        mImageViewRedo = (ImageView) findViewById(R.id.imageView_Redo);
        mImageViewUndo = (ImageView) findViewById(R.id.imageView_Undo);
        mLayoutSeekBar = (LinearLayout) findViewById(R.id.layout_seekbar);
        mLayoutTools = (LinearLayout) findViewById(R.id.linearLayout_tools);


        Intent intent = getIntent();
        if (intent != null && intent.getStringExtra("editimagepath") != null) {
            String value = intent.getStringExtra("editimagepath");

            mBmp = getBitmapFromPath(value);
            currentImageUrl = value;
        } else {
            Toast.makeText(this, "No Cut Photo to Edit. Please select a Cut Photo.", Toast.LENGTH_LONG).show();
            // finish() does not leave onCreate, so the setup below still runs with mBmp left null.
            this.finish();
        }

        // Starts the bar in the middle of its 0 to 100 range; each later change calls
        // updateStrokeWidth with the new value.
        seekBarBrushSize.setProgress(50);
        seekBarBrushSize.setMax(100);
        seekBarBrushSize.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Keep the brush at least 5 pixels wide
                if (progress < 6) {
                    // Progress 0 through 5 all give width 5, while 6 and up pass through
                    // unchanged, so progress 40 gives width 40.
                    mView.updateStrokeWidth(5);
                } else
                    mView.updateStrokeWidth(progress);
            }
        });

		pd = new ProgressDialog(this);
		pd.setTitle("Please Wait!");
		pd.setCancelable(false);
		pd.setMessage("Applying effect!");

        // Obtain the shared Tracker instance.
        Tracker t = ((ApplicationController) getApplication()).getTracker();
        t.setScreenName("EditActivity");
        t.send(new HitBuilders.AppViewBuilder().build());

        // Show an ad if one is ready.
        if (AdMobManager.isReady(getApplication())) {
            AdMobManager.show();
        }
    }

    // Method called for back button pressed.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back takes the show-ad-then-finish path only when an ad is ready; otherwise the default
        // back handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (AdMobManager.isReady(getApplication()))) {
            AdMobManager.show();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, only reads the size into options,
     * and the second decodes the pixels. When either side is 1200 or more, the image is decoded at
     * half width and height, so 1600x1200 becomes 800x600 while 1199x1000 stays full size. An
     * unreadable path gives null.
     */
    public Bitmap getBitmapFromPath(String path) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        if (options.outWidth >= 1200 || options.outHeight >= 1200) {
            options.inSampleSize = 2;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);


    }


    /**
     * Returns the display size in pixels, using Display.getSize where it exists and falling back
     * to getWidth and getHeight when an older platform throws NoSuchMethodError.
     */
    @Deprecated
    @SuppressLint("NewApi")
    private static final Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (java.lang.NoSuchMethodError ignore) { // Older device
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    /**
     * Undo and redo highlight their own icon and reset the others. They hide the brush bar while
     * keeping its space and turn zoom off before delegating to the view.
     */
    public void onUndoClick(View view) {
        mImageViewRedo.setImageResource(R.drawable.icn_redo_normal);
        mImageViewUndo.setImageResource(R.drawable.icn_undo_selected);
        mImageViewBrushSize.setImageResource(R.drawable.icn_brush_size_normal);
        mLayoutSeekBar.setVisibility(View.INVISIBLE);
        mView.setZoom(false);
        mView.onClickUndo();
    }

    public void onRedoClick(View view) {
        mImageViewRedo.setImageResource(R.drawable.icn_redo_selected);
        mImageViewUndo.setImageResource(R.drawable.icn_undo_normal);
        mImageViewBrushSize.setImageResource(R.drawable.icn_brush_size_normal);
        mLayoutSeekBar.setVisibility(View.INVISIBLE);
        mView.setZoom(false);
        mView.onClickRedo();
    }

    /**
     * Toggles the brush bar between VISIBLE and GONE; isShown is also false when an ancestor is
     * hidden, in which case the bar is made visible.
     */
    public void onSizeClick(View view) {
        mImageViewRedo.setImageResource(R.drawable.icn_redo_normal);
        mImageViewUndo.setImageResource(R.drawable.icn_undo_normal);
        mImageViewBrushSize.setImageResource(R.drawable.icn_brush_size_selected);
        mView.setZoom(false);
        if (mLayoutSeekBar.isShown()) {
            mLayoutSeekBar.setVisibility(View.GONE);
        } else {
            mLayoutSeekBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The toggle switches between edit mode, with tools shown and zoom off, and zoom mode, with
     * tools hidden and zoom on.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_toggle:
                boolean on = ((ToggleButton) view).isChecked();

                if (on) {
                    mLayoutTools.setVisibility(View.VISIBLE);
                    mView.setZoom(false);
                } else {
                    mLayoutTools.setVisibility(View.INVISIBLE);
                    mView.setZoom(true);
                }
                break;
            case R.id.imageButtonIcDone:
                mImageViewRedo.setImageResource(R.drawable.icn_redo_normal);
                mImageViewUndo.setImageResource(R.drawable.icn_undo_normal);
                mImageViewBrushSize.setImageResource(R.drawable.icn_brush_size_normal);
                // Saving runs in SaveTask; the result comes back through onImageSaved, which
                // closes the screen.
                new SaveTask(this, mView.getErasedBitmap(), true).execute();
                break;
            case R.id.imageButtonActivityStickerCloseNotification:
                relativeLayoutActivityStickerInfo.setVisibility(View.INVISIBLE);
                break;
        }
    }


    @Override
    protected void onDestroy() {
        // The view gets its own cleanup first; then the bitmap given to it in onViewInflated is
        // recycled and dropped.
        mView.onDestroy();
        if (mBmp != null) {
            mBmp.recycle();
            mBmp = null;
            System.gc();
        }

        super.onDestroy();
    }

    /**
     * Called by the EraseView once it is ready. A null mBmp, from a missing extra or a failed
     * decode, only shows a toast. An OutOfMemoryError while setting the bitmap frees it and shows
     * the same toast.
     */
    @Override
    public void onViewInflated() {
        try {
            if (mBmp != null) {
                mView.setPickedBitmap(mBmp);
            } else {
                Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
            }
        } catch (OutOfMemoryError e) {
            if (mBmp != null) {
                mBmp.recycle();
                mBmp = null;
                System.gc();
            }
            Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onImageSaved(String imagePath) {
        // The caller reads the saved file's path from the "imagepath" extra.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("imagepath", imagePath);
        setResult(Activity.RESULT_OK, returnIntent);

        // Show an ad if one is ready.
        if (AdMobManager.isReady(getApplication())) {
            AdMobManager.show();
        }
        finish();
    }

}
