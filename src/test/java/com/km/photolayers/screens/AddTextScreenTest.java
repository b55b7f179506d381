/*
 * Robolectric tests for the drawing and text screen. open writes a blue 200x200 photo, starts
 * AddTextScreen in draw or text mode and records the centre of the drawing view. Helpers press
 * buttons, drag strokes with timed events, pick colours through the dialog's sliders and press
 * Done to decode the saved PNG. View points are mapped onto that PNG on the assumption that it
 * sits centred in the view. Each helper that can post work drains the main looper afterwards so
 * results are in place before the assertions.
 */
package com.km.photolayers.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.km.photolayers.R;
import com.km.photolayers.TestUtil;
import com.km.photolayers.draw.DrawView;
import com.km.photolayers.draw.ImageObject;
import com.km.photolayers.draw.TextObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AddTextScreenTest {

    /**
     * Opaque pure blue, compared against pixels read from the saved PNG.
     */
    private static final int BLUE = 0xFF0000FF;
    private AddTextScreen mScreen;
    private DrawView mDrawView;
    private float mX;
    private float mY;
    /**
     * Event time, raised by 100 ms for each event so every touch comes later than the last.
     */
    private long mTime;

    @Before
    public void setUp() {
        TestUtil.runTasksInPlace();
    }

    /** Opens the screen on a blue square photo; mX, mY is the middle of the drawing view. */
    private void open(boolean text) throws Exception {
        File photo = TestUtil.writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png"),
                TestUtil.halves(200, 200, BLUE, BLUE));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddTextScreen.class)
                .putExtra("imagepath", photo.getPath()).putExtra("isText", text);
        mScreen = Robolectric.buildActivity(AddTextScreen.class, intent).setup().get();
        // Drains work posted while opening before the view's size is read.
        TestUtil.settle();
        mDrawView = mScreen.findViewById(R.id.drawview);
        mX = mDrawView.getWidth() / 2f;
        mY = mDrawView.getHeight() / 2f;
    }

    private void click(int id) {
        mScreen.findViewById(id).performClick();
        TestUtil.settle();
    }

    private void touch(int action, float x, float y) {
        mTime += 100;
        // The event is recycled after dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(0, mTime, action, x, y, 0);
        mDrawView.dispatchTouchEvent(event);
        event.recycle();
    }

    private void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Four evenly spaced moves, 30 px apart for a dx of 120, then the up at the end point.
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
        }
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        TestUtil.settle();
    }

    /** A horizontal stroke through the middle of the photo at the height y. */
    private void stroke(float y) {
        // Runs from 60 px left of the centre to 60 px right of it.
        drag(mX - 60, y, 120, 0);
    }

    private static SeekBar firstSlider(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        // Depth-first search: the loop runs only for ViewGroups and returns the first SeekBar in
        // child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SeekBar found = firstSlider(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the colour dialog with the button, sets its red, green and blue sliders and presses OK. */
    private void pick(int button, int color) {
        click(button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Children 1 to 3 of the sliders' parent are taken as the red, green and blue sliders, so
        // child 0 is skipped.
        ViewGroup sliders = (ViewGroup) firstSlider(dialog.getWindow().getDecorView()).getParent();
        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 3; i++) {
            ((SeekBar) sliders.getChildAt(i + 1)).setProgress(rgb[i]);
        }
        // OK applies the colour; settling lets any posted follow-up run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.settle();
    }

    private Bitmap done() {
        click(R.id.imageView_Done);
        assertEquals(Activity.RESULT_OK, shadowOf(mScreen).getResultCode());
        // Decodes the file named by the imagepath extra of the result.
        return TestUtil.readPng(shadowOf(mScreen).getResultIntent().getStringExtra("imagepath"));
    }

    /** The saved PNG holds just the photo, which sits in the middle of the view: the pixel under view point x, y. */
    private int at(Bitmap png, float x, float y) {
        // Subtracts the photo's offset inside the view: with a 300-wide view and a 200-wide PNG,
        // view x 150 maps to 150 - 50 = 100.
        return png.getPixel((int) x - (mDrawView.getWidth() - png.getWidth()) / 2,
                (int) y - (mDrawView.getHeight() - png.getHeight()) / 2);
    }

    private int countRed(Bitmap png, float x, float y) {
        int count = 0;
        // Counts red pixels in the 41x41 square around a view point.
        for (int dx = -20; dx <= 20; dx++) {
            for (int dy = -20; dy <= 20; dy++) {
                count += at(png, x + dx, y + dy) == Color.RED ? 1 : 0;
            }
        }
        return count;
    }

    private TextObject lastText() {
        // The most recently added image, cast to TextObject; the cast fails if it is not text.
        return (TextObject) mDrawView.getImages().get(mDrawView.getImages().size() - 1);
    }

    /**
     * Three strokes 40 px apart: the first in the expected default white, the second undone, and
     * the third drawn after picking red, so only the middle row stays blue.
     */
    @Test
    public void drawsStrokesUndoesOneAndDrawsInPickedColour() throws Exception {
        open(false);
        stroke(mY - 40);
        stroke(mY);
        click(R.id.imageView_Undo);
        pick(R.id.imageView_colordraw, Color.RED);
        stroke(mY + 40);

        Bitmap png = done();
        assertEquals(Color.WHITE, at(png, mX, mY - 40));
        assertEquals(BLUE, at(png, mX, mY));
        assertEquals(Color.RED, at(png, mX, mY + 40));
    }

    @Test
    public void redoBringsBackTheUndoneStroke() throws Exception {
        open(false);
        stroke(mY);
        click(R.id.imageView_Undo);
        click(R.id.imageView_Redo);

        // Redo restores the one undone stroke, which shows white at the centre.
        assertEquals(Color.WHITE, at(done(), mX, mY));
    }

    @Test
    public void brushSizeSliderWidensTheStroke() throws Exception {
        open(false);
        click(R.id.imageView_Brush);
        SeekBar size = mScreen.findViewById(R.id.seekBarBrushSize);
        assertEquals(View.VISIBLE, size.getVisibility());
        // Progress 60 is expected to widen the stroke so it reaches 25 px below its line.
        size.setProgress(60);
        stroke(mY);

        assertEquals(Color.WHITE, at(done(), mX, mY + 25));
    }

    @Test
    public void addsStyledColouredTextAndDragsIt() throws Exception {
        open(true);
        // Text mode hides the drawing tools.
        assertEquals(View.GONE, mScreen.findViewById(R.id.layout_draw).getVisibility());
        ((EditText) mScreen.findViewById(R.id.editText_add_text)).setText("Hello");
        click(R.id.imageView_done_text);
        float centerX = lastText().getCenterX();
        float centerY = lastText().getCenterY();

        ((ViewGroup) mScreen.findViewById(R.id.linearLayout_text_styles)).getChildAt(2).performClick();
        // Child 2 of the style strip is expected to select the KaushanScript font.
        assertEquals("fonts/KaushanScript-Regular.otf", lastText().getFont());
        pick(R.id.imageView_color, Color.RED);
        // Changing the colour must restyle the existing text rather than add a second one, and
        // must keep its centre.
        assertEquals(1, mDrawView.getImages().size());
        assertEquals(centerX, lastText().getCenterX(), 0.5f);
        assertEquals(centerY, lastText().getCenterY(), 0.5f);

        // The text starts at the middle of the view and stands on its middle line.
        drag(mX + 20, mY - 10, -100, 60);
        Bitmap png = done();
        // The drag moves the text by (-100, +60), to about (mX - 80, mY + 50); red must appear
        // there and none may remain where it was grabbed.
        assertTrue(countRed(png, mX - 80, mY + 50) > 0);
        assertEquals(0, countRed(png, mX + 20, mY - 10));
    }

    @Test
    public void picturesAddedAfterATextGetLayersLoadRearrangeAndDeleteOneLayerEach() throws Exception {
        open(true);
        ((EditText) mScreen.findViewById(R.id.editText_add_text)).setText("Hello");
        click(R.id.imageView_done_text);
        TextObject text = lastText();
        mDrawView.loadImages(mScreen, false, mDrawView.getViewDimension());
        ImageObject[] pictures = new ImageObject[3];
        for (int i = 0; i < 3; i++) {
            pictures[i] = new ImageObject(TestUtil.halves(100, 100, Color.RED, Color.RED), mScreen.getResources());
            // Each picture is added through init and then loadImages, and must end up centred
            // horizontally.
            mDrawView.init(pictures[i]);
            mDrawView.loadImages(mScreen, false, mDrawView.getViewDimension());
            assertEquals(mX, pictures[i].getCenterX(), 0.5f);
        }
        // Three picture layers are counted while the text stays last in the images list.
        assertEquals(3, mDrawView.getLayersCount());
        // The third layer's thumbnail is expected to be 50 px wide for a 100 px picture.
        assertEquals(50, mDrawView.getLayers().get(2).getThumb().getWidth());
        assertEquals(text, lastText());

        // Moves pictures[0] from 0 to 0; after the two deletes the one layer left must report
        // position 0.
        mDrawView.rearrange(0, 0, pictures[0]);
        mDrawView.delete(pictures[1]);
        mDrawView.delete(pictures[2]);
        assertEquals(1, mDrawView.getLayersCount());
        assertEquals(0, mDrawView.getLayers().get(0).getPosition());
        // Moving it to 1 must put it at index 1 of the images list.
        mDrawView.rearrange(0, 1, pictures[0]);
        assertEquals(pictures[0], mDrawView.getImages().get(1));
    }

    @Test
    public void emptyTextShowsMessageAndAddsNothing() throws Exception {
        open(true);
        // Done is pressed with the text box still empty.
        click(R.id.imageView_done_text);

        assertEquals(mScreen.getString(R.string.msg_empty_text), ShadowToast.getTextOfLatestToast());
        assertTrue(mDrawView.getImages().isEmpty());
    }

    @Test
    public void cancelClosesWithoutResult() throws Exception {
        open(false);
        stroke(mY);
        // Cancel after drawing still finishes with RESULT_CANCELED and no saved image.
        click(R.id.imageView_Cancel);

        assertTrue(mScreen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mScreen).getResultCode());
    }
}
