/*
 * Shows a color picker dialog in which three seek bars set the red, green and blue channels (0 to
 * 255), and fifteen preset circles move all three bars to a fixed color. The color field is the
 * single current value. The constructor seeds it from start. Each bar's change listener rebuilds
 * it from all three bars and redraws the preview circle in swatch0. The preset click listener
 * loads a preset by moving the bars. The ColorSelectedListener is called only from the positive
 * button callback, with whatever color holds at that moment.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.belrodex.anotifier.R;

import app.editor.ColorCircleDrawable;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class ColorPickerDialog {
    /**
     * Current picked color as an ARGB int; written by the constructor, the bar listeners and the
     * preset listener, and read when the positive button is pressed.
     */
    private int color;
    private SeekBar redSeek;
    private SeekBar greenSeek;
    private SeekBar blueSeek;
    /**
     * Preview circle showing the current color; unlike the preset circles it gets no click
     * listener.
     */
    private ImageView swatch0;

    /**
     * One listener is shared by all fifteen preset circles, so it reads the preset color back from
     * the clicked view's drawable instead of knowing which view was clicked.
     */
    private View.OnClickListener swatchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView swatch = (ImageView) v;
            Drawable d = swatch.getDrawable();
            // The cast holds because every view given this listener was first set to a
            // ColorCircleDrawable.
            ColorCircleDrawable circle = (ColorCircleDrawable) d;
            int color = circle.getFillColor();
            ColorPickerDialog.this.color = color;
            // Unpacks the channels and drops the alpha byte, e.g. 0xFF3366CC gives red 0x33, green
            // 0x66, blue 0xCC.
            int red = color >> 16 & 0xff;
            int green = color >> 8 & 0xff;
            int blue = color & 0xff;
            // The animated setProgress overload exists only from API 24 (Android N), so older
            // devices move the bars without animation. Each bar change runs that bar's listener,
            // which rebuilds color from all three bars' progress with alpha 0xff.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                redSeek.setProgress(red, true);
                greenSeek.setProgress(green, true);
                blueSeek.setProgress(blue, true);
            } else {
                redSeek.setProgress(red);
                greenSeek.setProgress(green);
                blueSeek.setProgress(blue);
            }
            // Redraws the preview from the field, which holds the value last written by a bar
            // listener or, if no bar changed, the color returned by getFillColor.
            swatch0.setImageDrawable(new ColorCircleDrawable(ColorPickerDialog.this.color));
        }
    };

    /**
     * Receives the chosen color as an ARGB int when the positive button is pressed.
     */
    public interface ColorSelectedListener {
        void onColorPicked(int color);
    }

    public ColorPickerDialog(Context context, int start, final ColorSelectedListener listener) {
        // The dialog is built before any view lookup because the seek bars and circles live in its
        // custom layout; the positive callback reads the field at click time, not the start value.
        MaterialDialog dialog = new MaterialDialog.Builder(context).title("Select color").customView(R.layout.dialog_tag_color, true).positiveText(R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                listener.onColorPicked(ColorPickerDialog.this.color);
            }
        }).build();
        color = start;
        swatch0 = dialog.findViewById(R.id.color0);
        swatch0.setImageDrawable(new ColorCircleDrawable(color));
        redSeek = dialog.findViewById(R.id.seek1);
        greenSeek = dialog.findViewById(R.id.seek2);
        blueSeek = dialog.findViewById(R.id.seek3);
        // Tints each bar's track in its own channel color; the thumb tint is applied only from API
        // 16 (Jelly Bean) on.
        redSeek.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            redSeek.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        }
        redSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // All three listeners share this formula, so moving any bar rebuilds the whole
                // color from the three current positions with alpha forced to 0xff, e.g. bars at
                // 255, 128, 0 give 0xFFFF8000.
                color = Color.argb(0xff, redSeek.getProgress(), greenSeek.getProgress(), blueSeek.getProgress());
                swatch0.setImageDrawable(new ColorCircleDrawable(color));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        greenSeek.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            greenSeek.getThumb().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
        }
        greenSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                color = Color.argb(0xff, redSeek.getProgress(), greenSeek.getProgress(), blueSeek.getProgress());
                swatch0.setImageDrawable(new ColorCircleDrawable(color));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        blueSeek.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            blueSeek.getThumb().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
        }
        blueSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                color = Color.argb(0xff, redSeek.getProgress(), greenSeek.getProgress(), blueSeek.getProgress());
                swatch0.setImageDrawable(new ColorCircleDrawable(color));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Runs after the listeners are attached, so any bar whose value changes here recomputes
        // color with full alpha; a start color with partial alpha keeps its alpha only if no bar
        // changes.
        redSeek.setProgress(start >> 16 & 0xff);
        greenSeek.setProgress(start >> 8 & 0xff);
        blueSeek.setProgress(start & 0xff);
        ImageView color1 = dialog.findViewById(R.id.color1);
        ImageView color2 = dialog.findViewById(R.id.color2);
        ImageView color3 = dialog.findViewById(R.id.color3);
        ImageView color4 = dialog.findViewById(R.id.color4);
        ImageView color5 = dialog.findViewById(R.id.color5);
        ImageView color6 = dialog.findViewById(R.id.color6);
        ImageView color7 = dialog.findViewById(R.id.color7);
        ImageView color8 = dialog.findViewById(R.id.color8);
        ImageView color9 = dialog.findViewById(R.id.color9);
        ImageView color10 = dialog.findViewById(R.id.color10);
        ImageView color11 = dialog.findViewById(R.id.color11);
        ImageView color12 = dialog.findViewById(R.id.color12);
        ImageView color13 = dialog.findViewById(R.id.color13);
        ImageView color14 = dialog.findViewById(R.id.color14);
        ImageView color15 = dialog.findViewById(R.id.color15);
        // Each preset shares swatchClickListener, which reads the color back from the drawable set
        // here.
        color1.setImageDrawable(new ColorCircleDrawable("#ff2100"));
        color1.setOnClickListener(swatchClickListener);
        color2.setImageDrawable(new ColorCircleDrawable("#ff9300"));
        color2.setOnClickListener(swatchClickListener);
        color3.setImageDrawable(new ColorCircleDrawable("#fffb00"));
        color3.setOnClickListener(swatchClickListener);
        color4.setImageDrawable(new ColorCircleDrawable("#00f900"));
        color4.setOnClickListener(swatchClickListener);
        color5.setImageDrawable(new ColorCircleDrawable("#008f00"));
        color5.setOnClickListener(swatchClickListener);
        color6.setImageDrawable(new ColorCircleDrawable("#009193"));
        color6.setOnClickListener(swatchClickListener);
        color7.setImageDrawable(new ColorCircleDrawable("#00fdff"));
        color7.setOnClickListener(swatchClickListener);
        color8.setImageDrawable(new ColorCircleDrawable("#0096ff"));
        color8.setOnClickListener(swatchClickListener);
        color9.setImageDrawable(new ColorCircleDrawable("#0433ff"));
        color9.setOnClickListener(swatchClickListener);
        color10.setImageDrawable(new ColorCircleDrawable("#9437ff"));
        color10.setOnClickListener(swatchClickListener);
        color11.setImageDrawable(new ColorCircleDrawable("#ff40ff"));
        color11.setOnClickListener(swatchClickListener);
        color12.setImageDrawable(new ColorCircleDrawable("#ff2f92"));
        color12.setOnClickListener(swatchClickListener);
        color13.setImageDrawable(new ColorCircleDrawable("#d6d6d6"));
        color13.setOnClickListener(swatchClickListener);
        color14.setImageDrawable(new ColorCircleDrawable("#a9a9a9"));
        color14.setOnClickListener(swatchClickListener);
        color15.setImageDrawable(new ColorCircleDrawable("#5e5e5e"));
        color15.setOnClickListener(swatchClickListener);
        // Shown only after every view is wired, so the first visible state already reflects start.
        dialog.show();
    }
}
