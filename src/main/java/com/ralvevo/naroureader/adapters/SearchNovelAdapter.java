/*
 * Search-result variant of ImportNovelBaseAdapter. It reuses the ranking row layout and shows the
 * holder's item id as a number in the rank label, instead of a rank read from the cursor.
 */
package com.ralvevo.naroureader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvevo.naroureader.R;

public class SearchNovelAdapter extends ImportNovelBaseAdapter {

	public SearchNovelAdapter(Callback callback) {
		super(null, callback);
	}

	@Override
	ViewHolder createNormalViewHolder(ViewGroup parent) {
		return new SearchViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_item_ranking, parent, false));
	}

	private static class SearchViewHolder extends ViewHolder {
		private final TextView rank;

		private SearchViewHolder(View itemView) {
			super(itemView);
			rank = itemView.findViewById(R.id.rank);
			rank.setVisibility(View.VISIBLE);
		}

		@Override
		void bind(boolean maxLengthSubstitute) {
			super.bind(maxLengthSubstitute);
			// Runs after the base bind and writes the holder's item id, as plain digits, into the
			// rank label.
			rank.setText(String.valueOf(getItemId()));
		}
	}
}
