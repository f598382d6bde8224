/*
 * Composite control that combines a label, a value readout, minus and plus buttons and a SeekBar
 * to pick an integer from min to max. The SeekBar always runs from 0 to max minus min, and the
 * value is its progress plus min; for min 5 and max 20 the bar spans 0 to 15, and progress 3 reads
 * as 8. Text, range, value, enabled state and button visibility come from the NumberPickerView
 * styleable attributes. A private SeekBar listener keeps the readout current and relays events to
 * an optional NumberPickerView listener.
 */
package com.ralvevo.naroureader.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvevo.naroureader.R;

public class NumberPickerView extends FrameLayout{

    private TextView tvSubject;
    private TextView tvValue;
    private Button btnPlus;
    private Button btnMinus;
    private SeekBar seekBar;

    private int mMax;
    private int mMin;
    private OnSeekBarChangeListener mOnSeekBarChangeListener;

    public NumberPickerView(@NonNull Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public NumberPickerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public NumberPickerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public NumberPickerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_number_picker, this, true);

        tvSubject = findViewById(R.id.tvSubject);
        tvValue = findViewById(R.id.tvValue);
        btnPlus = findViewById(R.id.btnPlus);
        btnMinus = findViewById(R.id.btnMinus);
        seekBar = findViewById(R.id.seekBar);

        tvValue.setText(String.valueOf(seekBar.getProgress()));

        // Attributes are read by index: 0 text, 1 button visibility, 2 enabled, 3 max (default
        // 100), 4 min (default 0), and 5 value (default min).
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumberPickerView, defStyleAttr, defStyleRes);
        try {
            setText(a.getString(0));
            setMax(a.getInteger(3, 100));
            int min = a.getInteger(4, 0);
            setMin(min);
            // The value is applied after min so the offset uses the new min; with no value
            // attribute the picker starts at min.
            setValue(a.getInteger(5, min));
            // Needed because the listener that updates the readout is attached only below, so
            // progress changes made during init do not reach tvValue.
            tvValue.setText(String.valueOf(getValue()));
            setEnabled(a.getBoolean(2, true));
            setButtonVisible(a.getBoolean(1, true));
        } finally {
            // Recycled in finally so that an exception while applying attributes still releases
            // the TypedArray.
            a.recycle();
        }

        seekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListenerDelegate);

        btnPlus.setOnClickListener(view -> {
            // SeekBar clamps progress to 0..max, so the buttons stop at min and max; these
            // programmatic changes reach the listener with fromUser false.
            seekBar.setProgress(seekBar.getProgress() + 1);
        });

        btnMinus.setOnClickListener(view -> {
            seekBar.setProgress(seekBar.getProgress() - 1);
        });
    }

    public void setMax(int max) {
        mMax = max;
        updateProgress();
    }

    public void setMin(int min) {
        mMin = min;
        updateProgress();
    }

    /**
     * Only the bar's length changes and the progress is kept, clamped when the length shrinks.
     * Changing min therefore shifts getValue: progress 3 with min raised from 5 to 10 gives 13.
     */
    public void updateProgress() {
        seekBar.setMax(mMax - mMin);
    }

    public int getValue() {
        return seekBar.getProgress() + mMin;
    }

    public void setValue(int value) {
        // Converts to bar progress by subtracting min; values outside min..max end up clamped by
        // the SeekBar.
        seekBar.setProgress(value - mMin);
    }

    public void setText(int resId) {
        tvSubject.setText(resId);
    }

    public void setText(CharSequence text) {
        tvSubject.setText(text);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        mOnSeekBarChangeListener = onSeekBarChangeListener;
    }

    public void setButtonVisible(boolean visible) {
        int value = visible ? View.VISIBLE : View.GONE;
        btnMinus.setVisibility(value);
        btnPlus.setVisibility(value);
    }

    /**
     * Propagates to the buttons and the bar, since disabling the FrameLayout alone leaves its
     * children interactive.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        btnMinus.setEnabled(enabled);
        btnPlus.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListenerDelegate = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Recomputes the readout as progress plus min on every change, whether it comes from
            // the user or from code.
            tvValue.setText(String.valueOf(seekBar.getProgress() + mMin));

            if (mOnSeekBarChangeListener != null) {
                mOnSeekBarChangeListener.onProgressChanged(NumberPickerView.this, b);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (mOnSeekBarChangeListener != null) {
                mOnSeekBarChangeListener.onStartTrackingTouch(NumberPickerView.this);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mOnSeekBarChangeListener != null) {
                mOnSeekBarChangeListener.onStopTrackingTouch(NumberPickerView.this);
            }
        }
    };

    public interface OnSeekBarChangeListener {
        public void onProgressChanged(NumberPickerView view, boolean fromUser);
        public void onStartTrackingTouch(NumberPickerView view);
        public void onStopTrackingTouch(NumberPickerView view);
    }
}
