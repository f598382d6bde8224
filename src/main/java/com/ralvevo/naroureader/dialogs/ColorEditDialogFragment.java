/*
 * Builds a color picker dialog with red, green and blue pickers and a sample text that previews
 * the color against the other one. newDialogInstance parses both hex colors and seeds the pickers
 * from the text or the background color, depending on isModeTextColor. A shared listener redraws
 * the sample and its hex label on each change. On OK the callback receives the sample's label text
 * as the new color.
 */
package com.ralvevo.naroureader.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.customviews.NumberPickerView;

public class ColorEditDialogFragment extends DialogFragment {
    public static Dialog newDialogInstance(Context context,
                                           String title,
                                           String bgColor,
                                           String textColor,
                                           boolean isModeTextColor,
                                           Callback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        FrameLayout frameLayout = new FrameLayout(context);
        View inflate = inflater.inflate(R.layout.dialog_color_edit, frameLayout, true);
        TextView textViewSample = inflate.findViewById(R.id.textViewSample);
        NumberPickerView npRed = inflate.findViewById(R.id.npRed);
        NumberPickerView npGreen = inflate.findViewById(R.id.npGreen);
        NumberPickerView npBlue = inflate.findViewById(R.id.npBlue);

        textViewSample.setText(textColor);
        // Both colors must be strings that Color.parseColor accepts, such as "#FF0000", or parsing
        // throws IllegalArgumentException.
        textViewSample.setTextColor(Color.parseColor(textColor));
        textViewSample.setBackgroundColor(Color.parseColor(bgColor));

        // The pickers edit only the color selected by the mode, while the other color stays fixed
        // as the preview's contrast.
        final int c = isModeTextColor ? Color.parseColor(textColor) : Color.parseColor(bgColor);
        NumberPickerView.OnSeekBarChangeListener listener = new NumberPickerView.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(NumberPickerView picker, boolean fromUser) {
                int color = Color.rgb(npRed.getValue(), npGreen.getValue(), npBlue.getValue());
                // Masking drops the alpha byte, so Color.rgb(255, 128, 0) is printed as "#FF8000".
                String hex = String.format("#%06X", (0xFFFFFF & color));
                textViewSample.setText(hex);
                if (isModeTextColor) {
                    textViewSample.setTextColor(color);
                } else {
                    textViewSample.setBackgroundColor(color);
                }
            }

            @Override
            public void onStartTrackingTouch(NumberPickerView picker) {

            }

            @Override
            public void onStopTrackingTouch(NumberPickerView picker) {

            }
        };
        npRed.setOnSeekBarChangeListener(listener);
        npGreen.setOnSeekBarChangeListener(listener);
        npBlue.setOnSeekBarChangeListener(listener);
        // The listener is attached before the values are set, so setting them may already refresh
        // the sample from the pickers.
        npRed.setValue(Color.red(c));
        npGreen.setValue(Color.green(c));
        npBlue.setValue(Color.blue(c));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(frameLayout);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            if (callback != null) {
                // The returned color is the sample's displayed text, so it is the hex label from
                // the last picker change, or the initial text color string if no change fired.
                callback.onColorEditPositiveClose(i, textViewSample.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            if (callback != null) {
                callback.onColorEditPositiveClose(i, null);
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public interface Callback {
        /**
         * キャンセルボタンだとnullになる。
         *
         * @param which 押されたボタン。
         * @param color 新しく設定された色。
         */
        void onColorEditPositiveClose(int which, String color);
    }
}
