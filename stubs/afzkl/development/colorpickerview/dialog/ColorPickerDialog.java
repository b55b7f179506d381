// Stand-in for the colour picker library (afzkl.development.colorpickerview), which no registry here serves.
// Red, green and blue sliders under a swatch that shows the colour; the initial colour's alpha is kept.
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog {

    private static final int[] SLIDER_COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    private final int mAlpha;
    private final GradientDrawable mSwatch = new GradientDrawable();
    private final SeekBar[] mSliders = new SeekBar[3];

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        mAlpha = Color.alpha(initialColor);
        int[] start = {Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        // A thin frame keeps the swatch visible when the colour is close to the dialog's own.
        mSwatch.setStroke(Math.max(1, (int) density), Color.GRAY);
        View swatch = new View(context);
        swatch.setBackground(mSwatch);
        layout.addView(swatch, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mSwatch.setColor(getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < mSliders.length; i++) {
            SeekBar slider = new SeekBar(context);
            slider.setMax(255);
            slider.setProgress(start[i]);
            slider.setProgressTintList(ColorStateList.valueOf(SLIDER_COLORS[i]));
            slider.setThumbTintList(ColorStateList.valueOf(SLIDER_COLORS[i]));
            layout.addView(slider, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mSliders[i] = slider;
        }
        // Listeners go on after the start values, so the swatch is coloured once all three are set.
        for (SeekBar slider : mSliders) {
            slider.setOnSeekBarChangeListener(listener);
        }
        mSwatch.setColor(getColor());
        setView(layout);
    }

    public int getColor() {
        return Color.argb(mAlpha, mSliders[0].getProgress(), mSliders[1].getProgress(),
                mSliders[2].getProgress());
    }
}
