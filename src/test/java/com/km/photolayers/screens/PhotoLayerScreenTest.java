/*
 * Robolectric tests of the layer editor PhotoLayerScreen and its PhotoLayerView. Layer 0 is the
 * background photo and added photos follow it in getLayers(). photo writes two-colour PNGs into
 * the cache directory, and open starts the screen with a background under the "path" extra. pick
 * answers both the gallery and the crop that a button starts, and click and tapRow settle after
 * acting. middle samples the middle row, and framePixels counts frame-coloured pixels. The tests
 * cover adding, selecting, opacity, flipping, cutting, duplicating, deleting, changing the
 * background, saving, freehand strokes, reordering and the back key.
 */
package com.km.photolayers.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.km.photolayers.R;
import com.km.photolayers.TestUtil;
import com.km.photolayers.cutpaste.Constant;
import com.km.photolayers.draw.ImageObject;
import com.km.photolayers.view.PhotoLayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PhotoLayerScreenTest {

    /**
     * Short names for the pure colours used as halves and compared exactly.
     */
    private static final int RED = Color.RED, BLUE = Color.BLUE, GREEN = Color.GREEN;
    private PhotoLayerScreen mScreen;
    private PhotoLayerView mView;

    @Before
    public void setUp() {
        TestUtil.runTasksInPlace();
    }

    /**
     * Writes name + ".png" in the cache directory. Reusing a name such as "bg" or "green"
     * overwrites the earlier file.
     */
    private File photo(String name, int width, int height, int left, int right) throws IOException {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        return TestUtil.writePng(new File(dir, name + ".png"), TestUtil.halves(width, height, left, right));
    }

    private void open(File background) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoLayerScreen.class).putExtra("path", background.getPath());
        mScreen = Robolectric.buildActivity(PhotoLayerScreen.class, intent).setup().get();
        TestUtil.settle();
        mView = (PhotoLayerView) mScreen.findViewById(R.id.view);
    }

    /** Opens a red photo and adds a layer over it. */
    private void openWithLayer(int width, int height, int left, int right) throws IOException {
        // The background is always 200x200 pure red, so any point no layer covers reads RED.
        open(photo("bg", 200, 200, RED, RED));
        pick(R.id.btn_add_photo, photo("layer", width, height, left, right));
    }

    /** Clicks the button, then answers the gallery and the crop with the photo. */
    private void pick(int button, File photo) {
        click(button);
        ShadowActivity shadow = shadowOf(mScreen);
        Intent data = new Intent().putExtra("path", photo.getPath());
        // The first result answers the gallery, which makes the screen start the crop. The second
        // answers that crop. Both carry the same "path" extra, and each
        // getNextStartedActivityForResult call takes the next request in order.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        TestUtil.settle();
    }

    private void click(int id) {
        mScreen.findViewById(id).performClick();
        TestUtil.settle();
    }

    private void tapRow(int row) {
        ListView list = (ListView) mScreen.findViewById(R.id.listview_layers);
        // Builds the row's view from the adapter and clicks it, passing the row as both position
        // and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TestUtil.settle();
    }

    /**
     * Samples the middle row at a fraction of the width. On a 200-wide bitmap, xPart 0.25 reads x
     * = 50.
     */
    private int middle(Bitmap bitmap, float xPart) {
        return bitmap.getPixel((int) (bitmap.getWidth() * xPart), bitmap.getHeight() / 2);
    }

    /** Pixels of the frame colour in the bitmap's middle column. */
    private int framePixels(Bitmap bitmap) {
        // Counts middle-column pixels whose red is within 30 of 0xde and green within 30 of 0x33;
        // blue is not checked. Pure RED (255, 0, 0) misses by 33 on red, so none of the test
        // colours count.
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int c = bitmap.getPixel(bitmap.getWidth() / 2, y);
            count += Math.abs(Color.red(c) - 0xde) < 30 && Math.abs(Color.green(c) - 0x33) < 30 ? 1 : 0;
        }
        return count;
    }

    private boolean visible(int id) {
        return mScreen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void openingShowsThePhotoFillingTheViewAsLayer0() throws IOException {
        open(photo("bg", 600, 900, RED, BLUE));
        RectF rect = mView.getBackgroundRect();
        // The background is fitted to the view: at least one side of its rect equals the view's
        // side.
        assertTrue(rect.width() == mView.getWidth() || rect.height() == mView.getHeight());
        assertEquals(1, ((ListView) mScreen.findViewById(R.id.listview_layers)).getCount());
        // getBitmap gives the picture itself, where the photo's left half is red and right half
        // blue.
        assertEquals(RED, middle(mView.getBitmap(), 0.25f));
        assertEquals(BLUE, middle(mView.getBitmap(), 0.75f));
    }

    @Test
    public void addedPhotoAppearsFramedAndSelected() throws IOException {
        openWithLayer(200, 50, BLUE, BLUE);
        assertEquals(2, ((ListView) mScreen.findViewById(R.id.listview_layers)).getCount());
        assertTrue(mView.getLayers().get(1).isSelected());
        assertTrue(visible(R.id.toolsbottombar));
        // The view's own drawing is sampled here, frames included. The saved picture is checked
        // separately for their absence.
        Bitmap shown = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(shown));
        assertEquals(BLUE, middle(shown, 0.5f));
        assertTrue(framePixels(shown) > 0);
    }

    @Test
    public void tappingRowsSelectsAndRow0ClearsTheSelection() throws IOException {
        openWithLayer(200, 200, BLUE, BLUE);
        // Row 0, the background, clears the selection and hides the tool bar. Row 1 selects the
        // layer again.
        tapRow(0);
        assertFalse(mView.getLayers().get(1).isSelected());
        assertFalse(visible(R.id.toolsbottombar));
        tapRow(1);
        assertTrue(mView.getLayers().get(1).isSelected());
        assertTrue(visible(R.id.toolsbottombar));
    }

    @Test
    public void opacityBlendsTheLayerWithTheBackground() throws IOException {
        openWithLayer(200, 200, BLUE, BLUE);
        click(R.id.btn_opacity);
        ((SeekBar) mScreen.findViewById(R.id.seekBarOpacity)).setProgress(128);
        // Blue at about half opacity over red gives roughly 128 on both red and blue, within 20.
        int c = middle(mView.getBitmap(), 0.5f);
        assertTrue(Math.abs(Color.red(c) - 128) < 20 && Math.abs(Color.blue(c) - 127) < 20);
    }

    @Test
    public void flipMirrorsTheLayer() throws IOException {
        openWithLayer(200, 200, GREEN, BLUE);
        // Flip swaps the layer's left and right: green moves from the left half to the right.
        click(R.id.btn_flip);
        assertEquals(BLUE, middle(mView.getBitmap(), 0.25f));
        assertEquals(GREEN, middle(mView.getBitmap(), 0.75f));
    }

    @Test
    public void cutResultOfAnotherShapeFitsUndistortedInTheLayersPlace() throws IOException {
        // Erase opens the cut screen with "iscut" true. Its result is a 100x200 PNG, transparent
        // on the left and green on the right.
        openWithLayer(200, 200, BLUE, BLUE);
        ImageObject img = mView.getLayers().get(1).getImageObject();
        float centerX = img.getCenterX(), centerY = img.getCenterY();
        click(R.id.btn_erase);
        Intent cut = shadowOf(mScreen).getNextStartedActivityForResult().intent;
        assertTrue(cut.getBooleanExtra("iscut", false));
        File part = photo("cut", 100, 200, Color.TRANSPARENT, GREEN);
        shadowOf(mScreen).receiveResult(cut, Activity.RESULT_OK, new Intent().putExtra("imagepath", part.getPath()));
        TestUtil.settle();
        // The layer takes the cut's 1:2 shape, and its centre stays within half a pixel. With the
        // layer as tall as the picture, its new width spans 0.25 to 0.75. So 0.4 shows red through
        // the transparent half, 0.6 shows green, and 0.15 and 0.85 fall outside the layer.
        assertEquals(0.5f, (img.getMaxX() - img.getMinX()) / (img.getMaxY() - img.getMinY()), 0.01f);
        assertEquals(centerX, img.getCenterX(), 0.5f);
        assertEquals(centerY, img.getCenterY(), 0.5f);
        Bitmap picture = mView.getBitmap();
        assertEquals(RED, middle(picture, 0.15f));
        assertEquals(RED, middle(picture, 0.4f));
        assertEquals(GREEN, middle(picture, 0.6f));
        assertEquals(RED, middle(picture, 0.85f));
    }

    @Test
    public void duplicateAddsASelectedTopLayer() throws IOException {
        openWithLayer(200, 200, BLUE, BLUE);
        click(R.id.tool_next);
        click(R.id.btn_duplicate);
        assertEquals(3, mView.getLayers().size());
        assertTrue(mView.getLayers().get(2).isSelected());
        assertFalse(mView.getLayers().get(1).isSelected());
    }

    @Test
    public void deleteAfterYesRemovesTheLayerAndSelectsTheTopOne() throws IOException {
        openWithLayer(200, 200, BLUE, BLUE);
        // A green layer added on top becomes layer 2 and is the selected one when delete is
        // clicked.
        pick(R.id.btn_add_photo, photo("green", 200, 200, GREEN, GREEN));
        click(R.id.btn_deletelayer);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_done).performClick();
        TestUtil.settle();
        // Confirming deletes the green layer, leaves two layers with the blue one selected, and
        // shows blue in the middle again.
        assertEquals(2, mView.getLayers().size());
        assertTrue(mView.getLayers().get(1).isSelected());
        assertEquals(BLUE, middle(mView.getBitmap(), 0.5f));
    }

    @Test
    public void toolWithoutSelectedLayerAsksForOne() throws IOException {
        open(photo("bg", 200, 200, RED, RED));
        // Only the background is open, so no layer is selected and the tool shows a toast instead.
        click(R.id.btn_flip);
        assertEquals("Please select layer to Flip", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changingTheBackgroundKeepsTheLayers() throws IOException {
        openWithLayer(200, 50, BLUE, BLUE);
        // The new background goes through the same gallery and crop answers. Layers stay, the
        // uncovered corner turns green, and the 200x50 blue layer still shows in the middle.
        pick(R.id.btn_backgrounds, photo("green", 200, 200, GREEN, GREEN));
        assertEquals(2, mView.getLayers().size());
        Bitmap picture = mView.getBitmap();
        assertEquals(GREEN, picture.getPixel(2, 2));
        assertEquals(BLUE, middle(picture, 0.5f));
    }

    /** Clicks Save and reads back the one picture in the creations folder. */
    private Bitmap save() {
        // Empties the creations folder so exactly one file exists after Save. The null check
        // covers a folder that does not exist yet.
        File[] old = new File(Constant.IMAGES).listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete(); // other tests' creations share the folder
        }
        click(R.id.btn_save);
        File[] saved = new File(Constant.IMAGES).listFiles();
        assertEquals(1, saved.length);
        return TestUtil.readPng(saved[0].getPath());
    }

    @Test
    public void saveWritesThePictureWithoutFrames() throws IOException {
        openWithLayer(200, 50, BLUE, BLUE);
        Bitmap png = save();
        // The saved file keeps the red corner and blue layer but has no frame-coloured pixels.
        assertEquals(RED, png.getPixel(2, 2));
        assertEquals(BLUE, middle(png, 0.5f));
        assertEquals(0, framePixels(png));
    }

    @Test
    public void saveKeepsAnOpaquePictureWholeAndCutsATransparentMarginOffExactly() throws IOException {
        open(photo("bg", 200, 200, RED, RED));
        int width = mView.getWidth(), height = mView.getHeight();
        // A background exactly the view's size and fully opaque is saved at that same size.
        pick(R.id.btn_backgrounds, photo("full", width, height, RED, BLUE));
        Bitmap png = save();
        assertEquals(width, png.getWidth());
        assertEquals(height, png.getHeight());
        Bitmap framed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // An opaque (width - 30) x (height - 40) picture is placed at (10, 20), leaving
        // transparent margins of 10 left, 20 top, 20 right and 20 bottom. In a 480x800 view the
        // saved PNG must be 450x760, with red at (0, 0) and blue at (449, 759).
        new Canvas(framed).drawBitmap(TestUtil.halves(width - 30, height - 40, RED, BLUE), 10, 20, null);
        pick(R.id.btn_backgrounds, TestUtil.writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "framed.png"), framed));
        png = save();
        assertEquals(width - 30, png.getWidth());
        assertEquals(height - 40, png.getHeight());
        assertEquals(RED, png.getPixel(0, 0));
        assertEquals(BLUE, png.getPixel(width - 31, height - 41));
    }

    @Test
    public void freehandStrokeShowsAndIsSaved() throws IOException {
        open(photo("bg", 200, 200, RED, RED));
        // The touches are sent after setTextMode(false), and the test expects them to draw a
        // stroke.
        mView.setTextMode(false);
        float y = mView.getHeight() / 2f;
        // Five events along the middle row at x = 20, 70, 120, 170 and 220: DOWN, three MOVEs,
        // then UP. So x = 120 lies on the stroke.
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            mView.dispatchTouchEvent(MotionEvent.obtain(0, i, action, 20 + i * 50, y, 0));
        }
        Bitmap shown = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(shown));
        assertEquals(Color.BLACK, shown.getPixel(120, (int) y));
        Bitmap saved = mView.getBitmap();
        // In the saved picture the stroke's y is shifted by the background rect's top, while x is
        // used unchanged. Pixel (120, 2) is untouched background.
        assertEquals(Color.BLACK, saved.getPixel(120, (int) (y - mView.getBackgroundRect().top)));
        assertEquals(RED, saved.getPixel(120, 2));
    }

    @Test
    public void rearrangingALayerRenumbersEveryLayerWithTheBackgroundOne() throws IOException {
        openWithLayer(200, 200, BLUE, BLUE);
        // After moving layer 1 with rearrange(0, 0, ...), its position reads 1, counting the
        // background layer.
        mView.rearrange(0, 0, mView.getLayers().get(1).getImageObject());
        assertEquals(1, mView.getLayers().get(1).getPosition());
    }

    @Test
    public void backWithOpacitySliderOpenOnlyHidesIt() throws IOException {
        openWithLayer(200, 200, BLUE, BLUE);
        // With the opacity slider open, back only hides the slider and the screen keeps running.
        click(R.id.btn_opacity);
        mScreen.onBackPressed();
        assertFalse(visible(R.id.seekBarOpacity));
        assertFalse(mScreen.isFinishing());
    }
}
