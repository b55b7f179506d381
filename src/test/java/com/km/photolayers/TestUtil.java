package com.km.photolayers;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Shared by the tests: photos made on the fly, and a way to let AsyncTasks and posted work finish.
 */
public final class TestUtil {

    private TestUtil() {
    }

    /** Makes AsyncTasks run their background part in place; call once before starting screens. */
    public static void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /** Runs what is posted to the main looper, including the results of AsyncTasks. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A bitmap whose left half is one colour and right half another. */
    public static Bitmap halves(int width, int height, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, x < width / 2 ? left : right);
            }
        }
        return bitmap;
    }

    /** Writes the bitmap as a PNG file, making its folder if needed. */
    public static File writePng(File file, Bitmap bitmap) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    public static Bitmap readPng(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
