/*
 * Walks the public DCIM and Pictures folders, every subfolder included, on a background task. It
 * collects files ending in .jpg, .jpeg or .png in any letter case and sorts them by last-modified
 * time, newest first. The grid gets its adapter only when the walk finishes, so it stays empty
 * until then. Each cell is a bare ImageView filled by the shared image loader, and a tap returns
 * that cell's absolute path to the caller.
 */
package com.km.photolayers.customgallery;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.km.photolayers.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the photos under the public DCIM and Pictures folders, newest first, and returns the
 * tapped one's path in the extra "path". Back leaves with RESULT_CANCELED.
 */
public class GalleryActivity extends Activity {

    private GridView mGridView;
    private DisplayImageOptions mOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // considerExifParams makes the loader honour the EXIF orientation, so camera photos appear
        // upright in the grid.
        mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loader)
                .showImageOnFail(android.R.drawable.ic_menu_gallery)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();

        mGridView = (GridView) findViewById(R.id.gridGallery);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The adapter's items are the path strings, so the item at this position is the
                // absolute path of the tapped photo.
                data.putExtra("path", (String) parent.getItemAtPosition(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // The walk can cover many files, so it runs off the main thread; both folders are walked,
        // in this order, before a single sort.
        new ListPhotosTask().execute(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    private static void collectPhotos(File folder, List<File> photos) {
        File[] files = folder.listFiles();
        // listFiles gives null for a folder that is missing or cannot be read; such a folder adds
        // nothing instead of stopping the walk.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                collectPhotos(file, photos);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                photos.add(file);
            }
        }
    }

    private class ListPhotosTask extends AsyncTask<File, Void, List<String>> {

        @Override
        protected List<String> doInBackground(File... folders) {
            List<File> photos = new ArrayList<File>();
            for (File folder : folders) {
                collectPhotos(folder, photos);
            }
            Collections.sort(photos, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // The arguments are reversed so that the larger, more recent time sorts first.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            List<String> paths = new ArrayList<String>();
            for (File photo : photos) {
                paths.add(photo.getAbsolutePath());
            }
            return paths;
        }

        @Override
        protected void onPostExecute(List<String> paths) {
            mGridView.setAdapter(new ArrayAdapter<String>(GalleryActivity.this, R.layout.gallery_item, paths) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The cast requires the root of gallery_item to be an ImageView; a recycled
                    // cell is reused as it is and only its picture is replaced.
                    ImageView imageView = (ImageView) convertView;
                    if (imageView == null) {
                        imageView = (ImageView) getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
                    }
                    ImageLoader.getInstance().displayImage("file://" + getItem(position), imageView, mOptions);
                    return imageView;
                }
            });
        }
    }
}
