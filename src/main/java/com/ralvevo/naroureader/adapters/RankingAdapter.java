/*
 * Ranking variant of ImportNovelBaseAdapter. Its rows use the ranking layout with a visible rank
 * label. Before binding, it copies each cursor row's rank into the holder's bean; bind then
 * formats that rank with the ranking_rank string.
 */
package com.ralvevo.naroureader.adapters;

import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvevo.naroureader.R;

public class RankingAdapter extends ImportNovelBaseAdapter {

	public RankingAdapter(Callback callback) {
		super(null, callback);
	}

	@Override
	ViewHolder createNormalViewHolder(ViewGroup parent) {
		return new RankingViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_item_ranking, parent, false));
	}

	@Override
	protected void preBindNormalViewHolder(Cursor cursor, ViewHolder holder) {
		super.preBindNormalViewHolder(cursor, holder);

		// The rank is written after the base pre-bind step, so RankingViewHolder.bind can read it
		// from listBean.
		holder.listBean.setRank(cursor.getInt(mColIndexRank));
	}

	private static class RankingViewHolder extends ViewHolder {
		private final TextView rank;

		private RankingViewHolder(View itemView) {
			super(itemView);

			rank = itemView.findViewById(R.id.rank);
			rank.setVisibility(View.VISIBLE);
		}

		@Override
		void bind(boolean arraySearch) {
			super.bind(arraySearch);

			Resources res = itemView.getResources();
			rank.setText(res.getString(R.string.ranking_rank, listBean.getRank()));
		}
	}
}
