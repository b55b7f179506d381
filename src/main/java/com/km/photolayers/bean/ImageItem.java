package com.km.photolayers.bean;

/**
 * One saved creation in the grid: its label (the date it was saved) and the path of its file.
 */
public class ImageItem {

    private String mTitle;
    private String mImagePath;

    public ImageItem(String title, String imagePath) {
        mTitle = title;
        mImagePath = imagePath;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getImagePath() {
        return mImagePath;
    }
}
