/*
 * Opens the photo named by the caller, shrunk by power-of-two sampling to fit the screen, and
 * hands it to CropView with a width to height ratio taken from two integer extras; both default to
 * 1, so a missing pair gives a square frame. Save takes the cropped bitmap on the main thread and
 * writes it in SaveCropTask off it. Only a successful write finishes with RESULT_OK; a failed
 * write keeps the screen open.
 */
package com.km.photolayers.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.km.photolayers.R;
import com.km.photolayers.cutpaste.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the photo from the extra "image-path" with a frame of ratio "CropX" to "CropY". Save
 * writes the framed part as a PNG into Constant.TEMP and returns its path in the extra "path";
 * Cancel returns RESULT_CANCELED.
 */
public class CropImage extends Activity {

    private static final String TAG = "CropImage";
    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        mCropView = (CropView) findViewById(R.id.cropView);

        Intent intent = getIntent();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The decode is bounded by the display size, so a large camera photo is not held at full
        // resolution.
        Bitmap bitmap = decodeToFit(intent.getStringExtra("image-path"), metrics.widthPixels, metrics.heightPixels);
        if (bitmap == null) {
            Toast.makeText(this, R.string.msg_photo_not_opened, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Example: CropX 3 and CropY 4 give a ratio of 0.75; the cast to float keeps 3 / 4 from
        // becoming 0.
        mCropView.setPhoto(bitmap, intent.getIntExtra("CropX", 1) / (float) intent.getIntExtra("CropY", 1));
    }

    /** Decodes the file at the smallest power of two step that fits within the given size. */
    private static Bitmap decodeToFit(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Example: a 4000x3000 photo on a 1080x1920 screen steps 1, 2, 4 and stops, since 1000 and
        // 750 both fit, so it decodes at about 1000x750. If the bounds could not be read the sizes
        // are not positive, the loop never runs, and the second decode returns null, which
        // onCreate turns into a toast.
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public void onSave(View v) {
        new SaveCropTask().execute(mCropView.getCroppedBitmap());
    }

    public void onCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private class SaveCropTask extends AsyncTask<Bitmap, Void, String> {

        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            File folder = new File(Constant.TEMP);
            folder.mkdirs();
            // The millisecond timestamp keeps successive crops from overwriting one another.
            File file = new File(folder, "crop_" + System.currentTimeMillis() + Constant.FILE_EXTENSION);
            try {
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmaps[0].compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                return file.getAbsolutePath();
            } catch (IOException e) {
                Log.e(TAG, "could not save the crop", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            // The activity stays open, so the user can press Save again or cancel.
            if (path == null) {
                Toast.makeText(CropImage.this, R.string.msg_crop_not_saved, Toast.LENGTH_LONG).show();
                return;
            }
            Intent data = new Intent();
            data.putExtra("path", path);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
