/*
 * Holds the constants and static state shared by the cut-and-paste code: storage folders under the
 * external storage root, string keys, numeric limits, effect labels and the filter catalogue. The
 * filter enum, its list array and its name array are kept in the same order, so an index picked
 * from one resolves to the matching entry in the others. The two static bitmap fields are mutable
 * and start as null, so callers must assign them before reading them.
 */
package com.km.photolayers.cutpaste;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

public class Constant {
    public static final String FILE_EXTENSION = ".png";
    /**
     * Resolved once, when the class is first loaded, as the external storage root followed by
     * dcim, PhotoLayers and Temp, joined with the platform separator.
     */
    public static final String TEMP = Environment.getExternalStorageDirectory() + File.separator +"dcim" + File.separator
            + "PhotoLayers" + File.separator + "Temp";
    /**
     * Sibling of TEMP under the same PhotoLayers folder, ending in Images instead of Temp.
     */
    public static final String IMAGES = Environment.getExternalStorageDirectory() + File.separator + "dcim" + File.separator+ "PhotoLayers" + File.separator + "Images";
    /**
     * Not final, so any code can reassign this key at runtime.
     */
    public static String EXTRA_CROPPED_IMAGE_PATH = "cropImagePath";


    public static final int MAXUNDOLIMIT = 10;
    public static final int MAXPASTELISTLIMIT = 50;
    public static final String IMAGE_PATH = "imagepath";

    /**
     * Six display labels, indexed from 0 for "Flip Vertical" to 5 for "Original", independent of
     * the FILTERS order.
     */
    public static String[] EFFECT_NAME = new String[]{"Flip Vertical", "Flip Horizontal", "Black and White", "Old Photo",
            "Sepia", "Original"};

    /**
     * Shared global slot that stays null until some code assigns a bitmap.
     */
    public static Bitmap ORIGINAL_BITMAP = null;
    /**
     * Second global slot, also null by default, separate from ORIGINAL_BITMAP.
     */
    public static Bitmap TEMP_BITMAP = null;

    /**
     * Sixty-eight constants: twenty-nine named filters from Original to Toster, then DXeffect1
     * through DXeffect39.
     */
    public enum FILTERS {
        Original,
        Sepia,
        Saturate,
        Contrast,
        Sharpen,
        Blur,
        Gama,
        Posterize,
        Invert,
        Alpha,
        Brighten,
        BoostRed,
        Adjust,
        Slumber,
        Perpeta,
        Greenish,
        Expose,
        EarlyBird,
        Lomo,
        Bluegreen,
        Sepia2,
        Pop1,
        Pop2,
        RedScale,
        Anna1,
        Anna2,
        EarlyBird2,
        Gray,
        Toster,
        DXeffect1,
        DXeffect2,
        DXeffect3,
        DXeffect4,
        DXeffect5,
        DXeffect6,
        DXeffect7,
        DXeffect8,
        DXeffect9,
        DXeffect10,
        DXeffect11,
        DXeffect12,
        DXeffect13,
        DXeffect14,
        DXeffect15,
        DXeffect16,
        DXeffect17,
        DXeffect18,
        DXeffect19,
        DXeffect20,
        DXeffect21,
        DXeffect22,
        DXeffect23,
        DXeffect24,
        DXeffect25,
        DXeffect26,
        DXeffect27,
        DXeffect28,
        DXeffect29,
        DXeffect30,
        DXeffect31,
        DXeffect32,
        DXeffect33,
        DXeffect34,
        DXeffect35,
        DXeffect36,
        DXeffect37,
        DXeffect38,
        DXeffect39,
    }

    /**
     * Lists every FILTERS constant in declaration order, so filtersList[i] equals
     * FILTERS.values()[i], for example index 29 gives DXeffect1.
     */
    public static final FILTERS filtersList[] = {FILTERS.Original, FILTERS.Sepia, FILTERS.Saturate, FILTERS.Contrast, FILTERS.Sharpen,
            FILTERS.Blur, FILTERS.Gama, FILTERS.Posterize, FILTERS.Invert, FILTERS.Alpha, FILTERS.Brighten, FILTERS.BoostRed,
            FILTERS.Adjust, FILTERS.Slumber, FILTERS.Perpeta, FILTERS.Greenish, FILTERS.Expose, FILTERS.EarlyBird, FILTERS.Lomo,
            FILTERS.Bluegreen, FILTERS.Sepia2, FILTERS.Pop1, FILTERS.Pop2, FILTERS.RedScale, FILTERS.Anna1, FILTERS.Anna2, FILTERS.EarlyBird2,
            FILTERS.Gray, FILTERS.Toster, FILTERS.DXeffect1, FILTERS.DXeffect2, FILTERS.DXeffect3, FILTERS.DXeffect4, FILTERS.DXeffect5,
            FILTERS.DXeffect6, FILTERS.DXeffect7, FILTERS.DXeffect8, FILTERS.DXeffect9, FILTERS.DXeffect10, FILTERS.DXeffect11, FILTERS.DXeffect12,
            FILTERS.DXeffect13, FILTERS.DXeffect14, FILTERS.DXeffect15, FILTERS.DXeffect16, FILTERS.DXeffect17, FILTERS.DXeffect18, FILTERS.DXeffect19,
            FILTERS.DXeffect20, FILTERS.DXeffect21, FILTERS.DXeffect22, FILTERS.DXeffect23, FILTERS.DXeffect24, FILTERS.DXeffect25, FILTERS.DXeffect26,
            FILTERS.DXeffect27, FILTERS.DXeffect28, FILTERS.DXeffect29, FILTERS.DXeffect30, FILTERS.DXeffect31, FILTERS.DXeffect32, FILTERS.DXeffect33,
            FILTERS.DXeffect34, FILTERS.DXeffect35, FILTERS.DXeffect36, FILTERS.DXeffect37, FILTERS.DXeffect38, FILTERS.DXeffect39,};

    /**
     * Parallel to filtersList: each entry is the name() of the enum constant at the same index,
     * such as "Toster" at 28.
     */
    public static final String[] effects_names1 = {"Original", "Sepia", "Saturate", "Contrast", "Sharpen", "Blur", "Gama", "Posterize", "Invert", "Alpha", "Brighten", "BoostRed",
            "Adjust", "Slumber", "Perpeta", "Greenish", "Expose", "EarlyBird", "Lomo", "Bluegreen", "Sepia2", "Pop1", "Pop2", "RedScale",
            "Anna1", "Anna2", "EarlyBird2", "Gray", "Toster", "DXeffect1", "DXeffect2", "DXeffect3", "DXeffect4", "DXeffect5",
            "DXeffect6", "DXeffect7", "DXeffect8", "DXeffect9", "DXeffect10", "DXeffect11", "DXeffect12",
            "DXeffect13", "DXeffect14", "DXeffect15", "DXeffect16", "DXeffect17", "DXeffect18", "DXeffect19",
            "DXeffect20", "DXeffect21", "DXeffect22", "DXeffect23", "DXeffect24", "DXeffect25", "DXeffect26",
            "DXeffect27", "DXeffect28", "DXeffect29", "DXeffect30", "DXeffect31", "DXeffect32", "DXeffect33",
            "DXeffect34", "DXeffect35", "DXeffect36", "DXeffect37", "DXeffect38", "DXeffect39",};
}
