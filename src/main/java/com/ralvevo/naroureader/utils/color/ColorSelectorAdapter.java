/*
 * Backs a color-picker list where each row shows a color's name and a radio button marking the
 * selected row. Each row is painted against one partner color. When no text color is given, item
 * colors tint the row text over the background color; otherwise item colors fill the row
 * background under the given text color. The selection is an index into the items, found by
 * matching a color value, and each change to the selection or the partner color redraws the list.
 */
package com.ralvevo.naroureader.utils.color;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralvevo.naroureader.R;

import java.util.List;

public class ColorSelectorAdapter extends ArrayAdapter<ColorSelectorItem> {
	private final LayoutInflater mInflater;
	private final boolean mIsModeTextColor;
	private int mPairColor;
	private int mSelection;
	
	public ColorSelectorAdapter(Context context, String defaultColor, String textColor, String backgroundColor,
			List<ColorSelectorItem> colorList) {
		this(context, Color.parseColor(defaultColor), textColor, backgroundColor, colorList);
	}
	
	public ColorSelectorAdapter(Context context, int defaultColor,  String textColor, String backgroundColor,
			List<ColorSelectorItem> colorList) {
		super(context, 0);
		mInflater = LayoutInflater.from(context);
		mIsModeTextColor = textColor == null;
		// A null textColor picks text-color mode, so backgroundColor must then be a parseable
		// color string; otherwise textColor must be.
		mPairColor = mIsModeTextColor ? Color.parseColor(backgroundColor) : Color.parseColor(textColor);
		// Items must be added before the lookup below, because it scans them.
		addAll(colorList);
		mSelection = getItemIndexOf(defaultColor);
	}
	
	public void setSelectionByColor(int color) {
		setSelection(getItemIndexOf(color));
	}
	
	public void setSelection(int selection) {
		mSelection = selection;
		notifyDataSetChanged();
	}
	
	public int getSelection() {
		return mSelection;
	}
	
	public int getItemIndexOf(int color) {
		for (int i = 0; i < getCount(); ++i) {
			ColorSelectorItem selectorItem = getItem(i);
			if (selectorItem == null) continue;
			if (selectorItem.color == color) {
				return i;
			}
		}
		
		// An unmatched color falls back to index 0, so the first row shows as selected; an empty
		// list also yields 0.
		return 0;
	}
	
	/**
	 * Both setters write the single partner color; the mode fixed at construction decides whether
	 * it acts as text or background.
	 */
	public void setTextColor(int color) {
		mPairColor = color;
		notifyDataSetChanged();
	}
	
	public void setBackGroundColor(int color) {
		mPairColor = color;
		notifyDataSetChanged();
	}
	
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Drop-down rows reuse the same layout and coloring as the closed view.
		return getView(position, convertView, parent);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_color_selector, parent, false);
			holder = new ViewHolder();
			holder.colorName = convertView.findViewById(R.id.name);
			holder.radioButton = convertView.findViewById(R.id.radioButton1);
			// The holder is kept in the tag so recycled rows skip the view lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ColorSelectorItem selectorItem = ColorSelectorAdapter.this.getItem(position);
		if (selectorItem != null) {
			if (mIsModeTextColor) {
				holder.colorName.setTextColor(selectorItem.color);
				convertView.setBackgroundColor(mPairColor);
			} else {
				holder.colorName.setTextColor(mPairColor);
				convertView.setBackgroundColor(selectorItem.color);
			}
			
			holder.colorName.setText(selectorItem.name);
			holder.radioButton.setChecked(position == mSelection);
		}
		
		return convertView;
	}
	
	private static class ViewHolder {
		TextView colorName;
		RadioButton radioButton;
	}
}
