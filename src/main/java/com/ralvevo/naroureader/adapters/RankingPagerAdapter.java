/*
 * Gives a ViewPager2 one RankingPageFragment per ranking type, in the order of the array passed
 * in. The page count is the array length. getRankingTypeLabels builds display labels for the same
 * array, for example for tabs or a selector.
 */
package com.ralvevo.naroureader.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.ralvevo.naroureader.R;
import com.ralvevo.naroureader.enums.RankingType;
import com.ralvevo.naroureader.fragments.RankingPageFragment;

import java.util.ArrayList;

public class RankingPagerAdapter extends FragmentStateAdapter {
    private static final String TAG = RankingPagerAdapter.class.getSimpleName();

    private final RankingType[] rTypes;

    public RankingPagerAdapter(AppCompatActivity activity, RankingType[] rTypes) {
        super(activity);
        this.rTypes = rTypes;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The position indexes directly into the array, so page 0 shows the first ranking type
        // given.
        return RankingPageFragment.newInstance(rTypes[position]);
    }

    @Override
    public int getItemCount() {
        return rTypes.length;
    }

    @NonNull
    public CharSequence[] getRankingTypeLabels(Context ctx) {
        ArrayList<CharSequence> rankingTypeLabels = new ArrayList<>();
        for (RankingType rt : rTypes) {
            switch (rt) {
                case Daily:
                    rankingTypeLabels.add(ctx.getString(R.string.ranking_title_daily));
                    break;
                case Weekly:
                    rankingTypeLabels.add(ctx.getString(R.string.ranking_title_weekly));
                    break;
                case Monthly:
                    rankingTypeLabels.add(ctx.getString(R.string.ranking_title_monthly));
                    break;
                case Quarter:
                    rankingTypeLabels.add(ctx.getString(R.string.ranking_title_quarter));
                    break;
                default:
                    break;
            }
        }
        CharSequence[] ret = new CharSequence[rankingTypeLabels.size()];
        rankingTypeLabels.toArray(ret);
        return ret;
    }
}
